/*
 * Stand-in for the support library's ViewPager: the framework's own internal ViewPager, with the
 * page-change listener under its shrunk name f (a(int) selected, a(int, float, int) scrolled,
 * b(int) scroll state).
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends com.android.internal.widget.ViewPager {

    public interface f {
        void a(int position);

        void a(int position, float positionOffset, int positionOffsetPixels);

        void b(int state);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(final f listener) {
        setOnPageChangeListener(new OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.a(position, positionOffset, positionOffsetPixels);
            }

            public void onPageSelected(int position) {
                listener.a(position);
            }

            public void onPageScrollStateChanged(int state) {
                listener.b(state);
            }
        });
    }
}
