package com.drarovex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.VerdeApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The Android host's part under Robolectric: what the installer and the device give the app,
 * and the launch of VerdeActivity from the manifest's launcher intent.
 */
public class Host {
    /**
     * The installer's native library folder (empty), the data folder's real free space, and a
     * touch screen: the windows are in touch mode.
     */
    public static void install() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Application app = RuntimeEnvironment.getApplication();
        File libDir = new File(app.getDataDir(), "lib");
        libDir.mkdirs();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = libDir.getPath();
        int blocks = (int) Math.min(Integer.MAX_VALUE, app.getDataDir().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(app.getDataDir(), blocks, blocks, blocks);
    }

    /** The manifest's launcher intent, with the data URI when one is given. */
    public static Intent launchIntent(Uri data) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setData(data);
    }

    /** Launches VerdeActivity with the intent, as the launcher does. */
    public static ActivityController<VerdeActivity> launch(Intent intent) {
        return Robolectric.buildActivity(VerdeActivity.class, intent).setup();
    }

    /** Runs the UI thread until the libraries have loaded, or a load error showed or finished. */
    public static void awaitLoad(VerdeActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (VerdeApplication.getApplication().getSurface().getParent() != null || activity.isFinishing()
                    || (dialog != null && dialog.isShowing())) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the libraries did not load");
    }
}
