/*
 * Keeps the current configuration Result in memory for a lazily created singleton, loading the
 * stored copy when the instance is built. refresh swaps in a new Result and saves it through
 * ConfigUtil. The getters return null while no config is held.
 */
package com.brivazo.sparrow.manager;

import com.brivazo.sparrow.data.InitData;
import com.brivazo.sparrow.util.ConfigUtil;

import java.util.List;

public class ConfigManager {
  private static ConfigManager instance;

  public static ConfigManager getInstance() {
    if (null == instance) {
      instance = new ConfigManager();
    }
    return instance;
  }

  private InitData.Result mConfig = null;

  {
    // This block runs after the mConfig = null initializer because instance initializers run in
    // source order; placed above that line, the loaded value would be overwritten with null.
    mConfig = ConfigUtil.readConfig();
  }

  public void refresh(InitData.Result result) {
    mConfig = result;
    ConfigUtil.saveConfig(mConfig);
  }

  public InitData.Result getConfig() {
    return mConfig;
  }

  public String getDefaultPageUrl() {
    return mConfig == null ? null : mConfig.getDefaultPage();
  }

  public String getLandingPage() {
    return mConfig == null ? null : mConfig.getLandingPage();
  }

  public InitData.Update getUpdate() {
    return mConfig == null ? null : mConfig.getUpdate();
  }

  public List<String> getWhiteList() {
    return mConfig == null ? null : mConfig.getWhiteList();
  }

  public List<InitData.AppInfo> getApkDownload() {
    return mConfig == null ? null : mConfig.getApkDownload();
  }
}
