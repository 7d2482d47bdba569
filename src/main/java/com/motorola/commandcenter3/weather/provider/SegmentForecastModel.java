/*
 * Wraps one forecast segment built around a JSONObject supplied by the caller, which it keeps
 * rather than copies. isValid requires all four Key entries: temperature, icon, segment name and
 * daylight flag. It reports the first missing or null key in the error log when error logging is
 * enabled.
 */
package com.motorola.commandcenter3.weather.provider;

import android.util.Log;

import com.motorola.commandcenter3.weather.Weather;

import org.json.JSONObject;

/**
 * All values must not be null for the data model to be considered valid.
 */
public class SegmentForecastModel extends JsonBackedModel {
    
    private static final String TAG = SegmentForecastModel.class.getSimpleName();
    
    public SegmentForecastModel(JSONObject obj) {
        super(obj);
    }

    @Override
    public boolean isValid() {
        for (Key k : Key.values()) {
            if (mObj.isNull(k.name())) {
                if (Weather.isErrorLogging()) {
                    Log.e(TAG, "found invalid key in segment: " + k);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * The prefixes show the expected type, so callers read INT_ keys with getInteger and BOOL_
     * keys with getBoolean.
     */
    public static enum Key {
        INT_TEMPERATURE,
        INT_WEATHER_ICON,
        TEXT_SEGMENTNAME,
        BOOL_DAYLIGHT;
    }
}
