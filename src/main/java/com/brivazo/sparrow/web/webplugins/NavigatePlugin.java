/*
 * Intercepts URLs the web view is about to load. Any URL whose scheme is neither http nor https
 * goes to Sparrow2Uri.toUriAct for in-app routing. It is then reported as handled, so the web view
 * does not load it.
 */
package com.brivazo.sparrow.web.webplugins;

import android.net.Uri;

import com.brivazo.sparrow.util.Sparrow2Uri;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * 页面跳转
 */
public class NavigatePlugin extends MGBasePlugin {
    private static final String TAG ="NavigatePlugin";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean onOverrideUrlLoading(String url) {
        boolean handled = false;

        try {
            Uri oriUri = Uri.parse(url);
            // The query is split into name/value pairs before the scheme check. A parse failure
            // lands in the catch and leaves handled false.
            List<NameValuePair> lnv = URLEncodedUtils.parse(
                    new URI(oriUri.getScheme(), oriUri.getSchemeSpecificPart(), oriUri.getFragment()), "utf-8");
            HashMap<String, String> hmPairs = new HashMap<String, String>();
            for (NameValuePair nv : lnv) {
                hmPairs.put(nv.getName(), nv.getValue());
            }

            // A URL without a scheme gives null here. The equals call below then throws, and the
            // catch returns false, so the web view loads the URL itself.
            String scheme = oriUri.getScheme();
            String host = oriUri.getHost();

            // 非 http/https 的链接交给应用内路由处理
            if (!scheme.equals("http") && !scheme.equals("https")) {
                Sparrow2Uri.toUriAct(cordova.getActivity(), url);
                handled = true;
            }
        } catch (Exception ex) {
        }

        return handled;
    }
}
