package com.motorola.commandcenter3.weather.provider;

import org.json.JSONObject;

/**
 * Json backed model holding the current weather conditions together with
 * the daily, hourly, location and photo data.
 */
public class AWWeatherModel extends JsonBackedModel {
    
    public AWWeatherModel() {
        super();
    }

    public AWWeatherModel(String jsonString) {
        super(jsonString);
    }

    /**
     * All values except the photo and location arrays must be present
     * in the model for it to be considered valid.
     */
    @Override
    public boolean isValid() {
        for (Key k : Key.values()) {
            // Photo and location arrays are optional. Every other key must be present and
            // non-null, because isNull is true both for a missing key and for JSON null.
            if (!k.name().equals(Key.ARRAY_PHOTOS.name()) && !k.name().equals(Key.ARRAY_LOCATION.name())) {//these are not required
                if (mObj.isNull(k.name())) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Extracts the backed JSONObject from this class
     */
    public JSONObject obj() {
        return mObj;
    }
    
    @Override
    public String toString() {
        String str = "";
        try {
            // Pretty-prints with a two-space indent. Any failure returns an empty string instead
            // of throwing.
            str = mObj.toString(2);
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * The Standard Json Keys for this model class
     */
    public static enum Key {
        CURRENT_TEMP,
        WEATHER_TEXT,
        WEATHER_ICON,
        MIN_TEMP,
        MIN_TEMP_UNIT,
        MAX_TEMP,
        MAX_TEMP_UNIT,
        LINK,
        RADAR_LINK,
        REALFEEL_TEMP,
        DAY_PERCENT_PRECIPITATION,
        NIGHT_PERCENT_PRECIPITATION,
        ARRAY_DAYS_WEATHER,
        ARRAY_HOURS_WEATHER,
        ARRAY_LOCATION,
        ARRAY_PHOTOS;
    }
}
