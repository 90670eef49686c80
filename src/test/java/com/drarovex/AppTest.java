package com.drarovex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs the app in the host; tells what libv and the Lifecycle listeners were told. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        Lifecycle.register((Lifecycle.Listener) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[] {Lifecycle.Listener.class}, (proxy, method, args) -> {
                    Log.i("Lifecycle", method.getName());
                    return null;
                }));
    }

    protected ActivityController<VerdeActivity> controller;
    private boolean refused;

    /** Each test is a new process: Robolectric quits the last test's looper threads. */
    @Before
    public void install() {
        ReflectionHelpers.setStaticField(MainThread.class, "sThread", null);
        Host.install();
    }

    @After
    public void agree() {
        if (refused) {
            LibraryLoader.setenv("LIBV_REFUSE", "");
        }
    }

    /** Makes libv answer no to the methods named. */
    protected void refuse(String methods) {
        refused = true;
        LibraryLoader.setenv("LIBV_REFUSE", methods);
    }

    protected static Bundle metaData() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.drarovex.app").applicationInfo.metaData;
    }

    /** Each launch stands for one in a new process; a MainThread left running is the restart case. */
    protected VerdeActivity launch(Intent intent) throws Exception {
        ReflectionHelpers.setStaticField(VerdeActivity.class, "mOnCreateRestartAttempted", true);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Host.launch(intent);
        Host.awaitLoad(controller.get());
        return controller.get();
    }

    protected VerdeActivity launch() throws Exception {
        return launch(Host.launchIntent(null));
    }

    /** What libv and the Lifecycle listeners were told, in order. */
    protected static List<String> told() {
        List<String> told = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("libv") || item.tag.equals("Lifecycle")) {
                told.add(item.msg);
            }
        }
        return told;
    }

    protected static boolean told(String message) {
        return told().contains(message);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on, so that the main thread's delayed work and frames are due. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the task on the native side's main thread, running the UI thread while it waits. */
    protected static <T> T onMain(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        MainThread.getHandler().post(future);
        long end = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            idleFor(1);
            Thread.sleep(2);
        }
        idle();
        return future.get(1, TimeUnit.SECONDS);
    }

    protected static void onMain(Runnable task) throws Exception {
        onMain(() -> {
            task.run();
            return null;
        });
    }
}
