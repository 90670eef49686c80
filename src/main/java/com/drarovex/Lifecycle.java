package com.drarovex;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the Java components that register with it of the activity's life.
 */
public class Lifecycle {
    public interface Listener {
        void onActivityInit(Activity activity);

        void onLibrariesFinishedLoading();

        void onActivityCreate(Activity activity);

        void onActivityStart(Activity activity);

        void onActivityResume(Activity activity);

        void onActivityPause(Activity activity);

        void onActivityStop(Activity activity);

        void onActivityRestart(Activity activity);

        void onActivityDestroy(Activity activity);
    }

    private static final List<Listener> sListeners = new CopyOnWriteArrayList<Listener>();

    public static void register(Listener listener) {
        sListeners.add(listener);
    }

    public static void onActivityInit(Activity activity) {
        for (Listener listener : sListeners) {
            listener.onActivityInit(activity);
        }
    }

    public static void onLibrariesFinishedLoading() {
        for (Listener listener : sListeners) {
            listener.onLibrariesFinishedLoading();
        }
    }

    public static void onActivityCreate(Activity activity) {
        for (Listener listener : sListeners) {
            listener.onActivityCreate(activity);
        }
    }

    public static void onActivityStart(Activity activity) {
        for (Listener listener : sListeners) {
            listener.onActivityStart(activity);
        }
    }

    public static void onActivityResume(Activity activity) {
        for (Listener listener : sListeners) {
            listener.onActivityResume(activity);
        }
    }

    public static void onActivityPause(Activity activity) {
        for (Listener listener : sListeners) {
            listener.onActivityPause(activity);
        }
    }

    public static void onActivityStop(Activity activity) {
        for (Listener listener : sListeners) {
            listener.onActivityStop(activity);
        }
    }

    public static void onActivityRestart(Activity activity) {
        for (Listener listener : sListeners) {
            listener.onActivityRestart(activity);
        }
    }

    public static void onActivityDestroy(Activity activity) {
        for (Listener listener : sListeners) {
            listener.onActivityDestroy(activity);
        }
    }
}
