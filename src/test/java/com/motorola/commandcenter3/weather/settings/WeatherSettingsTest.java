/*
 * Places the command-center widget, opens the weather settings from its wing, and switches current
 * location off and on. After each switch it checks the current-location forecast id and the widget
 * row. It then picks Celsius and checks the stored unit and the temperature text the widget shows.
 * openFromWidget and toggle are shared by the other settings tests, which rely on the Los Angeles
 * position set here.
 */
package com.motorola.commandcenter3.weather.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.widget.TextView;

import com.motorola.commandcenter3.CmdCenterProvider;
import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.WidgetRows;
import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;
import com.motorola.commandcenter3.weather.Preferences;
import com.motorola.commandcenter3.weather.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;

/** From the open widget, the settings switch current location, change the unit and list cities. */
@RunWith(HostRunner.class)
public class WeatherSettingsTest {

    @Test
    public void switchesCurrentLocationAndUnit() {
        Host host = new Host();
        int id = WeatherSettingsTest.openFromWidget(host);
        WeatherSettingsActivity settings = (WeatherSettingsActivity) host.activity();

        SwitchPreference current = (SwitchPreference) settings.findPreference("current_location_checkbox");
        toggle(settings, current);
        host.settle();
        // With current location off there is no current-location forecast (id 0), and the widget
        // row has no current temperature.
        assertEquals(0, Weather.getCurrentLocationForecastId(host.app.getContentResolver()));
        assertEquals(null, WidgetRows.widget(host.app, "current_temp"));
        toggle(settings, current);
        host.settle();
        assertNotEquals(0, Weather.getCurrentLocationForecastId(host.app.getContentResolver()));

        ListPreference unit = (ListPreference) settings.findPreference(Preferences.KEY_TEMPERATURE_UNIT);
        // what the unit dialog does with a choice
        assertTrue(unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "Celsius"));
        unit.setValue("Celsius");
        host.settle();
        assertEquals("1", WidgetRows.widget(host.app, "temp_unit"));
        // current_temp stays in Fahrenheit even after the unit becomes Celsius (temp_unit "1").
        // The widget converts it with Weather.toCelsius when it draws.
        int fahrenheit = Integer.parseInt(WidgetRows.widget(host.app, "current_temp"));
        // The widget text is read only after the settings activity finishes and the host settles.
        settings.finish();
        host.settle();
        assertEquals(" | " + Weather.toCelsius(fahrenheit) + "°",
                ((TextView) host.widget(id).findViewById(R.id.weather)).getText().toString());

        // The current location is not an entry of the cities category, and no city was saved, so
        // it is empty.
        assertEquals(0, ((PreferenceCategory) settings.findPreference("cities")).getPreferenceCount());
    }

    /** Places the command-center widget in Los Angeles and opens the settings from its wing. */
    static int openFromWidget(Host host) {
        host.location(34.05, -118.24);
        int id = host.place(CmdCenterProvider.class);
        // The widget is opened first; the settings button is tapped on the opened widget.
        host.tap(host.widget(id), "open_close_button");
        host.tap(host.widget(id), "weather_wing_settings");
        return id;
    }

    static void toggle(WeatherSettingsActivity settings, SwitchPreference preference) {
        // Clicking the switch view, as a user would, runs the preference's own change handling
        // instead of setting its value directly.
        preference.getView(null, settings.getListView()).findViewById(R.id.switch_widget).performClick();
    }
}
