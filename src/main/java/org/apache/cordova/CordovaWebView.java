package org.apache.cordova;

/**
 * The web view that shows Cordova pages.
 */
public interface CordovaWebView {

    /**
     * The client that gets the page callbacks first; it falls back to the view's own handling.
     */
    void setWebViewClient(CordovaWebViewClient client);

    void loadUrl(String url);

    boolean canGoBack();

    void clearHistory();

    PluginManager getPluginManager();

    /**
     * Runs a script in the page on the UI thread, after the current message.
     */
    void sendJavascript(String statement);

}
