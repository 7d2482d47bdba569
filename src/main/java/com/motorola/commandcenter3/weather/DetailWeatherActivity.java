/*
 * Shows DetailWeatherFragment as the activity's content.
 */
package com.motorola.commandcenter3.weather;

import android.app.Activity;
import android.os.Bundle;

/**
 * Answers START_WEATHER_APPLICATION with the top city's details.
 */
public class DetailWeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; a recreated activity gets its fragment back from the
        // fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DetailWeatherFragment()).commit();
        }
    }
}
