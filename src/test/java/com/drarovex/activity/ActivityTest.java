package com.drarovex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.view.WindowManager;
import android.widget.TextView;

import com.drarovex.AppTest;
import com.drarovex.LibraryManager;
import com.drarovex.MainThread;
import com.drarovex.app.VerdeApplication;
import com.drarovex.host.Host;
import com.drarovex.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

public class ActivityTest extends AppTest {
    @Test
    public void loadFailuresShowDialogsAndOtherErrorsFinish() throws Exception {
        File usr = new File(RuntimeEnvironment.getApplication().getFilesDir(), "usr");
        usr.getParentFile().mkdirs();
        usr.createNewFile();
        assertFailure("Permission Error", "insufficent permissions");
        usr.delete();

        File data = RuntimeEnvironment.getApplication().getDataDir();
        ShadowStatFs.registerStats(data, 1, 0, 0);
        String apk = RuntimeEnvironment.getApplication().getPackageCodePath();
        long size = new ZipFile(apk).getEntry("lib/armeabi-v7a/libv.so").getSize();
        assertFailure("Insufficient Storage", Utils.dataSizeString(size) + " requred but 0 bytes available");
        Host.install();

        metaData().putString("android.app.libs", "v missing");
        assertFailure("Corrupted APK", "re-download");
        metaData().putString("android.app.libs", "v");

        metaData().putString("drarovex.abi_list", "x86_64");
        assertFailure("Incorrect Achitecture", "Expected [x86_64] but only [armeabi, armeabi-v7a]");
        metaData().putString("drarovex.abi_list", "armv7a");

        metaData().remove("android.app.libs");
        VerdeActivity activity = launch();
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void assertFailure(String title, String message) throws Exception {
        VerdeActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains(message));
        assertFalse(told("nativeOnCreate"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesNativeAndTheListeners() throws Exception {
        VerdeActivity activity = launch();
        int start = told().size();
        controller.pause().stop();
        assertNull(VerdeApplication.getApplication().getSurface().getParent());
        controller.restart().resume();
        assertSame(activity.primaryContainer(), VerdeApplication.getApplication().getSurface().getParent());
        activity.onLowMemory();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        onMain(() -> { });
        controller.pause().stop().destroy();
        List<String> expected = Arrays.asList("nativeOnPause", "onActivityPause", "onActivityStop", "nativeOnStop",
                "nativeOnRestart", "onActivityRestart", "nativeOnStart", "onActivityStart", "nativeOnResume",
                "onActivityResume", "nativeOnLowMemory", "nativeOnConfigurationChanged", "nativeOnPause",
                "onActivityPause", "onActivityStop", "nativeOnStop", "onActivityDestroy", "nativeOnDestroy");
        List<String> got = new ArrayList<>();
        for (String message : told().subList(start, told().size())) {
            if (!message.startsWith("nativeRootGeometryChanged")) {
                got.add(message.replaceAll("\\(.*", ""));
            }
        }
        assertEquals(expected, got);
        assertTrue(told().stream().anyMatch(m -> m.startsWith("nativeOnConfigurationChanged(") && m.contains(" land")));
    }

    @Test
    public void urisReachNative() throws Exception {
        launch(Host.launchIntent(Uri.parse("app://launch")));
        assertTrue(told("nativeHandleUri(app://launch)"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://login"))
                .putExtra("ACCESS_TOKEN", "t").putExtra("ACCESS_SECRET", "s").putExtra("UID", "u"));
        onMain(() -> { });
        assertTrue(told("nativeHandleUri(app://login?oauth_token=t&oauth_token_secret=s&uid=u)"));
    }

    @Test
    public void aSecondLaunchInTheProcessRelaunches() throws Exception {
        launch();
        assertTrue(MainThread.isStarted());
        ReflectionHelpers.setStaticField(VerdeActivity.class, "mOnCreateRestartAttempted", false);
        Host.launch(Host.launchIntent(null));
        idle();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(1, told().stream().filter("nativeOnCreate"::equals).count());
    }

    public static class Updater extends AsyncTask<Object, Void, Void> {
        static final CountDownLatch RAN = new CountDownLatch(1);
        static Object activity;

        @Override
        protected Void doInBackground(Object... params) {
            activity = params[0];
            RAN.countDown();
            return null;
        }
    }

    @Test
    public void theUpdaterNamedInTheMetaDataRuns() throws Exception {
        metaData().putString("drarovex.updater", "no.such.Updater");
        launch();
        assertTrue(told("onActivityCreate"));
        assertTrue(ShadowLog.getLogsForTag("VerdeActivity").get(0).msg.startsWith("Exception while creating updater"));
        metaData().putString("drarovex.updater", Updater.class.getName());
        VerdeActivity activity = launch();
        assertTrue(Updater.RAN.await(10, TimeUnit.SECONDS));
        assertSame(activity, Updater.activity);
    }

    @Test
    public void activityResultsAndTheKeyboardReachNative() throws Exception {
        metaData().putBoolean("drarovex.ui.resizeOnKeyboard", true);
        VerdeActivity activity = launch();
        activity.onActivityResult(3, -1, null);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.onSoftKeyboardChanged(1, 0);
        assertTrue(told("nativeOnActivityResult(3, -1, null)"));
        assertTrue(told("nativeOnSoftKeyboardChanged(1, 0)"));
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags
                & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
    }

    @Test
    public void whatNativeAsksOfTheActivity() throws Exception {
        VerdeActivity activity = launch();
        String stored = activity.uuid();
        assertEquals(stored, activity.uuid());
        shadowOf(AccountManager.get(activity)).addAccount(new Account("me@example.com", "com.google"));
        assertEquals(UUID.nameUUIDFromBytes("me@example.com".getBytes()).toString().toUpperCase(), activity.uuid());

        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        assertEquals(1, activity.hasSystemFeature("android.hardware.camera"));
        assertEquals(0, activity.hasSystemFeature("android.hardware.nfc"));
        assertFalse(activity.hasActivityForAction("app.ACTION"));
        assertFalse(activity.canSendEmail());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "Mail";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("app.ACTION"), mail);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        assertTrue(activity.hasActivityForAction("app.ACTION"));
        assertTrue(activity.canSendEmail());
        assertNull(activity.getAttributionId());

        assertEquals(activity.primaryContainer().getMeasuredWidth(), activity.getContentWidth());
        assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), activity.getSplashScreenHeight());
        activity.setContentSize(100, 200);
        idle();
        assertEquals(100, activity.getContentWidth());
        assertEquals(200, activity.getContentHeight());

        for (int orientation : new int[] {3, 1, 2, 4, 0}) {
            activity._setRequestedOrientation(orientation);
            assertEquals(orientation, activity._getRequestedOrientation());
        }

        Looper[] loopers = new Looper[2];
        activity.runOnThread(() -> loopers[0] = Looper.myLooper(), 0);
        activity.runOnThread(() -> loopers[1] = Looper.myLooper(), 1);
        onMain(() -> { });
        assertSame(Looper.getMainLooper(), loopers[0]);
        assertSame(MainThread.getHandler().getLooper(), loopers[1]);

        activity.savePreferenceEditorHack(activity.getPreferences(0).edit().putString("k", "v"));
        assertEquals("v", activity.getPreferences(0).getString("k", null));
    }

    @Test
    public void sendEmailOpensAChooser() throws Exception {
        VerdeActivity activity = launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.sendEmail(".txt", "Hello", "<b>Hi</b> there", "text/html", "a@x.org,b@x.org", "c@x.org,d@x.org",
                "e@x.org", "attached".getBytes());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);
        assertEquals("Hi there", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@x.org", "d@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] {"e@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("attached", new String(Files.readAllBytes(new File(file.getPath()).toPath())));
    }

    @Test
    public void keptStepsRunInOrderAfterASuccessfulLoadAndNoneAfterAFailure() throws Exception {
        VerdeActivity activity = launch();
        List<String> ran = new ArrayList<>();
        List<Throwable> results = new ArrayList<>();
        BackgroundLibraryLoader loader = new BackgroundLibraryLoader();
        loader.onCreate(() -> ran.add("create"));
        loader.onStart(() -> ran.add("start"));
        loader.onResume(() -> ran.add("resume"));
        loader.load(activity, throwable -> {
            results.add(throwable);
            ran.add("loaded");
        });
        while (results.isEmpty()) {
            idle();
        }
        assertTrue(loader.isLoaded());
        loader.onPause(() -> ran.add("pause"));
        assertEquals(Arrays.asList("loaded", "create", "start", "resume", "pause"), ran);

        metaData().putString("android.app.libs", "missing");
        ran.clear();
        results.clear();
        loader = new BackgroundLibraryLoader();
        loader.onCreate(() -> ran.add("create"));
        loader.load(activity, results::add);
        while (results.isEmpty()) {
            idle();
        }
        assertTrue(results.get(0) instanceof LibraryManager.CorruptedAPKException);
        assertFalse(loader.isLoaded());
        loader.onStart(() -> ran.add("start"));
        assertEquals(new ArrayList<String>(), ran);
    }
}
