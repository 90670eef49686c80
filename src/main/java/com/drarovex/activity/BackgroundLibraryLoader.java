package com.drarovex.activity;

import android.app.Activity;

import com.drarovex.LibraryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the native libraries off the UI thread. The activity's lifecycle steps that need them are
 * kept until the load has succeeded, then run in the order they came.
 */
class BackgroundLibraryLoader {
    interface Callback {
        void onFinished(Throwable throwable);
    }

    private final List<Runnable> mPending = new ArrayList<Runnable>();
    private volatile boolean mLoaded = false;
    private Activity mActivity;

    public void load(final Activity activity, final Callback callback) {
        mActivity = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                try {
                    LibraryManager.loadLibraries(activity);
                } catch (Throwable throwable) {
                    error = throwable;
                }
                final Throwable result = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(result);
                        if (result == null) {
                            mLoaded = true;
                            for (Runnable pending : mPending) {
                                pending.run();
                            }
                            mPending.clear();
                        }
                    }
                });
            }
        }, "BackgroundLibraryLoader").start();
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    private void runWhenLoaded(Runnable runnable) {
        if (mLoaded) {
            mActivity.runOnUiThread(runnable);
        } else {
            mPending.add(runnable);
        }
    }

    public void onCreate(Runnable runnable) {
        runWhenLoaded(runnable);
    }

    public void onStart(Runnable runnable) {
        runWhenLoaded(runnable);
    }

    public void onResume(Runnable runnable) {
        runWhenLoaded(runnable);
    }

    public void onPause(Runnable runnable) {
        runWhenLoaded(runnable);
    }

    public void onStop(Runnable runnable) {
        runWhenLoaded(runnable);
    }

    public void onRestart(Runnable runnable) {
        runWhenLoaded(runnable);
    }

    public void onDestroy(Runnable runnable) {
        runWhenLoaded(runnable);
    }

    public void onNewIntent(Runnable runnable) {
        runWhenLoaded(runnable);
    }
}
