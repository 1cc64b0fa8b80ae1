/*
 * Sets up app dialogs from a layout and writes log lines under one shared tag.
 */
package store.artfine.alwayson.clock.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import store.artfine.alwayson.clock.R;

public class DialogUtils {
    /**
     * Gives the dialog no title, a transparent window and the given layout, and lets only the view
     * with id negative close it. That view must be in the layout, or findViewById returns null and
     * setting the listener fails. requestWindowFeature has to run before setContentView, because
     * Android rejects it once content is set.
     */
    public static void setupDialog(final Dialog dialog, int id) {
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(id);
        dialog.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public static void setDialogTitle(Dialog dialog, int title) {
        // dialog_with_title must contain both negative and tvTitle.
        setupDialog(dialog, R.layout.dialog_with_title);
        ((TextView)dialog.findViewById(R.id.tvTitle)).setText(title);
    }

    /**
     * Log messages under the CLOCK_A tag
     */
    public static void logError(String logMessage) {
        Log.e("CLOCK_A", logMessage);
    }

    public static void logWarning(String logMessage) {
        Log.w("CLOCK_A", logMessage);
    }

    public static void logDebug(String logMessage) {
        Log.d("CLOCK_A", logMessage);
    }
}
