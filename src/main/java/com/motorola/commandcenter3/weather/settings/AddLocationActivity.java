/*
 * Lets the user search for a city by name and add it as a saved weather location. Pressing the
 * keyboard's go action posts a city search to the handler, and handleSearchLocationResults moves
 * back to the UI thread to fill the result list. The autocomplete box fills its own dropdown
 * through AutoCompleteAdapter. Choosing a city from either list shows a progress dialog and posts
 * an AddLocationRunnable, which stores a forecast unless one already exists for that location
 * code, then finishes the activity. The result list adapter is handed across configuration
 * changes, so a rotation keeps the last results.
 */
package com.motorola.commandcenter3.weather.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.weather.MyLooper;
import com.motorola.commandcenter3.weather.Weather;
import com.motorola.commandcenter3.weather.client.AWClient;
import com.motorola.commandcenter3.weather.provider.AWWeatherModel;
import com.motorola.commandcenter3.weather.provider.LocationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddLocationActivity extends ListActivity {

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog. The two ids must differ so
     * that each dismissDialog call closes only its own progress dialog.
     */
    private static final int DIALOG_SAVE_PROGRESS = 100;

    private static final int DIALOG_SEARCH_PROGRESS = 101;

    public static final String LOCATION_MODEL = "location_model";

    public static final String WEATHER_MODEL = "weather_model";

    protected static final String TAG = AddLocationActivity.class.getSimpleName();

    /**
     * Handler on the looper returned by MyLooper.singleton(). The search and save runnables are
     * posted here, and their view and dialog work is wrapped in runOnUiThread.
     */
    Handler mHandler;

    AWClient mClient;

    /**
     * Backs the visible result list. It is created in onCreate only when no adapter was retained
     * from a configuration change.
     */
    LocationAdapter mLocationAdapter;

    /**
     * Re-read from the provider on every onResume as the largest display_order among saved
     * forecasts, or 0 when there are none.
     */
    int mLastDisplayOrder;

    /**
     * Reset to false by each new search and set to true the first time a search comes back empty,
     * so one search triggers at most one retry.
     */
    boolean retryCitySearch = false;

    /**
     * Builds the two cancelable, indeterminate progress dialogs for saving and searching; any
     * other id falls through to the platform default. Managed dialogs are created once per id and
     * reused by later showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        if (id == DIALOG_SAVE_PROGRESS) {
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.retrieving_forecast));
        } else if (id == DIALOG_SEARCH_PROGRESS) {
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.searching_for_matching_locations));
        } else {
            dialog = super.onCreateDialog(id, args);
        }

        return dialog;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        LocationModel locationModel = (LocationModel)l.getItemAtPosition(position);
        String code = locationModel.getString(LocationModel.Location_Key.TEXT_LOCATION_CODE);

        // A row with no location code cannot be looked up, so the click is logged and ignored
        // without showing a dialog.
        if (TextUtils.isEmpty(code)) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "empty city code.");
            }
            return;
        }

        // The save dialog is shown before posting so it is up while AddLocationRunnable runs; that
        // runnable later dismisses it and finishes the activity.
        showDialog(DIALOG_SAVE_PROGRESS);
        mHandler.post(new AddLocationRunnable(locationModel, code));
    }

    /**
     * Returns the _id of the first forecast row whose location_code equals code, or null when the
     * provider returns no cursor or no row. The finally block closes the cursor on every path,
     * including when getColumnIndexOrThrow throws.
     */
    Long getForecastForLocation(String code) {

        Cursor c = null;
        try {

            c = getContentResolver().query(
                    Weather.Forecast.CONTENT_URI,
                    new String[] {
                            "location_code",
                            "_id"
                    },
                    "location_code=?",
                    new String[] {
                        code
                    },
                    null);

            if (c == null || !c.moveToFirst()) {
                return null;
            }

            return c.getLong(c.getColumnIndexOrThrow("_id"));

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.addlocation);
        ActionBar actionBar = getActionBar();
        
        // An empty colour string leaves the theme's action bar background unchanged. Otherwise the
        // string is handed to Color.parseColor, which throws on a format it does not accept.
        if (!Weather.getActionBarColor().isEmpty()) {
            actionBar.setBackgroundDrawable(new ColorDrawable(
                        Color.parseColor(Weather.getActionBarColor())));
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        mClient = new AWClient();
        mHandler = new Handler(MyLooper.singleton());

        // setup search views
        final AutoCompleteTextView autoText = (AutoCompleteTextView) findViewById(R.id.addlocation_auto);
        final ImageView clearText = (ImageView) findViewById(R.id.clear_text);
        clearText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                autoText.setText("");
            }
        });

        autoText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the box holds text, and this is
                // re-checked on each edit.
                if (autoText.getText().toString().isEmpty()) {
                    clearText.setVisibility(View.INVISIBLE);
                } else {
                    clearText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        autoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                LocationModel locationModel = (LocationModel)parent.getItemAtPosition(position);
                String code = locationModel.getString(LocationModel.Location_Key.TEXT_LOCATION_CODE);

                // Same guard as onListItemClick: a suggestion without a location code is logged
                // and ignored.
                if (TextUtils.isEmpty(code)) {
                    if (Weather.isErrorLogging()) {
                        Log.e(TAG, "empty city code.");
                    }
                    return;
                }

                // update display for selected city
                autoText.setText(((TextView)view).getText());

                showDialog(DIALOG_SAVE_PROGRESS);
                mHandler.post(new AddLocationRunnable(locationModel, code));

            }
        });

        autoText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // A search starts only when the action id has the go bit set. Returning true
                // consumes every editor action, so the keyboard's default handling never runs.
                if ((actionId & EditorInfo.IME_ACTION_GO) != 0) {
                    invokeSearch();
                }
                return true;
            }
        });
        // Dropdown suggestions come from AutoCompleteAdapter's own filter and are independent of
        // the list below, which only invokeSearch fills.
        autoText.setAdapter(new AutoCompleteAdapter(this,
                android.R.layout.simple_dropdown_item_1line));

        // A retained adapter still holds its earlier results, so the count label is restored for
        // it. A fresh adapter leaves the label as the layout defines it.
        mLocationAdapter = (LocationAdapter)getLastNonConfigurationInstance();
        if (mLocationAdapter == null) {
            mLocationAdapter = new LocationAdapter(this);
        } else if (mLocationAdapter.getCount() > 0) {
            showResultsText(mLocationAdapter.getCount());
        }

        setListAdapter(mLocationAdapter);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Handing the adapter across a configuration change keeps the search results without
        // another network request.
        return mLocationAdapter;
    }

    private void invokeSearch() {

        // Resetting here allows one empty-result retry for this new search.
        retryCitySearch = false;

        final AutoCompleteTextView searchBox = (AutoCompleteTextView) findViewById(R.id.addlocation_auto);

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

        final String searchTerm = searchBox.getText().toString();
        // An empty box starts nothing: no dialog is shown and no request is made.
        if (!TextUtils.isEmpty(searchTerm)) {
            showDialog(DIALOG_SEARCH_PROGRESS);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // getCities runs on the handler's looper. Its list, or null on failure, goes
                    // to handleSearchLocationResults, which also dismisses the search dialog.
                    List<LocationModel> holders = mClient.getCities(searchTerm);
                    handleSearchLocationResults(holders);
                }
            });
        }
    }

    /**
     * Repeats the search for the box's current text without showing the dialog again. On the retry
     * path, the first search's dialog stays open until handleSearchLocationResults dismisses it.
     */
    private void retrySearchWithLangCode(final String lang, final String country) {

        final AutoCompleteTextView searchBox = (AutoCompleteTextView) findViewById(R.id.addlocation_auto);
        final String searchTerm = searchBox.getText().toString();

        if (!TextUtils.isEmpty(searchTerm)) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    List<LocationModel> holders = mClient.getCities(searchTerm);

                    handleSearchLocationResults(holders);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result starts as cancelled on each resume and becomes RESULT_OK only once
        // AddLocationRunnable completes. Leaving by back or up therefore reports cancellation.
        setResult(RESULT_CANCELED);
        mLastDisplayOrder = getLastDisplayOrder();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Queries all forecasts sorted by display_order and reads the last row, giving the highest
     * order. With three rows ordered 0, 1 and 2 it returns 2; with no rows it returns 0.
     */
    private int getLastDisplayOrder() {
        Cursor c = null;
        try {
            c = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                    new String[] {
                        "display_order"
                    }, null, null,
                    "display_order");

            if (c == null || c.getCount() == 0 || !c.moveToLast()) {
                return 0;
            }
            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Runs its body on the UI thread because it is called from the handler's thread but touches
     * the adapter, views and dialogs. A null list means the search failed: the count shows 0 and
     * the unavailable dialog appears unless the activity is finishing. A first empty result under
     * a non-US default language starts one retry and returns early, leaving the search dialog up.
     * Every other path ends by dismissing the search dialog.
     */
    void handleSearchLocationResults(final List<LocationModel> holders) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mLocationAdapter.clear();

                if (holders != null) {

                    if (Weather.isDebugLogging()) {
                        Log.d(TAG, "Total cities: " + holders.size());
                    }

                    mLocationAdapter.clear();

                    if (holders.size() == 0) {

                        if (!retryCitySearch) {
                            retryCitySearch = true;

                            // Three-letter language codes are compared, so a default of en_GB
                            // counts as English and skips the retry, while fr_FR triggers it.
                            if (!Locale.getDefault().getISO3Language().equals(
                                    Locale.US.getISO3Language())) {
                                retrySearchWithLangCode(Locale.US.getLanguage(),
                                        Locale.US.getCountry());
                                return;
                            }
                        }

                        // no results found
                        Toast.makeText(AddLocationActivity.this, R.string.no_cities_found,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        for (LocationModel h : holders) {
                            mLocationAdapter.add(h);
                        }

                    }
                    // display counter
                    showResultsText(holders.size());

                } else {

                    showResultsText(0);

                    // The fragment dialog is not shown once the activity has begun finishing.
                    if (!isFinishing()) {
                        new CitySearchInaccessibleDialog().show(
                                getFragmentManager(), CitySearchInaccessibleDialog.TAG);
                    }
                }

                // dismissDialog throws IllegalArgumentException when no dialog with this id was
                // shown by this activity. That is caught and printed so the result handling still
                // completes.
                try {
                    dismissDialog(DIALOG_SEARCH_PROGRESS);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the label to the localized prefix followed by the count in parentheses; a count of 4
     * gives "<prefix> (4)". Nothing happens if the layout lacks the view.
     */
    private void showResultsText(int count) {
        TextView tv = (TextView) findViewById(R.id.result_string_view);
        if (tv != null) {
            tv.setText(String.format("%s (%d)", getString(R.string.result_string), count));
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the chosen city on the handler's looper. If the provider already has a forecast for
     * the code, nothing is fetched and the activity returns RESULT_OK. Otherwise the weather is
     * fetched and passed to insertForecast with 0. A failed fetch finishes without RESULT_OK, so
     * the RESULT_CANCELED set in onResume stands.
     */
    private class AddLocationRunnable implements Runnable {

        private LocationModel locationModel = null;

        private String code = null;

        public AddLocationRunnable(LocationModel lm, String c) {
        	locationModel = lm;
            code = c;
        }

        @Override
        public void run() {

            Intent intent = new Intent();

            Long forecastId = getForecastForLocation(code);

            if (forecastId == null) {
                if (Weather.isDebugLogging()) {
                    Log.d(TAG, "city not saved. Retrieving from server");
                }

                AWWeatherModel weatherModel = mClient.getAwWeather(code, null);
                if (weatherModel == null) {
                    if (Weather.isErrorLogging()) {
                        Log.e(TAG, "Failed to get weather info for city.");
                    }
                    // display error
                    Toast.makeText(AddLocationActivity.this, R.string.cant_get_forecast,
                            Toast.LENGTH_SHORT).show();
                    // clean up
                    dismiss();
                    return;
                }

                // save in the database
                ForecastDbHelper forecastDbHelper = new ForecastDbHelper(AddLocationActivity.this);
                forecastDbHelper.insertForecast(weatherModel, locationModel, 0);

            }
            setResult(RESULT_OK, intent);

            // clean up
            dismiss();
        }

        /**
         * Dismisses the save dialog and finishes on the UI thread, so the caller receives
         * whichever result was set just before.
         */
        private void dismiss() {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        dismissDialog(DIALOG_SAVE_PROGRESS);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            });
        }
    }

    /**
     * Result list adapter over its own growable list, so clear and add work. Each row shows city,
     * state and country through the city_state_country format string.
     */
    private class LocationAdapter extends ArrayAdapter<LocationModel> {

        public LocationAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, new ArrayList<LocationModel>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            LocationModel h = getItem(position);
            view.setText(getString(R.string.city_state_country,
              h.getString(LocationModel.Location_Key.TEXT_CITY),
              h.getString(LocationModel.Location_Key.TEXT_STATE),
              h.getString(LocationModel.Location_Key.TEXT_COUNTRY)));
            return view;
        }
    }

    /**
     * Static and public with a no-argument constructor so the fragment manager can recreate it
     * after a configuration change. It shows an alert whose single OK button only closes it.
     */
    public static class CitySearchInaccessibleDialog extends DialogFragment {

        public static final String TAG = CitySearchInaccessibleDialog.class.getCanonicalName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok_button, null)
                    .setTitle(R.string.loc_data_temp_unavail)
                    .setMessage(R.string.error_add_city_unavailable)
                    .create();
        }
    }
}
