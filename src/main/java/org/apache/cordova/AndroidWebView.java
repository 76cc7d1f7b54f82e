package org.apache.cordova;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebView of a Cordova screen, with its plugins and the page bridge.
 */
public class AndroidWebView extends WebView implements CordovaWebView {
    /**
     * How long a page may load before it counts as failed, in ms.
     */
    private static final int LOAD_TIMEOUT = 20000;

    /**
     * Goes up with each page that finishes or fails; a load that sees the same count after
     * LOAD_TIMEOUT has timed out.
     */
    int loadUrlTimeout = 0;

    private final Handler jsHandler = new Handler(Looper.getMainLooper());
    private AndroidWebViewClient viewClient;
    private PluginManager pluginManager;

    public AndroidWebView(Context context) {
        super(context);
    }

    /**
     * Sets the page client and the plugins, and opens the bridge to the page as cordovaBridge.
     */
    void init(AndroidWebViewClient client, PluginManager pluginManager) {
        this.viewClient = client;
        this.pluginManager = pluginManager;
        getSettings().setJavaScriptEnabled(true);
        super.setWebViewClient(client);
        addJavascriptInterface(new PageBridge(pluginManager), "cordovaBridge");
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void setWebViewClient(CordovaWebViewClient client) {
        viewClient.setCordovaWebViewClient(client);
    }

    /**
     * A page that neither finishes nor fails within LOAD_TIMEOUT is reported to the client as a
     * timeout error. Scripts (javascript: URLs) are not watched.
     */
    @Override
    public void loadUrl(final String url) {
        if (!url.startsWith("javascript:")) {
            final int load = loadUrlTimeout;
            postDelayed(new Runnable() {
                public void run() {
                    if (loadUrlTimeout == load) {
                        viewClient.onReceivedError(AndroidWebView.this, WebViewClient.ERROR_TIMEOUT,
                                "The page did not load in time.", url);
                    }
                }
            }, LOAD_TIMEOUT);
        }
        super.loadUrl(url);
    }

    @Override
    public void sendJavascript(final String statement) {
        jsHandler.post(new Runnable() {
            public void run() {
                loadUrl("javascript:" + statement);
            }
        });
    }

    /**
     * Also ends the watch of the current load and drops the scripts not yet sent.
     */
    @Override
    public void destroy() {
        loadUrlTimeout++;
        jsHandler.removeCallbacksAndMessages(null);
        super.destroy();
    }

    /**
     * A new page is starting: scripts not yet sent to the old one are dropped.
     */
    public void onPageReset() {
        jsHandler.removeCallbacksAndMessages(null);
    }
}
