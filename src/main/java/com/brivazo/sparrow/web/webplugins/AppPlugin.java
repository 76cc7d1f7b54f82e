/*
 * Answers the page's isInstalled call. The first argument is a JSON object of per-platform app
 * identifiers, which is parsed into AppInfo. Only its android value is passed to
 * ApkHelper.checkApkExist, and the boolean is sent back as an OK result.
 */
package com.brivazo.sparrow.web.webplugins;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.brivazo.sparrow.util.ApkHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * App 插件
 */
public class AppPlugin extends MGBasePlugin {

    /**
     * 各平台的应用标识
     */
    public class AppInfo {
        public String android;
        public String ios;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean handled = false;

        // When the activity is finishing, the call is reported as handled but no result is sent.
        if (cordova.getActivity().isFinishing()) {
            return true;
        }

        if (action.equals("isInstalled")){
            // With no arguments, handled stays false, so Cordova treats the action as invalid.
            if (args.length() > 0) {
                Gson gson = new Gson();
                String scheme = args.getString(0);
                // Gson returns null for empty input, and the null check below turns that into an
                // "Invalid key" error. Malformed JSON throws instead and leaves execute.
                AppInfo vDTO = gson.fromJson(scheme, AppInfo.class);
                if (vDTO != null && !TextUtils.isEmpty(vDTO.android)) {
                    boolean installed = ApkHelper.checkApkExist(cordova.getActivity(), vDTO.android);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, installed);
                    sendCallbackContextResult(callbackContext, result);
                } else {
                    sendCallbackContextError(callbackContext, "Invalid key");
                }
                handled = true;
            }
        }

        return handled;
    }
}
