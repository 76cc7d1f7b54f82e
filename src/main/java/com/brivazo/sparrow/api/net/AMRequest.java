package com.brivazo.sparrow.api.net;

import java.util.HashMap;
import java.util.Map;

/**
 * What AMExecutor sends: method, URL, headers, body, tag and whether Volley may cache the answer.
 * Built with AMRequest.Builder.
 */
public final class AMRequest {
    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final AMRequestBody body;
    private final Object tag;
    private final boolean shouldCache;

    private AMRequest(Builder builder) {
        method = builder.method;
        url = builder.url;
        // A map of its own per request, since BaseRequest adds the User-Agent to it.
        headers = new HashMap<String, String>();
        body = builder.body;
        tag = builder.tag;
        shouldCache = builder.shouldCache;
    }

    public String method() {
        return method;
    }

    public String urlString() {
        return url;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public AMRequestBody body() {
        return body;
    }

    public Object tag() {
        return tag;
    }

    public boolean shouldCache() {
        return shouldCache;
    }

    /**
     * A GET by default; post(body) makes it a POST.
     */
    public static class Builder {
        private String method = "GET";
        private String url;
        private AMRequestBody body;
        private Object tag;
        private boolean shouldCache = true;

        public Builder get() {
            method = "GET";
            body = null;
            return this;
        }

        public Builder post(AMRequestBody body) {
            method = "POST";
            this.body = body;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder shouldCache(boolean shouldCache) {
            this.shouldCache = shouldCache;
            return this;
        }

        public AMRequest build() {
            return new AMRequest(this);
        }
    }
}
