/*
 * Checks that views added through the activity's addContentView are dropped while no key window
 * exists, and that once a Window is made key and visible they land in its showing fullscreen
 * dialog.
 */
package com.drarovex.ui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.drarovex.AppTest;
import com.drarovex.activity.VerdeActivity;

import org.junit.Test;

public class WindowTest extends AppTest {
    @Test
    public void contentViewsLandInTheKeyWindowOnly() throws Exception {
        VerdeActivity activity = launch();
        android.view.View dropped = new android.view.View(activity);
        activity.addContentView(dropped, new ViewGroup.LayoutParams(-1, -1));
        // Running an empty block on the main thread lets the queued add run before the parent is
        // checked.
        onMain(() -> { });
        assertNull(dropped.getParent());

        Window window = onMain(() -> Window.create(activity, 1));
        // Creating a window alone does not make it key.
        assertNull(Window.getKeyWindowDialog());
        onMain(window::makeKeyAndVisible);
        Dialog dialog = Window.getKeyWindowDialog();
        assertTrue(dialog.isShowing());
        assertNotEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        android.view.View view = new android.view.View(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(-1, -1));
        onMain(() -> { });
        assertSame(dialog.getWindow().getDecorView(), view.getRootView());
    }
}
