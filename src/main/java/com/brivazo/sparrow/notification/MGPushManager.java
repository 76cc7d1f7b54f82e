/*
 * Ties the two push channels to the app: registerPushService starts both SDKs in the main process
 * and stores the broadcast action, and the receivers then feed device ids into handleClientId and
 * message bodies into handlePushContent. Ids are uploaded through SparrowNotifyApi at most once
 * per six hours while unchanged, and are persisted in SPreferenceManager only after a successful
 * upload. Message bodies are parsed as JSON into MGNotifyData and rebroadcast to the app with the
 * stored action, so registerPushService has to run before pushes are expected.
 */
package com.brivazo.sparrow.notification;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.igexin.sdk.PushManager;
import com.brivazo.sparrow.api.base.UICallback;
import com.brivazo.sparrow.data.MGBaseData;
import com.brivazo.sparrow.data.MGNotifyData;
import com.brivazo.sparrow.manager.SPreferenceManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MGPushManager {
    /*收到的推送内容*/
    public static final String KEY_PUSH_DATA = "key_push_data";
    /*推送来源类型*/
    public static final String KEY_PUSH_FROM_TYPE = "key_push_from_type";
    /*个推的ClientId*/
    public static final String KEY_CLIENT_ID = "key_client_id";
    /*上次发送个推的ClientId的时间*/
    public static final String KEY_LAST_SEND_GT = "key_last_send_cid_time";
    /*小米的RegId*/
    public static final String KEY_XIAOMI_REG_ID = "key_xiaomi_regid";
    /*上次发送小米push的regId的时间*/
    public static final String KEY_LAST_SEND_MI = "key_last_send_reg_id_time";
    /**是否需要推送*/
    public static final String KEY_NEED_PUSH = "key_need_push";

    /**
     * Source codes passed by the receivers and put into the broadcast under KEY_PUSH_FROM_TYPE.
     */
    public static final int PUSH_FROM_GT = 1;  //个推
    public static final int PUSH_FROM_MI = 2;  //小米

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the throttle window for re-sending an unchanged id.
     */
    public static final int SIX_HOUR = 1000 * 60 * 60 * 6;

    private static MGPushManager sInstance;
    /**
     * Action used by postNotify; it is set only by registerPushService.
     */
    private static String sPushRecvAction = "";

    private MGPushManager() {}

    public static synchronized MGPushManager getInstance() {
        if (sInstance == null) {
            sInstance = new MGPushManager();
        }
        return sInstance;
    }

    /**
     * 注册推送服务
     * @param context
     * @param pushRecvAction 推送接收的广播。
     */
    public static void registerPushService(Context context, String pushRecvAction,
                                              String xiaomiAppId, String xiaomiAppKey) {
        Context appContext = context.getApplicationContext();

        // SDK initialisation runs only when the calling process is the one named after the
        // package; the broadcast action below is stored in any process.
        if (shouldInit(appContext)) {
            // 个推
            /*** 初始化个推服务 ***/
            PushManager.getInstance().initialize(appContext);

            // 小米推送
	        /*** 初始化小米推送服务 ***/
	        MiPushClient.registerPush(appContext, xiaomiAppId, xiaomiAppKey);
        }

        // An empty action leaves the earlier value in place.
        if (!TextUtils.isEmpty(pushRecvAction)) {
            sPushRecvAction = pushRecvAction;
        }
    }

    private static boolean shouldInit(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfoList= am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发送clientId到服务端。
     */
    public void saveClientId() {
        //个推
        String clientId = SPreferenceManager.instance().getString(KEY_CLIENT_ID); //上次发送的
        // Re-sends the stored ids with no callback, so neither the stored ids nor the send
        // timestamps change.
        if (!TextUtils.isEmpty(clientId)) {
            SparrowNotifyApi.getInstance().saveClient(clientId, null);
        }

        //小米
        String miRegId = SPreferenceManager.instance().getString(KEY_XIAOMI_REG_ID);
        if (!TextUtils.isEmpty(miRegId)) {
            SparrowNotifyApi.getInstance().saveXiaoMiRegId(miRegId, null);
        }
    }

    public boolean isNeedPush() {
        return SPreferenceManager.instance().getBoolean(KEY_NEED_PUSH, true);
    }

    public void setNeedPush(boolean needPush) {
        SPreferenceManager.instance().setBoolean(KEY_NEED_PUSH, needPush);
    }

    /**
     * Example for either channel: a stored id was sent at time T. If the same id arrives at T plus
     * one hour, 3,600,000 < 21,600,000 and the method returns; at T plus seven hours the id is
     * sent again. A different id is sent at once.
     */
    void handleClientId(int fromType, String id) {
        if (fromType == PUSH_FROM_GT) {
            final SPreferenceManager preferenceManager = SPreferenceManager.instance();
            final String clientId = preferenceManager.getString(KEY_CLIENT_ID); //上次发送的
            long lastSendTime = preferenceManager.getLong(KEY_LAST_SEND_GT, 0);
            if (clientId.equals(id) && (System.currentTimeMillis() - lastSendTime) < SIX_HOUR) {
                return;
            }

            // An empty id is skipped, so nothing is sent and no timestamp is written.
            if (!TextUtils.isEmpty(id)) {
                UICallback<MGBaseData> callback = new UICallback<MGBaseData>() {
                    @Override
                    public void onSuccess(MGBaseData mgBaseData) {
                        // The id is stored only once the server accepts it; after a failure the
                        // old id stays, so the next call with the new id passes the throttle check
                        // and retries.
                        preferenceManager.setString(KEY_CLIENT_ID, id);
                    }

                    @Override
                    public void onFailure(int code, String msg) {

                    }
                };
                // The timestamp is written before the request, whatever its outcome.
                preferenceManager.setLong(KEY_LAST_SEND_GT, System.currentTimeMillis());
                //个推ClientId
                SparrowNotifyApi.getInstance().saveClient(id, callback);
            }
        } else if (fromType == PUSH_FROM_MI) {
            final SPreferenceManager preferenceManager = SPreferenceManager.instance();
            final String miRegId = preferenceManager.getString(KEY_XIAOMI_REG_ID);
            long lastSendTime = preferenceManager.getLong(KEY_LAST_SEND_MI, 0);
            if (miRegId.equals(id) && (System.currentTimeMillis() - lastSendTime) < SIX_HOUR) {
                return;
            }

            if (!TextUtils.isEmpty(id)) {
                UICallback<MGBaseData> callback = new UICallback<MGBaseData>() {
                    @Override
                    public void onSuccess(MGBaseData response) {
                        preferenceManager.setString(KEY_XIAOMI_REG_ID, id);
                    }

                    @Override
                    public void onFailure(int httpCode, String errorMsg) {

                    }
                };
                preferenceManager.setLong(KEY_LAST_SEND_MI, System.currentTimeMillis());
                //小米RegId
                SparrowNotifyApi.getInstance().saveXiaoMiRegId(id, callback);
            }
        }
    }

    /**
     * Invalid JSON is printed and dropped, as are empty content and JSON that parses to null, so
     * no broadcast is sent for them.
     */
    void handlePushContent(Context context, final int fromType, final String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        Gson gson = new Gson();
        MGNotifyData data = null;
        try {
            data = gson.fromJson(content, MGNotifyData.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (data == null) {
            return;
        }

        postNotify(context, fromType, data);
    }

    /**
     * The intent carries the parsed MGNotifyData and the source code as extras; any exception from
     * sending is printed, not thrown.
     */
    private void postNotify(Context context, int pushFromType, MGNotifyData notifyData) {
        try {
            Intent intent = new Intent(sPushRecvAction);
            intent.putExtra(KEY_PUSH_DATA, notifyData);
            intent.putExtra(KEY_PUSH_FROM_TYPE, pushFromType);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
