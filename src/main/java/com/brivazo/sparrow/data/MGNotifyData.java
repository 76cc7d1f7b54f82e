package com.brivazo.sparrow.data;

import java.io.Serializable;

/**
 * A push message, parsed from the JSON of the push payload. It travels in an Intent.
 */
public class MGNotifyData implements Serializable {
    private String id;
    /** The link a tap on the notification opens. */
    private String url;
    private String title;
    private String content;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
