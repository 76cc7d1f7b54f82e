package com.brivazo.sparrow.api.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * A HurlStack with the same three constructors, each chaining to the next with nulls for omitted
 * arguments.
 */
class HurlStackWithUserAgent extends com.android.volley.toolbox.HurlStack {
    public HurlStackWithUserAgent() {
        this(null);
    }

    /**
     * @param urlRewriter Rewriter to use for request URLs
     */
    public HurlStackWithUserAgent(com.android.volley.toolbox.HurlStack.UrlRewriter urlRewriter) {
        this(urlRewriter, null);
    }

    /**
     * @param urlRewriter Rewriter to use for request URLs
     * @param sslSocketFactory SSL factory to use for HTTPS connections
     */
    public HurlStackWithUserAgent(com.android.volley.toolbox.HurlStack.UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
        super(urlRewriter, sslSocketFactory);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // Hook for per-connection settings. It returns the parent's connection as is.
        return super.createConnection(url);
    }
}
