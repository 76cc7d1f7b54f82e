package org.apache.cordova;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the WebViewClient that implements callbacks for our web view.
 * The kind of callbacks that happen here are regarding the rendering of the
 * content of the web page.
 */
public class AndroidWebViewClient extends WebViewClient implements CordovaWebViewClientInterface {
    private static final String TAG = "AndroidWebViewClient";
    private boolean doClearHistory = false;
    protected final CordovaInterface cordova;
    protected final AndroidWebView appView;
    protected final CordovaUriHelper helper;
    boolean isCurrentlyLoading;

    private Hashtable<String, AuthenticationToken> authenticationTokens = new Hashtable<String, AuthenticationToken>();

    private CordovaWebViewClient mCordovaWebViewClient = null;

    public AndroidWebViewClient(CordovaInterface cordova, AndroidWebView view) {
        this.cordova = cordova;
        this.appView = view;
        this.helper = new CordovaUriHelper(cordova, view);
    }

    /**
     * The client is given this object first so that it can call back into the *Internal methods. A
     * later call replaces the earlier client.
     */
    public void setCordovaWebViewClient(CordovaWebViewClient client) {
        client.setCordovaWebViewClientInterface(this);
        this.mCordovaWebViewClient = client;
    }

    /**
     * Give the host application a chance to take over the control when a new url
     * is about to be loaded in the current WebView.
     *
     * @param view          The WebView that is initiating the callback.
     * @param url           The url to be loaded.
     * @return              true to override, false for default behavior
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A registered CordovaWebViewClient gets the first say. If it returns false, or none is
        // set, the internal helper still decides, so either one can claim the URL. The casts
        // require the WebView to also implement CordovaWebView.
        return (mCordovaWebViewClient != null
                && mCordovaWebViewClient.shouldOverrideUrlLoading((CordovaWebView) view, url))
                || shouldOverrideUrlLoadingInternal((CordovaWebView) view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoadingInternal(CordovaWebView view, String url) {
        LOG.d(TAG, "shouldOverrideUrlLoading");
        return helper.shouldOverrideUrlLoading(url);
    }

    /**
     * On received http auth request.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        AuthenticationToken token = getAuthenticationToken(host, realm);
        if (token != null) {
            handler.proceed(token.getUserName(), token.getPassword());
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    /**
     * Notify the host application that a page has started loading.
     *
     * @param view          The WebView that initiated the callback.
     * @param url           The url of the page.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Unlike URL loading, a registered client fully replaces the default here. It must call
        // onPageStartedInternal itself, or the loading flag, page reset and plugin message never
        // happen.
        if (mCordovaWebViewClient != null) {
            mCordovaWebViewClient.onPageStarted((CordovaWebView) view, url, favicon);
        } else {
            onPageStartedInternal((CordovaWebView) view, url, favicon);
        }
    }

    @Override
    public void onPageStartedInternal(CordovaWebView view, String url, Bitmap favicon) {
        super.onPageStarted((WebView) view, url, favicon);
        // This is set before a finish or error can be handled. Both of those methods do nothing
        // while it is false.
        isCurrentlyLoading = true;
        LOG.d(TAG, "onPageStarted(" + url + ")");

        appView.onPageReset();

        // Broadcast message that page has started loading.
        appView.getPluginManager().postMessage("onPageStarted", url);
    }

    /**
     * Notify the host application that a page has finished loading.
     *
     * @param view          The WebView that initiated the callback.
     * @param url           The url of the page.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (mCordovaWebViewClient != null) {
            mCordovaWebViewClient.onPageFinished((CordovaWebView) view, url);
        } else {
            onPageFinishedInternal((CordovaWebView) view, url);
        }
    }

    @Override
    public void onPageFinishedInternal(CordovaWebView view, String url) {
        super.onPageFinished((WebView) view, url);

        // Ignore excessive calls.
        if (isCurrentlyLoading) {
            // Clearing the flag first makes a second finish for the same load a no-op, including a
            // second spinner thread and a second exit message.
            isCurrentlyLoading = false;
            LOG.d(TAG, "onPageFinished(" + url + ")");

            // Clear history if requested
            if (this.doClearHistory) {
                // The history request is consumed once and is acted on only when a load finishes.
                view.clearHistory();
                this.doClearHistory = false;
            }

            // Clear timeout flag
            appView.loadUrlTimeout++;

            // Broadcast message that page has loaded.
            appView.getPluginManager().postMessage("onPageFinished", url);

            // Stop the spinner after 2 seconds if the view is still invisible.
            if (appView.getVisibility() == View.INVISIBLE) {
                // The 2000 ms wait runs off the UI thread so rendering is not blocked. Only the
                // plugin message is posted back to the UI thread. An interrupt during the wait
                // drops the stop message.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    appView.getPluginManager().postMessage("spinner", "stop");
                                }
                            });
                        } catch (InterruptedException e) {
                        }
                    }
                });
                t.start();
            }

            // Shutdown if blank loaded
            if (url.equals("about:blank")) {
                // Loading about:blank is treated as a request to shut down, sent to plugins as
                // "exit".
                appView.getPluginManager().postMessage("exit", null);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mCordovaWebViewClient != null) {
            mCordovaWebViewClient.onReceivedError((CordovaWebView) view, errorCode, description, failingUrl);
        } else {
            onReceivedErrorInternal((CordovaWebView) view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedErrorInternal(CordovaWebView view, int errorCode, String description, String failingUrl) {
        // Ignore excessive calls.
        if (isCurrentlyLoading) {

            LOG.d(TAG, "CordovaWebViewClient.onReceivedError: Error code=%s Description=%s URL=%s", errorCode, description, failingUrl);

            // Clear timeout flag
            appView.loadUrlTimeout++;

            // Handle error
            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                // An unsupported scheme goes back when history allows and returns without posting
                // an error. Otherwise the default handler runs and the error is still posted
                // below.
                if (view.canGoBack()) {
                    ((WebView) view).goBack();
                    return;
                } else {
                    super.onReceivedError((WebView) view, errorCode, description, failingUrl);
                }
            }
            // If a put fails, it is only logged, and the partly filled object is still posted.
            JSONObject data = new JSONObject();
            try {
                data.put("errorCode", errorCode);
                data.put("description", description);
                data.put("url", failingUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            appView.getPluginManager().postMessage("onReceivedError", data);
        }
    }

    /**
     * On received ssl error.
     */
    @TargetApi(8)
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        final String packageName = this.cordova.getActivity().getPackageName();
        final PackageManager pm = this.cordova.getActivity().getPackageManager();

        ApplicationInfo appInfo;
        try {
            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Only a build with FLAG_DEBUGGABLE set proceeds past certificate errors. Otherwise,
            // or when the package lookup fails, the default handling applies.
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                // debug = true
                handler.proceed();
                return;
            } else {
                // debug = false
                super.onReceivedSslError(view, handler, error);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When it doubt, lock it out!
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Sets the authentication token.
     *
     * @param authenticationToken
     */
    public void setAuthenticationToken(AuthenticationToken authenticationToken, String host, String realm) {

        // A null host or realm is stored as empty, so a token set with both null lands under ""
        // and becomes the last fallback in getAuthenticationToken. Keys are plain concatenation
        // with no separator: host "a" with realm "bc" and host "ab" with realm "c" share one key.
        if (host == null) {
            host = "";
        }
        if (realm == null) {
            realm = "";
        }
        authenticationTokens.put(host.concat(realm), authenticationToken);
    }

    /**
     * Removes the authentication token.
     *
     * @param host
     * @param realm
     *
     * @return the authentication token or null if did not exist
     */
    public AuthenticationToken removeAuthenticationToken(String host, String realm) {
        // Unlike set, null is not mapped to empty here; concat throws NullPointerException for a
        // null host or realm.
        return authenticationTokens.remove(host.concat(realm));
    }

    /**
     * Gets the authentication token.
     *
     * In order it tries:
     * 1- host + realm
     * 2- host
     * 3- realm
     * 4- no host, no realm
     *
     * @param host
     * @param realm
     *
     * @return the authentication token
     */
    public AuthenticationToken getAuthenticationToken(String host, String realm) {
        AuthenticationToken token = null;
        // Host and realm must be non-null here. A token set with a null realm is keyed by the host
        // alone, which the second lookup finds.
        token = authenticationTokens.get(host.concat(realm));

        if (token == null) {
            // try with just the host
            token = authenticationTokens.get(host);

            // Try the realm
            if (token == null) {
                token = authenticationTokens.get(realm);
            }

            // if no host found, just query for default
            if (token == null) {
                token = authenticationTokens.get("");
            }
        }

        return token;
    }

    /**
     * Clear all authentication tokens.
     */
    public void clearAuthenticationTokens() {
        authenticationTokens.clear();
    }

    /**
     * Give the host application a chance to intercept a resource request.
     *
     * @param view
     * @param url
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A registered client fully replaces the default. A null result lets WebView load the
        // resource normally.
        return (mCordovaWebViewClient != null)
                ? mCordovaWebViewClient.shouldInterceptRequest((CordovaWebView) view, url)
                : shouldInterceptRequestInternal((CordovaWebView) view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequestInternal(CordovaWebView view, String url) {
        LOG.d(TAG, "shouldInterceptRequest");
        return super.shouldInterceptRequest((WebView) view, url);
    }
}
