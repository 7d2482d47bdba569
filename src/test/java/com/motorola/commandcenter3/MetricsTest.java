/*
 * Builds up a day of usage through the UI, fires the daily metrics alarm and checks the published
 * check-in event and the counters left behind. Taps on the detail page's current temperature and
 * radar bump the cur and radar preferences, and opening the wings counts a transit. The RTC_WAKEUP
 * alarm must be due at 01:00 local time. Firing it must publish an event carrying those counts
 * under the keys cur, rdr, day and tr, then reset them. waitFor polls because the app does this
 * work on its own threads.
 */
package com.motorola.commandcenter3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.motorola.checkin.DeviceCheckinEvent;
import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;
import com.motorola.commandcenter3.weather.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** The 01:00 alarm publishes the day's counters as one check-in event, then clears them. */
@RunWith(HostRunner.class)
public class MetricsTest {

    @Test
    public void dailyAlarmPublishesAndClearsCounters() throws Exception {
        Host host = new Host();
        host.location(34.05, -118.24);
        int id = host.place(CmdCenterProvider.class);
        host.tap(host.widget(id), "weather_box");
        host.tap(host.activity().findViewById(R.id.detail_layout), "current_temp");
        host.tap(host.activity().findViewById(R.id.detail_layout), "radar");
        // The radar count is written off the main thread, so the test waits for it before leaving
        // the page.
        waitFor(() -> Preferences.getIntPref(host.app, "radar", 0) == 1);
        host.activity().finish();
        host.tap(host.widget(id), "open_close_button");

        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // The loop keeps the last RTC_WAKEUP alarm found; if there is none, daily stays null and
        // the next lines throw.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.type == AlarmManager.RTC_WAKEUP) {
                daily = alarm;
            }
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        // Only the hour and minute in the default time zone are checked, so 01:00 today and 01:00
        // tomorrow both pass.
        assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        alarms.fireAlarm(daily);
        host.settle();
        waitFor(() -> !DeviceCheckinEvent.PUBLISHED.isEmpty());
        DeviceCheckinEvent event = DeviceCheckinEvent.PUBLISHED.get(0);
        assertEquals("MOT_HOME_STATS_L2", event.tag);
        assertEquals("WeatherWidgetDailyStats", event.id);
        assertEquals("1.2", event.version);
        assertEquals("1", event.values.get("cur"));
        assertEquals("1", event.values.get("rdr"));
        // day stays 0 because no forecast day was tapped in this test.
        assertEquals("0", event.values.get("day"));
        // tr is 1 from the single open of the wings; WingsTest shows each open and close adding
        // one.
        assertEquals("1", event.values.get("tr"));
        assertEquals("30103", event.values.get("APKVER"));
        // then cleared, the widget's transits last
        waitFor(() -> Utils.getWidgetTransits(host.app) == 0);
        assertEquals(0, Preferences.getIntPref(host.app, "cur", 0));
        assertEquals(0, Preferences.getIntPref(host.app, "radar", 0));
    }

    /** Waits up to 2 s for work that the app does on threads of its own; fails if it never comes. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep. If it holds at once, no sleep happens. The
        // 101st false check comes after 100 sleeps of 20 ms and fails the assert.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("waited 2 s in vain", i < 100);
            Thread.sleep(20);
        }
    }
}
