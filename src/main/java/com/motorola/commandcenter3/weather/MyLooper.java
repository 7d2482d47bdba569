/*
 * Lazily starts one background-priority HandlerThread, with synchronized guarding the first call,
 * and returns its Looper to every caller from then on.
 */
package com.motorola.commandcenter3.weather;

import android.os.HandlerThread;
import android.os.Looper;

public class MyLooper {
    private static Looper sLooper;

    public static synchronized Looper singleton() {
        if (sLooper == null) {
            HandlerThread thread
                    = new HandlerThread(MyLooper.class.getName(),
                            android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sLooper = thread.getLooper();
        }
        return sLooper;
    }

}
