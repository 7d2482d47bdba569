/*
 * Runs as a sticky, unbound service that picks a widget base from the stored widget type and,
 * while the screen is on, listens for the broadcasts and content URIs that base asks for, passing
 * each event back to it. The type comes from shared preferences, falling back to BuildConfig, and
 * chooses CmdCenterBase or RowBase, whose trigger lists are then registered. Screen-on registers
 * the triggers and forwards the screen intent, and screen-off unregisters them. The base, the
 * trigger lists and the registration flag are static, so they are shared by every instance of the
 * service within the process.
 */
package com.motorola.commandcenter3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.List;

/*
*   Purpose of the service below is to handle monitoring of the widget requirements,
*/
public class WidgetService extends Service {

    private static final String TAG = "WidgetService";

    /**
     * Stops registerTriggers and unregisterTriggers from running twice in a row; it is static, so
     * a recreated service instance sees the previous instance's value.
     */
    private static boolean sTriggersRegistered = false;
    private static int sWidgetType = Constants.TYPE_INVALID;
    private static WidgetBase sWidgetBase;
    private static List<Uri> sObserverTriggers;
    private static List<IntentFilter> sReceiverTriggers;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service instance.
     */
    private BroadcastReceiver mScreenOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent screenIntent) {
            if (screenIntent != null) {
                String action = screenIntent.getAction();
                if (action == null || action.isEmpty())
                    return;
                if (Intent.ACTION_SCREEN_ON.equals(action) ) {
                    if (sWidgetBase != null) {
                        // Triggers are registered before the screen-on intent reaches the base;
                        // when no base exists yet, screen-on does nothing.
                        registerTriggers();
                        sWidgetBase.receiverTriggered(screenIntent);
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    unregisterTriggers();
                }
                return;
            }
        }
    };

    /**
     * One receiver instance is registered once per IntentFilter in sReceiverTriggers, so every
     * matching broadcast arrives here and is passed unchanged to the base.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action == null || action.isEmpty()) {
                    return;
                }
                if (Utils.dLogging()) { Utils.dLog(TAG, "received intent action: " + action); }
                sWidgetBase.receiverTriggered(intent);
            }
       }
    };

    /**
     * The no-argument Handler binds to the looper of the thread constructing the service, so
     * onChange callbacks are delivered there.
     */
    ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            sWidgetBase.providerTriggered(uri);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        if (Utils.dLogging()) { Utils.dLog(TAG, "onCreate()");}
        // The screen receiver is set up before any start command, so trigger registration follows
        // the screen state from the beginning.
        registerScreenOnOffReceiver();
        MetricsIntentService.startMetrics(getApplicationContext());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String action = intent.getAction();
            if (Utils.dLogging()) { Utils.dLog(TAG, "onStartCommand action =" + action); }
            if ("com.motorola.commandcenter3.action.ACTION_ON_ENABLED".equals(action)) {
                if (Utils.dLogging()) { Utils.dLog(TAG, "onEnabled()"); }
                sendBroadcast(new Intent("com.motorola.commandcenter3.weather.action.START_WEATHER_SERVICE"));
            } else if ("com.motorola.commandcenter3.action.ACTION_ON_UPDATE".equals(action)) {
                sendBroadcast(new Intent("com.motorola.commandcenter3.weather.action.START_WEATHER_SERVICE"));
            }
            // The base is null on first start and after onDestroy has cleared it.
            if (sWidgetBase == null) {
                if (Utils.dLogging()) { Utils.dLog(TAG, "sWidgetBase is null, reinitialize from gradle buildconfig");}
                // The placed widget's stored type, BuildConfig's when nothing has set it yet.
                initializeFromBase(getStoredWidgetType());
            }
            // Every start intent is forwarded to the base, including the enable and update actions
            // after the weather broadcast.
            sWidgetBase.receiverTriggered(intent);

        } else {
            if (Utils.dLogging()) { Utils.dLog(TAG, "intent null, service killed/restarted. reinitialize from gradle buildconfig"); }
            // A null intent means the system restarted the service after a kill, because
            // onStartCommand returns START_STICKY.
            initializeFromBase(getStoredWidgetType());
            sendBroadcast(new Intent("com.motorola.commandcenter3.weather.action.START_WEATHER_SERVICE"));

            // The null check is needed because initializeFromBase returns early on a type outside
            // WIDGET_TYPES and leaves the base unset.
            if (Utils.isScreenOn(getApplicationContext()) && sWidgetBase != null) {
                sWidgetBase.receiverTriggered(new Intent("com.motorola.commandcenter3.action.REFRESH_WIDGET"));
            }
        }
        // If this service gets killed, tell android to restart it
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Triggers are removed before the screen receiver, and clearing the base makes the next
        // start command rebuild it.
        unregisterTriggers();
        unregisterScreenOnOffReceiver();
        sWidgetBase = null;
        super.onDestroy();
    }

    private void registerScreenOnOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenOnOffReceiver, filter);
    }

    private void unregisterScreenOnOffReceiver() {
        unregisterReceiver(mScreenOnOffReceiver);
    }

    private void registerTriggers() {
        if (Utils.dLogging()) { Utils.dLog(TAG, "registerTriggers()");}
        if (sTriggersRegistered) {
            if (Utils.dLogging()) { Utils.dLog(TAG, "triggers Already registered: return");}
            return;
        }
        if (sReceiverTriggers != null) {
            for (IntentFilter filter : sReceiverTriggers) {
                registerReceiver(mReceiver, filter);
            }
            // The flag is set only when a list exists; if both lists are null it stays false, and
            // a later call tries again.
            sTriggersRegistered = true;
        }

        ContentResolver resolver = getContentResolver();
        if (sObserverTriggers != null) {
            for (Uri uri : sObserverTriggers)  {
                resolver.registerContentObserver(uri, true, mObserver);
            }
            sTriggersRegistered = true;
        }
    }

    private void unregisterTriggers() {
        if (Utils.dLogging()) { Utils.dLog(TAG, "unregisterTriggers()"); }

        if (!sTriggersRegistered) {
            if (Utils.dLogging()) { Utils.dLog(TAG, "triggers already unregistered: return");}
            return;
        }

        // A single unregisterReceiver call removes mReceiver for every filter it was registered
        // with, and unregisterContentObserver likewise removes it from all URIs.
        if (sReceiverTriggers != null) {
            unregisterReceiver(mReceiver);
            sTriggersRegistered = false;
        }

        if (sObserverTriggers != null) {
            getContentResolver().unregisterContentObserver(mObserver);
            sTriggersRegistered = false;
        }
    }

    private int getStoredWidgetType() {
        // For example, when nothing has stored PREF_WIDGET_TYPE yet, this returns
        // BuildConfig.WIDGET_TYPE.
        return Utils.getSharedPrefs(this).getInt(Constants.PREF_WIDGET_TYPE, BuildConfig.WIDGET_TYPE);
    }

    private void initializeFromBase(int widgetType) {
        if (!Constants.WIDGET_TYPES.contains(widgetType)) {
            if (Utils.dLogging()) { Utils.dLog(TAG, "return. we received an invalid type: " + widgetType); }
            return;
        }

        // store the type only when it is unset or has changed
        if (sWidgetType == Constants.TYPE_INVALID || sWidgetType != widgetType) {
            Utils.setWidgetType(getApplicationContext(), widgetType);
            sWidgetType = widgetType;
        }

        // A new base object is built on every call for these types, even when the type has not
        // changed.
        switch (sWidgetType) {
            case Constants.TYPE_COMMANDCENTER:
                sWidgetBase = new CmdCenterBase(getApplicationContext());
                break;
            case Constants.TYPE_ROW:
                sWidgetBase = new RowBase(getApplicationContext());
                break;
            case Constants.TYPE_VIBE:
                // TYPE_VIBE creates no new base, so whatever base already exists, possibly from a
                // previous type, is used for the trigger lists below.
                break;
            default:
                if (Utils.dLogging()) { Utils.dLog(TAG, "return. we received an invalid type: " + widgetType); }
                return;
        }

        // The lists are replaced, but if triggers are already registered, registerTriggers returns
        // early, so the new lists only take effect after the next unregister, such as a
        // screen-off.
        sObserverTriggers = sWidgetBase.getContentProviderTriggers();
        sReceiverTriggers = sWidgetBase.getReceiverTriggers();

        // With the screen off, registration waits for the screen-on receiver.
        if (Utils.isScreenOn(getApplicationContext()) && sWidgetBase != null) {
            registerTriggers();
        }
    }
}
