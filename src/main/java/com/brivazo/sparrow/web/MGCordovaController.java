package com.brivazo.sparrow.web;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CordovaController;
import org.apache.cordova.CordovaPlugin;

public class MGCordovaController extends CordovaController {
    protected String url = "";

    public MGCordovaController(Activity activity) {
        super(activity);
    }

    @Override
    public void loadUrl(String url) {
        this.url = url;

        load();
    }

    protected void reload() {
        super.loadUrl(url);
    }

    private void load() {
        super.loadUrl(url);
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        activityResultKeepRunning = keepRunning;

        // If multitasking turned on, then disable it for activities that return
        // results
        if (command != null) {
            keepRunning = false;
        }

        // Start activity
        activity.startActivityForResult(intent, requestCode);
    }
}
