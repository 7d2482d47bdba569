/*
 * Holds the app-wide constants shared by the widget providers, services and builders: intent
 * actions and extras, widget type codes, shared-preference keys, accent colors, mod battery
 * extras, weather icon ids and the weather style table. Accent colors are kept as small int
 * indices 0 to 11. ACCENT_COLOR_HEX_MAP turns a hex string into that index,
 * PHYSICAL_ACCENT_COLOR_MAP turns a physical finish name into it, and METRICS_ACCENT_COLOR_MAP
 * turns the index into a metrics label. Each list and map is filled once, in an instance
 * initializer of an anonymous subclass, when the class loads, and nothing here changes it
 * afterwards.
 */
package com.motorola.commandcenter3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constants {
    // actions
    public static final String ACTION_CHANGE_COLOR    = "com.motorola.commandcenter3.action.CHANGE_COLOR";
    public static final String ACTION_WING_CLICKED    = "com.motorola.commandcenter3.action.WING_CLICKED";
    public static final String ACTION_REFRESH_WIDGET = "com.motorola.commandcenter3.action.REFRESH_WIDGET";
    public static final String ACTION_CLEAR_TURBO    = "com.motorola.commandcenter3.action.CLEAR_TURBO";
    /**
     * RowProvider sets ACTION_ON_UPDATE and ACTION_ON_ENABLED on the WidgetService start intent,
     * and RowBase resets the row label state to WAIT when it receives ACTION_ON_UPDATE.
     */
    public static final String ACTION_ON_UPDATE       = "com.motorola.commandcenter3.action.ACTION_ON_UPDATE";
    public static final String ACTION_ON_ENABLED      = "com.motorola.commandcenter3.action.ACTION_ON_ENABLED";
    public static final String ACTION_TAG             = "action";
    public static final String EXTRA_ACCENT_COLOR     = "com.motorola.commandcenter3.extra.ACCENT_COLOR";

    // widget types
    public static final int TYPE_INVALID           = -1;
    /**
     * RowProvider passes TYPE_ROW to Utils.setWidgetType when the row widget is enabled;
     * TYPE_INVALID (-1) lies outside the valid codes.
     */
    public static final int TYPE_COMMANDCENTER     = 1;
    public static final int TYPE_ROW               = 2;
    public static final int TYPE_VIBE              = 3;
    /**
     * Lists the three valid type codes in ascending order and leaves out TYPE_INVALID, so a
     * contains() check tells a real type from -1 or any other stray value.
     */
    public static final List<Integer> WIDGET_TYPES = new ArrayList<Integer>() {{
        add(TYPE_COMMANDCENTER);
        add(TYPE_ROW);
        add(TYPE_VIBE);
    }};

    public static final int APP_WIDGET_MIN_UPDATE_INTERVAL_MS = 200;
    public static final int WING_ANIM_LENGTH       = 500;

    // Haptics
    public static final long VIBRATE_OPEN_WIDGET   = 67;
    public static final long VIBRATE_CLOSE_WIDGET  = 67;
    public static final long TRANSITION_HUM_40     = 67;
    public static final long TRANSITION_CLICK_60   = 60;
    public static final long RAMP_UP_SHORT_SMOOTH_1    = 110;
    public static final long RAMP_UP_MEDIUM_SMOOTH_2   = 85;
    public static final long RAMP_UP_MEDIUM_SHARP_2    = 91;
    public static final long RAMP_DOWN             = 115;

    // widget states
    public static final int METRIC_OPENED = 1;
    public static final int METRIC_CLOSED = 0;

    // shared preferences file and keys
    public static final String SHARED_PREF_NAME          = "CmdCenterPrefs";
    /**
     * These are keys within the CmdCenterPrefs file. Each key string must stay as it is, because
     * renaming one leaves the value already stored under the old key unreachable on installed
     * devices.
     */
    public static final String PREF_ACCENT_COLOR         = "accentColor";
    public static final String PREF_IS_AFX_UNIT          = "isAfxUnit";
    public static final String PREF_AFX_ACCENT_COLOR     = "afxColor";
    public static final String PREF_AFX_READ             = "afxRead";
    public static final String PREF_LAST_OPEN_TIMESTAMP  = "lastOpenTimeStamp";
    public static final String PREF_WIDGET_OPEN_DURATION = "openDuration";
    public static final String PREF_WIDGET_TRANSITS      = "widgetTransits";
    public static final String PREF_LAST_WIDGET_STATE    = "lastWidgetState";
    public static final String PREF_ACCENT_COLOR_CHANGES = "accentColorChanges";
    public static final String PREF_WIDGET_TYPE          = "widgetType";

    // accent colors
    public static final int AQUA          = 0;
    /**
     * Accent indices run from 0 to 11 with no gaps, and each pairs with the same-named *_HEX
     * string below. The three accent maps repeat these numbers as literals rather than naming the
     * constants, so changing an index here also means changing the maps.
     */
    public static final int CHAMPAGNE     = 1;
    public static final int LEMONLIME     = 2;
    public static final int PINK          = 3;
    public static final int RED           = 4;
    public static final int ROYALBLUE     = 5;
    public static final int TANGERINE     = 6;
    public static final int VIOLET        = 7;
    public static final int GREEN         = 8;
    public static final int TURQUOISE     = 9;
    public static final int FLAME         = 10;
    public static final int WHITECHALK    = 11;

    // accent hex colors
    public static final String AQUA_HEX          = "#56c9ff";
    /**
     * Hex strings are lowercase with a leading '#'. That is a form Color.parseColor accepts, and
     * it is the exact key form in ACCENT_COLOR_HEX_MAP, whose lookup is case-sensitive: "#56C9FF"
     * would not match AQUA_HEX.
     */
    public static final String CHAMPAGNE_HEX     = "#eddcac";
    public static final String LEMONLIME_HEX     = "#dded02";
    public static final String PINK_HEX          = "#ff6192";
    public static final String RED_HEX           = "#f7073e";
    public static final String ROYALBLUE_HEX     = "#0d71ea";
    public static final String TANGERINE_HEX     = "#ff8700";
    public static final String VIOLET_HEX        = "#de1cce";
    public static final String GREEN_HEX         = "#00e000";
    public static final String TURQUOISE_HEX     = "#1eb4be";
    public static final String FLAME_HEX         = "#dd3900";
    public static final String WHITECHALK_HEX    = "#f7f7f7";

    // mod API values
    public static final String EXTRA_PLUGGED_RAW        = "plugged_raw";
    public static final String EXTRA_CHARGE_RATE        = "charge_rate";
    public static final String EXTRA_MOD_LEVEL          = "mod_level";
    public static final String EXTRA_MOD_STATUS         = "mod_status";
    public static final int    EXTRA_CHARGE_RATE_NONE   = 0;
    public static final int    EXTRA_CHARGE_RATE_TURBO  = 3;
    public static final int    BATTERY_PLUGGED_MOD      = 8;

    // weather intent string
    public static final String WEATHER_ACTION           = "com.motorola.weather.action.START_WEATHER_APPLICATION";

    // static maps
    public static final Map<String, Integer> ACCENT_COLOR_HEX_MAP = new HashMap<String, Integer>(){{
        // Keys are the *_HEX constants, so an entry is found only when the caller passes the
        // identical lowercase string. For example, "#ff8700" gives 6, the same as TANGERINE.
        put(AQUA_HEX, 0);
        put(CHAMPAGNE_HEX, 1);
        put(LEMONLIME_HEX, 2);
        put(PINK_HEX, 3);
        put(RED_HEX, 4);
        put(ROYALBLUE_HEX, 5);
        put(TANGERINE_HEX, 6);
        put(VIOLET_HEX, 7);
        put(GREEN_HEX, 8);
        put(TURQUOISE_HEX, 9);
        put(FLAME_HEX, 10);
        put(WHITECHALK_HEX, 11);
    }};

    /**
     * Maps a physical finish name, written in upper case with spaces, to an accent index. Lookups
     * are exact and case-sensitive, so "Metallic Red" finds nothing and get() returns null.
     */
    public static final Map<String, Integer> PHYSICAL_ACCENT_COLOR_MAP = new HashMap<String, Integer>(){{
        put("METALLIC ROYAL BLUE", 5);
        put("METALLIC CHAMPAGNE", 1);
        // METRICS ORANGE is not spelled this way: METALLIC ORANGE has no same-named accent and
        // maps to 6, TANGERINE.
        put("METALLIC ORANGE", 6);
        put("METALLIC RED", 4);
        put("METALLIC PINK", 3);
        put("METALLIC VIOLET", 7);
        put("METALLIC LEMON LIME", 2);
        // The three neutral finishes, dark gray, silver and black, all fall back to index 0, AQUA.
        // No finish maps to any index from 8 through 11.
        put("METALLIC DARK GRAY", 0);
        put("METALLIC SILVER", 0);
        put("METALLIC BLACK", 0);
    }};

    /**
     * Goes the other way, from index to the lowercase label used for metrics, and covers all
     * twelve indices. The entries are written out of numeric order, but a HashMap keeps no order,
     * so only the key-value pairs matter.
     */
    public static final Map<Integer, String> METRICS_ACCENT_COLOR_MAP = new HashMap<Integer, String>(){{
        put(0, "aqua");
        put(1, "champagne");
        put(10, "flame");
        put(8, "green");
        put(2, "lemon_lime");
        put(3, "pink");
        put(4, "red");
        put(5, "royal_blue");
        put(6, "tangerine");
        put(9, "turquoise");
        put(7, "violet");
        put(11, "white_chalk");
    }};

    // static weather icon ids
    public static int CLOUDY              = 0;
    /**
     * Icon ids 0 to 13 double as positions in CC2_WEATHER_STYLES_ARRAY: CLOUDY (0) selects the
     * cloudy entry and PARTLY_CLOUDY_NIGHT (13) the last of the fourteen.
     */
    public static int FOG                 = 1;
    public static int PARTLY_CLOUDY       = 2;
    public static int PARTLY_SUNNY_W_RAIN = 3;
    public static int RAIN                = 4;
    public static int SLEET               = 5;
    public static int SNOW                = 6;
    public static int SNOW_FLURRIES       = 7;
    public static int SUNNY               = 8;
    public static int THUNDERSTORMS       = 9;
    public static int TSTORMS_WITH_SUN    = 10;
    public static int WINDY               = 11;
    public static int CLEAR_NIGHT         = 12;
    public static int PARTLY_CLOUDY_NIGHT = 13;

    // row weather
    public static int INVALID_TEMP        = -999;

    /**
     * Groups one weather condition's label with its animation layout and its still-frame drawable.
     * The fields and constructor are package-private, so only classes in this package can build or
     * read a style. In CC2_WEATHER_STYLES_ARRAY, index is the icon id plus one: SUNNY (8) sits at
     * position 8 with index 9. The snow and snow_flurries entries share the same layout and
     * drawable.
     */
    public static class WidgetWeatherStyle {
        int index;
        String text_name;
        int animation_resource_id;
        int still_frame_resource_id;

        /**
         * Stores the arguments as given, with no range or resource checks.
         */
        WidgetWeatherStyle(
                int i,
                String text_name,
                int animation_resource_id,
                int still_frame_resource_id) {

            this.index = i;
            this.text_name = text_name;
            this.animation_resource_id = animation_resource_id;
            this.still_frame_resource_id = still_frame_resource_id;
        }
    }

    // all weather styles, in the order of the weather icon ids above
    public static final WidgetWeatherStyle CC2_WEATHER_STYLES_ARRAY[] = {
            new WidgetWeatherStyle(1,  "cloudy", R.layout.weather_anim_layout_cloudy,
                    R.drawable.ic_weather_cloudy_17),
            new WidgetWeatherStyle(2,  "fog", R.layout.weather_anim_layout_fog,
                    R.drawable.ic_weather_fog_20),
            new WidgetWeatherStyle(3,  "partly_cloudy", R.layout.weather_anim_layout_partly_sunny,
                    R.drawable.ic_weather_partly_sunny_17),
            new WidgetWeatherStyle(4,  "partly_sunny_w_rain", R.layout.weather_anim_layout_partly_sunny_rain,
                    R.drawable.ic_weather_partly_sunny_rain_13),
            new WidgetWeatherStyle(5,  "rain", R.layout.weather_anim_layout_rain,
                    R.drawable.ic_weather_rain_10),
            new WidgetWeatherStyle(6,  "sleet", R.layout.weather_anim_layout_sleet,
                    R.drawable.ic_weather_sleet_17),
            new WidgetWeatherStyle(7,  "snow", R.layout.weather_anim_layout_snow_flurries,
                    R.drawable.ic_weather_snow_flurries_14),
            new WidgetWeatherStyle(8,  "snow_flurries", R.layout.weather_anim_layout_snow_flurries,
                    R.drawable.ic_weather_snow_flurries_14),
            new WidgetWeatherStyle(9,  "sunny", R.layout.weather_anim_layout_sunny,
                    R.drawable.ic_weather_sunny_20),
            new WidgetWeatherStyle(10, "thunderstorms", R.layout.weather_anim_layout_thunderstorms,
                    R.drawable.ic_weather_thunderstorms_15),
            new WidgetWeatherStyle(11, "tstorms_with_sun", R.layout.weather_anim_layout_partly_sunny_thunderstorms,
                    R.drawable.ic_weather_partly_sunny_thunderstorms_13),
            new WidgetWeatherStyle(12, "windy", R.layout.weather_anim_layout_windy,
                    R.drawable.ic_weather_windy_20),
            new WidgetWeatherStyle(13, "night_clear", R.layout.weather_anim_layout_clear_night,
                    R.drawable.ic_weather_clear_night_20),
            new WidgetWeatherStyle(14, "night_partly_cloudy", R.layout.weather_anim_layout_cloudy_night,
                    R.drawable.ic_weather_cloudy_night_13)
    };
}
