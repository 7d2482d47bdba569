/*
 * Runs a once-a-day metrics job through an alarm that restarts this service. startMetrics only
 * schedules the next alarm. When that alarm fires, the start intent carries EXTRA_FROM_ALARM, so
 * the weather metrics event is sent and the next day's alarm is set, which keeps the cycle going.
 * stopMetrics cancels the pending alarm and clears the weather and daily preferences. Intents are
 * handled one at a time on the IntentService worker thread.
 */
package com.motorola.commandcenter3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.commandcenter3.weather.Preferences;

import java.util.Calendar;

public class MetricsIntentService extends IntentService {
    private static final String    TAG                   = "MetricsIntentService";
    private static final String    ACTION_START_METRICS  = "com.motorola.commandcenter3.action.START_METRICS";
    private static final String    ACTION_STOP_METRICS   = "com.motorola.commandcenter3.action.STOP_METRICS";
    private static final int       CHECKIN_HOUR          = 1;
    private static final String    EXTRA_FROM_ALARM      = "EXTRA_FROM_ALARM";


    public static void startMetrics(Context context) {
        Intent intent = new Intent(context, MetricsIntentService.class);
        intent.setAction(ACTION_START_METRICS);
        context.startService(intent);
    }

    /**
     * Sends the STOP action through startService rather than stopService, so that onHandleIntent
     * runs the cancel and the cleanup.
     */
    public static void stopMetrics(Context context) {
        Intent intent = new Intent(context, MetricsIntentService.class);
        intent.setAction(ACTION_STOP_METRICS);
        context.startService(intent);
    }

    public MetricsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START_METRICS.equals(action)) {
                handleStartMetrics(intent);
            }
            else if (ACTION_STOP_METRICS.equals(action)) {
                handleStopMetrics();
            }
        }
    }

    private void handleStartMetrics(Intent intent) {
        Calendar now = Calendar.getInstance();
        int hour     = now.get(Calendar.HOUR_OF_DAY);

        // if from alarm, then send the metrics
        if (intent != null && intent.hasExtra(EXTRA_FROM_ALARM)) {
            CmdCenterMetrics.sendCmdCenterWeatherEvent(getApplicationContext());
        }
        // schedule the next run at the check-in hour of the next day
        Calendar next = Calendar.getInstance();
        // Counts the hours until the check-in hour tomorrow. At 15:40, 24 - 15 + 1 gives 10 hours
        // ahead, which is 01:40, and zeroing the minute yields 01:00. At 00:20 it is 25 hours
        // ahead, so today's 01:00 is skipped. Seconds and milliseconds are left as they are.
        int startTill = 24 - hour + CHECKIN_HOUR;
        next.add(Calendar.HOUR_OF_DAY, startTill);
        next.set(Calendar.MINUTE, 0);

        if (Utils.dLogging()) {
            Utils.dLog(TAG,"setting time " + startTill + " from now - " +
                    next.get(Calendar.HOUR_OF_DAY) + ":" +
                    next.get(Calendar.MINUTE));
        }
        setMetricsAlarm(next.getTimeInMillis());
    }

    private void handleStopMetrics() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(getMetricsIntent());

        Preferences.clearPrefs(getApplicationContext());
        Utils.clearDailyPrefs(getApplicationContext());
    }

    private void setMetricsAlarm(long time) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = getMetricsIntent();
        am.cancel(pIntent);
        am.set(AlarmManager.RTC_WAKEUP, time, pIntent);
    }

    /**
     * The alarm path and the cancel path both build this same service intent with request code 0,
     * so cancel() matches the alarm set earlier. FLAG_UPDATE_CURRENT reuses that PendingIntent.
     */
    private PendingIntent getMetricsIntent() {
        Intent i = new Intent(getApplicationContext(), MetricsIntentService.class);
        i.setAction(ACTION_START_METRICS);
        i.putExtra(EXTRA_FROM_ALARM, true);
        return PendingIntent.getService(getApplicationContext(), 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
