package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Runs Cordova in an activity: the activity creates it, calls onCreate, init and loadUrl, and
 * passes its lifecycle on to it.
 */
public class CordovaController implements CordovaInterface {
    protected Activity activity;

    /**
     * The web view, made by init().
     */
    public CordovaWebView appView;

    /**
     * The plugin waiting for an activity result, and keepRunning as it was when it started the
     * activity.
     */
    protected CordovaPlugin activityResultCallback;
    protected boolean activityResultKeepRunning;

    /**
     * Whether the page's timers keep running while the screen is paused.
     */
    protected boolean keepRunning = true;

    private AndroidWebView webView;
    private PluginManager pluginManager;

    public CordovaController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the app's Cordova config, res/xml/config.xml.
     */
    public void onCreate(Bundle savedInstanceState) {
        Config.init(activity);
    }

    /**
     * Creates the web view with its client, plugins and page bridge, then the views.
     */
    public void init() {
        webView = new AndroidWebView(activity);
        AndroidWebViewClient client = new AndroidWebViewClient(this, webView);
        pluginManager = new PluginManager(this, webView);
        webView.init(client, pluginManager);
        appView = webView;
        createViews();
    }

    /**
     * Shows the web view; by default as the activity's whole content.
     */
    protected void createViews() {
        activity.setContentView((View) appView);
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        activityResultKeepRunning = keepRunning;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Hands the result to the plugin that started the activity, once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin callback = activityResultCallback;
        if (callback != null) {
            activityResultCallback = null;
            keepRunning = activityResultKeepRunning;
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The page pauses; its timers stop too unless keepRunning.
     */
    public void onPause() {
        webView.onPause();
        if (!keepRunning) {
            webView.pauseTimers();
        }
        pluginManager.postMessage("onPause", keepRunning);
    }

    public void onResume() {
        webView.resumeTimers();
        webView.onResume();
        pluginManager.postMessage("onResume", keepRunning);
    }

    public void onNewIntent(Intent intent) {
        pluginManager.postMessage("onNewIntent", intent);
    }

    public void onDestroy() {
        pluginManager.postMessage("onDestroy", null);
        webView.destroy();
    }

    /**
     * The screen is closing: the page stops loading.
     */
    public void finish() {
        webView.stopLoading();
        pluginManager.postMessage("onFinish", null);
    }

    public void onCreateOptionsMenu(Menu menu) {
        pluginManager.postMessage("onCreateOptionsMenu", menu);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        pluginManager.postMessage("onPrepareOptionsMenu", menu);
    }

    public void onOptionsItemSelected(MenuItem item) {
        pluginManager.postMessage("onOptionsItemSelected", item);
    }

    /**
     * Saves the web view's history into outState, and lets the plugins add theirs.
     */
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        pluginManager.postMessage("onSaveInstanceState", outState);
    }
}
