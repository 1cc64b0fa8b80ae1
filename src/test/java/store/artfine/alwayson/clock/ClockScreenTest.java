/*
 * Drives the clock screen under Robolectric and checks the composed clock picture, its placement
 * under burn protection, the buttons pager and its return timer, the lock swipe, and the screen
 * broadcasts. Pictures are checked layer by layer with shows, which samples one pixel at the
 * middle of each layer's opaque shape. Times are set on the running engine by passing it an offset
 * from now, so no real clock is changed.
 */
package store.artfine.alwayson.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import store.artfine.alwayson.clock.activity.MainActivity;
import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.engine.BurnProtectionEngine;
import store.artfine.alwayson.clock.engine.ClockEngine;
import store.artfine.alwayson.clock.engine.LockEngine;

public class ClockScreenTest extends AppTest {

    /**
     * Builds the expected layers from the calendar, e.g. 09:05 on the 3rd needs time1_0, time2_9,
     * time3_0, time4_5, date1_0, date2_3, and the month and weekday names lowercased in English;
     * it reads HOUR_OF_DAY, so it fits only 24-hour mode.
     */
    private boolean showsTime(Drawable clock, Calendar c) {
        int hour = c.get(Calendar.HOUR_OF_DAY), minute = c.get(Calendar.MINUTE), day = c.get(Calendar.DAY_OF_MONTH);
        return showsHour(clock, hour / 10, hour % 10)
                && shows(clock, drawable("time3_" + minute / 10)) && shows(clock, drawable("time4_" + minute % 10))
                && shows(clock, drawable("date1_" + day / 10)) && shows(clock, drawable("date2_" + day % 10))
                && shows(clock, drawable(new SimpleDateFormat("MMMM", Locale.ENGLISH).format(c.getTime()).toLowerCase()))
                && shows(clock, drawable("day_" + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(c.getTime()).toLowerCase()));
    }

    @Test
    public void clockScreenShowsTheTimeAndDate() {
        AppSettings.putBoolean(app, AppSettings.mode24, true);
        Calendar before = Calendar.getInstance();
        Drawable clock = startClock().findViewById(R.id.ivClock).getBackground();
        // The minute may roll over between reading the time and drawing, so either moment is
        // accepted.
        assertTrue(showsTime(clock, before) || showsTime(clock, Calendar.getInstance()));
    }

    /** Renders the hour hh:30 of today on the clock screen and returns its picture. */
    private Drawable clockAt(ImageView view, int hour) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 30);
        // Passes the gap in milliseconds between the wanted time and now.
        ClockEngine.instance.updateClock(at.getTimeInMillis() - System.currentTimeMillis());
        return view.getBackground();
    }

    @Test
    public void hourImagesFollowTheHourFormatSetting() {
        ImageView view = startClock().findViewById(R.id.ivClock);
        // In the default 12-hour mode 13 shows 01, noon 12 and midnight 00.
        assertTrue(showsHour(clockAt(view, 13), 0, 1));
        assertTrue("noon shows 12", showsHour(clockAt(view, 12), 1, 2));
        assertTrue("midnight shows 00", showsHour(clockAt(view, 0), 0, 0));

        AppSettings.putBoolean(app, AppSettings.mode24, true);
        // A new clock is started so that its onResume reads the changed hour format; both clocks
        // are destroyed after the test.
        view = startClock().findViewById(R.id.ivClock);
        assertTrue(showsHour(clockAt(view, 13), 1, 3));
        assertTrue(showsHour(clockAt(view, 0), 0, 0));
    }

    private float bias(int dimen) {
        TypedValue value = new TypedValue();
        app.getResources().getValue(dimen, value, true);
        return value.getFloat();
    }

    /**
     * Expected top of a child placed by a vertical bias: the bias times the free height, cut to an
     * int, e.g. bias 0.3 for a 200-pixel child in a 1000-pixel parent gives 0.3 × 800 = 240.
     */
    private static int placed(View child, float bias) {
        return (int) (bias * (((View) child.getParent()).getHeight() - child.getHeight()));
    }

    @Test
    public void minuteTickRedrawsTheClockAndMovesItWithBurnProtection() throws InterruptedException {
        AppSettings.putBoolean(app, AppSettings.burnProtection, true);
        AppSettings.putBoolean(app, AppSettings.mode24, true);
        MainActivity activity = startClock();
        View clock = activity.findViewById(R.id.ivClock), lock = activity.findViewById(R.id.flLock);
        assertEquals(placed(clock, bias(R.dimen.main_bias_clock)), clock.getTop());
        assertEquals(placed(lock, bias(R.dimen.main_bias_lock)), lock.getTop());

        Drawable before = clock.getBackground();
        // The minute tick is awaited in real time, since idling the looper alone does not bring
        // it; 62 seconds covers one whole minute with a margin.
        long end = System.currentTimeMillis() + 62000;
        while (clock.getBackground() == before && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        assertNotSame("redrawn by the minute tick", before, clock.getBackground());
        assertTrue(showsTime(clock.getBackground(), Calendar.getInstance()));
        // Lets the layout run after the shift before the tops are read.
        idle();
        assertEquals(placed(clock, bias(R.dimen.main_bias_clock_2)), clock.getTop());
        assertEquals(placed(lock, bias(R.dimen.main_bias_lock_2)), lock.getTop());
    }

    @Test
    public void burnProtectionOffKeepsTheClockWhereAnExplicitShiftPutsIt() {
        View clock = startClock().findViewById(R.id.ivClock);
        int top = clock.getTop();
        // With burn protection off by default, null leaves the clock in place, while false still
        // moves it to the second bias.
        BurnProtectionEngine.instance.shiftClock(null);
        idle();
        assertEquals(top, clock.getTop());

        BurnProtectionEngine.instance.shiftClock(false);
        idle();
        assertEquals(placed(clock, bias(R.dimen.main_bias_clock_2)), clock.getTop());
    }

    @Test
    public void arrowsMoveToToolPagesAndTheClockReturnsToTheMainPageAfterTenSeconds() {
        MainActivity activity = startClock();
        com.android.internal.widget.ViewPager pager = activity.findViewById(R.id.vpButtons);
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.ivArrowRight).performClick();
        assertEquals(2, pager.getCurrentItem());
        // The return to page 1 comes after 10 seconds, not 9.
        wait(Duration.ofSeconds(9));
        assertEquals(2, pager.getCurrentItem());
        wait(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());

        activity.findViewById(R.id.ivArrowLeft).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void draggingTheLockFarEnoughUnlocksAndClosesTheClock() {
        MainActivity activity = startClock();
        View pager = activity.findViewById(R.id.vpLock);
        // A fifth of the width is too short to unlock; half the width unlocks, turns the lock
        // image off and closes the clock.
        drag(pager, 0.2f);
        assertFalse(activity.isFinishing());
        drag(pager, 0.5f);
        assertImage(R.drawable.lock_off, ((ImageView) activity.findViewById(R.id.ivLock)).getDrawable());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRebuiltClockKeepsItsBatteryPageAndItsLock() {
        // Recreating builds new fragments, which must still find the battery page and a locked
        // lock.
        ActivityController<MainActivity> clock = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        idle();
        assertNotNull(clock.get().findViewById(R.id.ivBattery));
        assertImage(R.drawable.lock_on, ((ImageView) clock.get().findViewById(R.id.ivLock)).getDrawable());
        clock.destroy();
    }

    @Test
    public void lockThresholdWorksBothWaysAndOnlyWhileLocked() {
        startClock();
        LockEngine lock = LockEngine.instance;
        // The swipe unlocks once it is at least 0.4 of a page away from page 1 in either
        // direction: position 0 with offset 0.6 is 0.4 away and unlocks, 0.65 is only 0.35 away;
        // after unlocking no swipe counts again.
        assertFalse(lock.checkSwipeThreshold(1, 0.35f));
        assertFalse(lock.checkSwipeThreshold(0, 0.65f));
        assertTrue(lock.checkSwipeThreshold(0, 0.6f));
        assertFalse("already unlocked", lock.checkSwipeThreshold(1, 0.9f));

        // A second clock gives a fresh LockEngine.instance that is locked again.
        startClock();
        assertTrue(LockEngine.instance.checkSwipeThreshold(1, 0.4f));
    }

    @Test
    public void screenEventsReachTheClock() {
        MainActivity activity = startClock();
        View clock = activity.findViewById(R.id.ivClock);
        Drawable before = clock.getBackground();
        // The screen coming back on restarts the minute timer and redraws, so the picture is a new
        // one.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNotSame("redrawn when the screen comes on", before, clock.getBackground());
        assertFalse(activity.isFinishing());

        // An unlocked phone no longer needs the always-on clock.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(activity.isFinishing());
    }
}
