/*
 * Rebuilds the widget once with Cc3Builder and pushes the same RemoteViews to every instance of
 * CmdCenterProvider. Afterwards, if Cc3Builder reports an animation, it sleeps WING_ANIM_LENGTH
 * and starts a WING_CLICKED update. If the state is transient, it schedules a CLEAR_TURBO update
 * 3000 ms later. If no animation ran, it sleeps APP_WIDGET_MIN_UPDATE_INTERVAL_MS. IntentService
 * handles queued intents one at a time on one worker thread, so these sleeps delay the next queued
 * update.
 */
package com.motorola.commandcenter3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

public class Cc3WidgetUpdater extends IntentService
{
    private static final String TAG = "Cc3WidgetUpdater";

    public static void updateWidget(Context context)
    {
        // startService queues the intent, and onHandleIntent later runs it on the service's worker
        // thread rather than the caller's.
        context.startService(getUpdateWidgetIntent(context));
    }

    public static Intent getUpdateWidgetIntent(Context context)
    {
        return new Intent(context.getApplicationContext(), Cc3WidgetUpdater.class);
    }

    public Cc3WidgetUpdater()
    {
        super("Cc3WidgetUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        handleUpdate();
    }

    private void handleUpdate()
    {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(getApplicationContext());
        ComponentName theWidget = new ComponentName(getApplicationContext(),
                CmdCenterProvider.class);
        // One build serves all widget ids, so every instance shows identical views.
        Cc3Builder cc3 = new Cc3Builder();
        RemoteViews remoteViews = cc3.buildWidget(getApplicationContext());

        // When no widgets exist, the loop does nothing and only the debug log below records it.
        int allWidgetIds[] = appWidgetManager.getAppWidgetIds(theWidget);
        for (int widgetId : allWidgetIds)
        {
            if (Utils.dLogging())
                Utils.dLog(TAG, "Updating Widget widgetId =" + widgetId);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        // Cleared on the animation path, which has already slept, so the trailing minimum-interval
        // sleep is skipped.
        boolean sleep = true;
        if (Utils.dLogging() && (allWidgetIds.length == 0))
            Utils.dLog(TAG, "allWidgetIds[] is empty. No update can be performed ");

        if (Cc3Builder.isWidgetAnimating())
        {
            sleep = false;
            try
            {
                if (Utils.dLogging())
                    Utils.dLog(TAG, "sleeping for 500");
                // If this sleep is interrupted, the catch skips the WING_CLICKED start, so the
                // follow-up state switch is never sent.
                Thread.sleep(Constants.WING_ANIM_LENGTH);
                if (Utils.dLogging())
                    Utils.dLog(TAG, "sending switchSate intent");
                Intent intent = Utils.getWidgetUpdateIntent();
                intent.setAction("com.motorola.commandcenter3.action.WING_CLICKED");
                startService(intent);
            }
            catch (InterruptedException e)
            {
                if (Utils.dLogging())
                    Utils.dLog(TAG, "sleep interrupted " + e);
            }
        }
        if (Cc3Builder.isTransientState()) // alarm is set to clean state if
                                           // transient
        {
            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = Utils.getWidgetUpdateIntent();
            intent.setAction("com.motorola.commandcenter3.action.CLEAR_TURBO");
            // Request code 0 and flags 0 mean an equal intent maps to the same PendingIntent.
            // setExact on it therefore replaces any CLEAR_TURBO alarm still pending instead of
            // adding a second one.
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
                    0,
                    intent,
                    0);

            // ELAPSED_REALTIME counts from boot and does not wake the device, so a sleeping device
            // runs the clear when it next wakes.
            manager.setExact(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 3000,
                    pendingIntent);
        }
        if (sleep)
        {
            try
            {
                if (Utils.dLogging())
                    Utils.dLog(TAG, "sleeping for 200 ms");
                // Holding the worker thread here spaces consecutive updates at least this far
                // apart, because the next queued intent waits for this method to return.
                Thread.sleep(Constants.APP_WIDGET_MIN_UPDATE_INTERVAL_MS);
            }
            catch (InterruptedException e)
            {
                if (Utils.dLogging())
                    Utils.dLog(TAG, "sleep interrupted " + e);
            }
        }
    }
}
