/*
 * Serves two page calls. getDeviceInfo builds a fresh DeviceInfo, turns it into JSON text and
 * returns that as an OK string result. signParams parses its first argument as a string-to-string
 * map and passes it to the BaseApi singleton's generateSignParamsForWebRequest. It then returns
 * the map that comes back, as JSON text.
 */
package com.brivazo.sparrow.web.webplugins;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivazo.sparrow.api.base.BaseApi;

import java.lang.reflect.Type;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DevicePlugin extends MGBasePlugin {
    private static final String TAG ="DeviceInfoPlugin";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // When the activity is finishing, the call reports handled and sends nothing.
        if (cordova.getActivity().isFinishing()) {
            return true;
        }

        if (action.equals("getDeviceInfo")) {
            DeviceInfo deviceInfo = new DeviceInfo();
            Gson gson = new Gson();
            // The result carries the JSON as a plain string, so the page gets text and must parse
            // it itself.
            String json = gson.toJson(deviceInfo, DeviceInfo.class);
            PluginResult result = new PluginResult(PluginResult.Status.OK, json);

            if (result == null){
                return false;
            }

            try {
                sendCallbackContextResult(callbackContext, result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }else if (action.equals("signParams")){
            // Without arguments, false is returned and Cordova reports the action as invalid.
            if (args.length() <= 0){
                return false;
            }
            try {
                Gson gson = new Gson();
                Type stringStringMap = new TypeToken<Map<String, String>>(){}.getType();
                // toString on the first element gives JSON text whether the page passed an object
                // or a JSON string. Any parse or signing exception is printed, and the method ends
                // by returning false.
                Map<String,String> unSignParams =  gson.fromJson(args.get(0).toString(),stringStringMap);
                unSignParams = BaseApi.getInstance().generateSignParamsForWebRequest(unSignParams);

                sendCallbackContextSuccess(callbackContext, gson.toJson(unSignParams));
                return true;
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return false;
        }

        return false;
    }
}
