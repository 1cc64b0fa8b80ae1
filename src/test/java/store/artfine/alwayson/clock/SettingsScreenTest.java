/*
 * Tests the settings screen: where the launcher leads, how its choices are saved and restored, and
 * how its preview bitmap is drawn. The persistence test sets every control, reads each value back
 * through AppSettings, then builds a fresh activity to see the saved values shown. The preview
 * tests take the screen-sized bitmap from ivPreview and measure it directly. clockTop finds the
 * first non-black row down the middle column. previewShowsHour crops the centred clock area and
 * passes it to showsHour. The time-format test moves the default time zone so that the local hour
 * is 15, and it always restores the zone in finally.
 */
package store.artfine.alwayson.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import store.artfine.alwayson.clock.activity.MainActivity;
import store.artfine.alwayson.clock.activity.SettingsActivity;
import store.artfine.alwayson.clock.activity.ThemesActivity;
import store.artfine.alwayson.clock.common.AppSettings;

public class SettingsScreenTest extends AppTest {

    /**
     * Each of these gets exactly one click. Afterwards all of them read checked except
     * cbProximitySensorMode, and the reload loop below checks that same pattern.
     */
    private final int[] boxes = {R.id.cbMode24, R.id.cbBurnProtection, R.id.cbProximitySensor, R.id.cbProximitySensorMode,
            R.id.cbModeBrightness, R.id.cbLimitBattery, R.id.cbOnlyCharging};

    @Test
    public void launcherOpensTheSettingsScreenWhoseButtonsLeadToTheClockAndTheThemes() {
        // The launcher intent for the package must resolve to SettingsActivity, not to the clock
        // screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        assertTrue(((ImageView) settings.findViewById(R.id.ivPreview)).getDrawable() instanceof BitmapDrawable);

        settings.findViewById(R.id.btnStart).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        settings.findViewById(R.id.btnThemes).performClick();
        assertEquals(ThemesActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void everySettingIsSavedAndShownOnTheNextStart() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int box : boxes) settings.findViewById(box).performClick();
        ((SeekBar) settings.findViewById(R.id.sbBrightness)).setProgress(80);
        ((SeekBar) settings.findViewById(R.id.sbCharge)).setProgress(35);
        settings.findViewById(R.id.rbAlignBottom).performClick();

        assertTrue(AppSettings.getMode24(app));
        assertTrue(AppSettings.getBurnProtection(app));
        assertTrue(AppSettings.getProximitySensor(app));
        // One click leaves proximity sensor mode false while every other box reads true.
        assertFalse(AppSettings.getProximitySensorMode(app));
        assertTrue(AppSettings.getModeBrightness(app));
        assertTrue(AppSettings.getLimitBattery(app));
        assertTrue(AppSettings.getOnlyCharging(app));
        assertEquals(80, AppSettings.getBrightness(app));
        assertEquals(35, AppSettings.getCharge(app));
        // Choosing rbAlignBottom is saved as align value 2.
        assertEquals(2, AppSettings.getWallpaperAlign(app));

        // A second, newly built activity has to read the values back from storage, so the controls
        // it shows prove the values were saved.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int box : boxes)
            assertEquals(box != R.id.cbProximitySensorMode, ((CheckBox) settings.findViewById(box)).isChecked());
        assertEquals(80, ((SeekBar) settings.findViewById(R.id.sbBrightness)).getProgress());
        assertEquals(35, ((SeekBar) settings.findViewById(R.id.sbCharge)).getProgress());
        assertTrue(((RadioButton) settings.findViewById(R.id.rbAlignBottom)).isChecked());
    }

    private static Drawable preview(SettingsActivity settings) {
        return ((ImageView) settings.findViewById(R.id.ivPreview)).getDrawable();
    }

    /** The first row of the screen-sized preview, down its middle, that is not the black screen. */
    private static int clockTop(SettingsActivity settings) {
        Bitmap screen = ((BitmapDrawable) preview(settings)).getBitmap();
        // Scans down the middle column from row 0, so the first pixel that is not pure black marks
        // the top of the clock.
        int y = 0;
        while (screen.getPixel(screen.getWidth() / 2, y) == Color.BLACK) y++;
        return y;
    }

    /** The hour, less the given hours, is on the preview's clock (placed in the middle). */
    private boolean previewShowsHour(SettingsActivity settings, int less) {
        Bitmap screen = ((BitmapDrawable) preview(settings)).getBitmap();
        // The crop is the screen width divided by 1.6 wide and the width times the factor high,
        // centred on the bitmap. For example, a width of 1080 gives a crop 675 wide and 407 high.
        int width = (int) (screen.getWidth() / 1.6), height = (int) (screen.getWidth() * 0.37755102f);
        Drawable clock = new BitmapDrawable(Bitmap.createBitmap(screen, screen.getWidth() / 2 - width / 2, screen.getHeight() / 2 - height / 2, width, height));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - less;
        // The hour is split into tens and units. For example, 15 less 12 is 3, which gives digits
        // 0 and 3, while less 0 gives 1 and 5.
        return showsHour(clock, hour / 10, hour % 10);
    }

    @Test
    public void previewShowsTheHourInTheChosenFormat() {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 15 o'clock, when the 12- and the 24-hour clock differ.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is chosen so that local time is 15 o'clock and stays within -12..11 hours.
        // With UTC hour 20 the sum is (15-20+36)%24-12 = -5, and with UTC hour 3 it is 48%24-12 =
        // -12. Both give 15.
        TimeZone.setDefault(new SimpleTimeZone(((15 - utcHour + 36) % 24 - 12) * 3600000, "afternoon"));
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // Shows 3 before cbMode24 is clicked, then 15 after it.
            assertTrue(previewShowsHour(settings, 12));
            settings.findViewById(R.id.cbMode24).performClick();
            assertTrue(previewShowsHour(settings, 0));
        } finally {
            // The default zone is global to the JVM, so it is put back even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void previewPlacesTheClockByAlignAndIsDrawnAgainWhenAThemeWasSet() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        Bitmap screen = ((BitmapDrawable) preview(settings)).getBitmap();
        // The margin is 12% of the height. For example, a 1080x1920 bitmap gives a clock height of
        // 407 and a margin of 230. The clock top is then 757 when centred, 230 at the top and 1283
        // at the bottom.
        int height = screen.getHeight(), clock = (int) (screen.getWidth() * 0.37755102f), margin = (int) (height * 0.12f);
        assertTrue(shows(preview(settings), R.drawable.back));
        // A tolerance of 1 pixel allows for the rounding in these integer sizes.
        assertEquals(height / 2 - clock / 2, clockTop(settings), 1);
        settings.findViewById(R.id.rbAlignTop).performClick();
        assertEquals(margin, clockTop(settings), 1);
        settings.findViewById(R.id.rbAlignBottom).performClick();
        assertEquals(height - clock - margin, clockTop(settings), 1);

        Drawable before = preview(settings);
        // The static reopenPreview flag is set while the activity is paused. On resume the preview
        // must be a new drawable and the flag must be cleared, so a later resume does not redraw
        // again.
        controller.pause();
        SettingsActivity.reopenPreview = true;
        controller.resume();
        assertNotSame(before, preview(settings));
        assertFalse(SettingsActivity.reopenPreview);
    }
}
