/*
 * Builds a list of three cities: the current location from the widget's position, then Berlin and
 * New York added by postal code. It removes cities one at a time, and after each step reads the
 * widget's city label to see which city is now top. Removal is by deleting a saved entry or by
 * switching off the current location. The delete helper finds an entry by the text of its
 * location_name view, not by position, and fails the test if no entry shows that text.
 */
package com.motorola.commandcenter3.weather.settings;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TextView;

import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** When the top city goes, the next one left becomes top and the widget follows it. */
@RunWith(HostRunner.class)
public class TopCityTest {

    @Test
    public void widgetFollowsTheNextCityWhenTheTopOneGoes() {
        Host host = new Host();
        int id = WeatherSettingsTest.openFromWidget(host); // current location: Los Angeles
        WeatherSettingsActivity settings = (WeatherSettingsActivity) host.activity();
        add(host, settings, "10117"); // Berlin
        add(host, settings, "10007"); // New York
        // The city added last is top, and the widget shows it.
        assertEquals("New York", city(host, id));

        // the current location comes before the saved cities
        delete(host, settings, "New York, New York");
        assertEquals("Los Angeles", city(host, id));

        // the current location switched off while top: the first saved city
        WeatherSettingsTest.toggle(settings, (SwitchPreference) settings.findPreference("current_location_checkbox"));
        host.settle();
        assertEquals("Berlin", city(host, id));

        // nothing left
        delete(host, settings, "Berlin, Berlin");
        // With no city left the widget shows its no-location view instead.
        assertEquals(View.VISIBLE, host.widget(id).findViewById(R.id.cc3_no_location).getVisibility());
    }

    private static void add(Host host, WeatherSettingsActivity settings, String postalCode) {
        AddLocationActivity add = AddLocationTest.open(host, settings);
        AddLocationTest.search(host, add.findViewById(R.id.addlocation_auto), postalCode);
        // The first result is picked, since each postal code here is expected to return one city.
        add.getListView().performItemClick(null, 0, 0);
        host.settle();
    }

    private static void delete(Host host, WeatherSettingsActivity settings, String name) {
        PreferenceCategory cities = (PreferenceCategory) settings.findPreference("cities");
        for (int i = 0; i < cities.getPreferenceCount(); i++) {
            View item = cities.getPreference(i).getView(null, settings.getListView());
            // The full label, such as "Berlin, Berlin", must match, not just the city name.
            if (name.equals(((TextView) item.findViewById(R.id.location_name)).getText().toString())) {
                item.findViewById(R.id.delete_handle).performClick();
                host.settle();
                return;
            }
        }
        // A name that is not listed fails the test instead of passing without deleting anything.
        throw new AssertionError("no city " + name);
    }

    private static String city(Host host, int id) {
        return ((TextView) host.widget(id).findViewById(R.id.city_text)).getText().toString();
    }
}
