package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A service that pages call through cordova.exec. PluginManager creates one of each that
 * res/xml/config.xml names.
 */
public class CordovaPlugin {
    protected CordovaInterface cordova;
    protected CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Runs an action of the page. Returns false when the action is unknown; the page then gets an
     * error.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /**
     * Returns true to take a link away from the web view.
     */
    public boolean onOverrideUrlLoading(String url) {
        return false;
    }

    /**
     * A message of the screen: page events ("onPageStarted", "onPageFinished", "onReceivedError",
     * "exit") and lifecycle events ("onPause", "onResume", "onNewIntent", "onDestroy", ...).
     */
    public void onMessage(String id, Object data) {
    }

    /**
     * The result of an activity that this plugin started through cordova.startActivityForResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
