package com.drarovex.activity;

import android.app.Activity;

/**
 * Makes sure that the app's expansion files are in place before the libraries load. The app
 * declares none, so there is nothing to fetch and it calls back at once.
 */
class ExpansionFileDownloader {
    interface Callback {
        void onFinished();
    }

    public void load(Activity activity, Callback callback) {
        callback.onFinished();
    }
}
