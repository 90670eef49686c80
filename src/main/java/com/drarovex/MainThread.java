package com.drarovex;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The native side's main thread: a thread with its own Looper, started once per process.
 */
public class MainThread {
    private static HandlerThread sThread;
    private static Handler sHandler;

    public static synchronized void start() {
        if (sThread == null) {
            sThread = new HandlerThread("MainThread");
            sThread.start();
            sHandler = new Handler(sThread.getLooper());
        }
    }

    public static synchronized boolean isStarted() {
        return sThread != null;
    }

    public static synchronized Thread getThread() {
        return sThread;
    }

    public static synchronized Handler getHandler() {
        return sHandler;
    }
}
