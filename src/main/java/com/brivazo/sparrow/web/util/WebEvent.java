/*
 * String constants that GlobalNotificationPlugin uses as Intent actions and extra keys when it
 * relays page notifications onto the event bus.
 */
package com.brivazo.sparrow.web.util;

/**
 * web内与环境的交互
 */
public class WebEvent {
    /**
     * web通知指定环境
     */
    public final static String EVENT_FROM_WEB_PREFIX = "event_from_web_prefix";

    /**
     * Action of the Intent that is posted when a page calls registerNotification.
     */
    public final static String EVENT_REGISTER_WEB_EVENT = "event_register_web_event";

    /**
     * 分享成功
     */
    public final static String EVENT_SHARE_SUCCESS = "event_share_success";

    /**
     * web注册通知的key，推送消息时作为key
     */
    public final static String KEY_WEB_EVENT_NAME = "key_web_event_name";

    /**
     * 分享失败
     */
    public static final String EVENT_SHARE_FAILED = "event_share_failed";

}
