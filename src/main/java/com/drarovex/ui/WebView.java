/*
 * Wraps an android.webkit.WebView inside this package's View so that native code, identified by
 * the int object handle, can load pages, run JavaScript and hear about navigation. Two threads
 * matter here: the thread that builds the object, kept as drarovexMainThread with a Handler bound
 * to its looper, and the activity's UI thread, which owns the WebView from KitKat on. Most public
 * calls hop through that Handler and then onto the UI thread. Page events arrive in WebViewClient,
 * which updates the cached loading, history and URL fields and forwards each event to a native
 * method. JavaScript results come back through JSInterface, which wakes the thread blocked in
 * stringByEvaluatingJavaScriptFromString.
 */
package com.drarovex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.AbsoluteLayout;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ThreadUtils;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class WebView extends View {
    private WebViewClient mWebClient;
    private android.webkit.WebView mWebView;
    /**
     * The history and loading flags are copies set only by the WebViewClient callbacks, so
     * canGoBack, canGoForward and isLoading report the state at the last page event rather than
     * asking the WebView.
     */
    private boolean mCanGoBack = false;
    private boolean mCanGoForward = false;
    private boolean mLoading = false;
    /**
     * The frame that getLayoutParams falls back on when no layout params are set; it stays empty,
     * giving zero sizes, unless the frame constructor replaces it.
     */
    private RectF mFrame = new RectF();
    /**
     * Holds the URL from the latest start, finish or error event; it starts as "", so getRequest
     * returns "" before any page event.
     */
    private AtomicReference<String> mRequestUrl = new AtomicReference<String>("");
    // use to sync with javascript execution
    private AtomicBoolean mJsFinished = new AtomicBoolean(false);
    /**
     * Set when a script evaluation stops waiting; while it is true, ReturnValue drops a late
     * result instead of storing it.
     */
    private AtomicBoolean mJsTimeout = new AtomicBoolean(false);
    private AtomicReference<String> mJsResult = new AtomicReference<String>("");

    /**
     * The thread that ran the constructor; every thread check in this class compares against it to
     * decide whether to run a call in place or post it elsewhere.
     */
    private final Thread drarovexMainThread;
    /**
     * Built with the no-argument Handler constructor, so it posts to the constructing thread's
     * looper, and that thread must have a Looper.
     */
    private final Handler handler;

    /**
     * Exposed to page scripts as _VERDE_JS; its one method is the return path for
     * stringByEvaluatingJavaScriptFromString.
     */
    private class JSInterface {
        private WebView mOwner;

        public JSInterface(WebView view) {
            mOwner = view;
        }
        /**
         * Called from page JavaScript, not on the constructing thread. It locks the same owner
         * object that the evaluating thread waits on and stores the result and the finished flag
         * only if that wait has not timed out. It always calls notifyAll so a waiting thread
         * re-checks its loop condition.
         */
        @JavascriptInterface
        public void ReturnValue(String result) {
            synchronized (mOwner) {
                if (!mJsTimeout.get()) {
                    mOwner.mJsResult.set(result);
                    mOwner.mJsFinished.set(true);
                }
                mOwner.notifyAll();
            }
        }
    }

    /**
     * Receives the WebView's page events and hands each one to the matching native method,
     * together with the owner's object handle.
     */
    private class WebViewClient extends android.webkit.WebViewClient {
        private WebView mOwner;

        WebViewClient(WebView owner) {
            mOwner = owner;
        }

        /**
         * From KitKat on, an event arriving on any thread other than the constructing one is
         * handed to ThreadUtils.runOnGlThread; otherwise it runs at once on the calling thread.
         */
        private void dispatchEvent(Runnable r) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && Thread.currentThread() != drarovexMainThread) {
                ThreadUtils.runOnGlThread(r);
            } else {
                r.run();
            }
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, final String url) {
            android.util.Log.d("WebView", "finished " + url);
            // The history flags are read here, on the thread the WebView calls back on, and
            // captured as finals so the dispatched runnable never touches the WebView itself.
            final boolean canGoBack = view.canGoBack();
            final boolean canGoForward = view.canGoForward();

            dispatchEvent(new Runnable() {
                public void run() {
                    // The state is updated before the native callback, so native code that calls
                    // isLoading or getRequest from inside it already sees the finished page.
                    mOwner.mLoading = false;
                    mOwner.mCanGoBack = canGoBack;
                    mOwner.mCanGoForward = canGoForward;
                    mOwner.mRequestUrl.set(url);

                    mOwner.onPageFinished(mOwner.mObject, url);
                }
            });
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, final String url, Bitmap icon) {
            android.util.Log.d("WebView", "started " + url);
            final boolean canGoBack = view.canGoBack();
            final boolean canGoForward = view.canGoForward();

            dispatchEvent(new Runnable() {
                public void run() {
                    // Loading becomes true and the started URL replaces the previous request
                    // before native code is told.
                    mOwner.mLoading = true;
                    mOwner.mCanGoBack = canGoBack;
                    mOwner.mCanGoForward = canGoForward;
                    mOwner.mRequestUrl.set(url);

                    mOwner.onPageStarted(mOwner.mObject, url);
                }
            });
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, final int errorCode,
                final String description, final String failingUrl) {
            android.util.Log.d("WebView", "error " + failingUrl);
            final boolean canGoBack = view.canGoBack();
            final boolean canGoForward = view.canGoForward();

            dispatchEvent(new Runnable() {
                public void run() {
                    // An error ends loading just as a finish does, and the failing URL becomes the
                    // current request.
                    mOwner.mLoading = false;
                    mOwner.mCanGoBack = canGoBack;
                    mOwner.mCanGoForward = canGoForward;
                    mOwner.mRequestUrl.set(failingUrl);

                    mOwner.onReceivedError(mOwner.mObject, errorCode, description, failingUrl);
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            android.util.Log.d("WebView", "shouldOverrideUrlLoading " + url);

            // Both paths return true, so the WebView never follows a link on its own. The page is
            // loaded here only when the native onLink accepts the URL; a refused link leaves the
            // current page in place.
            if (mOwner.onLink(mOwner.mObject, url)) {
                view.loadUrl(url);
                return (true);
            }
            return (true);
        }
    }

    /**
     * Records the calling thread and its Handler before init, because init and the thread checks
     * in the WebView overrides rely on both.
     */
    protected WebView(Context context, int object) {
        super(context, object);
        drarovexMainThread = Thread.currentThread();
        handler = new Handler();
        init();
    }

    protected WebView(Context context, int object, RectF frame) {
        super(context, object, frame);
        drarovexMainThread = Thread.currentThread();
        handler = new Handler();
        // Assigned before init so the getLayoutParams fallback sees this frame rather than the
        // empty default.
        mFrame = frame;
        init();
    }

    /**
     * Runs on whichever thread created mWebView: the constructing thread below KitKat, the UI
     * thread from KitKat on.
     */
    private void initWebView() {
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript must be on for the eval-based bridge used by
        // stringByEvaluatingJavaScriptFromString to work at all.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // below API 17 a page can reach any public method of the object, so it is not added there
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The name must match the one in the script built by
            // stringByEvaluatingJavaScriptFromString. Where it is not added, ReturnValue is never
            // called, so each evaluation waits the full 10 seconds and returns "".
            mWebView.addJavascriptInterface(new JSInterface(this), "_VERDE_JS");
        }

        mWebClient = new WebViewClient(this);
        mWebView.setWebViewClient(mWebClient);
        mWebView.requestFocus(android.view.View.FOCUS_DOWN);

        mWebView.setOnTouchListener(new android.view.View.OnTouchListener() {

            @Override
            public boolean onTouch(android.view.View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Takes focus on touch down and up so key input reaches the page;
                        // returning false still lets the WebView handle the touch itself.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        mWebView.setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {

                boolean processed = false;

                // Both the down and the up of a Back press are consumed while history exists, but
                // goBack runs only on the up, so one press steps back one page. With no history it
                // returns false and Back goes to other handlers.
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mWebView.goBack();
                    }
                    processed = true;
                }
                return processed;
            }
        });
    }

    private void init() {
        setClipChildren(true);
        // Below KitKat the WebView is built, set up and attached synchronously on the constructing
        // thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView = new android.webkit.WebView(this.getContext());
            initWebView();
            setContentView(mWebView);
        } else {
            // From KitKat on, creation is posted to the UI thread, so mWebView stays null until
            // that runnable runs; the loaders and setBackgroundColor check for null for this
            // reason.
            VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // From KitKat on, the WebView is created on the UI thread and
                    // calls made from other threads are forwarded to the proper
                    // thread by the overrides below.
                    mWebView = new android.webkit.WebView(getContext()) {
                        // These helpers let the posted runnables below reach the base methods,
                        // because super cannot be named from inside a Runnable nested in an
                        // anonymous class.
                        private void superRequestLayout() {
                            super.requestLayout();
                        }

                        private void superOnAttachedToWindow() {
                            super.onAttachedToWindow();
                        }

                        private void superSetLayoutParams(ViewGroup.LayoutParams params) {
                            super.setLayoutParams(params);
                        }

                        private boolean superRequestFocus(int direction, Rect previouslyFocusedRect) {
                            return super.requestFocus(direction, previouslyFocusedRect);
                        }

                        private void superInvalidate() {
                            super.invalidate();
                        }

                        private void superOnVisibilityChanged(android.view.View changedView,
                                int visibility) {
                            super.onVisibilityChanged(changedView, visibility);
                        }

                        @Override
                        public void requestLayout() {
                            // Off the constructing thread, layout and redraw requests are posted
                            // to it through handler; on it they go straight to the base method.
                            if (Thread.currentThread() != drarovexMainThread) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        superRequestLayout();
                                    }
                                });
                            } else {
                                super.requestLayout();
                            }

                        }

                        @Override
                        public void invalidate() {
                            if (Thread.currentThread() != drarovexMainThread) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        superInvalidate();
                                    }
                                });
                            } else {
                                superInvalidate();
                            }
                        }

                        @Override
                        public boolean requestFocus(final int direction,
                                final Rect previouslyFocusedRect) {
                            boolean res;
                            // On the constructing thread the request is posted to the UI thread
                            // and false is returned at once, because the real result is not known
                            // yet. On any other thread the base method runs directly and its
                            // result is returned.
                            if (Thread.currentThread() == drarovexMainThread) {
                                VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        superRequestFocus(direction, previouslyFocusedRect);
                                    }
                                });
                                res = false;
                            } else {
                                res = superRequestFocus(direction, previouslyFocusedRect);
                            }
                            return res;
                        }

                        @Override
                        public void setLayoutParams(final ViewGroup.LayoutParams params) {
                            // This method, onAttachedToWindow and onVisibilityChanged share one
                            // rule: a call made on the constructing thread is moved to the UI
                            // thread, and any other call runs in place.
                            if (Thread.currentThread() == drarovexMainThread) {
                                VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        superSetLayoutParams(params);
                                    }
                                });
                            } else {
                                super.setLayoutParams(params);
                            }
                        }

                        @Override
                        public void onAttachedToWindow() {
                            if (Thread.currentThread() == drarovexMainThread) {
                                VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        superOnAttachedToWindow();
                                    }
                                });
                            } else {
                                superOnAttachedToWindow();
                            }
                        }

                        protected void onVisibilityChanged(final android.view.View changedView,
                                final int visibility) {
                            if (Thread.currentThread() == drarovexMainThread) {
                                VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        superOnVisibilityChanged(changedView, visibility);
                                    }
                                });
                            } else {
                                superOnVisibilityChanged(changedView, visibility);
                            }
                        }

                        // Action mode is not supported.
                        @Override
                        public ActionMode startActionMode(ActionMode.Callback callback) {
                            return null;
                        }

                        @Override
                        public ViewGroup.LayoutParams getLayoutParams() {
                            ViewGroup.LayoutParams params = super.getLayoutParams();
                            // Falls back to absolute params built from mFrame, truncating each
                            // float. For example, left 10.7, top 20.2, right 111.6 and bottom 70.9
                            // give width 100 (from 100.9), height 50 (from 50.7), x 10 and y 20.
                            if (params == null) {
                                int width = (int) mFrame.width();
                                int height = (int) mFrame.height();
                                int x = (int) mFrame.left;
                                int y = (int) mFrame.top;
                                params = new AbsoluteLayout.LayoutParams(width, height, x, y);
                            }
                            return params;
                        }
                    };

                    // Setup runs here on the UI thread, then setContentView is posted back to the
                    // constructing thread, so the view is attached there.
                    initWebView();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setContentView(mWebView);
                        }
                    });
                }
            });
        }
    }

    public static WebView create(Context context, int object) {
        return new WebView(context, object);
    }

    public static WebView create(Context context, int object, RectF frame) {
        return new WebView(context, object, frame);
    }

    public void loadData(final byte[] data, final String mimeType, final String encodingName,
            final String baseURL) {
        // Null data is logged and dropped. Otherwise the bytes are decoded on the UI thread: with
        // no encoding name the platform default charset is used, else Charset.forName, which
        // throws for an unknown name.
        if (data == null) {
            android.util.Log.w("WebView", "aborting loadData, data is null");
        } else {
            // The hop through handler first queues the load behind work already posted to the
            // constructing thread's looper, and only then moves it to the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView != null) {
                                mWebView.loadDataWithBaseURL(baseURL, encodingName == null ? new String(data)
                                        : new String(data, Charset.forName(encodingName)), mimeType,
                                        encodingName, null);
                            }
                        }
                    });
                }
            });
        }
    }

    public void loadHTMLString(final String html, final String baseURL) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebView != null) {
                            // The HTML is loaded as text/html with no encoding and no history URL,
                            // after the same two hops as loadData.
                            mWebView.loadDataWithBaseURL(baseURL, html, "text/html", null, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns before anything loads; getRequest keeps reporting the previous URL until
     * onPageStarted records the new one.
     */
    public void loadRequest(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebView != null) {
                            mWebView.loadUrl(url);
                        }
                    }
                });
            }
        });
    }
    /**
     * This is the URL from the last page event, which can differ from the one last passed to
     * loadRequest.
     */
    public String getRequest() {
        return mRequestUrl.get();
    }

    public boolean isLoading() {
        return (mLoading);
    }

    public void stopLoading() {
        // On the constructing thread the stop is posted to the UI thread; from any other thread it
        // is called directly on that thread.
        if (Thread.currentThread() == drarovexMainThread) {
            VerdeActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.stopLoading();
                }
            });
        } else {
            mWebView.stopLoading();
        }
    }

    public void reload() {
        // Like goBack and goForward, this always runs on the UI thread and returns before the
        // WebView acts, so the cached flags change only when the resulting page events arrive.
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.reload();
            }
        });
    }

    public boolean canGoBack() {
        return (mCanGoBack);
    }

    public boolean canGoForward() {
        return mCanGoForward;
    }

    public void goBack() {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.goBack();
            }
        });
    }

    public void goForward() {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.goForward();
            }
        });
    }

    @Override
    public void setClipsToBounds(boolean clipsToBounds) {
        // noop
    }

    @Override
    public void setBackgroundColor(final int color) {
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.setBackgroundColor(color);
                }
            }
        });
    }


    /**
     * Blocks the caller for up to 10 seconds while the script runs and returns its value as a
     * String, or "" on timeout or interrupt. All three flags are reset first so that state left by
     * a previous call cannot end this wait.
     */
    public String stringByEvaluatingJavaScriptFromString(String script) {
        long startTime = System.currentTimeMillis();
        mJsResult.set("");
        mJsFinished.set(false);
        mJsTimeout.set(false);

        // eval requires an expression; its value is passed back through the JS interface.
        // the script is escaped into the string literal that eval is given
        script = script.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
        // The escaping just above does backslashes first, or the ones added for quotes would be
        // doubled. For example, x = "a" becomes x = \"a\", giving
        // javascript:window._VERDE_JS.ReturnValue(eval("x = \"a\"")).
        final String url = "javascript:" + "window._VERDE_JS.ReturnValue(eval(\"" + script + "\"))";
        // the WebView is created and used on the UI thread
        VerdeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });

        // Wait at most 10 seconds for the result; on timeout "" is returned.
        synchronized (this) {
            // The loop re-checks after every wake, whether from notifyAll in ReturnValue or a
            // spurious wakeup. The remaining time is kept at least 1 ms, because wait(0) would
            // wait with no limit.
            while (!mJsFinished.get() && System.currentTimeMillis() < (startTime + 10000)) {
                try {
                    // wait() releases the lock so ReturnValue can deliver the result
                    wait(Math.max(1, startTime + 10000 - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // Restores the interrupt status and stops waiting, so whatever result is
                    // stored so far, usually "", is returned.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        if (!mJsFinished.get()) {
            // Marking the timeout makes ReturnValue ignore a result that arrives after this method
            // has given up.
            mJsTimeout.set(true);
        }
        // Clears the flag so it stays false between evaluations.
        mJsFinished.set(false);

        return mJsResult.get();
    }

    /**
     * Each native callback gets mObject as its first argument. The boolean returned by onLink
     * decides whether a clicked link is loaded.
     */
    private native void onPageStarted(int object, String url);

    private native void onPageFinished(int object, String url);

    private native void onReceivedError(int object, int errorCode, String description, String failingUrl);

    private native boolean onLink(int object, String url);
}
