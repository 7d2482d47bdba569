/*
 * Forwards each broadcast it receives to WeatherService: it copies the intent, with its action and
 * extras, and points the copy at that service class.
 */
package com.motorola.commandcenter3.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeatherServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Intent serviceIntent = new Intent(intent);
      serviceIntent.setClass(context, WeatherService.class);
      context.startService(serviceIntent);
    }
}
