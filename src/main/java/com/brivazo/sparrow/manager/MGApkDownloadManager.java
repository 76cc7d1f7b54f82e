/*
 * Tracks apps in memory for a lazily created singleton: apps by url in apkMap, apps by package
 * name in unInstallApkMap, and a list of apps currently downloading. The private apks directory is
 * resolved when the manager is built. The getters hand out the live collections rather than
 * copies, so changes made through them are seen by every later caller.
 */
package com.brivazo.sparrow.manager;

import android.content.Context;

import com.brivazo.sparrow.app.SparrowApp;
import com.brivazo.sparrow.data.InitData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MGApkDownloadManager {
  private Map<String, InitData.AppInfo> apkMap = new HashMap<String, InitData.AppInfo>();
  private Map<String, InitData.AppInfo> unInstallApkMap = new HashMap<String, InitData.AppInfo>();
  private List<InitData.AppInfo>        dowloadingApps = new ArrayList<>();

  private File                          apkDir         = null;

  public MGApkDownloadManager() {
    super();
    if (apkDir == null) {
      // Context.getDir creates the directory if needed, and mkdirs is a second guard.
      apkDir = SparrowApp.sApp.getDir("apks", Context.MODE_PRIVATE);
      if (!apkDir.exists()) {
        apkDir.mkdirs();
      }
    }
  }

  private static MGApkDownloadManager instance = null;

  public static MGApkDownloadManager instance() {
    if (instance == null) {
      instance = new MGApkDownloadManager();
    }

    return instance;
  }

  public File getApkDir() {
    return apkDir;
  }

  public void addApk(String url, InitData.AppInfo name) {
    apkMap.put(url, name);
  }

  public InitData.AppInfo getApkName(String url) {
    if (apkMap.containsKey(url)) {
      return apkMap.get(url);
    }

    return null;
  }


  public Map<String, InitData.AppInfo> getDownloadedApks() {
    return apkMap;
  }

  public Map<String, InitData.AppInfo> getUnInstallApkMap() {
    return unInstallApkMap;
  }

  public void addUnInstallApkMap(InitData.AppInfo unInstallApkMap) {
    // Keyed by package name, so a later entry for the same package replaces the earlier one.
    this.unInstallApkMap.put(unInstallApkMap.getPkgName(), unInstallApkMap);
  }

  public void addDowloadingApp(InitData.AppInfo info){
    // Duplicates are kept, and contains and remove use AppInfo.equals on pkgName and versionCode.
    // Adding the same app twice and removing it once leaves isAppDownloading true.
    this.dowloadingApps.add(info);
  }

  public boolean isAppDownloading(InitData.AppInfo info){
    return this.dowloadingApps.contains(info);
  }

  public void removeDowloadingApp(InitData.AppInfo info){
    this.dowloadingApps.remove(info);
  }

  public List<InitData.AppInfo> getDowloadingApps() {
    return dowloadingApps;
  }
}
