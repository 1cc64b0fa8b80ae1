/*
 * Shows a two-column grid of theme previews from ThemeAdapter, in installed or store mode as set
 * by the isInstalledThemes argument. Tapping an installed tile opens a confirmation dialog, then
 * runs a ThemeApplyTask. Its background work re-initialises ThemeLoader with the chosen package
 * and, on the UI thread, refreshes the lock icon, the button icons and the battery display. Its
 * callback saves the package to settings and finishes the activity. Tapping a store tile opens
 * that theme's store listing, and onDestroy cancels any pending task and empties the adapter.
 */
package store.artfine.alwayson.clock.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.activity.SettingsActivity;
import store.artfine.alwayson.clock.engine.BatteryEngine;
import store.artfine.alwayson.clock.theme.ThemeLoader;
import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.common.ThemeApplyTask;

import static store.artfine.alwayson.clock.common.DialogUtils.logError;
import static store.artfine.alwayson.clock.common.DialogUtils.setDialogTitle;

@SuppressLint("ValidFragment")
public class ThemeListFragment extends Fragment {

    private ThemeAdapter adapter;
    private final int spanCount = 2;
    private boolean installedMode;
    /**
     * Set by a tile tap before the dialog opens, and read later by the background work, so it
     * holds whichever installed tile was tapped last.
     */
    private String selectedPackage;

    protected View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the Integer position that ThemeAdapter.bindPreview stored, unboxed here.
            int position = (int) view.getTag();
            if (installedMode) {
                selectedPackage = adapter.packageNames.get(position);
                if (selectedPackage != null) {
                    applyTheme();
                }
            } else {
                String packageName = adapter.packageNames.get(position);

                // Open the theme in the store app, falling back to the web page
                try {
                    try {
                        // The market scheme is handled by a store app when one is installed.
                        // ActivityNotFoundException means none is, and the web listing is opened
                        // instead.
                        ThemeListFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        ThemeListFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                } catch (Exception e) {
                    logError("Невозможно открыть тему: " + packageName + " - " + e.getMessage());
                    e.printStackTrace();
                    Toast.makeText(ThemeListFragment.this.getActivity(), "Невозможно открыть тему", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private ThemeApplyTask applyTask;

    private void applyTheme() {
        final Dialog dialog = new Dialog(getActivity());
        setDialogTitle(dialog, R.string.dialog_title_apply_theme);
        View positive = dialog.findViewById(R.id.positive);
        // Nothing is applied until the positive view is tapped; closing the dialog any other way
        // leaves the theme unchanged.
        positive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // Loads the theme in the background, then refreshes the views that show it
                applyTask = new ThemeApplyTask(getActivity(), false);
                applyTask.work = new ThemeApplyTask.ApplyWork() {
                    @Override
                    public boolean doWork() {
                        try {
                            ThemeLoader.init(getActivity().getApplicationContext(), selectedPackage);
                            final Activity activity = getActivity();
                            // The fragment may be detached by the time the work runs. In that case
                            // the UI refresh is skipped, but the work still reports success.
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Each refresh has its own try block, so a failure in
                                            // one does not stop the others from running.
                                            if (LockFragment.getInstance() != null)
                                                LockFragment.getInstance().updateLockImage();
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }

                                        try {
                                            if (ButtonsPageFactory.getInstance() != null)
                                                ButtonsPageFactory.getInstance().updateIcons();
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }

                                        try {
                                            if (BatteryEngine.instance != null)
                                                BatteryEngine.instance.resetLevel();
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    }
                                });
                            }
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reached only when ThemeLoader.init or the posting of the refresh throws.
                        return false;
                    }
                };

                applyTask.callback = new ThemeApplyTask.ApplyCallback() {
                    @Override
                    public void onDone(boolean result) {
                        String toastText;
                        try {
                            if (result) {
                                // Saves the package the loader now holds. ThemeAdapter reads this
                                // setting back when it initialises ThemeLoader itself.
                                AppSettings.putString(getActivity().getApplicationContext(), AppSettings.themes, ThemeLoader.instance.themePackage);
                                Activity activity = getActivity();
                                if (activity != null) {
                                    // Sets a static flag on SettingsActivity before finishing the
                                    // hosting activity.
                                    SettingsActivity.reopenPreview = true;
                                    activity.finish();
                                }

                                toastText = ThemeListFragment.this.getString(R.string.the_theme_is_set);
                            } else {
                                // Throwing sends a false result into the same catch as a real
                                // error, so both show the not-set toast.
                                throw new Exception("onBackDoing - result false");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            toastText = ThemeListFragment.this.getString(R.string.the_theme_is_not_set);
                        }

                        Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
                    }
                };

                applyTask.execute();
            }
        });
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            installedMode = bundle.getBoolean("isInstalledThemes", false);
        }
        FrameLayout layout = (FrameLayout) li.inflate(R.layout.fragment_installed_themes, null);
        RecyclerView recycler = (RecyclerView) layout.findViewById(R.id.rvInstThemes);

        // spanCount gives two columns.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recycler.setLayoutManager(layoutManager);

        // Receives the application context, and the same click listener serves both modes.
        adapter = new ThemeAdapter(getActivity().getApplicationContext(), itemClickListener, installedMode);
        recycler.setAdapter(adapter);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops any pending apply through cancelTask and drops the reference.
        if (applyTask != null) {
            applyTask.cancelTask();
            applyTask = null;
        }

        // Empties both adapter lists, then releases the adapter.
        adapter.clearThemes();
        adapter = null;
    }
}
