/*
 * Persists the init Result as Gson JSON in SPreferenceManager under KEY_INIT_CONFIG, and
 * readConfig rebuilds it from there. Both sides must use the same key and class.
 */
package com.brivazo.sparrow.util;

import com.google.gson.Gson;
import com.brivazo.sparrow.data.InitData.Result;
import com.brivazo.sparrow.manager.SPreferenceManager;

public class ConfigUtil {

    public static final String KEY_INIT_CONFIG = "key_init_config";

    //默认页面
    public final static String DEFAULT_PAGE = "http://m.shop.example/x6/book/clothing?fcid=16072"
            + "&title=%E4%B8%8A%E8%A1%A3&sort=pop&ptp=m1.M000M000._cate.1.3Jgetl&f=xiaoappzaochun";
    /**
     * Sparrow2Uri uses this scheme to wrap http and https links.
     */
    public static final String APP_SCHEME = "sparrow";

    public static void saveConfig(Result result) {
        // A null result is skipped, so the config saved earlier stays.
        if (result == null) {
            return;
        }
        SPreferenceManager manager = SPreferenceManager.instance();
        String json = new Gson().toJson(result);
        manager.setString(KEY_INIT_CONFIG, json);
    }

    public static Result readConfig() {
        SPreferenceManager manager = SPreferenceManager.instance();
        String json = manager.getString(KEY_INIT_CONFIG);
        return new Gson().fromJson(json, Result.class);
    }


}
