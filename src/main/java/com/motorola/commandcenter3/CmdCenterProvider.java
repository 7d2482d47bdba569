/*
 * Receives the command-center widget's lifecycle callbacks and hands the work to other components.
 * Enabling and updating start WidgetService with action strings that
 * CmdCenterBase.receiverTriggered also handles. Disabling stops metrics, the widget service and
 * the weather service.
 */
package com.motorola.commandcenter3;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class CmdCenterProvider extends AppWidgetProvider {

	private static final String TAG = "CmdCenterProvider";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		if(Utils.dLogging()) Utils.dLog(TAG, "onEnabled()");
		context = context.getApplicationContext();

		final PackageManager pkgManager = context.getPackageManager();
		// Enabling this widget turns off the RowProvider component; DONT_KILL_APP keeps the
		// running process alive through the change.
		pkgManager.setComponentEnabledSetting(new ComponentName(
			context, RowProvider.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP);

		// The widget type is stored before the service starts, so the service sees it.
		Utils.setWidgetType(context, Constants.TYPE_COMMANDCENTER);
		Intent i = new Intent(context, WidgetService.class);
		i.setAction("com.motorola.commandcenter3.action.ACTION_ON_ENABLED");
		// Both enable and update record a widget transit once the action reaches the receiver.
		context.startService(i);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager widgetManager,
		int[] ids) {
		super.onUpdate(context, widgetManager, ids);
		if(Utils.dLogging()) Utils.dLog(TAG, "onUpdate()");
		context = context.getApplicationContext();
		Intent i = new Intent(context, WidgetService.class);
		i.setAction("com.motorola.commandcenter3.action.ACTION_ON_UPDATE");
		context.startService(i);
	}

	@Override
	public void onDeleted(Context ctxt, int[] appWidgetIds) {
		super.onDeleted(ctxt, appWidgetIds);
	}

	@Override
	public void onDisabled(Context ctxt) {
		// Teardown runs on the application context before the superclass call.
		ctxt = ctxt.getApplicationContext();
		MetricsIntentService.stopMetrics(ctxt);
		ctxt.stopService(new Intent(ctxt, WidgetService.class));
		ctxt.sendBroadcast(new Intent("com.motorola.commandcenter3.weather.action.STOP_WEATHER_SERVICE"));
		super.onDisabled(ctxt);
		if(Utils.dLogging()) Utils.dLog(TAG, "onDisabled()");
	}
}
