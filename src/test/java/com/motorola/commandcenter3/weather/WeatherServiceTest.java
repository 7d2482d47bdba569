/*
 * Places the command-center widget at a Berlin fix and inspects the stored current-location
 * forecast row. It checks the city, the top flag and the location code, and it checks that the
 * forecast JSON holds 5 days and 12 hours. The widget row's current temperature must equal the
 * JSON's, and the widget shows the city. Turning location off must delete that row, clear the
 * use-current-location preference and show the widget's no-location view.
 */
package com.motorola.commandcenter3.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.motorola.commandcenter3.CmdCenterProvider;
import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.WidgetRows;
import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;
import com.motorola.commandcenter3.weather.provider.AWWeatherModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The weather service stores the current location's weather and drops it when location goes off. */
@RunWith(HostRunner.class)
public class WeatherServiceTest {

    @Test
    public void currentLocationWeatherIsStoredThenRemovedWhenLocationGoesOff() throws Exception {
        Host host = new Host();
        host.location(52.52, 13.40); // Berlin
        int id = host.place(CmdCenterProvider.class);

        // The columns are read back by index in the order listed here, so location_code is index 3
        // and forecast_json is index 2.
        try (Cursor c = host.app.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {"city", "current_top", "forecast_json", "location_code"},
                Weather.CURRENT_LOCATION_SELECTION, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Berlin", c.getString(0));
            assertEquals(1, c.getInt(1));
            // The location code is latitude and longitude with six decimals each, joined by two
            // pipes, so 52.52 becomes 52.520000.
            assertEquals("52.520000||13.400000", c.getString(3));
            JSONObject json = new JSONObject(c.getString(2));
            assertEquals(5, json.getJSONArray(AWWeatherModel.Key.ARRAY_DAYS_WEATHER.name()).length());
            assertEquals(12, json.getJSONArray(AWWeatherModel.Key.ARRAY_HOURS_WEATHER.name()).length());
            // The comparison is between strings, so the widget row must carry the JSON's value
            // unchanged.
            assertEquals(json.getString(AWWeatherModel.Key.CURRENT_TEMP.name()),
                    WidgetRows.widget(host.app, "current_temp"));
        }
        assertEquals("Berlin", ((TextView) host.widget(id).findViewById(R.id.city_text)).getText().toString());

        // Passing null for both coordinates turns location off rather than setting a new fix.
        host.location(null, null); // the system tells of it with its providers-changed broadcast
        host.settle();
        assertEquals(0, Weather.getCurrentLocationForecastId(host.app.getContentResolver()));
        // The preference is cleared as well as the row, so the service does not go on using the
        // current location.
        assertFalse(Preferences.getUseCurrentLocation(host.app));
        assertEquals(View.VISIBLE, host.widget(id).findViewById(R.id.cc3_no_location).getVisibility());
    }

}
