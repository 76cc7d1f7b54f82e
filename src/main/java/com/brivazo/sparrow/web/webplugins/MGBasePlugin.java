/*
 * Base class for these plugins. Its helpers wrap a payload in an OK or ERROR PluginResult and send
 * it through a CallbackContext. Every overload ends in sendCallbackContextResult, which holds the
 * null checks and the exception handling, so subclasses can answer with one call and no try block.
 */
package com.brivazo.sparrow.web.webplugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * baseplugin
 */
public class MGBasePlugin extends CordovaPlugin {
    private static final String TAG = "MGBasePlugin";

    /**
     * Returns true whenever both arguments are non-null, even if sendPluginResult threw, because
     * the flag is set after the catch. With a null context or result, nothing is sent and false is
     * returned.
     */
    protected boolean sendCallbackContextResult(CallbackContext callbackContext, PluginResult result) {
        boolean isSent = false;
        if (callbackContext != null && result != null) {
            try {
                callbackContext.sendPluginResult(result);
            } catch (Exception ex) {

                ex.printStackTrace();
            }
            isSent = true;
        }
        return isSent;
    }

    protected boolean sendCallbackContextSuccess(CallbackContext callbackContext) {
        // An OK result with no payload, for calls that only need to signal completion.
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.OK));
    }

    protected boolean sendCallbackContextSuccess(CallbackContext callbackContext, int message) {
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.OK, message));
    }

    protected boolean sendCallbackContextSuccess(CallbackContext callbackContext, String message) {
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.OK, message));
    }

    protected boolean sendCallbackContextSuccess(CallbackContext callbackContext, JSONArray message) {
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.OK, message));
    }

    /**
     * A byte[] payload goes out as a binary result, which reaches the page as an ArrayBuffer.
     */
    protected boolean sendCallbackContextSuccess(CallbackContext callbackContext, byte[] message) {
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.OK, message));
    }

    protected boolean sendCallbackContextSuccess(CallbackContext callbackContext, JSONObject message) {
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.OK, message));
    }

    /**
     * The error overloads mirror the success ones, except that none of them takes a JSONObject.
     */
    protected boolean sendCallbackContextError(CallbackContext callbackContext) {
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.ERROR));
    }

    protected boolean sendCallbackContextError(CallbackContext callbackContext, int message) {
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.ERROR, message));
    }

    protected boolean sendCallbackContextError(CallbackContext callbackContext, String message) {
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.ERROR, message));
    }

    protected boolean sendCallbackContextError(CallbackContext callbackContext, JSONArray message) {
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.ERROR, message));
    }

    protected boolean sendCallbackContextError(CallbackContext callbackContext, byte[] message) {
        return sendCallbackContextResult(callbackContext, new PluginResult(PluginResult.Status.ERROR, message));
    }
}
