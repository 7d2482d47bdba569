/*
 * Drives the add-city screen on the Host, starting from the settings opened on a placed widget. It
 * searches with an empty term, an unknown name and a postal code, then picks the single result and
 * checks the new top city. It then reopens the screen, filters the autocomplete suggestions and
 * picks one, and checks the top city and the widget's city label. Finally it deletes a saved city
 * from the settings list. The open and search helpers are shared with TopCityTest; each ends with
 * host.settle() so queued work has run before the next check.
 */
package com.motorola.commandcenter3.weather.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceCategory;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;
import com.motorola.commandcenter3.weather.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Cities found by postal code, name and autocomplete are saved, become the top city, and delete. */
@RunWith(HostRunner.class)
public class AddLocationTest {

    @Test
    public void searchesSavesAndDeletesCities() {
        Host host = new Host();
        int id = WeatherSettingsTest.openFromWidget(host);
        WeatherSettingsActivity settings = (WeatherSettingsActivity) host.activity();

        AddLocationActivity add = open(host, settings);
        AutoCompleteTextView box = add.findViewById(R.id.addlocation_auto);
        search(host, box, "");
        // An empty term leaves the result header hidden.
        assertEquals(View.GONE, add.findViewById(R.id.result_string_view).getVisibility());
        search(host, box, "Nowhere");
        assertEquals(host.app.getString(R.string.no_cities_found), ShadowToast.getTextOfLatestToast());
        search(host, box, "10117");
        ListView list = add.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Berlin, Berlin, Germany",
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Position 0 is the only result. settle() lets the pick be saved and the activity finish
        // before the checks.
        list.performItemClick(null, 0, 0);
        host.settle();
        assertTrue(add.isFinishing());
        assertEquals("Berlin, Berlin", Weather.getTopCity(host.app));

        add = open(host, settings);
        box = add.findViewById(R.id.addlocation_auto);
        AutoCompleteAdapter suggestions = (AutoCompleteAdapter) box.getAdapter();
        suggestions.getFilter().filter("lon");
        host.settle();
        assertEquals(1, suggestions.getCount());
        suggestions.getFilter().filter("xq"); // no match: the shown suggestions stay as they are
        host.settle();
        assertEquals(1, suggestions.getCount());
        ListView dropDown = new ListView(add); // the suggestion list's popup
        dropDown.setAdapter(suggestions);
        // The box's item listener is called as the popup would call it, with a list holding the
        // same adapter as parent, choosing suggestion 0, the one "lon" matched.
        box.getOnItemClickListener().onItemClick(dropDown, suggestions.getView(0, null, dropDown), 0, 0);
        host.settle();
        assertEquals("London, London", Weather.getTopCity(host.app));
        assertEquals("London", ((TextView) host.widget(id).findViewById(R.id.city_text)).getText().toString());

        PreferenceCategory cities = (PreferenceCategory) settings.findPreference("cities");
        // The category holds the two saved cities, Berlin and London.
        assertEquals(2, cities.getPreferenceCount());
        // The first listed city is deleted through its delete handle. The check below shows it was
        // the one stored under code 900301, which is now gone from the forecast table.
        cities.getPreference(0).getView(null, settings.getListView()).findViewById(R.id.delete_handle).performClick();
        host.settle();
        assertEquals(1, cities.getPreferenceCount());
        assertFalse(new ForecastDbHelper(host.app).queryIsExist("900301"));
    }

    static AddLocationActivity open(Host host, WeatherSettingsActivity settings) {
        // The add menu item starts the add screen; after settle() the Host's current activity is
        // that screen.
        shadowOf(settings).clickMenuItem(R.id.action_add);
        host.settle();
        return (AddLocationActivity) host.activity();
    }

    static void search(Host host, AutoCompleteTextView box, String term) {
        box.setText(term);
        // The Go action starts the search as the keyboard's Go key would.
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        host.settle();
    }
}
