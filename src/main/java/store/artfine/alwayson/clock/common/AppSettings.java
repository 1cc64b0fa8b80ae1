/*
 * Stores and reads the app's user options in the private SharedPreferences file named "settings",
 * the same file RatingDialog opens for its rating status. Callers pass one of the public key
 * constants to a typed put method, and each getter reads that key back with a built-in default, so
 * an option that was never written still returns a value. Writes go through apply, so later reads
 * in this process see the new value at once while the disk write finishes in the background. A key
 * must be written with the type its getter reads, or SharedPreferences throws ClassCastException
 * when it is read.
 */
package store.artfine.alwayson.clock.common;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
    /**
     * These key names are plain static fields rather than constants, so the string a field holds
     * at the moment of a call is the key that call reads or writes.
     */
    public static String themes = "themes";
    public static String lockScreen = "set_lock_screen";
    public static String mode24 = "set_24_mode";
    public static String burnProtection = "set_burn_protection";
    public static String proximitySensor = "set_proximity_sensor";
    public static String proximitySensorMode = "set_proximity_sensor_mode";
    public static String brightness = "set_brightness";
    public static String charge = "set_charge";
    public static String timerOn = "set_timer_on";
    public static String timerOnMode = "set_timer_on_mode";
    public static String modeBrightness = "set_mode_brightness";
    public static String limitBattery = "set_limit_battery";
    public static String onlyCharging = "set_only_charging";
    public static String wallpaperAlign = "set_wallpaper_align";
    public static String landscape = "set_landscape";
    public static String terms = "set_terms";
    public static String batteryPercent = "set_bat_per";
    /**
     * Every put and get in this class opens the file under this name, which keeps writes and reads
     * on the same store.
     */
    private static String prefsName = "settings";

    /**
     * Opens the file, changes one key and calls apply, which returns without waiting for the disk
     * write; putString and putBoolean below follow the same steps.
     */
    public static void putInt(Context c, String key, int value){
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putString(Context c, String key, String value){
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(Context c, String key, boolean value){
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getTerms(Context c) {
        return getPreferences(c).getBoolean(terms, false);
    }

    public static String getThemes(Context c) {
        // With no theme saved, the result is the application's own package name.
        return getPreferences(c).getString(themes, c.getApplicationContext().getPackageName());
    }

    public static boolean getLockScreen(Context c) {
        return getPreferences(c).getBoolean(lockScreen, true);
    }

    public static boolean getMode24(Context c) {
        return getPreferences(c).getBoolean(mode24, false);
    }

    public static boolean getBurnProtection(Context c) {
        return getPreferences(c).getBoolean(burnProtection, false);
    }

    public static boolean getProximitySensor(Context c) {
        return getPreferences(c).getBoolean(proximitySensor, false);
    }

    public static boolean getProximitySensorMode(Context c) {
        return getPreferences(c).getBoolean(proximitySensorMode, true);
    }

    public static boolean getTimerOn(Context c) {
        return getPreferences(c).getBoolean(timerOn, false);
    }

    public static boolean getTimerOnMode(Context c) {
        return getPreferences(c).getBoolean(timerOnMode, true);
    }

    public static boolean getModeBrightness(Context c) {
        return getPreferences(c).getBoolean(modeBrightness, false);
    }

    public static boolean getLimitBattery(Context c) {
        return getPreferences(c).getBoolean(limitBattery, false);
    }

    public static boolean getOnlyCharging(Context c) {
        return getPreferences(c).getBoolean(onlyCharging, false);
    }

    public static int getWallpaperAlign(Context c) {
        // Returns 1 when no alignment has been saved.
        return getPreferences(c).getInt(wallpaperAlign, 1);
    }

    public static boolean getLandscape(Context c) {
        return getPreferences(c).getBoolean(landscape, false);
    }

    public static boolean getBatteryPercent(Context c) {
        return getPreferences(c).getBoolean(batteryPercent, true);
    }

    /**
     * Returns 30 when unset; getCharge below returns 20 in the same case.
     */
    public static int getBrightness(Context c) {
        return getPreferences(c).getInt(brightness, 30);
    }

    public static int getCharge(Context c) {
        return getPreferences(c).getInt(charge, 20);
    }

    /**
     * Uses the same name and mode as the put methods, so getters see what those methods wrote.
     */
    private static SharedPreferences getPreferences(Context c){
        return c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}
