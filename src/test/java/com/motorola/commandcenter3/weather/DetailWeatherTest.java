/*
 * Covers the detail weather screen opened from the widget's weather box. The first test reads the
 * top city's forecast JSON from the provider. It checks the page's city, temperatures, last-update
 * text and hour and day lists against that JSON. It then taps the first day row and expects an
 * outside intent with that day's link and a day count of 1. The second test holds back the page's
 * AsyncTask work so that the loading dialog stays up. It finishes the activity and expects the
 * dialog dismissed before the held work runs.
 */
package com.motorola.commandcenter3.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.commandcenter3.CmdCenterProvider;
import com.motorola.commandcenter3.MetricsTest;
import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;
import com.motorola.commandcenter3.weather.provider.AWWeatherModel;
import com.motorola.commandcenter3.weather.provider.DayWeatherModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The weather box opens the top city's details; a tapped day opens its link and counts; closing ends the loading dialog. */
@RunWith(HostRunner.class)
public class DetailWeatherTest {

    @Test
    public void weatherBoxOpensDetailsAndDayTapCounts() throws Exception {
        Host host = new Host();
        host.location(52.52, 13.40); // Berlin
        int id = host.place(CmdCenterProvider.class);
        host.tap(host.widget(id), "weather_box");
        assertTrue(host.activity() instanceof DetailWeatherActivity);
        View page = host.activity().findViewById(R.id.detail_layout);
        assertTrue(page.getBackground() instanceof BitmapDrawable); // the host's static wallpaper

        JSONObject json;
        // The query picks the row flagged current_top = 1, the forecast the page shows;
        // moveToFirst fails the test if no such row exists.
        try (Cursor c = host.app.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {"forecast_json"}, "current_top = ?", new String[] {"1"}, null)) {
            assertTrue(c.moveToFirst());
            json = new JSONObject(c.getString(0));
        }
        // The page shows the city with a suffix after a comma, while the widget and the provider
        // hold the bare name.
        assertEquals("Berlin, BE", text(page, R.id.city_name));
        // getInt truncates a decimal JSON value, so the expected text is the whole-number
        // temperature followed by the degree sign.
        assertEquals(json.getInt(AWWeatherModel.Key.CURRENT_TEMP.name()) + "°", text(page, R.id.current_temp));
        assertEquals(host.app.getString(R.string.realfeelstring) + " "
                + json.getInt(AWWeatherModel.Key.REALFEEL_TEMP.name()) + "°", text(page, R.id.real_feel_temp));
        assertEquals(json.getInt(AWWeatherModel.Key.MAX_TEMP.name()) + "°", text(page, R.id.high_temp));
        // A forecast just stored shows the update string and the now string joined by one space.
        assertEquals(host.app.getString(R.string.update) + " " + host.app.getString(R.string.now),
                text(page, R.id.last_update));
        ViewGroup hours = page.findViewById(R.id.hour_weather_list);
        ViewGroup days = page.findViewById(R.id.day_weather_list);
        // Five hour rows and four day rows are shown, while WeatherServiceTest finds 12 hours and
        // 5 days stored.
        assertEquals(5, hours.getChildCount());
        assertEquals(4, days.getChildCount());

        // Index 1 is used because the day list starts at the second entry of ARRAY_DAYS_WEATHER: 5
        // stored days minus today give the 4 rows, and child 0 matches JSON index 1.
        JSONObject tomorrow = json.getJSONArray(AWWeatherModel.Key.ARRAY_DAYS_WEATHER.name()).getJSONObject(1);
        assertEquals(tomorrow.getString(DayWeatherModel.Day_Key.DAY.name()), text(days.getChildAt(0), R.id.day));
        days.getChildAt(0).performClick();
        host.settle();
        // The last intent sent to other apps is taken, so earlier outside intents do not affect
        // the check.
        Intent browser = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(tomorrow.getString(DayWeatherModel.Day_Key.LINK.name()), browser.getDataString());
        // The wait ends at any non-zero count, so the next line can tell an expected 1 from a
        // double count of 2.
        MetricsTest.waitFor(() -> Preferences.getIntPref(host.app, "day", 0) != 0);
        assertEquals(1, Preferences.getIntPref(host.app, "day", 0));
    }

    @Test
    public void closingWhileLoadingDismissesTheDialog() {
        Host host = new Host();
        host.location(52.52, 13.40);
        int id = host.place(CmdCenterProvider.class);
        List<Runnable> loads = new ArrayList<>();
        // From here on, every AsyncTask executed is queued in loads instead of running, so the
        // page stays in its loading state.
        ShadowPausedAsyncTask.overrideExecutor(loads::add); // the details load is still running
        host.tap(host.widget(id), "weather_box");
        // Nothing else is shown after the tap, so the latest dialog is the loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        host.activity().finish();
        host.settle();
        assertFalse(loading.isShowing());
        // No assert follows; the test passes only if the late work finishes without throwing.
        loads.forEach(Runnable::run); // the load ends after the screen has gone
        host.settle();
    }

    /**
     * Casts the view found by id to TextView; a missing id gives a NullPointerException that fails
     * the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
