/*
 * Wraps one day's forecast as a JSON object keyed by the twelve Day_Key names. isValid passes only
 * when every key is present and not JSON null, so a single absent phrase or link rejects the whole
 * day. obj exposes the backing object itself, so edits made through it change this model.
 */
package com.motorola.commandcenter3.weather.provider;

import org.json.JSONObject;

/**
 * All values must not be null for the data model to be considered valid.
 */
public class DayWeatherModel extends JsonBackedModel {
    
    public DayWeatherModel() {
        super();
    }

    public DayWeatherModel(String jsonString) {
        super(jsonString);
    }

    @Override
    public boolean isValid() {
        for (Day_Key k : Day_Key.values()) {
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
            str = mObj.toString(2);
        } catch (Exception e) {
        }
        return str;
    }
    
    /**
     * Each constant's name() is the exact JSON key written and read, so renaming a constant
     * changes the stored key.
     */
    public static enum Day_Key {
        DATE,
        DAY,
        MONTH,
        HIGH_TEMP,
        LOW_TEMP,
        HIGH_TEMP_UNIT,
        LOW_TEMP_UNIT,
        DAY_ICON,
        DAY_PHRASE,
        NIGHT_ICON,
        NIGHT_PHRASE,
        LINK;
    }
}
