/*
 * Places one command-center widget, checks that WidgetService and WeatherService run and that the
 * metrics alarm is scheduled, then removes the widget. It is the only widget placed, so its
 * removal is the last-widget case, and all three must be gone.
 */
package com.motorola.commandcenter3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;
import com.motorola.commandcenter3.weather.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

/** Removing the last widget stops metrics, the widget service and the weather service. */
@RunWith(HostRunner.class)
public class RemovalTest {

    @Test
    public void lastWidgetRemovedTearsDown() {
        Host host = new Host();
        host.location(34.05, -118.24);
        int id = host.place(CmdCenterProvider.class);
        assertTrue(host.isRunning(WidgetService.class));
        assertTrue(host.isRunning(WeatherService.class));
        assertTrue(metricsAlarmSet(host));

        host.remove(id);
        assertFalse(host.isRunning(WidgetService.class));
        assertFalse(host.isRunning(WeatherService.class));
        assertFalse(metricsAlarmSet(host));
    }

    /**
     * Looks for a scheduled alarm whose PendingIntent's saved intent names MetricsIntentService as
     * its component class. Alarms without a PendingIntent are skipped before shadowOf is called on
     * them. The method returns true on the first match.
     */
    private static boolean metricsAlarmSet(Host host) {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent()
                    .getClassName().equals(MetricsIntentService.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
