/*
 * Hosts a native, GL-rendered application inside one Android activity and forwards its lifecycle,
 * new intents, activity results and configuration changes to native code and to the Lifecycle
 * listeners. On creation it starts MainThread. It then waits for ExpansionFileDownloader and after
 * that for BackgroundLibraryLoader. Only then does the native side get its create call and the
 * shared GLSurfaceView get attached to the root FrameLayout. Later lifecycle callbacks hand their
 * native work to mLibraryLoader as Runnables, while direct native calls elsewhere are guarded by
 * mLibraryLoader.isLoaded(). Native code calls back into the public helpers here for orientation,
 * content size, email, device identifiers and EGL contexts, and runOnThread sends work to either
 * the UI thread or MainThread.
 */
package com.drarovex.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.debug.hv.ViewServer;
import com.drarovex.LibraryManager;
import com.drarovex.Lifecycle;
import com.drarovex.MainThread;
import com.drarovex.SocialShareManager;
import com.drarovex.app.SplashScreen;
import com.drarovex.app.VerdeApplication;
import com.drarovex.gl.GLSurfaceView;
import com.drarovex.media.AndroidAudioManager;
import com.drarovex.ui.Window;
import com.drarovex.utils.MetaData;
import com.drarovex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLContext;

public class VerdeActivity extends Activity {
    private static String TAG = "VerdeActivity";
    private BackgroundLibraryLoader mLibraryLoader;
    private String mCurrentSplashPath;
    /**
     * Static handle set by the constructor, so getActivity returns the most recently constructed
     * instance; nothing here clears it when that instance is destroyed.
     */
    private static VerdeActivity theVerdeActivity;

    /**
     * Root of the view tree: it holds the splash screen and, once the libraries load, the GL
     * surface at index 0; its measured size is what getScreenWidth and getScreenHeight report.
     */
    private FrameLayout rootOfAllEvil;

    public static VerdeActivity getActivity() {
        return theVerdeActivity;
    }

    public VerdeActivity() {
        VerdeActivity.theVerdeActivity = this;
    }

    /**
     * Set by onStop when the surface is removed and cleared by onStart when it is put back, so the
     * surface is removed and re-added at most once per stop/start pair; hasWindowFocus reports its
     * inverse.
     */
    private boolean mPaused = false;
    private float mScalingFactor;
    /**
     * Zero means no explicit content size has been set; getContentWidth and getContentHeight then
     * fall back to the measured root size.
     */
    private int mContentWidth = 0;
    private int mContentHeight = 0;
    private int mRequestedOrientation;

    private static final int KITKAT_API_LEVEL = 19;

    /**
     * Static, so only one relaunch is attempted per process; a relaunched process starts with it
     * false again.
     */
    private static boolean mOnCreateRestartAttempted;

    public void onSoftKeyboardChanged(int keyboardType, int flag) {
        // when the keyboard goes away and resizing is requested,
        // force the window back to fullscreen
        if (flag == 0 && MetaData.getMetaData().getBoolean("drarovex.ui.resizeOnKeyboard")) {
            // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it has to be cleared before
            // fullscreen is set back when flag is 0 and the meta-data switch is on.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().
                setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        // The window change above happens even before loading, but the native notification is
        // skipped until the libraries are loaded, because a native method called before its
        // library is loaded fails with UnsatisfiedLinkError.
        if (mLibraryLoader.isLoaded()) {
            nativeOnSoftKeyboardChanged(keyboardType, flag);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AndroidAudioManager.getInstance(this).onCreate();

        // requestFeature has to run before any content view is set; here the content view is set
        // only later, in the downloader callback.
        getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The loader must exist before the root view is built, since the root's onLayout override
        // reads it on every layout pass.
        mLibraryLoader = new BackgroundLibraryLoader();
        rootOfAllEvil = new FrameLayout(this) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                if (mLibraryLoader.isLoaded()) {
                    // Every layout pass after loading tells native code about the root geometry,
                    // even when changed is false.
                    nativeRootGeometryChanged();
                }
            }
        };

        // The splash goes into the root before the root itself becomes the content view in the
        // downloader callback.
        SplashScreen.show(rootOfAllEvil);

        ViewServer.get(this).addWindow(this);

        // If MainThread is already running when onCreate is reached, the first time in this
        // process the activity schedules a relaunch and kills the process; a second occurrence in
        // the same process falls through to the normal start path.
        if (!mOnCreateRestartAttempted && MainThread.isStarted()) {
            mOnCreateRestartAttempted = true;
            Log.e(TAG, "MainThread is already running! Possibly a library failed to load? Attempting to restart...");
            // Schedule the activity to be relaunched shortly, then kill this process
            new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Posting through a Handler lets onCreate return first. The alarm fires
                        // 100 ms later in wall-clock time and relaunches the activity with its
                        // original intent, after the process has been killed below.
                        PendingIntent intent = PendingIntent.getActivity(
                             VerdeActivity.this, 0, VerdeActivity.this.getIntent(), 0);
                        AlarmManager mgr = (AlarmManager)VerdeActivity.this.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        } else {
            // Normal path: start MainThread, then fetch expansion files, then set the content view
            // and load the libraries; the create Runnable further down is handed to mLibraryLoader
            // instead of being run here.
            MainThread.start();

            new ExpansionFileDownloader().load(this, new ExpansionFileDownloader.Callback() {
                @Override
                public void onFinished() {
                    // The root becomes the content view only once the expansion download has
                    // finished, so the splash inside it first appears at this point.
                    setContentView(rootOfAllEvil);
                    mLibraryLoader.load(VerdeActivity.this, new BackgroundLibraryLoader.Callback() {
                        @Override
                        public void onFinished(Throwable throwable) {
                            // A null throwable means the load succeeded; activity init is
                            // signalled before the libraries-loaded notification.
                            if (throwable == null) {
                                Lifecycle.onActivityInit(VerdeActivity.this);
                                Lifecycle.onLibrariesFinishedLoading();
                            } else {
                                String title, message;
                                // Each known load failure maps to a dialog title and message. Any
                                // other throwable is printed and the activity finishes without a
                                // dialog.
                                if (throwable instanceof LibraryManager.NotEnoughSpaceException) {
                                    title = "Insufficient Storage";
                                    LibraryManager.NotEnoughSpaceException ex = (LibraryManager.NotEnoughSpaceException)throwable;
                                    message = "The device does have enough space to expand native libraries " +
                                              Utils.dataSizeString(ex.getRequiredSize()) + " requred but " +
                                              Utils.dataSizeString(ex.getAvailableSize()) + " available.";
                                } else if (throwable instanceof LibraryManager.CorruptedAPKException) {
                                    title = "Corrupted APK";
                                    message = "Please uninstall and re-download/install";
                                } else if (throwable instanceof LibraryManager.PermissionException) {
                                    title = "Permission Error";
                                    message = "Unable to unpack native libraries due to insufficent permissions.";
                                } else if (throwable instanceof LibraryManager.InvalidArchitectureException) {
                                    title = "Incorrect Achitecture";
                                    LibraryManager.InvalidArchitectureException ex = (LibraryManager.InvalidArchitectureException)throwable;
                                    // For example, packaged ABIs [arm64-v8a] with supported ABIs
                                    // [x86] puts both lists into the message.
                                    message = "Unable to find an appropriate native library architecture for this device." +
                                              " Expected " + Arrays.toString(ex.getPackagedABIs().toArray()) +
                                              " but only " + Arrays.toString(ex.getSupportedABIs().toArray()) + " are supported on this device.";
                                } else {
                                    throwable.printStackTrace();
                                    finish();
                                    return;
                                }

                                AlertDialog.Builder builder;
                                // The themed constructor needs API 11 (HONEYCOMB); older devices
                                // get the default dialog theme.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    builder = new AlertDialog.Builder(VerdeActivity.this, AlertDialog.THEME_HOLO_DARK);
                                } else {
                                    builder = new AlertDialog.Builder(VerdeActivity.this);
                                }
                                builder.setTitle(title);
                                builder.setMessage(message);
                                final AlertDialog dialog = builder.create();
                                // Pressing OK finishes the activity, which ends it after any
                                // reported load failure.
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });
                }
            });

            // Handed to mLibraryLoader rather than run directly. It does the native create, URI
            // delivery, surface attachment and optional updater start, and ends with the Lifecycle
            // create notification.
            mLibraryLoader.onCreate(new Runnable() {
                @Override
                public void run() {
                    // signal to native land that we're good to go!
                    nativeOnCreate();

                    Intent intent = getIntent();
                    // A launch carrying a data URI, such as a custom-scheme link, is passed to
                    // native code right after the native create.
                    if (intent.getData() != null) {
                        nativeHandleUri(intent.getDataString());
                    }

                    GLSurfaceView surface = VerdeApplication.getApplication().getSurface();
                    // Index 0 puts the surface behind every view already in the root, such as the
                    // splash.
                    rootOfAllEvil.addView(surface, 0);

                    // The test is strictly greater than HONEYCOMB, so API 11 itself does not get
                    // the hardware acceleration flag.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                    }

                    // get the updater class named in the meta data, if any
                    Bundle metaBundle = MetaData.getMetaData();
                    String updaterClassName = null;

                    // check for updater
                      if (metaBundle.containsKey("drarovex.updater")) {
                          updaterClassName = metaBundle.getString("drarovex.updater");
                      }

                      // The class named under drarovex.updater needs a public no-argument
                      // constructor and must be an AsyncTask. It is executed with this activity as
                      // its only parameter. Any failure, such as a missing class or a failed cast,
                      // is logged and startup goes on.
                      if (updaterClassName != null) {
                          try {
                              // create updater object
                              Class updaterClass = Class.forName(updaterClassName);
                              Constructor updaterConstructor = updaterClass.getConstructor();
                              // create updater
                              AsyncTask updaterTask = (AsyncTask) updaterConstructor.newInstance();
                              Log.d(TAG, "Updater " + updaterClassName + " will now check for updates.");
                              updaterTask.execute(new Activity[]{VerdeActivity.this});
                          } catch (Exception e) {
                              Log.e(TAG, "Exception while creating updater object.  Will continue without update!", e);
                          }
                      } else {
                          Log.d(TAG, "No updater.");
                      }

                    // Runs last, after the surface is attached and any updater has started.
                    Lifecycle.onActivityCreate(VerdeActivity.this);
                }
            });
        }
    }

    /**
     * Called from the root's onLayout, and only after the libraries have loaded.
     */
    private native void nativeRootGeometryChanged();

    /*  Content views are added to the key window's dialog, if there is one.
     */
    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams params) {
        // The lookup runs later on MainThread (threadType 1), not on the caller's thread. If no
        // key dialog exists at that time, the view is not added anywhere, and the activity's own
        // content is never changed.
        runOnThread(new Runnable() {
            @Override
            public void run() {
                Dialog keyDialog = Window.getKeyWindowDialog();
                if (keyDialog != null) {
                    keyDialog.addContentView(view, params);
                }
            }
        }, 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new SocialShareManager is built on every start and no reference to it is kept here.
        new SocialShareManager(this);
        mLibraryLoader.onStart(new Runnable() {
            @Override
            public void run() {
                // mPaused is true only after onStop removed the surface, so the surface is
                // re-added exactly when it was taken out; the first start after onCreate skips
                // this because onCreate attached it.
                if (mPaused) {
                    // Adding back the Surface to a potentially new Activity
                    rootOfAllEvil.addView(VerdeApplication.getApplication().getSurface());
                    mPaused = false;
                }

                // The native start runs before the Lifecycle listeners.
                nativeOnStart();
                Lifecycle.onActivityStart(VerdeActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Audio resume runs at once, without waiting for the loader.
        AndroidAudioManager.getInstance(this).onResume();
        ViewServer.get(this).setFocusedWindow(this);
        mLibraryLoader.onResume(new Runnable() {
            @Override
            public void run() {
                nativeOnResume();
                Lifecycle.onActivityResume(VerdeActivity.this);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On KitKat and later, interrupt the main thread
        if (Build.VERSION.SDK_INT >= KITKAT_API_LEVEL) {
            // From API 19 (KITKAT_API_LEVEL) on, pausing interrupts the MainThread thread; how
            // that thread reacts depends on its own code.
            MainThread.getThread().interrupt();
        }

        // if the libraries are loaded but the splash is still shown, exit the process
        if (mLibraryLoader.isLoaded() && SplashScreen.isShown()) {
            System.exit(0);
        }

        mLibraryLoader.onPause(new Runnable() {
            @Override
            public void run() {
                // On pause the native call comes before the Lifecycle listeners, while on stop and
                // destroy the listeners go first.
                nativeOnPause();
                Lifecycle.onActivityPause(VerdeActivity.this);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLibraryLoader.onStop(new Runnable() {
            @Override
            public void run() {
                Lifecycle.onActivityStop(VerdeActivity.this);
                // Guarded by mPaused, so a second stop without a start in between does not try to
                // remove the surface again.
                if (!mPaused) {
                    mPaused = true;
                    rootOfAllEvil.removeView(VerdeApplication.getApplication().getSurface());
                }
                // The native stop runs after the surface has been detached.
                nativeOnStop();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mLibraryLoader.onRestart(new Runnable() {
            @Override
            public void run() {
                nativeOnRestart();
                Lifecycle.onActivityRestart(VerdeActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the ViewServer registration made in onCreate; the native destroy below follows
        // the Lifecycle listeners.
        ViewServer.get(this).removeWindow(this);
        mLibraryLoader.onDestroy(new Runnable() {
            @Override
            public void run() {
                Lifecycle.onActivityDestroy(VerdeActivity.this);
                nativeOnDestroy();
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Memory warnings that arrive before the libraries load are dropped.
        if (mLibraryLoader.isLoaded()) {
            nativeOnLowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        if (mLibraryLoader.isLoaded()) {
            // The configuration is delivered on MainThread, not the UI thread, and only if the
            // libraries were loaded when the change arrived.
            runOnThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnConfigurationChanged(config);
                }
            }, 1);
        }
    }

    @Override
    public boolean hasWindowFocus() {
        // Focus is derived from the stop state, not from real window focus: true from creation
        // until onStop, then false until the next onStart re-adds the surface.
        return !mPaused;
    }

    private String prefsUuid() {
        // Stored in this activity's private preferences, so the value belongs to this activity
        // class.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

        String uuid;
        // The first call creates and commits an upper-case random UUID, and later calls return the
        // stored one, so it stays fixed until the app data is cleared. The random default in the
        // else branch is used only if the key is missing at that moment.
        if (!prefs.contains("_uuid_")) {
            SharedPreferences.Editor editor = prefs.edit();
            uuid = UUID.randomUUID().toString().toUpperCase();
            editor.putString("_uuid_", uuid);
            editor.commit();
        } else {
            uuid = prefs.getString("_uuid_", UUID.randomUUID().toString().toUpperCase());
        }

        return uuid;
    }

    /**
     * Returns an upper-case UUID string. It is derived from the first account of the type below
     * when GET_ACCOUNTS is granted and such an account exists; otherwise it is the stored random
     * value from prefsUuid.
     */
    public String uuid() {
        // <uses-permission android:name="android.permission.GET_ACCOUNTS" />
        if (PackageManager.PERMISSION_GRANTED != getPackageManager().checkPermission(
                Manifest.permission.GET_ACCOUNTS, getPackageName())) {
            return prefsUuid();
        }

        AccountManager am = AccountManager.get(this);
        if (am == null) {
            return prefsUuid();
        }

        // get the Google accounts and use the name of the first one
        final String GOOGLE_ACCOUNT_TYPE = "com.google";
        Account[] accounts = am.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 0) {
            return prefsUuid();
        }

        // use only the first account registered
        byte[] bytes = accounts[0].name.getBytes();
        // nameUUIDFromBytes makes a name-based (type 3) UUID, so the same account name always
        // gives the same value, across calls and reinstalls; the bytes use the platform default
        // charset.
        UUID uuid = UUID.nameUUIDFromBytes(bytes);
        return uuid.toString().toUpperCase();
    }

    public void gc() {}

    public boolean swapBuffers() {
        // The buffer swap is done by the application's shared surface, and its result is returned
        // unchanged.
        return VerdeApplication.getApplication().getSurface().swapBuffers();
    }

    public int hasSystemFeature(String pKey) {
        // Returns 1 or 0 instead of a boolean; for example, a feature the device reports gives 1.
        return getPackageManager().hasSystemFeature(pKey) ? 1 : 0;
    }

    public boolean hasActivityForAction(String pAction) {
        Intent lIntent = new Intent(pAction);
        // Only activities that accept the default category count; an action that no installed app
        // handles gives an empty list and false.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(lIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public FrameLayout primaryContainer() {
        return rootOfAllEvil;
    }

    // threadType 0 runs on the UI thread, 1 on the main (render) thread
    public void runOnThread(Runnable action, int threadType) {
        // Any threadType other than 0 or 1 matches no case and the action is never run. Type 1
        // posts to MainThread's handler, so it always runs later, even when called from MainThread
        // itself.
        switch (threadType) {
            case 0:
                runOnUiThread(action);
                break;
            case 1:
                MainThread.getHandler().post(action);
                break;
        }
    }

    /*
     *  Maps between Android screen orientations and the native orientation values:
     *  0 = unspecified, 1 = portrait, 2 = reverse portrait,
     *  3 = landscape, 4 = reverse landscape.
    */
    public int _getRequestedOrientation() {
        // see function header comment
        int ret = 0;

        // Android values not listed, such as SCREEN_ORIENTATION_UNSPECIFIED or
        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE, leave ret at 0; for example,
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE returns 4.
        switch (getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                ret = 0;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                ret = 3;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                ret = 4;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                ret = 2;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                ret = 1;
                break;
        }

        return ret;
    }

    /**
     * Values outside 0 to 4 match no case, so mRequestedOrientation keeps its previous value and
     * that value is applied again. For example, 4 on API 9 gives
     * SCREEN_ORIENTATION_REVERSE_LANDSCAPE, while 4 on API 8 gives plain landscape.
     */
    public void _setRequestedOrientation(int iOrientation) {
        // see function header comment
        switch (iOrientation) {
            case 0:
                mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            case 1:
                mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 2:
                // The reverse constants exist only above FROYO, hence the fallback to plain
                // portrait.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                break;
            case 3:
                mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 4:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    // reverse landscape is not available on older API levels,
                    // fall back to plain landscape
                    mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                break;
        }
        setRequestedOrientation(mRequestedOrientation);
    }

    public boolean canSendEmail() {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("message/rfc822");
        // Looks for any app that takes the message/rfc822 type on ACTION_SEND; when there is none,
        // it logs "no" and returns false.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(mailIntent, 0);
        Log.d(TAG, "canSendEmail:" + (list.size() == 0 ? "no" : "yes"));
        return list.size() != 0;
    }

    /**
     * Without fileExt no attachment is written. With it, attachmentData goes to a temp file in the
     * app's external files directory. Unmounted storage or an IOException makes the method return
     * without sending anything.
     */
    public void sendEmail(String fileExt,
        String subject, String content, String mime, String recipients, String cc, String bcc,
        byte[] attachmentData) {
        File tmpFile = null;
        if (fileExt != null) {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                return;
            }
            // write the attachment to a temporary file
            try {
                // fileExt is used as the suffix verbatim: ".png" gives a name ending in ".png",
                // while "png" gives one with no dot.
                tmpFile = File.createTempFile("file", fileExt, getExternalFilesDir(null));
                FileOutputStream output = new FileOutputStream(tmpFile);
                try {
                    output.write(attachmentData, 0, attachmentData.length);
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                return;
            }
        }
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        if (tmpFile != null) {
            // The type set here is replaced by the setType call below, which decides the final
            // type for attached and plain mails alike.
            mailIntent.setType(mime);
            mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
        }
        // For example, mime null or "text/plain" becomes "message/rfc822", while "image/png" stays
        // as given.
        mailIntent.setType(mime == null || mime.equals("text/plain") ?
                "message/rfc822" : mime);
        Log.d(TAG, "mailIntent.setType:" + mime);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (recipients != null) {
            mailIntent.putExtra(Intent.EXTRA_EMAIL, recipients.split(","));
        }
        if (cc != null) {
            mailIntent.putExtra(Intent.EXTRA_CC, cc.split(","));
        }
        if (bcc != null) {
            mailIntent.putExtra(Intent.EXTRA_BCC, bcc.split(","));
        }

        // Only "text/html" content is turned into styled text with Html.fromHtml; other types send
        // the string as it is.
        if ("text/html".equals(mime)) {
            mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
        } else {
            mailIntent.putExtra(Intent.EXTRA_TEXT, content);
        }

        // A chooser titled "Send" is shown, even when only one app matches.
        startActivity(Intent.createChooser(mailIntent, "Send"));
    }

    /**
     * These native entry points resolve only after the native libraries are loaded, which is why
     * the calls in this class go through mLibraryLoader or an isLoaded check.
     */
    private native static void nativeOnCreate();

    private native static void nativeOnStart();

    private native static void nativeOnResume();

    private native static void nativeOnPause();

    private native static void nativeOnStop();

    private native static void nativeOnRestart();

    private native static void nativeOnDestroy();

    private native static void nativeOnLowMemory();

    private native static void nativeOnActivityResult(int requestCode, int resultCode,
            Intent data);

    private native static void nativeHandleUri(String uri);

    private native static void nativeOnSoftKeyboardChanged(int keyboardType, int flag);

    private native static void nativeOnConfigurationChanged(Configuration config);

    private native static void nativeSetEnv(String env, String value);

    /////////////////////////////////////////////////////////////////////////////////
    // GL Context Management
    /////////////////////////////////////////////////////////////////////////////////
    public EGLContext getPrimaryContext() {
        // All the EGL helpers delegate to the application-wide surface, so they act on the same
        // contexts whichever activity instance is current.
        return VerdeApplication.getApplication().getSurface().getPrimaryContext();
    }

    public boolean makeCurrentContext(EGLContext context) {
        return VerdeApplication.getApplication().getSurface().makeCurrentContext(context);
    }

    public EGLContext createSharedContext(int version, EGLContext sharedContext) {
        return VerdeApplication.getApplication().getSurface().createSharedContext(version, sharedContext);
    }

    public boolean destroyContext(EGLContext context) {
        return VerdeApplication.getApplication().getSurface().destroyContext(context);
    }

    public void queueEvent(Runnable r) {
        // Runs the Runnable at once on the calling thread instead of queuing it.
        r.run();
    }
    /////////////////////////////////////////////////////////////////////////////////
    // End GL Context Management
    /////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Native code gets the result only when the libraries are loaded; the reflective IAP call
        // below happens either way.
        if (mLibraryLoader.isLoaded()) {
            nativeOnActivityResult(requestCode, resultCode, data);
        }
        // Forward the callback to DrarovexIAP as well
        try {
            // Looked up by name at run time, so the IAP class is optional: when it is absent, the
            // ClassNotFoundException is caught and logged. The method must be static, since invoke
            // passes null as its target.
            Class iapClass = Class.forName("com.drarovex.iap.DrarovexIAP");
            if (iapClass != null) {
                Method handleActivityResult = iapClass.getMethod(
                        "handleActivityResult", int.class, int.class,
                        Intent.class);
                handleActivityResult.invoke(null, requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Log.e(TAG, "onActivityResult raised an exception", e);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // The new intent goes through the loader and is then posted to MainThread, where it
        // replaces the activity's intent and its URL is sent to native code.
        mLibraryLoader.onNewIntent(new Runnable() {
            @Override
            public void run() {
                runOnThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = null;
                        // Set the intent received in the custom URL scheme to the activity
                        setIntent(intent);
                        if (intent.getData() != null) {
                            url = intent.getDataString();
                        }
                        // Token extras are appended only when the intent also has a data URI: a
                        // data string D with ACCESS_TOKEN T, ACCESS_SECRET S and UID U becomes
                        // D?oauth_token=T&oauth_token_secret=S&uid=U. A missing secret or uid
                        // appears as the text null.
                        if (intent.hasExtra("ACCESS_TOKEN")) {
                            String accessToken = intent.getStringExtra("ACCESS_TOKEN");
                            String tokenSecret = intent.getStringExtra("ACCESS_SECRET");
                            String uid = intent.getStringExtra("UID");

                            String urlParams = "oauth_token=" + accessToken  + "&oauth_token_secret=" + tokenSecret + "&uid=" + uid;
                            if (url != null) {
                                url += "?" + urlParams;
                            }
                        }
                        // Without a data URI nothing reaches native code, even if token extras are
                        // present.
                        if (url != null) {
                            nativeHandleUri(url);
                        }
                    }
                }, 1);
            }
        });
    }

    public void savePreferenceEditorHack(SharedPreferences.Editor editor) {
        // Commits synchronously on the caller's thread and ignores the returned success flag.
        editor.commit();
    }

    /**
     * The floats are truncated, not rounded: 800.9 by 480.5 gives a fixed surface size of 800 by
     * 480. The work is posted to the UI thread, so the getters see the new size only after it has
     * run.
     */
    public void setContentSize(final float width, final float height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VerdeApplication.getApplication().getSurface().setFixedSize((int) width, (int) height);
                mContentWidth = (int) width;
                mContentHeight = (int) height;
            }
        });
    }

    public int getContentWidth() {
        // Falls back to the root's measured width, which is 0 before the first layout pass.
        return mContentWidth > 0 ? mContentWidth : getScreenWidth();
    }

    public int getContentHeight() {
        return mContentHeight > 0 ? mContentHeight : getScreenHeight();
    }

    public int getScreenWidth() {
        return rootOfAllEvil.getMeasuredWidth();
    }

    public int getScreenHeight() {
        return rootOfAllEvil.getMeasuredHeight();
    }

    public int getSplashScreenWidth() {
        // Uses the default display's full size instead of the root's measured size, so it can
        // differ from getScreenWidth when system bars take up space.
        return VerdeApplication.getApplication().getWindowManager().getDefaultDisplay().getWidth();
    }

    public int getSplashScreenHeight() {
        return VerdeApplication.getApplication().getWindowManager().getDefaultDisplay().getHeight();
    }

    // Facebook helper
    public String getAttributionId() {
            // Reads the "aid" column from the first row of the attribution content provider.
            // Returns null when the query gives no cursor or an empty one, and the cursor is
            // closed whenever it exists.
            String attributionId = null;
            String[] projection = {"aid"};
            String columnName = "aid";
            Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
            Cursor attributionCursor = getContentResolver().query(uri, projection, null, null, null);
            if (attributionCursor != null) {
                if (attributionCursor.moveToFirst()) {
                    // Get the attribution id from first row, first column.
                    attributionId = attributionCursor.getString(attributionCursor.getColumnIndex(columnName));
                }
            attributionCursor.close();
        }
        return attributionId;
    }

    public static void terminateProcess() {
        // Kills this process at once, with no further lifecycle callbacks; it is static, so it can
        // be called without an instance.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
