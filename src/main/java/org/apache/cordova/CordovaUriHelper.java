package org.apache.cordova;

import android.content.Intent;
import android.net.Uri;

/**
 * Decides where a link tapped in the page goes.
 */
public class CordovaUriHelper {
    private final CordovaInterface cordova;
    private final CordovaWebView appView;

    CordovaUriHelper(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.appView = webView;
    }

    /**
     * Plugins get the link first. Whitelisted http(s) and file URLs then stay in the web view
     * (false); any other goes to the system as a VIEW intent.
     */
    public boolean shouldOverrideUrlLoading(String url) {
        if (appView.getPluginManager().onOverrideUrlLoading(url)) {
            return true;
        }
        if ((url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:"))
                && Config.isUrlWhiteListed(url)) {
            return false;
        }
        cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
