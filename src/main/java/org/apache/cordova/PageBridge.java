package org.apache.cordova;

import android.webkit.JavascriptInterface;

/**
 * The object that the page's cordova.exec calls, as window.cordovaBridge. Calls arrive on the web
 * view's bridge thread.
 */
public class PageBridge {
    private final PluginManager pluginManager;

    PageBridge(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * arguments is the JSON array of the call's arguments.
     */
    @JavascriptInterface
    public void exec(String service, String action, String callbackId, String arguments) {
        pluginManager.exec(service, action, callbackId, arguments);
    }
}
