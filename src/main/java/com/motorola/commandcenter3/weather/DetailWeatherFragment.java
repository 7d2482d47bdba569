/*
 * Shows a full-screen weather detail page for the top forecast location, over a blurred and dimmed
 * copy of a static wallpaper. onCreateView inflates the layout, builds the background, wires tap
 * handlers that open forecast pages in a browser and log a usage metric, then starts a GetWeather
 * task. That task reads the first matching row from the forecast provider off the main thread and
 * parses its JSON. It then posts one runnable to the UI thread that fills the current conditions,
 * hourly rows and daily rows, and replaces the default link fields.
 */
package com.motorola.commandcenter3.weather;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.commandcenter3.Constants;
import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.weather.provider.AWWeatherModel;
import com.motorola.commandcenter3.weather.provider.DayWeatherModel;
import com.motorola.commandcenter3.weather.provider.HourWeatherModel;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailWeatherFragment extends Fragment {

    private Context mContext;
    private Resources mRes;
    private GetWeather mGetWeather;
    /**
     * Shown by GetWeather before the query and dismissed after it or in onDestroy; it is created
     * once in onCreate so both paths reach the same dialog.
     */
    private ProgressDialog mProgressDialog;
    private TextView radar;


    /**
     * The row containers start empty after each inflate; the UI-thread runnable appends one
     * inflated row per hour or day, so a second run on the same views would add rows twice.
     */
    LinearLayout mDailyWeatherList;
    LinearLayout mHourlyWeatherList;
    TextView mCityName;
    TextView mCurrTemp;
    ImageView mIcon;
    TextView mLastUpdate;
    TextView mRealFeelTemp;
    TextView mPhrase;
    TextView mHighTemp;
    TextView mLowTemp;
    TextView mMinuteCast;
    RelativeLayout mDetailLayout;

    /**
     * Replaced by links from the forecast JSON once the data runnable runs; the click listeners
     * read these fields at tap time, not when they are registered, so an early tap opens this
     * default page.
     */
    String mHourlyWeatherLink = "http://www.accuweather.com";
    String mCurrentWeatherLink = "http://www.accuweather.com";
    String mRadarLink = "http://www.accuweather.com";
    /**
     * Set to null when the provider row has no minute-cast link, which is why its click handler
     * checks it.
     */
    String mMinuteCastLink = "http://www.accuweather.com";
    /**
     * Read once in onCreate, so a unit preference changed while this fragment exists is not
     * applied until the fragment is created again.
     */
    String mUnits;

    /**
     * Number of forecast entries shown in each list, counted from index 1 of the JSON array, so
     * entry 0 is never shown.
     */
    static int mMaxDaysInList = 4;
    static int mMaxHoursInList = 5;
    /**
     * Created with the default locale and used for every displayed temperature after unit
     * conversion.
     */
    NumberFormat mNumberFormatter = NumberFormat.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context and resources come from the hosting activity before any view exists, because
        // the dialog and the unit lookup both need them.
        mContext = getActivity();
        mRes = mContext.getResources();
        mProgressDialog = new ProgressDialog(mContext);
        mUnits = getTemperatureUnit();
    }

    @Override
    public void onDestroy() {
        // The task may still be running; its dialog must not outlive the activity's window.
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mContext = getActivity();

        // attachToRoot is false because the container attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.weather_page_layout_row, container, false);

        mDailyWeatherList = (LinearLayout) rootView.findViewById(R.id.day_weather_list);
        mHourlyWeatherList = (LinearLayout) rootView.findViewById(R.id.hour_weather_list);
        mCityName = (TextView) rootView.findViewById(R.id.city_name);
        mCurrTemp = (TextView) rootView.findViewById(R.id.current_temp);
        mIcon = (ImageView) rootView.findViewById(R.id.weather_icon);
        mLastUpdate = (TextView) rootView.findViewById(R.id.last_update);
        mRealFeelTemp = (TextView) rootView.findViewById(R.id.real_feel_temp);
        mHighTemp = (TextView) rootView.findViewById(R.id.high_temp);
        mLowTemp = (TextView) rootView.findViewById(R.id.low_temp);
        mPhrase = (TextView) rootView.findViewById(R.id.phrase);
        mMinuteCast = (TextView) rootView.findViewById(R.id.minute_cast);
        mMinuteCast.setClickable(true);
        mDetailLayout = (RelativeLayout) rootView.findViewById(R.id.detail_layout);
        radar = (TextView)rootView.findViewById(R.id.radar);
        radar.setClickable(true);

        // setting background to wall paper with blur and dim effect.
        final int widgetType = Constants.TYPE_COMMANDCENTER;
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);

        // A null WallpaperInfo means a static wallpaper is set, and its drawable is cast to
        // BitmapDrawable; a live wallpaper gets a plain colour background instead.
        if (wallpaperManager.getWallpaperInfo() == null) {
            Drawable wd = wallpaperManager.getDrawable();
            // The wallpaper is first copied onto a portrait screen-sized bitmap, then shrunk and
            // blurred. The dim colour is drawn over the blurred result, and that smaller bitmap is
            // stretched to fill the layout as its background.
            Bitmap bg = blurRenderScript(
                    drawWallpaper(((BitmapDrawable)wd).getBitmap()));
            Canvas canvas = new Canvas (bg);
            if (widgetType == Constants.TYPE_COMMANDCENTER) {
                canvas.drawColor(mRes.getColor(R.color.opaque_bg_black));
            } else {
                canvas.drawColor(mRes.getColor(R.color.opaque_bg_blue));
            }

            mDetailLayout.setBackground(new BitmapDrawable(mRes, bg));
        } else {
            mDetailLayout.setBackground(new ColorDrawable(mRes.getColor(R.color.bg_blue)));
        }

        radar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The usage metric is written off the main thread, while the browser opens right
                // away. The thread reads mContext, which stays set after the fragment detaches.
                new Thread() {
                    @Override
                    public void run() {
                        Preferences.writeMetricPref(mContext.getApplicationContext(), "radar");
                    }
                }.start();

                Intent browserIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(mRadarLink));
                startActivity(browserIntent);
            }

        });

        mCurrTemp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        Preferences.writeMetricPref(mContext.getApplicationContext(), "cur");
                    }
                }.start();
                Intent browserIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(mCurrentWeatherLink));
                startActivity(browserIntent);
            }

        });

        // A tap anywhere on the hourly strip opens the link of the first shown hour, not the link
        // of the tapped row.
        mHourlyWeatherList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(mHourlyWeatherLink));
                new Thread() {
                    @Override
                    public void run() {
                        Preferences.writeMetricPref(mContext.getApplicationContext(), "hour");
                    }
                }.start();
                startActivity(browserIntent);
            }

        });

        mMinuteCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the provider row gave no link, the tap does nothing and no metric is
                // written.
                if (mMinuteCastLink != null) {
                    Intent browserIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse(mMinuteCastLink));
                    new Thread() {
                        @Override
                        public void run() {
                            Preferences.writeMetricPref(mContext.getApplicationContext(),
                                    "min");

                        }
                    }.start();
                    startActivity(browserIntent);
                }
            }
        });

        // The task starts on every onCreateView, so each new view hierarchy is filled by its own
        // run.
        mGetWeather = new GetWeather();
        mGetWeather.execute();
        return rootView;
    }

    /**
     * Raw AsyncTask that takes no parameters and always returns null; all view work happens in the
     * runnable posted from doInBackground.
     */
    private class GetWeather extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it blocks interaction until onPostExecute or
            // onDestroy dismisses it.
            mProgressDialog.setMessage(getText(R.string.processing));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs after doInBackground returns, including after the early null returns and the
            // caught exceptions, so the dialog is dismissed on each of those paths.
            mProgressDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object... arg0) {

            // Selects rows whose current_top value matches "1"; the pattern has no wildcard, so
            // LIKE compares the whole value.
            String selectionClause = "current_top LIKE ? ";

            final String[] selectionArgs = new String[] {
                    "1"
            };

            Cursor cursor = null;

            try {

                ContentResolver resolver = mContext.getContentResolver();

                cursor = resolver.query(Weather.Forecast.CONTENT_URI,
                            null, selectionClause, selectionArgs, null);

                // A missing cursor or an empty result ends the task with nothing displayed, and
                // the views keep their layout defaults.
                if (cursor == null || (cursor != null && cursor.getCount() < 1)) {
                    return null;
                }

                if ((cursor != null) && cursor.moveToFirst()) {

                    // Only the first matching row is read; the cursor is closed in finally once
                    // this block returns.
                    final String cityName = cursor.getString(
                            cursor.getColumnIndexOrThrow("city"));
                    final String state = cursor.getString(
                            cursor.getColumnIndexOrThrow("state"));
                    final String json = cursor.getString(
                            cursor.getColumnIndexOrThrow("forecast_json"));
                    final long lastUpdate = cursor.getLong(
                            cursor.getColumnIndexOrThrow("last_update"));
                    final String minuteCastSummary  = cursor.getString(
                            cursor.getColumnIndexOrThrow("min_cast"));
                    final String minuteCastLink = cursor.getString(
                            cursor.getColumnIndexOrThrow("min_cast_link"));
                    final int isCurrent = cursor.getInt(
                            cursor.getColumnIndexOrThrow("is_current_location"));
                    // Parsing and the current-temperature read happen on the background thread; a
                    // JSONException here is caught by the general handler below and no UI update
                    // is posted.
                    final JSONObject weather = new JSONObject(json);

                    final int currentTemp = weather.getInt(AWWeatherModel.Key.CURRENT_TEMP.name());
                    // getActivity() returns null once the fragment is detached, in which case
                    // nothing is posted and the views stay unfilled.
                    final Activity weatherActivity = getActivity();
                    if (weatherActivity == null) {
                        return null;
                    }
                    // Views may only be changed on the main thread, so all remaining JSON reads
                    // and view updates run in this runnable while the background thread goes on to
                    // close the cursor.
                    weatherActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The city and state line is shown only for the device's current
                                // location; other rows hide it but keep its space (INVISIBLE, not
                                // GONE).
                                if (isCurrent == 1) {
                                    mCityName.setText(cityName + ", " + state);
                                } else {
                                    mCityName.setVisibility(View.INVISIBLE);
                                }
                                mCurrTemp.setText(
                                        mNumberFormatter.format(
                                                TemperatureUnit.convertTemp(
                                                currentTemp, mUnits)) + "\u00b0");
                                int realFeelTemp = weather.getInt(
                                        AWWeatherModel.Key.REALFEEL_TEMP.name());
                                mRealFeelTemp.setText(
                                        mRes.getString(R.string.realfeelstring) + " "
                                        + mNumberFormatter.format(
                                                TemperatureUnit.convertTemp(realFeelTemp, mUnits))
                                                + "\u00b0");
                                mPhrase.setText(
                                        weather.getString(AWWeatherModel.Key.WEATHER_TEXT.name()));
                                // Weather icon codes are 1-based, so code 1 selects index 0 of the
                                // animation array; the background set here must be an
                                // AnimationDrawable for the cast below.
                                mIcon.setBackgroundResource(
                                        Weather.WEATHER_NEW_ANIM_ARRAY[
                                                weather.getInt(
                                                        AWWeatherModel.Key.WEATHER_ICON.name()) - 1]);
                                AnimationDrawable frameAnimation =
                                        (AnimationDrawable) mIcon.getBackground();
                                frameAnimation.start();
                                mLastUpdate.setText(mRes.getString(R.string.update) + " ");
                                long milliDiff =
                                        System.currentTimeMillis() - lastUpdate;

                                // Minutes are truncated. A row 90 seconds old gives 1 and the
                                // singular minute text, and 30 minutes gives "30 " plus the plural
                                // text. Sixty or more, or a last_update later than the clock
                                // (negative diff), falls to the hour text.
                                long diff =
                                        TimeUnit.MINUTES.convert(milliDiff,
                                                TimeUnit.MILLISECONDS);
                                if (diff == 0) {
                                    mLastUpdate.append(mRes.getString(R.string.now));
                                } else if (diff == 1) {
                                    mLastUpdate.append(mRes.getString(R.string.minute));
                                } else if (diff > 1 && diff <= 59) {
                                    mLastUpdate.append(String.format(Locale.getDefault(), "%d ",
                                            diff)
                                            + mRes.getString(R.string.minutes));
                                } else {
                                    mLastUpdate.append(
                                            mRes.getString(R.string.hour));
                                }

                                mHighTemp.setText(
                                        mNumberFormatter.format(TemperatureUnit.convertTemp(
                                                weather.getInt(AWWeatherModel.Key.MAX_TEMP.name()),
                                                mUnits)) + "\u00b0");
                                mLowTemp.setText(
                                        mNumberFormatter.format(TemperatureUnit.convertTemp(
                                                weather.getInt(AWWeatherModel.Key.MIN_TEMP.name()),
                                                mUnits)) + "\u00b0");
                                // From here on, the tap targets for current conditions and radar
                                // point at this row's pages.
                                mCurrentWeatherLink = weather
                                        .getString(AWWeatherModel.Key.LINK.name());
                                mRadarLink = weather
                                        .getString(AWWeatherModel.Key.RADAR_LINK.name());

                                mMinuteCastLink = minuteCastLink;
                                if (minuteCastSummary != null) {
                                    mMinuteCast.setText(minuteCastSummary);
                                }
                                /* UI Code To add Hourly weather on the layout */
                                JSONArray hourlyWeatherlist = weather.getJSONArray(
                                        AWWeatherModel.Key.ARRAY_HOURS_WEATHER.name());
                                for (int i = 1; i <= mMaxHoursInList; i++) {
                                    // Shows entries 1 to 5 and skips entry 0; optJSONObject
                                    // returns null for an index past the end of the array.
                                    JSONObject obj = hourlyWeatherlist.optJSONObject(i);
                                    // mContext is the hosting activity, so its inflater is used;
                                    // inflating with a null parent ignores the row root's layout
                                    // parameters.
                                    View hourItem = ((Activity) mContext).getLayoutInflater()
                                            .inflate(R.layout.hourly_weather_item_layout_row, null);
                                    TextView hour =
                                            (TextView) hourItem.findViewById(R.id.time);

                                    // Picks the hour label key from the device's 12/24-hour
                                    // setting, which is read again for each row.
                                    if (android.text.format.DateFormat.is24HourFormat(mContext)) {
                                        hour.setText(obj.getString(HourWeatherModel.Hour_Key.HOUR_FORMAT_24.name()));
                                    } else {
                                        hour.setText(obj.getString(HourWeatherModel.Hour_Key.HOUR_FORMAT_12.name()));
                                    }

                                    ImageView icon = (ImageView) hourItem
                                            .findViewById(R.id.icon);
                                    icon.setBackgroundResource(
                                            Weather.WEATHER_NEW_ICON_ARRAY[obj.getInt(
                                                HourWeatherModel.Hour_Key.ICON.name()) - 1]);
                                    TextView temp = (TextView) hourItem
                                            .findViewById(R.id.temp);
                                    temp.setText(
                                            mNumberFormatter.format(TemperatureUnit.convertTemp(
                                                    obj.getInt(HourWeatherModel.Hour_Key.TEMP.name()),
                                                    mUnits))
                                                    + "\u00b0");
                                    mHourlyWeatherList.addView(hourItem);
                                    // Only the first shown hour supplies the link for the whole
                                    // hourly strip.
                                    if (i == 1) {
                                        mHourlyWeatherLink = obj
                                                .getString(HourWeatherModel.Hour_Key.LINK.name());
                                    }
                                }

                                /*
                                 * UI Code To add Extended Forecast
                                 */

                                JSONArray extendedForecastList = new JSONObject(json).getJSONArray(
                                        AWWeatherModel.Key.ARRAY_DAYS_WEATHER.name());
                                // The day list parses the original JSON string again and shows
                                // entries 1 to 4, again skipping entry 0.
                                for (int i = 1; i <= mMaxDaysInList; i++) {
                                    JSONObject extendedForecast = extendedForecastList.optJSONObject(i);
                                    View dayItem = ((Activity) mContext).getLayoutInflater().inflate(
                                            R.layout.daily_weather_item_layout_row, null);
                                    TextView day = (TextView) dayItem.findViewById(R.id.day);
                                    TextView condition =
                                            (TextView) dayItem.findViewById(R.id.condition);
                                    TextView highTemp = (TextView) dayItem
                                            .findViewById(R.id.highTemp);
                                    TextView lowTemp = (TextView) dayItem.findViewById(R.id.lowTemp);
                                    ImageView icon = (ImageView) dayItem.findViewById(R.id.icon);

                                    day.setText(extendedForecast.getString(DayWeatherModel.Day_Key.DAY.name()));
                                    highTemp.setText(mNumberFormatter.format(TemperatureUnit.convertTemp(
                                            extendedForecast.getInt(DayWeatherModel.Day_Key.HIGH_TEMP.name()), mUnits)) + "\u00b0");
                                    lowTemp.setText(mNumberFormatter.format(TemperatureUnit.convertTemp(
                                            extendedForecast.getInt(DayWeatherModel.Day_Key.LOW_TEMP.name()), mUnits)) + "\u00b0");
                                    condition.setText(extendedForecast.getString(DayWeatherModel.Day_Key.DAY_PHRASE.name()));
                                    icon.setBackgroundResource(Weather.WEATHER_NEW_ICON_ARRAY[extendedForecast.getInt(DayWeatherModel.Day_Key.DAY_ICON.name()) - 1]);

                                    // Each row captures its own link in this final local, so every
                                    // day row opens its own page.
                                    final String link = extendedForecast.getString(DayWeatherModel.Day_Key.LINK.name());


                                    dayItem.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            Intent browserIntent = new Intent("android.intent.action.VIEW",
                                                    Uri.parse(link));
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    Preferences.writeMetricPref(mContext.getApplicationContext(), "day");
                                                }
                                            }.start();
                                            startActivity(browserIntent);

                                        }

                                    });

                                    mDailyWeatherList.addView(dayItem);

                                }
                            } catch (JSONException e) {
                                // A JSON error stops filling at that point; rows already added
                                // stay on screen and the remaining fields keep their earlier text.
                                e.printStackTrace();
                            }
                        }

                    });

                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the cursor on every path, including the early
                // returns above.
                if (cursor != null)
                    cursor.close();
            }
            return null;
        }

    }

    /**
     * Delegates to the stored preference; the value is passed to TemperatureUnit.convertTemp for
     * every displayed temperature.
     */
    private String getTemperatureUnit() {
        return Preferences.getTemperatureUnit(mContext);
    }

    /**
     * Shrinking first makes the blur cheaper and wider relative to the image: a 1080x1920 input
     * becomes 432x768 and is blurred with radius 15.5 px. The result stays at the reduced size.
     */
    private Bitmap blurRenderScript(Bitmap smallBitmap) {
         float BITMAP_SCALE = 0.4f; // blur factor (0 to 1)
         float radius = 15.5f; // maximum 25
         int width = Math.round(smallBitmap.getWidth() * BITMAP_SCALE);
         int height = Math.round(smallBitmap.getHeight() * BITMAP_SCALE);
         smallBitmap = Bitmap.createScaledBitmap(smallBitmap, width, height, false);
         // The output bitmap is made from the scaled one, so it matches that bitmap's size and
         // config; the blur intrinsic uses U8_4 elements, which match the ARGB_8888 bitmap from
         // drawWallpaper.
         Bitmap bitmap = Bitmap.createBitmap(smallBitmap);
         RenderScript rs = RenderScript.create(mContext);
         ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
         Allocation tmpIn = Allocation.createFromBitmap(rs, smallBitmap);
         Allocation tmpOut = Allocation.createFromBitmap(rs, bitmap);
         theIntrinsic.setRadius(radius);
         theIntrinsic.setInput(tmpIn);
         theIntrinsic.forEach(tmpOut);
         tmpOut.copyTo(bitmap);
         // A new RenderScript context is created on each call and destroyed here, after the result
         // has been copied back.
         rs.destroy();
         return bitmap;
    }

    /**
     * Returns a portrait, screen-sized ARGB_8888 bitmap with the wallpaper drawn unscaled at the
     * top-left. A larger wallpaper is cropped on the right and bottom, and a smaller one leaves
     * the rest transparent.
     */
    private Bitmap drawWallpaper(Bitmap bitmap) {

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Real metrics include the system bar areas, so the size is that of the full physical
        // display.
        display.getRealMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // widthPixels changes depending upon the orientation
        if (screenWidth > screenHeight) {
            // For example, a landscape reading of 1920x1080 becomes 1080 wide by 1920 high.
            screenWidth = dm.heightPixels;
            screenHeight = dm.widthPixels;
        }
        Bitmap bg = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bg);
        canvas.drawBitmap(bitmap, 0, 0, null);

        return bg;
    }

}
