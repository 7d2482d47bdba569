/*
 * Connects the row widget to system events. It asks for one broadcast filter holding the date and
 * time actions from Utils plus USER_PRESENT, and for the weather widget content URI. A receiver or
 * provider trigger ends in RowWidgetUpdater.updateWidget, except an empty action or a screen-on
 * while the keyguard is locked. Unlock, an unlocked screen-on and ACTION_ON_UPDATE first reset
 * RowBuilder's shared label state to WAIT.
 */
package com.motorola.commandcenter3;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.motorola.commandcenter3.weather.Weather;

import java.util.ArrayList;
import java.util.List;

public class RowBase implements WidgetBase {
    private static final String TAG = "RowBase";

    private Context mContext;

    public RowBase(Context context) {
        // Keeps the application context, so the held reference does not keep the caller's own
        // context alive.
        mContext = context.getApplicationContext();
    }

    @Override
    public List<IntentFilter> getReceiverTriggers() {
        List<IntentFilter> filterList = new ArrayList<IntentFilter>(1);

        IntentFilter filter = new IntentFilter();
        Utils.setDateTimeFilter(filter);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        filterList.add(filter);
        return filterList;
    }

    @Override
    public List<Uri> getContentProviderTriggers() {
        List<Uri> uriList = new ArrayList<Uri>(1);
        uriList.add(Weather.Widget.CONTENT_URI);
        return uriList;
    }

    @Override
    public void receiverTriggered(Intent intent) {
        if (null == intent || intent.getAction().isEmpty()) {
            return;
        }

        final String action = intent.getAction();
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "receiver triggered: " + intent.getAction());
        }

        if (action.equals(Intent.ACTION_USER_PRESENT)) {
            // user unlocked the device, so set state to wait
            RowBuilder.setStateWait();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if (km.isKeyguardLocked()) {
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "keyguard locked, don't update");
                }
                return;
            } else {
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "keyguard unlocked, setStateWait()");
                }
                RowBuilder.setStateWait();
            }
        } else if (action.equals(Constants.ACTION_ON_UPDATE)) {
            RowBuilder.setStateWait(); // same operation as screen on.
        }

        // Actions that match no branch, such as the date and time ones, reach this call with the
        // label state unchanged.
        updateWidget();
    }

    @Override
    public void providerTriggered(Uri uri) {
        if (Utils.dLogging()) { Utils.dLog(TAG,"provider triggered: " + uri); }
        updateWidget();
    }

    private void updateWidget() {
        RowWidgetUpdater.updateWidget(mContext);
    }
}
