package com.motorola.commandcenter3;

import android.content.Context;
import android.database.Cursor;

import com.motorola.commandcenter3.weather.Weather;

/** Reads one column of the weather provider's widget row, as the widget itself does. */
public final class WidgetRows {
    private WidgetRows() {
    }

    /**
     * Returns the first row's value, or null when there is no cursor or no row.
     */
    public static String widget(Context context, String column) {
        try (Cursor c = context.getContentResolver().query(Weather.Widget.CONTENT_URI,
                new String[] {column}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
