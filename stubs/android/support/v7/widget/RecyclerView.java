/*
 * Stand-in for the support library's RecyclerView: the framework's own internal RecyclerView, with
 * its Adapter and ViewHolder.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends com.android.internal.widget.RecyclerView {

    /**
     * Only this constructor; the library also takes a Context alone.
     */
    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
