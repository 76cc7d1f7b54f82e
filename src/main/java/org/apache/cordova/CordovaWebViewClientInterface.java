/*
 * Declares the default page-load, error and request-interception handlers; AndroidWebViewClient
 * implements them and calls them when no CordovaWebViewClient delegate is set.
 */
package org.apache.cordova;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

public interface CordovaWebViewClientInterface {

    boolean shouldOverrideUrlLoadingInternal(CordovaWebView view, String url);

    void onPageStartedInternal(CordovaWebView view, String url, Bitmap favicon);

    WebResourceResponse shouldInterceptRequestInternal(CordovaWebView view, String url);

    void onPageFinishedInternal(CordovaWebView view, String url);

    void onReceivedErrorInternal(CordovaWebView view, int errorCode, String description, String failingUrl);

}
