/*
 * Keeps stored weather forecasts, the single widget row and the MinuteCast summary up to date. It
 * reacts to start intents, its own alarms, and screen, user-switch and location-provider
 * broadcasts. Entry points run on the main thread and do only quick alarm and counter changes;
 * each network fetch and provider write is posted to a background HandlerThread, so update, the
 * MinuteCast refresh and retries run one at a time. update picks forecast rows by their
 * is_current_location and current_top columns and skips rows written within the last hour unless
 * forced, writing through insertDbRow, updateDbRow and updateWidgetDb. The rounded coordinates in
 * mLatitude and mLongitude are shared between those steps, and mCr must be assigned by
 * onStartCommand before posted work reads it.
 */
package com.motorola.commandcenter3.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.weather.client.AWClient;
import com.motorola.commandcenter3.weather.provider.AWWeatherModel;
import com.motorola.commandcenter3.weather.provider.LocationModel;
import com.motorola.commandcenter3.weather.provider.MinuteCastModel;
import com.motorola.commandcenter3.weather.settings.ForecastDbHelper;

import java.io.UnsupportedEncodingException;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherService extends Service {

    /**
     * Set to the service itself in onCreate and passed to the helper classes and preference reads.
     */
    private Context mContext;

    /**
     * Handler on the background HandlerThread created in onCreate; every refresh is posted here,
     * so the refreshes run one after another off the main thread.
     */
    private Handler mHandler;

    /**
     * Looper of that thread, kept so onDestroy can quit it, which drops any refresh or retry still
     * queued.
     */
    private Looper mLooper;

    /**
     * Copy of the last configuration seen, so onConfigurationChanged can diff against it and
     * detect a locale change.
     */
    private Configuration mOldConfig;

    /**
     * A forecast row whose last_update is older than this, 3,600,000 ms, counts as stale; it is
     * also the period of the repeating periodic-update alarm.
     */
    private static final int UPDATE_INTERVAL_MS = 60 * 60 * 1000; // 60 mins

    /**
     * One minute in milliseconds, 60,000, the unit the other intervals are built from.
     */
    private static final int ONE_MINUTE_MS = (60 * 1000);

    /**
     * Length of the one-shot location timeout alarm, 180,000 ms, after which
     * STOP_LOCATION_REQUEST_TIMER arrives.
     */
    private static final long LOCATION_REQ_INTERVAL = (3 * 60 * 1000); //3 minutes

    /**
     * Shared limit for both retry counters, which compare against it differently: the location
     * timeout gives up after two retries, the failed first forecast fetch after three.
     */
    private static final int MAX_RETRIES_ALLOWED = 2;

    /**
     * In this class its calls are made only from work running on mHandler.
     */
    private AWClient mClient;

    /**
     * Latitude of the last location read, rounded to two decimals; update and updateMinuteCast set
     * it, and findLocationChangeDiff, insertDbRow, updateDbRow and the MinuteCast request read it.
     */
    private double mLatitude = 0;

    /**
     * Longitude counterpart, rounded and shared the same way.
     */
    private double mLongitude = 0;

    /**
     * Number of location-timeout retries made so far; reset by LOCATION_UPDATE_AVAILABLE or when
     * the limit is reached, and changed only in onStartCommand on the main thread.
     */
    private int mAttemptsRequestLocation;

    /**
     * Number of delayed retries scheduled after the first current-location forecast fetch returned
     * nothing; read and changed by postRetryAttemptAtLaterTime on the handler thread.
     */
    private int mAttemptsUpdateForecasts;

    /**
     * Helper used to read the current location, stop location acquisition and remove the
     * current-location row.
     */
    private Weather mWeather = new Weather();

    /**
     * Selection for the forecast row that holds the current location; it is used with no selection
     * arguments.
     */
    final private static String CURRENT_LOCATION_SELECTION = "is_current_location = 1";

    /**
     * Content resolver for the forecast and widget providers; it is assigned in onStartCommand,
     * not in onCreate, so refresh work depends on at least one start command having arrived first.
     */
    private ContentResolver mCr;

    /**
     * Minimum spacing between MinuteCast refreshes, 300,000 ms, and the period of the MinuteCast
     * alarm. isMinuteCastAlarmOn below mirrors whether that alarm is scheduled, which holds while
     * the last MinuteCast type was not DRY.
     */
    private static final long MIN_CAST_UPDATE_INTERVAL = (5 * ONE_MINUTE_MS);

    // minutecast
    private boolean isMinuteCastAlarmOn = false;

    /**
     * Delay before a failed first fetch of the current-location forecast is tried again, 120,000
     * ms.
     */
    private static final long MILLIS_TO_WAIT_BEFORE_RETRY = (2 * ONE_MINUTE_MS);

    // receiver
    private BroadcastReceiver mWeatherReceiver = new BroadcastReceiver() {
        // Handles screen and user-switch broadcasts on the main thread. Screen on starts the
        // fifteen-minute alarm only when the current location is in use and is the top city, then
        // posts unforced refreshes, so rows younger than an hour are left alone. Screen off
        // cancels that alarm, and user background or foreground detaches or reattaches the
        // provider receiver.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (Weather.isInfoLogging())
                    Log.i("WeatherApp", "Receiver action: " + action);

                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    // Start the foreground alarm only when
                    // 1. Using current location and
                    // 2. Current location is currently the top city
                    if (Preferences.getUseCurrentLocation(mContext)) { 
                        if (new ForecastDbHelper(mContext).isTopCityAndCurrentLocation()) {
                            startScreenOnAlarm();
                        }
                    }
                    // The top-city check is repeated on the handler thread, and the top-city query
                    // excludes the current-location row, so the second step skips the current
                    // location.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (new ForecastDbHelper(mContext).isTopCityAndCurrentLocation()) {
                                // current location update
                                update(Weather.Settings.UPDATE_CURRENT, false);
                            }
                            // Update top city forecast
                            update(Weather.Settings.UPDATE_TOP, false);
                        }
                    });
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    // Only the fifteen-minute alarm stops here; the hourly and MinuteCast alarms
                    // keep their schedules.
                    stopScreenOnAlarm();
                } else if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
                    // Provider changes are ignored while another user is in front;
                    // unregisterProviders tolerates a receiver that is already unregistered.
                    unregisterProviders();
                    if (Weather.isDebugLogging())
                        Log.d("WeatherApp", "user going background");
                } else if (action.equals(Intent.ACTION_USER_FOREGROUND)) {
                    registerProviders();
                    if (Weather.isDebugLogging())
                        Log.d("WeatherApp", "user coming to foreground");
                }
            }
        }
    };

    /**
     * Reacts to location providers being switched on or off. With every provider off, the city at
     * display order 0 becomes the top city and the current-location row is removed. Then, only if
     * the screen is on, an unforced current-location refresh is posted, and update itself checks
     * again whether a provider is enabled.
     */
    private BroadcastReceiver mProviderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (Weather.isInfoLogging())
                    Log.i("WeatherApp", "Receiver action: " + action);

                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                    if (!Weather.anyLocationProviderEnabled(mContext)) {
                        final String nextTopCity = Weather.getCityByDisplayOrder(mContext, 0);
                        if (nextTopCity != null && !nextTopCity.isEmpty()) {
                            Weather.updateTopCity(mContext, nextTopCity);
                        }
                        mWeather.removeCurrentLocation(mContext);
                    }

                    // Screen state is read when the broadcast arrives; with the screen off this
                    // receiver queues nothing for later.
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (pm.isScreenOn()) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (Weather.isDebugLogging())
                                    Log.d("WeatherApp", "Provider changed. Screen is ON");
                                // current location update
                                update(Weather.Settings.UPDATE_CURRENT, false);
                            }
                        });
                    } else {
                        if (Weather.isDebugLogging())
                            Log.d("WeatherApp", "Screen is OFF");
                    }

                }

            }
        }
    };

    /**
     * Creates the background thread and its Handler before registerTriggers, because broadcasts
     * and alarms that follow post work to mHandler. registerTriggers also schedules the first
     * hourly alarm, one interval from now.
     */
    public void onCreate() {
        super.onCreate();

        if (Weather.isInfoLogging())Log.i("WeatherApp", "Creating weather service");
        mContext = this;
        // Background priority keeps fetches and provider writes below the main thread's priority;
        // the thread lives until onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("WeatherHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper);

        mClient = new AWClient();
        // The copy constructor keeps a fixed snapshot, so later diffs compare against the state
        // recorded here.
        mOldConfig = new Configuration(getResources().getConfiguration());

        registerTriggers();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    /**
     * Dispatches on the intent action. Quick steps such as alarm changes and counter updates run
     * here on the main thread; anything touching the network or providers is posted to mHandler.
     * START_STICKY lets the system restart the service after the process is killed, possibly with
     * a null intent, which the null check skips.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Set on every start command; update and the database helpers read it.
        mCr = getContentResolver();

        if (intent != null) {
            final String action = intent.getAction();
            if (Weather.isInfoLogging())
                Log.i("WeatherApp", "onStartCommand action: " + action);
            if ("com.motorola.commandcenter3.weather.action.START_WEATHER_SERVICE".equals(action)) {
                // Before the first refresh, drops the current-location row when no provider can
                // supply a location and promotes the city at display order 0 to top, the same
                // steps mProviderReceiver takes.
                if (!Weather.anyLocationProviderEnabled(mContext)) {
                    final String nextTopCity = Weather.getCityByDisplayOrder(mContext, 0);
                    if (nextTopCity != null && !nextTopCity.isEmpty()) {
                        Weather.updateTopCity(mContext, nextTopCity);
                    }
                    mWeather.removeCurrentLocation(mContext);
                }
                // Both refreshes are unforced; UPDATE_CURRENT does nothing when the
                // current-location setting is off or no provider is enabled.
                mHandler.post(new Runnable() {
                    public void run() {
                        update(Weather.Settings.UPDATE_CURRENT, false);

                        update(Weather.Settings.UPDATE_TOP, false); // Update top city
                    }
                });
            } else if ("com.motorola.commandcenter3.weather.action.STOP_WEATHER_SERVICE".equals(action)) {
                stopSelf();
            } else if ("com.motorola.commandcenter3.weather.UPDATE_STALE_FORECASTS".equals(action)) {
                // Three cases: FORCE_UPDATE true refreshes the current location and every other
                // city regardless of age; FORCE_UPDATE present but false refreshes nothing; with
                // no extra, stale non-current cities are refreshed, and only while the screen is
                // on.
                mHandler.post(new Runnable() {
                    public void run() {
                        // UPDATE ALL CITIES
                        if (intent.hasExtra("FORCE_UPDATE")) {
                            boolean isForceUpdate = intent.getBooleanExtra("FORCE_UPDATE", false);
                            if (isForceUpdate) {
                                update(Weather.Settings.UPDATE_CURRENT, true);
                                update(Weather.Settings.UPDATE_ALL_CITY, true);
                            }
                        } else {
                            if (Weather.isDebugLogging())
                              Log.d("WeatherApp", "Updating all cities (called by activity).");

                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            if (pm.isScreenOn()) {
                                update(Weather.Settings.UPDATE_ALL_CITY, false);
                            }
                        }
                    }
                });
            } else if(action.equals("com.motorola.commandcenter3.weather.UPDATE_CURRENT_LOCATION_FORECAST")) {
                // Setting the fifteen-minute alarm again while the screen is on replaces the
                // existing one for this action, so each firing pushes the next one fifteen minutes
                // out.
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if(pm.isScreenOn())
                    startScreenOnAlarm();
                mHandler.post(new Runnable() {
                    public void run() {
                       update(Weather.Settings.UPDATE_CURRENT, false);
                    }
                });
            } else if (action.equals("com.motorola.commandcenter3.weather.UPDATE_TOP_CITY_FORECAST")) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // When the current location is the top city, it is refreshed in place of
                        // the top-city row. UPDATE_TOP only selects rows with
                        // is_current_location 0.
                        if (new ForecastDbHelper(mContext).isTopCityAndCurrentLocation()) {
                            update(Weather.Settings.UPDATE_CURRENT, true);
                        } else {
                            update(Weather.Settings.UPDATE_TOP, true);
                        }
                    }
                });
            } else if (action.equals("com.motorola.commandcenter3.weather.LOCATION_UPDATE_AVAILABLE")) {
                // A location has arrived, so the retry counter resets and the three-minute timeout
                // alarm is cancelled before it can send STOP_LOCATION_REQUEST_TIMER.
                mAttemptsRequestLocation = 0;
                stopLocationReqAlarm();
                mHandler.post(new Runnable() {
                    public void run() {
                        // Acquisition stops before the refresh; update then reads the location
                        // through getCurrentLocation.
                        mWeather.stopAcquireLocation(mContext);
                        update(Weather.Settings.UPDATE_CURRENT, false);
                    }
                });
            } else if (action.equals("com.motorola.commandcenter3.weather.UPDATE_MINUTE_CAST")) {
                // With the screen on, MinuteCast is refreshed from a newly read location but not
                // forced, so a run within five minutes of last_partial_update is skipped. With the
                // screen off, startMinuteCastAlarm cancels and re-arms the alarm, moving the next
                // try five minutes out.
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm.isScreenOn()) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            updateMinuteCast(true, false); // get location,
                                                           // updating none
                                                           // forced
                        }
                    });
                } else {
                    // Screen must be off, set new alarm
                    startMinuteCastAlarm();
                }
            } else if (action.equals("com.motorola.commandcenter3.weather.PERIODIC_UPDATE_FORECASTS")) {
                // Hourly alarm: with the screen on, forced refreshes run regardless of row age;
                // with the screen off nothing happens on this firing.
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm.isScreenOn()) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (new ForecastDbHelper(mContext).isTopCityAndCurrentLocation()) {
                                update(Weather.Settings.UPDATE_CURRENT, true);
                            }
                            update(Weather.Settings.UPDATE_TOP, true);
                        }
                    });
                } 
            } else if (action.equals("com.motorola.commandcenter3.weather.STOP_LOCATION_REQUEST_TIMER")) {
                // Location timeout: acquisition stops, then a forced current-location refresh is
                // retried while fewer than MAX_RETRIES_ALLOWED retries were made. With the limit
                // 2, count 0 retries and becomes 1, count 1 retries and becomes 2, and the third
                // timeout sees 2, gives up and resets to 0.
                mWeather.stopAcquireLocation(mContext);
                if (mAttemptsRequestLocation >= MAX_RETRIES_ALLOWED) {
                    if (Weather.isInfoLogging())
                        Log.i("WeatherApp", "Retried to get location " 
                                + mAttemptsRequestLocation + " times. No more tries.");
                    mAttemptsRequestLocation = 0;
                } else {
                    mAttemptsRequestLocation++;
                    mHandler.post(new Runnable() {
                        public void run() {
                            update(Weather.Settings.UPDATE_CURRENT, true);
                        }
                    });
                }
            } else if (action.equals("com.motorola.commandcenter3.weather.START_LOCATION_REQUEST_TIMER")) {
                // One-shot alarm; calling this again replaces a pending one, since the
                // PendingIntent matches.
                startLocationReqAlarm();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // diff returns a bit mask of changed fields; mOldConfig is replaced right after, so the
        // next change is compared with this one.
        int changes = mOldConfig.diff(newConfig);
        mOldConfig = new Configuration(newConfig);

        if ((changes & ActivityInfo.CONFIG_LOCALE) != 0) {
            if (Weather.isDebugLogging())
                Log.d("WeatherApp", "Updating weather forecast due to locale change.");
            // A locale change sends the stale-forecast action with FORCE_UPDATE true, the case
            // that forces both the current location and every other city.
            sendBroadcast(new Intent("com.motorola.commandcenter3.weather.UPDATE_STALE_FORECASTS")
                    .putExtra("FORCE_UPDATE", true));
        }
    }

    /**
     * Quitting the looper first discards queued refreshes and retries; a refresh already running
     * still finishes. Then receivers are unregistered and all four alarms this class schedules are
     * cancelled.
     */
    public void onDestroy() {
        mLooper.quit();
        unregisterTriggers();
        super.onDestroy();
    }

    /**
     * Returns true when the freshly rounded mLatitude and mLongitude lie at least 8046.72 m (five
     * miles, 5 × 1609.344 m) from the coordinates saved after the last successful current-location
     * write. No saved location, or an IllegalArgumentException, gives false, so the caller keeps
     * its one-hour rule. It must run after the new coordinates are set and before they are saved.
     */
    private boolean findLocationChangeDiff() {
        if (Weather.isDebugLogging())
            Log.d("WeatherApp", "check if moved more than five miles.");

        try {
            // Only element 0, the distance in meters, is read from this array.
            float[] fiveMilesCheck = new float[99];
            float[] savedLocation = Preferences.getCurrentLocationData(mContext);
            if (savedLocation == null) {
                if (Weather.isDebugLogging())
                    Log.d("WeatherApp", "saved lat and long not found - no comparison needed.");
                
                return false;
            }

            double savedLatitude = savedLocation[0];
            double savedLongitude = savedLocation[1];
            Location.distanceBetween(savedLatitude, savedLongitude, mLatitude, mLongitude, fiveMilesCheck);

            if (fiveMilesCheck.length >= 1) {
                float diffInMeters = fiveMilesCheck[0];

                if (Weather.isDebugLogging())
                    Log.d("WeatherApp", "distance difference in meters = " + diffInMeters);

                // five miles in meters
                if (diffInMeters >= 8046.72)
                    return true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * updateAction codes: UPDATE_CURRENT is the current location, UPDATE_TOP is the top city
     * unless it is the current location, UPDATE_ALL_CITY is every non-current city. forceUpdate
     * skips the one-hour freshness check.
     */
    public void update(int updateAction, boolean forceUpdate) {
        if (Weather.isInfoLogging())
            Log.i("WeatherApp", "is force update = " + forceUpdate);

        switch (updateAction) {

            // CURRENT LOCATION UPDATE ACTION
            case Weather.Settings.UPDATE_CURRENT:
                // Both the user setting and an enabled provider are required; otherwise no row
                // changes and only a log line is written.
                if (Preferences.getUseCurrentLocation(mContext)
                        && Weather.anyLocationProviderEnabled(mContext)) {
                    // A null location ends this case: no retry is scheduled and no row changes.
                    Location location = mWeather.getCurrentLocation(mContext, true);

                    if (location != null) {

                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        // Rounds to two decimals: 41.87654 × 100 = 4187.654, rounded to 4188,
                        // divided by 100 gives 41.88. The same values form the request string,
                        // such as "41.88,-87.63", as well as the location_code and the saved
                        // preference.
                        mLatitude = (double) Math.round(latitude * 100) / 100;
                        mLongitude = (double) Math.round(longitude * 100) / 100;

                        // Exceeding 5 mile movement check. Should be performed
                        // before API call.
                        if (findLocationChangeDiff()) {
                            forceUpdate = true; // make sure to update forecast
                                                // whether it's too soon or not.
                            if (Weather.isInfoLogging())
                                Log.i("WeatherApp", "Moved too far. Force update.");
                        }

                        String currentLocationSelectionClause = "is_current_location LIKE ? ";

                        boolean dbUpdateStatus = false;
                        AWWeatherModel weather = new AWWeatherModel();
                        String[] projection = {
                                "last_update",
                                "current_top",
                                "city"
                        };

                        // The existing current-location row decides between a full refresh, a
                        // city-name-only check and a first insert.
                        Cursor cur = mCr.query(
                                Weather.Forecast.CONTENT_URI, projection,
                                CURRENT_LOCATION_SELECTION, null, null);
                        if (cur != null && cur.moveToFirst()) {
                            long lastUpdated = cur.getLong(cur
                                    .getColumnIndexOrThrow("last_update"));
                            
                            int isCurrentTop = cur.getInt(cur
                                    .getColumnIndexOrThrow("current_top"));
                            String currentCity = cur.getString(cur
                                    .getColumnIndex("city"));

                            // Stale means older than one hour: with last_update 1,000,000 and now
                            // 4,700,000 the gap of 3,700,000 exceeds 3,600,000, so the row is
                            // refreshed. A five-mile move forces the refresh anyway.
                            if ((System.currentTimeMillis() - lastUpdated) > UPDATE_INTERVAL_MS
                                    || forceUpdate) {
                                if (Weather.isInfoLogging())
                                    Log.i("WeatherApp", "Current city info is old.");

                                // If this fetch returns null, updateDbRow and updateWidgetDb
                                // return without writing and no retry is scheduled; only the
                                // first-insert path below retries.
                                weather = mClient.getAwWeatherFromLocation(mLatitude + ","
                                        + mLongitude);

                                String[] selectionArgs = new String[] { "1" };

                                dbUpdateStatus = updateDbRow(weather, currentLocationSelectionClause, selectionArgs, 1);

                                // update widget table row if there exists one
                                if (isCurrentTop == 1) {
                                    updateWidgetDb(weather, 1, null); // null for city because updateWidgetDb will grab city from AWWeatherModel
                                    checkforPrecipitation(weather, false);
                                }
                            } else {
                                if (Weather.isInfoLogging())
                                    Log.i("WeatherApp", "Current city info is fresh. Update city name if changed.");

                                // Fresh row: no full forecast fetch, only a city lookup for the
                                // same coordinates. The result is split on commas, so
                                // "Springfield,IL" gives city Springfield and state IL; a first
                                // part that differs from the stored city triggers
                                // partialUpdateCurrentForecast.
                                String geoLoc = mLatitude + "," + mLongitude;
                                String cityIfLocationSame = mClient.getCity(geoLoc);
                                if (cityIfLocationSame != null && !cityIfLocationSame.isEmpty()) {
                                    try {
                                        String parseCity[] = cityIfLocationSame.split(",");
                                        if (!currentCity.equals(parseCity[0])) {
                                            partialUpdateCurrentForecast(parseCity);
                                        }
                                    } catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                    } catch (PatternSyntaxException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // While the MinuteCast alarm runs, a fresh check still refreshes
                                // MinuteCast using the coordinates just rounded above, subject to
                                // its five-minute spacing.
                                if (isMinuteCastAlarmOn) {
                                    updateMinuteCast(false, false);
                                }
                            }
                        } else {
                            // current location row does not exist in db yet
                            // i.e. this is the very first time it is fetching
                            // location for current location
                            weather = mClient.getAwWeatherFromLocation(mLatitude + "," + mLongitude);
                            // First fetch failed: postRetryAttemptAtLaterTime runs this same case
                            // again after two minutes, up to three times.
                            if (weather == null) {
                                postRetryAttemptAtLaterTime(updateAction, forceUpdate);
                            } else {
                                // insertDbRow also makes the current location the top city, so the
                                // widget row and a forced MinuteCast check follow without the
                                // current_top test.
                                dbUpdateStatus = insertDbRow(weather);
                                updateWidgetDb(weather, 1, null); // null for city because updateWidgetDb will grab city from AWWeatherModel
                                checkforPrecipitation(weather, true);
                            }
                        }

                        if (cur != null) {
                            cur.close();
                        }

                        // The rounded coordinates are saved, becoming the reference for the next
                        // five-mile check, and acquisition stops only after a successful insert or
                        // update. The fresh-row path leaves dbUpdateStatus false, so it never
                        // reaches this step.
                        if (dbUpdateStatus) {
                            //Store current location data
                            Preferences.setCurrentLocation(this, (float)mLatitude, (float)mLongitude);
                            mWeather.stopAcquireLocation(mContext);
                        }
                    }
                } else {
                    if (Weather.isInfoLogging())
                        Log.i("WeatherApp", "Current Location is OFF or no provider available.");
                }
                break;

            // UPDATE TOP CITY ACTION
            case Weather.Settings.UPDATE_TOP:
                // Matches the top city only when it is not the current location; that case is
                // refreshed through UPDATE_CURRENT instead.
                String selectionClauseTop = "current_top LIKE ? AND is_current_location LIKE ? ";
                String[] selectionArgsTop = { "1", "0" };
                String[] projectionTop = {
                        "city",
                        "location_code",
                        "last_update"
                };

                Cursor curTop = mCr.query(Weather.Forecast.CONTENT_URI, projectionTop,
                        selectionClauseTop, selectionArgsTop, null);

                if (curTop != null && curTop.moveToFirst()) {
                    long lastUpdated = curTop.getLong(curTop
                            .getColumnIndexOrThrow("last_update"));
                    String locationCode = curTop.getString(curTop
                            .getColumnIndexOrThrow("location_code"));
                    String city = curTop.getString(curTop
                            .getColumnIndexOrThrow("city"));

                    if (((System.currentTimeMillis() - lastUpdated) > UPDATE_INTERVAL_MS)
                            || forceUpdate) {
                        if (Weather.isInfoLogging())
                            Log.i("WeatherApp", "Top city info is old");

                        AWWeatherModel weather = mClient.getAwWeather(locationCode, null);

                        // The write matches on current_top alone, unlike the read, and passes
                        // isCurrent 0, so location_code is not rewritten.
                        String updateSelectionClause = "current_top LIKE ? ";
                        String[] updateSelectionArgs = { "1" };

                        updateDbRow(weather, updateSelectionClause, updateSelectionArgs, 0);
                        // The top city always feeds the widget row under its stored name; a null
                        // fetch makes both writes return early.
                        updateWidgetDb(weather, 0, city);
                    } else {
                        if (Weather.isInfoLogging())
                            Log.i("WeatherApp", "top city is fresh");
                    }
                } else {
                    // no top city
                    if (Weather.isInfoLogging())
                        Log.i("WeatherApp", "No top city.");
                }
                if (curTop != null) {
                    curTop.close();
                }
                break;

            // UPDATE ALL CITIES ACTION
            case Weather.Settings.UPDATE_ALL_CITY:
                // Walks every non-current city. Each is refreshed when stale or forced and matched
                // for the write by its own location_code, and only the row flagged current_top
                // also updates the widget row. Fetches run one after another on the handler
                // thread, so the time taken grows with the number of cities.
                String[] projectionAll = {
                        "location_code",
                        "city",
                        "last_update",
                        "current_top"
                };

                String selectionClauseAll = "is_current_location LIKE ? ";
                String[] selectionArgsAll = { "0" };
                Cursor curAll = mCr.query(Weather.Forecast.CONTENT_URI, projectionAll,
                        selectionClauseAll, selectionArgsAll, null);

                if (curAll != null) {
                    while (curAll.moveToNext()) {
                        long lastUpdated = curAll.getLong(curAll
                                .getColumnIndexOrThrow("last_update"));
                        String locationCode = curAll.getString(curAll
                                .getColumnIndexOrThrow("location_code"));
                        String city = curAll.getString(curAll
                                .getColumnIndexOrThrow("city"));
                        int isCurrentTop = curAll.getInt(curAll
                                .getColumnIndexOrThrow("current_top"));
                        if (((System.currentTimeMillis() - lastUpdated) > UPDATE_INTERVAL_MS)
                                || forceUpdate) {
                            if (Weather.isInfoLogging())
                                Log.i("WeatherApp", "city info is old");

                            AWWeatherModel weather = mClient.getAwWeather(locationCode, null);

                            String updateSelectionClause = "location_code LIKE ? ";
                            String[] updateSelectionArgs = { locationCode };

                            updateDbRow(weather, updateSelectionClause, updateSelectionArgs, 0);

                            if (isCurrentTop == 1) {
                                updateWidgetDb(weather, 0, city);
                            }
                        } else {
                            if (Weather.isInfoLogging())
                                Log.i("WeatherApp", " city info is fresh.");

                        }
                    }
                } else {
                    if (Weather.isInfoLogging())
                        Log.i("WeatherApp", "No city found");
                }
                if (curAll != null) {
                    curAll.close();
                }
                break;

            default:
                if (Weather.isDebugLogging())
                    Log.d("WeatherApp", "Update action not found");
                break;

        }
    }

    /**
     * Creates the current-location row from a non-null model, which the caller checks: city and
     * state from the model's location object, location_code from the rounded coordinates, both
     * timestamps set to now, and is_current_location 1. When the provider returns a Uri, the
     * current location becomes the top city, the fifteen-minute alarm starts if the screen is on,
     * and the method returns true. A missing JSON key or a null Uri gives false.
     */
    private boolean insertDbRow(AWWeatherModel weather) {
        try {
            JSONObject location = weather.obj().getJSONObject(
                    AWWeatherModel.Key.ARRAY_LOCATION.name());

            ContentValues val = new ContentValues();
            String city = location.getString(LocationModel.Location_Key.TEXT_CITY.name());
            val.put("city", city);
            val.put("state", location.getString(LocationModel.Location_Key.TEXT_STATE_ID.name()));

            // %f writes six decimals, so 41.88 and -87.63 give "41.880000||-87.630000".
            String locationCode = String.format("%f||%f", mLatitude, mLongitude);
            val.put("location_code", locationCode);

            val.put("last_update", System.currentTimeMillis());
            val.put("last_partial_update", System.currentTimeMillis());
            val.put("forecast_json", weather.obj().toString());
            val.put("is_current_location", 1);

            Uri uri = mCr.insert(Weather.Forecast.CONTENT_URI, val);

            // A null Uri means the provider inserted nothing; the method then falls through to
            // false.
            if (uri != null) {
                // Make the current location the top city
                Weather.updateTopCity(mContext, mContext.getResources().getString(R.string.current_location));
                
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm.isScreenOn()) {
                    startScreenOnAlarm();
                }
                
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Writes a model into the forecast rows matched by the given selection. City and state are
     * copied only when the model has a location object, and location_code is rewritten only for
     * the current location (isCurrent 1). Each write sets last_update and forecast_json, so the
     * row counts as fresh for the next hour. Returns true only when at least one row changed; a
     * null model, a JSON error or no matching row gives false.
     */
    private boolean updateDbRow(AWWeatherModel weather, String updateSelectionClause, String[] updateSelectionArgs,
            int isCurrent) {
        if (weather == null) {
            return false;
        }
        
        ContentValues val = new ContentValues();
        JSONObject location;
        try {
            if (weather.obj().has(AWWeatherModel.Key.ARRAY_LOCATION.name())) {
                location = weather.obj().getJSONObject(AWWeatherModel.Key.ARRAY_LOCATION.name());
                val.put("city", location.getString(LocationModel.Location_Key.TEXT_CITY.name()));
                val.put("state", location.getString(LocationModel.Location_Key.TEXT_STATE_ID.name()));

                if (isCurrent == 1) {
                    val.put("location_code", String.format("%f||%f", mLatitude, mLongitude));
                }
            }
            val.put("last_update", System.currentTimeMillis());
            val.put("forecast_json", weather.obj().toString());

            int rowsUpdated = 0;
            try {
                rowsUpdated = mCr.update(Weather.Forecast.CONTENT_URI, val, updateSelectionClause, updateSelectionArgs);
                if (rowsUpdated > 0) {
                    return true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Renames the current-location row to parts 0 and 1 of the looked-up name and, if that row
     * existed, copies the city to the widget row flagged is_current = 1. A name without a comma
     * makes parseCity[1] throw before any write; that and any other exception is caught and
     * printed.
     */
    private void partialUpdateCurrentForecast(String parseCity[]) {
        ContentValues val = new ContentValues();

        try {
            val.put("city", parseCity[0]);
            val.put("state", parseCity[1]);

            int rowsUpdated = mCr.update(Weather.Forecast.CONTENT_URI, val, CURRENT_LOCATION_SELECTION, null);
            if(rowsUpdated > 0) {
                //fwd city change to current location widget.
                ContentValues widgetVal = new ContentValues();
                widgetVal.put("city", parseCity[0]);
                mCr.update(Weather.Widget.CONTENT_URI, widgetVal, "is_current = 1", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies temperatures, icon, phrase, chosen unit and city from the model into the widget
     * table, kept as one row: the first row returned is updated by its _id, and a row is inserted
     * only when the table is empty. With a null city and isCurrent 1 the city comes from the
     * model's location object. A null model does nothing, and a missing JSON key stops the method
     * before any write.
     */
    private void updateWidgetDb(AWWeatherModel weather, int isCurrent, String city) {
        if (weather == null) {
            return; //do nothing.
        }
        
        JSONObject obj;
        try {
            obj = weather.obj();
            ContentValues val = new ContentValues();

            val.put("current_temp", obj.getString(AWWeatherModel.Key.CURRENT_TEMP.name()));
            val.put("max_temp", obj.getString(AWWeatherModel.Key.MAX_TEMP.name()));
            val.put("min_temp", obj.getString(AWWeatherModel.Key.MIN_TEMP.name()));
            val.put("last_update", System.currentTimeMillis());
            val.put("icon", obj.getString(AWWeatherModel.Key.WEATHER_ICON.name()));
            val.put("phrase", obj.getString(AWWeatherModel.Key.WEATHER_TEXT.name()));
            val.put("is_current", isCurrent);
            // temp unit is int, not string
            val.put("temp_unit", TemperatureUnit.getPositionByTempUnit(mContext, Preferences.getTemperatureUnit(mContext)));
            val.put("city",
                    city == null && isCurrent == 1
                            ? weather.obj()
                                    .getJSONObject(AWWeatherModel.Key.ARRAY_LOCATION.name())
                                    .getString(LocationModel.Location_Key.TEXT_CITY.name())
                            : city);

            String[] widgetProjection = { "_id" };
            Cursor cur = mCr.query(Weather.Widget.CONTENT_URI,
                    widgetProjection, null, null, null);

            if (cur != null && cur.moveToFirst()) {
                // update widget table
                String id = "" + cur.getInt(0); // get the _id row_number

                String updateSelectionClause = "_id LIKE ? ";
                String[] updateSelectionArgs = { id };

                mCr.update(Weather.Widget.CONTENT_URI, val, updateSelectionClause, updateSelectionArgs);

            } else {
                // insert new row in widget table
                mCr.insert(Weather.Widget.CONTENT_URI, val);
            }
            if (cur != null) {
                cur.close();
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Stores the MinuteCast phrase and mobile link in the rows matched by the caller's selection
     * and stamps last_partial_update, which updateMinuteCast uses to keep refreshes five minutes
     * apart. A missing key throws JSONException to the caller before anything is written.
     */
    private void updateMinuteCastInForecast(MinuteCastModel minuteCastModel,
            String updateSelectionClause, String[] updateSelectionArgs) throws JSONException {
        ContentValues val = new ContentValues();

        JSONObject minuteCastObj = minuteCastModel.obj();
        String summary = minuteCastObj.getString(MinuteCastModel.Minute_Cast_Key.PHRASE.name());
        String mobileLink = minuteCastObj.getString(MinuteCastModel.Minute_Cast_Key.TEXT_MOBILE_LINK.name());

        val.put("min_cast_link", mobileLink);
        val.put("min_cast", summary);
        val.put("last_partial_update", System.currentTimeMillis());

        mCr.update(Weather.Forecast.CONTENT_URI, val, updateSelectionClause, updateSelectionArgs);
    }

    /**
     * Called after a current-location forecast write that also updates the widget; forceUpdate is
     * true after the first insert, which also bypasses MinuteCast's five-minute spacing.
     */
    private void checkforPrecipitation(AWWeatherModel weather, boolean forceUpdate) {
        // Refresh MinuteCast for US locations when precipitation is likely,
        // when the last known weather state was not 0, or when forced.
        if (weather != null) {
            JSONObject weatherObj = weather.obj();

            try {
                JSONObject location = weatherObj.getJSONObject(AWWeatherModel.Key.ARRAY_LOCATION.name());
                String countryID = location.getString(LocationModel.Location_Key.TEXT_COUNTRY_ID.name());
                if (Weather.isDebugLogging())
                    Log.d("WeatherApp", "countryID: " + countryID);

                int dayPrecip = weatherObj.getInt(AWWeatherModel.Key.DAY_PERCENT_PRECIPITATION.name());
                int nightPrecip = weatherObj.getInt(AWWeatherModel.Key.NIGHT_PERCENT_PRECIPITATION.name());
                if (Weather.isDebugLogging())
                    Log.d("WeatherApp", "DayPrecip: " + dayPrecip + ", NightPrecip: " + nightPrecip);

                // With country equal to COUNTRY_CODE_US, day 5 and night 20 pass on night > 10;
                // any other country never refreshes, whatever the other values. weather_state
                // reads as -1 when nothing has been saved yet.
                if (countryID.equals(Weather.Minute.COUNTRY_CODE_US)
                        && (dayPrecip > 10 || nightPrecip > 10
                                || Preferences.getIntPref(mContext, "weather_state", -1) != Weather.Minute.DRY
                                || (forceUpdate))) {
                    updateMinuteCast(false, forceUpdate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (Weather.isInfoLogging())
                    Log.i("WeatherApp", "Retrieve Precip failed");
            }
        }
    }

    /**
     * Turns a MinuteCast model into the widget's min_cast text "countMinute,typeId" and drives the
     * MinuteCast alarm: any type other than DRY starts or restarts the five-minute alarm, and DRY
     * stops it. The raw typeId is saved as weather_state before shifting, so checkforPrecipitation
     * compares against the raw type. With countMinute 12, typeId IS_RAINING and a different
     * currentTypeId, the text is "12," followed by WILL_RAIN's value; matching ids keep
     * IS_RAINING's value.
     */
    private void updateMinuteCastInWidget(MinuteCastModel minuteCastModel) throws JSONException {
        JSONObject minuteCastObj = minuteCastModel.obj();
        int typeId = minuteCastObj.getInt(MinuteCastModel.Minute_Cast_Key.TYPE_ID.name());
        int currentTypeId = minuteCastObj.getInt(MinuteCastModel.Minute_Cast_Key.CURRENT_TYPE_ID.name());
        int countMinute = minuteCastObj.getInt(MinuteCastModel.Minute_Cast_Key.COUNT_MINUTE.name());

        if (typeId != Weather.Minute.DRY) {
            startMinuteCastAlarm();
        } else {
            stopMinuteCastAlarm();
        }

        String state = "" + countMinute;
        state += ",";
        Preferences.setIntPref(mContext, "weather_state", typeId);

        // A changing condition is shifted into the 5..8 range
        if (currentTypeId != typeId) {
            if (typeId == Weather.Minute.IS_RAINING) {
                typeId = Weather.Minute.WILL_RAIN;
            } else if (typeId == Weather.Minute.IS_SNOWING) {
                typeId = Weather.Minute.WILL_SNOW;
            } else if (typeId == Weather.Minute.IS_ICE) {
                typeId = Weather.Minute.WILL_ICE;
            } else if (typeId == Weather.Minute.IS_MIX) {
                typeId = Weather.Minute.WILL_MIX;
            }
        }
        state += typeId;

        if (Weather.isDebugLogging())
            Log.d("WeatherApp", "MinuteCast Condition: " + state);

        // Only the widget row flagged is_current 1 receives the state.
        String updateSelectionClause = "is_current LIKE ? ";
        String[] updateSelectionArgs = { "1" };
        ContentValues val = new ContentValues();
        val.put("min_cast", state);

        mCr.update(Weather.Widget.CONTENT_URI, val, updateSelectionClause, updateSelectionArgs);
    }

    /**
     * Returns true when the current-location forecast row exists and its min_cast column is
     * non-null, and false when the row is missing or the column is null.
     */
    private boolean checkForMinuteCastSummary() {
        String[] projection = { "min_cast" };
        String selectionClause = "is_current_location LIKE ? ";
        String[] selectionArgs = { "1" };

        Cursor cur = mCr.query(Weather.Forecast.CONTENT_URI, projection, selectionClause, selectionArgs, null);
        String summary = null;
        if (cur != null && cur.moveToFirst()) {
            summary = cur.getString(0);
            if (Weather.isDebugLogging())
                Log.d("WeatherApp", "Summary: " + summary);
            if (summary != null)
                return true;
        } else {
            if (Weather.isDebugLogging())
                Log.d("WeatherApp", "Cursor returned nothing in updateMinuteCast");
        }
        if (cur != null) {
            cur.close();
        }
        return false;
    }

    /**
     * Refreshes MinuteCast only while the current location is the top city and a provider is
     * enabled. last_partial_update of the current-location row reads as 0 when the row is missing,
     * so the spacing check passes; otherwise, if written at t, a call at t + 4 min is skipped
     * unless forced and one at t + 6 min proceeds. With getCurrentLocation true the location is
     * read and rounded again, returning early if none is available; otherwise the coordinates left
     * by the last update are reused.
     */
    private void updateMinuteCast(boolean getCurrentLocation, boolean isForceUpdate) {
        if (Weather.isDebugLogging())
            Log.d("WeatherApp", "updateMinuteCast: getLocation= " + getCurrentLocation
                    + ", isForceUpdate= " + isForceUpdate);

        if (new ForecastDbHelper(mContext).isTopCityAndCurrentLocation()
                && Weather.anyLocationProviderEnabled(mContext)) {
            long lastPartialUpdate = 0;

            String[] projection = { "last_partial_update" };
            String selectionClause = "is_current_location LIKE ? ";
            String[] selectionArgs = { "1" };
            Cursor cur = mCr.query(Weather.Forecast.CONTENT_URI,
                    projection, selectionClause, selectionArgs, null);

            if (cur != null && cur.moveToFirst()) {
                lastPartialUpdate = cur.getLong(0);
            } else {
                if (Weather.isDebugLogging())
                    Log.d("WeatherApp", "Cursor returned nothing in updateMinuteCast");
            }
            if (cur != null) {
                cur.close();
            }

            if (((System.currentTimeMillis() < (lastPartialUpdate + MIN_CAST_UPDATE_INTERVAL)) &&
                    !isForceUpdate)) {
                if (Weather.isDebugLogging())
                    Log.d("WeatherApp", "MC update not needed, too soon.");
            } else {
                if (getCurrentLocation) {
                    Location location = mWeather.getCurrentLocation(mContext, true);
                    if (location == null) {
                        if (Weather.isInfoLogging())
                            Log.i("WeatherApp", "MC update fail, Location null");
                        return;
                    } else {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        mLatitude = (double) Math.round(latitude * 100) / 100;
                        mLongitude = (double) Math.round(longitude * 100) / 100;
                    }
                }

                try {
                    MinuteCastModel minuteCast = mClient.getMinuteCast(mLatitude + "," + mLongitude);
                    if (minuteCast != null) {
                        // The forecast write comes first; if it throws on a missing key, the
                        // widget row and the alarm stay as they were.
                        updateMinuteCastInForecast(minuteCast, selectionClause, selectionArgs);
                        updateMinuteCastInWidget(minuteCast);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers mWeatherReceiver, attaches the provider receiver and schedules the hourly alarm.
     * The alarm PendingIntents from genIntent target this service, so alarm actions arrive through
     * onStartCommand, and mWeatherReceiver acts only on screen and user-switch actions.
     */
    private void registerTriggers() {
        // Create a new IntentFilter that will capture all the action we are
        // interested in
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.motorola.commandcenter3.weather.PERIODIC_UPDATE_FORECASTS");

        // minutecast
        filter.addAction("com.motorola.commandcenter3.weather.UPDATE_MINUTE_CAST"); // alarm for minute cast
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(Intent.ACTION_USER_FOREGROUND);

        // Register the weather receiver with the filter
        registerReceiver(mWeatherReceiver, filter);

        registerProviders();
        startWeatherUpdateAlarm();
    }

    /**
     * Kept apart from registerTriggers so user background and foreground can detach and reattach
     * just this receiver.
     */
    private void registerProviders() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(mProviderReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * for example on destroy after the user went to background; that case is only logged.
     */
    private void unregisterProviders() {
        if (mProviderReceiver != null) {
            try {
                unregisterReceiver(mProviderReceiver);
            } catch (IllegalArgumentException e) {
                if (Weather.isErrorLogging())
                    Log.e("WeatherApp", "Provider Receiver not registered");
            }
        }
    }

    /**
     * Reverses registerTriggers and also cancels each alarm this class can schedule, including
     * those started later by screen, MinuteCast and location events.
     */
    private void unregisterTriggers() {
        if (mWeatherReceiver != null) {
            try {
                unregisterReceiver(mWeatherReceiver);
            } catch (IllegalArgumentException e) {
                if (Weather.isErrorLogging())
                    Log.e("WeatherApp", "Receiver not registered");
            }
        }
        unregisterProviders();
        stopWeatherUpdateAlarm();
        stopScreenOnAlarm();
        stopMinuteCastAlarm(); // stop minute cast alarm
        stopLocationReqAlarm();
    }

    /**
     * Repeating ELAPSED_REALTIME alarm, first firing one hour after creation and then hourly; it
     * is not a wakeup alarm, so a sleeping device gets it when it next wakes. Each firing sends
     * PERIODIC_UPDATE_FORECASTS to onStartCommand.
     */
    private void startWeatherUpdateAlarm() {

        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

        // Time to start the first alarm-trigger. UPDATE_INTERVAL_MS
        // ms from now.
        long startAtMillis = SystemClock.elapsedRealtime() + UPDATE_INTERVAL_MS;
        long intervalMillis = UPDATE_INTERVAL_MS;

        am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                startAtMillis, intervalMillis,
                genIntent("com.motorola.commandcenter3.weather.PERIODIC_UPDATE_FORECASTS"));
        if (Weather.isDebugLogging())
            Log.d("WeatherApp", "weather update alarm set for " + (intervalMillis / ONE_MINUTE_MS) + " minutes");
    }
    private void stopWeatherUpdateAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        am.cancel(genIntent("com.motorola.commandcenter3.weather.PERIODIC_UPDATE_FORECASTS"));
        if (Weather.isDebugLogging())
          Log.d("WeatherApp", "stop weather update alarm");
    }

    /**
     * Builds the service PendingIntent for an action with request code 0 and no flags. Intents
     * that differ by action are distinct to PendingIntent, so each action has its own alarm, and
     * start and stop calls for one action match each other.
     */
    private PendingIntent genIntent(String action) {
        Intent i = new Intent(action);
        i.setClass(mContext, WeatherService.class);
        return PendingIntent.getService(mContext, 0, i, 0);
    }

    /**
     * Non-wakeup RTC alarm every fifteen minutes, first after fifteen minutes, sending
     * UPDATE_CURRENT_LOCATION_FORECAST. Setting it again with the same PendingIntent replaces the
     * old schedule rather than adding a second alarm.
     */
    private void startScreenOnAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + (15 * ONE_MINUTE_MS),
                (15 * ONE_MINUTE_MS),
                genIntent("com.motorola.commandcenter3.weather.UPDATE_CURRENT_LOCATION_FORECAST"));
        if (Weather.isDebugLogging())
            Log.d("WeatherApp", "screen on alarm set for 15 minutes");
    }

    private void stopScreenOnAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        am.cancel(genIntent("com.motorola.commandcenter3.weather.UPDATE_CURRENT_LOCATION_FORECAST"));
        if (Weather.isDebugLogging())
            Log.d("WeatherApp", "stop screen on alarm");
    }

    // MINUTECAST ALARM
    private void startMinuteCastAlarm() {
        // The cancel before setRepeating resets the five-minute cycle, so each call moves the next
        // firing a full interval away. isMinuteCastAlarmOn is set only here and cleared only in
        // stopMinuteCastAlarm, which lets update know the alarm is running.
        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        am.cancel(genIntent("com.motorola.commandcenter3.weather.UPDATE_MINUTE_CAST"));
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + MIN_CAST_UPDATE_INTERVAL,
                MIN_CAST_UPDATE_INTERVAL, genIntent("com.motorola.commandcenter3.weather.UPDATE_MINUTE_CAST"));
        isMinuteCastAlarmOn = true;
        if (Weather.isDebugLogging())
            Log.d("WeatherApp", "MinuteCastAlarm set for " +
                (MIN_CAST_UPDATE_INTERVAL / ONE_MINUTE_MS) + " minutes");
    }

    /**
     * Cancels the MinuteCast alarm and clears the flag, so fresh current-location checks stop
     * refreshing MinuteCast.
     */
    private void stopMinuteCastAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        am.cancel(genIntent("com.motorola.commandcenter3.weather.UPDATE_MINUTE_CAST"));
        isMinuteCastAlarmOn = false;
        if (Weather.isDebugLogging())
            Log.d("WeatherApp", "stop minute cast alarm");
    }

    /**
     * Posts update(updateAction, forceUpdate) to mHandler after two minutes while
     * mAttemptsUpdateForecasts is at most MAX_RETRIES_ALLOWED. With the limit 2, failures at
     * counts 0, 1 and 2 each post a retry and raise the count to 1, 2 and 3; the next failure sees
     * 3, gives up, resets the count to 0 and stops location acquisition.
     */
    private void postRetryAttemptAtLaterTime(final int updateAction, final boolean forceUpdate) {

        if (mAttemptsUpdateForecasts > MAX_RETRIES_ALLOWED) {
            if (Weather.isInfoLogging())
                Log.i("WeatherApp", "Retried " + mAttemptsUpdateForecasts + " times. No more tries.");
            mAttemptsUpdateForecasts = 0;
            mWeather.stopAcquireLocation(mContext);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    // update current location forecast
                    if (Weather.isInfoLogging())
                        Log.i("WeatherApp", "Re-attempting to update current locations");
                    update(updateAction, forceUpdate);
                }
            };

            mAttemptsUpdateForecasts++;
            mHandler.postDelayed(runnable, MILLIS_TO_WAIT_BEFORE_RETRY);
        }
    }

    /**
     * One-shot non-wakeup alarm three minutes from now that sends STOP_LOCATION_REQUEST_TIMER, the
     * location timeout handled in onStartCommand.
     */
    private void startLocationReqAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + LOCATION_REQ_INTERVAL,
                genIntent("com.motorola.commandcenter3.weather.STOP_LOCATION_REQUEST_TIMER"));
        if (Weather.isDebugLogging())
            Log.d("WeatherApp", "location request alarm set for 3 minutes");
    }

    /**
     * Called when a location arrives and on destroy, so the timeout does not fire after
     * acquisition has succeeded.
     */
    private void stopLocationReqAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        am.cancel(genIntent("com.motorola.commandcenter3.weather.STOP_LOCATION_REQUEST_TIMER"));
        if (Weather.isDebugLogging())
            Log.d("WeatherApp", "stop location request alarm");
    }
}
