/*
 * Stand-in for the support library's FragmentPagerAdapter (shrunk name q): a pager adapter on the
 * framework's PagerAdapter that adds each page's fragment to the pager through the framework's
 * fragment manager and detaches the pages that leave the offscreen limit. b() is the page count
 * and a(int) the fragment of a page.
 */
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.widget.PagerAdapter;

public abstract class q extends PagerAdapter {
    private final FragmentManager manager;
    private FragmentTransaction transaction;

    public q(FragmentManager manager) {
        this.manager = manager;
    }

    public abstract int b();

    public abstract f a(int position);

    @Override
    public int getCount() {
        return b();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) transaction = manager.beginTransaction();
        String tag = "android:switcher:" + container.getId() + ":" + position;
        android.app.Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = a(position);
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) transaction = manager.beginTransaction();
        transaction.detach((android.app.Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((android.app.Fragment) object).getView() == view;
    }
}
