package com.brivazo.sparrow.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.app.SparrowInfo;
import com.brivazo.sparrow.data.InitData;
import com.brivazo.sparrow.manager.ConfigManager;
import com.brivazo.sparrow.manager.SPreferenceManager;
import com.brivazo.sparrow.util.ApkHelper;
import com.brivazo.sparrow.util.ConfigUtil;
import com.brivazo.sparrow.util.MGImageCacheUtils;
import com.google.gson.Gson;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.AndroidWebView;
import org.apache.cordova.PageBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The web screen as the app opens it (sparrow:// links), with the page calls its plugins answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MGWebViewActivityTest {
    private static final String PAGE = "http://m.shop.example/sale?p=1";
    /**
     * Another host whose query names the shop page; it must still count as outside the whitelist.
     */
    private static final String TRACKER = "http://click.tracker.example/r?to=https://m.shop.example/sale";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keys left out of the JSON stay at Gson's defaults in InitData.Result before
     * ConfigManager.refresh takes it.
     */
    private static void config(String json) {
        ConfigManager.getInstance().refresh(new Gson().fromJson(json, InitData.Result.class));
    }

    /**
     * setup() takes the activity through create, start and resume, so the first page has been
     * requested on return.
     */
    private static MGWebViewActivity open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return Robolectric.buildActivity(MGWebViewActivity.class, intent).setup().get();
    }

    private static MGWebViewActivity openPage(String url) {
        return open("sparrow://web?url=" + URLEncoder.encode(url));
    }

    private static AndroidWebView webView(MGWebViewActivity activity) {
        // The web view is the first child of the activity's root view group.
        return (AndroidWebView) activity.getRootViewGroup().getChildAt(0);
    }

    private static String lastUrl(MGWebViewActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static PageBridge bridge(MGWebViewActivity activity) {
        // The bridge object the activity registered on the web view under the name cordovaBridge.
        return (PageBridge) shadowOf(webView(activity)).getJavascriptInterface("cordovaBridge");
    }

    /** Calls cordova.exec as the page does; gives [callbackId, isOk, status, message]. */
    private static JSONArray exec(MGWebViewActivity activity, String service, String action, String args)
            throws Exception {
        // Always uses callback id cb7; idling lets the plugin post its answer, which arrives as a
        // javascript: load.
        bridge(activity).exec(service, action, "cb7", args);
        shadowOf(Looper.getMainLooper()).idle();
        String url = lastUrl(activity);
        String prefix = "javascript:cordova.callbackFromNative(";
        assertTrue(url, url.startsWith(prefix));
        // Drops the prefix and the closing parenthesis and wraps the argument list in brackets so
        // it parses as one JSON array.
        return new JSONArray("[" + url.substring(prefix.length(), url.length() - 1) + "]");
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void webLinkLoadsWhitelistedPageWithUserAgentProgressAndLanding() {
        config("{\"defaultPage\":\"http://m.shop.example/home\",\"landingPage\":\"http://img.shop.example/l.png\"}");
        // Caching a 7 by 5 bitmap under the landingPage url lets the overlay show it without
        // loading.
        MGImageCacheUtils.writeBitmap(app, "http://img.shop.example/l.png",
                Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        MGWebViewActivity activity = openPage(PAGE);

        assertEquals(PAGE, lastUrl(activity));
        // The user agent ends with /sparrow/, the source and the version code.
        assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(
                "/sparrow/" + SparrowInfo.getSource(app) + "/" + SparrowInfo.getVersionCode(app)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        ImageView landing = (ImageView) activity.findViewById(R.id.landing_bg);
        View overlay = (View) landing.getParent();
        assertEquals(View.VISIBLE, landing.getVisibility());
        assertEquals(7, ((BitmapDrawable) landing.getDrawable()).getBitmap().getWidth());

        // On the fake clock the overlay is still up at 2900 ms and gone by 3000 ms.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void pagesOutsideTheWhitelistFallBackToDefaultPages() {
        config("{\"defaultPage\":\"http://m.shop.example/home\"}");
        // A foreign host and the tracker url both fall back to defaultPage.
        assertEquals("http://m.shop.example/home", lastUrl(openPage("http://evil.example/")));
        assertEquals("http://m.shop.example/home", lastUrl(openPage(TRACKER)));

        config("{\"defaultPage\":\"\"}");
        MGWebViewActivity activity = open("sparrow://web");
        // With an empty defaultPage and no url at all, ConfigUtil.DEFAULT_PAGE loads.
        assertEquals(ConfigUtil.DEFAULT_PAGE, lastUrl(activity));
        // Without a landing page the overlay shows the landing drawable.
        ImageView landing = (ImageView) activity.findViewById(R.id.landing_bg);
        assertEquals(View.VISIBLE, landing.getVisibility());
        assertEquals(R.drawable.landing, shadowOf(landing.getDrawable()).getCreatedFromResId());
        // Nor without any saved config.
        SPreferenceManager.instance().setString(ConfigUtil.KEY_INIT_CONFIG, "");
        landing = (ImageView) open("sparrow://web").findViewById(R.id.landing_bg);
        assertEquals(R.drawable.landing, shadowOf(landing.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pushLinkOpensItsUrlAsWebLink() {
        config("{}");
        open("sparrow://push?id=9&url=" + URLEncoder.encode(PAGE));
        Intent web = nextStarted();
        assertEquals("sparrow://web?url=" + URLEncoder.encode(PAGE), web.getDataString());

        // Opening that intent loads the pushed page.
        MGWebViewActivity activity = Robolectric.buildActivity(MGWebViewActivity.class, web).setup().get();
        assertEquals(PAGE, lastUrl(activity));

        // Escapes in the pushed url stay as they are.
        String escaped = "https://m.shop.example/go?to=https%3A%2F%2Fm.shop.example%2Fsale%3Fa%3D1%26b%3D2&kw=50%25off";
        open("sparrow://push?id=10&url=" + URLEncoder.encode(escaped));
        // getQueryParameter undoes one level of encoding, so equality means the new web link
        // encoded the url exactly once.
        assertEquals(escaped, Uri.parse(nextStarted().getDataString()).getQueryParameter("url"));
    }

    @Test
    public void firstErrorReloadsNextShowsErrorViewTapReloads() {
        config("{}");
        MGWebViewActivity activity = openPage(PAGE);
        AndroidWebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int children = content.getChildCount();

        // First error: the failed url is reloaded and no view is added to the content.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "down", "http://m.shop.example/a");
        assertEquals("http://m.shop.example/a", lastUrl(activity));
        assertEquals(children, content.getChildCount());

        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "down", "http://m.shop.example/b");
        assertEquals("http://m.shop.example/a", lastUrl(activity));
        // Second error: no reload; a TextView with net_err_xd is added after the existing
        // children.
        TextView errorView = (TextView) content.getChildAt(children);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(app.getString(R.string.net_err_xd), errorView.getText().toString());

        // A tap hides it and loads the url of the error that showed it, here b.
        errorView.performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals("http://m.shop.example/b", lastUrl(activity));

        // A later error view reloads its own page.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "down", "http://m.shop.example/c");
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "down", "http://m.shop.example/c");
        // The view found earlier is tapped and loads c, the url of the latest error.
        errorView.performClick();
        assertEquals("http://m.shop.example/c", lastUrl(activity));
    }

    @Test
    public void finishedWhitelistedPageGetsBridgeAndProgressHides() throws Exception {
        config("{}");
        MGWebViewActivity activity = openPage(PAGE);
        AndroidWebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();

        client.onPageStarted(view, "http://evil.example/", null);
        client.onPageFinished(view, "http://evil.example/");
        client.onPageStarted(view, TRACKER, null);
        client.onPageFinished(view, TRACKER);
        // Finishing a page outside the whitelist injects nothing, so the last load is still PAGE.
        assertEquals(PAGE, lastUrl(activity));

        client.onPageStarted(view, PAGE, null);
        client.onPageFinished(view, PAGE);
        String url = lastUrl(activity);
        assertTrue(url.startsWith("javascript:"));
        // Skips the 6 characters of atob(' and cuts at the next quote to get the base64 text of
        // the injected script.
        String encoded = url.substring(url.indexOf("atob('") + 6);
        String script = new String(Base64.decode(encoded.substring(0, encoded.indexOf('\'')), Base64.DEFAULT));
        assertTrue(script.contains("callbackFromNative: function"));

        View progress = activity.findViewById(R.id.progress_bar);
        // The progress bar is still shown 1400 ms later and gone by 1500 ms.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, progress.getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void deviceInfo() throws Exception {
        config("{}");
        JSONArray answer = exec(openPage(PAGE), "Device", "getDeviceInfo", "[]");
        assertEquals("cb7", answer.getString(0));
        // Index 1 is the ok flag and index 3 the message, here a JSON string of device details.
        assertTrue(answer.getBoolean(1));
        JSONObject info = new JSONObject(answer.getString(3));
        assertEquals("android", info.getString("platform"));
        assertEquals(String.valueOf(SparrowInfo.getVersionCode(app)), info.getString("appVersion"));
        for (String key : new String[] {"version", "deviceID", "model", "networkType", "screenWidth",
                "screenHeight"}) {
            assertTrue(key, info.has(key));
        }
    }

    @Test
    public void signParams() throws Exception {
        config("{}");
        JSONArray answer = exec(openPage(PAGE), "Device", "signParams", "[{\"q\":\"shoes\"}]");
        assertTrue(answer.getBoolean(1));
        JSONObject signed = new JSONObject(answer.getString(3));
        assertEquals("shoes", signed.getString("q"));
        assertEquals("android", signed.getString("_atype"));
        assertTrue(signed.has("_t"));
        // The input params are kept, and _atype, _t and a 32-character _at are added.
        assertEquals(32, signed.getString("_at").length());
    }

    @Test
    public void isInstalled() throws Exception {
        config("{}");
        MGWebViewActivity activity = openPage(PAGE);
        // The app's own package reports as installed.
        JSONArray answer = exec(activity, "App", "isInstalled", "[{\"android\":\"com.brivazo.sparrow\"}]");
        assertTrue(answer.getBoolean(1));
        assertTrue(answer.getBoolean(3));
        assertFalse(exec(activity, "App", "isInstalled", "[{\"android\":\"no.such.app\"}]").getBoolean(3));

        answer = exec(activity, "App", "isInstalled", "[{\"android\":\"\"}]");
        // An empty package name gives an error answer with the message Invalid key.
        assertFalse(answer.getBoolean(1));
        assertEquals("Invalid key", answer.getString(3));
    }

    @Test
    public void registeredNotificationReachesPageAsDocumentEvent() throws Exception {
        config("{}");
        MGWebViewActivity activity = openPage(PAGE);
        assertTrue(exec(activity, "GlobalNotification", "registerNotification", "[\"cartChanged\"]")
                .getBoolean(1));

        bridge(activity).exec("GlobalNotification", "sendNotification", "cb8", "[\"cartChanged\",{\"n\":2}]");
        // After registration, sendNotification for that name loads a fireDocumentEvent call with
        // the name and the JSON data.
        assertEquals("javascript:cordova.fireDocumentEvent('cartChanged',{\"n\":2})", lastUrl(activity));
    }

    @Test
    public void pageNavigate() throws Exception {
        config("{}");
        MGWebViewActivity activity = openPage(PAGE);
        bridge(activity).exec("PageNavigate", "popToRoot", "cb1", "[]");
        assertEquals("mgj://index", nextStarted().getDataString());
        bridge(activity).exec("PageNavigate", "pushWindow", "cb2", "[\"mgj://detail?iid=3\"]");
        assertEquals("mgj://detail?iid=3", nextStarted().getDataString());
        assertFalse(activity.isFinishing());
        bridge(activity).exec("PageNavigate", "popWindow", "cb3", "[]");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherSchemeLinkGoesToAppRouting() {
        config("{}");
        MGWebViewActivity activity = openPage(PAGE);
        AndroidWebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A non-http link is taken over and sent out as a VIEW intent, while an http link stays in
        // the web view.
        assertTrue(client.shouldOverrideUrlLoading(view, "mgj://detail?iid=5"));
        Intent routed = nextStarted();
        assertEquals(Intent.ACTION_VIEW, routed.getAction());
        assertEquals("mgj://detail?iid=5", routed.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(view, "http://m.shop.example/next"));
    }

    @Test
    public void updateDialogDownloadsTheApk() {
        config("{\"update\":{\"needUpdate\":true,\"versionCode\":99,\"url\":\"http://dl.shop.example/s.apk\","
                + "\"info\":{\"title\":\"New\",\"msg\":\"Update now\",\"leftBtn\":\"Later\",\"rightBtn\":\"Get\"}}}");
        openPage(PAGE);
        // The update section makes the opened page show a dialog with the info texts as title,
        // message and buttons.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New", shadowOf(dialog).getTitle().toString());
        assertEquals("Update now", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The positive button enqueues one download and toasts the downloading string.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(app.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promotedAppsDownloadOnWifiAndDownloadedOneOffersInstall() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, under which the promoted apps are downloaded.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        config("{\"apkDownload\":["
                + "{\"appName\":\"Shoes\",\"pkgName\":\"example.shoes\",\"versionCode\":3,\"url\":\"http://dl.shop.example/a.apk\"},"
                + "{\"appName\":\"Bags\",\"pkgName\":\"example.bags\",\"versionCode\":2,\"url\":\"http://dl.shop.example/b.apk\","
                + "\"info\":{\"title\":\"Bags ready\"}}]}");
        InitData.AppInfo bags = ConfigManager.getInstance().getApkDownload().get(1);
        // Creating the file at Bags' APK path makes Bags count as already downloaded.
        File apk = new File(ApkHelper.getApkPath(bags));
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());

        openPage(PAGE);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // One download is requested, and Bags, already on disk, gets the install dialog titled
        // from its info.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bags ready", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = nextStarted();
        // The positive button starts an install intent with the APK MIME type for that file.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
    }
}
