package org.apache.cordova;

import org.json.JSONObject;

/**
 * Sends the result of one cordova.exec call back to the page.
 */
public class CallbackContext {
    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    /**
     * Calls cordova.callbackFromNative(callbackId, isOk, status, message) in the page.
     */
    public void sendPluginResult(PluginResult pluginResult) {
        String statement = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + (pluginResult.status == PluginResult.Status.OK) + "," + pluginResult.status.ordinal() + ","
                + pluginResult.message + ")";
        // The statement travels as a javascript: URL, whose %xx sequences the web view decodes. A %
        // can only stand inside a string literal here, where \u0025 keeps it.
        webView.sendJavascript(statement.replace("%", "\\u0025"));
    }
}
