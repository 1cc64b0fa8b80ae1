/*
 * Holds the lock state and keeps lockView's icon in step with it. The engine starts locked,
 * setLocked updates the flag and the icon together, and checkSwipeThreshold unlocks once a drag
 * passes a direction-specific threshold.
 */
package store.artfine.alwayson.clock.engine;

import android.content.Context;
import android.widget.ImageView;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.common.DialogUtils;
import store.artfine.alwayson.clock.theme.ThemeLoader;

public class LockEngine {
    public static LockEngine instance;
    private ImageView lockView;
    private boolean locked;


    public LockEngine(ImageView lockView) {
        DialogUtils.logWarning("LockEngine init");
        this.lockView = lockView;
        locked = true;
        instance = this;
    }

    public Context getContext() {
        if (lockView != null)
            return lockView.getContext().getApplicationContext();
        return null;
    }

    public void setLocked(boolean l) {
        // The assignment inside the condition stores l before the drawable is chosen, so the flag
        // and icon never disagree.
        lockView.setImageDrawable(ThemeLoader.getThemeDrawable(getContext(), (locked = l) ? R.drawable.lock_on : R.drawable.lock_off));
    }

    /**
     * dir 1 needs progress above 0.35 and dir 0 needs progress below 0.65; for example, dir 0 at
     * 0.6 unlocks. Once unlocked, this returns false until setLocked(true) is called, so only the
     * first crossing reports true.
     */
    public boolean checkSwipeThreshold(int dir, float prog) {
        // Unlocks once the page is dragged far enough in either direction
        boolean threshold = locked && ((dir == 1 && prog > 0.35f) || (dir == 0 && prog < 0.65f));
        if (threshold)
            setLocked(false);
        return threshold;
    }
}
