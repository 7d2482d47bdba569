package com.motorola.commandcenter3.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules the weather jobs rest on: units, metric counters and the cached location. */
@RunWith(HostRunner.class)
public class PreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void temperatureUnits() {
        assertEquals("Fahrenheit", Preferences.getTemperatureUnit(context));
        assertEquals(0, TemperatureUnit.getPositionByTempUnit(context, "Fahrenheit"));
        assertEquals(1, TemperatureUnit.getPositionByTempUnit(context, "Celsius"));
        assertEquals(-1, TemperatureUnit.getPositionByTempUnit(context, "Kelvin"));
        assertEquals(37, TemperatureUnit.convertTemp(100, "Celsius"));
        assertEquals(-17, TemperatureUnit.convertTemp(0, "Celsius"));
        assertEquals(100, TemperatureUnit.convertTemp(100, "Fahrenheit"));
    }

    @Test
    public void clearPrefsClearsTheDailyCountersOnly() {
        Preferences.writeMetricPref(context, "hour");
        Preferences.writeMetricPref(context, "hour");
        Preferences.writeMetricPref(context, "bucket5");
        Preferences.setIntPref(context, "city_count", 3);
        Preferences.setUseCurrentLocation(context, false);
        assertEquals(2, Preferences.getIntPref(context, "hour", 0));

        Preferences.clearPrefs(context);
        assertEquals(0, Preferences.getIntPref(context, "hour", 0));
        assertEquals(0, Preferences.getIntPref(context, "bucket5", 0));
        assertEquals(3, Preferences.getIntPref(context, "city_count", 0));
        assertEquals(false, Preferences.getUseCurrentLocation(context));
    }

    @Test
    public void currentLocationCache() {
        assertTrue(Preferences.getUseCurrentLocation(context));
        assertNull(Preferences.getCurrentLocationData(context));
        Preferences.setCurrentLocation(context, 41.88f, -87.63f);
        assertArrayEquals(new float[] {41.88f, -87.63f}, Preferences.getCurrentLocationData(context), 0f);
        Preferences.removeCurrentLocationCache(context);
        assertNull(Preferences.getCurrentLocationData(context));
    }
}
