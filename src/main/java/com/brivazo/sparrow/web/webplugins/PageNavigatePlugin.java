/*
 * Lets the page control the native screen stack. popWindow finishes the current activity on the UI
 * thread. pushWindow passes a URI string to Sparrow2Uri.toUriAct, and popToRoot routes a fixed URI
 * the same way. Each recognised action reports handled without sending any result through the
 * callback.
 */
package com.brivazo.sparrow.web.webplugins;

import android.content.Intent;

import com.brivazo.sparrow.util.Sparrow2Uri;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 页面操作
 */
public class PageNavigatePlugin extends MGBasePlugin {

    /**
     * 标题
     */
    public final static String KEY_TITLE = "title";
    /**
     * 右侧标题
     */
    public final static String KEY_RIGHT_TITLE = "right_title";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean handled = false;
        // Unlike the other plugins, a finishing activity returns false here, so Cordova reports
        // the action as invalid.
        if (cordova.getActivity().isFinishing()) {
            return handled;
        }
        Intent intent = new Intent();
        if (action.equals("popWindow")) {
            //返回
            handled = popWindow(args, intent);
        } else if (action.equals("pushWindow")) {
            //在当前窗口进入某个页面
            handled = pushWindow(args);
        } else if (action.equals("popToRoot")) {
            //返回root
            handled = popToRoot();
        }

        return handled;
    }

    /**
     * 返回
     */
    protected boolean popWindow(final JSONArray args, Intent intent) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Type 0, type 1, no argument, or an argument that is not an integer all
                    // finish the activity. Any other integer, such as 2, leaves the page open.
                    if (args.length() > 0) {
                        int type = args.getInt(0);
                        switch (type) {
                            case 0 :
                                cordova.getActivity().finish();
                                break;
                            case 1 :
                                cordova.getActivity().finish();
                                break;
                        }
                    }else {
                        cordova.getActivity().finish();
                    }
                } catch (JSONException e) {
                    cordova.getActivity().finish();
                }
            }
        });
        // Returns true at once, before the queued runnable has run.
        return true;
    }
    /**
     * 在当前窗口进入某个页面
     */
    protected boolean pushWindow(JSONArray args) {
        // An empty argument list, or a first element that cannot be read as a string, is ignored
        // but still counted as handled.
        if (args.length() > 0) {
            try {
                Sparrow2Uri.toUriAct(cordova.getActivity(), args.getString(0));
            } catch (JSONException e) {
            }
        }
        return true;
    }

    protected boolean popToRoot() {
        // The fixed URI goes through the same router as pushWindow, rather than closing activities
        // directly.
        Sparrow2Uri.toUriAct(cordova.getActivity(), "mgj://index");
        return true;
    }
}
