/*
 * Keeps one process-wide widget state machine and turns it into a RemoteViews tree for the
 * home-screen widget. buildWidget restores the state from shared preferences on its first call. It
 * then picks the closed or open layout and the view visibilities for the current state, lets the
 * middle, battery and weather initializers fill in content, and attaches the open/close click
 * action last. doWingclick advances the state one step per call, and the transient helpers switch
 * between the plain, turbo and mod variants. Neither redraws or persists anything, so a caller has
 * to call buildWidget afterwards to show the change.
 */
package com.motorola.commandcenter3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

/*
 * This class constructs the widget. It maintains a state variable to determine what kind of view it needs to build
 */
public class Cc3Builder {

    private static final String TAG = "Cc3Builder";

    /**
     * Shared by every caller in the process. All static helpers below read or replace it, so a
     * change made by doWingclick or the transient helpers is what the next buildWidget draws.
     */
    public static Cc3WidgetState mCurrentState = Cc3WidgetState.CLOSED;

    /**
     * Set once the persisted state has been read, so preferences are read at most once while this
     * static field stays true.
     */
    public static boolean mStateInitialized = false;

    /**
     * Four phases (opening, open, closing, closed) crossed with three variants (plain, turbo,
     * mod); doWingclick carries the variant through every phase.
     */
    public static enum Cc3WidgetState {
        OPENING,
        OPEN,
        CLOSING,
        CLOSED,
        OPENING_TURBO,
        OPEN_TURBO,
        CLOSING_TURBO,
        CLOSED_TURBO,
        OPENING_MOD,
        OPEN_MOD,
        CLOSING_MOD,
        CLOSED_MOD,
    }

    /**
     * Returns a fresh RemoteViews for the current state, restoring the state first if needed. Only
     * the stored METRIC_OPENED value restores OPEN, any other stored value gives CLOSED, and turbo
     * or mod variants are never restored from preferences.
     */
    public RemoteViews buildWidget(Context context) {
        if (!mStateInitialized) {
            if(Utils.dLogging()) Utils.dLog(TAG, "state not initialized yet");
            SharedPreferences prefs = Utils.getSharedPrefs(context.getApplicationContext());
            int state = prefs.getInt("lastWidgetState", -1);
            // -1 is the default for a missing key; any negative value is treated as missing and
            // overwritten with METRIC_CLOSED, so later reads find a valid entry.
            if (state < 0) {
                if(Utils.dLogging()) Utils.dLog(TAG, "unexpected state: " + state + " set state closed");
                mCurrentState = Cc3WidgetState.CLOSED;
                prefs.edit().putInt("lastWidgetState", Constants.METRIC_CLOSED).apply();
            } else if (state == Constants.METRIC_OPENED) {
                if(Utils.dLogging()) Utils.dLog(TAG, "read state as open");
                mCurrentState = Cc3WidgetState.OPEN;
            } else {
                if(Utils.dLogging()) Utils.dLog(TAG, "read state as " + state + " set state closed");
                mCurrentState = Cc3WidgetState.CLOSED;
            }
            mStateInitialized = true;
        }

        return buildVersionTwo(context);
    }

    /**
     * Both layouts are reused for the animation phases. Opening draws the closed layout with its
     * opening transition shown and the background hidden; closing draws the open layout with its
     * closing transition shown and both wings' info and settings hidden. Turbo and mod look the
     * same here: the turbo circle replaces the main circle.
     */
    private RemoteViews buildVersionTwo(Context context) {
        RemoteViews widgetRoot = null;
        Context appContext = context.getApplicationContext();
        switch (mCurrentState) {
            case CLOSED:
                widgetRoot = new RemoteViews(appContext.getPackageName(), R.layout.cc3_closed);
                widgetRoot.setViewVisibility(R.id.cc3_widget_bg, View.VISIBLE);
                widgetRoot.setViewVisibility(R.id.main_circle_turbo, View.GONE);
                widgetRoot.setViewVisibility(R.id.main_circle, View.VISIBLE);
                break;
            case CLOSED_TURBO:
            case CLOSED_MOD:
                widgetRoot = new RemoteViews(appContext.getPackageName(), R.layout.cc3_closed);
                widgetRoot.setViewVisibility(R.id.cc3_widget_bg, View.VISIBLE);
                widgetRoot.setViewVisibility(R.id.main_circle_turbo, View.VISIBLE);
                widgetRoot.setViewVisibility(R.id.main_circle, View.GONE);
                break;
            case OPENING:
            case OPENING_TURBO:
            case OPENING_MOD:
                widgetRoot = new RemoteViews(appContext.getPackageName(), R.layout.cc3_closed);
                widgetRoot.setViewVisibility(R.id.cc3_opening_transition, View.VISIBLE);
                widgetRoot.setViewVisibility(R.id.cc3_widget_bg, View.GONE);
                widgetRoot.setViewVisibility(R.id.bat_progress_box, View.VISIBLE);
                break;
            case OPEN:
                widgetRoot = new RemoteViews(appContext.getPackageName(), R.layout.cc3_open);
                widgetRoot.setViewVisibility(R.id.cc3_widget_bg, View.VISIBLE);
                widgetRoot.setViewVisibility(R.id.main_circle_turbo, View.GONE);
                widgetRoot.setViewVisibility(R.id.main_circle, View.VISIBLE);
                break;
            case OPEN_TURBO:
            case OPEN_MOD:
                widgetRoot = new RemoteViews(appContext.getPackageName(), R.layout.cc3_open);
                widgetRoot.setViewVisibility(R.id.cc3_widget_bg, View.VISIBLE);
                widgetRoot.setViewVisibility(R.id.main_circle_turbo, View.VISIBLE);
                widgetRoot.setViewVisibility(R.id.main_circle, View.GONE);
                break;
            case CLOSING:
            case CLOSING_TURBO:
            case CLOSING_MOD:
                widgetRoot = new RemoteViews(appContext.getPackageName(), R.layout.cc3_open);
                widgetRoot.setViewVisibility(R.id.cc3_closing_transition, View.VISIBLE);
                widgetRoot.setViewVisibility(R.id.cc3_widget_bg, View.GONE);
                widgetRoot.setViewVisibility(R.id.weather_wing_info, View.GONE);
                widgetRoot.setViewVisibility(R.id.weather_wing_settings, View.GONE);
                widgetRoot.setViewVisibility(R.id.batwing_info, View.GONE);
                widgetRoot.setViewVisibility(R.id.batwing_settings, View.GONE);
                break;
            // No state lands here; should one, the state is forced back to CLOSED and the closed
            // layout is drawn.
            default:
                mCurrentState = Cc3WidgetState.CLOSED;
                widgetRoot = new RemoteViews(appContext.getPackageName(), R.layout.cc3_closed);
                widgetRoot.setViewVisibility(R.id.cc3_widget_bg, View.VISIBLE);
                widgetRoot.setViewVisibility(R.id.main_circle_turbo, View.GONE);
                widgetRoot.setViewVisibility(R.id.main_circle, View.VISIBLE);
                break;
        }
        // Content is filled only after the layout and visibilities are set, because the
        // initializers act on this same tree; the middle initializer also reads the state to pick
        // the plus or minus icon.
        Cc3MiddleInitializer middle = new Cc3MiddleInitializer(appContext);
        middle.initialize(widgetRoot);
        Cc3BatteryInitializer battery = new Cc3BatteryInitializer(appContext);
        battery.initialize(widgetRoot);
        Cc3WeatherInitializer weather = new Cc3WeatherInitializer(appContext);
        weather.initialize(widgetRoot);

        initializeOpenClose(appContext, widgetRoot);

        return widgetRoot;
    }

    /**
     * Attaches the wing-click service intent only in a settled open or closed state. While opening
     * or closing, the button is given null, so no wing-click intent is attached until the state
     * settles.
     */
    private void initializeOpenClose(Context appContext, RemoteViews widgetRoot) {
        PendingIntent pIntent = null;
        if (isWidgetClosed() || isWidgetOpen()) {
            Intent actionIntent = Utils.getWidgetUpdateIntent();
            actionIntent.setAction("com.motorola.commandcenter3.action.WING_CLICKED");
            pIntent = PendingIntent.getService(appContext, 0, actionIntent, 0);
        }
        widgetRoot.setOnClickPendingIntent(R.id.open_close_button, pIntent);
    }

    /**
     * Advances the state one step around closed, opening, open, closing and back to closed,
     * keeping the variant. For example, CLOSED_MOD becomes OPENING_MOD and the next call makes it
     * OPEN_MOD. It vibrates only when leaving a settled state, so going from closed to open takes
     * two calls and one vibration.
     */
    public static void doWingclick(Context context) {
        Context appContext = context.getApplicationContext();
        switch (mCurrentState) {
            case CLOSED:
                Utils.vibrate(appContext, Constants.VIBRATE_OPEN_WIDGET);
                mCurrentState = Cc3WidgetState.OPENING;
                break;
            case CLOSED_TURBO:
                Utils.vibrate(appContext, Constants.VIBRATE_OPEN_WIDGET);
                mCurrentState = Cc3WidgetState.OPENING_TURBO;
                break;
            case CLOSED_MOD:
                Utils.vibrate(appContext, Constants.VIBRATE_OPEN_WIDGET);
                mCurrentState = Cc3WidgetState.OPENING_MOD;
                break;
            case OPENING:
                mCurrentState = Cc3WidgetState.OPEN;
                break;
            case OPENING_TURBO:
                mCurrentState = Cc3WidgetState.OPEN_TURBO;
                break;
            case OPENING_MOD:
                mCurrentState = Cc3WidgetState.OPEN_MOD;
                break;
            case OPEN:
                Utils.vibrate(appContext, Constants.VIBRATE_CLOSE_WIDGET);
                mCurrentState = Cc3WidgetState.CLOSING;
                break;
            case OPEN_TURBO:
                Utils.vibrate(appContext, Constants.VIBRATE_CLOSE_WIDGET);
                mCurrentState = Cc3WidgetState.CLOSING_TURBO;
                break;
            case OPEN_MOD:
                Utils.vibrate(appContext, Constants.VIBRATE_CLOSE_WIDGET);
                mCurrentState = Cc3WidgetState.CLOSING_MOD;
                break;
            case CLOSING:
                mCurrentState = Cc3WidgetState.CLOSED;
                break;
            case CLOSING_TURBO:
                mCurrentState = Cc3WidgetState.CLOSED_TURBO;
                break;
            case CLOSING_MOD:
                mCurrentState = Cc3WidgetState.CLOSED_MOD;
                break;
            default:
                break;
        }
    }

    /**
     * Stores an accent color index for the battery initializer and persists it along with a
     * running change count. An index outside the accent map, for example 7 when the map holds 5
     * entries, falls back to 0. A null context leaves everything unchanged.
     */
    public static void setAccentColor(Context context, int color) {
        if (context == null) {
            if (Utils.dLogging()) Utils.dLog(TAG, "can't set accent, context is null");
            return;
        }

        Context appContext = context.getApplicationContext();
        if (color < 0 || color >= Constants.ACCENT_COLOR_HEX_MAP.size()) {
            color = 0;
        }
        // Updated in memory as well as in preferences; the preference write goes through apply,
        // which writes to disk asynchronously.
        Cc3BatteryInitializer.mAccentColor = color;
        SharedPreferences prefs = Utils.getSharedPrefs(appContext);
        int colorChanges = prefs.getInt("accentColorChanges", 0);
        colorChanges++;
        prefs.edit().putInt("accentColor", color).putInt("accentColorChanges", colorChanges).apply();

        if (Utils.dLogging()) Utils.dLog(TAG, "new color is : " + color);
    }

    // widget state helpers
    public static boolean isWidgetClosed() {
        return mCurrentState == Cc3WidgetState.CLOSED || mCurrentState == Cc3WidgetState.CLOSED_TURBO || mCurrentState == Cc3WidgetState.CLOSED_MOD;
    }

    public static boolean isWidgetOpen() {
        return mCurrentState == Cc3WidgetState.OPEN || mCurrentState == Cc3WidgetState.OPEN_TURBO || mCurrentState == Cc3WidgetState.OPEN_MOD;
    }

    /**
     * True for the six transition states, which are exactly those covered by neither
     * isWidgetClosed nor isWidgetOpen.
     */
    public static boolean isWidgetAnimating() {
        return mCurrentState == Cc3WidgetState.OPENING || mCurrentState == Cc3WidgetState.OPENING_TURBO || mCurrentState == Cc3WidgetState.OPENING_MOD
                || mCurrentState == Cc3WidgetState.CLOSING || mCurrentState == Cc3WidgetState.CLOSING_TURBO || mCurrentState == Cc3WidgetState.CLOSING_MOD;
    }

    /**
     * Switches a settled state to its turbo variant, so OPEN or OPEN_MOD becomes OPEN_TURBO.
     * Opening and closing states are left alone, so a transition in progress keeps its variant.
     */
    public static void setTransientStateTurbo(){
        if(isWidgetOpen()) {
            mCurrentState = Cc3Builder.Cc3WidgetState.OPEN_TURBO;
        } else if(isWidgetClosed()) {
            mCurrentState = Cc3Builder.Cc3WidgetState.CLOSED_TURBO;
        }
    }

    /**
     * Mirror of setTransientStateTurbo for the mod variant. Because isWidgetOpen includes
     * OPEN_TURBO, a settled turbo state is replaced by the mod one.
     */
    public static void setTransientStateMod(){
        if(isWidgetOpen()) {
            mCurrentState = Cc3Builder.Cc3WidgetState.OPEN_MOD;
        } else if(isWidgetClosed()) {
            mCurrentState = Cc3Builder.Cc3WidgetState.CLOSED_MOD;
        }
    }

    /**
     * True only for the settled turbo and mod states; an opening or closing turbo or mod state
     * does not count.
     */
    public static boolean isTransientState(){
        return (mCurrentState == Cc3WidgetState.OPEN_MOD || mCurrentState == Cc3WidgetState.CLOSED_MOD || mCurrentState == Cc3WidgetState.OPEN_TURBO || mCurrentState == Cc3WidgetState.CLOSED_TURBO);
    }

    /**
     * Returns a settled turbo or mod state to plain OPEN or CLOSED. Transition states are
     * untouched, so their variant survives until doWingclick settles them and a later call clears
     * it.
     */
    public static void clearTransientState(){
        if(Utils.dLogging()) Utils.dLog(TAG, "clear transient state");
        if(mCurrentState == Cc3WidgetState.OPEN_TURBO || mCurrentState == Cc3WidgetState.OPEN_MOD){
            mCurrentState = Cc3Builder.Cc3WidgetState.OPEN;
        } else if (mCurrentState == Cc3WidgetState.CLOSED_TURBO || mCurrentState == Cc3WidgetState.CLOSED_MOD) {
            mCurrentState = Cc3Builder.Cc3WidgetState.CLOSED;
        }
    }
}
