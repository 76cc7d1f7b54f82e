/*
 * Passes each page callback of the web view straight to a CordovaWebViewClientInterface and
 * returns its result unchanged. A subclass changes one behaviour by overriding that method, and it
 * can still reach the default handling through super.
 */
package org.apache.cordova;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

/**
 * Page callbacks an app can override. Each one by default does what the view does without a
 * client, through the interface given by setCordovaWebViewClientInterface.
 */
public class CordovaWebViewClient {
    /**
     * Must be set before the first callback arrives, because every method dereferences it with no
     * null check.
     */
    private CordovaWebViewClientInterface clientInterface;

    public void setCordovaWebViewClientInterface(CordovaWebViewClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    public boolean shouldOverrideUrlLoading(CordovaWebView view, String url) {
        return clientInterface.shouldOverrideUrlLoadingInternal(view, url);
    }

    public void onPageStarted(CordovaWebView view, String url, Bitmap favicon) {
        clientInterface.onPageStartedInternal(view, url, favicon);
    }

    public void onPageFinished(CordovaWebView view, String url) {
        clientInterface.onPageFinishedInternal(view, url);
    }

    public void onReceivedError(CordovaWebView view, int errorCode, String description, String failingUrl) {
        clientInterface.onReceivedErrorInternal(view, errorCode, description, failingUrl);
    }

    public WebResourceResponse shouldInterceptRequest(CordovaWebView view, String url) {
        return clientInterface.shouldInterceptRequestInternal(view, url);
    }
}
