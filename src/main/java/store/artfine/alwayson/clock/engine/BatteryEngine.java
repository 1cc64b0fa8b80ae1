/*
 * Drives the battery indicator views for a ViewPager screen. updateBatteryLevel turns a 0–100
 * level into digit glyphs, composites them onto a 130×28 bitmap for percentView, and picks a
 * battery drawable for batteryView from 20% buckets. lastLevel carries the previous level between
 * calls, so the glyphs are redrawn only when the level changes and the battery drawable only when
 * its bucket changes. The chosen drawable ids sit in static fields that refreshIcons reapplies.
 * Each construction publishes the engine in the static instance field, and scheduleReturnToMain
 * separately posts a delayed move of the pager back to page 1.
 */
package store.artfine.alwayson.clock.engine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.common.DialogUtils;
import store.artfine.alwayson.clock.theme.ThemeLoader;

public class BatteryEngine {
    /**
     * Milliseconds passed to postDelayed, so the pager returns to page 1 ten seconds after the
     * last scheduling call.
     */
    private final long returnDelay = 10000;
    public static BatteryEngine instance;
    public ViewPager pager;
    private ImageView batteryView, percentView, chargingView;
    private Handler returnHandler;
    /**
     * Static, so the ids outlive any one engine; they are assigned only in updateBatteryLevel's
     * bucket switch and read back by refreshIcons.
     */
    private static int batteryOnIcon, batteryOffIcon;
    /**
     * The start value 101 lies outside 0–100, so roundLevel maps it to -1, and the first real
     * level differs from it in both value and bucket.
     */
    private int lastLevel = 101;

    public BatteryEngine(ViewPager pager, ImageView batteryView, ImageView percentView, ImageView chargingView) {
        DialogUtils.logWarning("BatteryEngine init");
        this.pager = pager;
        this.batteryView = batteryView;
        this.percentView = percentView;
        this.chargingView = chargingView;
        instance = this;
    }

    /**
     * Maps a level to the lower bound of its bucket: up to 10 gives 0, 11–30 gives 20, 31–50 gives
     * 40, and so on, with 91–100 giving 100. For example, 35 fails the ≤10 and ≤30 tests and
     * passes ≤50, giving 40. Negative values and values above 100 give -1.
     */
    private int roundLevel(int batteryLevel) {
        if (batteryLevel < 0) batteryLevel = -1;
        else if (batteryLevel <= 10) batteryLevel = 0;
        else if (batteryLevel <= 30) batteryLevel = 20;
        else if (batteryLevel <= 50) batteryLevel = 40;
        else if (batteryLevel <= 70) batteryLevel = 60;
        else if (batteryLevel <= 90) batteryLevel = 80;
        else if (batteryLevel <= 100) batteryLevel = 100;
        else batteryLevel = -1;
        return batteryLevel;
    }

    /**
     * Below 100, this appends two ids: the tens digit from the percent1_ set, then the units digit
     * from the percent2_ set. For example, 47 gives i1=4 and i2=7, adding percent1_4 then
     * percent2_7, and 5 adds percent1_0 then percent2_5. A digit outside 0–9 adds nothing.
     */
    private void addLevelIcons(int batteryLevel, List<Integer> icons) {
        if (batteryLevel == 100) {
            icons.add(R.drawable.percent100);
            return;
        }

        int i1 = batteryLevel / 10;
        int i2 = batteryLevel % 10;

        switch (i1) {
            case 0:
                icons.add(R.drawable.percent1_0);
                break;
            case 1:
                icons.add(R.drawable.percent1_1);
                break;
            case 2:
                icons.add(R.drawable.percent1_2);
                break;
            case 3:
                icons.add(R.drawable.percent1_3);
                break;
            case 4:
                icons.add(R.drawable.percent1_4);
                break;
            case 5:
                icons.add(R.drawable.percent1_5);
                break;
            case 6:
                icons.add(R.drawable.percent1_6);
                break;
            case 7:
                icons.add(R.drawable.percent1_7);
                break;
            case 8:
                icons.add(R.drawable.percent1_8);
                break;
            case 9:
                icons.add(R.drawable.percent1_9);
                break;
        }

        switch (i2) {
            case 0:
                icons.add(R.drawable.percent2_0);
                break;
            case 1:
                icons.add(R.drawable.percent2_1);
                break;
            case 2:
                icons.add(R.drawable.percent2_2);
                break;
            case 3:
                icons.add(R.drawable.percent2_3);
                break;
            case 4:
                icons.add(R.drawable.percent2_4);
                break;
            case 5:
                icons.add(R.drawable.percent2_5);
                break;
            case 6:
                icons.add(R.drawable.percent2_6);
                break;
            case 7:
                icons.add(R.drawable.percent2_7);
                break;
            case 8:
                icons.add(R.drawable.percent2_8);
                break;
            case 9:
                icons.add(R.drawable.percent2_9);
                break;
        }
    }

    private void renderPercentBitmap(List<Integer> icons) {
        System.gc();

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        Bitmap finishedBitmap = Bitmap.createBitmap(130, 28, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finishedBitmap);
        // Each glyph is stretched to the full 130×28 canvas at the origin, so later ids in the
        // list are drawn over earlier ones.
        for (int icon : icons) {
            // The cast requires the theme to supply a BitmapDrawable; any other drawable type
            // throws ClassCastException here.
            BitmapDrawable b = (BitmapDrawable) ThemeLoader.getThemeDrawable(getContext(), icon);
            Bitmap bitmap = b.getBitmap();
            int height = 28;
            int width = 130;
            canvas.drawBitmap(bitmap, createScaleMatrix(bitmap, height, width), paint);
        }
        BitmapDrawable finished = new BitmapDrawable(finishedBitmap);
        percentView.setBackground(finished);
        System.gc();
    }

    /**
     * Calling registerReceiver with a null receiver only returns the sticky ACTION_BATTERY_CHANGED
     * intent and registers nothing. A missing status extra yields -1 and so false. A full battery
     * also counts as charging.
     */
    public static boolean isCharging(Context context) {
        // Battery charging indicator
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Returns null when there is no batteryView; setChargingVisible and updateBatteryLevel then
     * return without touching any view.
     */
    public Context getContext() {
        if (batteryView != null)
            return batteryView.getContext().getApplicationContext();
        else return null;
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept. For example, a 65×14 bitmap to
     * 130×28 gives factors 2.0 and 2.0.
     */
    public Matrix createScaleMatrix(Bitmap bitmap, int newHeight, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return matrix;
    }

    /**
     * Any earlier pending return is cancelled first, so only the latest call's timer can fire.
     * When page is 1 nothing new is scheduled, because the pager is already on the main page.
     */
    public void scheduleReturnToMain(Integer page) {
        //Возврат на основной экран
        if (returnHandler != null) {
            DialogUtils.logWarning("Stop old return to main");
            returnHandler.removeCallbacksAndMessages(null);
        }
        DialogUtils.logWarning("Start return to main frag handler");
        // A null page also schedules the return; only an explicit 1 skips it.
        if (page == null || page != 1) {
            // The Handler binds to the calling thread's Looper, so this must be called on a thread
            // that has one.
            returnHandler = new Handler();
            returnHandler.postDelayed(new Runnable() {
                public void run() {
                    DialogUtils.logWarning("Возврат к главному фрагменту");
                    pager.setCurrentItem(1, true);
                }
            }, returnDelay);
        } else
            DialogUtils.logWarning("**Page " + page);
    }

    /**
     * INVISIBLE hides the icon but keeps its layout space.
     */
    public void setChargingVisible(boolean charge) {
        DialogUtils.logDebug("drawBatteryCharging: charge - " + charge);
        if (getContext() == null) return;
        chargingView.setVisibility(charge ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads the remaining capacity as a percentage from BatteryManager; refreshAll feeds it to
     * updateBatteryLevel.
     */
    public int getBatteryLevel() {
        return ((BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * A null level means a forced redraw of lastLevel: initial is then true, so both the glyphs
     * and the battery drawable are rebuilt even though nothing changed.
     */
    public void updateBatteryLevel(Integer level) {
        DialogUtils.logDebug("drawBatteryCharging: level - " + level);
        if (getContext() == null) return;

        boolean initial = level == null;
        if (level == null) level = lastLevel;

        // level is unboxed against the int lastLevel, so this compares numbers. For example, going
        // from 47 to 45 redraws the glyphs, but both values fall in bucket 40, so the battery
        // drawable is left alone.
        if (initial || level != lastLevel) {
            List<Integer> percentIcons = new ArrayList<>(3);
            addLevelIcons(level, percentIcons);
            renderPercentBitmap(percentIcons);

            // Делим измерения уровня за раз на промежутки по 20%
            int bucket = roundLevel(level), lastBucket = roundLevel(lastLevel);
            if (initial || bucket != lastBucket) {
                // Bucket -1 has no case, so the static ids keep their previous values and are
                // reapplied as they are.
                switch (bucket) {
                    case 0:
                        batteryOffIcon = R.drawable.battary_off_0;
                        batteryOnIcon = R.drawable.battary_on_0;
                        break;

                    case 20:
                        batteryOffIcon = R.drawable.battary_off_20;
                        batteryOnIcon = R.drawable.battary_on_20;
                        break;

                    case 40:
                        batteryOffIcon = R.drawable.battary_off_40;
                        batteryOnIcon = R.drawable.battary_on_40;
                        break;

                    case 60:
                        batteryOffIcon = R.drawable.battary_off_60;
                        batteryOnIcon = R.drawable.battary_on_60;
                        break;

                    case 80:
                        batteryOffIcon = R.drawable.battary_off_80;
                        batteryOnIcon = R.drawable.battary_on_80;
                        break;

                    case 100:
                        batteryOffIcon = R.drawable.battary_off_100;
                        batteryOnIcon = R.drawable.battary_on_100;
                        break;
                }

                // When the battery-percent setting is true the off variant is used, otherwise the
                // on variant, matching refreshIcons.
                boolean batPer = AppSettings.getBatteryPercent(getContext());
                batteryView.setBackground(ThemeLoader.getThemeDrawable(getContext(), batPer ? batteryOffIcon : batteryOnIcon));
            }
            // This must run after both bucket comparisons, because lastBucket is read from the old
            // value.
            lastLevel = level;
            System.gc();
        }
    }

    /**
     * Reapplies the stored bucket drawables without reading the level. It hides percentView
     * entirely when the setting is true.
     */
    public void refreshIcons() {
        boolean batPer = AppSettings.getBatteryPercent(getContext());
        batteryView.setBackground(ThemeLoader.getThemeDrawable(getContext(), batPer ? batteryOffIcon : batteryOnIcon));
        percentView.setVisibility(batPer ? View.GONE : View.VISIBLE);
    }

    /**
     * Forces both bitmaps to be rebuilt from lastLevel even when the level is unchanged.
     */
    public void resetLevel() {
        updateBatteryLevel(null);
    }

    /**
     * Reads the charging state and capacity live, then pushes both through the same paths used for
     * incremental updates.
     */
    public void refreshAll() {
        setChargingVisible(isCharging(getContext()));
        updateBatteryLevel(getBatteryLevel());
    }
}
