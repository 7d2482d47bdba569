/*
 * Holds the shared constants, content-provider contract and helpers behind the weather feature:
 * URL pieces for the forecast service, the forecast and widget table schemas, broadcast action
 * names, and temperature-to-color mappings. The static helpers read and write the forecast table
 * through the ContentResolver to track which row is the displayed top city. They then copy that
 * row's forecast JSON into the first widget row. processGetRequest and request fetch a URL and
 * return its body as text, using an empty string, null or "Error" for the failure cases. A Weather
 * instance owns a LocationListenerImpl that serves a recent fix from its cache or from the
 * providers' last known fixes, and otherwise asks for a single update whose arrival is announced
 * by broadcast.
 */
package com.motorola.commandcenter3.weather;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.weather.provider.AWWeatherModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes static members, usable without an instance, with instance state for location lookup. The
 * location methods need one Weather object kept alive so that its listener and cached fix persist
 * between calls.
 */
public class Weather {
    public static final String TAG = "WeatherApp";

    // Common definitions
    public static final int MILLISECONDS_PER_SECOND = 1000;
    // Weather related URL for get request
    public static final String THREE_DAY_ACCUWEATHER_LINK = "http://m.accuweather.com?partner=YOUR_PARTNER_CODE";
    /**
     * The prefixes ending in "q=" expect the query text right after them. processGetRequest
     * escapes only spaces, so any other reserved characters in that text reach the server as
     * written.
     */
    public static final String AUTOCOMPLETE_URL = "https://api.accuweather.com/locations/v1/cities/autocomplete.json?q=";
    public static final String GEO_POSITION_URL = "https://api.accuweather.com/locations/v1/cities/geoposition/search.json?q=";
    public static final String DAY_FORECAST_URL = "https://api.accuweather.com/forecasts/v1/daily/";
    public static final String CURRENT_CONDITION_URL = "https://api.accuweather.com/currentconditions/v1/";
    public static final String LOCATION_URL = "https://api.accuweather.com/locations/v1/search?q=";
    public static final String HOUR_24_FORECAST_URL = "https://api.accuweather.com/forecasts/v1/hourly/12hour/";
    public static final String RADAR_URL = "https://api.accuweather.com/imagery/v1/maps/radsat/1024x1024/";
    public static final String MINUTE_CAST_URL = "https://api.accuweather.com/forecasts/v1/minute.json";
    public static final String API_KEY = "apikey=YOUR_API_KEY";
    public static final String PARTNER_CODE = "partner=YOUR_PARTNER_CODE";
    /**
     * FIVE_DAY and ONE_DAY end in "/", as does DAY_FORECAST_URL, so each can be placed between
     * that prefix and the next path segment without doubling or dropping a separator.
     */
    public static final String FIVE_DAY = "5day/";
    public static final String ONE_DAY = "1day/";
    /**
     * URL_QUES opens the query string and URL_AND joins further parameters. API_KEY and
     * PARTNER_CODE already carry their own "name=" part, so they are appended as they are.
     */
    public static final String URL_QUES = "?";
    public static final String URL_AND = "&";
    /**
     * Computed once when the class loads, from Build.TYPE. It is true on every build type except
     * "user", whatever Log.isLoggable reports.
     */
    public static final boolean LOG_DEBUG = !"user".equals(Build.TYPE);

    /**
     * 15 × 60,000 ms = 900,000 ms. isLastKnownLocationOld treats a fix as old only when strictly
     * more than this has passed.
     */
    public static final long LAST_LOCATION_UPDATE_INTERVAL = 15 * DateUtils.MINUTE_IN_MILLIS;
    public static final boolean USE_ROW = true;

    /**
     * Used as a plain selection with no arguments; IS_CURRENT_LOCATION is the same clause written
     * literally.
     */
    public static final String CURRENT_LOCATION_SELECTION = Forecast.IS_CURRENT_LOCATION + " = 1";
    private static final String IS_CURRENT_LOCATION = "is_current_location = 1";
    /**
     * A plain clause with no arguments, used by getTopCity and getTopCityId. updateTopCity and
     * updateWidgetDbWithTopCity select the same rows with CURRENT_TOP LIKE ? and the argument "1".
     */
    private static final String TOP_CITY_SELECTION = "current_top = 1";
    /**
     * Static, so a single value is shared by every caller in the process. It starts as "" until
     * setActionBarColor runs and is not persisted, so it resets when the process restarts.
     */
    private static String mActionBarColor = "";

    public static final String[] WEATHER_BACKGROUND_COLOR_ARRAY = {
            "#19000000", "#33000000", "#66000000", "#99000000", "#CC000000"
    };

    /**
     * This array and WEATHER_NEW_ANIM_ARRAY each hold 44 entries and are index-aligned: one
     * position selects a static icon and its matching animation for the same condition. Entries
     * must therefore be added or removed in both arrays together. Indexing either array with a
     * value outside 0 to 43 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] WEATHER_NEW_ICON_ARRAY = {
            R.drawable.ic_weather_sunny_20,
            R.drawable.ic_weather_sunny_20,
            R.drawable.ic_weather_partly_sunny_17,
            R.drawable.ic_weather_partly_sunny_17,
            R.drawable.ic_weather_partly_sunny_17,
            R.drawable.ic_weather_cloudy_17,
            R.drawable.ic_weather_cloudy_17,
            R.drawable.ic_weather_cloudy_17,
            R.drawable.ic_weather_sunny_20,
            R.drawable.ic_weather_sunny_20,
            R.drawable.ic_weather_fog_20,
            R.drawable.ic_weather_rain_10,
            R.drawable.ic_weather_partly_sunny_rain_13,
            R.drawable.ic_weather_partly_sunny_rain_13,
            R.drawable.ic_weather_thunderstorms_15,
            R.drawable.ic_weather_partly_sunny_thunderstorms_13,
            R.drawable.ic_weather_partly_sunny_thunderstorms_13,
            R.drawable.ic_weather_rain_10,
            R.drawable.ic_weather_snow_flurries_14,
            R.drawable.ic_weather_snow_flurries_14,
            R.drawable.ic_weather_snow_flurries_14,
            R.drawable.ic_weather_snow_flurries_14,
            R.drawable.ic_weather_snow_flurries_14,
            R.drawable.ic_weather_sleet_17,
            R.drawable.ic_weather_sleet_17,
            R.drawable.ic_weather_sleet_17,
            R.drawable.ic_weather_sunny_20,
            R.drawable.ic_weather_sunny_20,
            R.drawable.ic_weather_sleet_17,
            R.drawable.ic_weather_sunny_20,
            R.drawable.ic_weather_sunny_20,
            R.drawable.ic_weather_windy_20,
            R.drawable.ic_weather_clear_night_20,
            R.drawable.ic_weather_clear_night_20,
            R.drawable.ic_weather_cloudy_night_13,
            R.drawable.ic_weather_cloudy_night_13,
            R.drawable.ic_weather_cloudy_night_13,
            R.drawable.ic_weather_cloudy_17,
            R.drawable.ic_weather_rain_10,
            R.drawable.ic_weather_rain_10,
            R.drawable.ic_weather_partly_sunny_thunderstorms_13,
            R.drawable.ic_weather_thunderstorms_15,
            R.drawable.ic_weather_snow_flurries_14,
            R.drawable.ic_weather_snow_flurries_14
    };

    /**
     * Keep this array matched position for position with WEATHER_NEW_ICON_ARRAY. For example,
     * index 10 is the fog icon there and the fog animation here.
     */
    public static final int[] WEATHER_NEW_ANIM_ARRAY = {
            R.drawable.weather_anim_sunny,
            R.drawable.weather_anim_sunny,
            R.drawable.weather_anim_partly_sunny,
            R.drawable.weather_anim_partly_sunny,
            R.drawable.weather_anim_partly_sunny,
            R.drawable.weather_anim_cloudy,
            R.drawable.weather_anim_cloudy,
            R.drawable.weather_anim_cloudy,
            R.drawable.weather_anim_sunny,
            R.drawable.weather_anim_sunny,
            R.drawable.weather_anim_fog,
            R.drawable.weather_anim_rain,
            R.drawable.weather_anim_partly_sunny_rain,
            R.drawable.weather_anim_partly_sunny_rain,
            R.drawable.weather_anim_thunderstorms,
            R.drawable.weather_anim_partly_sunny_thunderstorms,
            R.drawable.weather_anim_partly_sunny_thunderstorms,
            R.drawable.weather_anim_rain,
            R.drawable.weather_anim_snow_flurries,
            R.drawable.weather_anim_snow_flurries,
            R.drawable.weather_anim_snow_flurries,
            R.drawable.weather_anim_snow_flurries,
            R.drawable.weather_anim_snow_flurries,
            R.drawable.weather_anim_sleet,
            R.drawable.weather_anim_sleet,
            R.drawable.weather_anim_sleet,
            R.drawable.weather_anim_sunny,
            R.drawable.weather_anim_sunny,
            R.drawable.weather_anim_sleet,
            R.drawable.weather_anim_sunny,
            R.drawable.weather_anim_sunny,
            R.drawable.weather_anim_windy,
            R.drawable.weather_anim_clear_night,
            R.drawable.weather_anim_clear_night,
            R.drawable.weather_anim_cloudy_night,
            R.drawable.weather_anim_cloudy_night,
            R.drawable.weather_anim_cloudy_night,
            R.drawable.weather_anim_cloudy,
            R.drawable.weather_anim_rain,
            R.drawable.weather_anim_rain,
            R.drawable.weather_anim_partly_sunny_thunderstorms,
            R.drawable.weather_anim_thunderstorms,
            R.drawable.weather_anim_snow_flurries,
            R.drawable.weather_anim_snow_flurries
    };

    private static final Uri CONTENT_URI = Uri.parse("content://" + Weather.AUTHORITY);

    /**
     * Forecast table.
     */
    public static final class Forecast implements BaseColumns {
        /**
         * Every forecast query, update and delete in this file targets this URI.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI,
                "forecast");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.motorola.commandcenter3.weather.forecast";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.motorola.commandcenter3.weather.forecast";

        /**
         * Forecast table name
         */
        public static final String TABLE_NAME = "forecast";

        /**
         * Forecast table column: location code.
         */
        public static final String LOCATION_CODE = "location_code";

        /**
         * Forecast table column: city name.
         */
        public static final String CITY = "city";

        /**
         * Forecast table column: state.
         */
        public static final String STATE = "state";

        /**
         * Forecast table column: forecast json string.
         */
        public static final String FORECAST_JSON = "forecast_json";

        /**
         * Forecast table column: last full update date.
         */
        public static final String LAST_UPDATE = "last_update";

        /**
         * Forecast table column: last partial update date.
         */
        public static final String LAST_PARTIAL_UPDATE = "last_partial_update";

        /**
         * Forecast table column: is current location
         */
        public static final String IS_CURRENT_LOCATION = "is_current_location";
        /**
         * A complete selection clause with no placeholders. SQLite accepts == as equality, so for
         * rows holding 0 or 1 it selects exactly the complement of CURRENT_LOCATION_SELECTION.
         */
        public static final String NOT_CURRENT_LOCATION = "is_current_location == 0";

        /**
         * Forecast table column: minute cast
         */
        public static final String MINUTE_CAST = "min_cast";

        /**
         * Forecast table column: minute cast link
         */
        public static final String MINUTE_CAST_LINK = "min_cast_link";

        /**
         * Forecast table column: cities display order
         */
        public static final String DISPLAY_ORDER = "display_order";

        /**
         * Forecast table column: is current top city
         */
        public static final String CURRENT_TOP = "current_top";

        /**
         * Forecast table column: error flag
         */
        public static final String ERROR = "error";

    /**
     * The table creation statement
     */
    public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME + "("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + LOCATION_CODE + " TEXT NOT NULL UNIQUE, " + CITY + " TEXT, " + STATE + " TEXT, "
            + FORECAST_JSON + " TEXT NOT NULL, " + LAST_UPDATE + " INTEGER NOT NULL, "
            + LAST_PARTIAL_UPDATE + " INTEGER NOT NULL, "
            + IS_CURRENT_LOCATION + " INTEGER DEFAULT 0,"
            + MINUTE_CAST + " TEXT, " + MINUTE_CAST_LINK + " TEXT, "
            + DISPLAY_ORDER + " INTEGER,"
            + CURRENT_TOP + " INTEGER DEFAULT 0, "
            + ERROR + " INTEGER DEFAULT 0 "
            + ");";
    }
    /**
     * Widget table.
     */
    public static final class Widget implements BaseColumns {
        /**
         * updateWidgetDbWithTopCity either updates the first row found here or inserts one when
         * the table is empty. removeCurrentLocation deletes the rows whose is_current is 1.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI,"widget");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.motorola.commandcenter3.weather.widget";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.motorola.commandcenter3.weather.widget";

        /**
         * Widget table name
         */
        public static final String TABLE_NAME = "widget";

        /**
         * Widget table column: City name
         */
        public static final String CITY = "city";

        /**
         * Widget table column: Current temperature
         */
        public static final String CURRENT_TEMP = "current_temp";

        /**
         * Widget table column: Weather phrase, maybe a long string
         */
        public static final String WEATHER_PHRASE = "phrase";

        /**
         * Widget table column: Weather icon index
         */
        public static final String WEATHER_ICON = "icon";

        /**
         * Widget table column: Minute cast return current weather status
         */
        public static final String MINUTE_CAST = "min_cast";

        /**
         * Widget table column: DB record last update
         */
        public static final String LAST_UPDATE = "last_update";

        /**
         * Widget table column: Max temperature
         */
        public static final String MAX_TEMP = "max_temp";

        /**
         * Widget table column: Min temperature
         */
        public static final String MIN_TEMP = "min_temp";

        /**
         * Widget table column: Current location city
         */
        public static final String IS_CURRENT = "is_current";

        /**
         * Widget table column: Temperature unit
         */
        public static final String TEMP_UNIT = "temp_unit";

        /**
         * The table creation statement
         */

        public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME
                + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CITY + " TEXT, "
                + CURRENT_TEMP + " INTEGER NOT NULL, " + WEATHER_PHRASE + " TEXT, "
                + WEATHER_ICON + " INTEGER NOT NULL, " + MINUTE_CAST + " TEXT, "
                + LAST_UPDATE + " INTEGER NOT NULL, " + MAX_TEMP + " INTEGER NOT NULL, "
                + MIN_TEMP + " INTEGER NOT NULL," + IS_CURRENT + " INTEGER DEFAULT 0,"
                + TEMP_UNIT + " INTEGER DEFAULT 0 " + ");";
    }

    /**
     * Common public static final strings
     */
    public static final class Intents {
        /**
         * Start the Weather application
         */
        public static final String ACTION_START_WEATHER_APPLICATION = "com.motorola.commandcenter3.action.START_WEATHER_APPLICATION";

        /**
         * Start setting activity
         */
        public static final String ACTION_START_WEATHER_SETTINGS = "com.motorola.commandcenter3.weather.action.START_WEATHER_SETTINGS";

        /**
         * Start weather service
         */
        public static final String ACTION_START_WEATHER_SERVICE = "com.motorola.commandcenter3.weather.action.START_WEATHER_SERVICE";

        /**
         * Stop the weather service
         */
        public static final String ACTION_STOP_WEATHER_SERVICE = "com.motorola.commandcenter3.weather.action.STOP_WEATHER_SERVICE";

        /**
         * Requests an update for the forecast of the current location.
         */
        public static final String ACTION_UPDATE_CURRENT_LOCATION_FORECAST = "com.motorola.commandcenter3.weather.UPDATE_CURRENT_LOCATION_FORECAST";

        public static final String ACTION_UPDATE_TOP_CITY_FORECAST = "com.motorola.commandcenter3.weather.UPDATE_TOP_CITY_FORECAST";

        public static final String ACTION_UPDATE_STALE_FORECASTS = "com.motorola.commandcenter3.weather.UPDATE_STALE_FORECASTS";

        public static final String ACTION_UPDATE_MINUTE_CAST = "com.motorola.commandcenter3.weather.UPDATE_MINUTE_CAST";

        public static final String ACTION_PERIODIC_UPDATE_FORECASTS = "com.motorola.commandcenter3.weather.PERIODIC_UPDATE_FORECASTS";

        public static final String EXTRA_FORCE_UPDATE = "FORCE_UPDATE";

        /**
         * Broadcast by LocationListenerImpl.onLocationChanged once a fix is stored. A receiver can
         * then call getCurrentLocation again and get that fix from the listener's cache.
         */
        public static final String ACTION_LOCATION_UPDATE_AVAILABLE = "com.motorola.commandcenter3.weather.LOCATION_UPDATE_AVAILABLE";

        /**
         * Broadcast by acquireLocation right after it requests a single location update.
         */
        public static final String ACTION_START_LOCATION_REQUEST_TIMER = "com.motorola.commandcenter3.weather.START_LOCATION_REQUEST_TIMER";

        public static final String ACTION_STOP_LOCATION_REQUEST_TIMER = "com.motorola.commandcenter3.weather.STOP_LOCATION_REQUEST_TIMER";
    }

    /**
     * Must match the authority under which the provider is registered for the Forecast and Widget
     * URIs to resolve. It is also used by the static CONTENT_URI declared above.
     */
    public static final String AUTHORITY = "com.motorola.commandcenter3.weather";

    /**
     * Returns the build-type flag rather than asking Log.isLoggable, so debug output appears on
     * any non-user build whatever the log-level settings are.
     */
    public static boolean isDebugLogging() {
        return LOG_DEBUG;
    }

    /**
     * Asks Log.isLoggable for TAG at INFO. Every info-level log call in this file is wrapped in
     * this check, and every error log in isErrorLogging.
     */
    public static boolean isInfoLogging() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static boolean isErrorLogging() {
        return Log.isLoggable(TAG, Log.ERROR);
    }

    public static String getBackgroundColor(int currentTemp) {
        // Picks one of twelve colors by band: all values up to 0, ten bands of ten from 1–10
        // through 91–100, and anything above 100. Every int falls into exactly one band, so the
        // empty initial value is never returned. For example, 55 lands in 51–60 and -40 in the
        // first band. No unit conversion happens here; the bands apply to whatever number the
        // caller passes.
        String backgroundColor = "";

        // The lower-bound tests in this else-if chain repeat what the earlier branches already
        // exclude, so only each upper bound decides the band.
        if (currentTemp <= 0) {
            backgroundColor = "#9c27b0";
        } else if (currentTemp >= 1 && currentTemp <= 10) {
            backgroundColor = "#673ab7";
        } else if (currentTemp >= 11 && currentTemp <= 20){
            backgroundColor = "#3f51b5";
        } else if (currentTemp >= 21 && currentTemp <= 30) {
            backgroundColor = "#5677fc";
        } else if (currentTemp >= 31 && currentTemp <= 40) {
            backgroundColor = "#03a9f4";
        } else if (currentTemp >= 41 && currentTemp <= 50) {
            backgroundColor = "#00bcd4";
        } else if (currentTemp >= 51 && currentTemp <= 60) {
            backgroundColor = "#009688";
        } else if (currentTemp >= 61 && currentTemp <= 70) {
            backgroundColor = "#259b24";
        } else if (currentTemp >= 71 && currentTemp <= 80) {
            backgroundColor = "#8bc34a";
        } else if (currentTemp >= 81 && currentTemp <= 90) {
            backgroundColor = "#ffc107";
        } else if (currentTemp >= 91 && currentTemp <= 100) {
            backgroundColor = "#ff9800";
        } else {
            // Only values above 100 reach this else branch, so the inner test always holds here.
            if (currentTemp > 100) {
                backgroundColor = "#ff5722";
            }
        }

        return backgroundColor;
    }

    public static String getTempTextColor(int currentTemp) {
        // Uses the same band boundaries as getBackgroundColor and currently the same color string
        // for each band. A given temperature therefore yields equal text and background colors;
        // for example, 15 picks the 11–20 entry in both.
        String textColor = "";

        if (currentTemp <= 0) {
            textColor = "#9c27b0";
        } else if (currentTemp >= 1 && currentTemp <= 10) {
            textColor = "#673ab7";
        } else if (currentTemp >= 11 && currentTemp <= 20){
            textColor = "#3f51b5";
        } else if (currentTemp >= 21 && currentTemp <= 30) {
            textColor = "#5677fc";
        } else if (currentTemp >= 31 && currentTemp <= 40) {
            textColor = "#03a9f4";
        } else if (currentTemp >= 41 && currentTemp <= 50) {
            textColor = "#00bcd4";
        } else if (currentTemp >= 51 && currentTemp <= 60) {
            textColor = "#009688";
        } else if (currentTemp >= 61 && currentTemp <= 70) {
            textColor = "#259b24";
        } else if (currentTemp >= 71 && currentTemp <= 80) {
            textColor = "#8bc34a";
        } else if (currentTemp >= 81 && currentTemp <= 90) {
            textColor = "#ffc107";
        } else if (currentTemp >= 91 && currentTemp <= 100) {
            textColor = "#ff9800";
        } else {
            if (currentTemp > 100) {
                textColor = "#ff5722";
            }
        }

        return textColor;
    }

    public static String getStatusBarColor(int currentTemp) {
        // Same band boundaries as getBackgroundColor but with its own color per band. A
        // temperature of 25, for example, selects the 21–30 entry in each of the three methods.
        String actionBarColor = "";

        if (currentTemp <=0) {
            actionBarColor = "#783392";
        } else if (currentTemp >= 1 && currentTemp <= 10) {
            actionBarColor = "#543d97";
        } else if (currentTemp >= 11 && currentTemp <= 20){
            actionBarColor = "#334499";
        } else if (currentTemp >= 21 && currentTemp <= 30) {
            actionBarColor = "#3474ba";
        } else if (currentTemp >= 31 && currentTemp <= 40) {
            actionBarColor = "#1c87c8";
        } else if (currentTemp >= 41 && currentTemp <= 50) {
            actionBarColor = "#0497a7";
        } else if (currentTemp >= 51 && currentTemp <= 60) {
            actionBarColor = "#00796b";
        } else if (currentTemp >= 61 && currentTemp <= 70) {
            actionBarColor = "#358e43";
        } else if (currentTemp >= 71 && currentTemp <= 80) {
            actionBarColor = "#669f41";
        } else if (currentTemp >= 81 && currentTemp <= 90) {
            actionBarColor = "#f3a71d";
        } else if (currentTemp >= 91 && currentTemp <= 100) {
            actionBarColor = "#f37c20";
        } else {
            if (currentTemp > 100) {
                actionBarColor = "#e34c25";
            }
        }

        return actionBarColor;
    }

    public static int toCelsius(int fahrenheit) {
        // Integer arithmetic: the subtraction and the multiplication happen before the division,
        // and Java division truncates toward zero. For 100, 68 × 5 / 9 = 340 / 9 = 37. For 0, -160
        // / 9 = -17 rather than -18, because negatives also truncate toward zero. Inputs more than
        // about 429 million away from 32 overflow in the multiplication.
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * Process GET request with encoded URL.
     * @param url
     * @return the GET response
     * @throws UnsupportedEncodingException
     */
    public static String processGetRequest(String url) throws UnsupportedEncodingException {
        // Returns the body from request on HTTP 200, "" for any other status, and null if
        // executing the request throws. Callers must therefore handle null and "", and also
        // request's own "Error" and "" results.
        String stringResponse = null;
        String encodedURL;
        // Only spaces are escaped; "New York" becomes "New%20York". HttpGet is built before the
        // try block, so a URL it cannot parse throws IllegalArgumentException to the caller
        // instead of producing null.
        if (url.contains(" ")) {
            encodedURL = url.replace(" ", "%20");
        } else {
            encodedURL = url;
        }
        // A new DefaultHttpClient is created for each call, so no client state is shared between
        // requests.
        final HttpClient client = new DefaultHttpClient();
        final HttpGet request = new HttpGet(encodedURL);
        // Asks for a gzip body. request decompresses only when the response's Content-Encoding
        // says gzip, so an uncompressed reply is still read correctly.
        request.addHeader("Accept-Encoding", "gzip"); // Short response
        HttpResponse httpResponse;
        try {
            httpResponse = client.execute(request);

            // Only exactly 200 counts as success; any other status code, including other 2xx
            // codes, yields "".
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                stringResponse = request(httpResponse);
            } else {
                stringResponse = "";
            }

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stringResponse;
    }

    /**
     * Joins the body lines with "\n", so the result always ends with a newline unless it is empty.
     * It also turns "&lt;" and "&gt;" back into "<" and ">". A read failure yields "Error", and
     * any body containing "Unauthorized" anywhere yields "".
     */
    protected static String request(HttpResponse response) {
        String result = "";
        try {
            // getEntity() is used without a null check. A response without an entity throws
            // NullPointerException here, which the catch below turns into "Error".
            InputStream in = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The header comparison ignores case, so "gzip" and "GZIP" both switch the stream to
            // GZIPInputStream.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            // InputStreamReader without a charset decodes with the platform default, which on
            // Android is UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                str.append(line + "\n");
            }
            in.close();
            result = str.toString().replace("&lt;", "<").replace("&gt;", ">");

        } catch (Exception ex) {
            result = "Error";
            ex.printStackTrace();
        }
        if (result != null) {
            if (result.contains("Unauthorized")) {
                if (isErrorLogging()) {
                    Log.e(TAG, "HTTP RESPONSE is Unauthorized");
                }
                result = "";
            }
        }
        return result;
    }

    /**
     * Update the current weather information with weather id.
     * @param context Context of the caller.
     * @param newTopCityId New top city id of alternative city.
     */
    public static void updateTopCityById(Context context, long newTopCityId) {
        // Looks up the row's city and state by _ID and hands "city, state" to updateTopCity. An
        // unknown id or an empty cursor leaves the top city and widget untouched.
        String city;
        String state;
        Cursor cur = context.getContentResolver().query(
                Forecast.CONTENT_URI,
                new String[]{
                    Forecast.CITY,
                    Forecast.STATE
                }, Forecast._ID + "=" + newTopCityId, null, null);

        if (cur != null && cur.getCount() > 0) {
            if (cur.moveToFirst()) {
                city = cur.getString(0);
                state = cur.getString(1);
                // This joined form is what updateTopCity splits again at its last ", ". For
                // example, city "Springfield" and state "IL" travel as "Springfield, IL".
                updateTopCity(context, city + ", " + state);
            } else {
                if (isErrorLogging()) {
                    Log.e(TAG, "Next Top city name not found.");
                }
            }
        }
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Update the current weather information with city.
     * @param context Context of the caller.
     * @param newTopCity "City, State" of the new top city, or the current location label.
     */
    public static void updateTopCity(Context context, String newTopCity) {
        // Works in passes over the forecast table. First it clears current_top on every flagged
        // row, then it sets current_top on the row matching newTopCity, and finally it rewrites
        // the widget row from whichever row is flagged.
        int isCurrent = 0;
        ContentResolver conRes = context.getContentResolver();

        ContentValues oldValue = new ContentValues();
        oldValue.put(Weather.Forecast.CURRENT_TOP, 0);
        // LIKE against "1" matches the integer 1 stored in current_top, because SQLite compares
        // LIKE operands as text.
        String oldTopCityClause = Forecast.CURRENT_TOP + " LIKE ? ";
        String[] oldTopCityArgs = {
                "1"
        };
        // Clearing comes first, so when the old and new top cities differ only the new flag is
        // left set. If this update throws NullPointerException, the method returns before setting
        // a new flag or touching the widget row.
        try {
            conRes.update(Forecast.CONTENT_URI, oldValue, oldTopCityClause,
                    oldTopCityArgs);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return;
        }

        ContentValues val = new ContentValues();
        val.put(Weather.Forecast.CURRENT_TOP, 1);
        String[] updateSelectionArgs = {
                ""
        };
        String updateSelectionClause;
        String currentCity;
        // Matching the localized current-location label selects the row flagged
        // is_current_location instead of splitting a city name. The widget then gets its city from
        // getCurrentCity, which is "" when no such row exists.
        if (newTopCity.equals(context.getResources().getString(R.string.current_location))) {
            updateSelectionClause = Forecast.IS_CURRENT_LOCATION + " LIKE ? ";
            updateSelectionArgs[0] = "1";
            currentCity = getCurrentCity(context);
            isCurrent = 1;
        } else {
            // The clause has two placeholders, so newTopCity is cut at its last ", " into exactly
            // city and state, even when the state is empty. The IS_CURRENT_LOCATION = 0 term keeps
            // the current location row out even if its city and state match.
            updateSelectionClause = Forecast.CITY + " LIKE ? AND "
                    + Forecast.STATE + " LIKE ? AND " + Forecast.IS_CURRENT_LOCATION + " = 0 ";
            // "Paris, TX" has its last ", " at index 5, giving city "Paris" and state "TX". With
            // "Washington, D.C., DC" the last separator wins, so the state is "DC". A string with
            // no ", " gives cut = -1, and substring then throws StringIndexOutOfBoundsException,
            // which nothing here catches.
            int cut = newTopCity.lastIndexOf(", ");
            updateSelectionArgs = new String[] {
                    newTopCity.substring(0, cut), newTopCity.substring(cut + 2)
            };
            currentCity = updateSelectionArgs[0];
        }
        try {
            // If this update throws, the exception is printed and the widget refresh still runs.
            // When no row ends up flagged, that refresh finds nothing and leaves the widget row as
            // it was.
            conRes.update(Forecast.CONTENT_URI, val,
                    updateSelectionClause, updateSelectionArgs);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        // Must follow the flag update, because the refresh reads the forecast JSON from the row
        // flagged current_top. The city name it stores comes from currentCity, not from that row.
        updateWidgetDbWithTopCity(context, currentCity, isCurrent);
    }

    /**
     * Get current city.
     * @param context The weather context.
     * @return Current city.
     */
    public static String getCurrentCity(Context context) {
        // Reads the city of the first row matching CURRENT_LOCATION_SELECTION, without its state.
        // Returns "" when there is no such row or the query returns null.
        String city = "";
        Cursor c = context.getContentResolver().query(Forecast.CONTENT_URI,
                new String[] {
                    Forecast.CITY
                },
                CURRENT_LOCATION_SELECTION, null, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            city = c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        if (isDebugLogging()) {
            Log.d(TAG, "Current city = " + city);
        }
        return city;
    }

    /**
     * Get the current "top city" e.g. the one to be displayed.
     * @param context
     * @return The currently displayed city.
     */
    public static String getTopCity(Context context) {
        // Returns the same two forms that updateTopCity accepts, the localized current-location
        // label or "city, state", so the result can be passed back unchanged. Returns "" when no
        // row is flagged.
        String city = "";
        Cursor c = context.getContentResolver().query(Forecast.CONTENT_URI,
                new String[] {
                        Forecast.CITY, Forecast.STATE, Forecast.IS_CURRENT_LOCATION
                },
                TOP_CITY_SELECTION, null, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            // Column 2 is is_current_location from the projection. For that row, the label
            // replaces the stored city name.
            if (c.getInt(2) == 1) {
                city = context.getResources().getString(R.string.current_location);
            } else {
                city = c.getString(0) + ", " + c.getString(1);
            }
        }
        if (c != null) {
            c.close();
        }
        if (isDebugLogging()) {
            Log.d(TAG, "Top city = " + city);
        }
        return city;
    }

    /**
     * Get the id of the current "top city" e.g. the one to be displayed.
     * @param context
     * @return The id of the currently displayed city, or 0 if there is none.
     */
    public static int getTopCityId(Context context) {
        // 0 means no flagged row. AUTOINCREMENT ids start at 1, so 0 never names a real row.
        int id = 0;
        Cursor c = context.getContentResolver().query(Forecast.CONTENT_URI,
                new String[] {
                    Forecast._ID
                },
                TOP_CITY_SELECTION, null, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            id = c.getInt(0);
        }
        if (c != null) {
            c.close();
        }
        if (isDebugLogging()) {
            Log.d(TAG, "Top city id = " + id);
        }
        return id;
    }

    /**
     * Get the city by its display order.
     * @param context
     * @return The city at position displayOrder.
     */
    public static String getCityByDisplayOrder(Context context, int displayOrder) {
        // Returns "city, state" of the first row whose display_order equals the argument, or ""
        // when none does. A current-location row comes back under its stored name, not under the
        // label that getTopCity uses for it.
        String city = "";
        Cursor c = context.getContentResolver().query(Forecast.CONTENT_URI,
                new String[] {
                        Forecast.CITY, Forecast.STATE
                },
                Forecast.DISPLAY_ORDER + "=" + displayOrder, null, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            city = c.getString(0) + ", " + c.getString(1);
        }
        if (c != null) {
            c.close();
        }
        if (isDebugLogging()) {
            Log.d(TAG, "city " + city + " at position " + displayOrder);
        }
        return city;
    }

    /**
     * Copies the flagged top row's parsed forecast into the widget table, treating that table as
     * holding one row: it updates the first row found, by _ID, or inserts one when the table is
     * empty. The temperatures, icon and phrase come from the JSON under the names of
     * AWWeatherModel.Key constants. The city and isCurrent values come from the caller, not from
     * the forecast row.
     */
    private static void updateWidgetDbWithTopCity(Context context, String city,
            int isCurrent) {
        if (isDebugLogging()) {
            Log.d(TAG, "updateWidgetDbWithTopCity");
        }
        Cursor curTop = null;
        try {
            ContentResolver conRes = context.getContentResolver();
            String selectionClauseTop = Forecast.CURRENT_TOP + " LIKE ? ";
            String[] selectionArgsTop = {
                "1"
            };
            String[] projectionTop = {
                    Forecast.FORECAST_JSON,
                    Forecast.CITY
            };
            curTop = conRes.query(Forecast.CONTENT_URI,
                    projectionTop, selectionClauseTop, selectionArgsTop, null);
            // Without a flagged row nothing is written, and the widget keeps its old values.
            if (curTop != null && curTop.moveToFirst()) {

                String json = curTop.getString(0);
                if (isDebugLogging()) {
                    Log.d(TAG, "New Widget City is " + curTop.getString(1));
                }
                // The JSONObject constructor throws JSONException on malformed text, and getString
                // throws on any missing key. Either aborts before the widget table is touched, and
                // the exception is only printed.
                JSONObject weatherObj = new JSONObject(json);
                ContentValues val = new ContentValues();
                val.put(Weather.Widget.CURRENT_TEMP,
                        weatherObj.getString(AWWeatherModel.Key.CURRENT_TEMP.name()));
                val.put(Weather.Widget.MAX_TEMP,
                        weatherObj.getString(AWWeatherModel.Key.MAX_TEMP.name()));
                val.put(Weather.Widget.MIN_TEMP,
                        weatherObj.getString(AWWeatherModel.Key.MIN_TEMP.name()));
                // Records when the widget row was rewritten, not when the forecast was fetched.
                val.put(Weather.Widget.LAST_UPDATE, System.currentTimeMillis());
                val.put(Weather.Widget.WEATHER_ICON,
                        weatherObj.getString(AWWeatherModel.Key.WEATHER_ICON.name()));
                val.put(Weather.Widget.WEATHER_PHRASE,
                        weatherObj.getString(AWWeatherModel.Key.WEATHER_TEXT.name()));
                // The unit preference is read at refresh time, so changing it later does not alter
                // this row until the next refresh.
                val.put(Weather.Widget.TEMP_UNIT, TemperatureUnit.getPositionByTempUnit(context,
                        Preferences.getTemperatureUnit(context)));
                val.put(Weather.Widget.CITY, city);
                val.put(Weather.Widget.IS_CURRENT, isCurrent);

                String[] projection = {
                    Widget._ID
                };
                Cursor cur = conRes.query(
                        Weather.Widget.CONTENT_URI, projection, null, null, null);
                // Any non-empty table, even one with several rows, takes the update path, which
                // rewrites only the first row returned.
                if (cur != null && cur.getCount() >= 1) {
                    if (isDebugLogging()) {
                        Log.d(TAG, "Widget DB is not empty, update.");
                    }
                    if (cur.moveToFirst()) {
                        String id = "" + cur.getInt(0);
                        if (isDebugLogging()) {
                            Log.d(TAG, "Old ID is " + id);
                        }

                        // The id is compared with LIKE as text. A number such as "3" contains no
                        // wildcard, so it matches only _ID 3.
                        String updateSelectionClause = Widget._ID + " LIKE ? ";
                        String[] updateSelectionArgs = new String[1];
                        updateSelectionArgs[0] = id;
                        conRes.update(Widget.CONTENT_URI, val,
                                updateSelectionClause,
                                updateSelectionArgs);
                    } else {
                        if (isErrorLogging()) {
                            Log.e(TAG, "cursor move to first failed");
                        }
                    }
                } else {
                    if (isDebugLogging()) {
                        Log.d(TAG, "Widget DB is empty, insert.");
                    }
                    conRes.insert(Weather.Widget.CONTENT_URI, val);
                }
                if (cur != null) {
                    cur.close();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // curTop is closed in finally, so it is released even when parsing or a provider call
            // throws.
            if (curTop != null) {
                curTop.close();
            }
        }
    }

    /**
     * Caches the current action bar color for the Activity status bar.
     * @param actionBarColor: The cached current action bar color.
     */
    public static void setActionBarColor(String actionBarColor) {
        // Stores a process-wide value without validation, so getActionBarColor returns exactly
        // what was last set here.
        mActionBarColor = actionBarColor;
    }

    /**
     * Get the cached action bar color to decide what color Activity status bar will use.
     * @return mActionBarColor: The cached current action bar color.
     */
    public static String getActionBarColor() {
        // Returns "" until setActionBarColor has been called in this process.
        return mActionBarColor;
    }

    /**
     * Determines if any location provider is available.
     * @return true if a location provider exisits, false otherwise
     */
    public static boolean anyLocationProviderEnabled(Context context) {
        // Only enabled providers are listed (getProviders(true)), and only GPS or network count. A
        // device whose sole enabled provider is some other one yields false. A missing
        // LocationManager also yields false.
        boolean anyLocationProviderAvailable = false;
        LocationManager locationManager =
                (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            if (isErrorLogging()) {
                Log.e(TAG, "Error. Location manager not found");
            }
        } else {
            List<String> providers = locationManager.getProviders(true);
            if (providers != null) {
                for (int i = 0; i < providers.size(); i++) {
                    String provider = providers.get(i);
                    // compareTo returning 0 is plain string equality with the provider constants.
                    // The loop stops at the first match.
                    if (provider != null && (provider.compareTo(LocationManager.GPS_PROVIDER) == 0
                            || provider.compareTo(LocationManager.NETWORK_PROVIDER) == 0)) {
                        anyLocationProviderAvailable = true;
                        if (isDebugLogging()) {
                            Log.d(TAG, "Found location provider " + provider);
                        }
                        break;
                    }
                }
            }
        }

        return anyLocationProviderAvailable;

    }

    /**
     * Created lazily by getCurrentLocation and kept for the life of this Weather object, so its
     * cached fix and in-progress flag survive between calls. stopAcquireLocation does nothing
     * while this is still null.
     */
    private LocationListenerImpl mLocationListener = null;

    /**
     * Returns a recent location if one is available; otherwise requests a location update
     * and returns null.
     * @param anyLocationProviderEnabled
     * @return Recent location, null otherwise.
     */
    public Location getCurrentLocation(Context context,
            boolean anyLocationProviderEnabled) {
        // Stops at the first fix no older than LAST_LOCATION_UPDATE_INTERVAL. It checks, in order,
        // the listener's last delivered fix, the best enabled fine provider's last known fix, then
        // the best enabled coarse provider's. If a coarse provider exists but has no fresh fix, it
        // starts a single update on it and returns null. The ACTION_LOCATION_UPDATE_AVAILABLE
        // broadcast later signals that a new call will find the fix in the cache.
        Location location = null;
        if (mLocationListener == null) {
            mLocationListener = new LocationListenerImpl(context);
        }

        location = mLocationListener.getCurrentLocation();

        // With the 900,000 ms interval, a cached fix 10 minutes old is returned as it is. One 16
        // minutes old (960,000 ms) falls through to the providers.
        if (location == null || isLastKnownLocationOld(location.getTime(),
                LAST_LOCATION_UPDATE_INTERVAL)) {

            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // When the caller reports no enabled provider, nothing is requested and null is
            // returned, even if a stale cached fix exists.
            if (!anyLocationProviderEnabled || locationManager == null) {
                location = null;
                if (isErrorLogging()) {
                    Log.e(TAG, "Failed to get location manager");
                }
            } else {

                // Passing true to getBestProvider considers only enabled providers. null means
                // none fits.
                String provider = locationManager.getBestProvider(getProviderCriteria(
                        Criteria.ACCURACY_FINE),
                        true);
                if (provider != null) {
                    location = locationManager.getLastKnownLocation(provider);
                    if (location == null || isLastKnownLocationOld(location.getTime(),
                            LAST_LOCATION_UPDATE_INTERVAL)) {
                        if (isInfoLogging()) {
                            Log.i(TAG, provider
                                    + " last known fine location not good, check coarse");
                        }
                        // Try coarse, then
                        provider = locationManager.getBestProvider(getProviderCriteria(
                                Criteria.ACCURACY_COARSE),
                                true);

                        if (provider == null) {
                            location = null;
                            if (isErrorLogging()) {
                                Log.e(TAG, "Failed to get coarse location provider.");
                            }
                        } else {
                            // The coarse provider may be the same one the fine lookup chose, in
                            // which case the same last known fix is checked again.
                            location = locationManager.getLastKnownLocation(provider);
                            if (location == null || isLastKnownLocationOld(location.getTime(),
                                    LAST_LOCATION_UPDATE_INTERVAL)) {
                                location = null;
                                if (isInfoLogging()) {
                                    Log.i(TAG, provider
                                            + " last known coarse location not good, request update");
                                }
                                // acquireLocation records this provider and starts a request only
                                // if none is already in progress.
                                mLocationListener.acquireLocation(provider);
                           } else {
                                if (isInfoLogging()) {
                                    Log.i(TAG, "Got the coarse location " + provider);
                                }
                            }
                        }

                    } else {
                        if (isInfoLogging()) {
                            Log.i(TAG, "Got the fine location " + provider);
                        }
                    }
                } else {
                    // With no fine provider the method returns null at once. The coarse fallback,
                    // and any update request, is reached only when a fine provider exists but its
                    // fix is missing or stale.
                    location = null;
                    if (isErrorLogging()) {
                        Log.e(TAG, "Failed to get fine location provider");
                    }
                }
            }
        } else {
            if (isInfoLogging()) {
                // mProvider is the last provider passed to acquireLocation, or null if none has
                // been passed yet.
                Log.i(TAG, "Saved location from " + mLocationListener.mProvider);
            }
        }
        return location;
    }

    /**
     * Turns current-location use off in order: the preference, the cache, pending location
     * updates, then the forecast row. The widget row flagged is_current is deleted only when the
     * forecast delete removed at least one row.
     */
    public void removeCurrentLocation(Context ctx) {
        //Disable current location location update notifications
        Preferences.setUseCurrentLocation(ctx, false);
        //Remove the current location cache
        Preferences.removeCurrentLocationCache(ctx);
        //Stop any location updates in progress.
        stopAcquireLocation(ctx);
        //Delete current location forecast.
        int rowsDeleted = ctx.getContentResolver().delete(Forecast.CONTENT_URI,
                CURRENT_LOCATION_SELECTION, null);

        if (rowsDeleted > 0) {
            //Delete current location widget.
            ctx.getContentResolver().delete(Widget.CONTENT_URI,
                    Widget.IS_CURRENT + " = 1", null);
        }
    }

    /**
     * Only the accuracy differs between the fine and coarse lookups. Both ask for low power with
     * cost allowed and no altitude or bearing.
     */
    private Criteria getProviderCriteria(int precision) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(precision);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    /**
     * Method to stop requesting location updates
     * @param context
     */
    public void stopAcquireLocation(Context context) {
        //Remove any location updates
        if (mLocationListener != null) {
            // cleanup clears the in-progress flag and the cached fix, so the next
            // getCurrentLocation falls back to the providers' last known fixes. removeUpdates
            // cancels a pending single update, so onLocationChanged will not refill the cache.
            // When no LocationManager is found, neither step happens.
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                mLocationListener.cleanup();
                locationManager.removeUpdates(mLocationListener);
                if (isInfoLogging()) {
                    Log.i(TAG, "unsubscribe from updates of " + mLocationListener.mProvider);
                }
            } else {
                if (isInfoLogging()) {
                    Log.i(TAG, "unable to unsubscribe");
                }
            }
        }
   }

    private boolean isLastKnownLocationOld(long locationTime, long interval) {
        long now = System.currentTimeMillis();
        boolean old = false;

        // The comparison is strictly greater than, so a fix exactly 900,000 ms old is still fresh.
        // A timestamp in the future makes the difference negative and also counts as fresh.
        if ((now - locationTime) > interval) {
            old = true;
            if (isInfoLogging()) {
                Log.i(TAG, "Last known location is old.");
            }
        }
        return old;
    }

    /**
     * This class implements a {@link LocationListener} that is responsible for acquiring the
     * geographical location of the device.
     */
    public class LocationListenerImpl implements LocationListener {

        /**
         * Set by acquireLocation and cleared by onLocationChanged or cleanup. While it is set,
         * further acquireLocation calls request nothing.
         */
        boolean mIsLocationBeingAcquired;
        /**
         * The last provider name passed to acquireLocation, recorded even when no request starts.
         * It is used only in log messages.
         */
        String mProvider;
        /**
         * The latest fix delivered to onLocationChanged, cleared by cleanup. getCurrentLocation
         * checks it before asking any provider.
         */
        Location mLocation;
        private Context mContext = null;

        public LocationListenerImpl(Context context) {
            // Kept for the LocationManager lookup in acquireLocation and for the broadcasts this
            // listener sends.
            mContext = context;
        }
        /**
         * Gets the current location.
         *
         * @return current location
         */
        public Location getCurrentLocation() {
            return mLocation;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (isInfoLogging()) {
                Log.i(TAG, "Location Changed");
            }
            // Called on the looper passed to requestSingleUpdate. Clearing the flag lets a later
            // stale check start a new request. The broadcast tells receivers that a fix is now
            // cached.
            mIsLocationBeingAcquired = false;
            mLocation = location;
            Intent intent = new Intent(Intents.ACTION_LOCATION_UPDATE_AVAILABLE);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (isDebugLogging()) {
                Log.d(TAG, "onProviderDisabled " + provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (isDebugLogging()) {
                Log.d(TAG, "onProviderEnabled " + provider);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (isDebugLogging()) {
                Log.d(TAG, "onStatusChanged " + provider + status);
            }
        }

        /**
         * Start requesting location from location provider.
         *
         * @param provider   Location provider name
         */
        public void acquireLocation(String provider) {
            // mProvider is overwritten before the duplicate check, so a refused call still changes
            // the name shown in later logs.
            mProvider = provider;
            if (mIsLocationBeingAcquired) {
                if (isInfoLogging()) {
                    Log.i(TAG, "Acquire Location already started");
                }
            } else {
                LocationManager locationManager =
                        (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                if (!locationManager.isProviderEnabled(provider)) {
                    if (isErrorLogging()) {
                        Log.e(TAG, "Acquire Location no provider available");
                    }
                } else {
                    if (provider != null) {
                        if (isInfoLogging()) {
                            Log.i(TAG, "Acquire Location from provider " + provider);
                        }
                        // The flag is set before the request, so a fix delivered at once on the
                        // MyLooper thread clears it.
                        mIsLocationBeingAcquired = true;
                        Looper looper = MyLooper.singleton();
                        // requestSingleUpdate delivers at most one fix and then stops on its own.
                        // stopAcquireLocation can cancel one that is still pending.
                        locationManager.requestSingleUpdate(provider, this, looper);
                        // Sent only after a request has actually been made; the disabled-provider
                        // and duplicate paths send nothing.
                        Intent intent = new Intent(Intents.ACTION_START_LOCATION_REQUEST_TIMER);
                        mContext.sendBroadcast(intent);
                    }
                }
            }
        }

        /**
         * Does not unregister from the LocationManager; stopAcquireLocation pairs this call with
         * removeUpdates.
         */
        public void cleanup() {
            mIsLocationBeingAcquired = false;
            mLocation = null;
        }
    }

    public interface Settings {
        /**
         * Identifies the forecasts to be updated.
         */
        public static final int UPDATE_CURRENT = 0x00000001;
        public static final int UPDATE_TOP = 0x00000002;
        /**
         * UPDATE_ALL_CITY equals UPDATE_CURRENT | UPDATE_TOP (0x1 | 0x2 = 0x3), so a bitwise test
         * against either flag succeeds for it.
         */
        public static final int UPDATE_ALL_CITY = 0x00000003;

        public static final boolean FORCE_UPDATE = true;
        public static final boolean REGULAR_UPDATE = false;
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
    }

    public static final class Minute {
        public static final String COUNTRY_CODE_US = "US";

        public static final boolean GET_LOCATION = true;
        public static final boolean NO_LOCATION_NEEDED = false;

        /** no rain/snow/icing/mix **/
        public static final int DRY = 0;
        /**
         * The IS_ values 1 to 4 and the WILL_ values 5 to 8 list rain, snow, ice and mix in the
         * same order. Each WILL_ value is therefore its IS_ value plus 4; for example, IS_SNOWING
         * is 2 and WILL_SNOW is 6.
         */
        public static final int IS_RAINING = 1;
        public static final int IS_SNOWING = 2;
        public static final int IS_ICE = 3;
        public static final int IS_MIX = 4;
        public static final int WILL_RAIN = 5;
        public static final int WILL_SNOW = 6;
        public static final int WILL_ICE = 7;
        public static final int WILL_MIX = 8;
    }

    /**
     * Add the location forecast for the current location to the Weather app by requesting
     * a current location forecast update if there is none yet.
     *
     * @param context
     * @return 0 if a current location forecast exists, 1 if an update was requested
     */
    public static int addCurrentLocationForecast(Context context) {
        int status = 0;
        // Only checks whether a row exists. The broadcast asks for an update asynchronously, so a
        // return of 1 means a request was sent, not that a forecast exists yet.
        long forecastId = Weather.getCurrentLocationForecastId(context.getContentResolver());
        if (forecastId > 0) {
            status = 0; // Indicate there is a current location forecast
        } else {
            Intent intent = new Intent(Intents.ACTION_UPDATE_CURRENT_LOCATION_FORECAST);
            context.sendBroadcast(intent);
            status = 1;
        }
        return status;
    }

    /**
     * Returns the ID of the forecast for the current location or 0 if there is no forecast for the
     * current location.
     *
     * @param cr
     * @return the forecast ID or 0 if there isn't one
     */
    public static long getCurrentLocationForecastId(ContentResolver cr) {
        // The id stays 0 when no row matches, the resolver returns null, or the query throws. Any
        // exception is logged and not propagated.
        long id = 0;

        String[] proj = {
                Forecast._ID
        };
        Cursor c = null;
        try {
            c = cr.query(Forecast.CONTENT_URI,
                    proj,
                    CURRENT_LOCATION_SELECTION,
                    null,
                    null);
            if (c != null && c.moveToFirst() && c.getCount() != 0) {
                id = c.getLong(0);
            }
        } catch (Exception e) {
            if (isErrorLogging()) {
                Log.e(Weather.TAG, "Unable to find current location forecast", e);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }
}
