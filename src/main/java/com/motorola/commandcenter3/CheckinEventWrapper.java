package com.motorola.commandcenter3;

import android.content.ContentResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Wraps an event of the device's check-in service, a class that the phone's framework provides.
 * Where that class is absent the wrapper reports itself uninitialised, and callers keep their data
 * for later.
 */
public class CheckinEventWrapper {
    private static final String TAG = "CheckinEventWrapper";
    private static final String EVENT_CLASS = "com.motorola.checkin.DeviceCheckinEvent";

    private static Class<?> sEventClass;
    private static Constructor<?> sConstructor;
    private static Method sSetValue;
    private static Method sPublish;

    static {
        try {
            // A missing class, constructor or method leaves sEventClass null. isInitialized looks
            // only at that field, even if other fields were set before the failure.
            sEventClass = Class.forName(EVENT_CLASS);
            sConstructor = sEventClass.getConstructor(String.class, String.class, String.class,
                    long.class);
            sSetValue = sEventClass.getMethod("setValue", String.class, String.class);
            sPublish = sEventClass.getMethod("publish", ContentResolver.class);
        } catch (ReflectiveOperationException e) {
            sEventClass = null;
            if (Utils.dLogging()) Utils.dLog(TAG, "no check-in service: " + e);
        }
    }

    private Object mEvent;

    public static boolean isInitialized() {
        return sEventClass != null;
    }

    /**
     * Starts an event; false when the service refuses the header.
     */
    public boolean setHeader(String tag, String id, String version, long timestamp) {
        try {
            // Each header starts a new event, replacing the one begun before.
            mEvent = sConstructor.newInstance(tag, id, version, timestamp);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (Utils.dLogging()) Utils.dLog(TAG, "header refused: " + e);
            return false;
        }
    }

    public void setValue(String key, String value) throws ReflectiveOperationException {
        // Needs a successful setHeader first. An exception from the event itself comes back
        // wrapped in InvocationTargetException.
        sSetValue.invoke(mEvent, key, value);
    }

    public void publish(ContentResolver cr) throws ReflectiveOperationException {
        // Publishes the event begun by the last setHeader; the same rules apply as for setValue.
        sPublish.invoke(mEvent, cr);
    }
}
