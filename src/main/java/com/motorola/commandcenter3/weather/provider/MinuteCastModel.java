/*
 * Wraps a minute-by-minute precipitation summary as a JSON object keyed by the eleven
 * Minute_Cast_Key names, covering phrase, type, start and end minute, count, text and links.
 * isValid fails on the first key that is missing or JSON null. obj returns the backing object
 * itself, and toString pretty-prints it.
 */
package com.motorola.commandcenter3.weather.provider;

import org.json.JSONObject;

/**
 * All values must not be null for the data model to be considered valid.
 */
public class MinuteCastModel extends JsonBackedModel {
    
    public MinuteCastModel() {
        super();
    }

    public MinuteCastModel(String jsonString) {
        super(jsonString);
    }

    @Override
    public boolean isValid() {
        for (Minute_Cast_Key k : Minute_Cast_Key.values()) {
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
            // An exception here is ignored and the empty string is returned.
            str = mObj.toString(2);
        } catch (Exception e) {
        }
        return str;
    }

    
    public static enum Minute_Cast_Key {
        PHRASE,
        TYPE,
        TYPE_ID,
        START_MINUTE,
        END_MINUTE,
        COUNT_MINUTE,
        MINUTE_TEXT,
        CURRENT_TYPE,
        CURRENT_TYPE_ID,
        TEXT_LINK,
        TEXT_MOBILE_LINK;
    }
}
