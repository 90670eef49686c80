package com.drarovex.host;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.drarovex.activity.VerdeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric: mvn -q test-compile exec:exec [-Duri=scheme://...]. Prints
 * what the native stand-in was told and the activity's view tree.
 */
public class Start {
    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("start.uri", args[0]);
        }
        Result result = JUnitCore.runClasses(Run.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures().get(0).getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Host.install();
            String uri = System.getProperty("start.uri");
            VerdeActivity activity = Host.launch(Host.launchIntent(uri != null ? Uri.parse(uri) : null)).get();
            Host.awaitLoad(activity);
            System.out.println("== libv was told ==");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libv")) {
                System.out.println(item.msg);
            }
            System.out.println("== view tree ==");
            print(activity.getWindow().getDecorView(), "");
        }

        private static void print(View view, String indent) {
            System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
