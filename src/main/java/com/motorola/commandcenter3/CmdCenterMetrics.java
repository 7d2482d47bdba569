/*
 * Gathers the day's weather-widget usage counters from shared preferences and widget state, packs
 * them into a string table, and publishes it as one check-in event on a background thread.
 * sendCmdCenterWeatherEvent builds the table. buildAndSendCheckinEvent skips an empty table, then
 * copies every entry into the event and publishes it through the content resolver, but only when
 * CheckinEventWrapper reports it is initialized and the header is accepted. It resets the stored
 * counters only after publish returns without throwing, so a skipped or failed send leaves them in
 * place.
 */
package com.motorola.commandcenter3;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.motorola.commandcenter3.weather.Preferences;

import java.util.Hashtable;
import java.util.Iterator;

public final class CmdCenterMetrics {
	private static final String TAG = "CmdCenterMetrics";
	private static final String GROUP_NAME = "MOT_HOME_STATS_L2";
	/**
	 * This is the version sent in every event header.
	 */
	private static final String VERSION = "1.2";
	private static final String VERSION_1_0 = "1.0";
	private static final String VERSION_1_1 = "1.1";
	private static final String VERSION_1_2 = "1.2";
	private static final String EVENT_WEATHER_DAILY =  "WeatherWidgetDailyStats";

	/**
	 * These short keys are the field names in the published event; they differ from the preference
	 * names read below, for example "hour" is sent as "hr".
	 */
	protected static final String KEY_CUR = "cur";
	protected static final String KEY_MIN = "min";
	protected static final String KEY_HOUR = "hr";
	protected static final String KEY_DAY = "day";
	protected static final String KEY_RADAR = "rdr";
	protected static final String KEY_ACCU = "aw";
	protected static final String KEY_BUCKET1 = "b1";
	protected static final String KEY_BUCKET2 = "b2";
	protected static final String KEY_BUCKET3 = "b3";
	protected static final String KEY_BUCKET4 = "b4";
	protected static final String KEY_BUCKET5 = "b5";
	protected static final String KEY_CITY = "cty";

	protected static final String KEY_LOC_EN = "le";
	protected static final String KEY_APK_VERSION = "APKVER";

	protected static final String KEY_ACCENT_COLOR = "ac";
	protected static final String KEY_WIDGET_TRANSITS = "tr";
	protected static final String KEY_IS_AFX_COLOR = "iac";
	protected static final String KEY_WIDGET_OPEN = "wo";
	protected static final String KEY_ACCENT_COLOR_CHANGES = "acc";

	protected static void sendCmdCenterWeatherEvent(Context context) {
		Hashtable<String, String> hash = new Hashtable<String, String>();
		SharedPreferences prefs = Preferences.getAppSharedPreferences(context
				.getApplicationContext());
		// Missing preferences read as 0, so each counter key is always present, with zero before
		// any activity.
		hash.put(KEY_CUR, Integer.toString(prefs.getInt("cur", 0)));
		hash.put(KEY_MIN, Integer.toString(prefs.getInt("min", 0)));
		hash.put(KEY_HOUR, Integer.toString(prefs.getInt("hour", 0)));
		hash.put(KEY_DAY, Integer.toString(prefs.getInt("day", 0)));
		hash.put(KEY_RADAR, Integer.toString(prefs.getInt("radar", 0)));
		hash.put(KEY_ACCU, Integer.toString(prefs.getInt("accu", 0)));
		hash.put(KEY_BUCKET1, Integer.toString(prefs.getInt("bucket1", 0)));
		hash.put(KEY_BUCKET2, Integer.toString(prefs.getInt("bucket2", 0)));
		hash.put(KEY_BUCKET3, Integer.toString(prefs.getInt("bucket3", 0)));
		hash.put(KEY_BUCKET4, Integer.toString(prefs.getInt("bucket4", 0)));
		hash.put(KEY_BUCKET5, Integer.toString(prefs.getInt("bucket5", 0)));
		hash.put(KEY_CITY, Integer.toString(prefs.getInt("city_count", 0)));
		hash.put(KEY_LOC_EN, Boolean.toString(prefs.getBoolean("current_location_checkbox", false)));
		hash.put(KEY_ACCENT_COLOR, Utils.getStrAccentColor(context));
		hash.put(KEY_WIDGET_TRANSITS, Integer.toString(Utils.getWidgetTransits(context)));
		hash.put(KEY_WIDGET_OPEN, Long.toString(Utils.getCurrentWidgetOpenDuration(context)));
		hash.put(KEY_ACCENT_COLOR_CHANGES, Integer.toString(Utils.getAccentColorChanges(context)));
		String isafxcolor = Utils.isAfxAccentColor(context);
		// Hashtable rejects null values, so this key is added only when a value exists.
		if (isafxcolor != null) {
			hash.put(KEY_IS_AFX_COLOR, isafxcolor);
		}
		try {
			// Reads this package's own versionCode; if the lookup fails, the key is left out and
			// the rest of the table is still sent.
			hash.put(KEY_APK_VERSION,
					Integer.toString(context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			if (Utils.dLogging())
				Utils.dLog(TAG, "error trying to get package version");
			e.printStackTrace();
		}
		if (Utils.dLogging())
			Utils.dLog(TAG, "metrics hashmap:\n" + hash.toString());
		buildAndSendCheckinEvent(GROUP_NAME, EVENT_WEATHER_DAILY,
				hash, context.getApplicationContext());
	}

	private static void buildAndSendCheckinEvent(String tag, String id,
			Hashtable<String, String> table, Context context) {
		if (table == null || table.isEmpty()) {
			if (Utils.dLogging())
				Utils.dLog(TAG, "No instrumentation. table is null or empty");
			return;
		}
		// The resolver is taken on the calling thread and captured for the worker.
		final ContentResolver cr = context.getApplicationContext()
				.getContentResolver();
		// Each call starts a new thread and returns at once; the caller gets no signal of success.
		new Thread() {
			@Override
			public void run() {
				// If the wrapper is not initialized, the thread ends without sending or clearing
				// anything.
				if (CheckinEventWrapper.isInitialized()) {
					try {
						Iterator<String> it = table.keySet().iterator();
						// One timestamp serves the header and the log line.
						long timestamp = System.currentTimeMillis();
						CheckinEventWrapper event = new CheckinEventWrapper();
						// A rejected header skips publishing and leaves the counters as they are.
						if (event.setHeader(tag, id, VERSION, timestamp)) {
							String key;
							while (it.hasNext()) {
								key = it.next().toString();
								event.setValue(key, table.get(key));
							}
							event.publish(cr);
							if (Utils.dLogging()) {
								Utils.dLog(TAG, "publish event: tag =" + tag
										+ ", id =" + id + ", version = "
										+ VERSION + ", timestamp = "
										+ timestamp);
								Utils.dLog(TAG,
										"table: " + table.toString());
							}
							// Counters are reset only after a publish that did not throw.
							Preferences.clearPrefs(context.getApplicationContext());
							Utils.clearDailyPrefs(context.getApplicationContext());
						}
					} catch (Exception e) {
						if (Utils.dLogging())
							Utils.dLog(TAG, "checkinEvent exception " + e.toString());
					}
				}
			}
		}.start();
	}

}
