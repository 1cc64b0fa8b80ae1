/*
 * Turns screen and unlock broadcasts into calls on a ScreenListener given at construction. The
 * filter asks for screen on, screen off and user present, plus user unlocked from API 24. Both
 * unlock-style actions end in onUserPresent, so the listener cannot tell them apart.
 */
package store.artfine.alwayson.clock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import store.artfine.alwayson.clock.common.DialogUtils;

public class ScreenReceiver2 extends BroadcastReceiver {

    public ScreenReceiver2(ScreenListener screenListener) {
        listener = screenListener;
    }


    /**
     * Set once by the constructor and called for every matched broadcast, so it has to be
     * non-null.
     */
    private ScreenListener listener;


    public interface ScreenListener {
        void onScreenOn();
        void onScreenOff();
        void onUserPresent();
    }

    public static IntentFilter getIntentFilter(){
        IntentFilter result = new IntentFilter();
		result.addAction(Intent.ACTION_SCREEN_OFF);
		result.addAction(Intent.ACTION_SCREEN_ON);
	    result.addAction(Intent.ACTION_USER_PRESENT);
        // ACTION_USER_UNLOCKED exists only from API 24, so on older releases it is never added and
        // that case below cannot fire.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result.addAction(Intent.ACTION_USER_UNLOCKED);
        }
        return result;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Intents with no action, or with an action outside the four cases, end without any
        // listener call.
        if (action != null) {
            switch (action) {
                    case Intent.ACTION_SCREEN_ON:
                        DialogUtils.logError("+++Screen On+++");
                        listener.onScreenOn();
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        DialogUtils.logError("+++Screen Off+++");
                        listener.onScreenOff();
                        break;
                    case Intent.ACTION_USER_PRESENT:
                        DialogUtils.logError("+++User present+++");
                        listener.onUserPresent();
                        break;
                    case Intent.ACTION_USER_UNLOCKED://only >=24
                        DialogUtils.logError("+++User unlocked+++");
                        listener.onUserPresent();
                        break;

            }
        }
    }

}
