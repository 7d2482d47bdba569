/*
 * Wraps one hour's forecast as a JSON object keyed by the six Hour_Key names. isValid rejects the
 * model as soon as one of them is absent or JSON null. obj hands out the backing object itself,
 * and toString pretty-prints it.
 */
package com.motorola.commandcenter3.weather.provider;

import org.json.JSONObject;

/**
 * All values must not be null for the data model to be considered valid.
 */
public class HourWeatherModel extends JsonBackedModel {
    
    public HourWeatherModel() {
        super();
    }

    public HourWeatherModel(String jsonString) {
        super(jsonString);
    }
    
    @Override
    public boolean isValid() {
        for (Hour_Key k : Hour_Key.values()) {
            if (mObj.isNull(k.name())) {
                return false;
            }
        }
        return true;
    }
    
    public JSONObject obj() {
        return mObj;
    }
    
    @Override
    public String toString() {
        String str = "";
        try {
            // Any exception from formatting is swallowed and the empty string is returned instead.
            str = mObj.toString(2);
        } catch (Exception e) {
        }
        return str;
    }
    
    public static enum Hour_Key {
        HOUR_FORMAT_12,
        HOUR_FORMAT_24,
        TEMP,
        ICON,
        PHRASE,
        LINK;
    }
}
