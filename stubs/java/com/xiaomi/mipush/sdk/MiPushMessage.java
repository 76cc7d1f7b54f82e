/*
 * Plain stand-in for the Xiaomi push SDK's MiPushMessage (not the real SDK): a message as it
 * travels in the broadcast to a PushMessageReceiver.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;
    private String topic;
    private String alias;
    /** 1 for a pass-through message. */
    private int passThrough;

    public MiPushMessage(String content, String topic, String alias, int passThrough) {
        this.content = content;
        this.topic = topic;
        this.alias = alias;
        this.passThrough = passThrough;
    }

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public int getPassThrough() {
        return passThrough;
    }
}
