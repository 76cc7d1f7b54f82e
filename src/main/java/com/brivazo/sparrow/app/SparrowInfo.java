package com.brivazo.sparrow.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.brivazo.sparrow.manager.SPreferenceManager;
import com.brivazo.sparrow.util.StringUtil;

/**
 * Facts about this install: version, channel and device ids.
 */
public class SparrowInfo {

    private static final String KEY_FIRST_SOURCE = "key_first_source";
    private static final String KEY_DEVICE_ID = "key_device_id";

    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The channel the APK ships with, the manifest's "source" meta-data.
     */
    public static String getSource(Context ctx) {
        return getMetaData(ctx, "source");
    }

    /**
     * The first source this install ever saw, kept in preferences.
     */
    public static String getFirstSource(Context ctx) {
        SPreferenceManager manager = SPreferenceManager.instance();
        String source = manager.getString(KEY_FIRST_SOURCE);
        if (TextUtils.isEmpty(source)) {
            source = getSource(ctx);
            manager.setString(KEY_FIRST_SOURCE, source);
        }
        return source;
    }

    /**
     * The affiliate source, the manifest's "cps_source" meta-data; empty when the APK has none.
     */
    public static String getCpsSource() {
        return getMetaData(SparrowApp.sApp, "cps_source");
    }

    /**
     * A new id made once and kept in preferences.
     */
    public static String getDeviceId(Context ctx) {
        SPreferenceManager manager = SPreferenceManager.instance();
        String did = manager.getString(KEY_DEVICE_ID);
        if (TextUtils.isEmpty(did)) {
            did = StringUtil.newGuid();
            manager.setString(KEY_DEVICE_ID, did);
        }
        return did;
    }

    /**
     * The old device id, ANDROID_ID; the new id where the device has none.
     */
    public static String getOld611Did(Context ctx) {
        String did = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(did) ? getDeviceId(ctx) : did;
    }

    private static String getMetaData(Context ctx, String name) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            String value = info.metaData == null ? null : info.metaData.getString(name);
            return value == null ? "" : value;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
