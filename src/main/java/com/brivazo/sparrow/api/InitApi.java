/*
 * Requests the init config by GET to a fixed URL with no extra params, parses it as InitData and
 * hands it to the given callback.
 */
package com.brivazo.sparrow.api;

import com.brivazo.sparrow.api.base.BaseApi;
import com.brivazo.sparrow.api.base.UICallback;
import com.brivazo.sparrow.data.InitData;

public class InitApi {

    private static final String REQ_URL = "https://www.shop.example/nmapi/system/v1/init/config";

    public void getInitConfig(UICallback<InitData> callback){
        BaseApi.getInstance().get(REQ_URL, null, InitData.class, false, callback);
    }
}
