/*
 * Manages the weather forecast rows behind the location settings through the content resolver,
 * using Weather's forecast and widget URIs. Adding or removing the current location, changing the
 * temperature unit and inserting a forecast are posted to a Handler on the MyLooper.singleton()
 * thread, so those methods return before the work runs. Lookups and deleteForecast run on the
 * caller's thread. On a successful insert the city_count preference goes up, and each deleted row
 * brings it down, both under the Preferences.class lock.
 */
package com.motorola.commandcenter3.weather.settings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.motorola.commandcenter3.weather.MyLooper;
import com.motorola.commandcenter3.weather.Preferences;
import com.motorola.commandcenter3.weather.Weather;
import com.motorola.commandcenter3.weather.provider.AWWeatherModel;
import com.motorola.commandcenter3.weather.provider.LocationModel;

/**
 * This class controls the Weather Forecast Database
 *
 */
public class ForecastDbHelper {
    private Context mContext;
    /**
     * Selection with one placeholder, bound to the location code in queryIsExist.
     */
    private static final String BY_CODE = "location_code=?";
    /**
     * Matches only rows where both flags equal 1; used by isTopCityAndCurrentLocation.
     */
    private static final String WHERE_TOP_CITY_LOCATION = "current_top=1 AND is_current_location=1";
    private static final String[] WHAT_TOP_CITY = {
        "_id",
    };

    public ForecastDbHelper(Context context) {
        mContext = context;
    }
    public ForecastDbHelper(Context context, PreferenceCategory forecastList) {
        mContext = context;
    }
    // Column indexes into sForecastProj
    static final int sIndexForecastId = 0;
    static final int sIndexLocationCity = 1;
    static final int sIndexLocationCode = 2;
    static final int sIndexDisplayOrder = 3;
    static final int sIndexLocationState = 4;
    /**
     * Each entry's position must match the index constant above it, so reordering or inserting a
     * column here means renumbering those constants.
     */
    static final String[] sForecastProj = new String[] {
        "_id", // 0
        "city", // 1
        "location_code", // 2
        "display_order", // 3
        "state", // 4
    };

    /**
     * Returns at once; the forecast for the current location is added later on the MyLooper
     * thread, in post order with the other queued writes.
     */
    public void addCurrentLocationToDB() {
        Handler handler = new Handler(MyLooper.singleton());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Weather.addCurrentLocationForecast(mContext);
            }
        });

    }

    public void removeCurrentLocationFromDB() {
        Handler handler = new Handler(MyLooper.singleton());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Weather weather = new Weather();
                weather.removeCurrentLocation(mContext);
            }
        });
    }

    /**
     * The unit is captured by the runnable and written on the MyLooper thread; the update passes
     * no selection, so nothing here narrows which widget rows it reaches.
     */
    public void updateTempUnit(Integer unit) {
        if(Weather.isDebugLogging()) {
            Log.d("WeatherApp", "unit = " + unit);
        }
        Handler handler = new Handler(MyLooper.singleton());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();

                values.put("temp_unit", unit);
                mContext.getContentResolver().update(Weather.Widget.CONTENT_URI, values, null,
                        null);
            }
        });
    }

    /**
     * Runs synchronously and returns true only when the query yields at least one row for the
     * code; a failed query is logged and gives false, and the cursor is closed on every path.
     */
    public boolean queryIsExist(final String locationCode) {
        Cursor cursor = null;
        boolean haveTheLocationCode = false;
        try {
            cursor = mContext.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                    new String[] {
                        "_id", // 0
                    }, BY_CODE, new String[] {
                        locationCode
                    }, null);

            if (cursor != null && cursor.getCount() > 0) {
                haveTheLocationCode = true;
            }
        } catch (final Exception e) {
            if (Weather.isErrorLogging()) {
                Log.e("WeatherApp", "failed to get city in db");
            }
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return haveTheLocationCode;
    }

    public String insertForecast(AWWeatherModel weather, LocationModel location,
            int displayOrder) {
        // The runnable never assigns this variable, so the caller gets the value set here, not the
        // suffixed state that is inserted later.
        String cityStateStr = "";

        Handler handler = new Handler(MyLooper.singleton());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                String cityStr = location.getString(LocationModel.Location_Key.TEXT_CITY);
                String stateStr = location.getString(LocationModel.Location_Key.TEXT_STATE);

                values.put("city", cityStr);
                // Example: for Chicago and IL with existing non-current rows "IL" and "IL - 1",
                // count is 2, so the new row is stored as "IL - 2" and each city and state pair
                // stays distinct.
                int count = cityAndStateExists(cityStr, stateStr);
                if (count > 0) {
                    stateStr = stateStr + " - " + count;
                }

                values.put("state", stateStr);
                values.put("location_code", location
                        .getString(LocationModel.Location_Key.TEXT_LOCATION_CODE));

                values.put("last_update", System.currentTimeMillis());
                values.put("last_partial_update", System.currentTimeMillis());
                values.put("forecast_json", weather.obj()
                        .toString());
                values.put("display_order", displayOrder);

                Uri forecasturi = mContext.getContentResolver().insert(
                        Weather.Forecast.CONTENT_URI, values);
                // A null Uri means the insert failed, and then neither the city_count metric nor
                // the top city is touched.
                if (forecasturi != null) {
                    Preferences.writeMetricPref(mContext, "city_count");
                    // Receives the possibly suffixed state, for example "Chicago, IL - 2".
                    Weather.updateTopCity(mContext, cityStr + ", " + stateStr);
                }

            }
        });

        return cityStateStr;

    }

    /**
     * Deletes the single row addressed by appending the id to the forecast URI; exceptions are
     * only printed, leaving city_count unchanged.
     */
    public void deleteForecast(long id) {
        try {
            int rowsDeleted = mContext.getContentResolver().delete(
                    ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, id), null, null);
            if (rowsDeleted > 0) {
                // The insert counts up on the MyLooper thread through writeMetricPref, which holds
                // the same lock, so the two read-modify-writes stay apart.
                synchronized (Preferences.class) {
                    int cityCount = Preferences.getIntPref(mContext, "city_count", 0);
                    // Guards the counter so it never drops below 0, even if it is out of step with
                    // the table.
                    if (cityCount > 0) {
                        Preferences.setIntPref(mContext, "city_count", cityCount - 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the query succeeds and returns a row that is both the current top city and
     * the current location; a failed query is logged and counts as false.
     */
    public boolean isTopCityAndCurrentLocation() {
        boolean isTopCity = false;
        Cursor forecast = null;
        try {
        forecast = mContext.getContentResolver()
                .query(Weather.Forecast.CONTENT_URI, WHAT_TOP_CITY, WHERE_TOP_CITY_LOCATION,
                        null, null);
        } catch(Exception ex) {
            if(Weather.isErrorLogging()) {
                Log.e("WeatherApp", ex.getMessage());
            }
        }
        if (forecast == null) {
            return false;
        }
        try {
            if (!forecast.moveToFirst()) {
                return false;
            }
            isTopCity = true;
        } finally {
            forecast.close();
        }
        return isTopCity;
    }

    /**
     * Returns the number of rows with this city and this state or a suffixed form of it ("IL - 1"),
     * or 0 on failure. LIKE without wildcards here compares as equality, though % or _ in a city
     * name would act as patterns.
     */
    private int cityAndStateExists(String city, String state) {
        final String[] PROJECTION = new String[] {
            "_id",
        };
        // The is_current_location test keeps the automatically tracked location out of the count,
        // so only user-added cities cause a suffix.
        String SELECTION = "city LIKE ? AND (state LIKE ? OR state LIKE ?) AND is_current_location LIKE ? ";
        // The third argument matches suffixed states: for state "IL" the pattern "IL - %" matches
        // "IL - 1" and "IL - 12" but not "ILX".
        String[] SELECTION_ARGS = {
                city, state, state + " - %", "0"
        };
        Cursor forecast = null;
        try {
        forecast = mContext.getContentResolver()
                .query(Weather.Forecast.CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, null);
        } catch(Exception ex) {
            if(Weather.isErrorLogging()) {
                Log.e("WeatherApp", ex.getMessage());
            }
        }
        if (forecast == null) {
            return 0;
        }
        try {
            // An empty result returns 0 before getCount; otherwise the full row count is returned,
            // for example 2 for "IL" plus "IL - 1".
            if (!forecast.moveToFirst()) {
                return 0;
            }
            return forecast.getCount();
        } finally {
            forecast.close();
        }
    }
}
