package store.artfine.alwayson.clock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import store.artfine.alwayson.clock.activity.MainActivity;
import store.artfine.alwayson.clock.engine.BatteryEngine;
import store.artfine.alwayson.clock.engine.LockEngine;
import store.artfine.alwayson.clock.engine.ProximityEngine;
import store.artfine.alwayson.clock.theme.ThemeLoader;

/** What the tests share: the app's statics start empty, the phone has a battery, pictures are real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected Context app;
    private final List<ActivityController<MainActivity>> clocks = new ArrayList<>();

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a test in the same JVM, so each test starts with none and builds new
        // engines.
        ThemeLoader.instance = null;
        BatteryEngine.instance = null;
        LockEngine.instance = null;
        ProximityEngine.instance = null;
        // The battery as Android reports it: the sticky broadcast and the BatteryManager capacity.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 47)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The same 47 as the sticky broadcast, so both sources of the level agree.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 47);
    }

    protected int drawable(String name) {
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    protected MainActivity startClock() {
        // setup runs create, start and resume; idle then runs the work they posted.
        ActivityController<MainActivity> clock = Robolectric.buildActivity(MainActivity.class).setup();
        clocks.add(clock);
        idle();
        return clock.get();
    }

    /** Closes the clocks, so that no minute timer of theirs ticks into a later test. */
    @After
    public void closeClocks() {
        for (ActivityController<MainActivity> clock : clocks) clock.destroy();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void wait(Duration time) {
        // Advances the looper's clock, so posted delays come due without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The drawable is the picture of that resource. */
    protected void assertImage(int res, Drawable shown) {
        // sameAs compares size and every pixel, so the shown bitmap must be unscaled.
        assertTrue(app.getResources().getResourceEntryName(res),
                ((BitmapDrawable) shown).getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), res)));
    }

    /** The composed picture shows that layer: at the middle of the layer's shape, its colour. */
    protected boolean shows(Drawable composed, int layerRes) {
        Bitmap picture = ((BitmapDrawable) composed).getBitmap();
        Bitmap layer = BitmapFactory.decodeResource(app.getResources(), layerRes);
        // The box starts inverted so the first opaque pixel sets all four sides. A layer with no
        // fully opaque pixel leaves left greater than right.
        int left = layer.getWidth(), top = layer.getHeight(), right = 0, bottom = 0;
        for (int y = 0; y < layer.getHeight(); y++)
            for (int x = 0; x < layer.getWidth(); x++)
                if (Color.alpha(layer.getPixel(x, y)) == 255) {
                    left = Math.min(left, x); right = Math.max(right, x);
                    top = Math.min(top, y); bottom = Math.max(bottom, y);
                }
        int x = (left + right) / 2, y = (top + bottom) / 2;
        // Scales the point to the picture. For example, a 100 x 50 layer, a 200 x 100 picture and
        // a middle of (40, 20) give (80, 40).
        int px = picture.getPixel(x * picture.getWidth() / layer.getWidth(), y * picture.getHeight() / layer.getHeight());
        // The colours must match exactly, so nothing may blend over the layer at that point.
        return px == layer.getPixel(x, y);
    }

    /** The composed clock shows the hour's two digit images. */
    protected boolean showsHour(Drawable clock, int tens, int units) {
        return shows(clock, drawable("time1_" + tens)) && shows(clock, drawable("time2_" + units));
    }

    /** The views with that id on the pages of a pager, in the pager's order of children. */
    protected static View[] pagesWith(ViewGroup pager, int id) {
        // Pages without the view are dropped, so index 0 is the first page that has it, not page
        // 0.
        return java.util.stream.IntStream.range(0, pager.getChildCount()).mapToObj(pager::getChildAt)
                .map(page -> page.findViewById(id)).filter(v -> v != null).toArray(View[]::new);
    }

    /** Drags a pager by a share of its width; positive is to the left, toward the next page. */
    protected static void drag(View pager, float share) {
        long t = SystemClock.uptimeMillis();
        // For example, a width of 1080 and a share of 0.5 drag from x 540 to x 0.
        float y = pager.getHeight() / 2f, from = pager.getWidth() / 2f, to = from - share * pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves 10 ms apart, then the release at 120 ms.
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
