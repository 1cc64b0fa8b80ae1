/*
 * Stand-in for the support library's AlertDialog (shrunk name b) and its builder (b.a): both hand
 * on to the framework's AlertDialog. a(int) gives a button, -1 being the positive one.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class b {
    private final AlertDialog dialog;

    b(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public View findViewById(int id) {
        return dialog.findViewById(id);
    }

    public Button a(int which) {
        return dialog.getButton(which);
    }

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context, int style) {
            builder = new AlertDialog.Builder(context, style);
        }

        public a a(int title) {
            builder.setTitle(title);
            return this;
        }

        public a b(int message) {
            builder.setMessage(message);
            return this;
        }

        public a c(int layout) {
            builder.setView(layout);
            return this;
        }

        public a b(View view) {
            builder.setView(view);
            return this;
        }

        public a a(int text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public a b(int text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public a c(int text, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text, listener);
            return this;
        }

        public b b() {
            return new b(builder.create());
        }
    }
}
