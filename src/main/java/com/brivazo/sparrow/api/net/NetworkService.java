package com.brivazo.sparrow.api.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley RequestQueue, built on HurlStackWithUserAgent, and the User-Agent
 * that BaseRequest sends.
 */
public final class NetworkService {
    /**
     * Read by BaseRequest for every request; null or empty sends no User-Agent of the app's own.
     */
    public static String userAgent = null;

    private static NetworkService sInstance = null;

    private final RequestQueue mRequestQueue;

    private NetworkService(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(),
                new HurlStackWithUserAgent());
    }

    public static synchronized NetworkService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkService(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public void setUserAgent(String ua) {
        userAgent = ua;
    }

    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return mRequestQueue.add(request);
    }
}
