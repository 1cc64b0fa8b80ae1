/*
 * Adds a proximity sensor to the shadow SensorManager, turns the sensor setting on, and feeds
 * readings in centimetres to the clock screen. Each check looks at the visibility of the clock,
 * the buttons and the lock, and at the window brightness. A brightness of -1 follows the system
 * and 0 is the darkest. Short waits let the posted display changes run.
 */
package store.artfine.alwayson.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import store.artfine.alwayson.clock.activity.MainActivity;
import store.artfine.alwayson.clock.common.AppSettings;

public class ProximityTest extends AppTest {

    /**
     * The same sensor object is registered and used for the events, so they reach the listener the
     * clock registered for it.
     */
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private MainActivity activity;

    private MainActivity startWithSensor(boolean pocketMode) {
        // The sensor and the settings must exist before startClock, since onResume starts
        // listening only when the sensor setting is on.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        AppSettings.putBoolean(app, AppSettings.proximitySensor, true);
        AppSettings.putBoolean(app, AppSettings.proximitySensorMode, pocketMode);
        return activity = startClock();
    }

    private void reading(float cm) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{cm}).build());
    }

    /**
     * Hidden views are GONE, and hiding also sets the brightness to 0.
     */
    private void assertShown(boolean shown, float brightness) {
        int visibility = shown ? View.VISIBLE : View.GONE;
        assertEquals(visibility, activity.findViewById(R.id.ivClock).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.flButtons).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.flLock).getVisibility());
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void pocketModeHidesTheClockWhenCoveredAndShowsItWhenUncovered() {
        startWithSensor(true);
        reading(0);
        wait(Duration.ofMillis(100));
        assertShown(false, 0f);
        reading(5);
        wait(Duration.ofMillis(100));
        assertShown(true, -1f);
    }

    @Test
    public void normalModeShowsOnANearReadingAndHidesTenSecondsAfterAFarOneUnlessAButtonIsPressed() {
        startWithSensor(false);
        // A reading of 5 starts a 10-second countdown, and the button tap at 9 seconds starts it
        // again, so the views are still shown 9 seconds after the tap and hidden 1 second later.
        reading(5);
        wait(Duration.ofSeconds(9));
        pagesWith((ViewGroup) activity.findViewById(R.id.vpButtons), R.id.ivWifi)[0].performClick();
        wait(Duration.ofSeconds(9));
        assertShown(true, -1f);
        wait(Duration.ofSeconds(1));
        assertShown(false, 0f);
        reading(0);
        wait(Duration.ofMillis(100));
        assertShown(true, -1f);
    }

    @Test
    public void brightnessIsTheSettingOnlyWhenItsModeIsOn() {
        // The stored progress of 30 takes effect only once modeBrightness is on, as 0.3 of the
        // window brightness; the tolerance allows for float rounding.
        AppSettings.putInt(app, AppSettings.brightness, 30);
        activity = startClock();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);

        AppSettings.putBoolean(app, AppSettings.modeBrightness, true);
        activity = startClock();
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
