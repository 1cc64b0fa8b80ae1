/*
 * Stand-in for the support library's FragmentActivity (shrunk name g): a framework Activity whose
 * f() gives the framework's fragment manager.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class g extends Activity {

    public FragmentManager f() {
        return getFragmentManager();
    }
}
