/*
 * Fetches weather and location data from the AccuWeather REST API and copies chosen fields of each
 * JSON response into model objects, each backed by a JSONObject from obj().
 * getAwWeatherFromLocation resolves a geocode to a location key with getLocationFromGeocode, which
 * stores the location in the weather model. getAwWeather then fills the same JSONObject with
 * current conditions, the radar link, today's range, the multi-day forecast and the hourly
 * forecast, in that order. Each helper writes its own keys, so one that fails leaves the keys
 * written before it in place. Most failures are caught and printed and come back as null, empty or
 * false; getMinuteCast lets parse errors reach its caller.
 */
package com.motorola.commandcenter3.weather.client;

import android.text.format.DateFormat;
import android.util.Log;

import com.motorola.commandcenter3.weather.Weather;
import com.motorola.commandcenter3.weather.provider.AWWeatherModel;
import com.motorola.commandcenter3.weather.provider.DayWeatherModel;
import com.motorola.commandcenter3.weather.provider.HourWeatherModel;
import com.motorola.commandcenter3.weather.provider.LocationModel;
import com.motorola.commandcenter3.weather.provider.MinuteCastModel;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWClient {
    /**
     * Root of every request URL; each method appends an endpoint path and query parameters,
     * including the key and usually the default locale's language code.
     */
    private static final String BASE_URL = "https://api.accuweather.com";
    private static final String WEATHER_APP_TAG = "WeatherApp";
    /**
     * Accuweather API key
     */
    private static final String AW_API_KEY = "YOUR_ACCUWEATHER_API_KEY";
    /**
     * Names the sub-object of Temperature and RealFeelTemperature that getCurrentWeather reads;
     * forecast temperatures are read without it and carry their own Unit, which is stored beside
     * each value.
     */
    private static final String TEMP_SCALE = "Imperial";
    /**
     * Added to the minute cast, radar and current-conditions links; it starts with "?", while day
     * and hour links get the same partner parameter joined with "&".
     */
    private static final String LINK_APPENDER = "?partner=motorolawidget";

    /**
      * Looks up the location for the given geocode and fetches its weather.
      * Returns null if no location could be resolved.
      */
    public AWWeatherModel getAwWeatherFromLocation(String curGeoCode) {
        // Created here so getLocationFromGeocode can write ARRAY_LOCATION into its JSONObject
        // before getAwWeather adds the weather keys to the same model.
        AWWeatherModel awWeather = new AWWeatherModel();
        String cityCode = "";

        try {
            // A null return means the location model was incomplete. An empty code means no
            // response arrived, or parsing it failed.
            if ((cityCode = getLocationFromGeocode(curGeoCode, awWeather.obj())) == null) {
                return null;
            } else if (cityCode != null && cityCode.isEmpty()) {
                return null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The model already holds the location, so the location is kept in the result;
        // getAwWeather may still return null if the forecasts are rejected.
        return getAwWeather(cityCode, awWeather);
    }

    /**
     * Fetches current conditions, radar link and daily and hourly forecasts for a location code.
     * Returns null if the forecasts or the resulting model are not valid.
     */
    public AWWeatherModel getAwWeather(String locationCode, AWWeatherModel awWeather) {
        // A null argument gives a fresh model that holds no location data.
        if (awWeather == null) {
            awWeather = new AWWeatherModel();
        }

        try {
            // These two calls return nothing, so their failures count only through
            // awWeather.isValid() below.
            getCurrentWeather(locationCode, awWeather.obj());
            getRadarLink(locationCode, awWeather.obj());
            // Fills today's minimum, maximum and precipitation keys; its boolean result is
            // ignored, unlike the multi-day call below.
            addDayWeather(locationCode, Weather.ONE_DAY, awWeather.obj());

            boolean isValidForecastWeather = addDayWeather(locationCode, Weather.FIVE_DAY, awWeather.obj());
            boolean isValidHourlyforecastWeather = addHourWeather(locationCode, awWeather.obj());

            // Any one of three checks rejects the whole model: a failed multi-day fetch, a failed
            // hourly fetch, or a model that fails isValid(). For example, four valid days, one
            // invalid day and twelve valid hours still give null.
            if (!isValidForecastWeather || !isValidHourlyforecastWeather ||
                    !awWeather.isValid()) {
                awWeather = null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return awWeather;
    }

    /**
     * Requests the minute cast for a location code and copies its fields into a MinuteCastModel; a
     * null code or a null response gives null. Nothing here is caught: a missing field raises
     * JSONException, and a missing Summary object or Summaries array raises NullPointerException
     * to the caller.
     */
    public MinuteCastModel getMinuteCast(String locationCode)
            throws UnsupportedEncodingException, JSONException {
        /*
            Getting minutecast from accuweather.
        */
        if (locationCode != null) {
            String urlForMinuteCast = BASE_URL + "/forecasts/v1/minute.json?q="
                    + locationCode + "&" + "apikey=" + AW_API_KEY;

            // The key is masked as *** before the URL is logged; the response below is logged as
            // received.
            if (Weather.isDebugLogging()) {
                Log.d(WEATHER_APP_TAG,
                        "MinuteCast URL : " + urlForMinuteCast.replace(AW_API_KEY, "***"));
            }

            String minuteCastResponse = Weather.processGetRequest(urlForMinuteCast);

            if (Weather.isDebugLogging()) {
                Log.d(WEATHER_APP_TAG, "MinuteCast: " + minuteCastResponse);
            }

            // A null body skips parsing, and the method falls through to return null.
            if (minuteCastResponse != null) {
                JSONObject minuteCastObj = new JSONObject(minuteCastResponse);
                JSONObject summary = minuteCastObj.optJSONObject("Summary");
                // Only the first entry of Summaries is read, and any later entries are ignored.
                // Summary gives the overall phrase and type, while this entry gives the minute
                // range and the current type.
                JSONObject summaries = minuteCastObj.optJSONArray("Summaries").optJSONObject(0);

                String phrase = summary.getString("Phrase");
                String type = summary.getString("Type");
                int typeId = summary.getInt("TypeId");
                int startMinute = summaries.getInt("StartMinute");
                int endMinute = summaries.getInt("EndMinute");
                int countMinute = summaries.getInt("CountMinute");
                String minuteText = summaries.getString("MinuteText");
                String currentType = summaries.getString("Type");
                // getString turns a numeric TypeId into its text form, so CURRENT_TYPE_ID holds a
                // string while TYPE_ID above holds an int.
                String currentTypeId = summaries.getString("TypeId");
                // Both the Link and MobileLink values get the partner parameter appended.
                String minuteCastLink = minuteCastObj.getString("Link") + LINK_APPENDER;
                String minuteCastMobileLink = minuteCastObj.getString("MobileLink") + LINK_APPENDER;

                // The model's obj() is filled in place, and the model itself is returned.
                MinuteCastModel minuteCastModel = new MinuteCastModel();

                JSONObject minuteCast = minuteCastModel.obj();

                minuteCast.put(MinuteCastModel.Minute_Cast_Key.PHRASE.name(), phrase);
                minuteCast.put(MinuteCastModel.Minute_Cast_Key.TYPE.name(), type);
                minuteCast.put(MinuteCastModel.Minute_Cast_Key.TYPE_ID.name(), typeId);
                minuteCast.put(MinuteCastModel.Minute_Cast_Key.START_MINUTE.name()
                        , startMinute);
                minuteCast.put(MinuteCastModel.Minute_Cast_Key.END_MINUTE.name()
                        , endMinute);
                minuteCast.put(MinuteCastModel.Minute_Cast_Key.COUNT_MINUTE.name()
                        , countMinute);
                minuteCast.put(MinuteCastModel.Minute_Cast_Key.MINUTE_TEXT.name()
                        , minuteText);
                minuteCast.put(MinuteCastModel.Minute_Cast_Key.CURRENT_TYPE.name()
                        , currentType);
                minuteCast.put(MinuteCastModel.Minute_Cast_Key.CURRENT_TYPE_ID.name()
                        , currentTypeId);
                minuteCast.put(MinuteCastModel.Minute_Cast_Key.TEXT_LINK.name(),
                        minuteCastLink);
                minuteCast.put(MinuteCastModel.Minute_Cast_Key.TEXT_MOBILE_LINK.name()
                        , minuteCastMobileLink);
                return minuteCastModel;
            }
        }
      // Reached for a null code or a null response.
      return null;
    }

    /**
     * Extract AccuWeather RadarLink for the Current location, requires an extra server call.
     */
    private void getRadarLink(String locationCode, JSONObject awWeatherObj) {
        try {
            // Calls the radsat 1024x1024 imagery endpoint only to read its MobileLink; no image
            // data is used.
            String urlforDetailedWeather = BASE_URL +
                    "/imagery/v1/maps/radsat/1024x1024/" + locationCode + "?apikey="
                    + AW_API_KEY + "&language=" + Locale.getDefault().getLanguage();
            if (Weather.isDebugLogging()) {
                Log.d(WEATHER_APP_TAG, "URL : " + urlforDetailedWeather.replace(AW_API_KEY, "***"));
            }

            String contentDetailedStr = Weather.processGetRequest(urlforDetailedWeather);

            // A null or empty response, or a missing MobileLink (which throws and is printed),
            // leaves RADAR_LINK unset in the model.
            if (contentDetailedStr != null && !contentDetailedStr.isEmpty()) {
                JSONObject radarObj = new JSONObject(contentDetailedStr);
                String awLink = radarObj.getString("MobileLink");
                awLink += LINK_APPENDER;
                awWeatherObj.put(AWWeatherModel.Key.RADAR_LINK.name(), awLink);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a geocode to "city,stateId" text using the same geoposition search as
     * getLocationFromGeocode. Unlike the other requests, this one does not log its URL.
     */
    public String getCity(String curGeoCode) {
         try {
             String urlforDetailedWeather = BASE_URL
                    + "/locations/v1/cities/geoposition/search.json?"
                    + "q=" + curGeoCode + "&" + "apikey=" + AW_API_KEY + "&language="
                    + Locale.getDefault().getLanguage();

             String contentDetailedStr = Weather.processGetRequest(urlforDetailedWeather);
             if (contentDetailedStr != null && !contentDetailedStr.isEmpty()) {
                 JSONObject detailedJsonObj = new JSONObject(contentDetailedStr);

                 // getString throws when the field is absent, so the EnglishName fallback only
                 // covers a LocalizedName that is present but empty.
                 String cityName = detailedJsonObj.getString("LocalizedName");

                 if (cityName == null || cityName.isEmpty()) {
                     cityName = detailedJsonObj.getString("EnglishName");
                 }

                 // optJSONObject returns null for a missing AdministrativeArea, and the getString
                 // call on it then throws NullPointerException, which is caught below and gives
                 // null.
                 String stateId = detailedJsonObj.optJSONObject("AdministrativeArea").
                         getString("ID");

                 if (cityName != null && !cityName.isEmpty() && stateId != null
                         && !stateId.isEmpty()) {

                     // For example, LocalizedName "Springfield" with state ID "IL" gives
                     // "Springfield,IL".
                     return cityName + "," + stateId;
                 }
            } else {
                // "" is returned only when the request gives no body. A body that parses but lacks
                // a usable name or state ends at null below.
                return "";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
      * Function to populate location code for current location from accuweather
      */
    public String getLocationFromGeocode(String curGeoCode, JSONObject awWeatherJSONObject) {
        String cityCode = "";

        try {
            // Same geoposition search as getCity, but this one is logged and the response is read
            // in full.
            String urlStr = BASE_URL
                    + "/locations/v1/cities/geoposition/search.json?"
                    + "q=" + curGeoCode + "&" + "apikey=" + AW_API_KEY + "&language="
                    + Locale.getDefault().getLanguage();

            if (Weather.isDebugLogging()) {
                Log.d(WEATHER_APP_TAG, "URL : " + urlStr.replace(AW_API_KEY, "***"));
            }

            String contentStr = Weather.processGetRequest(urlStr);
            // A null or empty response skips the parse and returns the initial empty code.
            if (contentStr != null && !contentStr.isEmpty()) {
                JSONObject jsonObj = new JSONObject(contentStr);

                // cityCode is assigned only once the location is stored. If a field fails, the
                // method returns the empty code.
                String key = jsonObj.getString("Key");
                String postalCode = jsonObj.getString("PrimaryPostalCode");

                String cityName = jsonObj.getString("LocalizedName");
                if (cityName == null || cityName.isEmpty()) {
                    cityName = jsonObj.getString("EnglishName");
                }

                String stateId = jsonObj.optJSONObject("AdministrativeArea"). 
                    getString("ID");

                String stateName = jsonObj.optJSONObject("AdministrativeArea").
                    getString("LocalizedName");

                String countryId = jsonObj.optJSONObject("Country").
                    getString("ID");

                String countryName = jsonObj.optJSONObject("Country").
                    getString("LocalizedName");

                // The location is built in full before it is validated, so a rejected location
                // never reaches the weather JSONObject.
                LocationModel locationObj = new LocationModel();
                JSONObject locationJsonObj = locationObj.obj();

                locationJsonObj.put(LocationModel.Location_Key.TEXT_CITY.name(),
                        cityName);
                locationJsonObj.put(LocationModel.Location_Key.TEXT_LOCATION_CODE.name(),
                        key);
                locationJsonObj.put(LocationModel.Location_Key.TEXT_STATE_ID.name(),
                        stateId);
                locationJsonObj.put(LocationModel.Location_Key.TEXT_STATE.name(),
                        stateName);
                locationJsonObj.put(LocationModel.Location_Key.TEXT_COUNTRY_ID.name(),
                        countryId);
                locationJsonObj.put(LocationModel.Location_Key.TEXT_COUNTRY.name(),
                        countryName);
                locationJsonObj.put(LocationModel.Location_Key.TEXT_POSTAL_CODE.name(),
                        postalCode);

                // Only a valid location is written into the caller's model; an invalid one leaves
                // that model untouched.
                if (locationObj.isValid())  {
                    awWeatherJSONObject.put(AWWeatherModel.Key.ARRAY_LOCATION.name(),
                        locationJsonObj);
                    cityCode = key;
                } else {
                  return null;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Holds the location key on success, and "" when no response arrived or a field failed.
        return cityCode;
    }

    /**
     * This function gets the weather data for currentconditions/v1/<loc_code>.json
     */
    public void getCurrentWeather(String cityCode, JSONObject awWeatherJsonObject) {
        try {
            // details=true is sent only here and in the one-day forecast request. The response is
            // an array, and only its first element is read.
            String urlStr = BASE_URL
                    + "/currentconditions/v1/" + cityCode + ".json?apikey="
                    + AW_API_KEY + "&language=" + Locale.getDefault().getLanguage()
                    + "&details=true";

            if (Weather.isDebugLogging()) {
                Log.d(WEATHER_APP_TAG, "URL : " + urlStr.replace(AW_API_KEY, "***"));
            }

            String contentStr = Weather.processGetRequest(urlStr);
            if (contentStr != null && !contentStr.isEmpty()) {
                JSONArray currentWeatherJsonArray = new JSONArray(contentStr);
                JSONObject currentWeatherJsonObj = currentWeatherJsonArray.optJSONObject(0);

                // getInt drops the fraction of a reading, so a Value of 72.9 is stored as 72. Keys
                // are written one at a time, so a field that throws leaves the keys before it set
                // and the rest absent.
                awWeatherJsonObject.put(AWWeatherModel.Key.CURRENT_TEMP.name(), 
                        currentWeatherJsonObj.optJSONObject("Temperature").optJSONObject(TEMP_SCALE)
                        .getInt("Value"));

                awWeatherJsonObject.put(AWWeatherModel.Key.REALFEEL_TEMP.name(),
                        currentWeatherJsonObj.optJSONObject("RealFeelTemperature").
                        optJSONObject(TEMP_SCALE).getInt("Value"));

                awWeatherJsonObject.put(AWWeatherModel.Key.WEATHER_TEXT.name(),
                        currentWeatherJsonObj.getString("WeatherText"));

                awWeatherJsonObject.put(AWWeatherModel.Key.WEATHER_ICON.name(),
                        currentWeatherJsonObj.getInt("WeatherIcon"));

                // LINK_APPENDER adds the partner query parameter to the stored link.
                String awLink = currentWeatherJsonObj.getString("MobileLink");
                awLink += LINK_APPENDER;
                awWeatherJsonObject.put(AWWeatherModel.Key.LINK.name(), awLink);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This function gets the daily forecast from forecasts/v1/daily/<days>/<loc_code>.
     * Returns false if no response was received or a day's data is not valid.
     */
    public boolean addDayWeather(String cityCode, String window, JSONObject awWeatherJsonObject) {
        try {
            // To get extra info like precip probability
            boolean needsDetails = false;
            if (window.equals(Weather.ONE_DAY)) {
               needsDetails = true; 
            }
            // window is joined straight to cityCode with no separator, so the window value itself
            // must end the path segment before the code.
            String urlforDailyWeather =
                    BASE_URL + "/forecasts/v1/daily/" + window + cityCode + "?"
                            + "apikey=" + AW_API_KEY + "&language="
                            + Locale.getDefault().getLanguage() + "&" + "details="
                            + needsDetails;

            if (Weather.isDebugLogging()) {
                Log.d(WEATHER_APP_TAG, "URL : " + urlforDailyWeather.replace(AW_API_KEY, "***"));
            }

            String contentStr = Weather.processGetRequest(urlforDailyWeather);

            if (contentStr != null && !contentStr.isEmpty()) {
                JSONObject rootObj = new JSONObject(contentStr);
                JSONArray daysWeatherlist = rootObj.getJSONArray("DailyForecasts");

                // The one-day branch writes flat keys from the first forecast entry and returns
                // true without a validity check. The multi-day branch builds one DayWeatherModel
                // per entry.
                if (window.equals(Weather.ONE_DAY)) {
                    // Minimum and Maximum each store their Unit beside the value, so a consumer
                    // can tell which scale the forecast used.
                    JSONObject tempObj = daysWeatherlist.optJSONObject(0).optJSONObject("Temperature");
                    awWeatherJsonObject.put(AWWeatherModel.Key.MIN_TEMP.name(),
                            tempObj.getJSONObject("Minimum").getInt("Value"));
                    awWeatherJsonObject.put(AWWeatherModel.Key.MIN_TEMP_UNIT.name(),
                    tempObj.getJSONObject("Minimum").getString("Unit"));

                    awWeatherJsonObject.put(AWWeatherModel.Key.MAX_TEMP.name(),
                            tempObj.getJSONObject("Maximum").getInt("Value"));
                    awWeatherJsonObject.put(AWWeatherModel.Key.MAX_TEMP_UNIT.name(),
                        tempObj.getJSONObject("Maximum").getString("Unit"));

                    // Precip probability
                    JSONObject dayObj = daysWeatherlist.optJSONObject(0).optJSONObject("Day");
                    JSONObject nightObj = daysWeatherlist.optJSONObject(0).optJSONObject("Night");

                    // The day and night chances are stored separately, each as an int.
                    awWeatherJsonObject.put(AWWeatherModel.Key.DAY_PERCENT_PRECIPITATION.name(),
                        dayObj.getInt("PrecipitationProbability"));
                    awWeatherJsonObject.put(AWWeatherModel.Key.NIGHT_PERCENT_PRECIPITATION.name(),
                        nightObj.getInt("PrecipitationProbability"));

                    return true;
                } else {
                    // Built locally and stored only after every day passes, so a failed day never
                    // leaves a partial array in the model.
                    JSONArray dayforecastArray = new JSONArray();

                    // Takes as many days as the response holds; the count follows window, not a
                    // number fixed here.
                    for (int d = 0; d < daysWeatherlist.length(); d++) {
                        DayWeatherModel dayForecastobj = new DayWeatherModel();
                        JSONObject dayWeatherJsonobject = dayForecastobj.obj();
                        JSONObject obj = daysWeatherlist.optJSONObject(d);
                        Calendar cal = Calendar.getInstance();

                        // SimpleDateFormat.parse reads only as much text as the pattern covers and
                        // ignores anything after it, such as a UTC offset. So "T07:00:00-05:00" is
                        // read as 07:00 in the device's time zone.
                        String dateStr = obj.getString("Date");
                        String pattern = "yyyy-MM-dd'T'HH:mm:ss";

                        SimpleDateFormat dateformat = new SimpleDateFormat(pattern);
                        cal.setTime(dateformat.parse(dateStr));
                        // Stores the short weekday name in the default locale, the day of the
                        // month as a number, and the short month name, for example "Mon" and "Jun"
                        // in English.
                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.DAY.name(), cal
                                .getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                                        Locale.getDefault()));
                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.DATE.name(), cal
                                .get(Calendar.DATE));
                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.MONTH.name(), cal
                                .getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale
                                        .getDefault()));
                        String awLink = obj.getString("MobileLink");
                        awLink += "&partner=motorolawidget";
                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.LINK.name(), awLink);

                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.LOW_TEMP.name(),
                                obj.getJSONObject("Temperature").getJSONObject("Minimum")
                                        .getInt("Value"));
                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.LOW_TEMP_UNIT.name(),
                            obj.getJSONObject("Temperature").getJSONObject("Minimum")
                                        .getString("Unit"));

                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.HIGH_TEMP.name(),
                                obj.getJSONObject("Temperature").getJSONObject("Maximum")
                                        .getInt("Value"));
                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.HIGH_TEMP_UNIT.name(),
                            obj.getJSONObject("Temperature").getJSONObject("Maximum")
                                        .getString("Unit"));

                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.DAY_ICON.name(), obj
                                .getJSONObject("Day").getInt("Icon"));
                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.DAY_PHRASE.name(), obj
                                .getJSONObject("Day").getString("IconPhrase"));

                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.NIGHT_ICON.name(),
                                obj.getJSONObject("Night").getInt("Icon"));
                        dayWeatherJsonobject.put(DayWeatherModel.Day_Key.NIGHT_PHRASE.name(),
                                obj.getJSONObject("Night").getString("IconPhrase"));

                        // One invalid day returns false at once and discards the days already
                        // collected; getAwWeather then returns null.
                        if (dayForecastobj.isValid()) {
                            dayforecastArray.put(dayWeatherJsonobject);
                        } else {
                          // Bad data and hence making the whole weather data bad.
                          return false;
                        }
                    }
                    // Replaces any earlier ARRAY_DAYS_WEATHER value in the model.
                    awWeatherJsonObject.put(AWWeatherModel.Key.ARRAY_DAYS_WEATHER.name(),
                            dayforecastArray);
                    return true;
                }
            }
            // Reached when the response is null or empty.
            return false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Extract 12 hour forecast data from Accuweather.
     * Returns false if no response was received or an hour's data is not valid.
     */
    public boolean addHourWeather(String cityCode, JSONObject awWeatherJsonObject) {
        try {
            // Collected locally and stored only once every hour is valid.
            JSONArray hourforecastArray = new JSONArray();
            // Always requests the 12-hour window; the loop below takes as many entries as the
            // array holds.
            String urlforHourlyWeather = BASE_URL
                    + "/forecasts/v1/hourly/12hour/" + cityCode + "?"
                    + "apikey=" + AW_API_KEY + "&language=" + Locale.getDefault().getLanguage();

            if (Weather.isDebugLogging()) {
                Log.d(WEATHER_APP_TAG,
                        "URL : " + urlforHourlyWeather.replace(AW_API_KEY, "***"));
            }

            String contentStr = Weather.processGetRequest(urlforHourlyWeather);

            if (contentStr != null && !contentStr.isEmpty()) {
                JSONArray hourlyWeatherlist =
                        new JSONArray(contentStr);
                // Each hour is an object at the top level of the response array, unlike the daily
                // response, which wraps its days in DailyForecasts.
                for (int i = 0; i < hourlyWeatherlist.length(); i++) {
                    HourWeatherModel hourForecastObj = new HourWeatherModel();
                    JSONObject hourJsonObj = hourForecastObj.obj();
                    JSONObject obj = hourlyWeatherlist.
                            optJSONObject(i);
                    Calendar cal = Calendar.getInstance();
                    String dateStr = obj.getString("DateTime");
                    String pattern = "yyyy-MM-dd'T'HH:mm:ss";

                    // set minutes to be 0, so parsed string not have minutes like e.g. 12:20 AM
                    SimpleDateFormat dateformat = new SimpleDateFormat(pattern);
                    // Parsed the same way as the daily dates: any offset after the seconds is
                    // ignored, and the time is read in the device's time zone.
                    cal.setTime(dateformat.parse(dateStr));
                    cal.set(Calendar.MINUTE, 0);
                    // now get 12-hr format string without the AM/PM marker
                    pattern = "hmm";
                    // For a US English locale the skeleton "hmm" gives "h:mm a", so after the
                    // marker is stripped below, 13:00 formats as "1:00". Other locales may give
                    // other patterns.
                    String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                            pattern);

                    // remove "a" if exists
                    bestPattern = bestPattern.replaceAll("a", "").trim();
                    SimpleDateFormat formatter = new SimpleDateFormat(bestPattern);
                    String hour_format12 = formatter.format(cal.getTime());
                    hourJsonObj.put(HourWeatherModel.Hour_Key.HOUR_FORMAT_12.name(),
                            hour_format12);
                    // now get 24-hr format string, like 13:00, 16:00
                    pattern = "kmm";
                    bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                            pattern);
                    // The same hour-rounded time is formatted with the locale's 24-hour pattern,
                    // for example 13:00.
                    formatter = new SimpleDateFormat(bestPattern);
                    String hour_format24 = formatter.format(cal.getTime());

                    hourJsonObj.put(HourWeatherModel.Hour_Key.HOUR_FORMAT_24.name(),
                            hour_format24);
                    String awLink = obj.getString("MobileLink");
                    awLink += "&partner=motorolawidget";
                    hourJsonObj.put(HourWeatherModel.Hour_Key.LINK.name(),
                            awLink);
                    hourJsonObj.put(HourWeatherModel.Hour_Key.ICON.name(),
                            obj.getInt("WeatherIcon"));
                    hourJsonObj.put(HourWeatherModel.Hour_Key.PHRASE.name(),
                            obj.getString("IconPhrase"));
                    hourJsonObj.put(HourWeatherModel.Hour_Key.TEMP.name(),
                            obj.getJSONObject("Temperature").getInt("Value"));

                    // One invalid hour returns false and drops the whole hourly array;
                    // getAwWeather then returns null.
                    if (hourForecastObj.isValid()) {
                        hourforecastArray.put(hourJsonObj);
                    } else {
                    // Bad data and hence making the whole weather data bad.
                    return false;
                 }
                }
                awWeatherJsonObject.put(AWWeatherModel.Key.ARRAY_HOURS_WEATHER.name(),
                    hourforecastArray);
                return true;
            }
            // Reached when the response is null or empty.
            return false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Searches accuweather for the locations matching a postal code.
     * Returns null if no response was received.
     */
    public List<LocationModel> getCities(String postalCode) {

        // Starts empty, so a response holding an empty array returns an empty list, distinct from
        // the null returned when no response arrives.
        List<LocationModel> locationList = new ArrayList<>();

        try {
            String urlStr = BASE_URL
                    + "/locations/v1/search?" + "q=" + postalCode + "&"
                    + "apikey=" + AW_API_KEY + "&language=" + Locale.getDefault().getLanguage();

            if (Weather.isDebugLogging()) {
                Log.d(WEATHER_APP_TAG, "URL : " + urlStr.replace(AW_API_KEY, "***"));
            }

            String response = Weather.processGetRequest(urlStr);

            if (response != null && !response.isEmpty()) {
                // Search results arrive as a top-level array with one entry per matching location,
                // and the list keeps their order.
                JSONArray locationArray = new JSONArray(response);

                for (int i = 0; i < locationArray.length(); i++) {
                    // getString throws for an absent field; the catch below then returns the list
                    // holding only the entries added before the failing one.
                    String cityCode = locationArray.optJSONObject(i).getString("Key");

                    String cityName = locationArray.optJSONObject(i)
                            .getString("LocalizedName");

                    if (cityName == null || cityName.isEmpty()) {
                        cityName = locationArray.optJSONObject(i).getString("EnglishName");
                    }

                    String stateId = locationArray.optJSONObject(i).
                            optJSONObject("AdministrativeArea").getString("ID");

                    String stateName = locationArray.optJSONObject(i)
                            .optJSONObject("AdministrativeArea").getString("LocalizedName");

                    // As with the city name, these English fallbacks cover only localized state
                    // and country names that are present but empty.
                    if (stateName == null || stateName.isEmpty()) {
                        stateName = locationArray.optJSONObject(i)
                                .optJSONObject("AdministrativeArea").getString("EnglishName");
                    }

                    String countryId = locationArray.optJSONObject(i).optJSONObject("Country").
                        getString("ID");

                    String countryName = locationArray.optJSONObject(i).
                        optJSONObject("Country").getString("LocalizedName");

                    if (countryName == null || countryName.isEmpty()) {
                        countryName = locationArray.optJSONObject(i).
                            optJSONObject("Country").getString("EnglishName");
                    }

                    LocationModel locationObj = new LocationModel();
                    JSONObject locationJsonObj = locationObj.obj();

                    locationJsonObj.put(LocationModel.Location_Key.TEXT_CITY.name(),
                            cityName);
                    locationJsonObj.put(LocationModel.Location_Key.TEXT_LOCATION_CODE.name(),
                            cityCode);
                    locationJsonObj.put(LocationModel.Location_Key.TEXT_STATE_ID.name(),
                            stateId);
                    locationJsonObj.put(LocationModel.Location_Key.TEXT_STATE.name(),
                            stateName);
                    locationJsonObj.put(LocationModel.Location_Key.TEXT_COUNTRY_ID.name(),
                            countryId);
                    locationJsonObj.put(LocationModel.Location_Key.TEXT_COUNTRY.name(),
                            countryName);
                    // The postal code stored is the query string passed in, not a value from the
                    // response, so every entry carries the same code.
                    locationJsonObj.put(LocationModel.Location_Key.TEXT_POSTAL_CODE.name(),
                            postalCode);

                    // Entries are added without an isValid() check, unlike in
                    // getLocationFromGeocode.
                    locationList.add(locationObj);
                }
            } else {
                // null signals that no response arrived, distinct from an empty list of matches.
                locationList = null;
            }
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return locationList;
    }
}
