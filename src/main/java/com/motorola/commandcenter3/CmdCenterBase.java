/*
 * Keeps the command-center widget in step with battery, charge-rate, mod, settings and weather
 * changes: it tells the host which broadcasts and content URIs to watch, then reacts when they
 * fire. Broadcasts enter through receiverTriggered, which acts on the action and then redraws.
 * Battery broadcasts also pass through handleBatteryTrigger, which compares each reading with
 * static last-seen values and redraws only if something moved. Because those values are static,
 * every instance shares them for the life of the process. Provider changes always redraw.
 */
package com.motorola.commandcenter3;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;

import com.motorola.commandcenter3.weather.Weather;

import java.util.ArrayList;
import java.util.List;

public class CmdCenterBase implements WidgetBase {
	public static final String TAG = "CmdCenterBase";
	/**
	 * Starts at -1 so the first normal reading (0 to 100) counts as a change.
	 */
	private static int sPrevBatteryPercent = -1;
	private static int sPrevBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private static int sPrevModStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private static int sPrevModPercent = -1;
	/**
	 * Starts at the none rate, so a first broadcast reporting none changes no transient state.
	 */
	private static int sPrevChargeRate = Constants.EXTRA_CHARGE_RATE_NONE;
	private Context mContext;

	public CmdCenterBase(Context context) {
		// Holds the application context so this object does not keep a shorter-lived Activity or
		// Service context alive.
		mContext = context.getApplicationContext();
	}

	@Override
	public List<IntentFilter> getReceiverTriggers() {
		// One combined filter means a single receiver gets battery, date/time and charge-state
		// actions alike.
		List<IntentFilter> list = new ArrayList<IntentFilter>();
		IntentFilter otherFilters = new IntentFilter();
		otherFilters.addAction(Intent.ACTION_BATTERY_CHANGED);
		Utils.setDateTimeFilter(otherFilters);
		Utils.setChargeStateFilter(otherFilters);
		list.add(otherFilters);
		return list;
	}

	@Override
	public List<Uri> getContentProviderTriggers() {
		List<Uri> list = new ArrayList<Uri>();
		list.add(Settings.System.CONTENT_URI);
		list.add(Weather.Widget.CONTENT_URI);
		return list;
	}

	@Override
	public void receiverTriggered(Intent intent) {
		// Broadcasts with an empty action are ignored and cause no redraw.
		if (intent != null && !intent.getAction().isEmpty()) {
			final String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				if (Utils.dLogging())
					Utils.dLog(TAG, "got battery change intent");
				handleBatteryTrigger(intent);
			} else if ("com.motorola.commandcenter3.action.ACTION_ON_ENABLED".equals(action)) {
				Utils.recordWidgetTransits(mContext);
			} else if ("com.motorola.commandcenter3.action.ACTION_ON_UPDATE".equals(action)) {
				Utils.recordWidgetTransits(mContext);
			} else if ("com.motorola.commandcenter3.action.WING_CLICKED".equals(action)) {
				Cc3Builder.doWingclick(mContext);
				Utils.recordWidgetTransits(mContext);
			} else if ("com.motorola.commandcenter3.action.REFRESH_WIDGET".equals(action)) {
				// do nothing
			} else if ("com.motorola.commandcenter3.action.CHANGE_COLOR".equals(action)) {
				if (Utils.dLogging())
					Utils.dLog(TAG, "GOT ACTION CHANGE COLOR");
				// read the new accent color out of the extras
				int color = intent.getIntExtra(
						"com.motorola.commandcenter3.extra.ACCENT_COLOR", 0x00000000);
				// A broadcast without the extra passes 0 as the color.
				Cc3Builder.setAccentColor(mContext, color);
			} else if ("com.motorola.commandcenter3.action.CLEAR_TURBO".equals(action)) {
				if (Utils.dLogging())
					Utils.dLog(TAG, "Clear transient view");
				Cc3Builder.clearTransientState();
			}
			// Runs for every non-empty action, matched or not, after the branch above has updated
			// any state, so the redraw sees the new state.
			updateWidget();
		}
	}

	@Override
	public void providerTriggered(Uri providerUri) {
		if (Utils.dLogging())
			Utils.dLog(TAG, "provider triggered: " + providerUri);
		updateWidget();
	}

	private void handleBatteryTrigger(Intent intent) {
		boolean shouldUpdateWidget = false;
		// get battery content
		shouldUpdateWidget = modChanged(intent) || batteryChanged(intent);
		// A broadcast without the extra reads as -1.
		int newChargeRate = intent.getIntExtra("charge_rate",
					-1);
		if (sPrevChargeRate != newChargeRate) {
			if (Utils.dLogging())
				Utils.dLog(TAG, "sPrevChargeRate = " + sPrevChargeRate
							+ ", newChargeRate = " + newChargeRate);
			if (newChargeRate == Constants.EXTRA_CHARGE_RATE_TURBO) {
				Cc3Builder.setTransientStateTurbo();
				if (Utils.dLogging())
					Utils.dLog(TAG, "mChargeRate is turbo, set turboPlugged = true");
			} else if ((newChargeRate == Constants.EXTRA_CHARGE_RATE_NONE)) {
				// Only leaving turbo for none clears the view; turbo to a missing rate (-1) takes
				// the else branch and keeps it.
				if (sPrevChargeRate == Constants.EXTRA_CHARGE_RATE_TURBO) {
					if (Utils.dLogging()) Utils.dLog(TAG, "turbo power unplugged. new rate is none, old rate was turbo");
					Cc3Builder.clearTransientState();
				}
			} else {
				if (Utils.dLogging())
					Utils.dLog(TAG, "newChargeRate = " + newChargeRate);
			}
			sPrevChargeRate = newChargeRate;
			// Any rate change redraws, even one that set no transient state.
			shouldUpdateWidget = true;
		}

		if (shouldUpdateWidget)
			updateWidget();
	}

	private boolean batteryChanged(Intent intent) {
		int batteryStatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
		// A status change returns before the percent is computed, so the stored percent stays old
		// and a percent change is caught on the next broadcast.
		if(sPrevBatteryStatus != batteryStatus) {
			if(Utils.dLogging()) Utils.dLog(TAG, "sPrevBatStatus: " +
					sPrevBatteryStatus + ", status: " + batteryStatus);
			sPrevBatteryStatus = batteryStatus;
			return true;
		}

		int batteryLevel = intent.getIntExtra("level", -1);
		int scale = intent.getIntExtra("scale", -1);
		float fBatteryPercent = (float)batteryLevel / scale;
		// Truncates rather than rounds; level 199 of scale 200 gives 0.995 * 100 = 99.5, stored as
		// 99.
		int batteryPercent = (int) (fBatteryPercent * 100);
		if (batteryPercent != sPrevBatteryPercent) {
			if (Utils.dLogging())
				Utils.dLog(TAG, "percentage change from " + sPrevBatteryPercent
						+ " to " + batteryPercent);
			sPrevBatteryPercent = batteryPercent;
			return true;
		}
		return false;
	}

	private boolean modChanged(Intent intent) {
		// A missing extra reads as unknown, the same as no mod attached.
		final int modStatus = intent.getIntExtra("mod_status", BatteryManager.BATTERY_STATUS_UNKNOWN);
		// mod is (dis)appearing; an unknown status means no mod attached
		if(sPrevModStatus != modStatus) {
			if(Utils.dLogging()) Utils.dLog(TAG, "sPrevModStatus: " +
					sPrevModStatus + ", modStatus: " + modStatus);
			// Only a transition away from the unknown status shows the mod state, and only a
			// transition back to it clears it; a change between two attached statuses just
			// updates the stored value.
			if(sPrevModStatus == BatteryManager.BATTERY_STATUS_UNKNOWN)
				Cc3Builder.setTransientStateMod(); // transition to mod
			else if(modStatus == BatteryManager.BATTERY_STATUS_UNKNOWN)
				Cc3Builder.clearTransientState(); // unplugging mod
			sPrevModStatus = modStatus;
			return true;
		}

		// no mod change, check if level changed
		int modLevelInt = intent.getIntExtra("mod_level", -1);
		// The mod percent uses the main battery's scale extra.
		int scale = intent.getIntExtra("scale", -1);
		float fModPercent = (float)modLevelInt / scale;
		int modPercent = (int) (fModPercent * 100);
		if (sPrevModPercent != modPercent) {
			if (Utils.dLogging())
				Utils.dLog(TAG, "mod percentage change from " + sPrevModPercent
						+ " to " + modPercent);
			sPrevModPercent = modPercent;
			return true;
		}
		return false;
	}

	private void updateWidget() {
		// Every redraw path in this class ends here with the application context.
		Cc3WidgetUpdater.updateWidget(mContext);
	}

}
