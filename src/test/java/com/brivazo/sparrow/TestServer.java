package com.brivazo.sparrow;

import java.io.IOException;

import apiserver.ApiServer;

/**
 * Starts the API server replacement once, on the http.proxyPort that the app's requests go to.
 */
public final class TestServer {
    private static ApiServer sServer = null;

    private TestServer() {
    }

    public static synchronized ApiServer start() {
        if (sServer == null) {
            try {
                sServer = ApiServer.start(Integer.getInteger("http.proxyPort"),
                        "stubs/server/config.json");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }
}
