/*
 * Fills the weather area of the widget's RemoteViews from the first row of the cursor returned by
 * Utils.getWeatherInfo. initialize reads the temperatures, icon code, city, unit flag, current
 * flag and minutecast string, converts to Celsius when the row asks, then shows either the
 * no-location views or the middle weather views. In the middle view, a minutecast type on a
 * current-location row replaces the temperature and city text with minutecast text and a
 * minutecast icon or animation. Otherwise the icon code stored in mWeatherIcon picks a style
 * through getWeatherStyle. The static state in Cc3Builder decides whether an animated layout or a
 * still icon is shown, and whether the high/low texts and wing buttons are set.
 */
package com.motorola.commandcenter3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.commandcenter3.weather.Weather;

public class Cc3WeatherInitializer
{

    private Context mContext;
    /**
     * Icon code read from the cursor in initialize and read later by getWeatherStyle, so
     * getWeatherAnim and getWeatherIcon only reflect the row read by the latest initialize call.
     */
    private int mWeatherIcon;

    public static final String TAG = "Cc3WeatherInitializer";

    public Cc3WeatherInitializer(Context context)
    {
        // The application context is kept rather than the one passed in, so this object holds no
        // reference to the caller's context.
        mContext = context.getApplicationContext();
    }

    public void initialize(RemoteViews remoteViews)
    {
        // In the closed turbo and closed mod states the method returns before touching any view,
        // so the RemoteViews keep whatever they already held, including their click intents.
        if ((Cc3Builder.mCurrentState == Cc3Builder.Cc3WidgetState.CLOSED_TURBO)
                || (Cc3Builder.mCurrentState == Cc3Builder.Cc3WidgetState.CLOSED_MOD))
        {
            return;
        }

        // Determine weather text to use
        String city = "";
        // INVALID_TEMP marks missing data. Every later branch tests currentTempInt against it to
        // choose between the weather views and the empty ones.
        int currentTempInt = Constants.INVALID_TEMP;
        int lowTempInt = Constants.INVALID_TEMP;
        int highTempInt = Constants.INVALID_TEMP;
        // Reset on every call, so a failed or empty read does not reuse the icon code from an
        // earlier call.
        mWeatherIcon = Constants.INVALID_TEMP;
        boolean celsius = false;
        String minCast = null;
        int minCastType = 0;
        boolean is_current = false;
        String minCastMinutes = "";
        int stillIcon;

        // The cursor is closed in the finally block whether or not a row was read or a column
        // lookup threw.
        Cursor cur = Utils.getWeatherInfo(mContext);
        try
        {
            if (cur != null && cur.moveToFirst())
            {
                try
                {
                    // If a column is missing, getColumnIndexOrThrow throws
                    // IllegalArgumentException and the reads stop there. Values read before it are
                    // kept and the rest keep their defaults. For example, a missing "icon" column
                    // leaves the three temperatures set but the icon INVALID_TEMP, city "" and
                    // celsius false.
                    currentTempInt = cur.getInt(cur
                            .getColumnIndexOrThrow("current_temp"));
                    lowTempInt = cur.getInt(cur.getColumnIndexOrThrow("min_temp"));
                    highTempInt = cur.getInt(cur.getColumnIndexOrThrow("max_temp"));
                    mWeatherIcon = cur.getInt(cur
                            .getColumnIndexOrThrow("icon"));
                    city = cur.getString(cur.getColumnIndexOrThrow("city"));

                    // 1 for celsius, 0 for fahrenheit
                    celsius = cur.getInt(cur.getColumnIndexOrThrow("temp_unit")) == 1;

                    // 1 for true, 0 for false
                    is_current = cur.getInt(cur.getColumnIndexOrThrow("is_current")) == 1;

                    minCast = cur.getString(cur
                            .getColumnIndexOrThrow("min_cast"));
                }
                catch (IllegalArgumentException e)
                {
                    if (Utils.dLogging())
                        Utils.dLog(TAG, "cursor column Index invalid:" + e);
                }
            }
        }
        finally
        {
            if (cur != null)
                cur.close();
        }

        // Conversion runs only when a current temperature was read. Low and high go through
        // Weather.toCelsius in the same step, so all three are shown in the same unit.
        if (celsius && (currentTempInt != Constants.INVALID_TEMP))
        {
            currentTempInt = Weather.toCelsius(currentTempInt);
            lowTempInt = Weather.toCelsius(lowTempInt);
            highTempInt = Weather.toCelsius(highTempInt);
        }

        // Characters before the first comma are kept as minutes text. Every character after it
        // overwrites the type with that single digit, so only the last one counts. For example
        // "12,3" gives minutes "12" and type 3. A non-digit after the comma throws
        // NumberFormatException.
        if (minCast != null)
        {
            boolean passedComma = false;
            for (int i = 0; i < minCast.length(); i++)
            {
                if (!passedComma)
                {
                    if (minCast.charAt(i) != ',')
                        minCastMinutes += minCast.charAt(i);
                    else
                        passedComma = true;
                }
                else
                {
                    minCastType = Integer.valueOf(String.valueOf(minCast.charAt(i)));
                }
            }
        }

        // With no valid current temperature, the no-location views replace the middle weather
        // views. The weather_box click intent and the open-widget handling below still run.
        if (currentTempInt == Constants.INVALID_TEMP)
        {
            setNoLocationVisibility(remoteViews, View.VISIBLE);
            setMiddleWeatherVisibility(remoteViews, View.GONE);
        }
        else
        {
            setNoLocationVisibility(remoteViews, View.GONE);
            setMiddleWeatherVisibility(remoteViews, View.VISIBLE);
            int weatherAnim;
            // The minutecast text replaces the city label and blanks the temperature text. A type
            // of 0 means no minutecast or no comma was found.
            if ((minCastType != 0) && (minCast != null) && is_current)
            {
                remoteViews.setTextViewText(R.id.weather, "");
                city = getMinCastText(minCastMinutes,
                        minCastType);
                weatherAnim = getMinCastAnim(minCastType);
                stillIcon = getMinCastIcon(minCastType);
            }
            else
            {
                String currentTemp = String.format(mContext.getString(R.string.temperature_degrees),
                        currentTempInt);
                remoteViews.setTextViewText(R.id.weather, " | " + currentTemp);
                weatherAnim = getWeatherAnim();
                stillIcon = getWeatherIcon();
            }
            remoteViews.setTextViewText(R.id.city_text, city);
            // Only the OPEN and CLOSED states inflate an animation layout. The container is
            // emptied first so that repeated calls do not stack one layout on another. Any other
            // state reaching this point gets the still icon instead.
            if ((Cc3Builder.mCurrentState == Cc3Builder.Cc3WidgetState.OPEN)
                    || (Cc3Builder.mCurrentState == Cc3Builder.Cc3WidgetState.CLOSED))
            {
                remoteViews.setViewVisibility(R.id.weather_icon, View.GONE);
                remoteViews.removeAllViews(R.id.weather_anim_container);
                remoteViews.addView(R.id.weather_anim_container, new RemoteViews(
                        mContext.getPackageName(), weatherAnim));
                remoteViews.setViewVisibility(R.id.weather_anim_container, View.VISIBLE);
            }
            else
            {
                remoteViews.removeAllViews(R.id.weather_anim_container);
                remoteViews.setViewVisibility(R.id.weather_anim_container, View.GONE);
                remoteViews.setViewVisibility(R.id.weather_icon, View.VISIBLE);
                remoteViews.setImageViewResource(R.id.weather_icon, stillIcon);
            }
        }
        // Set on both the valid and the no-data paths, so the weather box stays clickable even
        // when no location is shown.
        remoteViews.setOnClickPendingIntent(R.id.weather_box, Utils.getWeatherIntent(mContext));

        // High/low texts and the wing buttons are only set while Cc3Builder reports the widget
        // open. With no current temperature, both texts show the empty_weather string.
        if (Cc3Builder.isWidgetOpen())
        {
            if (currentTempInt == Constants.INVALID_TEMP)
            {
                String empty = mContext.getString(R.string.empty_weather);
                remoteViews.setTextViewText(R.id.high_text, empty);
                remoteViews.setTextViewText(R.id.low_text, empty);
                setHiLowVisibility(remoteViews, View.VISIBLE);
            }
            else
            {
                // initialize High/Low
                initializeHighLow(remoteViews, highTempInt, lowTempInt);

            }
            // initialize weather intent
            PendingIntent wIntent = Utils.getWeatherIntent(mContext);
            remoteViews.setOnClickPendingIntent(R.id.weather_wing_info, wIntent);

            // setting intent for weather settings btn
            PendingIntent settingsintent = Utils.getWeatherSettingsIntent(mContext);
            remoteViews.setOnClickPendingIntent(R.id.weather_wing_settings, settingsintent);
        }
    }

    /**
     * Swaps the values when they arrive reversed, so high_text always shows the larger one. For
     * example, high 50 and low 60 put the formatted 60 in high_text and 50 in low_text.
     */
    private void initializeHighLow(RemoteViews remoteViews, int highTempInt, int lowTempInt)
    {
        setHiLowVisibility(remoteViews, View.VISIBLE);
        String highTemp = String.format(mContext.getString(R.string.temperature_degrees), highTempInt);
        String lowTemp = String.format(mContext.getString(R.string.temperature_degrees), lowTempInt);
        if (highTempInt < lowTempInt)
        {
            remoteViews.setTextViewText(R.id.high_text, lowTemp);
            remoteViews.setTextViewText(R.id.low_text, highTemp);
        }
        else
        {
            remoteViews.setTextViewText(R.id.high_text, highTemp);
            remoteViews.setTextViewText(R.id.low_text, lowTemp);
        }
    }

    /**
     * Besides setting visibility, this also empties the animation container, so hiding the middle
     * views drops any inflated animation layout.
     */
    private void setMiddleWeatherVisibility(RemoteViews remoteViews, int visibility)
    {
        remoteViews.setViewVisibility(R.id.weather, visibility);
        remoteViews.setViewVisibility(R.id.weather_icon, visibility);
        remoteViews.removeAllViews(R.id.weather_anim_container);
        remoteViews.setViewVisibility(R.id.weather_anim_container, visibility);
        remoteViews.setViewVisibility(R.id.city_text, visibility);
    }

    private void setHiLowVisibility(RemoteViews remoteViews, int visibility)
    {
        remoteViews.setViewVisibility(R.id.high_text, visibility);
        remoteViews.setViewVisibility(R.id.low_text, visibility);
    }

    private void setNoLocationVisibility(RemoteViews remoteViews, int visibility)
    {
        remoteViews.setViewVisibility(R.id.cc3_no_location, visibility);
        remoteViews.setViewVisibility(R.id.cc3_no_location_icon, visibility);
    }

    private int getWeatherAnim() {
        // Reads mWeatherIcon through getWeatherStyle, so it must run after initialize has set that
        // field.
        return getWeatherStyle().animation_resource_id;
    }

    private int getWeatherIcon() {
        return getWeatherStyle().still_frame_resource_id;
    }// Get minutecast text to display

    /**
     * Types 1 to 4 use the "for" string and 5 to 8 use the "in" string. Any other type returns
     * "-".
     */
    private String getMinCastText(String mincastTime, int minCastType) {
        // A type in neither range keeps this "-" default.
        String mincastText = "-";
        Resources resources = mContext.getResources();
        if(minCastType>=Weather.Minute.IS_RAINING && minCastType<=Weather.Minute.IS_MIX)
        {
            mincastText = String.format(
                    resources.getString(R.string.cc2_minute_cast_for),
                    mincastTime);
        }
        else if(minCastType>=Weather.Minute.WILL_RAIN && minCastType<=Weather.Minute.WILL_MIX)
        {
            if(Utils.dLogging())Utils.dLog(TAG, "setting minutecast text");
            mincastText = String.format(
                    resources.getString(R.string.cc2_minute_cast_in),
                    mincastTime);
        }
        return mincastText;
    }
    /**
     * Types n and n+4 share the same icon. Values outside 1 to 8 fall back to the rain icon.
     */
    private int getMinCastIcon(int minCastType)
    {
        // The rain drawable is the starting value, so a type with no case, including 0, yields
        // rain.
        int minCastAnim = R.drawable.ic_minutecast_rain_13;

        switch (minCastType)
        {
            case Weather.Minute.IS_RAINING:
            case Weather.Minute.WILL_RAIN:
                // rain 13
                minCastAnim = R.drawable.ic_minutecast_rain_13;
                break;
            case Weather.Minute.IS_SNOWING:
            case Weather.Minute.WILL_SNOW:
                // snow 17
                minCastAnim = R.drawable.ic_minutecast_snow_17;
                break;
            case Weather.Minute.IS_ICE:
            case Weather.Minute.WILL_ICE:
                // ice 17
                minCastAnim = R.drawable.ic_minutecast_ice_17;
                break;
            case Weather.Minute.IS_MIX:
            case Weather.Minute.WILL_MIX:
                // rain/snow mix 18
                minCastAnim = R.drawable.ic_minutecast_rain_snow_18;
                break;
            // no default
        }
        return minCastAnim;
    }
    /**
     * Uses the same type pairs as getMinCastIcon. Values outside 1 to 8 fall back to the rain
     * layout.
     */
    private int getMinCastAnim(int minCastType) {

        // The rain layout is the starting value, so a type with no matching case yields the rain
        // animation.
        int minCastAnim = R.layout.weather_anim_layout_mc_rain;

        switch(minCastType)
        {
            case Weather.Minute.IS_RAINING:
            case Weather.Minute.WILL_RAIN:
                //rain 13
                minCastAnim = R.layout.weather_anim_layout_mc_rain;
                break;
            case Weather.Minute.IS_SNOWING:
            case Weather.Minute.WILL_SNOW:
                //snow 17
                minCastAnim = R.layout.weather_anim_layout_mc_snow;
                break;
            case Weather.Minute.IS_ICE:
            case Weather.Minute.WILL_ICE:
                //ice 17
                minCastAnim = R.layout.weather_anim_layout_mc_ice;
                break;
            case Weather.Minute.IS_MIX:
            case Weather.Minute.WILL_MIX:
                //rain/snow mix 18
                minCastAnim = R.layout.weather_anim_layout_mc_mix;
                break;
            //no default
        }
        return minCastAnim;
    }

    /**
     * Groups the stored icon codes into style-array indices. For example, codes 6, 7, 8 and 38 all
     * give CLOUDY. Unlisted codes such as 9, 10, 27, 28, 30 and 31 fall to the SUNNY default, and
     * so does INVALID_TEMP when it matches no case.
     */
    private Constants.WidgetWeatherStyle getWeatherStyle()
    {
        Constants.WidgetWeatherStyle style;
        if (Utils.dLogging())
            Utils.dLog(TAG, "weather icon from db: " + mWeatherIcon);

        switch (mWeatherIcon)
        {
            case 1:
            case 2:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SUNNY];
                break;
            case 3:
            case 4:
            case 5:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.PARTLY_CLOUDY];
                break;
            case 6:
            case 7:
            case 8:
            case 38:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.CLOUDY];
                break;
            case 11:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.FOG];
                break;
            case 12:
            case 18:
            case 39:
            case 40:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.RAIN];
                break;
            case 13:
            case 14:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.PARTLY_SUNNY_W_RAIN];
                break;
            case 15:
            case 42:
                // thunderstorm
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.THUNDERSTORMS];
                break;
            case 16:
            case 17:
            case 41:
                // thunderstorms with sunshine
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.TSTORMS_WITH_SUN];
                break;
            case 19:
            case 20:
            case 21:
            case 43:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SNOW_FLURRIES];
                break;
            case 22:
            case 23:
            case 44:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SNOW];
                break;
            case 24:
            case 25:
            case 26:
            case 29:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SLEET];
                break;
            case 32:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.WINDY];
                break;
            case 33:
            case 34:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.CLEAR_NIGHT];
                break;
            case 35:
            case 36:
            case 37:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.PARTLY_CLOUDY_NIGHT];
                break;
            default:
                style = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SUNNY];
        }
        return style;
    }
}
