package com.brivazo.sparrow.api.net;

/**
 * A media type such as "image/jpeg" or "application/x-www-form-urlencoded; charset=UTF-8", kept
 * as the text it was parsed from and sent as the request's Content-Type.
 */
public final class AMMediaType {
    private final String mediaType;

    private AMMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public static AMMediaType parse(String string) {
        return new AMMediaType(string);
    }

    @Override
    public String toString() {
        return mediaType;
    }
}
