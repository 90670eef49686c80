package com.drarovex.app;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The splash image over the whole root, from launch until the native side is up and hides it.
 */
public class SplashScreen {
    private static ImageView sSplash;

    public static void show(FrameLayout root) {
        sSplash = new ImageView(root.getContext());
        sSplash.setImageResource(R.drawable.splash);
        sSplash.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(sSplash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public static boolean isShown() {
        return sSplash != null;
    }

    public static void hide() {
        final ImageView splash = sSplash;
        if (splash == null) {
            return;
        }
        ((Activity) splash.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) splash.getParent()).removeView(splash);
                sSplash = null;
            }
        });
    }
}
