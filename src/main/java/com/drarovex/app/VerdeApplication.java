package com.drarovex.app;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import com.drarovex.gl.GLSurfaceView;

/**
 * The application: holds the one GL surface, made once and kept across activities.
 */
public class VerdeApplication extends Application {
    private static VerdeApplication sApplication;
    private GLSurfaceView mSurface;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    public static VerdeApplication getApplication() {
        return sApplication;
    }

    public synchronized GLSurfaceView getSurface() {
        if (mSurface == null) {
            mSurface = new GLSurfaceView(this);
        }
        return mSurface;
    }

    public WindowManager getWindowManager() {
        return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }
}
