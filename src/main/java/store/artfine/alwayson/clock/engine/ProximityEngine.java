/*
 * Blanks and restores the clock screen from proximity sensor readings. A registered listener turns
 * each reading, or a synthetic one from a button tap, into a delayed hide or show posted on the
 * main looper. Hiding sets window brightness to 0 and removes the clock, buttons and lock views;
 * showing puts them back and reapplies the saved brightness setting. The screenHidden flag is read
 * from settings in startListening and decides whether a near or a far reading hides the screen.
 * The constructor publishes the object through the static instance so other engines can forward
 * button taps, and stopListening cancels pending work and restores brightness.
 */
package store.artfine.alwayson.clock.engine;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.common.DialogUtils;

public class ProximityEngine {

    private Window window;

    /**
     * Each is replaced by a new main-looper Handler for every scheduled hide or show;
     * removeCallbacksAndMessages(null) on one clears what was posted through that handler object.
     */
    private Handler showHandler, hideHandler;

    /**
     * Set only in startListening from the proximity mode setting and never changed by the
     * listener. When true, a near reading hides the screen; when false, a far reading hides it
     * after hideDelay.
     */
    private boolean screenHidden;
    /**
     * Milliseconds (10 s) that a far reading waits before hiding in the false mode; a button tap
     * restarts this wait.
     */
    private final long hideDelay = 10000;

    /**
     * Set by the constructor when a proximity sensor exists; startListening and stopListening
     * return at once without it.
     */
    private boolean sensorAvailable = false;

    /**
     * Last constructed engine, so ToolsEngine can forward button taps through onButtonPressed.
     */
    public static ProximityEngine instance;

    /**
     * True only when both the sensor service and a default proximity sensor are available.
     */
    public static boolean isProximitySensorPresent(Context context) {
        SensorManager sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = null;
        if (sensorManager != null)
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        return sensorManager != null && sensor != null;

    }

    /**
     * Feeds the listener a null event, which it treats as a far reading of 0.0001 cm. In the false
     * mode this cancels the pending hide and posts a fresh one hideDelay later. Nothing happens
     * until some reading has created a handler.
     */
    public void onButtonPressed() {
        // Только если экран видим

        if (((showHandler != null || hideHandler != null) && !screenHidden) && proximityListener != null) {
            proximityListener.onSensorChanged(null);
            DialogUtils.logWarning("Отложим потемнение экрана - нажатие на кнопку");
        }

    }

    /**
     * An explicit override wins. Otherwise, when getModeBrightness is true the stored percent is
     * scaled to 0–1, so 40 becomes 0.4F. When it is false, -1 is written, the WindowManager value
     * for following the system brightness.
     */
    public void setBrightness(Window window, Float overrideBrightness) {

        // Орпеделяем текущее значение яркости (обязательно получаем динамически)
        WindowManager.LayoutParams lp = window.getAttributes();
        float targetBrightness = -1F;
        if (overrideBrightness == null) {
            boolean modeAuto = AppSettings.getModeBrightness(window.getContext().getApplicationContext());
            if (modeAuto)
                targetBrightness = AppSettings.getBrightness(window.getContext()) / 100F;
            else
                targetBrightness = -1F;
        }
        else
            targetBrightness = overrideBrightness;

        lp.screenBrightness = targetBrightness;
        window.setAttributes(lp);
    }

    /**
     * Publishes itself as instance first and keeps the window for later view lookups; the sensor
     * is only probed and logged here, and registration waits for startListening.
     */
    public ProximityEngine(Context context, Window window) {
        DialogUtils.logWarning("ProximityEngine init");
        ProximityEngine.instance = this;
        this.window = window;

        if (ProximityEngine.isProximitySensorPresent(context)) {
            SensorManager sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            DialogUtils.logWarning("Датчик приближения - инициализирован");
            DialogUtils.logDebug("Датчик: " + sensor.getName());
            DialogUtils.logDebug("Макс. расст.: " + sensor.getMaximumRange());
            sensorAvailable = true;
        }
        else {
            DialogUtils.logError("Датчик приближения - отсутствует");
        }
    }

    public void showScreen() {
        View clMain = window.findViewById(R.id.clMain);

        View ivClock = clMain.findViewById(R.id.ivClock);
        View flButtons = clMain.findViewById(R.id.flButtons);
        View flLock = clMain.findViewById(R.id.flLock);

        setBrightness(window, null);

        ivClock.setVisibility(View.VISIBLE);
        // The button strip is shown only in portrait, matching hideScreen, which also hides it
        // only in portrait.
        boolean isPortrait = window.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait)
            flButtons.setVisibility(View.VISIBLE);
        flLock.setVisibility(View.VISIBLE);
    }

    /**
     * Returns early when the main layout is gone from the window. A missing child view is caught
     * and logged, so the delayed runnable that calls this does not crash.
     */
    public void hideScreen() {
        View clMain = window.findViewById(R.id.clMain);
        if (clMain == null) {
            DialogUtils.logError("Фрагмент main уничтожен, выходим из hideScreen");
            return;
        }
        try {
            boolean isPortrait = window.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            View ivClock = clMain.findViewById(R.id.ivClock);
            View flButtons = clMain.findViewById(R.id.flButtons);
            View flLock = clMain.findViewById(R.id.flLock);

            // Brightness 0 darkens the window while the views are hidden; showScreen and
            // stopListening put the saved value back.
            setBrightness(window, 0F);

            ivClock.setVisibility(View.GONE);
            if (isPortrait)
                flButtons.setVisibility(View.GONE);
            flLock.setVisibility(View.GONE);
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
            DialogUtils.logError("Не найден элемент в hideScreen");
        }
    }

    /**
     * Cancels any pending hide first. For proximity or null events it also cancels any pending
     * show and posts exactly one new hide or show. Example in the false mode: a 5 cm reading posts
     * a hide 10 s later, and a 0 cm reading before then cancels it and posts a show after 100 ms.
     */
    private SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (hideHandler != null)
                hideHandler.removeCallbacksAndMessages(null);

            if (event == null || event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // A null event stands for a button tap and counts as a far reading.
                float distanceCm = event == null ? 0.0001F : event.values[0];
                DialogUtils.logWarning("Считывание показаний: " + distanceCm);

                if (showHandler != null)
                    showHandler.removeCallbacksAndMessages(null);
                // Hides when the reading matches the mode: exactly 0 in the true mode, any
                // positive value in the false mode. Every other reading shows the screen.
                if ((distanceCm == 0F && screenHidden) || (distanceCm > 0F && !screenHidden)) {
                    // The true mode hides after 100 ms and the false mode after hideDelay.
                    hideHandler = new Handler(Looper.getMainLooper());
                    hideHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.logWarning("Hide screen: " + screenHidden);
                            hideScreen();
                        }
                    }, screenHidden ? 100 : hideDelay);
                } else {
                    showHandler = new Handler(Looper.getMainLooper());
                    showHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.logWarning("Show screen: " + screenHidden);
                            showScreen();
                        }
                    }, 100);
                }
            }
        }
    };

    /**
     * Registers at the normal sensor rate and reloads screenHidden from settings on every start,
     * so a changed mode takes effect on the next start.
     */
    public void startListening(Context context) {

        if (!sensorAvailable)
            return;

        SensorManager sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = null;
        if (sensorManager != null)
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensorManager != null) {
            sensorManager.registerListener(
                    proximityListener,
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            // Начальное состояние - обычный или в кармане
            screenHidden = AppSettings.getProximitySensorMode(context);

        }
    }

    public void stopListening(Context context) {

        if(!sensorAvailable) return;

        SensorManager sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            sensorManager.unregisterListener(proximityListener);
        }
        // A pending hide or show would run after the stop; the next start's reading schedules anew.
        if (hideHandler != null)
            hideHandler.removeCallbacksAndMessages(null);
        if (showHandler != null)
            showHandler.removeCallbacksAndMessages(null);

        // Restores the saved brightness in case a hide had set it to 0 before stopping.
        setBrightness(window, null);
    }
}
