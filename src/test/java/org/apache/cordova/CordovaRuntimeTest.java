/*
 * Robolectric tests that open the web screen on a sale page and check the Cordova layer beneath
 * it: the cookie and config-file helpers, the WebView client's auth tokens, SSL answers and
 * blank-page exit, lifecycle forwarding to plugins, the URL whitelist, the bridge's error answers
 * and the page-load timeout. Before each test, openWebScreen seeds the server whitelist and builds
 * a fully set-up activity. The tests then reach the WebView through Robolectric shadows. A bridge
 * answer is read back as the last javascript: URL the view loaded, once the main looper has run
 * its queued work.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.brivazo.sparrow.data.InitData;
import com.brivazo.sparrow.manager.ConfigManager;
import com.brivazo.sparrow.web.MGWebViewActivity;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Cordova fork under the web screen: its lifecycle, the bridge's rules and the given parts.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaRuntimeTest {
    private static final String PAGE = "http://m.shop.example/sale";

    /**
     * Shared by the tests that need a Context; the config parser writes and reads its file in this
     * application's private files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MGWebViewActivity> controller;
    private AndroidWebView view;

    @Before
    public void openWebScreen() {
        // Gives the whitelist a server entry, partner.example with a trailing wildcard, on top of
        // whatever config.xml lists; whitelistJoinsConfigXmlAndServerListWithWildcards and
        // linksOutsideTheWhitelistGoToTheSystem depend on it.
        ConfigManager.getInstance().refresh(new Gson().fromJson(
                "{\"whiteList\":[\"http://partner.example/*\"]}", InitData.Result.class));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sparrow://web?url=" + Uri.encode(PAGE)));
        // setup() runs create, start and resume, so the web view already exists and has been
        // handed the page from the url query parameter.
        controller = Robolectric.buildActivity(MGWebViewActivity.class, intent).setup();
        // The tests expect the activity's WebView to be the first child of its root view group and
        // to be an AndroidWebView.
        view = (AndroidWebView) controller.get().getRootViewGroup().getChildAt(0);
    }

    private String lastUrl() {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Gives [callbackId, isOk, status, message] of the answer the page gets. */
    private JSONArray exec(String service, String action, String args) throws Exception {
        ((PageBridge) shadowOf(view).getJavascriptInterface("cordovaBridge")).exec(service, action, "c1", args);
        // The answer is posted to the main looper, so it reaches the view only after the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        String prefix = "javascript:cordova.callbackFromNative(";
        assertTrue(lastUrl(), lastUrl().startsWith(prefix));
        // Drops the prefix and the closing parenthesis, then wraps the call's arguments in
        // brackets so they parse as one JSON array.
        return new JSONArray("[" + lastUrl().substring(prefix.length(), lastUrl().length() - 1) + "]");
    }

    @Test
    public void cookieManagerConfigParserStatistics() throws Exception {
        CordovaCookieManager cookies = new CordovaCookieManager(app);
        // Cookies start out refused until setAcceptCookie(true) is called.
        assertFalse(cookies.getAcceptCookie());
        cookies.setAcceptCookie(true);
        assertTrue(cookies.getAcceptCookie());
        cookies.setCookie(PAGE, "a=1");
        cookies.setCookie(PAGE, "a=1");
        cookies.setCookie("http://other.example/", "b=2");
        CookieManager.getInstance().setCookie(PAGE, "a=1");
        // Setting the same cookie twice for PAGE leaves one entry, and neither the other host's
        // cookie nor the one set straight through CookieManager appears here.
        assertEquals(1, cookies.getCookies().size());
        assertEquals("a=1", cookies.getCookies().get(PAGE));

        // isReady is false while ThousandSunnyConfig.json does not exist yet.
        assertFalse(new ThousandSunnyConfigParser(app).isReady());
        FileOutputStream out = app.openFileOutput("ThousandSunnyConfig.json", Context.MODE_PRIVATE);
        out.write("{\"name\":\"sunny\",\"on\":true,\"size\":3}".getBytes("UTF-8"));
        out.close();
        ThousandSunnyConfigParser parser = new ThousandSunnyConfigParser(app);
        assertTrue(parser.isReady());
        assertEquals("sunny", parser.getString("name"));
        assertTrue(parser.getBoolean("on"));
        assertEquals(3, parser.getInt("size"));
        // A key that is not in the file gives null, not an exception.
        assertNull(parser.getString("missing"));

        // An array, because the anonymous listener can only write to a final local.
        final long[] times = new long[2];
        ThousandSunnyStatistics.setStatisticsListener(new ThousandSunnyStatistics.StatisticsListener() {
            @Override
            public void didFirstLoaded(long downloadTime, long decompressTime) {
                times[0] = downloadTime;
                times[1] = decompressTime;
            }
        });
        ThousandSunnyStatistics.collectPrepareTime(12, 34);
        // Unsetting the listener does not clear the values it already recorded.
        ThousandSunnyStatistics.setStatisticsListener(null);
        assertEquals(12, times[0]);
        assertEquals(34, times[1]);
    }

    @Test
    public void webViewClientAuthTokensSslErrorsAndBlankExit() throws Exception {
        AndroidWebViewClient client = (AndroidWebViewClient) shadowOf(view).getWebViewClient();
        AuthenticationToken exact = new AuthenticationToken("u", "p");
        AuthenticationToken fallback = new AuthenticationToken("any", "x");
        // A token set for a host and realm is not returned for another host until a fallback is
        // set.
        client.setAuthenticationToken(exact, "shop", "realm");
        assertNull(client.getAuthenticationToken("other", "realm"));
        // Null host and realm store a fallback; an exact host and realm match still wins over it,
        // as the next two assertions show.
        client.setAuthenticationToken(fallback, null, null);
        assertSame(exact, client.getAuthenticationToken("shop", "realm"));
        assertSame(fallback, client.getAuthenticationToken("other", "realm"));
        // removeAuthenticationToken returns the token it removed.
        assertSame(exact, client.removeAuthenticationToken("shop", "realm"));
        client.clearAuthenticationTokens();
        assertNull(client.getAuthenticationToken("", ""));

        final List<String> answers = new ArrayList<String>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // Clearing FLAG_DEBUGGABLE makes the client cancel the SSL error, and setting it makes the
        // client proceed; hence the expected order is cancel, then proceed.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        client.onReceivedSslError(view, handler, null);
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        client.onReceivedSslError(view, handler, null);
        assertEquals("[cancel, proceed]", answers.toString());

        // Starting about:blank alone does not close the screen; only finishing it does.
        client.onPageStarted(view, "about:blank", null);
        assertFalse(controller.get().isFinishing());
        client.onPageFinished(view, "about:blank");
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void lifecycleReachesWebViewAndPlugins() {
        final List<String> heard = new ArrayList<String>();
        CordovaPlugin recorder = new CordovaPlugin() {
            @Override
            public void onMessage(String id, Object data) {
                heard.add(id);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                heard.add("result " + requestCode + " " + resultCode + " " + intent.getAction());
            }
        };
        PluginManager plugins = view.getPluginManager();
        // initialize must come before the plugin is added, so that recorder.cordova is set when
        // startActivityForResult is called below.
        recorder.initialize(plugins.cordova, view);
        plugins.plugins.put("Recorder", recorder);
        MGWebViewActivity activity = controller.get();

        controller.pause();
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(view).wasOnResumeCalled());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sparrow://web?url=" + Uri.encode(PAGE + "/2"))));
        assertEquals(PAGE + "/2", lastUrl());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // RoboMenuItem with no id, so the test checks that the call reaches the plugins and not
        // what the item does.
        activity.onOptionsItemSelected(new RoboMenuItem());
        controller.saveInstanceState(new Bundle());

        Intent pick = new Intent("pick");
        recorder.cordova.startActivityForResult(recorder, pick, 7);
        // Delivering the result through the activity routes it to the plugin that started the
        // request, with RESULT_OK as -1 in the expected string.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent("picked"));

        controller.pause().stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        // The second onPause comes from controller.pause(); stop adds nothing to the list, and
        // destroy adds onDestroy.
        assertEquals("[onPause, onResume, onNewIntent, onCreateOptionsMenu, onPrepareOptionsMenu, "
                + "onOptionsItemSelected, onSaveInstanceState, result 7 -1 picked, onPause, onDestroy]",
                heard.toString());
    }

    @Test
    public void whitelistJoinsConfigXmlAndServerListWithWildcards() {
        assertTrue(Config.isUrlWhiteListed("http://m.shop.example/a?b=c"));
        assertTrue(Config.isUrlWhiteListed("https://www.shop.example/"));
        assertTrue(Config.isUrlWhiteListed("http://partner.example/deal"));
        // A host with no path does not match, even though the same host with a path does.
        assertFalse(Config.isUrlWhiteListed("http://m.shop.example"));
        assertFalse(Config.isUrlWhiteListed("https://shop.example.evil.example/"));
        assertFalse(Config.isUrlWhiteListed("ftp://m.shop.example/a"));
        // A * in the host matches host characters only.
        assertTrue(Config.isUrlWhiteListed("https://a.b.shop.example/x"));
        // A whitelisted address in the query of an unlisted URL does not make it listed, and
        // neither does one after the question mark at 209.
        assertFalse(Config.isUrlWhiteListed("http://click.tracker.example/r?to=https://m.shop.example/sale"));
        assertFalse(Config.isUrlWhiteListed("http://evil.example/?.shop.example/"));
    }

    @Test
    public void linksOutsideTheWhitelistGoToTheSystem() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // false lets the WebView load the whitelisted page; true at 216 means the link was sent to
        // the system as an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://partner.example/deal"));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://news.example/story"));
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://news.example/story", outside.getDataString());
    }

    @Test
    public void unknownServiceActionAndBadArgumentsAnswerErrors() throws Exception {
        JSONArray answer = exec("No%41", "x", "[]");
        // The unknown service name is echoed into the JavaScript with its percent sign escaped, so
        // the string stays as sent.
        assertTrue(lastUrl().contains("No\\u002541"));
        assertEquals("c1", answer.getString(0));
        assertFalse(answer.getBoolean(1));
        assertEquals(PluginResult.Status.UNKNOWN_SERVICE.ordinal(), answer.getInt(2));
        assertEquals("Unknown service: No%41", answer.getString(3));

        answer = exec("Device", "fly", "[]");
        assertFalse(answer.getBoolean(1));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), answer.getInt(2));

        // Arguments that do not parse as JSON answer with JSON_EXCEPTION instead of reaching the
        // plugin.
        answer = exec("Device", "getDeviceInfo", "[{");
        assertFalse(answer.getBoolean(1));
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), answer.getInt(2));
    }

    @Test
    public void answersForAReplacedPageAreDropped() {
        ((PageBridge) shadowOf(view).getJavascriptInterface("cordovaBridge")).exec("Device", "getDeviceInfo", "c2", "[]");
        // A new page starts before the looper runs the queued answer, so the answer is dropped and
        // the last URL stays the first page.
        shadowOf(view).getWebViewClient().onPageStarted(view, PAGE + "/next", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, lastUrl());
    }

    @Test
    public void aPageThatNeverLoadsTimesOutAsAnError() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, PAGE, null);
        // A page that finishes loads no error data even after the wait.
        client.onPageFinished(view, PAGE);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertNull(shadowOf(view).getLastLoadData());

        // This page never gets onPageFinished, so the wait runs out and counts as an error.
        view.loadUrl(PAGE + "/slow");
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // The web screen answers the first error by loading a blank page and the failed one again.
        assertEquals("  ", shadowOf(view).getLastLoadData().data);
        assertEquals(PAGE + "/slow", lastUrl());
    }
}
