/*
 * Lets the user change each stored setting and see the clock drawn with them. onCreate loads the
 * theme drawables if none are loaded yet, ties each checkbox, seek bar and the align radio group
 * to its AppSettings key so that every change is stored at once, then draws the preview.
 * drawPreview renders the clock into a black bitmap of the display's size. It is drawn again after
 * an align or hour-format change, and on resume only when reopenPreview has been set.
 */
package store.artfine.alwayson.clock.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.engine.ClockEngine;
import store.artfine.alwayson.clock.theme.ThemeLoader;

/**
 * The launcher screen: a control for each setting, a preview of the clock, and the ways to the
 * clock and the themes.
 */
public class SettingsActivity extends Activity {

    /**
     * Set when a theme was applied, so that the preview is drawn again on resume.
     */
    public static boolean reopenPreview;

    /**
     * Align radio buttons in the order of the stored values 0 top, 1 middle, 2 bottom.
     */
    private final int[] alignButtons = {R.id.rbAlignTop, R.id.rbAlignMiddle, R.id.rbAlignBottom};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The themes are loaded once per process; a ThemeLoader already made by the clock screen
        // is kept, and the preview drawn at the end of onCreate needs one.
        if (ThemeLoader.instance == null)
            ThemeLoader.init(this, AppSettings.getThemes(this));

        // Each binding sets the stored value before it attaches its listener, so showing the
        // initial state neither writes it back nor redraws the preview.
        bindCheckBox(R.id.cbMode24, AppSettings.mode24, AppSettings.getMode24(this));
        bindCheckBox(R.id.cbBurnProtection, AppSettings.burnProtection, AppSettings.getBurnProtection(this));
        bindCheckBox(R.id.cbProximitySensor, AppSettings.proximitySensor, AppSettings.getProximitySensor(this));
        bindCheckBox(R.id.cbProximitySensorMode, AppSettings.proximitySensorMode, AppSettings.getProximitySensorMode(this));
        bindCheckBox(R.id.cbModeBrightness, AppSettings.modeBrightness, AppSettings.getModeBrightness(this));
        bindSeekBar(R.id.sbBrightness, AppSettings.brightness, AppSettings.getBrightness(this));
        bindCheckBox(R.id.cbLimitBattery, AppSettings.limitBattery, AppSettings.getLimitBattery(this));
        bindSeekBar(R.id.sbCharge, AppSettings.charge, AppSettings.getCharge(this));
        bindCheckBox(R.id.cbOnlyCharging, AppSettings.onlyCharging, AppSettings.getOnlyCharging(this));

        RadioGroup align = (RadioGroup) findViewById(R.id.rgAlign);
        // The stored align value indexes alignButtons directly, so it must be 0, 1 or 2; any other
        // value throws ArrayIndexOutOfBoundsException here.
        align.check(alignButtons[AppSettings.getWallpaperAlign(this)]);
        align.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked id back to its index, e.g. rbAlignBottom stores 2; an id not in
                // the array stores nothing, but the preview is still redrawn.
                for (int i = 0; i < alignButtons.length; i++) {
                    if (alignButtons[i] == checkedId)
                        AppSettings.putInt(SettingsActivity.this, AppSettings.wallpaperAlign, i);
                }
                drawPreview();
            }
        });

        drawPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before drawing, so one theme change gives exactly one redraw.
        if (reopenPreview) {
            reopenPreview = false;
            drawPreview();
        }
    }

    /**
     * Writes the key on every toggle; there is no separate save step.
     */
    private void bindCheckBox(int id, final String key, boolean value) {
        CheckBox box = (CheckBox) findViewById(id);
        box.setChecked(value);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.putBoolean(SettingsActivity.this, key, isChecked);
                // The hour format shows in the preview.
                if (key.equals(AppSettings.mode24)) drawPreview();
            }
        });
    }

    /**
     * Stores every progress change, including ones made in code, since fromUser is ignored; a drag
     * writes many intermediate values.
     */
    private void bindSeekBar(int id, final String key, int value) {
        SeekBar bar = (SeekBar) findViewById(id);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AppSettings.putInt(SettingsActivity.this, key, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Draws the clock on a picture of the screen's size, placed by the align setting, and shows it
     * scaled down.
     */
    private void drawPreview() {
        // The bitmap has the display's full pixel size, so the clock is placed as on the clock
        // screen and the ImageView scales it down; at ARGB_8888, 1080 × 1920 pixels take 1080 ×
        // 1920 × 4 = 8,294,400 bytes for each redraw.
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        Bitmap screen = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        // Makes a fresh ClockEngine.instance for this context; MainActivity holds the engine it
        // made in its own field and goes on using that one.
        ClockEngine.initialize(this);
        ClockEngine.instance.draw(canvas);
        ((ImageView) findViewById(R.id.ivPreview)).setImageBitmap(screen);
    }

    public void onStartClick(View view) {
        // The settings screen stays below the clock in the back stack.
        startActivity(new Intent(this, MainActivity.class));
    }

    public void onThemesClick(View view) {
        startActivity(new Intent(this, ThemesActivity.class));
    }
}
