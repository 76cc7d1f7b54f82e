package org.apache.cordova;

import android.util.Log;

/**
 * Debug logging.
 */
public class LOG {

    public static void d(String tag, String s) {
        Log.d(tag, s);
    }

    /**
     * The message is s formatted with args.
     */
    public static void d(String tag, String s, Object... args) {
        Log.d(tag, String.format(s, args));
    }
}
