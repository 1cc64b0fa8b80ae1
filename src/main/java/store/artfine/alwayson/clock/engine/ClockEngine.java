/*
 * Builds a layered clock face from drawable resources and paints it into an ImageView background
 * or onto a caller's Canvas. buildImageList reads the current time plus an optional millisecond
 * offset and collects drawable ids in drawing order: a back layer, two hour digits, two minute
 * digits, two day-of-month digits, a month, a weekday and a top layer. renderBackground stacks
 * those layers into a fixed 1024x600 bitmap for the attached ImageView, while drawBitmaps sizes
 * and places them from the screen metrics and the wallpaper alignment setting. A java.util.Timer
 * fires first at the next whole minute and then every 60 seconds, hops to the UI thread and calls
 * refresh. One shared static instance holds the context, the view, the timer and the 12/24-hour
 * flag.
 */
package store.artfine.alwayson.clock.engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.common.DialogUtils;
import store.artfine.alwayson.clock.theme.ThemeLoader;

/**
 * Instances are created through initialize or attachToView rather than directly; both store the
 * new object in the static instance field, and the rendering methods read their context, view and
 * hour mode from it.
 */
@SuppressWarnings({"SpellCheckingInspection", "ConstantConditions"})
public class ClockEngine {

    // The shared engine used by other classes; each call to initialize or attachToView replaces
    // it, and the replaced object, including any timer it started, is not touched by those calls.
    public static ClockEngine instance;
    private final int hourOfDayField = Calendar.HOUR_OF_DAY;
    // Source of resources, window metrics and settings for every drawing path; it is null until
    // one of the static factories sets it.
    private Context context;
    // Target of renderBackground; only attachToView sets it, so updateClock and refresh need an
    // instance built by attachToView, while draw does not use it.
    private ImageView imageView;
    // Multiplier from screen width to clock height in drawBitmaps; with a 1080 px wide screen it
    // gives (int)(1080 * 0.37755102) = 407 px.
    private final float clockScale = 0.37755102f;
    // Fraction of the screen height used as the top (or bottom) margin in portrait; a 2340 px tall
    // screen gives (int)(2340 * 0.12) = 280 px.
    private final float topOffsetRatio = 0.12f;
    // Non-null only between startTimer and stopTimer; startTimer calls stopTimer first, so at most
    // one timer belongs to this object at a time.
    private Timer timer;
    // When true, addHourImages reads Calendar.HOUR (0 to 11) instead of HOUR_OF_DAY (0 to 23);
    // read every time a list is built, so setTwelveHour takes effect on the next refresh or draw.
    private boolean twelveHour;


    // Leaves every field at its default; the static factories fill in the context, view, hour mode
    // and timer afterwards.
    public ClockEngine() {

    }

    // Returns a matrix that stretches the bitmap to exactly targetWidth by targetHeight, scaling
    // each axis on its own, so the aspect ratio is not kept. Note the argument order: height comes
    // before width, and both callers pass clockHeight then clockWidth. Example: a 512x300 bitmap
    // with targets 600 and 1024 gives scaleX 2.0 and scaleY 2.0.
    public static Matrix createScaleMatrix(Bitmap bitmap, int targetHeight, int targetWidth) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        Matrix matrix = new Matrix();

        // Float division, so a zero-sized bitmap yields an infinite scale rather than an
        // exception.
        float scaleX = (float) targetWidth / (float) bitmapWidth;
        float scaleY = (float) targetHeight / (float) bitmapHeight;

        // postScale on a fresh identity matrix gives a pure scale about the origin, so the layer's
        // top-left corner stays where the canvas currently places (0,0).
        matrix.postScale(scaleX, scaleY);


        return matrix;
    }

    // Sets up the shared engine with only a context: no view is attached and no timer is started,
    // so this instance can serve draw but not refresh or updateClock.
    public static void initialize(Context c) {
        DialogUtils.logWarning("ClockEngine init");
        // A new object each time, so state from a previous instance, such as a manually set hour
        // mode, is dropped.
        instance = new ClockEngine();
        instance.context = c;
        // getMode24 is true for 24-hour time, so twelveHour is its opposite. addHourImages picks
        // the HOUR or HOUR_OF_DAY field from it.
        instance.twelveHour = !AppSettings.getMode24(instance.getContext());
    }

    // Draws every layer in list order onto the given canvas, so later ids paint over earlier ones.
    // The clock is sized from the screen width, centred horizontally, and placed vertically by
    // orientation and the wallpaper alignment setting. The translation stays on the caller's
    // canvas after return because no save or restore is done here. Each id must resolve to a
    // BitmapDrawable through ThemeLoader, or the cast throws.
    private void drawBitmaps(Canvas local, List<Integer> backgroundIds) {
        BitmapDrawable mBgDrawable;
        // Uses the default display's full metrics, so sizes follow the screen rather than the
        // canvas the caller passed in.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(m);
        int screenWidth = m.widthPixels;
        int screenHeight = m.heightPixels;
        boolean isPortrait;
        // Read as 0 for top, 1 for middle and 2 for bottom by the switch below; any other value
        // leaves marginTop at 0 in portrait.
        int align = AppSettings.getWallpaperAlign(getContext().getApplicationContext());

        // Clock width is 62.5% of the screen width: a 1080 px wide screen gives (int)(1080 / 1.6)
        // = 675 px.
        int clockWidth = (int) ((float) screenWidth / 1.6);
        // Height also comes from the screen width, not the height, so the clock keeps the same
        // proportions in both orientations; 1080 px gives 407 px.
        int clockHeight = (int) (screenWidth * clockScale);

        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);

        // Orientation is taken from the resource configuration at draw time, so a rotation changes
        // the layout on the next call.
        isPortrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        DialogUtils.logError("Orientation: " + isPortrait);


        int marginTopLandscapeC = 0;
        // Only used in portrait; in landscape marginTopC is 0, though it is not read in the
        // landscape branch at all.
        int marginTopPortraitC = (int) (screenHeight * topOffsetRatio);
        int marginTopC = isPortrait ? marginTopPortraitC : marginTopLandscapeC;


        // Worked example, portrait 1080x2340 with clockHeight 407 and marginTopC 280: top gives
        // 280, middle gives 1170 - 203 = 967, bottom gives (2340 - 407) - 280 = 1653.
        int marginTop = 0;
        if (isPortrait) {
            // In portrait the bottom case mirrors the top case: the same 12% gap is kept below the
            // clock instead of above it.
            switch (align) {
                case 0: { // top
                    marginTop = marginTopC;
                    break;
                }
                case 1: { // middle
                    marginTop = (screenHeight / 2) - (clockHeight / 2);
                    break;
                }
                case 2: { // bottom
                    marginTop = (screenHeight - clockHeight) - marginTopC;
                    break;
                }
            }
        } else {
            // Landscape ignores the alignment setting and always centres vertically; for 2340x1080
            // the clock height is (int)(2340 * 0.37755102) = 883, so marginTop = 540 - 441 = 99.
            marginTop = (screenHeight / 2) - (clockHeight / 2);
        }

        // Shifts the origin so every layer drawn at (0,0) lands in the clock rectangle; for a 1080
        // px width and 675 px clock the x offset is 540 - 337 = 203.
        local.translate((screenWidth / 2) - (clockWidth / 2), marginTop);

        // Every layer is stretched to the same clockWidth by clockHeight box, so the layers line
        // up only because they share one frame size after scaling.
        for (int id : backgroundIds) {
            mBgDrawable = (BitmapDrawable) ThemeLoader.getThemeDrawable(getContext(), id);

            Bitmap bitmap = mBgDrawable.getBitmap();

            // A fresh matrix is built per bitmap because each source bitmap may have its own size;
            // the FILTER_BITMAP_FLAG paint smooths the scaling.
            local.drawBitmap(bitmap, createScaleMatrix(bitmap, clockHeight, clockWidth), p);
        }

    }

    // Sets up the shared engine for a view: stores the view and its context, starts the minute
    // timer and reads the hour mode. The view's context must be an Activity, because startTimer
    // needs runOnUiThread and the cast throws otherwise. Nothing is drawn here; the first paint
    // comes from the first tick or an explicit refresh.
    public static void attachToView(ImageView backgroundView) {
        DialogUtils.logWarning("ClockEngine init");
        instance = new ClockEngine();
        instance.imageView = backgroundView;
        // Context comes from the view, so getContext, the settings and the theme lookups all use
        // the view's Activity.
        instance.context = backgroundView.getContext();
        // The timer starts before twelveHour is set; its first run is at least one second away,
        // since the delay is 60 minus the current second.
        instance.startTimer((Activity) backgroundView.getContext());
        instance.twelveHour = !AppSettings.getMode24(instance.getContext());
    }

    // Adds two ids for the day of the month: the first follows the tens digit (date1_*) and the
    // second the units digit (date2_*). Example: day 27 adds date1_2 then date2_7, and day 5 adds
    // date1_0 then date2_5. Calendar.DAY_OF_MONTH runs from 1 to 31; the list always grows by two
    // for those values.
    private void addDayOfMonthImages(Calendar calendar, List<Integer> backgroundIds) {
        switch (calendar.get(Calendar.DAY_OF_MONTH)) {
            case 0: {
                        backgroundIds.add(R.drawable.date1_0);
                        backgroundIds.add(R.drawable.date2_0);
                break;
            }
            case 1: {
                        backgroundIds.add(R.drawable.date1_0);
                        backgroundIds.add(R.drawable.date2_1);
                break;
            }
            case 2: {
                        backgroundIds.add(R.drawable.date1_0);
                        backgroundIds.add(R.drawable.date2_2);
                break;
            }
            case 3: {
                        backgroundIds.add(R.drawable.date1_0);
                        backgroundIds.add(R.drawable.date2_3);
                break;
            }
            case 4: {
                        backgroundIds.add(R.drawable.date1_0);
                        backgroundIds.add(R.drawable.date2_4);
                break;
            }
            case 5: {
                        backgroundIds.add(R.drawable.date1_0);
                        backgroundIds.add(R.drawable.date2_5);
                break;
            }
            case 6: {
                        backgroundIds.add(R.drawable.date1_0);
                        backgroundIds.add(R.drawable.date2_6);
                break;
            }
            case 7: {
                        backgroundIds.add(R.drawable.date1_0);
                        backgroundIds.add(R.drawable.date2_7);
                break;
            }
            case 8: {
                        backgroundIds.add(R.drawable.date1_0);
                        backgroundIds.add(R.drawable.date2_8);
                break;
            }
            case 9: {
                        backgroundIds.add(R.drawable.date1_0);
                        backgroundIds.add(R.drawable.date2_9);
                break;
            }
            case 10: {
                        backgroundIds.add(R.drawable.date1_1);
                        backgroundIds.add(R.drawable.date2_0);
                break;
            }
            case 11: {
                        backgroundIds.add(R.drawable.date1_1);
                        backgroundIds.add(R.drawable.date2_1);
                break;
            }
            case 12: {
                        backgroundIds.add(R.drawable.date1_1);
                        backgroundIds.add(R.drawable.date2_2);
                break;
            }
            case 13: {
                        backgroundIds.add(R.drawable.date1_1);
                        backgroundIds.add(R.drawable.date2_3);
                break;
            }
            case 14: {
                        backgroundIds.add(R.drawable.date1_1);
                        backgroundIds.add(R.drawable.date2_4);
                break;
            }
            case 15: {
                        backgroundIds.add(R.drawable.date1_1);
                        backgroundIds.add(R.drawable.date2_5);
                break;
            }
            case 16: {
                        backgroundIds.add(R.drawable.date1_1);
                        backgroundIds.add(R.drawable.date2_6);
                break;
            }
            case 17: {
                        backgroundIds.add(R.drawable.date1_1);
                        backgroundIds.add(R.drawable.date2_7);
                break;
            }
            case 18: {
                        backgroundIds.add(R.drawable.date1_1);
                        backgroundIds.add(R.drawable.date2_8);
                break;
            }
            case 19: {
                        backgroundIds.add(R.drawable.date1_1);
                        backgroundIds.add(R.drawable.date2_9);
                break;
            }
            case 20: {
                        backgroundIds.add(R.drawable.date1_2);
                        backgroundIds.add(R.drawable.date2_0);
                break;
            }
            case 21: {
                        backgroundIds.add(R.drawable.date1_2);
                        backgroundIds.add(R.drawable.date2_1);
                break;
            }
            case 22: {
                        backgroundIds.add(R.drawable.date1_2);
                        backgroundIds.add(R.drawable.date2_2);
                break;
            }
            case 23: {
                        backgroundIds.add(R.drawable.date1_2);
                        backgroundIds.add(R.drawable.date2_3);
                break;
            }
            case 24: {
                        backgroundIds.add(R.drawable.date1_2);
                        backgroundIds.add(R.drawable.date2_4);
                break;
            }
            case 25: {
                        backgroundIds.add(R.drawable.date1_2);
                        backgroundIds.add(R.drawable.date2_5);
                break;
            }
            case 26: {
                        backgroundIds.add(R.drawable.date1_2);
                        backgroundIds.add(R.drawable.date2_6);
                break;
            }
            case 27: {
                        backgroundIds.add(R.drawable.date1_2);
                        backgroundIds.add(R.drawable.date2_7);
                break;
            }
            case 28: {
                        backgroundIds.add(R.drawable.date1_2);
                        backgroundIds.add(R.drawable.date2_8);
                break;
            }
            case 29: {
                        backgroundIds.add(R.drawable.date1_2);
                        backgroundIds.add(R.drawable.date2_9);
                break;
            }
            case 30: {
                        backgroundIds.add(R.drawable.date1_3);
                        backgroundIds.add(R.drawable.date2_0);
                break;
            }
            case 31: {
                        backgroundIds.add(R.drawable.date1_3);
                        backgroundIds.add(R.drawable.date2_1);
                break;
            }
        }
    }


    // Composes every layer into a new off-screen bitmap and sets it as the attached ImageView's
    // background, replacing whatever was there. imageView must be set, which only attachToView
    // does. Each id must resolve to a BitmapDrawable through ThemeLoader, or the cast throws.
    // Layers are drawn in list order, so the back layer lands first and the top layer last.
    private void renderBackground(List<Integer> backgroundIds) {
        BitmapDrawable mBgDrawable;
        // Hint the VM to collect unused bitmaps
        System.gc();

        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);


        // These fixed sizes are independent of the screen: every layer fills the whole 1024x600
        // bitmap.
        int clockWidth = 1024;
        int clockHeight = 600;

        // A new 1024x600 ARGB_8888 bitmap is allocated on every call, 1024 * 600 * 4 = 2,457,600
        // bytes, which is why the garbage-collector hints surround this method.
        Bitmap bmpResult = Bitmap.createBitmap(clockWidth, clockHeight, Bitmap.Config.ARGB_8888);
        Canvas local = new Canvas(bmpResult);

        // Example: a 512x300 source layer is scaled by 2.0 on both axes to cover the 1024x600
        // frame, and a 2048x1200 one by 0.5.
        for (int id : backgroundIds) {
            mBgDrawable = (BitmapDrawable) ThemeLoader.getThemeDrawable(getContext(), id);


            Bitmap bitmap = mBgDrawable.getBitmap();

            local.drawBitmap(bitmap, createScaleMatrix(bitmap, clockHeight, clockWidth), p);
        }
        // Wrapping the result in a drawable lets the view scale the 1024x600 frame to its own
        // bounds.
        BitmapDrawable mark = new BitmapDrawable(bmpResult);

        // Must run on the UI thread; the timer path reaches it through runOnUiThread.
        imageView.setBackground(mark);

        // Hint the VM to collect unused bitmaps
        System.gc();

    }

    // Builds the ordered id list for one moment: now plus offset milliseconds, in the default time
    // zone. Order matters because both painters draw in list order: back first, then hour, minute,
    // day of month, month and weekday, and top last so it covers the rest. A normal date yields
    // ten ids: 1 + 2 + 2 + 2 + 1 + 1 + 1.
    private List<Integer> buildImageList(long offset) {

        Calendar calendar = Calendar.getInstance();
        // A positive offset shows a future time and a negative one a past time; updateClock passes
        // it through, and refresh and draw both use 0.
        long timeInMillis = calendar.getTimeInMillis() + offset;

        calendar.setTimeInMillis(timeInMillis);
        String formattedTime = new SimpleDateFormat("yyyy MMM dd HH:mm:ss").format(calendar.getTime());
        DialogUtils.logDebug("drawClock: " + formattedTime);

        // The capacity is only an initial size hint; the list grows if more ids are added.
        List<Integer> backgroundIds = new ArrayList<>(11);

        // Added first so it is drawn underneath every other layer.
        backgroundIds.add(R.drawable.back);
        addHourImages(calendar, backgroundIds);
        addMinuteImages(calendar, backgroundIds);
        addDayOfMonthImages(calendar, backgroundIds);
        addMonthImage(calendar, backgroundIds);
        addWeekdayImage(calendar, backgroundIds);
        // Added last so it is drawn over every other layer.
        backgroundIds.add(R.drawable.top);
        return backgroundIds;
    }

    // Adds one id for the month. Calendar.MONTH is zero-based, so JANUARY is 0 and DECEMBER is 11;
    // the named constants keep the mapping right.
    private void addMonthImage(Calendar calendar, List<Integer> backgroundIds) {
        switch (calendar.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                backgroundIds.add(R.drawable.january);
                break;
            case Calendar.FEBRUARY:
                backgroundIds.add(R.drawable.february);
                break;
            case Calendar.MARCH:
                backgroundIds.add(R.drawable.march);
                break;
            case Calendar.APRIL:
                backgroundIds.add(R.drawable.april);
                break;
            case Calendar.MAY:
                backgroundIds.add(R.drawable.may);
                break;
            case Calendar.JUNE:
                backgroundIds.add(R.drawable.june);
                break;
            case Calendar.JULY:
                backgroundIds.add(R.drawable.july);
                break;
            case Calendar.AUGUST:
                backgroundIds.add(R.drawable.august);
                break;
            case Calendar.SEPTEMBER:
                backgroundIds.add(R.drawable.september);
                break;
            case Calendar.OCTOBER:
                backgroundIds.add(R.drawable.october);
                break;
            case Calendar.NOVEMBER:
                backgroundIds.add(R.drawable.november);
                break;
            case Calendar.DECEMBER:
                backgroundIds.add(R.drawable.december);
                break;
        }
    }

    // Adds two ids for the hour: the first follows the tens digit (time1_*) and the second the
    // units digit (time2_*). In 24-hour mode 13:00 gives time1_1 then time2_3. In 12-hour mode
    // Calendar.HOUR runs 0 to 11, so 3 PM gives time1_0 then time2_3 and cases 12 to 23 are
    // reached only in 24-hour mode.
    private void addHourImages(Calendar calendar, List<Integer> backgroundIds) {
        DialogUtils.logError("+++HOURS_COUNT: " + calendar.get(twelveHour ? Calendar.HOUR : Calendar.HOUR_OF_DAY));
        // The field is chosen per call from twelveHour, so the same calendar gives 15 in 24-hour
        // mode and 3 in 12-hour mode.
        switch (calendar.get(twelveHour ? Calendar.HOUR : Calendar.HOUR_OF_DAY)) {
            // Hour 0 covers midnight in both modes and also noon in 12-hour mode, because
            // Calendar.HOUR is 0 at 12 PM.
            case 0:
                // At noon in 12-hour mode HOUR_OF_DAY is 12, so this adds the same pair as case 12
                // (time1_1, time2_2). Midnight has HOUR_OF_DAY 0 and falls to the else branch,
                // giving time1_0 and time2_0 in either mode.
                if (twelveHour && calendar.get(Calendar.HOUR_OF_DAY) == 12) {
                    backgroundIds.add(R.drawable.time1_1);
                    backgroundIds.add(R.drawable.time2_2);
                } else {
                    backgroundIds.add(R.drawable.time1_0);
                    backgroundIds.add(R.drawable.time2_0);
                }
                break;
            case 1:
                backgroundIds.add(R.drawable.time1_0);
                backgroundIds.add(R.drawable.time2_1);
                break;
            case 2:
                        backgroundIds.add(R.drawable.time1_0);
                        backgroundIds.add(R.drawable.time2_2);
                break;
            case 3:
                        backgroundIds.add(R.drawable.time1_0);
                        backgroundIds.add(R.drawable.time2_3);
                break;
            case 4:
                        backgroundIds.add(R.drawable.time1_0);
                        backgroundIds.add(R.drawable.time2_4);
                break;
            case 5:
                        backgroundIds.add(R.drawable.time1_0);
                        backgroundIds.add(R.drawable.time2_5);
                break;
            case 6:
                        backgroundIds.add(R.drawable.time1_0);
                        backgroundIds.add(R.drawable.time2_6);
                break;
            case 7:
                        backgroundIds.add(R.drawable.time1_0);
                        backgroundIds.add(R.drawable.time2_7);
                break;
            case 8:
                        backgroundIds.add(R.drawable.time1_0);
                        backgroundIds.add(R.drawable.time2_8);
                break;
            case 9:
                        backgroundIds.add(R.drawable.time1_0);
                        backgroundIds.add(R.drawable.time2_9);
                break;
            case 10:
                        backgroundIds.add(R.drawable.time1_1);
                        backgroundIds.add(R.drawable.time2_0);
                break;
            case 11:
                        backgroundIds.add(R.drawable.time1_1);
                        backgroundIds.add(R.drawable.time2_1);
                break;
            case 12:
                        backgroundIds.add(R.drawable.time1_1);
                        backgroundIds.add(R.drawable.time2_2);
                break;
            case 13:
                        backgroundIds.add(R.drawable.time1_1);
                        backgroundIds.add(R.drawable.time2_3);
                break;
            case 14:
                        backgroundIds.add(R.drawable.time1_1);
                        backgroundIds.add(R.drawable.time2_4);
                break;
            case 15:
                        backgroundIds.add(R.drawable.time1_1);
                        backgroundIds.add(R.drawable.time2_5);
                break;
            case 16:
                        backgroundIds.add(R.drawable.time1_1);
                        backgroundIds.add(R.drawable.time2_6);
                break;
            case 17:
                        backgroundIds.add(R.drawable.time1_1);
                        backgroundIds.add(R.drawable.time2_7);
                break;
            case 18:
                        backgroundIds.add(R.drawable.time1_1);
                        backgroundIds.add(R.drawable.time2_8);
                break;
            case 19:
                        backgroundIds.add(R.drawable.time1_1);
                        backgroundIds.add(R.drawable.time2_9);
                break;
            case 20:
                        backgroundIds.add(R.drawable.time1_2);
                        backgroundIds.add(R.drawable.time2_0);
                break;
            case 21:
                        backgroundIds.add(R.drawable.time1_2);
                        backgroundIds.add(R.drawable.time2_1);
                break;
            case 22:
                        backgroundIds.add(R.drawable.time1_2);
                        backgroundIds.add(R.drawable.time2_2);
                break;
            case 23:
                        backgroundIds.add(R.drawable.time1_2);
                        backgroundIds.add(R.drawable.time2_3);
                break;
        }
    }

    // Adds two ids for the minute: the first follows the tens digit (time3_*, 0 to 5) and the
    // second the units digit (time4_*, 0 to 9). Example: minute 47 adds time3_4 then time4_7, and
    // minute 8 adds time3_0 then time4_8. Calendar.MINUTE runs 0 to 59, and every value has a
    // case.
    private void addMinuteImages(Calendar calendar, List<Integer> backgroundIds) {
        switch (calendar.get(Calendar.MINUTE)) {
            case 0:
                        backgroundIds.add(R.drawable.time3_0);
                        backgroundIds.add(R.drawable.time4_0);
                break;
            case 1:
                        backgroundIds.add(R.drawable.time3_0);
                        backgroundIds.add(R.drawable.time4_1);
                break;
            case 2:
                        backgroundIds.add(R.drawable.time3_0);
                        backgroundIds.add(R.drawable.time4_2);
                break;
            case 3:
                        backgroundIds.add(R.drawable.time3_0);
                        backgroundIds.add(R.drawable.time4_3);
                break;
            case 4:
                        backgroundIds.add(R.drawable.time3_0);
                        backgroundIds.add(R.drawable.time4_4);
                break;
            case 5:
                        backgroundIds.add(R.drawable.time3_0);
                        backgroundIds.add(R.drawable.time4_5);
                break;
            case 6:
                        backgroundIds.add(R.drawable.time3_0);
                        backgroundIds.add(R.drawable.time4_6);
                break;
            case 7:
                        backgroundIds.add(R.drawable.time3_0);
                        backgroundIds.add(R.drawable.time4_7);
                break;
            case 8:
                        backgroundIds.add(R.drawable.time3_0);
                        backgroundIds.add(R.drawable.time4_8);
                break;
            case 9:
                        backgroundIds.add(R.drawable.time3_0);
                        backgroundIds.add(R.drawable.time4_9);
                break;
            case 10:
                        backgroundIds.add(R.drawable.time3_1);
                        backgroundIds.add(R.drawable.time4_0);
                break;
            case 11:
                        backgroundIds.add(R.drawable.time3_1);
                        backgroundIds.add(R.drawable.time4_1);
                break;
            case 12:
                        backgroundIds.add(R.drawable.time3_1);
                        backgroundIds.add(R.drawable.time4_2);
                break;
            case 13:
                        backgroundIds.add(R.drawable.time3_1);
                        backgroundIds.add(R.drawable.time4_3);
                break;
            case 14:
                        backgroundIds.add(R.drawable.time3_1);
                        backgroundIds.add(R.drawable.time4_4);
                break;
            case 15:
                        backgroundIds.add(R.drawable.time3_1);
                        backgroundIds.add(R.drawable.time4_5);
                break;
            case 16:
                        backgroundIds.add(R.drawable.time3_1);
                        backgroundIds.add(R.drawable.time4_6);
                break;
            case 17:
                        backgroundIds.add(R.drawable.time3_1);
                        backgroundIds.add(R.drawable.time4_7);
                break;
            case 18:
                        backgroundIds.add(R.drawable.time3_1);
                        backgroundIds.add(R.drawable.time4_8);
                break;
            case 19:
                        backgroundIds.add(R.drawable.time3_1);
                        backgroundIds.add(R.drawable.time4_9);
                break;
            case 20:
                        backgroundIds.add(R.drawable.time3_2);
                        backgroundIds.add(R.drawable.time4_0);
                break;
            case 21:
                        backgroundIds.add(R.drawable.time3_2);
                        backgroundIds.add(R.drawable.time4_1);
                break;
            case 22:
                        backgroundIds.add(R.drawable.time3_2);
                        backgroundIds.add(R.drawable.time4_2);
                break;
            case 23:
                        backgroundIds.add(R.drawable.time3_2);
                        backgroundIds.add(R.drawable.time4_3);
                break;
            case 24:
                        backgroundIds.add(R.drawable.time3_2);
                        backgroundIds.add(R.drawable.time4_4);
                break;
            case 25:
                        backgroundIds.add(R.drawable.time3_2);
                        backgroundIds.add(R.drawable.time4_5);
                break;
            case 26:
                        backgroundIds.add(R.drawable.time3_2);
                        backgroundIds.add(R.drawable.time4_6);
                break;
            case 27:
                        backgroundIds.add(R.drawable.time3_2);
                        backgroundIds.add(R.drawable.time4_7);
                break;
            case 28:
                        backgroundIds.add(R.drawable.time3_2);
                        backgroundIds.add(R.drawable.time4_8);
                break;
            case 29:
                        backgroundIds.add(R.drawable.time3_2);
                        backgroundIds.add(R.drawable.time4_9);
                break;
            case 30:
                        backgroundIds.add(R.drawable.time3_3);
                        backgroundIds.add(R.drawable.time4_0);
                break;
            case 31:
                        backgroundIds.add(R.drawable.time3_3);
                        backgroundIds.add(R.drawable.time4_1);
                break;
            case 32:
                        backgroundIds.add(R.drawable.time3_3);
                        backgroundIds.add(R.drawable.time4_2);
                break;
            case 33:
                        backgroundIds.add(R.drawable.time3_3);
                        backgroundIds.add(R.drawable.time4_3);
                break;
            case 34:
                        backgroundIds.add(R.drawable.time3_3);
                        backgroundIds.add(R.drawable.time4_4);
                break;
            case 35:
                        backgroundIds.add(R.drawable.time3_3);
                        backgroundIds.add(R.drawable.time4_5);
                break;
            case 36:
                        backgroundIds.add(R.drawable.time3_3);
                        backgroundIds.add(R.drawable.time4_6);
                break;
            case 37:
                        backgroundIds.add(R.drawable.time3_3);
                        backgroundIds.add(R.drawable.time4_7);
                break;
            case 38:
                        backgroundIds.add(R.drawable.time3_3);
                        backgroundIds.add(R.drawable.time4_8);
                break;
            case 39:
                        backgroundIds.add(R.drawable.time3_3);
                        backgroundIds.add(R.drawable.time4_9);
                break;
            case 40:
                        backgroundIds.add(R.drawable.time3_4);
                        backgroundIds.add(R.drawable.time4_0);
                break;
            case 41:
                        backgroundIds.add(R.drawable.time3_4);
                        backgroundIds.add(R.drawable.time4_1);
                break;
            case 42:
                        backgroundIds.add(R.drawable.time3_4);
                        backgroundIds.add(R.drawable.time4_2);
                break;
            case 43:
                        backgroundIds.add(R.drawable.time3_4);
                        backgroundIds.add(R.drawable.time4_3);
                break;
            case 44:
                        backgroundIds.add(R.drawable.time3_4);
                        backgroundIds.add(R.drawable.time4_4);
                break;
            case 45:
                        backgroundIds.add(R.drawable.time3_4);
                        backgroundIds.add(R.drawable.time4_5);
                break;
            case 46:
                        backgroundIds.add(R.drawable.time3_4);
                        backgroundIds.add(R.drawable.time4_6);
                break;
            case 47:
                        backgroundIds.add(R.drawable.time3_4);
                        backgroundIds.add(R.drawable.time4_7);
                break;
            case 48:
                        backgroundIds.add(R.drawable.time3_4);
                        backgroundIds.add(R.drawable.time4_8);
                break;
            case 49:
                        backgroundIds.add(R.drawable.time3_4);
                        backgroundIds.add(R.drawable.time4_9);
                break;
            case 50:
                        backgroundIds.add(R.drawable.time3_5);
                        backgroundIds.add(R.drawable.time4_0);
                break;
            case 51:
                        backgroundIds.add(R.drawable.time3_5);
                        backgroundIds.add(R.drawable.time4_1);
                break;
            case 52:
                        backgroundIds.add(R.drawable.time3_5);
                        backgroundIds.add(R.drawable.time4_2);
                break;
            case 53:
                        backgroundIds.add(R.drawable.time3_5);
                        backgroundIds.add(R.drawable.time4_3);
                break;
            case 54:
                        backgroundIds.add(R.drawable.time3_5);
                        backgroundIds.add(R.drawable.time4_4);
                break;
            case 55:
                        backgroundIds.add(R.drawable.time3_5);
                        backgroundIds.add(R.drawable.time4_5);
                break;
            case 56:
                        backgroundIds.add(R.drawable.time3_5);
                        backgroundIds.add(R.drawable.time4_6);
                break;
            case 57:
                        backgroundIds.add(R.drawable.time3_5);
                        backgroundIds.add(R.drawable.time4_7);
                break;
            case 58:
                        backgroundIds.add(R.drawable.time3_5);
                        backgroundIds.add(R.drawable.time4_8);
                break;
            case 59:
                        backgroundIds.add(R.drawable.time3_5);
                        backgroundIds.add(R.drawable.time4_9);
                break;
        }
    }

    // Adds one id for the weekday. Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), and
    // the named constants cover all seven values, so exactly one id is added.
    private void addWeekdayImage(Calendar calendar, List<Integer> backgroundIds) {
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: {
                backgroundIds.add(R.drawable.day_monday);
                break;
            }
            case Calendar.TUESDAY: {
                backgroundIds.add(R.drawable.day_tuesday);
                break;
            }
            case Calendar.WEDNESDAY: {
                backgroundIds.add(R.drawable.day_wednesday);
                break;
            }
            case Calendar.THURSDAY: {
                backgroundIds.add(R.drawable.day_thursday);
                break;
            }
            case Calendar.FRIDAY: {
                backgroundIds.add(R.drawable.day_friday);
                break;
            }
            case Calendar.SATURDAY: {
                backgroundIds.add(R.drawable.day_saturday);
                break;
            }
            case Calendar.SUNDAY: {
                backgroundIds.add(R.drawable.day_sunday);
                break;
            }
        }
    }

    // Null until initialize or attachToView has run on this object.
    public Context getContext() {
        return context;
    }


    // Builds the list for now plus offset milliseconds and paints it into the attached view; needs
    // imageView, so only instances made by attachToView can use it.
    public void updateClock(long offset) {

        List<Integer> backgroundIds = buildImageList(offset);
        renderBackground(backgroundIds);
    }

    // Schedules the once-a-minute redraw. Timer runs its task on a background thread, so each tick
    // posts the work to the activity's UI thread, where views may be touched. The activity must
    // stay valid while the timer runs; stopTimer ends the ticks.
    public void startTimer(final Activity activity) {
        // Cancels any earlier timer on this object first, so calling startTimer twice leaves one
        // timer rather than two ticking in parallel.
        stopTimer();
        DialogUtils.logWarning("clockTimer - setup");
        timer = new Timer();
        // The task holds the activity passed in here, not the stored context, so it keeps posting
        // to that activity until cancelled.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Everything below runs on the UI thread, so the burn-protection shift and the
                // refresh happen in that order on each tick.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogUtils.logDebug("ClockEngine clockTimer - minute");

                        // The shift is skipped when no burn-protection engine exists; the clock is
                        // redrawn either way.
                        if (BurnProtectionEngine.instance != null) {
                            BurnProtectionEngine.instance.shiftClock(null);
                        }
                        refresh();
                    }
                });
            }
        };
        // first tick at the start of the next minute, then every minute
        int secondsToNextMinute = 60 - (Calendar.getInstance().get(Calendar.SECOND));
        // Timer.schedule with a period is fixed-delay: each run is spaced from when the previous
        // one actually ran. Example: at 10:15:42 the delay is 18 s, so the first tick is at
        // 10:16:00, then about every 60 s.
        timer.schedule(task, secondsToNextMinute * 1000L, 60000L);
    }


    // Paints the current time onto the given canvas using screen-based sizing. It does not need an
    // attached view, so an instance from initialize works here. The canvas is left translated
    // afterwards.
    public void draw(Canvas local) {
        List<Integer> backgroundIds = buildImageList(0);
        drawBitmaps(local, backgroundIds);
    }

    // Overrides the mode read from settings at creation; the change shows on the next refresh,
    // tick or draw, not immediately.
    public void setTwelveHour(boolean state) {
        twelveHour = state;
    }

    // Safe to call when no timer is running; the null check makes repeated calls do nothing.
    public void stopTimer() {
        DialogUtils.logWarning("clockTimer - clear");
        // Cancelling stops further ticks, and clearing the field lets a later startTimer create a
        // fresh Timer, since a cancelled Timer cannot schedule new tasks.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // Redraws the attached view for the current moment with no time offset; called on every timer
    // tick and usable directly after a settings change such as setTwelveHour.
    public void refresh() {
        updateClock(0);
    }
}
