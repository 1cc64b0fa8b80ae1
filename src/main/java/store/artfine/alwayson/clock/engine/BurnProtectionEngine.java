/*
 * Moves the clock image and the lock frame between two vertical positions inside a
 * ConstraintLayout. The constructor reads a top and a bottom pair of float bias values from
 * dimension resources. shiftClock clones the current constraints, applies the pair chosen by
 * atTop, and posts applyTo to the UI thread. It then flips atTop, so the next call without an
 * argument uses the other pair.
 */
package store.artfine.alwayson.clock.engine;

import android.app.Activity;
import android.content.res.Resources;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.TypedValue;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.common.DialogUtils;

public class BurnProtectionEngine {
    public static BurnProtectionEngine instance;
    private ConstraintLayout layout;
    private float clockBiasTop, lockBiasTop, clockBiasBottom, lockBiasBottom;
    /**
     * Starts false, so the first call without an argument places both views at the bottom biases.
     */
    private boolean atTop;


    public BurnProtectionEngine(ConstraintLayout layout) {
        DialogUtils.logWarning("BurnProtectionEngine init");

        TypedValue value = new TypedValue();

        Resources res = layout.getResources();
        // getFloat requires these dimensions to be defined as float values; resolveRefs true
        // follows any resource reference first.
        res.getValue(R.dimen.main_bias_clock, value, true);
        clockBiasTop = value.getFloat();
        res.getValue(R.dimen.main_bias_lock, value, true);
        lockBiasTop = value.getFloat();
        res.getValue(R.dimen.main_bias_clock_2, value, true);
        clockBiasBottom = value.getFloat();
        res.getValue(R.dimen.main_bias_lock_2, value, true);
        lockBiasBottom = value.getFloat();

        this.layout = layout;
        instance = this;
        atTop = false;
    }

    public void shiftClock(final Boolean top) {
        // A null argument means alternate, and that happens only while the burn-protection setting
        // is on; an explicit Boolean bypasses the setting.
        if (top == null && !AppSettings.getBurnProtection(layout.getContext())) return;
        final ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        if (top != null) atTop = top;
        DialogUtils.logWarning("BurnProtectionEngine task top: " + atTop);
        set.setVerticalBias(R.id.ivClock, atTop ? clockBiasTop : clockBiasBottom);
        set.setVerticalBias(R.id.flLock, atTop ? lockBiasTop : lockBiasBottom);
        // Casting requires the layout to have been inflated with an Activity context.
        Activity activity = (Activity) layout.getContext();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                set.applyTo(layout);
            }
        });
        // The flip runs after explicit calls too. For example, shiftClock(true) places the views
        // at the top and leaves atTop false, so the next null call moves them to the bottom. A
        // null activity returns before this flip.
        atTop = !atTop;
    }
}
