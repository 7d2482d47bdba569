/*
 * Rebuilds the row widget's RemoteViews through RowBuilder, sets the date flipper to match the
 * shared static RowBuilder.sRowState, and pushes the views to every RowProvider widget instance.
 * IntentService handles requests one at a time on a worker thread, so the sleeps here delay any
 * queued update. After pushing, the state moves on by itself: from WAIT it sleeps, switches to
 * weekday and queues another update, and from SHOW_WEEKDAY it sleeps, switches to date and queues
 * one more. A WAIT start therefore runs WAIT, then weekday shown, then date shown.
 */
package com.motorola.commandcenter3;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Helper class which updates the row-widget remote-views.
 *
 */
public class RowWidgetUpdater extends IntentService {
    // name of the object this file represents
    private static final String TAG = "RowWidgetUpdater";

    /**
     * Pause in the WAIT state before the label is switched to the weekday; it blocks the worker
     * thread for its whole length.
     */
    private static final long WAIT_TIME = 2000; //ms
    /**
     * How long the weekday stays shown before the state is set back to date.
     */
    private static final long WEEKDAY_TIME = 3000; //ms

    private static final int DATE_INDEX = 0;
    private static final int WEEKDAY_INDEX = 1;

    /**
     * Child this instance last selected on row_date_flipper. setDisplayedChild is only added to
     * the views when the wanted child differs: SHOW_WEEKDAY at index 0 switches to 1, and a second
     * SHOW_WEEKDAY leaves it alone.
     */
    private int mCurrentViewIndex = 0;


    public RowWidgetUpdater() {
        super("RowWidgetUpdater");
    }

    static public void updateWidget(Context context) {
        context.startService(getUpdateWidgetIntent(context));
    }

    static public Intent getUpdateWidgetIntent(Context context) {

        // Explicit intent for this class built on the application context, so the caller's context
        // is not captured.
        return new Intent(context.getApplicationContext(), RowWidgetUpdater.class);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleUpdate();
    }

    private void handleUpdate() {

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName theWidget = new ComponentName(getApplicationContext(), RowProvider.class);
        RowBuilder builder = new RowBuilder();
        RemoteViews widgetRoot = builder.buildWidget(getApplicationContext());


        if (RowBuilder.sRowState == RowBuilder.LabelState.SHOW_WEEKDAY) {
            if (mCurrentViewIndex == DATE_INDEX) {
                widgetRoot.setDisplayedChild(R.id.row_date_flipper, WEEKDAY_INDEX);
                mCurrentViewIndex = WEEKDAY_INDEX;
            }
        } else if (RowBuilder.sRowState == RowBuilder.LabelState.SHOW_DATE) {
            if (mCurrentViewIndex == WEEKDAY_INDEX) {
                widgetRoot.setDisplayedChild(R.id.row_date_flipper, DATE_INDEX);
                mCurrentViewIndex = DATE_INDEX;
            }
        }

        // An empty array skips the loop, but the sleep and the state cycle below still run.
        int[] allWidgetIds = widgetManager.getAppWidgetIds(theWidget);
        for (int widgetId : allWidgetIds) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "Updating Widget widgetId =" + widgetId);
            }
            widgetManager.updateAppWidget(widgetId, widgetRoot);
        }
        if (Utils.dLogging() && allWidgetIds.length == 0) {
            Utils.dLog(TAG, "allWidgetIds[] is empty. No update can be performed ");
        }

        // Give the system a bit of breathing room after the update.
        try {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "sleeping for 200 ms");
            }
            Thread.sleep(Constants.APP_WIDGET_MIN_UPDATE_INTERVAL_MS);
        } catch (InterruptedException e) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "sleep interrupted " + e);
            }
        }


        // Example: state WAIT sleeps WAIT_TIME, sets weekday and requeues; that run shows the
        // weekday, sleeps WEEKDAY_TIME, sets date and requeues; the date run matches neither
        // branch, so the cycle stops.
        if (RowBuilder.sRowState == RowBuilder.LabelState.WAIT) {
            try {
                Thread.sleep(WAIT_TIME);
                RowBuilder.setStateWeekday();
                getApplicationContext().startService(getUpdateWidgetIntent(getApplicationContext()));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (RowBuilder.sRowState == RowBuilder.LabelState.SHOW_WEEKDAY) {
            try {
                Thread.sleep(WEEKDAY_TIME);
                RowBuilder.setStateDate();
                getApplicationContext().startService(getUpdateWidgetIntent(getApplicationContext()));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
