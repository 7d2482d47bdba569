/*
 * Exercises two recovery paths of the weather service, each started by its start broadcast. In the
 * first, a fix at 0,0 yields no city, so no current-location forecast is stored. Moving to Berlin
 * must not help after 60 s but must after 121 s, which shows the retry waits about two minutes. In
 * the second, a content observer records the thread of each forecast write. The location-timeout
 * intent must then store weather on a thread other than the test's.
 */
package com.motorola.commandcenter3.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.database.ContentObserver;

import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The weather service's retries: a failed first fetch is tried again two minutes later; a timed-out fix, off the main thread. */
@RunWith(HostRunner.class)
public class WeatherRetryTest {

    @Test
    public void failedFirstFetchIsRetriedTwoMinutesLater() {
        Host host = new Host();
        host.location(0.0, 0.0); // no city of the server's near
        host.app.sendBroadcast(new Intent(Weather.Intents.ACTION_START_WEATHER_SERVICE));
        host.settle();
        // A forecast id of 0 means no current-location row has been stored.
        assertEquals(0, Weather.getCurrentLocationForecastId(host.app.getContentResolver()));

        host.location(52.52, 13.40);
        // 60 s falls short of the two-minute retry, so even with a usable fix nothing is fetched
        // yet.
        host.advance(60 * 1000);
        assertEquals(0, Weather.getCurrentLocationForecastId(host.app.getContentResolver()));
        // This brings the total to 121 s, one second past two minutes.
        host.advance(61 * 1000);
        assertNotEquals(0, Weather.getCurrentLocationForecastId(host.app.getContentResolver()));
        assertEquals("Berlin", Weather.getCurrentCity(host.app));
    }

    @Test
    public void timedOutLocationRequestIsRetriedOffTheMainThread() {
        Host host = new Host();
        host.location(52.52, 13.40);
        host.app.sendBroadcast(new Intent(Weather.Intents.ACTION_START_WEATHER_SERVICE));
        host.settle();
        // A CopyOnWriteArrayList lets onChange add from another thread while the test reads the
        // list.
        List<Thread> writers = new CopyOnWriteArrayList<>();
        host.app.getContentResolver().registerContentObserver(Weather.Forecast.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        writers.add(Thread.currentThread());
                    }
                });

        // the location request's timeout alarm
        host.app.startService(new Intent("com.motorola.commandcenter3.weather.STOP_LOCATION_REQUEST_TIMER")
                .setClass(host.app, WeatherService.class));
        host.settle();
        assertFalse(writers.isEmpty()); // the forced refetch stored the weather
        // Robolectric runs the test on the main thread, so this shows the write happened somewhere
        // else.
        assertFalse(writers.contains(Thread.currentThread()));
    }
}
