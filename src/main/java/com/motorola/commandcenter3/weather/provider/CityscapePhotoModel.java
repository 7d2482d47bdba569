/*
 * Wraps a JSON object holding two photo links and treats it as usable only when both are set.
 * isValid fails on the first Photo_Key whose entry is missing or JSON null, obj exposes the live
 * backing object, and toString pretty-prints it.
 */
package com.motorola.commandcenter3.weather.provider;

import org.json.JSONObject;

/**
 * All values must not be null for the data model to be considered valid.
 */
public class CityscapePhotoModel extends JsonBackedModel {
    
    public CityscapePhotoModel() {
        super();
    }

    public CityscapePhotoModel(String jsonString) {
        super(jsonString);
    }

    @Override
    public boolean isValid() {
        for (Photo_Key k : Photo_Key.values()) {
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
            // An indent of 2 gives multi-line output; if formatting throws, the empty string is
            // returned.
            str = mObj.toString(2);
        } catch (Exception e) {
        }
        return str;
    }
    
    public static enum Photo_Key {
        PORTRAIT_LINK,
        LANDSCAPE_LINK;
    }

}
