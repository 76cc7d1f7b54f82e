/*
 * Thin wrappers over android.util.Log; the one-argument e() logs under the tag "MGDebug".
 */
package com.brivazo.sparrow.util;

import android.util.Log;

public class MGDebug {

    private static final String TAG = "MGDebug";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
