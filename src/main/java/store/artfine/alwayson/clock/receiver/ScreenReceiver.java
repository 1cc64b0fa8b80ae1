/*
 * Reacts to power and battery broadcasts by updating the shared BatteryEngine and, depending on
 * two user settings, closing the clock activity. Plugging in or unplugging power shows or hides
 * the charging icon, and a level change passes the new percentage on. If power is removed while
 * the only-while-charging setting is on, the activity is closed. It is also closed if the level
 * drops to the battery-limit threshold. In either case the activity is reached through the main
 * ButtonsPageFactory page and finished.
 */
package store.artfine.alwayson.clock.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.common.DialogUtils;
import store.artfine.alwayson.clock.engine.BatteryEngine;
import store.artfine.alwayson.clock.fragment.ButtonsPageFactory;

public class ScreenReceiver extends BroadcastReceiver {

    /**
     * ACTION_BATTERY_CHANGED is only delivered to receivers registered in code, so this filter is
     * meant for registerReceiver rather than a manifest entry.
     */
    public static IntentFilter getIntentFilter(){
        IntentFilter result = new IntentFilter();
        result.addAction(Intent.ACTION_POWER_CONNECTED);
        result.addAction(Intent.ACTION_POWER_DISCONNECTED);
        result.addAction(Intent.ACTION_BATTERY_CHANGED);
        return result;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final String action = intent.getAction ();

        // Broadcasts that arrive before a BatteryEngine exists are dropped entirely, including
        // ones that would close the clock.
        if(BatteryEngine.instance == null) return;
        boolean closeClocks = false;
        try {
            switch (action){
                case Intent.ACTION_POWER_CONNECTED:
                    DialogUtils.logWarning("battery start charging");
                    BatteryEngine.instance.setChargingVisible(true);
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    DialogUtils.logWarning("battery stop charging");
                    BatteryEngine.instance.setChargingVisible(false);
                    if (AppSettings.getOnlyCharging(context.getApplicationContext())){
                        DialogUtils.logWarning("Устройство снято с зарядки, режим включен, " +
                                "закрываем часы, если они запущены");
                        closeClocks = true;
                    }
                    break;
                case Intent.ACTION_BATTERY_CHANGED:
                    // A missing level extra reads as 0.
                    int level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
                    DialogUtils.logWarning("battery ACTION_BATTERY_CHANGED " + level + "%");
                    BatteryEngine.instance.updateBatteryLevel(level);
                    if (AppSettings.getLimitBattery(context.getApplicationContext())){
                        int minBatteryLevel = AppSettings.getCharge(context.getApplicationContext());
                        // The close threshold sits 10 points above the stored minimum. With a
                        // minimum of 20, a level of 30 or less closes the clock, while 31 does
                        // not.
                        if (level <= minBatteryLevel + 10){
                            DialogUtils.logWarning("Недостаточный заряд для запуска часов, режим включен "
                                    + level + "(" + (minBatteryLevel + 10) + ")" + ", зыкрываем часы, если они запущены");
                            closeClocks = true;
                        }
                    }

                    break;
            }
            // Closing goes through the registered main page, so nothing is finished if it was
            // never created, has been collected or has no activity.
            if(closeClocks){
                ButtonsPageFactory fr = ButtonsPageFactory.getInstance();
                if(fr != null) {
                    Activity activity = fr.getActivity();
                    if (activity != null) activity.finish();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
