/*
 * Supplies the autocomplete dropdown for the city search box. When the box asks for suggestions,
 * performFiltering runs on the filter's worker thread, requests matching cities from a remote
 * autocomplete endpoint in the device language, and parses the JSON array into LocationModel
 * objects. publishResults then swaps that list into mCities on the UI thread and refreshes the
 * dropdown. getCount and getItem read mCities directly, so ArrayAdapter's own item storage is
 * never filled.
 */
package com.motorola.commandcenter3.weather.settings;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.weather.Weather;
import com.motorola.commandcenter3.weather.provider.LocationModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteAdapter extends ArrayAdapter<LocationModel> implements Filterable {

    /**
     * Current suggestions, replaced as a whole rather than modified in place.
     */
    private ArrayList<LocationModel> mCities = new ArrayList<LocationModel>();

    private final static String LANGUAGE = "language=";

    private final static String API_KEY = "YOUR_API_KEY";

    public AutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        return mCities.size();
    }

    @Override
    public LocationModel getItem(int index) {
        return mCities.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // super.getView inflates or reuses the one-line row and binds the element from the
        // overridden getItem, which reads mCities. The text is then overwritten with city, state
        // and country.
        TextView view = (TextView) super.getView(position, convertView, parent);
        LocationModel h = getItem(position);
        view.setText(super.getContext().getApplicationContext().getString(R.string.city_state_country,
          h.getString(LocationModel.Location_Key.TEXT_CITY),
          h.getString(LocationModel.Location_Key.TEXT_STATE),
          h.getString(LocationModel.Location_Key.TEXT_COUNTRY)));
        return view;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint returns results with count 0, which publishResults ignores.
                if (constraint != null) {

                    try {

                        // Both the query and the language are URL-encoded; a query of New York
                        // becomes New+York in the q value.
                        String fullURL = "https://api.accuweather.com/locations/v1/cities/autocomplete.json?q="
                                + URLEncoder.encode(constraint.toString(), "UTF-8") + "&"
                                + "apikey=" + API_KEY + "&"
                                + LANGUAGE + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8");
                        if (Weather.isDebugLogging()) {
                            Log.d("WeatherApp", "url: " + fullURL.replace(API_KEY, "***"));
                        }

                        String response = Weather.processGetRequest(fullURL);
                        if (Weather.isDebugLogging()) {
                            Log.d("WeatherApp", "response: " + response);
                        }

                        String cityCode, cityName, stateName, stateId, countryId, countryName;

                        // getString throws JSONException when a field is missing, and the catch
                        // below then drops every city parsed so far, because results is set only
                        // after the loop.
                        JSONArray cityArray = new JSONArray(response);
                        // The cities are gathered in a list of their own on the filter's worker
                        // thread; mCities, which the UI thread reads through getCount, changes only
                        // in publishResults.
                        ArrayList<LocationModel> cities = new ArrayList<LocationModel>();

                        for (int i = 0; i < cityArray.length(); i++) {

                            // each entry carries its administrative area and country
                            cityCode = cityArray.optJSONObject(i).getString("Key");
                            cityName = cityArray.optJSONObject(i).getString("LocalizedName");

                            stateId = cityArray.optJSONObject(i).optJSONObject(
                                    "AdministrativeArea").getString("ID");
                            stateName = cityArray.optJSONObject(i).optJSONObject(
                                    "AdministrativeArea").getString("LocalizedName");

                            countryId = cityArray.optJSONObject(i).optJSONObject(
                                    "Country").getString("ID");
                            countryName = cityArray.optJSONObject(i).optJSONObject(
                                    "Country").getString("LocalizedName");

                            // Each city's fields are written into the object returned by
                            // city.obj(), keyed by the Location_Key enum names.
                            LocationModel city = new LocationModel();
                            JSONObject cityJson = city.obj();
                            cityJson.put(LocationModel.Location_Key.TEXT_CITY.name(), cityName);
                            cityJson.put(LocationModel.Location_Key.TEXT_LOCATION_CODE.name(), cityCode);
                            cityJson.put(LocationModel.Location_Key.TEXT_STATE_ID.name(), stateId);
                            cityJson.put(LocationModel.Location_Key.TEXT_STATE.name(), stateName);
                            cityJson.put(LocationModel.Location_Key.TEXT_COUNTRY_ID.name(), countryId);
                            cityJson.put(LocationModel.Location_Key.TEXT_COUNTRY.name(), countryName);
                            cityJson.put(LocationModel.Location_Key.TEXT_POSTAL_CODE.name(), constraint);
                            cities.add(city);
                        }

                        // results.count is what publishResults checks, so an empty list here
                        // leaves the dropdown unchanged.
                        results.values = cities;
                        results.count = cities.size();

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Only a non-empty result replaces the cities and triggers a refresh. After an
                // empty or failed search the dropdown keeps whatever mCities holds.
                if (results != null && results.count > 0) {
                    mCities = (ArrayList<LocationModel>) results.values;
                    // notify the changed container.
                    notifyDataSetChanged();
                }
            }
        };

        return filter;
    }
}
