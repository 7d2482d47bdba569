/*
 * Starts the weather service at a Berlin fix and follows its alarms through Robolectric's shadow
 * AlarmManager. The periodic update alarm must repeat hourly on ELAPSED_REALTIME. The 15-minute
 * current-location alarm must be removed when the screen goes off and set again when it comes on.
 * Advancing past an hour, and later changing the locale, must each raise the current location's
 * last_update.
 */
package com.motorola.commandcenter3.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;

import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

/** The weather service's triggers: the hourly alarm, screen off and on, and a locale change refetch or pause. */
@RunWith(HostRunner.class)
public class WeatherServiceTriggersTest {

    @Test
    public void alarmsScreenAndLocaleDriveTheUpdates() {
        Host host = new Host();
        host.location(52.52, 13.40);
        host.app.sendBroadcast(new Intent(Weather.Intents.ACTION_START_WEATHER_SERVICE));
        host.settle();
        long fetched = lastUpdate(host);

        ShadowAlarmManager.ScheduledAlarm hourly = alarm(host, Weather.Intents.ACTION_PERIODIC_UPDATE_FORECASTS);
        assertEquals(AlarmManager.ELAPSED_REALTIME, hourly.type);
        // 60 × 60 × 1000 is 3,600,000 ms, one hour.
        assertEquals(60 * 60 * 1000, hourly.interval);
        // the current location is the top city, so the 15-minute alarm runs while the screen is on
        String currentLocation = Weather.Intents.ACTION_UPDATE_CURRENT_LOCATION_FORECAST;
        // If this alarm is absent, alarm() returns null and the line throws a NullPointerException
        // instead of an assert message.
        assertEquals(15 * 60 * 1000, alarm(host, currentLocation).interval);
        host.screen(false);
        assertNull(alarm(host, currentLocation));
        host.screen(true);
        assertNotNull(alarm(host, currentLocation));

        // One second past the hour lets the hourly alarm fire within the advance.
        host.advance(60 * 60 * 1000 + 1000);
        long hourLater = lastUpdate(host);
        assertTrue(hourLater > fetched);

        // The extra second keeps the locale-driven update's timestamp strictly above hourLater,
        // because the assert uses >.
        host.advance(1000);
        host.locale("de");
        assertTrue(lastUpdate(host) > hourLater);
    }

    /**
     * Reads last_update from the current-location row; the assert fails if that row is missing.
     */
    private static long lastUpdate(Host host) {
        try (Cursor c = host.app.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {"last_update"}, Weather.CURRENT_LOCATION_SELECTION, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent's saved intent has the given action,
     * or null. Alarms without a PendingIntent are skipped.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(Host host, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
