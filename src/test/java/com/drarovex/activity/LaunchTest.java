/*
 * Checks a launch that passes the PROFILE extra. Before launching, the test registers a Lifecycle
 * listener built as a dynamic proxy, which records whether the splash image is the only child of
 * the primary container when onActivityInit fires. After the load finishes, it checks the
 * extracted library file, the environment the native side was told to set, the exact order of the
 * lifecycle calls, that the surface has replaced the splash, and that audio uses the music stream.
 */
package com.drarovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarovex.AppTest;
import com.drarovex.Lifecycle;
import com.drarovex.app.SplashScreen;
import com.drarovex.app.VerdeApplication;
import com.drarovex.host.Host;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class LaunchTest extends AppTest {
    @Test
    public void launchLoadsTheLibrariesAndStartsNative() throws Exception {
        // the splash is over the root until native is up
        boolean[] splashAtInit = new boolean[1];
        // The proxy answers every listener call with null and acts only on onActivityInit; a null
        // return is accepted for void or object results but would fail for a primitive one.
        Lifecycle.register((Lifecycle.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Lifecycle.Listener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActivityInit")) {
                        FrameLayout root = ((VerdeActivity) args[0]).primaryContainer();
                        // A one-element array carries the result out, because a lambda may not
                        // assign to a captured local.
                        splashAtInit[0] = SplashScreen.isShown() && root.getChildCount() == 1
                                && root.getChildAt(0) instanceof ImageView;
                    }
                    return null;
                }));
        // The extra value "1" is expected to reach native as PROFILE=YES.
        VerdeActivity activity = Host.launch(Host.launchIntent(null).putExtra("PROFILE", "1")).get();
        // The container is read before the load, so the checks below look at the same container
        // the splash was in.
        FrameLayout root = activity.primaryContainer();
        Host.awaitLoad(activity);
        assertTrue(new File(activity.getFilesDir(), "usr/lib/1/libv.so").isFile());
        assertTrue(splashAtInit[0]);
        assertTrue(told("setenv(VERSION_CODE, 1)"));
        assertTrue(told("setenv(VERSION_NAME, 1.0)"));
        assertTrue(told("setenv(PROFILE, YES)"));
        assertTrue(told("setenv(drarovex.abi_list, armv7a)"));
        assertTrue(told("setenv(LOCALE, en_US)"));
        assertTrue(told("setenv(HOME, " + activity.getFilesDir() + ")"));
        assertTrue(told("setenv(TMPDIR, " + activity.getCacheDir() + ")"));
        // indexOf finds the first "init". The subList then requires exactly these nine calls in a
        // row, so any message between them fails the test, and a missing "init" gives -1 and makes
        // subList throw.
        int init = told().indexOf("init");
        assertEquals(Arrays.asList("init", "onActivityInit", "onLibrariesFinishedLoading", "nativeOnCreate",
                "onActivityCreate", "nativeOnStart", "onActivityStart", "nativeOnResume", "onActivityResume"),
                told().subList(init, init + 9));
        assertFalse(SplashScreen.isShown());
        assertEquals(1, root.getChildCount());
        assertSame(VerdeApplication.getApplication().getSurface(), root.getChildAt(0));

        // Both the volume keys and the audio focus request are expected on STREAM_MUSIC.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
    }
}
