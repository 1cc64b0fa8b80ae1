/*
 * Tests the clock screen's tool buttons (Wi-Fi, Bluetooth, torch, sound and settings), which
 * appear on two pages of the vpButtons pager. tool finds every pager page holding a given button.
 * tap clicks the button on the second page and requires both pages to show the new icon, so each
 * toggle has to update both copies. The device state behind each button comes from Robolectric
 * shadows and is prepared before startClock.
 */
package store.artfine.alwayson.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import store.artfine.alwayson.clock.activity.MainActivity;
import store.artfine.alwayson.clock.activity.SettingsActivity;

public class ToolsTest extends AppTest {

    /**
     * Set by startClock in each test and read by tool.
     */
    private MainActivity activity;

    private View[] tool(int id) {
        return pagesWith((ViewGroup) activity.findViewById(R.id.vpButtons), id);
    }

    /** Taps the button on one tool page; both pages must then show the icon. */
    private void tap(int id, int icon) {
        // Both pages must hold the button, or the index 1 below would fail.
        View[] pages = tool(id);
        assertEquals(2, pages.length);
        pages[1].performClick();
        assertImage(icon, pages[0].getBackground());
        assertImage(icon, pages[1].getBackground());
    }

    @Test
    public void toolButtonsToggleTheDeviceAndTheIconsOnBothPages() {
        // Adds camera "0" with a flash unit so the torch can be switched on. It also grants
        // notification policy access so the ringer mode can change, and turns Wi-Fi off so the
        // first tap turns it on.
        CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(camera).addCamera("0", flash);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        activity = startClock();
        // To page 2, back to page 1 after 10 s, then to page 0: both tool pages must still work.
        activity.findViewById(R.id.ivArrowRight).performClick();
        // The pager moves to page 2, waits 10 s, then is turned back. Both tool pages must still
        // respond after this.
        wait(Duration.ofSeconds(10));
        activity.findViewById(R.id.ivArrowLeft).performClick();
        idle();

        tap(R.id.ivWifi, R.drawable.wifi_on);
        assertTrue(wifi.isWifiEnabled());
        tap(R.id.ivWifi, R.drawable.wifi_off);
        assertEquals(false, wifi.isWifiEnabled());

        // Bluetooth's starting state is read here, so the expected icon and state are the opposite
        // of whatever the shadow reports.
        boolean bluetooth = BluetoothAdapter.getDefaultAdapter().isEnabled();
        tap(R.id.ivBluetooth, bluetooth ? R.drawable.bluetootch_off : R.drawable.bluetootch_on);
        assertEquals(!bluetooth, BluetoothAdapter.getDefaultAdapter().isEnabled());

        // The torch tap has to turn on the torch of camera "0".
        tap(R.id.ivLight, R.drawable.light_on);
        assertTrue(shadowOf(camera).getTorchMode("0"));

        // With policy access, the sound toggle moves the ringer from normal to vibrate.
        tap(R.id.ivSound, R.drawable.sound_on);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());

        tool(R.id.ivSettings)[0].performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void soundToggleWithoutPolicyAccessOpensItsSettingsAndChangesNothing() {
        activity = startClock();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Without policy access, the tap starts the policy access settings screen. The ringer
        // stays normal, and the icon on the other page stays sound_off.
        tool(R.id.ivSound)[0].performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf((android.app.Application) app).getNextStartedActivity().getAction());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertImage(R.drawable.sound_off, tool(R.id.ivSound)[1].getBackground());
    }
}
