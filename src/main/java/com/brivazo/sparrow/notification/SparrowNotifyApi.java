/*
 * Sends push ids to the server as GET requests through BaseApi, one endpoint for the igexin client
 * id and one for the Xiaomi reg id. Each response is parsed as MGBaseData and passed to the
 * optional callback.
 */
package com.brivazo.sparrow.notification;

import android.text.TextUtils;

import com.brivazo.sparrow.api.base.BaseApi;
import com.brivazo.sparrow.api.base.UICallback;
import com.brivazo.sparrow.data.MGBaseData;

import java.util.HashMap;
import java.util.Map;

public class SparrowNotifyApi {
    private static SparrowNotifyApi sApi;

    /**
     * 保存用户的ClientId
     */
    private static final String SAVE_CLIENT_URL = "https://www.shop.example/nmapi/util/v1/util/saveclient";

    /**
     * 保存用户的XiaoMi push服务产生的RegId
     */
    private static final String SAVE_REG_ID_URL = "https://www.shop.example/nmapi/util/v1/util/saveregid";

    private SparrowNotifyApi() {}

    /**
     * Lazily created on first call and then reused.
     */
    public static SparrowNotifyApi getInstance() {
        if (sApi == null) {
            sApi = new SparrowNotifyApi();
        }

        return sApi;
    }

    /**
     * 发送clientId到服务端。
     * @param client  个推的ClientId
     */
    public void saveClient(String client, UICallback<MGBaseData> callback) {
        Map<String, String> params = new HashMap<>();
        // An empty id leaves the parameter map empty, but the request is still sent.
        if (!TextUtils.isEmpty(client)) {
            //一般是个推的ClientId
            params.put("client", client);
        }

        // MGPushManager.saveClientId passes a null callback here, while handleClientId passes one
        // that stores the id on success.
        BaseApi.getInstance().get(SAVE_CLIENT_URL, params, MGBaseData.class, false, callback);
    }

    /**
     * 保存小米push的RegId
     * @param regId 小米push产生的RegId
     */
    public void saveXiaoMiRegId(String regId, UICallback<MGBaseData> callback) {
        Map<String, String> param = new HashMap<>();
        if (!TextUtils.isEmpty(regId)) {
            param.put("regId", regId);
        }

        BaseApi.getInstance().get(SAVE_REG_ID_URL, param, MGBaseData.class, false, callback);
    }
}
