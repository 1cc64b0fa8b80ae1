/*
 * Stand-in for the support library's ViewPager: the framework's own internal ViewPager, with its
 * OnPageChangeListener.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends com.android.internal.widget.ViewPager {

    /**
     * Only this constructor; the library also takes a Context alone.
     */
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
