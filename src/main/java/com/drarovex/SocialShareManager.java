package com.drarovex;

import android.app.Activity;

/**
 * Keeps the started activity for the share calls of the native side.
 */
public class SocialShareManager {
    private static Activity sActivity;

    public SocialShareManager(Activity activity) {
        sActivity = activity;
    }
}
