/*
 * Drives AndroidBuildActivity under Robolectric and checks its WebView: the start page and
 * settings, back-key history, and which links the WebViewClient lets load, given the whitelist
 * that a MockWebServer on port 8888 returns. Each test calls start, which replaces any earlier
 * server, launches a fresh activity and waits for it to log its whitelist outcome. It then returns
 * the WebView's client so tests can call shouldOverrideUrlLoading and onReceivedSslError directly.
 * A link counts as loaded when it becomes the shadow's last loaded URL; a blocked link leaves the
 * start page there.
 */
package com.example.test.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidBuildActivityTest {
    private MockWebServer server;
    private AndroidBuildActivity activity;
    private WebView webView;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    /** Starts the activity with the whitelist server answering reply (null: no server). */
    private WebViewClient start(MockResponse reply) throws Exception {
        // Shuts down the previous server so port 8888 is free when a test calls start more than
        // once.
        stopServer();
        server = null;
        if (reply != null) {
            server = new MockWebServer();
            server.enqueue(reply);
            // The fixed port is where the activity sends its whitelist POST, as the takeRequest
            // checks in the tests show.
            server.start(8888);
        }
        // Cleared so the wait below sees only the new activity's whiteUrlList log, not one left
        // from an earlier start in the same test.
        ShadowLog.clear();
        activity = Robolectric.buildActivity(AndroidBuildActivity.class).setup().get();
        // This holds even with no server, because the activity logs an outcome for a failed
        // request too.
        assertTrue(Launch.awaitWhitelistReply());
        webView = activity.findViewById(R.id.note_wrong_subjects);
        return shadowOf(webView).getWebViewClient();
    }

    private static MockResponse reply(String body) {
        return new MockResponse().setBody(body);
    }

    @Test
    public void startShowsMarketWithSettings() throws Exception {
        start(null);
        assertEquals("http://market.example", shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals("UTF-8", settings.getDefaultTextEncodingName());
    }

    @Test
    public void backKeyGoesBackWhenItCan() throws Exception {
        start(null);
        shadowOf(webView).pushEntryToHistory("http://market.example");
        shadowOf(webView).pushEntryToHistory("http://market.example/a");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Robolectric's WebView hands no key to its listeners: call the one a key dispatch reaches.
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // True means the listener consumed the key and went back one history entry, to the first
        // pushed URL.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals("http://market.example", webView.getOriginalUrl());
        // At the first entry there is nothing left to go back to, so the key is not consumed
        // (false).
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void whitelistFetchedAllowsItsLinks() throws Exception {
        WebViewClient client = start(reply("{\"result\":\"0\",\"data\":[\"market.example\",\"other.example\"]}"));
        // takeRequest blocks until the activity's request arrives, so this also proves the fetch
        // happened.
        assertEquals("POST", server.takeRequest().getMethod());
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://market.example/a"));
        assertEquals("http://market.example/a", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/b"));
        assertEquals("http://other.example/b", shadowOf(webView).getLastLoadedUrl());

        // A list entry written with its scheme still allows links on the same host.
        client = start(reply("{\"result\":\"0\",\"data\":[\"http://market.example\"]}"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://market.example/a"));
        assertEquals("http://market.example/a", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linkRuleWithFilledList() throws Exception {
        WebViewClient client = start(reply("{\"result\":\"0\",\"data\":[\"market.example\"]}"));
        assertEquals("/service/student/api/whiteurllist", server.takeRequest().getPath());
        // A host not on the list is consumed (true) but not loaded. A listed name in the query
        // string does not let the link through either, so the whole URL is not matched as plain
        // text.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/a"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/a?next=market.example"));
        assertEquals("http://market.example", shadowOf(webView).getLastLoadedUrl());

        // With a filled list, a non-web scheme is handed to the system as an ACTION_VIEW intent
        // rather than loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:10086"), started.getData());

        // From here on, Robolectric's startActivity throws ActivityNotFoundException when no
        // activity resolves the intent, as for mailto below. The call must still return true and
        // start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@market.example"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anyOtherReplyLeavesListEmpty() throws Exception {
        // A non-zero result, unparsable text, an HTTP 500 and no server at all should each leave
        // the list empty.
        MockResponse[] replies = {
                reply("{\"result\":\"1\",\"data\":[\"market.example\"]}"),
                reply("not json"),
                reply("{\"result\":\"0\",\"data\":[\"market.example\"]}").setResponseCode(500),
                null};
        for (MockResponse reply : replies) {
            WebViewClient client = start(reply);
            // With an empty list even a listed host is blocked and tel: starts nothing, so the
            // start page stays last loaded.
            assertTrue(client.shouldOverrideUrlLoading(webView, "http://market.example/a"));
            assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
            assertEquals("http://market.example", shadowOf(webView).getLastLoadedUrl());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void sslErrorCancelsLoad() throws Exception {
        final boolean[] cancelled = {false};
        // The SslError is null because the test checks only whether the handler's cancel is
        // called.
        start(null).onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }
}
