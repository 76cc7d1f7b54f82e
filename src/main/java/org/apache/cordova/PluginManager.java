package org.apache.cordova;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The plugins of one web view, created from the <feature> entries of res/xml/config.xml.
 */
public class PluginManager {
    private static final String TAG = "PluginManager";

    final CordovaInterface cordova;
    private final CordovaWebView webView;

    /**
     * Plugins by service name, in the order of config.xml.
     */
    final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();

    /**
     * Each plugin is created and initialized here; one whose class can't be made is left out.
     */
    public PluginManager(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
        for (Map.Entry<String, String> entry : Config.getPluginEntries().entrySet()) {
            try {
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.getValue()).newInstance();
                plugin.initialize(cordova, webView);
                plugins.put(entry.getKey(), plugin);
            } catch (Exception e) {
                LOG.d(TAG, "Cannot create plugin %s: %s", entry.getKey(), e);
            }
        }
    }

    /**
     * Runs a page call. An unknown service or action, or arguments that are no JSON array, answer
     * the page with an error.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.UNKNOWN_SERVICE,
                    "Unknown service: " + service));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
                        "Unknown action: " + action));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }

    /**
     * Hands a message to every plugin. "exit" then closes the screen.
     */
    public void postMessage(String id, Object data) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onMessage(id, data);
        }
        if ("exit".equals(id)) {
            cordova.getActivity().finish();
        }
    }

    /**
     * Returns true when a plugin takes the link.
     */
    public boolean onOverrideUrlLoading(String url) {
        for (CordovaPlugin plugin : plugins.values()) {
            if (plugin.onOverrideUrlLoading(url)) {
                return true;
            }
        }
        return false;
    }
}
