/*
 * Plain stand-in for the Getui push SDK's PushManager (not the real SDK): the push service is not
 * rebuilt. initialize only remembers the context it was given. The SDK reaches the app by
 * broadcasts with the action com.igexin.sdk.action.PUSH, carrying an int extra "action"
 * (10001: byte[] "payload", 10002: String "clientid").
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static PushManager sInstance;

    /** The context given to initialize, or null before it. */
    public Context context;

    public static synchronized PushManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    public void initialize(Context context) {
        this.context = context;
    }
}
