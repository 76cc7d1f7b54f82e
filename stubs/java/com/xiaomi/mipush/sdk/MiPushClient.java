/*
 * Plain stand-in for the Xiaomi push SDK's MiPushClient (not the real SDK): the push service is not
 * rebuilt. The calls only remember what they were given.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";

    /** What the last registerPush and subscribe calls were given. */
    public static String appId;
    public static String appKey;
    public static String topic;

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
        MiPushClient.appKey = appKey;
    }

    public static void subscribe(Context context, String topic, String category) {
        MiPushClient.topic = topic;
    }
}
