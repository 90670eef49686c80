package com.drarovex.utils;

import com.drarovex.MainThread;

public class ThreadUtils {
    /**
     * Runs the runnable on the main (render) thread, MainThread's Looper.
     */
    public static void runOnGlThread(Runnable runnable) {
        MainThread.getHandler().post(runnable);
    }
}
