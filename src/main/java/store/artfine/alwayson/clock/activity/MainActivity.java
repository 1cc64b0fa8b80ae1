package store.artfine.alwayson.clock.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.common.RatingDialog;
import store.artfine.alwayson.clock.engine.BatteryEngine;
import store.artfine.alwayson.clock.engine.BurnProtectionEngine;
import store.artfine.alwayson.clock.engine.ClockEngine;
import store.artfine.alwayson.clock.engine.LockEngine;
import store.artfine.alwayson.clock.engine.ProximityEngine;
import store.artfine.alwayson.clock.fragment.ButtonsPageFactory;
import store.artfine.alwayson.clock.fragment.LockFragment;
import store.artfine.alwayson.clock.receiver.ScreenReceiver;
import store.artfine.alwayson.clock.receiver.ScreenReceiver2;
import store.artfine.alwayson.clock.theme.ThemeLoader;

/**
 * The clock screen: creates the engines and joins them to its views, pagers and broadcasts.
 */
public class MainActivity extends Activity implements ScreenReceiver2.ScreenListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points here, so destroying an
     * older clock never clears a newer one.
     */
    private static MainActivity instance;

    /**
     * The engine made for ivClock; the settings preview replaces ClockEngine.instance.
     */
    private ClockEngine clock;
    private ProximityEngine proximity;
    private ScreenReceiver screenReceiver;
    private ScreenReceiver2 screenReceiver2;

    public static MainActivity getInstance() {
        return instance;
    }

    // Each page change of the buttons pager starts, or stops on page 1, the return to page 1.
    private ViewPager.OnPageChangeListener buttonsListener = new ViewPager.OnPageChangeListener() {
        public void onPageSelected(int position) {
            BatteryEngine.instance.scheduleReturnToMain(position);
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    // Dragging the lock page far enough unlocks and closes the clock.
    private ViewPager.OnPageChangeListener lockListener = new ViewPager.OnPageChangeListener() {
        public void onPageSelected(int position) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Nothing unlocks while no LockEngine exists. Once the threshold is passed, the clock
            // closes at once, mid-scroll.
            if (LockEngine.instance != null && LockEngine.instance.checkSwipeThreshold(position, positionOffset))
                finish();
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;

        // Every image is a theme drawable.
        if (ThemeLoader.instance == null)
            ThemeLoader.init(this, AppSettings.getThemes(this));

        // The first drawing is done by onResume, which always follows.
        ClockEngine.attachToView((ImageView) findViewById(R.id.ivClock));
        clock = ClockEngine.instance;

        new BurnProtectionEngine((ConstraintLayout) findViewById(R.id.clMain)).shiftClock(true);

        // Both pagers open on page 1: the battery page and the lock itself.
        ViewPager buttons = (ViewPager) findViewById(R.id.vpButtons);
        buttons.setAdapter(new PagesAdapter(this, ButtonsPageFactory.newInstance(0),
                ButtonsPageFactory.newInstance(1), ButtonsPageFactory.newInstance(2)));
        // This must follow setAdapter, because before it the pager has no pages to select.
        buttons.setCurrentItem(1);
        // The two tool pages mirror each other, so all three pages stay in the pager.
        buttons.setOffscreenPageLimit(2);
        // The listener is added after the move to page 1, so that first move schedules no return.
        buttons.setOnPageChangeListener(buttonsListener);

        ViewPager lock = (ViewPager) findViewById(R.id.vpLock);
        lock.setAdapter(new PagesAdapter(this, LockFragment.newInstance(0),
                LockFragment.newInstance(1), LockFragment.newInstance(2)));
        lock.setCurrentItem(1);
        // The listener is added after the move to page 1, so that first move never reaches the
        // swipe check.
        lock.setOnPageChangeListener(lockListener);

        proximity = new ProximityEngine(this, getWindow());

        screenReceiver = new ScreenReceiver();
        // Each receiver registered here is unregistered in onDestroy. The two lists must stay in
        // step, or a receiver outlives the activity.
        registerReceiver(screenReceiver, ScreenReceiver.getIntentFilter());
        screenReceiver2 = new ScreenReceiver2(this);
        registerReceiver(screenReceiver2, ScreenReceiver2.getIntentFilter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brightness is set again on every resume, so a changed brightness setting takes effect on
        // return.
        proximity.setBrightness(getWindow(), null);
        // Listening starts on resume and stops in onPause, so the sensor never runs for a paused
        // clock.
        if (AppSettings.getProximitySensor(this))
            proximity.startListening(this);
        // The settings may have changed while the clock was away.
        clock.setTwelveHour(!AppSettings.getMode24(this));
        // Redraws at once with the hour format just read, without waiting for a minute tick.
        clock.refresh();
        RatingDialog.handleRating(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        proximity.stopListening(this);
        // A pending prompt is dropped on leaving; the next onResume asks handleRating again.
        RatingDialog.cancelPendingPrompt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No minute tick may reach a destroyed clock.
        clock.stopTimer();
        unregisterReceiver(screenReceiver);
        unregisterReceiver(screenReceiver2);
        // A newer clock may already have its own engine there; only this clock's own engine is
        // cleared.
        if (ProximityEngine.instance == proximity) ProximityEngine.instance = null;
        if (instance == this) instance = null;
    }

    @Override
    public void onScreenOn() {
        // The timer runs only while the screen is on. The picture may be minutes old after the
        // screen was off, so it is redrawn at once.
        clock.startTimer(this);
        clock.refresh();
    }

    @Override
    public void onScreenOff() {
        clock.stopTimer();
    }

    // The phone was unlocked, so the always-on clock is no longer needed.
    @Override
    public void onUserPresent() {
        finish();
    }

    /**
     * The pages are made up front and getItem hands back the same object each time. The page count
     * is the number of fragments given.
     */
    static class PagesAdapter extends FragmentPagerAdapter {
        private Fragment[] pages;

        PagesAdapter(Activity activity, Fragment... pages) {
            super(activity.getFragmentManager());
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Fragment getItem(int i) {
            // i is from 0 to getCount() - 1.
            return pages[i];
        }
    }
}
