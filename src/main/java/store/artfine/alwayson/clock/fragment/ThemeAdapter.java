/*
 * Supplies theme preview tiles to a RecyclerView in one of two modes chosen at construction.
 * Installed mode asks ThemeLoader for the previews and package names of installed themes, then
 * finds the tile of the active theme. Store mode starts from a fixed catalogue of store themes and
 * keeps only those whose package is not among the installed themes returned by
 * ThemeLoader.queryThemes. Both modes fill the parallel lists previews and packageNames, which
 * share indices. Each tile carries its position as a tag, so the caller's click listener can look
 * up its package.
 */
package store.artfine.alwayson.clock.fragment;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.theme.ThemeLoader;
import store.artfine.alwayson.clock.common.AppSettings;

import static store.artfine.alwayson.clock.common.DialogUtils.logDebug;
import static store.artfine.alwayson.clock.common.DialogUtils.logError;
import static store.artfine.alwayson.clock.common.DialogUtils.logWarning;

class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Pairs a bundled preview drawable with the store package it advertises.
     */
    protected static class MarketTheme {
        String packageName;
        int drawableRes;

        public MarketTheme(int drawableRes, String packageName) {
            this.drawableRes = drawableRes;
            this.packageName = packageName;
        }
    }

    private final int itemTypeNormal = 0;
    /**
     * Only installed mode ever returns this view type, for the tile at activePosition.
     */
    private final int itemTypeActive = 1;

    private View.OnClickListener clickListener;
    private boolean installed;
    private List<Drawable> previews;
    /**
     * Stays -1 when no package matches the active theme, so no tile gets the active view type.
     */
    private int activePosition = -1;
    private List<MarketTheme> marketThemes;
    /**
     * Index-aligned with previews, and package-private so ThemeListFragment's click listener can
     * read the package at a tile's position.
     */
    List<String> packageNames;

    protected ThemeAdapter(Context context, View.OnClickListener clickListener, boolean installed) {
        this.clickListener = clickListener;
        this.installed = installed;

        previews = new ArrayList<>();
        packageNames = new ArrayList<>();
        if (installed) {
            // The loader is initialised from the saved theme setting only if nothing has
            // initialised it yet, because collectPreviews is called on the instance.
            if (ThemeLoader.instance == null) {
               ThemeLoader.init(context, AppSettings.getThemes(context));
            }
            logError("ActiveTheme: " + (ThemeLoader.instance != null && ThemeLoader.instance.themePackage != null ? ThemeLoader.instance.themePackage : "null"));
            ThemeLoader.instance.collectPreviews(context, previews, packageNames);
            // A linear scan where the first match wins. For example, packages [a, b, c] with b
            // active give activePosition 1.
            int index = 0;
            for(String packageName : packageNames) {
                if(packageName.equals(ThemeLoader.instance.themePackage)) {
                    activePosition = index;
                    break;
                }
                index++;
            }
        } else {
            marketThemes = new ArrayList<>();

            marketThemes.add(new MarketTheme(R.drawable.tiger_theme, "store.artfine.alwayson.clock.tiger_theme"));
            marketThemes.add(new MarketTheme(R.drawable.butterfly_theme, "store.artfine.alwayson.clock.butterfly_theme"));
            marketThemes.add(new MarketTheme(R.drawable.football_theme, "store.artfine.alwayson.clock.football_theme"));
            marketThemes.add(new MarketTheme(R.drawable.table_orange_theme, "store.artfine.alwayson.clock.table_orange_theme"));
            marketThemes.add(new MarketTheme(R.drawable.chip_neon_theme, "store.artfine.alwayson.clock.chip_neon_theme"));
            marketThemes.add(new MarketTheme(R.drawable.led_green_theme, "store.artfine.alwayson.clock.led_green_theme"));
            marketThemes.add(new MarketTheme(R.drawable.led_orange_theme, "store.artfine.alwayson.clock.led_orange_theme"));
            marketThemes.add(new MarketTheme(R.drawable.led_red_theme, "store.artfine.alwayson.clock.led_red_theme"));
            marketThemes.add(new MarketTheme(R.drawable.chip_green_theme, "store.artfine.alwayson.clock.chip_green_theme"));
            marketThemes.add(new MarketTheme(R.drawable.chip_orange_theme, "store.artfine.alwayson.clock.chip_orange_theme"));
            marketThemes.add(new MarketTheme(R.drawable.chip_red_theme, "store.artfine.alwayson.clock.chip_red_theme"));
            marketThemes.add(new MarketTheme(R.drawable.chip_pink_theme, "store.artfine.alwayson.clock.chip_pink_theme"));
            marketThemes.add(new MarketTheme(R.drawable.table_blue_theme, "store.artfine.alwayson.clock.table_blue_theme"));
            marketThemes.add(new MarketTheme(R.drawable.table_green_theme, "store.artfine.alwayson.clock.table_green_theme"));
            marketThemes.add(new MarketTheme(R.drawable.table_pink_theme, "store.artfine.alwayson.clock.table_pink_theme"));
            marketThemes.add(new MarketTheme(R.drawable.table_yellow_theme, "store.artfine.alwayson.clock.table_yellow_theme"));


            List<ResolveInfo> pkgAppsList = ThemeLoader.queryThemes(context);
            Resources res = context.getResources();

            // This loop and the separator line below only log; the installed list is used for
            // filtering in the next loop.
            for(ResolveInfo info : pkgAppsList) {
                logWarning("InstalledTheme: " + info.activityInfo.applicationInfo.packageName);
            }

            logWarning("/*/*/*/*/*/*/*/*/*/*/*/*/*/*/*/*/*/*/*/*/*/*/*/*");

            // Only store themes that are not installed yet are offered
            for(MarketTheme theme : marketThemes) {
                boolean found = false;

                for(ResolveInfo info : pkgAppsList) {
                    // The comparison ignores case, so an installed package name in mixed case
                    // still matches its lower-case catalogue entry.
                    if(info.activityInfo.applicationInfo.packageName.toLowerCase().equals(theme.packageName.toLowerCase())) {
                        found = true;
                        break;
                    }
                }

                // Filtered entries are skipped in both lists together, so later tiles shift down.
                // If two of the 16 catalogue themes are installed, 14 tiles remain.
                if(!found) {
                    previews.add(res.getDrawable(theme.drawableRes));
                    packageNames.add(theme.packageName);
                }

                logWarning((found ? "--" : "++") + "MarketTheme: " + theme.packageName);
            }
        }
    }

    @Override
    public int getItemCount() {
        // previews and packageNames always grow and clear together, so either size gives the
        // count.
        return previews.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Store mode always gives normal tiles. Installed mode marks only the tile at
        // activePosition.
        return installed ? (activePosition == position ? itemTypeActive : itemTypeNormal) : itemTypeNormal;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPreview((ThemeHolder)holder, position);
    }

    public void bindPreview(ThemeHolder holder, int position) {
        // The position stored as a tag is read back as an int by the click listener to index
        // packageNames.
        holder.preview.setBackground(previews.get(position));
        holder.itemView.setTag(position);
        logDebug("" + position);
    }

    public ThemeHolder createHolder(ViewGroup viewGroup, int viewType) {
        final Context context = viewGroup.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.item_theme_preview, viewGroup, false);
        // Every tile shares one listener, which tells tiles apart by the tag set in bindPreview.
        view.setOnClickListener(clickListener);
        ThemeHolder holder = new ThemeHolder(view);

        // The badge is decided when the holder is created, not when it is bound. RecyclerView
        // reuses holders only within the same view type, so normal holders never show the badge.
        if(viewType == itemTypeActive) {
            holder.activeBadge.setVisibility(View.VISIBLE);
            holder.activeBadge.setBackgroundResource(R.drawable.ic_img_themes_active_theme);
        }

        return holder;
    }

    /**
     * Clears both lists together so they stay aligned. No change is notified to the RecyclerView
     * here; ThemeListFragment calls this from onDestroy.
     */
    protected void clearThemes() {
        packageNames.clear();
        previews.clear();
    }

    static class ThemeHolder extends RecyclerView.ViewHolder {
        private ImageView preview;
        private ImageView activeBadge;

        public ThemeHolder(View v) {
            super(v);
            preview = (ImageView) v.findViewById(R.id.ivThemePrev);
            activeBadge = (ImageView) v.findViewById(R.id.ivActiveTheme);
        }
    }
}
