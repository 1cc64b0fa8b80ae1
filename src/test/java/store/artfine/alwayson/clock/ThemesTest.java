/*
 * Tests the theme screen, its tabs, the installed and store lists, and how a chosen theme's
 * pictures reach the clock. Theme apps are faked in Robolectric's ShadowPackageManager:
 * installTheme registers an activity that answers the app's theme intent filter.
 * installThemeWithPictures also registers a Resources object for that package. It redirects some
 * picture names to the app's own pictures and reports back as missing. The activity field holds
 * the screen opened by openThemes. The list helper needs that field, and it tells the two
 * RecyclerViews apart only by their item counts. until polls with idle so that work finishing off
 * the main thread can be seen.
 */
package store.artfine.alwayson.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import store.artfine.alwayson.clock.activity.MainActivity;
import store.artfine.alwayson.clock.activity.SettingsActivity;
import store.artfine.alwayson.clock.activity.ThemesActivity;
import store.artfine.alwayson.clock.common.AppSettings;

public class ThemesTest extends AppTest {

    /**
     * Set by openThemes. The list and until calls below read it, so openThemes must run first.
     */
    private ThemesActivity activity;

    private ThemesActivity openThemes() {
        activity = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        // Lets posted work, such as filling the lists, run before the test looks at them.
        idle();
        return activity;
    }

    /** The installed list (the shorter one) or the store list. */
    private ViewGroup list(boolean installed) {
        // Both tab pages contain a view with the rvInstThemes id, so the pages are told apart by
        // count. For example, with 2 installed items against 16 in the store, the shorter page is
        // the installed one. If the counts are equal, installed maps to index 1.
        View[] lists = pagesWith((ViewGroup) activity.findViewById(R.id.vpTabs), R.id.rvInstThemes);
        boolean firstShorter = count(lists[0]) < count(lists[1]);
        return (ViewGroup) lists[firstShorter == installed ? 0 : 1];
    }

    private static int count(View list) {
        return ((com.android.internal.widget.RecyclerView) list).getAdapter().getItemCount();
    }

    /** Installs a theme app: an activity that answers the app's theme query. */
    private void installTheme(String packageName) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName theme = new ComponentName(packageName, packageName + ".Theme");
        // The activity and its filter (ACTION_MAIN plus the app's THEME category) are all that
        // makes a package count as an installed theme. No resources are registered for it.
        pm.addActivityIfNotPresent(theme);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory("store.artfine.alwayson.clock.THEME");
        pm.addIntentFilterForActivity(theme, filter);
    }

    /**
     * Installs a theme app with pictures: the app's own resources, where its lock_on and its preview
     * are other pictures (lock_off, tiger_theme), its arrow_left is a nine-patch and back is missing.
     */
    private void installThemeWithPictures(String packageName) {
        installTheme(packageName);
        final Resources own = app.getResources();
        ShadowPackageManager.resources.put(packageName, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Any other package, and the name back, give 0 (not found), so back has to come
                // from the default theme.
                if (!packageName.equals(pkg) || name.equals("back")) return 0;
                // lock_on resolves to lock_off and theme_preview resolves to tiger_theme, which
                // lets the checks tell the theme's pictures apart from the default ones.
                name = name.equals("lock_on") ? "lock_off" : name.equals("theme_preview") ? "tiger_theme" : name;
                return own.getIdentifier(name, type, app.getPackageName());
            }

            @Override
            public InputStream openRawResource(int id, TypedValue value) {
                // Only arrow_left is replaced. getValue fills in the TypedValue first, and then
                // the nine-patch PNG from the test classpath is returned in place of the real
                // file.
                if (id != drawable("arrow_left")) return super.openRawResource(id, value);
                getValue(id, value, true);
                return ThemesTest.class.getResourceAsStream("/ninepatch.png");
            }
        });
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about 5 seconds in all. It returns either
        // way, so the caller asserts the condition afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void tabsSwitchByTapAndSwipeAndReturnGoesBack() {
        openThemes();
        View store = activity.findViewById(R.id.tvStoreThemes), installed = activity.findViewById(R.id.tvInstalledThemes);
        com.android.internal.widget.ViewPager pager = activity.findViewById(R.id.vpTabs);
        // The current tab's label has alpha 1 and the other label has 0.6. Each switch below
        // checks both labels.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1f, store.getAlpha(), 0f);

        installed.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1f, installed.getAlpha(), 0f);
        assertEquals(0.6f, store.getAlpha(), 0f);

        // A drag on the pager takes it back from page 1 to page 0.
        drag(pager, -0.6f);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1f, store.getAlpha(), 0f);
        assertEquals(0.6f, installed.getAlpha(), 0f);

        ((ViewGroup) store.getParent()).getChildAt(0).performClick();
        // Tapping the first child of the tab labels' row finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installedThemeIsMarkedAndApplyingItRefreshesTheClockAndClosesTheScreen() throws InterruptedException {
        installThemeWithPictures("some.clock.theme");
        // The theme gets an earlier first-install time than the app. The list below still shows
        // the app's own theme first.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("some.clock.theme").firstInstallTime = 1;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 2;
        MainActivity clock = startClock();
        ImageView lock = clock.findViewById(R.id.ivLock);
        openThemes();
        ViewGroup installed = list(true);
        // Item 0 is the app's default theme, marked active. Item 1 is the installed theme, whose
        // preview resolves to tiger_theme.
        assertEquals(2, count(installed));
        View item = installed.getChildAt(0), other = installed.getChildAt(1);
        assertTrue(shows(item.findViewById(R.id.ivThemePrev).getBackground(), R.drawable.theme_preview));
        assertEquals(View.VISIBLE, item.findViewById(R.id.ivActiveTheme).getVisibility());
        assertTrue(shows(other.findViewById(R.id.ivThemePrev).getBackground(), R.drawable.tiger_theme));
        assertEquals(View.GONE, other.findViewById(R.id.ivActiveTheme).getVisibility());

        other.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // The dialog's positive button causes the activity to finish, and until waits up to 5 s
        // for that to happen.
        until(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("The theme is set", ShadowToast.getTextOfLatestToast());
        assertEquals("some.clock.theme", AppSettings.getThemes(app));
        // Applying a theme saves its package and sets the flag that makes the settings preview
        // redraw. It also changes the lock picture on the already-open clock to the theme's
        // lock_off.
        assertTrue(SettingsActivity.reopenPreview);
        assertImage(R.drawable.lock_off, lock.getDrawable());
    }

    /** Installs an app that views links of that scheme. */
    private void installViewer(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void storeThemeOpensItsStorePageOrTheWebPageWithoutAStore() {
        // With this set, Robolectric fails startActivity for any intent that no installed activity
        // resolves, so the store link must match a viewer that is present.
        shadowOf((android.app.Application) app).checkActivities(true);
        installViewer("web.browser", "https");
        openThemes();
        ViewGroup store = list(false);
        assertEquals(16, count(store));
        store.getChildAt(0).performClick();
        // With only an https viewer, the click opens the web store page.
        assertEquals("https://play.google.com/store/apps/details?id=store.artfine.alwayson.clock.tiger_theme",
                nextStarted(activity).getDataString());

        // Once a market viewer is installed, the same item opens the market link instead.
        installViewer("market.app", "market");
        store.getChildAt(0).performClick();
        assertEquals("market://details?id=store.artfine.alwayson.clock.tiger_theme", nextStarted(activity).getDataString());
    }

    @Test
    public void storeListHidesInstalledStoreThemesWhateverTheirCase() {
        // The package name differs from the store item only in case. It still removes the tiger
        // item, leaving 15, and the butterfly item moves to the front.
        installTheme("Store.Artfine.AlwaysOn.Clock.Tiger_Theme");
        openThemes();
        ViewGroup store = list(false);
        assertEquals(15, count(store));
        store.getChildAt(0).performClick();
        assertEquals("market://details?id=store.artfine.alwayson.clock.butterfly_theme", nextStarted(activity).getDataString());
    }

    @Test
    public void themeDrawablesComeFromTheThemePackageElseFromTheDefaultTheme() {
        String theme = "some.clock.theme";
        installThemeWithPictures(theme);
        // Saves the theme before the clock starts, so the clock loads its pictures from the theme
        // on its first start.
        AppSettings.putString(app, AppSettings.themes, theme);
        MainActivity clock = startClock();
        assertEquals(theme, AppSettings.getThemes(app));
        // The lock comes from the theme (lock_on is mapped to lock_off). back is missing, so the
        // default back is used. arrow_left is decoded as a nine-patch.
        assertImage(R.drawable.lock_off, ((ImageView) clock.findViewById(R.id.ivLock)).getDrawable());
        assertTrue(shows(clock.findViewById(R.id.ivClock).getBackground(), R.drawable.back));
        assertTrue(clock.findViewById(R.id.ivArrowLeft).getBackground() instanceof NinePatchDrawable);
    }

    @Test
    public void themeWithoutLockIsRefusedAndTheDefaultSaved() {
        // This theme has no resources, so it cannot supply a lock picture.
        installTheme("broken.theme");
        AppSettings.putString(app, AppSettings.themes, "broken.theme");
        MainActivity clock = startClock();
        // The clock rejects the theme and saves the app's own package name in its place, and it
        // shows the default lock_on.
        assertEquals(app.getPackageName(), AppSettings.getThemes(app));
        assertImage(R.drawable.lock_on, ((ImageView) clock.findViewById(R.id.ivLock)).getDrawable());
        openThemes();
        View own = list(true).getChildAt(0);
        assertTrue(shows(own.findViewById(R.id.ivThemePrev).getBackground(), R.drawable.theme_preview));
        assertEquals(View.VISIBLE, own.findViewById(R.id.ivActiveTheme).getVisibility());
    }
}
