/*
 * Shows two theme lists, store and installed, as pages of a swipe pager with two text tabs above
 * it, and keeps the tab highlight in step with the visible page. A tab tap goes through
 * onTitleClick, which highlights that tab and moves the pager. A swipe fires the page listener,
 * which calls onTitleClick with the matching tab, so both routes share one highlighting path. The
 * store tab, page 0, is selected when the screen opens.
 */
package store.artfine.alwayson.clock.activity;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.fragment.ThemeListFragment;

public class ThemesActivity extends Activity {

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        // Position 1 maps to the installed tab and any other position to the store tab.
        // onTitleClick then asks the pager for the page it is already on.
        public void onPageSelected(int position) {
            switch (position) {
                case 1:
                    onTitleClick(installedTab);
                    break;
                case 0:
                default:
                    onTitleClick(storeTab);
            }
        }

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		public void onPageScrollStateChanged(int state) {}
    };

    private TextView installedTab, storeTab;

	private ViewPager pager;

	/**
	 * Dims both tabs to 60% opacity and clears their backgrounds, so onTitleClick can then mark
	 * just one of them as active.
	 */
	private void resetTabs() {
		installedTab.setAlpha(.6f);
		storeTab.setAlpha(.6f);
		installedTab.setBackgroundColor(Color.TRANSPARENT);
		storeTab.setBackgroundColor(Color.TRANSPARENT);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        
        pager = (ViewPager) findViewById(R.id.vpTabs);
        pager.setAdapter(new ThemesPagerAdapter(this));
        // A limit of 1 keeps the other of the two pages alive, so both lists stay built while the
        // user switches between them.
        pager.setOffscreenPageLimit(1);
        pager.setOnPageChangeListener(pageListener);

		installedTab = (TextView) findViewById(R.id.tvInstalledThemes);
		storeTab = (TextView) findViewById(R.id.tvStoreThemes);

        // This must run after the pager and both tabs are assigned, because onTitleClick uses all
        // three.
        onTitleClick(storeTab);
    }

	public void onReturnImageButtonClick(View view) {
		onBackPressed();
	}

	/**
	 * Highlights the given tab at full opacity with the active background, then maps its id to a
	 * page: installed tab to 1, store tab to 0.
	 */
	public void onTitleClick(View view) {
		resetTabs();

		view.setAlpha(1);
		view.setBackground(getResources().getDrawable(R.drawable.background_active_item_themes));

		int item = -1;
		switch (view.getId()) {
			case R.id.tvInstalledThemes:
				item = 1;
				break;
			case R.id.tvStoreThemes:
				item = 0;
				break;
		}
		pager.setCurrentItem(item);
	}
    
	// Page 0 lists store themes, page 1 lists installed themes.
	class ThemesPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Both fragments are built once in the constructor, and getItem hands out those same
		 * instances by index.
		 */
		private Fragment[] fragments = new Fragment[2];

		protected ThemesPagerAdapter(Activity activity) {
			super(activity.getFragmentManager());

			// Each fragment gets its own Bundle. The isInstalledThemes flag is what
			// ThemeListFragment reads to choose its mode: page 1 gets true and page 0 gets false.
			Bundle b = new Bundle();
            b.putBoolean("isInstalledThemes", true);
			fragments[1] = new ThemeListFragment();
			fragments[1].setArguments(b);

            b = new Bundle();
            b.putBoolean("isInstalledThemes", false);
            fragments[0] = new ThemeListFragment();
            fragments[0].setArguments(b);
		}

		@Override
		public int getCount() {
			// Fixed at two, matching the size of the fragments array.
			return 2;
		}

		@Override
		public Fragment getItem(int i) {
			return fragments[i];
		}
	}
}
