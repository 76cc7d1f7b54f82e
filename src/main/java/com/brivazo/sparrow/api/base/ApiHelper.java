/*
 * Builds, once per process, a map of common request parameters describing the app, device, screen,
 * network and channel, and gives the same map object to every caller of getParams. Values are read
 * when getInstance first runs, so later changes are not reflected, such as a switch between Wi-Fi
 * and mobile data.
 */
package com.brivazo.sparrow.api.base;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.brivazo.sparrow.app.SparrowApp;
import com.brivazo.sparrow.app.SparrowInfo;
import com.brivazo.sparrow.util.ScreenTools;
import com.brivazo.sparrow.util.SysInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 统一请求
 */
final class ApiHelper
{
    private ApiHelper() {
        Context context = SparrowApp.sApp;

        // deviceId stays "default" if getOld611Did throws, and newDid stays empty if either lookup
        // throws; the exception is swallowed.
        String deviceId = "default";
        int swidth = ScreenTools.instance(context).getScreenWidth();
        String newDid = "";
        // Network code "2" means Wi-Fi and "1" anything else; _saveMode below is its inverse, "0"
        // on Wi-Fi.
        String netType = SysInfo.isWifi(context) ? "2" : "1";

        try {
            deviceId = SparrowInfo.getOld611Did(SparrowApp.sApp);
            newDid = SparrowInfo.getDeviceId(SparrowApp.sApp);
        } catch (Exception e) {}
        String source = SparrowInfo.getSource(context);
        String app = "sparrow";

        params = new HashMap<String, String>();
        params.put("_atype", "android");
        params.put("_app", app);
        params.put("_did", deviceId);
        params.put("_newdid", newDid);
        params.put("_network", netType);
        params.put("_fs", SparrowInfo.getFirstSource(context));
        params.put("_swidth", String.valueOf(swidth));
        params.put("_saveMode", netType.equals("2") ? "0" : "1");
        params.put("_sdklevel", String.valueOf(Build.VERSION.SDK_INT));
        params.put("_msys", SysInfo.M_SYS);
        params.put("minfo", SysInfo.INFO);
        params.put("_av", String.valueOf(SparrowInfo.getVersionCode(context)));
        // Drops the last three characters of the source, so "store001" gives "store"; source must
        // be at least three characters long or substring throws.
        params.put("_channel", source.substring(0, source.length() - 3));

        String cpsSource = SparrowInfo.getCpsSource();
        if (!TextUtils.isEmpty(cpsSource)) {
            params.put("_cpsSource", cpsSource);
        }
    }

    private final Map<String, String> params;
    private static ApiHelper sInstance = null;

    public static synchronized ApiHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ApiHelper();
        }
        return sInstance;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
