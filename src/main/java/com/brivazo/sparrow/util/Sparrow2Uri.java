/*
 * Turns a link string into an ACTION_VIEW intent and starts it from the given activity, returning
 * whether that worked.
 */
package com.brivazo.sparrow.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.brivazo.sparrow.web.MGWebViewActivity;

import java.net.URLEncoder;
import java.util.HashMap;

public class Sparrow2Uri {

    public static final String KEY_PARAMS = "touri_key_params";

    public static boolean toUriAct(Activity activity, String originUri) {
        return toUriAct(activity, originUri, null);
    }

    public static boolean toUriAct(Activity activity, String originUri,
                                   HashMap<String, String> maps) {
        Uri uri = null;
        boolean isOk = true;
        try {
            if (!TextUtils.isEmpty(originUri)) {
                // Empty input skips all of this and returns false.
                originUri = originUri.trim();

                uri = Uri.parse(originUri);
                if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                    uri = Uri.parse(ConfigUtil.APP_SCHEME + "://web?url=" + URLEncoder.encode(originUri));
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The map, possibly null, travels with the intent under KEY_PARAMS.
                intent.putExtra(KEY_PARAMS, maps);
                activity.startActivity(intent);
            } else {
                isOk = false;
            }
        } catch (Exception e) {
            // Any failure, such as no activity handling the intent, returns false. When the caller
            // is MGWebViewActivity, it also calls download(true) first.
            if (activity instanceof MGWebViewActivity) {
                ((MGWebViewActivity) activity).download(true);
            }
            isOk = false;
        }
        return isOk;
    }
}
