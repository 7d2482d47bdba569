/*
 * Acts as the widget provider for the row widget and hands its work to WidgetService. Enabling
 * turns off the CmdCenterProvider component, records TYPE_ROW as the widget type and starts the
 * service with ACTION_ON_ENABLED. Each update starts the service with ACTION_ON_UPDATE. Disabling
 * stops metrics, stops the service and broadcasts the weather service stop action.
 */
package com.motorola.commandcenter3;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class RowProvider extends AppWidgetProvider {
    private static final String TAG = "RowProvider";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if(Utils.dLogging()){Utils.dLog(TAG, "onEnabled()");}

        //Disable CmdCenterProvider
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps this process alive while the other provider component is switched
        // off, so the rest of onEnabled still runs.
        pm.setComponentEnabledSetting(
                new ComponentName(context, CmdCenterProvider.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        Context appContext = context.getApplicationContext();
        Utils.setWidgetType(appContext, Constants.TYPE_ROW);
        Intent serviceIntent = new Intent(appContext, WidgetService.class);
        serviceIntent.setAction(Constants.ACTION_ON_ENABLED);
        appContext.startService(serviceIntent);

    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds){
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if(Utils.dLogging()){Utils.dLog(TAG, "onUpdate()");}
        Context appContext = context.getApplicationContext();

        Intent serviceIntent = new Intent(appContext, WidgetService.class);
        serviceIntent.setAction(Constants.ACTION_ON_UPDATE);
        appContext.startService(serviceIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Context appContext = context.getApplicationContext();
        // Metrics are stopped through their own service, which cancels the daily alarm and clears
        // preferences apart from WidgetService, which is stopped next.
        MetricsIntentService.stopMetrics(appContext);

        Intent stopWidgetService = new Intent(appContext, WidgetService.class);
        appContext.stopService(stopWidgetService);

        appContext.sendBroadcast(new Intent("com.motorola.commandcenter3.weather.action.STOP_WEATHER_SERVICE"));
        super.onDisabled(appContext);
        if(Utils.dLogging()){Utils.dLog(TAG, "onDisabled()");}
    }

}
