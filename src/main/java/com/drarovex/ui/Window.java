package com.drarovex.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * A native window: a full-screen Dialog, made and shown on the native side's main thread. The
 * key window's dialog receives the activity's content views.
 */
public class Window {
    private static Window sKeyWindow;
    private final Dialog mDialog;

    protected Window(Context context, int object) {
        mDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    public static Window create(Context context, int object) {
        return new Window(context, object);
    }

    public void makeKeyAndVisible() {
        sKeyWindow = this;
        mDialog.show();
    }

    public static Dialog getKeyWindowDialog() {
        Window keyWindow = sKeyWindow;
        return keyWindow != null ? keyWindow.mDialog : null;
    }
}
