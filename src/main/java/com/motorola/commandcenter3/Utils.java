/*
 * Static helpers shared across the command center. They cover debug logging gated by build type,
 * PendingIntents for the battery, weather, clock and calendar screens (null when no activity
 * resolves), IntentFilter setup, and provider queries for weather and calendar events. They also
 * keep counters and settings in the private "CmdCenterPrefs" SharedPreferences file. readAfx reads
 * the personalization provider once and seeds "isAfxUnit", "afxColor" and "accentColor", which
 * getAccentColor, getStrAccentColor and isAfxAccentColor later read. recordWidgetTransits reads
 * Cc3Builder's static state to count open and close transitions and add up open time,
 * getCurrentWidgetOpenDuration adds any open span still running, and clearDailyPrefs resets these
 * counters.
 */
package com.motorola.commandcenter3;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.commandcenter3.weather.Weather;
import com.motorola.commandcenter3.weather.settings.WeatherSettingsActivity;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

/**
 * Utilities class that may be used by more than one file
 * Note: these utilities are for command center, only.
 * Not generic utilities.
 */
public class Utils {

    public static final String TAG = "CmdCenterUtils";
    public static final String SUPER_TAG = "CmdCenter";

    /**
     * Computed once at class load; true for any build type other than "user", such as "userdebug"
     * or "eng".
     */
    public static final boolean LOG_DEBUG = !"user".equals(Build.TYPE);

    // Digital personalization provider constants
    private static final Uri DIGPERS_ISAFX_URI = Uri.parse(
            "content://com.motorola.digitalpersonalization.dpprovider/personalizedinfo");
    /**
     * Queried by readAfx only after the personalized flag from DIGPERS_ISAFX_URI read as 1; its
     * accent_color string is mapped through Constants.PHYSICAL_ACCENT_COLOR_MAP.
     */
    private static final Uri DIGPERS_ACCENT_URI = Uri.parse(
            "content://com.motorola.digitalpersonalization.dpprovider/physicalpropertiesinfo");
    private static final String DIGPERS_ISAFX_COL = "is_personalized";
    private static final String DIGPERS_ACCENT_COLOR_COL = "accent_color";
    private static String mPersAccentColor = null;

    /**
     * return true if we're not in a user build
     */
    public static boolean dLogging() {
        // Callers test this before building log strings, so the string concatenation is skipped on
        // user builds.
        return LOG_DEBUG;
    }

    /**
     * debug logging, always includes "CmdCenter" as the super tag
     */
    public static void dLog(String tag, String msg) {
        // All messages go out under SUPER_TAG with the caller's tag as a prefix:
        // dLog("RowWidgetUpdater", "x") logs "- RowWidgetUpdater: x" under "CmdCenter".
        Log.d(Utils.SUPER_TAG, "- " + tag + ": " + msg);
    }

    /**
     * checks if an intent is valid in the current system
     */
    public static boolean isIntentValid(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
        // startActivity could launch for this intent; one match is enough for true.
        List<ResolveInfo> list = context.getApplicationContext()
                        .getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !list.isEmpty();
    }

    /**
     * Returns current screen status.
     * Returns true if screen is awake, returns false if not.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Get an Update intent to start the WidgetService
     */
    public static Intent getWidgetUpdateIntent() {
        // The explicit component means only WidgetService in com.motorola.commandcenter3 receives
        // this intent, whatever other apps declare for the action.
        Intent intent = new Intent("com.motorola.commandcenter3.action.REFRESH_WIDGET");
        intent.setComponent(new ComponentName("com.motorola.commandcenter3",
                "com.motorola.commandcenter3.WidgetService"));
        return intent;
    }

    /**
     * Gets the pending intent to start the Battery application
     */
    public static PendingIntent getBatteryIntent(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pIntent = null;
        Intent intent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
        // When nothing handles the power usage summary action the method returns null, so callers
        // must null-check before attaching it to a view.
        if (isIntentValid(appContext, intent)) {
            if (Utils.dLogging()) {
                dLog(TAG, "activity found");
            }
            // Request code 0 with no flags: if a matching PendingIntent already exists for an
            // equal intent, it is returned unchanged.
            pIntent = PendingIntent.getActivity(appContext,0,intent,0);
        } else {
            if (Utils.dLogging()) {
                dLog(TAG, "activity not found, set pIntent = null");
            }
        }
        return pIntent;
    }

    /**
     * Gets the pending intent to start the weather application
     */
    public static PendingIntent getWeatherIntent(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pIntent = null;
        // Implicit action, so it resolves only if some installed activity declares it in a filter
        // with the default category.
        Intent intent = new Intent("com.motorola.commandcenter3.action.START_WEATHER_APPLICATION");
        if (isIntentValid(appContext, intent)) {
            if (Utils.dLogging()) {
                dLog(TAG, "activity found");
            }
            pIntent = PendingIntent.getActivity(appContext,0,intent,0);
        } else {
            if (Utils.dLogging()) {
                dLog(TAG, "activity not found, set pIntent = null");
            }
        }
        return pIntent;
    }

    public static PendingIntent getWeatherSettingsIntent(Context context) {
        Context ctx = context.getApplicationContext();
        PendingIntent pIntent = null;
        // Targets this app's settings activity by class, with the action also set, and still goes
        // through the same resolution check as the implicit cases.
        Intent intent = new Intent(ctx,WeatherSettingsActivity.class);
        intent.setAction("com.motorola.commandcenter3.weather.action.START_WEATHER_SETTINGS");
        if (isIntentValid(ctx, intent)) {
            if (Utils.dLogging()) {
                dLog(TAG, "activity found");
            }
            pIntent = PendingIntent.getActivity(ctx,0,intent,0);
        } else {
            if (Utils.dLogging()) {
                dLog(TAG, "activity not found, set pIntent = null");
            }
        }
        return pIntent;
    }

    /**
     * Gets the pending intent to start the Clock application
     */
    public static PendingIntent getClockIntent(Context context) {

        PendingIntent pIntent = null;
        // A null context yields null without touching the package manager.
        if (context == null)
            return pIntent;

        Context appContext = context.getApplicationContext();
        // Opens the alarm list in whichever clock app handles ACTION_SHOW_ALARMS.
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        if (isIntentValid(appContext, intent)) {
            pIntent = PendingIntent.getActivity(appContext,0,intent,0);
        } else {
            if (Utils.dLogging()) {
                dLog(TAG, "activity not found, set pIntent = null");
            }
        }
        return pIntent;
    }

    /**
     * Gets the pending intent to start the Calendar application
     */
    public static PendingIntent getCalendarDayIntent(Context context) {

        PendingIntent pIntent = null;
        if (context == null)
            return pIntent;
        Context appContext = context.getApplicationContext();
        // set time to Today for the calendar view
        Calendar today = Calendar.getInstance();
        // Delegates with the current moment, so the calendar opens on today.
        pIntent = getCalendarDayIntent(appContext,today.getTimeInMillis());
        return pIntent;
    }

    /**
     * Gets the pending intent to start the Calendar application at a certain date
     */
    public static PendingIntent getCalendarDayIntent(Context context, long calendarDayMillis) {

        PendingIntent pIntent = null;
        if (context != null) {
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            ContentUris.appendId(builder, calendarDayMillis);
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
            if (isIntentValid(context, intent)) {
                // Intents for different times carry different data URIs and are not equal, so each
                // date gets its own PendingIntent; repeating the same millis reuses the existing
                // one.
                pIntent = PendingIntent.getActivity(context,0,intent,0);
            } else {
                if (Utils.dLogging()) {
                    dLog(TAG, "activity not found, set pIntent = null");
                }
            }
        }
        return pIntent;
    }

    /**
     * Adds Date/Time actions to passed-in filter
     */
    public static void setDateTimeFilter(IntentFilter filter) {
        if (filter != null) {
            // Each of these broadcasts can change the date or time text a widget shows, so one
            // filter covers all of them.
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        }
    }

    /**
     * Adds Calendar action to passed-in filter
     */
    public static void setCalenderFilter(IntentFilter filter) {
        if (filter != null) {
            filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
            // Adding a data scheme means this filter no longer matches broadcasts that carry no
            // data, so it must not be the same filter passed to setDateTimeFilter or
            // setChargeStateFilter.
            filter.addDataScheme("content");
            // A null port matches any port for the calendar provider authority.
            filter.addDataAuthority("com.android.calendar", null);
        }
    }

    /**
     * Adds Charge State actions to passed-in filter
     */
    public static void setChargeStateFilter(IntentFilter filter) {
        if (filter != null) {
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }
    }

    /**
     * Query the weather provider for the latest info
     */
    public static Cursor getWeatherInfo(Context context) {
        // Returns every column of every row with no filter; the result may be null, and the caller
        // must close it.
        return context.getApplicationContext().getContentResolver().query(
                Weather.Widget.CONTENT_URI, null, null, null, null);
    }

    /**
     * Query the calendar provider for events in the next 24 hours
     */
    public static Cursor getCalendarInfo(Context context) {
        Context appContext = context.getApplicationContext();
        long startMillis = System.currentTimeMillis();
        // The window runs from now to the same time tomorrow.
        long endMillis = startMillis + DateUtils.DAY_IN_MILLIS;

        String[] projection = new String[] {
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.SELF_ATTENDEE_STATUS
        };
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window as two path segments, begin then end; a start of 0
        // gives .../0/86400000.
        ContentUris.appendId(eventsUriBuilder, startMillis);
        ContentUris.appendId(eventsUriBuilder, endMillis);
        Uri queryUri = eventsUriBuilder.build();
        // Drops all-day events and events the user declined, so only timed events the user has not
        // turned down remain.
        String selection = CalendarContract.Instances.ALL_DAY + " != 1 AND " + CalendarContract.Instances.SELF_ATTENDEE_STATUS + " != " + CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
        // Earliest start first; events with the same start are ordered by earliest end.
        String sortOrder = CalendarContract.Instances.BEGIN + " ASC, " + CalendarContract.Instances.END + " ASC";
        // Below M, permissions are granted at install time, so the check is treated as passed.
        int calendarPerm = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                appContext.checkSelfPermission(Manifest.permission.READ_CALENDAR) :
                PackageManager.PERMISSION_GRANTED;
        Cursor eventsCursor = null;
        if (calendarPerm == PackageManager.PERMISSION_GRANTED) {
            eventsCursor = appContext.getContentResolver().query(queryUri, projection, selection, null, sortOrder);
        }
        // Null when READ_CALENDAR is not granted, or when the provider itself returns null;
        // otherwise the caller owns the cursor and must close it.
        return eventsCursor;
    }

    /**
     * Gets the stored accent colour
     *
     */
    public static int getAccentColor(Context context) {
        // default to stock
        int accentColor = 0;
        // Returns 0 for a null context, and also when "accentColor" was never stored.
        if (context == null) {
            if (Utils.dLogging()) {
                dLog(TAG, "can't get accent, context is null");
            }
        }
        else {
            accentColor = getSharedPrefs(context.getApplicationContext())
                                                .getInt("accentColor", accentColor);
        }
        return accentColor;
    }

    private static int getAccentColorMapping(String idx) {
        Integer thisColor = Constants.PHYSICAL_ACCENT_COLOR_MAP.get(idx);
        // A key not in the map gives 0, the same value getAccentColor uses for stock.
        return (thisColor == null) ? 0 : thisColor.intValue();
    }

    /*
     * Gets the accent color as a string that is ready for metrics logging
     */
    public static String getStrAccentColor(Context context) {
        int accentColor = getAccentColor(context);
        // If the stored color has no entry, or maps to an empty string, the entry for 0 is used
        // instead.
        String strAccentColor = Constants.METRICS_ACCENT_COLOR_MAP.get(accentColor);

        // just in case it was still null after we tried to map it, make sure it gets
        // a "stock" designation
        if (strAccentColor == null || strAccentColor.isEmpty()) {
            strAccentColor = Constants.METRICS_ACCENT_COLOR_MAP.get(0);
        }
        return strAccentColor;
    }

    public static int getAccentColorChanges(Context context) {
        return getSharedPrefs(context.getApplicationContext())
                .getInt("accentColorChanges", 0);
    }

    /**
     * Returns null on non-AFX units, otherwise "true" or "false" as a string. For example,
     * afxColor 5 with accentColor 5 gives "true", and accentColor 7 gives "false".
     */
    public static String isAfxAccentColor(Context context) {
        String afxColor = null;
        SharedPreferences prefsSack = getSharedPrefs(context.getApplicationContext());
        boolean isAfx = prefsSack.getBoolean("isAfxUnit", false);
        if (isAfx) {
            int currentColor = prefsSack.getInt("accentColor", 0);
            int afxColorInt = prefsSack.getInt("afxColor", 0);
            afxColor = currentColor == afxColorInt ? "true" : "false";
        }
        return afxColor;
    }

    /**
     * Reads AFX info from dp provider
     */
    public static void readAfx(Context context) {
        Context appContext = context.getApplicationContext();
        int accentColor = 0;
        SharedPreferences prefsSack = getSharedPrefs(appContext);
        // The "afxRead" flag makes this a one-time read. The write after this block sets the flag
        // to true whatever the queries returned, so a failed read is not retried. It stores the
        // same value in afxColor and accentColor, which makes isAfxAccentColor report "true" until
        // the accent changes.
        if (!prefsSack.getBoolean("afxRead", false)) {
            boolean isAfxUnit = false;

            try {
                Cursor lcCursor = appContext.getContentResolver().query(DIGPERS_ISAFX_URI, null, null, null, null);
                if (lcCursor != null) {
                    try {
                        if (lcCursor.moveToFirst()) {
                            int isAfxInt = lcCursor.getInt(lcCursor.getColumnIndex(DIGPERS_ISAFX_COL));
                            // Only the value 1 counts as personalized. Any exception while reading
                            // the row is swallowed, leaving isAfxUnit false.
                            isAfxUnit = isAfxInt == 1;
                            if (Utils.dLogging()) {
                                dLog(TAG, "Retrieved AFX unit value DP Provider: " + isAfxUnit);
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        // The finally block closes the cursor whether the row read succeeded or
                        // threw.
                        lcCursor.close();
                    }
                }
                else if (Utils.dLogging()) {
                    dLog(TAG, "DP Provider is null");
                }
            } catch (Exception e) {
                // A failure of the query call itself is only logged, and the flow continues with
                // isAfxUnit false and accentColor 0.
                if (Utils.dLogging()) {
                    dLog(TAG,"Failed to get DP Provider" + e);
                }
            }
            // The accent query runs only for personalized units; otherwise 0 (stock) is what gets
            // stored.
            if (isAfxUnit) {
                try {
                    Cursor lcCursor = appContext.getContentResolver().query(DIGPERS_ACCENT_URI, null, null, null, null);
                    if (lcCursor != null) {
                        try {
                            if (lcCursor.moveToFirst()) {
                                String userAccentColor = lcCursor.getString(
                                        lcCursor.getColumnIndex(DIGPERS_ACCENT_COLOR_COL));
                                // The provider returns a string key, which is converted to the
                                // app's color int; a key it does not know stores 0.
                                accentColor = getAccentColorMapping(userAccentColor);
                                if (Utils.dLogging()) {
                                    dLog(TAG, "Retrieved accent color from DP Provider: " + userAccentColor + " " + accentColor);
                                }
                            }
                        } catch (Exception e) {
                            Log.w(SUPER_TAG,"accentcolor exception");
                            e.printStackTrace();
                        } finally {
                            lcCursor.close();
                        }
                    }
                    else if (Utils.dLogging()) {
                        dLog(TAG, "DP Provider is null");
                    }
                } catch (Exception e) {
                    if (Utils.dLogging()) {
                        dLog(TAG,"Failed to get DP Provider" + e);
                    }
                }
            }
            // write data to persistent storage
            prefsSack.edit().putBoolean("afxRead", true)
                            .putBoolean("isAfxUnit", isAfxUnit)
                            .putInt("afxColor", accentColor)
                            .putInt("accentColor", accentColor)
                            .apply();
        }
    }

    /**
     * Reset anything we are keeping track of for the day
     */
    public static void clearDailyPrefs(Context context) {
        SharedPreferences prefsSack = getSharedPrefs(context.getApplicationContext());
        // Setting lastOpenTimeStamp to now means a panel still open across the reset counts open
        // time only from the reset onward.
        prefsSack.edit().putInt("accentColorChanges", 0)
                        .putInt("widgetTransits", 0)
                        .putLong("openDuration", 0L)
                        .putLong("lastOpenTimeStamp", System.currentTimeMillis())
                        .apply();
    }

    /**
     * Perform a haptic feedback vibration
     *
     * @param c context used to get the vibrator service
     * @param vibratePattern vibrate duration
     */
    public static void vibrate(Context c, long vibratePattern) {
        if (c != null) {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            // Example: vibratePattern 30 builds {0, 30}, which starts at once and gives a single
            // 30 ms pulse.
            if (v != null) {
                // Last value indicates the vibration time
                long[] pattern = {0, vibratePattern};
                // -1 is for no repeat
                v.vibrate(pattern, -1);
            }
        }
    }

    /**
     * Count the number of times the widget has transitioned from closed to open(s)
     * Note: don't count repeated opens.
     */
    public static void recordWidgetTransits(Context context) {
        // need to avoid recording state if we don't know the state !!
        if (Cc3Builder.mStateInitialized) {
            if (Utils.dLogging()) {
                dLog(TAG, "recordWidgetTransits");
            }
            // A snapshot of Cc3Builder's static state; the rest of the method branches on this
            // local copy.
            Cc3Builder.Cc3WidgetState state = Cc3Builder.mCurrentState;
            // Intermediate states are within the macro expectation. Skip them.
            if (state != Cc3Builder.Cc3WidgetState.OPENING &&
                state != Cc3Builder.Cc3WidgetState.OPENING_TURBO &&
                state != Cc3Builder.Cc3WidgetState.OPENING_MOD &&
                state != Cc3Builder.Cc3WidgetState.CLOSING &&
                state != Cc3Builder.Cc3WidgetState.CLOSING_TURBO &&
                state != Cc3Builder.Cc3WidgetState.CLOSING_MOD ) {
                SharedPreferences prefsSack = getSharedPrefs(context.getApplicationContext());
                SharedPreferences.Editor editor = prefsSack.edit();
                // Defaults to closed, so the very first open ever recorded counts as a transit.
                int lastState = prefsSack.getInt("lastWidgetState", Constants.METRIC_CLOSED);

                // Count the number of transits and store in preferences
                int transitCount = prefsSack.getInt("widgetTransits", 0);
                if (Utils.dLogging()) {
                    dLog(TAG, "last transit count is " + transitCount);
                }
                long timeStamp = System.currentTimeMillis();
                // The three open variants count as open, and any other state that reaches here
                // counts as closed.
                if ( state == Cc3Builder.Cc3WidgetState.OPEN ||
                     state == Cc3Builder.Cc3WidgetState.OPEN_TURBO ||
                     state == Cc3Builder.Cc3WidgetState.OPEN_MOD ) {
                    editor.putInt("lastWidgetState", Constants.METRIC_OPENED);
                    // A repeated open finds lastState already OPENED, so it neither adds a transit
                    // nor moves the start time.
                    if (lastState == Constants.METRIC_CLOSED) {
                        // we were previously closed, now we're open, record the start time, and
                        // the transit count.
                        editor.putLong("lastOpenTimeStamp", timeStamp);
                        ++transitCount;
                        editor.putInt("widgetTransits", transitCount);
                        if (Utils.dLogging()) {
                            dLog(TAG, "-->opened. transit count: +1 ");
                        }
                    }
                } else {
                    editor.putInt("lastWidgetState", Constants.METRIC_CLOSED);
                    if (lastState == Constants.METRIC_OPENED) {
                        // we were just closed. Add the time spent open
                        Long lastOpen = prefsSack.getLong("lastOpenTimeStamp", timeStamp);
                        Long openDuration = prefsSack.getLong("openDuration", 0);
                        // Example: lastOpen 10000 and now 15000 adds 5000 ms. If the clock did not
                        // move forward, 1 ms is added so the session still registers. An open
                        // followed by a close adds 2 transits in total.
                        if (timeStamp > lastOpen) {
                            openDuration += (timeStamp - lastOpen);
                        }
                        else {
                            ++openDuration;
                        }
                        editor.putLong("openDuration", openDuration);
                        // and record the transit.
                        ++transitCount;
                        editor.putInt("widgetTransits", transitCount);
                        if (Utils.dLogging()) {
                            dLog(TAG, "-->closed. transit count: +1 ");
                        }
                    }
                }
                // and update the existing count
                editor.apply();
            }
        }
    }

    /**
     * Get the total time the panel has been open
     *
     */
    public static long getCurrentWidgetOpenDuration(Context context) {
        // Result is the stored total plus, while open or closing, the time since
        // lastOpenTimeStamp; CLOSING states still count because recordWidgetTransits folds the
        // span in only on reaching a closed state. Example: stored 5000, opened at 100000, now
        // 103000 gives 8000. Nothing is written back.
        SharedPreferences prefsSack = getSharedPrefs(context.getApplicationContext());
        Cc3Builder.Cc3WidgetState state = Cc3Builder.mCurrentState;
        Long openDuration = prefsSack.getLong("openDuration", 0);
        if ( state == Cc3Builder.Cc3WidgetState.OPEN ||
             state == Cc3Builder.Cc3WidgetState.OPEN_TURBO ||
             state == Cc3Builder.Cc3WidgetState.OPEN_MOD ||
             state == Cc3Builder.Cc3WidgetState.CLOSING ||
             state == Cc3Builder.Cc3WidgetState.CLOSING_TURBO ||
             state == Cc3Builder.Cc3WidgetState.CLOSING_MOD) {
            Long timeStamp = System.currentTimeMillis();
            Long lastOpen = prefsSack.getLong("lastOpenTimeStamp", timeStamp);
            if (timeStamp > lastOpen) {
                openDuration += (timeStamp - lastOpen);
            }
            else
            {
                ++openDuration;
            }
        }
        return openDuration;
    }

    /**
     * Get the number of times the widget has transitioned between closed and open
     *
     */
    public static int getWidgetTransits(Context context) {
        return getSharedPrefs(context.getApplicationContext())
                .getInt("widgetTransits", 0);
    }

    public static void setWidgetType(Context context, int widgetType) {
        SharedPreferences prefsSack = getSharedPrefs(context.getApplicationContext());
        // Only values listed in Constants.WIDGET_TYPES are stored; any other value leaves the
        // previous setting in place.
        if (Constants.WIDGET_TYPES.contains(widgetType)) {
            prefsSack.edit().putInt("widgetType", widgetType).apply();
        } else {
            // leave it as is, and log it
            if (Utils.dLogging()) {
                dLog(TAG, "widgetType not set, unknown type: " + widgetType);
            }
        }
    }


    /**
     * Get the shared prefs sack.
     *
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        // Returns null for a null context. Every other call opens the same private
        // "CmdCenterPrefs" file, which holds every key used in this class.
        SharedPreferences prefs = null;
        if (context == null) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "can't get prefs, context null");
            }
        } else {
            prefs = context.getApplicationContext()
                    .getSharedPreferences("CmdCenterPrefs", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Checks to see if all the requested permissions are granted (M+ platform)
     */
    public static boolean checkSelfPermissions(Context ctx) {
        // M+ platform, check to see if all the permissions are granted
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                 ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) :
                true;
    }

    /**
     * Helper utility function for getting system properties
     *
     */
    public static String getSystemProperty(String prop, String def) {
        // def must not be null, since it is copied here before the lookup; that copy is what gets
        // returned if the reflective call fails.
        String retProp = new String(def);
        try {
            Class<?> systemPropertiesClass;
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method methodGet = systemPropertiesClass.getDeclaredMethod("get",String.class,String.class);
            // Calls the static get(String, String) through reflection; the first argument to
            // invoke is ignored for static methods, and def comes back when the property is unset.
            retProp = (String) methodGet.invoke(systemPropertiesClass, prop, def);
        } catch(IllegalArgumentException iAE){
            // Rethrown to the caller rather than swallowed. Any other failure, such as the class
            // or method not being found or access being refused, is logged, and the copy of def is
            // returned.
            throw iAE;
        } catch (Exception e) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "Failed to get system property, " + prop);
            }
        }
        return retProp;
    }
}
