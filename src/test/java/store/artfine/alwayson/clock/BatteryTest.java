/*
 * Checks, through the clock screen's views, how battery broadcasts and the battery settings drive
 * the battery icon, the two-digit percent image, the charging mark and the closing of the clock.
 * Each test starts from the base class's sticky broadcast of level 47 while charging. After each
 * broadcast the main looper is idled, so the receivers have run before the asserts.
 */
package store.artfine.alwayson.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Test;

import store.artfine.alwayson.clock.activity.MainActivity;
import store.artfine.alwayson.clock.common.AppSettings;

public class BatteryTest extends AppTest {

    /**
     * Carries only the level extra, so only the level changes; idle lets the receivers run before
     * the next assert.
     */
    private void level(int level) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
        idle();
    }

    private void unplug() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
    }

    /**
     * The percent picture is two digit layers, e.g. 63 must show percent1_6 and percent2_3.
     */
    private void assertPercent(Drawable percent, int tens, int units) {
        assertTrue(shows(percent, drawable("percent1_" + tens)));
        assertTrue(shows(percent, drawable("percent2_" + units)));
    }

    @Test
    public void batteryIconPercentAndChargingMarkFollowTheBatteryAndTheTap() {
        MainActivity activity = startClock();
        View icon = activity.findViewById(R.id.ivBattery), percent = activity.findViewById(R.id.ivBatteryPercent),
                charging = activity.findViewById(R.id.ivBatteryCharging);
        // At 47 while charging the icon is the 40 one, the percent is hidden and the charging mark
        // shows.
        assertImage(R.drawable.battary_off_40, icon.getBackground());
        assertEquals(View.GONE, percent.getVisibility());
        assertEquals(View.VISIBLE, charging.getVisibility());

        // The tap stores false for batteryPercent and shows the percent with the other icon set,
        // 47 drawn as the digits 4 and 7.
        icon.performClick();
        assertFalse(AppSettings.getBatteryPercent(app));
        assertImage(R.drawable.battary_on_40, icon.getBackground());
        assertEquals(View.VISIBLE, percent.getVisibility());
        assertPercent(percent.getBackground(), 4, 7);

        level(63);
        assertImage(R.drawable.battary_on_60, icon.getBackground());
        assertPercent(percent.getBackground(), 6, 3);
        unplug();
        assertEquals(View.INVISIBLE, charging.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void levelsMapToTwentyPercentIconsAndTwoDigits() {
        AppSettings.putBoolean(app, AppSettings.batteryPercent, false);
        MainActivity activity = startClock();
        View icon = activity.findViewById(R.id.ivBattery), percent = activity.findViewById(R.id.ivBatteryPercent);
        // Pairs of level and icon at the edges: 10 still shows the 0 icon while 11 jumps to 20,
        // and 90 shows 80 while 91 shows 100; levels below 10 get a leading 0 digit.
        int[][] cases = {{0, 0}, {9, 0}, {10, 0}, {11, 20}, {90, 80}, {91, 100}};
        for (int[] c : cases) {
            level(c[0]);
            assertImage(drawable("battary_on_" + c[1]), icon.getBackground());
            assertPercent(percent.getBackground(), c[0] / 10, c[0] % 10);
        }
        // A level of 100 has its own percent100 image instead of two digits.
        level(100);
        assertImage(R.drawable.battary_on_100, icon.getBackground());
        assertTrue(shows(percent.getBackground(), R.drawable.percent100));
    }

    @Test
    public void unpluggingClosesTheClockOnlyWithOnlyChargingOn() {
        MainActivity activity = startClock();
        unplug();
        assertFalse(activity.isFinishing());

        AppSettings.putBoolean(app, AppSettings.onlyCharging, true);
        unplug();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowBatteryClosesTheClockAtChargePlusTenWithLimitOn() {
        MainActivity activity = startClock();
        level(5);
        assertFalse("limit off", activity.isFinishing());

        // With charge 20 the clock closes at 30, which is charge plus 10, but not at 31; the
        // earlier level of 5 did nothing because the limit was still off.
        AppSettings.putBoolean(app, AppSettings.limitBattery, true);
        AppSettings.putInt(app, AppSettings.charge, 20);
        level(31);
        assertFalse(activity.isFinishing());
        level(30);
        assertTrue(activity.isFinishing());
    }
}
