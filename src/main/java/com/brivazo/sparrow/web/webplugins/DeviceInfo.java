/*
 * Snapshot of device and app details, built in the constructor from the application context
 * SparrowApp.sApp. DevicePlugin serializes it with Gson, so the field names become the JSON keys
 * the page reads.
 */
package com.brivazo.sparrow.web.webplugins;

import android.os.Build;

import com.brivazo.sparrow.app.SparrowApp;
import com.brivazo.sparrow.app.SparrowInfo;
import com.brivazo.sparrow.util.ScreenTools;
import com.brivazo.sparrow.util.SysInfo;

/**
 * 设备信息
 */
public class DeviceInfo {
    public String platform;
    public String version;
    public String deviceID;
    public String model;
    public String networkType;
    public String appVersion;
    public String screenWidth;
    public String screenHeight;

    /**
     * Every value is a string. If the device-ID lookup fails, the field falls back to the literal
     * "default" and construction goes on. A failure in any other lookup propagates to the caller.
     */
    public DeviceInfo() {
        platform = "";
        version = "";
        deviceID = "";
        model = "";
        networkType = "";
        appVersion = "";
        screenWidth = "";
        screenHeight = "";

        platform = "android";
        version = SysInfo.M_SYS;
        try {
            deviceID = SparrowInfo.getDeviceId(SparrowApp.sApp);
        } catch (Exception e) {
            deviceID = "default";
        }
        model = Build.MODEL;
        // Network type is coded as "2" on Wi-Fi and "1" otherwise.
        networkType = SysInfo.isWifi(SparrowApp.sApp) ? "2" : "1";
        appVersion = String.valueOf(SparrowInfo.getVersionCode(SparrowApp.sApp));
        screenWidth  = String.valueOf(ScreenTools.instance(SparrowApp.sApp).getScreenWidth());
        screenHeight  = String.valueOf(ScreenTools.instance(SparrowApp.sApp).getScreenHeight());
    }
}
