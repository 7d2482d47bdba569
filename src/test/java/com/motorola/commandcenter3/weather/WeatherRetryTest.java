package com.motorola.commandcenter3.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J6's retry: a first current-location fetch that fails is tried again two minutes later. */
@RunWith(HostRunner.class)
public class WeatherRetryTest {

    @Test
    public void failedFirstFetchIsRetriedTwoMinutesLater() {
        Host host = new Host();
        host.location(0.0, 0.0); // no city of the server's near
        host.app.sendBroadcast(new Intent(Weather.Intents.ACTION_START_WEATHER_SERVICE));
        host.settle();
        assertEquals(0, Weather.getCurrentLocationForecastId(host.app.getContentResolver()));

        host.location(52.52, 13.40);
        host.advance(60 * 1000);
        assertEquals(0, Weather.getCurrentLocationForecastId(host.app.getContentResolver()));
        host.advance(61 * 1000);
        assertNotEquals(0, Weather.getCurrentLocationForecastId(host.app.getContentResolver()));
        assertEquals("Berlin", Weather.getCurrentCity(host.app));
    }
}
