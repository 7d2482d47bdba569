/*
 * Shared base for the weather models, each of which keeps one JSONObject and reads and writes
 * entries under the name() of an enum constant. Getters return null, not an exception, when a key
 * is missing or its value cannot be converted, and setters swallow JSON errors. Both failures are
 * logged only when Weather.isErrorLogging() is on. Subclasses decide through isValid which keys
 * must be present.
 */
package com.motorola.commandcenter3.weather.provider;

import android.util.Log;

import com.motorola.commandcenter3.weather.Weather;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as a common application super class for implementing
 * java models that can be constructed from a JSONObject or String. 
 * Values can be inserted or retrieved using a provided {@link Enum}
 */
public abstract class JsonBackedModel {
    
    private static final String TAG = JsonBackedModel.class.getSimpleName();
    protected JSONObject mObj;
    
    /**
     * Package-private, so only same-package subclasses can start from an empty object.
     */
    JsonBackedModel() {
        mObj = new JSONObject();
    }
    
    /**
     * A malformed string is rethrown as an unchecked IllegalArgumentException, so callers need no
     * try block but will crash on bad input unless they catch it.
     */
    JsonBackedModel(String jsonString) {
        try {
            mObj = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Encountered an invalid json string, " + jsonString);
        }
    }
    
    /**
     * Keeps the given object itself rather than a copy, so the caller and this model share every
     * later change.
     */
    public JsonBackedModel(JSONObject obj) {
        mObj = obj;
    }
    
    public abstract boolean isValid();
    
    /**
     * Returns null when the key is absent; org.json coerces a stored number or boolean to its text
     * form.
     */
    public String getString(Enum<?> key) {
        String value = null;
        try {
            value = mObj.getString(key.name());
        } catch (JSONException  e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to find string value for key, " + key);
            }
        }
        return value;
    }
    
    /**
     * Boxed result, so null can signal a missing or non-numeric value.
     */
    public Integer getInteger(Enum<?> key) {
        Integer value = null;
        try {
            value = mObj.getInt(key.name());
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to find int value for key, " + key);
            }
        }
        return value;
    }
    
    public Long getLong(Enum<?> key) {
        Long value = null;
        try {
            value = mObj.getLong(key.name());
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to find int value for key, " + key);
            }
        }
        return value;
    }
    
    public Boolean getBoolean(Enum<?> key) {
        Boolean value = null;
        try {
            value = mObj.getBoolean(key.name());
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to find boolean value for key, " + key);
            }
        }
        return value;
    }
    
    /**
     * Example: a missing key gives a null from getBoolean(key), so getBoolean(key, true) returns
     * true.
     */
    public boolean getBoolean(Enum<?> key, boolean defaultValue) {
        Boolean value = getBoolean(key);
        return ((value == null ? defaultValue : value.booleanValue()));
    }
    
    public void setString(Enum<?> key, String value) {
        try {
            mObj.put(key.name(), value);
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to set value for key, " + key);
            }
        }
    }
    
    public void setInteger(Enum<?> key, Integer value) {
        try {
            mObj.put(key.name(), value);
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to set value for key, " + key);
            }
        }
    }
    
    public void setBoolean(Enum<?>key, Boolean value) {
        try {
            mObj.put(key.name(), value);
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to set value for key, " + key);
            }
        }
    }
}
