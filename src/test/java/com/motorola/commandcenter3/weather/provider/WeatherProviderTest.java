/*
 * Exercises the weather content provider through the application's ContentResolver under
 * Robolectric. The first test inserts, queries, updates and deletes forecast and widget rows by
 * directory and item URIs, and checks the MIME type each URI reports. The two upgrade tests write
 * a database file by hand at an old schema version with one widget row, close it, and only then
 * register the provider. They read back columns that only an upgrade of that file can have added.
 * All three share the context and resolver fields; oldDatabase must run before
 * setupContentProvider, or the provider would not see the old file.
 */
package com.motorola.commandcenter3.weather.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.motorola.commandcenter3.example.HostRunner;
import com.motorola.commandcenter3.weather.Preferences;
import com.motorola.commandcenter3.weather.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The weather provider's tables, item URIs, types and upgrades. */
@RunWith(HostRunner.class)
public class WeatherProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void servesForecastAndWidgetTablesByDirectoryAndItem() {
        ContentValues forecast = new ContentValues();
        forecast.put("location_code", "900301");
        forecast.put("city", "Berlin");
        forecast.put("forecast_json", "{}");
        // forecast_json, last_update and last_partial_update are filled because the forecast
        // schema written in the upgrade tests declares them NOT NULL, so a row without them would
        // be refused.
        forecast.put("last_update", 1L);
        forecast.put("last_partial_update", 1L);
        Uri item = resolver.insert(Weather.Forecast.CONTENT_URI, forecast);
        // parseId takes the trailing numeric segment of the returned item URI. That id later
        // builds both a "_id=?" selection and a neighbouring item URI.
        long id = ContentUris.parseId(item);
        assertEquals(Weather.Forecast.CONTENT_ITEM_TYPE, resolver.getType(item));
        assertEquals(Weather.Forecast.CONTENT_TYPE, resolver.getType(Weather.Forecast.CONTENT_URI));
        assertEquals(Weather.Widget.CONTENT_TYPE, resolver.getType(Weather.Widget.CONTENT_URI));
        assertEquals(Weather.Widget.CONTENT_ITEM_TYPE,
                resolver.getType(ContentUris.withAppendedId(Weather.Widget.CONTENT_URI, 3)));
        // A path the provider does not route gives a null type rather than an exception.
        assertNull(resolver.getType(Uri.parse("content://" + Weather.AUTHORITY + "/other")));
        // the same location code twice breaks UNIQUE: no row
        assertNull(resolver.insert(Weather.Forecast.CONTENT_URI, forecast));
        // an item URI is not an insert target
        assertNull(resolver.insert(item, forecast));

        ContentValues city = new ContentValues();
        city.put("city", "Berlin-Mitte");
        // A directory URI with an "_id=?" selection reaches exactly the row just inserted, so the
        // count is 1.
        assertEquals(1, resolver.update(Weather.Forecast.CONTENT_URI, city, "_id=?",
                new String[] {String.valueOf(id)}));
        try (Cursor c = resolver.query(item, new String[] {"city"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Berlin-Mitte", c.getString(0));
        }
        // Only one forecast row exists at this point, since the duplicate insert failed, so id + 1
        // names no row. The cursor comes back non-null but empty.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, id + 1),
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // an item URI with no selection updates that row alone
        forecast.put("location_code", "328328");
        forecast.put("city", "London");
        Uri london = resolver.insert(Weather.Forecast.CONTENT_URI, forecast);
        city.put("city", "Berlin");
        // This renames the first row from Berlin-Mitte back to Berlin, and the London query below
        // proves the second row was left alone.
        assertEquals(1, resolver.update(item, city, null, null));
        try (Cursor c = resolver.query(london, new String[] {"city"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("London", c.getString(0));
        }
        // Removing London by its item URI leaves only the Berlin row for the selection delete at
        // the end.
        assertEquals(1, resolver.delete(london, null, null));

        ContentValues widget = new ContentValues();
        // These five columns are the NOT NULL ones of the widget schema used in the upgrade tests.
        widget.put("current_temp", 41);
        widget.put("icon", 6);
        widget.put("last_update", 1L);
        widget.put("max_temp", 44);
        widget.put("min_temp", 36);
        Uri widgetItem = resolver.insert(Weather.Widget.CONTENT_URI, widget);
        assertEquals(1, resolver.delete(widgetItem, null, null));
        // Deleting an item that is already gone returns 0 instead of failing.
        assertEquals(0, resolver.delete(widgetItem, null, null));
        // The selection matches because the item update above set the city back to Berlin; without
        // that step the row would still read Berlin-Mitte.
        assertEquals(1, resolver.delete(item, "city = ?", new String[] {"Berlin"}));
    }

    @Test
    public void upgradesFromVersionOne() {
        // Version 1 has no min_cast columns in forecast and no is_current, temp_unit or city in
        // widget.
        SQLiteDatabase db = oldDatabase(1);
        db.execSQL("create table forecast(_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL"
                + " UNIQUE, city TEXT, state TEXT, forecast_json TEXT NOT NULL, last_update INTEGER NOT NULL,"
                + " last_partial_update INTEGER NOT NULL, is_current_location INTEGER DEFAULT 0,"
                + " display_order INTEGER, current_top INTEGER DEFAULT 0, error INTEGER DEFAULT 0)");
        db.execSQL("create table widget(_id INTEGER PRIMARY KEY AUTOINCREMENT, current_temp INTEGER NOT NULL,"
                + " phrase TEXT, icon INTEGER NOT NULL, min_cast TEXT, last_update INTEGER NOT NULL,"
                + " max_temp INTEGER NOT NULL, min_temp INTEGER NOT NULL)");
        addWidgetRowAndClose(db);
        // commit() writes synchronously, so the Celsius unit and the current-location flag are
        // stored before the provider opens the file. The assertions below expect both to appear as
        // 1 in the upgraded widget row.
        Preferences.getAppSharedPreferences(context).edit()
                .putString(Preferences.KEY_TEMPERATURE_UNIT, "Celsius").commit();
        Preferences.setUseCurrentLocation(context, true);

        // A provider is registered for the authority only now, so the queries below reach a
        // provider whose database is the version-1 file written above.
        Robolectric.setupContentProvider(WeatherProvider.class, Weather.AUTHORITY);
        try (Cursor c = resolver.query(Weather.Widget.CONTENT_URI,
                new String[] {"is_current", "temp_unit", "city"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(1, c.getInt(1));
            // The city column exists after the upgrade but the old row has no value for it.
            assertTrue(c.isNull(2));
        }
        // Naming min_cast and min_cast_link in the projection makes the query fail if the upgrade
        // did not add them. The forecast table is empty, so a count of 0 is expected.
        try (Cursor c = resolver.query(Weather.Forecast.CONTENT_URI,
                new String[] {"min_cast", "min_cast_link"}, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void upgradesFromVersionTwoAddingTheWidgetCity() {
        // Version 2 already has the min_cast columns and is_current and temp_unit, but its widget
        // table lacks city.
        SQLiteDatabase db = oldDatabase(2);
        db.execSQL("create table forecast(_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL"
                + " UNIQUE, city TEXT, state TEXT, forecast_json TEXT NOT NULL, last_update INTEGER NOT NULL,"
                + " last_partial_update INTEGER NOT NULL, is_current_location INTEGER DEFAULT 0, min_cast TEXT,"
                + " min_cast_link TEXT, display_order INTEGER, current_top INTEGER DEFAULT 0, error INTEGER DEFAULT 0)");
        db.execSQL("create table widget(_id INTEGER PRIMARY KEY AUTOINCREMENT, current_temp INTEGER NOT NULL,"
                + " phrase TEXT, icon INTEGER NOT NULL, min_cast TEXT, last_update INTEGER NOT NULL,"
                + " max_temp INTEGER NOT NULL, min_temp INTEGER NOT NULL, is_current INTEGER DEFAULT 0,"
                + " temp_unit INTEGER DEFAULT 0)");
        addWidgetRowAndClose(db);

        Robolectric.setupContentProvider(WeatherProvider.class, Weather.AUTHORITY);
        ContentValues city = new ContentValues();
        city.put("city", "London");
        // With no selection the update reaches every widget row, and there is exactly one, so the
        // count is 1.
        assertEquals(1, resolver.update(Weather.Widget.CONTENT_URI, city, null, null));
        try (Cursor c = resolver.query(Weather.Widget.CONTENT_URI, new String[] {"city"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("London", c.getString(0));
        }
    }

    /** One widget row of the old version; the provider then opens and upgrades the database. */
    private static void addWidgetRowAndClose(SQLiteDatabase db) {
        // Only the NOT NULL columns are filled, so every column an upgrade adds starts unset or at
        // its default.
        db.execSQL("insert into widget(current_temp, icon, last_update, max_temp, min_temp) values (?, ?, ?, ?, ?)",
                new Object[] {50, 1, 1, 55, 40});
        db.close();
    }

    private SQLiteDatabase oldDatabase(int version) {
        // The tests depend on this being the file the provider opens, since they assert on the row
        // written here.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("weather"), null);
        // This stores the given number as the file's schema version, so the provider treats the
        // file as that old version.
        db.setVersion(version);
        return db;
    }
}
