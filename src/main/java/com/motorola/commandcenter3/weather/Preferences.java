package com.motorola.commandcenter3.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.commandcenter3.R;

/**
 * The app's own preferences: the ones the weather settings screen writes, the cached current
 * location and the daily usage counters that CmdCenterMetrics reports.
 */
public class Preferences {

    /**
     * The settings screen's switch uses the same key, so both read and write one value.
     */
    public static final String KEY_CURRENT_LOCATION = "current_location_checkbox";
    public static final String KEY_TEMPERATURE_UNIT = "temperature_unit";

    /**
     * The daily counters; clearPrefs resets these and nothing else.
     */
    private static final String[] DAILY_COUNTERS = {
            "cur", "min", "hour", "day", "radar", "accu",
            "bucket1", "bucket2", "bucket3", "bucket4", "bucket5"
    };

    public static SharedPreferences getAppSharedPreferences(Context context) {
        // The application context gives the same default preferences file whichever context is
        // passed.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Counts one more use of the item named by key.
     */
    public static synchronized void writeMetricPref(Context context, String key) {
        // Synchronized on the class so that two counts made through this method cannot lose an
        // increment. Other writers of the key are not covered.
        setIntPref(context, key, getIntPref(context, key, 0) + 1);
    }

    public static void clearPrefs(Context context) {
        SharedPreferences.Editor editor = getAppSharedPreferences(context).edit();
        for (String key : DAILY_COUNTERS) {
            editor.remove(key);
        }
        // commit writes before returning; keys outside DAILY_COUNTERS stay untouched.
        editor.commit();
    }

    public static boolean getUseCurrentLocation(Context context) {
        // Defaults to true while the switch has never been set.
        return getAppSharedPreferences(context).getBoolean(KEY_CURRENT_LOCATION, true);
    }

    public static void setUseCurrentLocation(Context context, boolean use) {
        getAppSharedPreferences(context).edit().putBoolean(KEY_CURRENT_LOCATION, use).commit();
    }

    public static void setCurrentLocation(Context context, float latitude, float longitude) {
        getAppSharedPreferences(context).edit()
                .putFloat(Weather.Settings.LATITUDE, latitude)
                .putFloat(Weather.Settings.LONGITUDE, longitude)
                .commit();
    }

    /**
     * Returns the cached {latitude, longitude}, or null when none is cached.
     */
    public static float[] getCurrentLocationData(Context context) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        // Both keys must exist. A cached 0, 0 is still returned, since presence is checked rather
        // than value.
        if (!prefs.contains(Weather.Settings.LATITUDE) || !prefs.contains(Weather.Settings.LONGITUDE)) {
            return null;
        }
        return new float[] {
                prefs.getFloat(Weather.Settings.LATITUDE, 0f),
                prefs.getFloat(Weather.Settings.LONGITUDE, 0f)
        };
    }

    public static void removeCurrentLocationCache(Context context) {
        getAppSharedPreferences(context).edit()
                .remove(Weather.Settings.LATITUDE)
                .remove(Weather.Settings.LONGITUDE)
                .commit();
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return getAppSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void setIntPref(Context context, String key, int value) {
        // Every call commits, a synchronous write.
        getAppSharedPreferences(context).edit().putInt(key, value).commit();
    }

    /**
     * The unit chosen in the settings, one of the temp_units entries ("Fahrenheit" or "Celsius").
     */
    public static String getTemperatureUnit(Context context) {
        String[] units = context.getResources().getStringArray(R.array.temp_units);
        // default_temperature_unit is an index into temp_units, such as 1 for the second entry.
        // The stored string is returned as written.
        String unit = units[context.getResources().getInteger(R.integer.default_temperature_unit)];
        return getAppSharedPreferences(context).getString(KEY_TEMPERATURE_UNIT, unit);
    }
}
