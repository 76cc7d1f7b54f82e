/*
 * Handles callbacks from the Xiaomi push SDK. Pass-through messages are forwarded to
 * MGPushManager.handlePushContent, and a successful register result hands the reg id to
 * handleClientId and subscribes the device to a topic. Other messages and command results are only
 * logged through MGDebug.
 */
package com.brivazo.sparrow.notification;

import android.content.Context;
import android.text.TextUtils;

import com.brivazo.sparrow.util.MGDebug;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 小米推送消息的广播接收。
 */
public class XiaoMiReceiver extends PushMessageReceiver {
    private static final String LOG_TAG = "XiaoMiReceiver";

    /**
     * 接收服务器发送的透传消息
     *
     * @param context
     * @param message
     */
    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        String mMessage = message.getContent();
        MGDebug.d(LOG_TAG, "message " + mMessage);

        // Topic is checked before alias, so only one of them is logged when both are set.
        if (!TextUtils.isEmpty(message.getTopic())) {
            String mTopic = message.getTopic();
            MGDebug.d(LOG_TAG, "topic " + mTopic);
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            String mAlias = message.getAlias();
            MGDebug.d(LOG_TAG, "alias " + mAlias);
        }

        // Only pass-through messages reach MGPushManager; any other kind of message is logged
        // above and goes no further.
        if (message.getPassThrough() == 1) {
            MGPushManager.getInstance().handlePushContent(context, MGPushManager.PUSH_FROM_MI, mMessage);
        }
    }

    /**
     * 接收客户端向服务器发送命令后的响应结果
     *
     * @param context
     * @param message
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        MGDebug.d(LOG_TAG, "--- onCommandResult ---");

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing arguments become null instead of throwing: with one argument cmdArg2 is null,
        // and with none both are.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        // Commands are compared as strings; each branch acts only when the result code equals
        // ErrorCode.SUCCESS, and failures fall through silently.
        if ("register".equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                String mRegId = cmdArg1;
                MGDebug.d(LOG_TAG, "register success, mRegId = " + mRegId);
                // The reg id is the first command argument; handleClientId skips the upload when
                // it equals the stored id sent less than six hours ago.
                MGPushManager.getInstance().handleClientId(MGPushManager.PUSH_FROM_MI, mRegId);

                //注册成功后订阅主题
                MiPushClient.subscribe(context, "brivazo", null);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                String mAlias = cmdArg1;
                MGDebug.d(LOG_TAG, "set alias success, mAlias = " + mAlias);
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                String mAlias = cmdArg1;
                MGDebug.d(LOG_TAG, "unset alias success, mAlias = " + mAlias);
            }
        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                String mTopic = cmdArg1;
                MGDebug.d(LOG_TAG, "subscribe topic success, mTopic = " + mTopic);
            }
        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                String mTopic = cmdArg1;
                MGDebug.d(LOG_TAG, "unsubscribe topic success, mTopic = " + mTopic);
            }
        } else if ("accept-time".equals(command)) {
            // accept-time is the only command that reads two arguments, the start and end times.
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                String mStartTime = cmdArg1;
                String mEndTime = cmdArg2;
                MGDebug.d(LOG_TAG, "set accept time, mStartTime = " + mStartTime + ", mEndTime = " + mEndTime);
            }
        }
    }
}
