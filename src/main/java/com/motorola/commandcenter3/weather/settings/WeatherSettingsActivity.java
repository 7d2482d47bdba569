/*
 * Keeps the settings list and the saved cities in step with the weather tables. onCreate loads the
 * preference screen, listens for location and unit changes, and rebuilds the city list now and on
 * every change to the forecast table. Turning current location off or deleting a city first moves
 * the top city elsewhere when the removed row held it, then removes the row.
 */
package com.motorola.commandcenter3.weather.settings;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.weather.Preferences;
import com.motorola.commandcenter3.weather.TemperatureUnit;
import com.motorola.commandcenter3.weather.Weather;

/**
 * Weather settings: the current-location switch, the temperature unit and the saved cities, which
 * follow the forecast table.
 */
public class WeatherSettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    /**
     * The key of the preference category in settings_options that holds the city entries.
     */
    private static final String KEY_CITIES = "cities";

    private PreferenceCategory mCities;
    private ForecastDbHelper mDbHelper;

    /**
     * Built on a Handler for the thread that creates the activity, so showCities runs there.
     */
    private final ContentObserver mForecastObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            showCities();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_options);
        // Both listeners return true, so the new value is always saved as well.
        findPreference(Preferences.KEY_CURRENT_LOCATION).setOnPreferenceChangeListener(this);
        findPreference(Preferences.KEY_TEMPERATURE_UNIT).setOnPreferenceChangeListener(this);
        mCities = (PreferenceCategory) findPreference(KEY_CITIES);
        // Handles the database work of this screen and is given the city category.
        mDbHelper = new ForecastDbHelper(this, mCities);
        // Descendant URIs are included, so a change to any single forecast row also refreshes the
        // list.
        getContentResolver().registerContentObserver(Weather.Forecast.CONTENT_URI, true,
                mForecastObserver);
        // Fills the list once; after that only the observer refreshes it.
        showCities();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the observer from rebuilding the list of a destroyed activity.
        getContentResolver().unregisterContentObserver(mForecastObserver);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (Preferences.KEY_CURRENT_LOCATION.equals(preference.getKey())) {
            if ((Boolean) newValue) {
                mDbHelper.addCurrentLocationToDB();
            } else {
                // The top city is moved before the row goes, so the widget row never names a
                // deleted location.
                if (mDbHelper.isTopCityAndCurrentLocation()) {
                    makeFirstCityTop();
                }
                mDbHelper.removeCurrentLocationFromDB();
            }
        } else {
            // The unit is stored as its position in temp_units; a unit not in the array gives -1.
            mDbHelper.updateTempUnit(TemperatureUnit.getPositionByTempUnit(this, (String) newValue));
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // Counts the listed cities, which leave out the current-location row.
            if (mCities.getPreferenceCount() < getResources().getInteger(R.integer.max_locations_allowed)) {
                startActivity(new Intent(this, AddLocationActivity.class));
            } else {
                Toast.makeText(this, R.string.exceeded_maximum_locations_allowed,
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the first saved city in display order the top city, so that the widget's row follows
     * it; with no city left, the widget's row goes.
     */
    private void makeFirstCityTop() {
        // An empty name means no saved city is left.
        String next = Weather.getCityByDisplayOrder(this, 0);
        if (next.isEmpty()) {
            getContentResolver().delete(Weather.Widget.CONTENT_URI, null, null);
        } else {
            Weather.updateTopCity(this, next);
        }
    }

    /**
     * One ForecastPreference per saved city, in display order.
     */
    private void showCities() {
        // Rebuilt from scratch each time, so deleted or reordered rows need no separate handling.
        mCities.removeAll();
        // Leaves out the current-location row and sorts by display order.
        Cursor c = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                ForecastDbHelper.sForecastProj, Weather.Forecast.NOT_CURRENT_LOCATION, null,
                Weather.Forecast.DISPLAY_ORDER);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                final long id = c.getLong(ForecastDbHelper.sIndexForecastId);
                String name = c.getString(ForecastDbHelper.sIndexLocationCity) + ", "
                        + c.getString(ForecastDbHelper.sIndexLocationState);
                mCities.addPreference(new ForecastPreference(this, name, id,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Read before the delete, since afterwards the row is gone.
                                boolean wasTop = id == Weather.getTopCityId(WeatherSettingsActivity.this);
                                mDbHelper.deleteForecast(id);
                                // A current-location row with an id above 0 takes over as top;
                                // otherwise the first saved city does.
                                if (wasTop && Weather.getCurrentLocationForecastId(getContentResolver()) > 0) {
                                    Weather.updateTopCity(WeatherSettingsActivity.this,
                                            getString(R.string.current_location));
                                } else if (wasTop) {
                                    makeFirstCityTop();
                                }
                            }
                        }));
            }
        } finally {
            c.close();
        }
    }
}
