/*
 * Static facts about the device: the OS release and the manufacturer plus model, both read once
 * when the class loads, and whether the active network is Wi-Fi.
 */
package com.brivazo.sparrow.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class SysInfo {

    /**
     * The OS version.
     */
    public static final String M_SYS = Build.VERSION.RELEASE;

    /**
     * The device.
     */
    public static final String INFO = Build.MANUFACTURER + " " + Build.MODEL;

    public static boolean isWifi(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as not Wi-Fi.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
