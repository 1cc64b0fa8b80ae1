/*
 * Drives quick-toggle buttons for Bluetooth, Wi-Fi, flashlight and vibrate mode, plus a settings
 * shortcut, for a portrait and a landscape copy of the same button set. create builds one engine
 * per orientation, reads current system states into static flags shared by both, and paints each
 * icon from a Boolean kept in the view's tag. A tap flips that tag through toggle and mirrors the
 * new tag and icon onto the matching view of the other orientation's engine. It then applies the
 * change to the system service and reports the tap to the battery and proximity engines.
 */
package store.artfine.alwayson.clock.engine;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.activity.MainActivity;
import store.artfine.alwayson.clock.activity.SettingsActivity;
import store.artfine.alwayson.clock.common.DialogUtils;
import store.artfine.alwayson.clock.theme.ThemeLoader;

public class ToolsEngine {

    private ImageView bluetoothView;
    private ImageView wifiView;
    private ImageView settingsView;
    private ImageView lightView;
    private ImageView soundView;

    /**
     * These are static, so the states read by the most recent checkStates are shared by both
     * orientation engines.
     */
    private static boolean hasBluetooth;
    private static boolean hasFlash;
    private static boolean bluetoothEnabled;
    private static boolean wifiEnabled;
    private static boolean vibrateMode;
    /**
     * Set only by the light button and turnOffFlashlight, never read back from the camera.
     */
    private static boolean lightEnabled;

    /**
     * Slot 0 holds the portrait engine and slot 1 the landscape one; findPairedView reads the
     * other slot to mirror taps.
     */
    private static ToolsEngine[] instances;

    /**
     * The array is replaced once both slots are filled, so a third call starts a fresh pair. For
     * example, after portrait and then landscape, the next portrait call gets an empty landscape
     * slot.
     */
    public static ToolsEngine create(boolean portrait, ImageView bluetoothView, ImageView wifiView, ImageView settingsView, ImageView lightView, ImageView soundView) {
        DialogUtils.logWarning("***ToolsEngine init first: " + portrait);

        if (instances == null || (instances[0] != null && instances[1] != null))
            instances = new ToolsEngine[2];

        ToolsEngine instance = new ToolsEngine();

        // Views must be assigned before checkStates, because getAppContext derives the context
        // from bluetoothView and returns null without it.
        instance.bluetoothView = bluetoothView;
        instance.wifiView = wifiView;
        instance.settingsView = settingsView;
        instance.lightView = lightView;
        instance.soundView = soundView;

        Context context = instance.getAppContext();
        instance.checkStates(context);

        // Buttons whose hardware is missing are dimmed and get no click listener.
        if (hasBluetooth)
            bluetoothView.setOnClickListener(instance.bluetoothClickListener);
        else
            instance.disableView(bluetoothView);

        wifiView.setOnClickListener(instance.wifiClickListener);

        settingsView.setOnClickListener(instance.settingsClickListener);

        if (hasFlash)
            lightView.setOnClickListener(instance.lightClickListener);
        else
            instance.disableView(lightView);

        soundView.setOnClickListener(instance.soundClickListener);

        if (portrait)
            ToolsEngine.instances[0] = instance;
        else
            ToolsEngine.instances[1] = instance;

        return instance;
    }

    /**
     * Only logs; the instances array is left as it is.
     */
    public static void clearInstances() {
        DialogUtils.logWarning("***Clear tools instances");
    }


    /**
     * Switches the torch off through the API for the running Android version and resets
     * lightEnabled. If the light tag still reads on, it runs toggle, so both paired icons show
     * off.
     */
    public void turnOffFlashlight() {
        if (!hasFlash)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager cameraManager = (CameraManager) getAppContext().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            try {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        else {
            releaseCamera(camera);
            // The next tap opens the camera again.
            camera = null;
        }
        lightEnabled = false;

        // Меняем иконку на "выкл"
        boolean lightMode = lightView.getTag() != null && ((boolean) lightView.getTag());
        if (lightMode)
            toggle(lightView);

    }

    /**
     * A failure to release is logged and swallowed, so callers continue.
     */
    private static void releaseCamera(Camera camera) {
        if (camera != null) {
            try {
                camera.release();
                DialogUtils.logError("аварийное выключение фонаря");
            }
            catch (Exception e) {
                DialogUtils.logError("Ошибка при аварийном выключении фонаря");
                e.printStackTrace();
            }
        }
    }

    /**
     * Legacy camera held open while the torch is on below Android 6.0; null when off.
     */
    private Camera camera;

    /**
     * Toggles the tag first, then enables or disables the adapter only when its current state
     * differs from the new value.
     */
    private View.OnClickListener bluetoothClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean modeOn = toggle(v);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (modeOn) {
                if (!bluetoothAdapter.isEnabled())
                    bluetoothAdapter.enable();
            } else {
                if (bluetoothAdapter.isEnabled())
                    bluetoothAdapter.disable();
            }
        }
    };

    private View.OnClickListener wifiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean modeOn = toggle(v);
            Context context = getAppContext();
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (modeOn) {
                if (!wifiManager.isWifiEnabled())
                    wifiManager.setWifiEnabled(true);
            } else {
                if (wifiManager.isWifiEnabled())
                    wifiManager.setWifiEnabled(false);
            }
        }
    };

    /**
     * The view's context has to be the hosting Activity, since the cast fails for any other
     * context type.
     */
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = (Activity)v.getContext();
            if (activity != null) {
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
            }
        }
    };

    /**
     * lightEnabled follows the new tag before the hardware call; a legacy failure resets it
     * through turnOffFlashlight.
     */
    private View.OnClickListener lightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean modeOn = toggle(v);
            lightEnabled = modeOn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final CameraManager cameraManager = (CameraManager) getAppContext().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                try {
                    // Only the first camera id is used, the same one checkStates inspected for a
                    // flash.
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, modeOn);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // Below Android 6.0 the camera is opened once, torch mode is set and the preview
                // runs while on; switching off stops the preview and releases the camera.
                try {
                    if (camera == null)
                        camera = Camera.open();
                    Camera.Parameters p = camera.getParameters();
                    p.setFlashMode(modeOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(p);
                    if (modeOn) {
                        camera.startPreview();
                    }
                    else {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                }
                catch (Exception ex) {
                    DialogUtils.logError("Ошибка при включении фонаря. Android < 6.0");

                    // A Xiaomi Android 5.x failure shows a hint; any other failure asks for the
                    // camera permission with request code 22.
                    if (isXiaomiCameraError(ex)) {
                        DialogUtils.logError("Xiaomi-специфичная ошибка");
                        Toast.makeText(getAppContext(), R.string.toast_xiaomi_camera, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        ex.printStackTrace();
                        ActivityCompat.requestPermissions(MainActivity.getInstance(),
                                new String[]{Manifest.permission.CAMERA},
                                22);
                    }
                    // Не удалось задействовать фонарик в Android < 6.0
                    turnOffFlashlight();
                }
            }
        }
    };

    /**
     * True for a RuntimeException on a device whose brand is xiaomi running API 21 or 22.
     */
    private boolean isXiaomiCameraError(Exception ex) {
        int currentVersion = Build.VERSION.SDK_INT;
        return ex instanceof RuntimeException && Build.BRAND.toLowerCase().equals("xiaomi") && currentVersion >= Build.VERSION_CODES.LOLLIPOP && currentVersion < Build.VERSION_CODES.M;
    }

    /**
     * From Android 6.0, without notification policy access, a tap only opens that settings screen
     * and leaves the tag and ringer unchanged. Otherwise on means vibrate and off means normal
     * ringing.
     */
    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Проверка наличия доступа к напоминаниям
            NotificationManager notificationManager =
                    (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

                    // Required because the activity is started from the application context rather
                    // than an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getAppContext().startActivity(intent);
                    return;

                }
            }

            boolean modeOn = toggle(v);
            AudioManager audioManager = (AudioManager) getAppContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(modeOn ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
        }
    };

    // Меняем на противоположное значение
    private boolean toggle(View v) {
        // A missing tag makes the unboxing throw NullPointerException, which is caught so the
        // state counts as off.
        boolean oldMode = false;
        try {
            oldMode = (boolean) v.getTag();
        }
        catch (NullPointerException npe) {

        }
        boolean newMode = !oldMode;

        int iconResourceId = -1;
        // Ищем другой View (для поиска смыслового аналога сберегаем переменные в static)
        View duplicateView = findPairedView(v);

        // Both paired views get the same new tag, so a later tap on either one reads a single
        // shared state.
        v.setTag(!oldMode);
        if (duplicateView != null)
            duplicateView.setTag(!oldMode);

        // The icon is chosen from the old state, so an old false paints the on icon to match the
        // new true tag.
        switch (v.getId()) {
            case R.id.ivBluetooth :
                iconResourceId = oldMode ? R.drawable.bluetootch_off : R.drawable.bluetootch_on;
                break;
            case R.id.ivWifi :
                iconResourceId = oldMode ? R.drawable.wifi_off : R.drawable.wifi_on;
                break;
            case R.id.ivLight :
                iconResourceId = oldMode ? R.drawable.light_off : R.drawable.light_on;
                break;
            case R.id.ivSound :
                iconResourceId = oldMode ? R.drawable.sound_off : R.drawable.sound_on;
                break;
        }

        // Устанавливаем иконку статуса включения для первичного View
        Drawable drawable = ThemeLoader.getThemeDrawable(getAppContext(), iconResourceId);
        v.setBackground(drawable);

        // .. и для вторичного
        if (duplicateView != null)
            duplicateView.setBackground(drawable);

        // Every tap is reported to the battery and proximity engines when they exist; the
        // proximity engine restarts its hide delay.
        if (BatteryEngine.instance != null)
            BatteryEngine.instance.scheduleReturnToMain(null);

        if (ProximityEngine.instance != null)
            ProximityEngine.instance.onButtonPressed();

        DialogUtils.logWarning("Нажатие " + newMode + " кнопке");

        return newMode;
    }

    /**
     * Picks the engine in the slot other than this one and returns its view of the same role,
     * matched by identity; a view of unknown role gives null.
     */
    private View findPairedView(View v) {
        // Ищем другой View (для поиска смыслового аналога сберегаем переменные в static)
        ToolsEngine siblingInstance = instances[instances[0] == this ? 1 : 0];

        if (v == bluetoothView)
            return siblingInstance.bluetoothView;
        else if (v == wifiView)
            return siblingInstance.wifiView;
        else if (v == settingsView)
            return siblingInstance.settingsView;
        else if (v == lightView)
            return siblingInstance.lightView;
        else if (v == soundView)
            return siblingInstance.soundView;
        else {
            DialogUtils.logDebug("Не найден второй View");
            return null;
        }
    }

    // Восстановление состояний
    private void restoreStates() {
        //  Для упрощения восстановления будем использовать Tag для хранения состояния

        bluetoothView.setTag(hasBluetooth && bluetoothEnabled);
        wifiView.setTag(wifiEnabled);

        // The torch keeps the state that the light button last gave it
        lightView.setTag(hasFlash && lightEnabled);

        soundView.setTag(vibrateMode);

        // Each updateIcon paints from the tag just written, so the tags must be set before these
        // calls.
        updateIcon(bluetoothView);
        updateIcon(wifiView);
        updateIcon(lightView);
        updateIcon(soundView);
    }

    /**
     * Maps a tag to its icon without changing the tag. The value is inverted first, so a tag of
     * true gives the on icon, the same picture toggle gives after setting true.
     */
    private void updateIcon(View v) {
        boolean modeOn = false;
        try {
            modeOn = (boolean) v.getTag();
        }
        catch (NullPointerException npe) {

        }
        modeOn = !modeOn;
        int iconResourceId = -1;
        switch (v.getId()) {
            case R.id.ivBluetooth :
                iconResourceId = modeOn ? R.drawable.bluetootch_off : R.drawable.bluetootch_on;
                break;
            case R.id.ivWifi :
                iconResourceId = modeOn ? R.drawable.wifi_off : R.drawable.wifi_on;
                break;
            case R.id.ivLight :
                iconResourceId = modeOn ? R.drawable.light_off : R.drawable.light_on;
                break;
            case R.id.ivSound :
                iconResourceId = modeOn ? R.drawable.sound_off : R.drawable.sound_on;
                break;
        }

        // Устанавливаем иконку статуса включения для первичного View
        Drawable drawable = ThemeLoader.getThemeDrawable(getAppContext(), iconResourceId);
        v.setBackground(drawable);

        DialogUtils.logDebug("Установка " + !modeOn + " кнопке");

    }

    /**
     * Disabled buttons are dimmed to 30% opacity and stop taking taps.
     */
    private void disableView(View view) {
        view.setEnabled(false);
        view.setClickable(false);
        view.setAlpha(0.3F);
    }

    /**
     * Reads hardware presence and current states into the static flags, then repaints this
     * engine's icons through restoreStates; lightEnabled is left as it was.
     */
    public void checkStates(Context context) {
        // Проверяем наличие технологии связи

        // выясняем состояния тумблеров

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        hasBluetooth = bluetoothAdapter != null;
        if (hasBluetooth)
            bluetoothEnabled = bluetoothAdapter.isEnabled();

        // Проверяем наличие вспышки
        hasFlash = false;
        // From Android 6.0, flash support comes from the first camera's characteristics. Earlier,
        // any camera that opens counts as having a flash, and a Xiaomi Android 5.x error also
        // counts as flash present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager cameraManager = (CameraManager) getAppContext().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            try {
                if (cameraManager != null && cameraManager.getCameraIdList().length > 0) {
                    String cameraId = cameraManager.getCameraIdList()[0];
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Boolean b = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (b != null && b)
                        hasFlash = true;
                    else
                        DialogUtils.logError("Отсутствует вспышка в камере - кнопка фонаря будет отключена");
                }
                else
                    DialogUtils.logError("Отсутствует камера - кнопка фонаря будет отключена");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Camera camera = Camera.open();
                if (camera != null) {
                    releaseCamera(camera);
                    hasFlash = true;
                }
            }
            catch (Exception ex) {
                DialogUtils.logError("Ошибка при попытке открыть камеру");

                if (isXiaomiCameraError(ex)) {
                    DialogUtils.logError("У вас Xiaomi на Android " + Build.VERSION.RELEASE + " - тут свои права на камеру :( - всё ОК !");
                    hasFlash = true;
                }
                else {
                    ex.printStackTrace();
                }
            }
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wifiEnabled = wifiManager.isWifiEnabled();

        // Проверяем состояние тумблера отключения звука
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Only vibrate counts as on; silent and normal both read as off.
        vibrateMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

        DialogUtils.logWarning("checkStates выполнен");

        restoreStates();
    }

    /**
     * Application context of the views, or null while bluetoothView is unset.
     */
    public Context getAppContext() {
        return bluetoothView != null ? bluetoothView.getContext().getApplicationContext() : null;
    }
}
