/*
 * Wraps a place description as a JSON object keyed by the seven Location_Key names, holding city,
 * state, country, codes and their ids. isValid requires every one to be present and not JSON null.
 * obj exposes the shared backing object, and toString pretty-prints it.
 */
package com.motorola.commandcenter3.weather.provider;

import org.json.JSONObject;

/**
 * All values must not be null for the data model to be considered valid.
 */
public class LocationModel extends JsonBackedModel {

    public LocationModel() {
        super();
    }

    public LocationModel(String jsonString) {
        super(jsonString);
    }

    @Override
    public boolean isValid() {
        for (Location_Key k : Location_Key.values()) {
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
            // Formatting errors leave the empty string as the result.
            str = mObj.toString(2);
        } catch (Exception e) {
        }
        return str;
    }

    public static enum Location_Key {
        TEXT_CITY, TEXT_STATE, TEXT_STATE_ID, TEXT_LOCATION_CODE, TEXT_POSTAL_CODE,
        TEXT_COUNTRY, TEXT_COUNTRY_ID
    }

}
