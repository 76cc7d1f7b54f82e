package com.brivazo.sparrow.app;

import android.app.Application;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.notification.MGPushManager;
import com.brivazo.sparrow.notification.NotifyReceiver;

/**
 * The application. sApp is set first in onCreate, before anything reads it.
 */
public class SparrowApp extends Application {

    public static SparrowApp sApp;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        MGPushManager.registerPushService(this, NotifyReceiver.ACTION_PUSH,
                getString(R.string.xiaomi_app_id), getString(R.string.xiaomi_app_key));
    }
}
