/*
 * Serves two SQLite tables, forecast and widget, through one content provider. Each URI is matched
 * to a table and to either a whole-table form or a single-row form. Single-row URIs add an _id
 * restriction taken from the last path segment, joined to the caller's selection. Any write that
 * changes rows notifies observers of the affected URI. A private SQLiteOpenHelper creates the
 * schema, upgrades older files step by step, and on downgrade drops both tables and recreates them
 * empty, discarding all stored data.
 */
package com.motorola.commandcenter3.weather.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.motorola.commandcenter3.weather.Preferences;
import com.motorola.commandcenter3.weather.Weather;

public class WeatherProvider extends ContentProvider {

    private static final String DATABASE_NAME = "weather";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, so each new version needs a matching
     * oldVersion block there and the same schema change in onCreate and resetDatabase.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Codes returned by mUriMatcher; an unregistered URI yields UriMatcher.NO_MATCH, which falls
     * into every switch's default branch.
     */
    private static final int MATCH_FORECAST_DIR = 2;
    private static final int MATCH_FORECAST_ITEM = 4;
    private static final int MATCH_WIDGET_DIR = 6;
    private static final int MATCH_WIDGET_ITEM = 8;

    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Registers the authority for each table twice: once for the table and once with "#" for a
        // numeric row id, such as forecast/5.
        mUriMatcher.addURI("com.motorola.commandcenter3.weather", "forecast", MATCH_FORECAST_DIR);
        mUriMatcher.addURI("com.motorola.commandcenter3.weather", "forecast/#", MATCH_FORECAST_ITEM);
        mUriMatcher.addURI("com.motorola.commandcenter3.weather", "widget", MATCH_WIDGET_DIR);
        mUriMatcher.addURI("com.motorola.commandcenter3.weather", "widget/#", MATCH_WIDGET_ITEM);
    }

    /**
     * Assigned in onCreate; each query, insert, update and delete dereferences it.
     */
    private DatabaseHelper mDbHelper;

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        final int match = mUriMatcher.match(uri);
        String table = getTable(uri, match);
        whereClause = getSelection(whereClause, match, uri);
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final int result = db.delete(table, whereClause, whereArgs);
        if (result != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "deleted " + result + " rows in " + uri);
            }
        } else {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "deleted failed in " + uri);
            }
        }
        return result;
    }

    /**
     * Builds the where string shared by delete and update: the _id test for item URIs, then the
     * caller's clause after " AND ". Example: widget/7 with "is_current = 1" gives "_id = 7 AND
     * is_current = 1"; the widget URI with a null clause gives "", which matches all rows.
     */
    private static String getSelection(String whereClause, int id, Uri uri) {
        StringBuilder whereClauseBuilder = new StringBuilder();
        switch (id) {
            case MATCH_FORECAST_ITEM:
                // ContentUris.parseId reads the last path segment as a long; the matcher's "#"
                // already requires it to be numeric.
                whereClauseBuilder.append("_id" + " = " + ContentUris.parseId(uri));
                break;
            case MATCH_WIDGET_ITEM:
                whereClauseBuilder.append("_id" + " = " + ContentUris.parseId(uri));
                break;
            case MATCH_FORECAST_DIR:
            case MATCH_WIDGET_DIR:
            default:
                break;
        }
        if (whereClause != null && whereClause.length() > 0) {
            if (whereClauseBuilder.length() > 0) {
                whereClauseBuilder.append(" AND ");
            }
            whereClauseBuilder.append(whereClause);
        }
        return whereClauseBuilder.toString();
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (mUriMatcher.match(uri)) {
            case MATCH_FORECAST_DIR:
                type = "vnd.android.cursor.dir/vnd.motorola.commandcenter3.weather.forecast";
                break;
            case MATCH_FORECAST_ITEM:
                type = "vnd.android.cursor.item/vnd.motorola.commandcenter3.weather.forecast";
                break;
            case MATCH_WIDGET_DIR:
                type = "vnd.android.cursor.dir/vnd.motorola.commandcenter3.weather.widget";
                break;
            case MATCH_WIDGET_ITEM:
                type = "vnd.android.cursor.item/vnd.motorola.commandcenter3.weather.widget";
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Both forms of a table map to the same name; an unmatched URI gives null.
     */
    private static String getTable(Uri uri, int id) {
        String table = null;
        switch (id) {
            case MATCH_FORECAST_DIR:
            case MATCH_FORECAST_ITEM:
                table = "forecast";
                break;
            case MATCH_WIDGET_DIR:
            case MATCH_WIDGET_ITEM:
                table = "widget";
                break;
            default:
                break;
        }
        return table;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initVals) {
        long rowNum;
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Uri resultUri = null;
        switch (mUriMatcher.match(uri)) {
            case MATCH_FORECAST_DIR:
                rowNum = db.insert("forecast", null, initVals);
                if (rowNum > 0) {
                    resultUri = ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, rowNum);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert success: " + uri);
                    }

                } else {
                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert failed: " + uri);
                    }
                }
                break;
            case MATCH_WIDGET_DIR:
                rowNum = db.insert("widget", null, initVals);
                if (rowNum > 0) {
                    resultUri = ContentUris.withAppendedId(Weather.Widget.CONTENT_URI, rowNum);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert success: " + uri);
                    }

                } else {
                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert failed: " + uri);
                    }
                }
                break;
            case MATCH_FORECAST_ITEM:
            case MATCH_WIDGET_ITEM:
            default:
                break;
        }
        return resultUri;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs,
            String sortOrderStr) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = mUriMatcher.match(uri);
        qb.setTables(getTable(uri, match));
        switch (match) {
            case MATCH_FORECAST_DIR:
                break;
            case MATCH_FORECAST_ITEM:
                qb.appendWhere("_id" + "=" + ContentUris.parseId(uri));
                break;
            case MATCH_WIDGET_DIR:
                break;
            case MATCH_WIDGET_ITEM:
                qb.appendWhere("_id" + "=" + ContentUris.parseId(uri));
                break;
            default:
                break;
        }

        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final Cursor c = qb.query(db, columns, selection, selectionArgs, null, null, sortOrderStr);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        int ret;
        final int match = mUriMatcher.match(uri);
        final String table = getTable(uri, match);
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ret = db.update(table, values, getSelection(whereClause, match, uri), whereArgs);
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            ret = 1;
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "update success for " + uri);
            }
        } else {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "update failed for " + uri);
            }
        }
        return ret;
    }

    /**
     * A non-static inner class; it reaches the outer class constants and keeps its own Context,
     * used for the preference reads during upgrade.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (Weather.isDebugLogging()) {
                Log.d("WeatherApp", "OnCreate in MSHelper");
            }
            // location_code is NOT NULL UNIQUE, so each location has at most one forecast row;
            // forecast_json, last_update and last_partial_update must be supplied on every insert.
            db.execSQL("create table if not exists " + "forecast" + "("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "location_code" + " TEXT NOT NULL UNIQUE, "
                    + "city" + " TEXT, "
                    + "state" + " TEXT, "
                    + "forecast_json" + " TEXT NOT NULL, "
                    + "last_update" + " INTEGER NOT NULL, "
                    + "last_partial_update" + " INTEGER NOT NULL, "
                    + "is_current_location" + " INTEGER DEFAULT 0,"
                    + "min_cast" + " TEXT, "
                    + "min_cast_link" + " TEXT, "
                    + "display_order" + " INTEGER,"
                    + "current_top" + " INTEGER DEFAULT 0, "
                    + "error" + " INTEGER DEFAULT 0 "
                    + ");");
            // current_temp, icon, last_update, max_temp and min_temp are NOT NULL without
            // defaults, so every widget insert has to provide them.
            db.execSQL("create table if not exists " + "widget" + "(" + "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "city" + " TEXT, "
                    + "current_temp" + " INTEGER NOT NULL, "
                    + "phrase" + " TEXT, "
                    + "icon" + " INTEGER NOT NULL, "
                    + "min_cast" + " TEXT, "
                    + "last_update" + " INTEGER NOT NULL, "
                    + "max_temp" + " INTEGER NOT NULL, "
                    + "min_temp" + " INTEGER NOT NULL,"
                    + "is_current" + " INTEGER DEFAULT 0,"
                    + "temp_unit" + " INTEGER DEFAULT 0 "
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "upgrade db, old:" + oldVersion + ", new:" + newVersion);
            }
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE "
                        + "widget" + " ADD COLUMN " + "is_current"
                        + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "
                        + "widget" + " ADD COLUMN " + "temp_unit"
                        + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "
                        + "forecast" + " ADD COLUMN " + "min_cast"
                        + " TEXT");
                db.execSQL("ALTER TABLE "
                        + "forecast" + " ADD COLUMN "
                        + "min_cast_link" + " TEXT");
                // The new columns start at 0 in existing rows, so they are set from the stored
                // preferences: every widget is marked current when current location is in use, and
                // temp_unit becomes 1 when the unit is Celsius.
                if (Preferences.getUseCurrentLocation(mContext)) {
                    db.execSQL("UPDATE " + "widget" + " SET "
                            + "is_current" + "=1");
                }
                if (Preferences.getTemperatureUnit(mContext).equals("Celsius")) {
                    db.execSQL("UPDATE " + "widget" + " SET "
                            + "temp_unit" + "=1");
                }
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE "
                        + "widget" + " ADD COLUMN " + "city"
                        + " TEXT");
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "Downgrade db, old:" + oldVersion + ", new:" + newVersion);
            }
            resetDatabase(db);
        }

        /**
         * Drops both tables first so the following create-if-not-exists statements take effect.
         * The DDL repeats onCreate's and must be kept identical to it.
         */
        public void resetDatabase(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + "forecast");
            db.execSQL("DROP TABLE IF EXISTS " + "widget");

            db.execSQL("create table if not exists " + "forecast" + "("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "location_code" + " TEXT NOT NULL UNIQUE, "
                    + "city" + " TEXT, "
                    + "state" + " TEXT, "
                    + "forecast_json" + " TEXT NOT NULL, "
                    + "last_update" + " INTEGER NOT NULL, "
                    + "last_partial_update" + " INTEGER NOT NULL, "
                    + "is_current_location" + " INTEGER DEFAULT 0,"
                    + "min_cast" + " TEXT, "
                    + "min_cast_link" + " TEXT, "
                    + "display_order" + " INTEGER,"
                    + "current_top" + " INTEGER DEFAULT 0, "
                    + "error" + " INTEGER DEFAULT 0 "
                    + ");");
            db
                    .execSQL("create table if not exists " + "widget" + "("
                            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "city" + " TEXT, "
                            + "current_temp" + " INTEGER NOT NULL, "
                            + "phrase" + " TEXT, "
                            + "icon" + " INTEGER NOT NULL, "
                            + "min_cast" + " TEXT, "
                            + "last_update" + " INTEGER NOT NULL, "
                            + "max_temp" + " INTEGER NOT NULL, "
                            + "min_temp" + " INTEGER NOT NULL,"
                            + "is_current" + " INTEGER DEFAULT 0,"
                            + "temp_unit" + " INTEGER DEFAULT 0 "
                            + ");");
        }
    }
}
