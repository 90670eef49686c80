/*
 * Tests the WebView wrapper, built with id 5 through the controller on the main thread, which
 * holds a platform WebView as its first child. Native-side calls go through onMain, and an empty
 * task follows to let the work handed to the UI thread run. Page events are delivered by calling
 * the shadow's WebViewClient directly. The tests cover loads and history, page callbacks, native
 * approval of links, Back handling through the key listener, and JavaScript evaluation, where
 * _VERDE_JS.ReturnValue delivers the page's answer and a view that never answers yields "" after
 * about ten seconds.
 */
package com.drarovex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.drarovex.AppTest;
import com.drarovex.MainThread;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Robolectric's WebView loads nothing: where a page would act, the test does that part. */
public class WebViewTest extends AppTest {
    /**
     * The wrapper under test.
     */
    private WebView view;
    /**
     * The platform view it wraps, inspected through its shadow.
     */
    private android.webkit.WebView web;

    @Before
    public void create() throws Exception {
        launch();
        view = onMain(() -> WebView.create(controller.get(), 5, new RectF(0, 0, 320, 400)));
        // Lets the posted view creation finish before the first child is read.
        onMain(() -> { });
        web = (android.webkit.WebView) view.getChildAt(0);
    }

    /** Runs the native side's call on its main thread, then what it handed to the UI thread. */
    private void onMainThenUi(Runnable call) throws Exception {
        onMain(call);
        onMain(() -> { });
    }

    @Test
    public void loadsReachTheWebView() throws Exception {
        onMainThenUi(() -> view.loadRequest("https://example.org/"));
        assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
        onMainThenUi(() -> view.loadHTMLString("<p>hi</p>", "https://base.org/"));
        assertEquals("<p>hi</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        onMainThenUi(() -> view.loadData("plain".getBytes(), "text/plain", "utf-8", "https://base.org/"));
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("plain", data.data);
        assertEquals("text/plain", data.mimeType);
        assertEquals("https://base.org/", data.baseUrl);
        // 0xe9 is é in ISO-8859-1, so "café" shows the given charset is used to decode the bytes.
        onMainThenUi(() -> view.loadData(new byte[] {'c', 'a', 'f', (byte) 0xe9}, "text/html", "ISO-8859-1", null));
        assertEquals("caf\u00e9", shadowOf(web).getLastLoadDataWithBaseURL().data);

        // Two history entries, so going back and forward have somewhere to go.
        shadowOf(web).pushEntryToHistory("https://a.org/");
        shadowOf(web).pushEntryToHistory("https://b.org/");
        onMainThenUi(() -> {
            view.reload();
            view.goBack();
            view.goForward();
            view.stopLoading();
        });
        // Each call is expected once; stopLoading has no counter to check.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
    }

    @Test
    public void pageEventsReachNativeOnTheMainThread() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is called on the test thread, and the empty main task lets the native
        // notification it posted run.
        client.onPageStarted(web, "https://a.org/", null);
        onMain(() -> { });
        assertTrue(view.isLoading());
        assertEquals("https://a.org/", view.getRequest());
        assertTrue(told("onPageStarted(5, https://a.org/)"));

        // canGoBack is read from the platform view when the page finishes.
        shadowOf(web).setCanGoBack(true);
        client.onPageFinished(web, "https://b.org/");
        onMain(() -> { });
        assertFalse(view.isLoading());
        assertTrue(view.canGoBack());
        assertFalse(view.canGoForward());
        assertEquals("https://b.org/", view.getRequest());
        assertTrue(told("onPageFinished(5, https://b.org/)"));

        client.onPageStarted(web, "https://c.org/", null);
        // An error ends loading and makes the failing URL the current request.
        client.onReceivedError(web, -2, "lookup", "https://c.org/x");
        onMain(() -> { });
        assertFalse(view.isLoading());
        assertEquals("https://c.org/x", view.getRequest());
        assertTrue(told("onReceivedError(5, -2, lookup, https://c.org/x)"));
    }

    @Test
    public void aLinkIsFollowedOnlyWhenNativeAgrees() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client always overrides the load and loads the URL itself only when native agrees,
        // so the last loaded URL shows native's answer.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://yes.org/"));
        assertEquals("https://yes.org/", shadowOf(web).getLastLoadedUrl());
        refuse("onLink");
        assertTrue(client.shouldOverrideUrlLoading(web, "https://no.org/"));
        assertEquals("https://yes.org/", shadowOf(web).getLastLoadedUrl());
        assertTrue(told("onLink(5, https://no.org/) -> no"));
    }

    @Test
    public void backGoesBackOncePerPressAndOnlyWithHistory() throws Exception {
        // There is no public getter for a View's key listener, so it is read from the private
        // ListenerInfo by reflection.
        android.view.View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With no history, Back is not consumed.
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, down));
        shadowOf(web).pushEntryToHistory("https://a.org/");
        shadowOf(web).pushEntryToHistory("https://b.org/");
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, down));
        // Both down and up are consumed, but going back happens once per press.
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, up));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    /**
     * Posts the call to the main thread's handler and returns the task so the test can wait for
     * its result.
     */
    private static FutureTask<String> evaluate(Callable<String> call) {
        FutureTask<String> result = new FutureTask<>(call);
        MainThread.getHandler().post(result);
        return result;
    }

    @Test
    public void javaScriptReturnsWhatThePageHandsBackOrNothingAfterTenSeconds() throws Exception {
        FutureTask<String> sum = evaluate(() -> view.stringByEvaluatingJavaScriptFromString("\"1\" +\n'1'"));
        // The script is escaped, its quote and newline included, wrapped in eval, and passed to
        // ReturnValue through a javascript: URL.
        String expected = "javascript:window._VERDE_JS.ReturnValue(eval(\"\\\"1\\\" +\\n'1'\"))";
        // The load happens on the UI thread at some later point, so the test polls for up to five
        // seconds, idling between tries.
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(shadowOf(web).getLastLoadedUrl()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertEquals(expected, shadowOf(web).getLastLoadedUrl());
        Object js = shadowOf(web).getJavascriptInterface("_VERDE_JS");
        Method returnValue = js.getClass().getMethod("ReturnValue", String.class);
        // Lets invoke reach the method whatever access its class has.
        returnValue.setAccessible(true);
        // Does what the page's script would do when it hands back its result.
        returnValue.invoke(js, "11");
        assertEquals("11", sum.get(5, TimeUnit.SECONDS));

        // a view that the UI thread has yet to create
        long start = System.currentTimeMillis();
        // View 6 is evaluated before the UI thread has created it, so no answer comes and "" is
        // returned once the wait ends.
        assertEquals("", evaluate(() -> {
            WebView created = WebView.create(controller.get(), 6);
            created.reload();
            return created.stringByEvaluatingJavaScriptFromString("2+2");
        }).get(15, TimeUnit.SECONDS));
        // Requires the wait to have lasted close to ten seconds, with 100 ms of slack for timing.
        assertTrue(System.currentTimeMillis() - start >= 9900);
        // Runs the UI work left queued by view 6.
        idle();
    }
}
