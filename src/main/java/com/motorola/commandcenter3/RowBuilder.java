/*
 * Builds the row widget's RemoteViews: the temperature read from the weather cursor, plus click
 * intents from Utils on the clock, the date box and the temperature box. Weather is filled first,
 * then the clock and the date, each writing into the same RemoteViews. The static sRowState holds
 * the label mode shared across the process, and RowBase resets it to WAIT.
 */
package com.motorola.commandcenter3;

import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.commandcenter3.weather.Weather;

import java.text.NumberFormat;

public class RowBuilder {
    public static final String TAG = "RowBuilder";

    public enum LabelState {SHOW_WEEKDAY, SHOW_DATE, WAIT}

    public static  LabelState sRowState = LabelState.WAIT;

    private final char DEGREES = '\u00B0';

    public RowBuilder() {}

    /**
     * Builds the RowLayout for widget.
     * Clock, Date and Weather.
     * Each item has item-specific onClickPendingIntent.
     * @param context any context; its application context is used
     * @return the row layout views
     */
    public RemoteViews buildWidget(Context context) {
        Context appContext = context.getApplicationContext();
        RemoteViews rowLayout = new RemoteViews(appContext.getPackageName(), R.layout.row_layout_vf);

        initializeWeather(appContext, rowLayout);
        initializeClock(appContext, rowLayout);
        initializeDate(appContext, rowLayout);

        return rowLayout;
    }

    private void initializeClock(Context context, RemoteViews views) {
        PendingIntent clockIntent = Utils.getClockIntent(context);
        views.setOnClickPendingIntent(R.id.row_clock, clockIntent);
    }

    private void initializeDate(Context context, RemoteViews views) {
        PendingIntent dateIntent = Utils.getCalendarDayIntent(context);
        views.setOnClickPendingIntent(R.id.row_date_box, dateIntent);
    }

    private void initializeWeather (Context context, RemoteViews views) {
        Cursor cur = Utils.getWeatherInfo(context);
        // INVALID_TEMP (-999) stands for no reading. It remains the result for a null or empty
        // cursor or a missing current_temp column.
        int currentTempInt = Constants.INVALID_TEMP;
        boolean isCelsius = false;

        try {
            if (cur != null && cur.moveToFirst()) {
                currentTempInt = cur.getInt(cur.getColumnIndexOrThrow("current_temp"));
                // A temp_unit of 1 means Celsius. If this column is missing after current_temp was
                // read, the exception leaves the temperature set and isCelsius false.
                isCelsius = (cur.getInt(cur.getColumnIndexOrThrow("temp_unit")) == 1);
            }
        } catch (IllegalArgumentException e) {
            if (Utils.dLogging()) { Utils.dLog(TAG,"cursor column Index invalid:" + e); }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        // The sentinel is tested before conversion, so -999 is never passed to Weather.toCelsius
        // and turned into an ordinary-looking value.
        if (isCelsius && currentTempInt != Constants.INVALID_TEMP) {
            currentTempInt = Weather.toCelsius(currentTempInt);
        }

        if (currentTempInt == Constants.INVALID_TEMP) {
            views.setViewVisibility(R.id.row_temperature_text, View.GONE);
            views.setViewVisibility(R.id.row_no_location, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.row_no_location, View.GONE);
            // NumberFormat uses the default locale, and then the degree sign is appended, so 72
            // becomes "72°".
            String tempStr = NumberFormat.getInstance().format(currentTempInt);
            views.setTextViewText(R.id.row_temperature_text, tempStr + DEGREES);
            views.setViewVisibility(R.id.row_temperature_text, View.VISIBLE);
        }

        // The progress view is hidden on every build, whether or not a reading was found.
        views.setViewVisibility(R.id.row_temp_progress, View.GONE);

        PendingIntent weatherIntent = Utils.getWeatherIntent(context);
        views.setOnClickPendingIntent(R.id.row_temperature_box, weatherIntent);
    }

    public static void setStateWeekday() {
        sRowState = LabelState.SHOW_WEEKDAY;
    }

    public static void setStateDate() {
        sRowState = LabelState.SHOW_DATE;
    }

    public static void setStateWait() {
        sRowState = LabelState.WAIT;
    }


}
