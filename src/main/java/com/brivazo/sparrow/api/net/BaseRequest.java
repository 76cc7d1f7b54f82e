/*
 * Volley request base that sends fixed headers and a raw byte body, records the timing and byte
 * sizes of each exchange, and picks a decoder from the response Content-Type. Volley drives the
 * steps in order: getUrl stamps the start time, getHeaders adds the User-Agent, totals header and
 * body bytes and reports onStart, and parseNetworkResponse stamps the end time, totals response
 * bytes, reports onEnd and hands the data to the subclass hook parserNetworkResponseContent.
 * Failed requests go through parseNetworkError instead. All subclasses share one Gson and one
 * MessagePack instance through static fields.
 */
package com.brivazo.sparrow.api.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessagePack;

abstract class BaseRequest<T> extends Request<T> {
    private final Response.Listener<T> listener;
    protected final Map<String, String> headers;
    protected final byte[] body;
    private String contentType = "";

    /**
     * Millisecond stamps from System.currentTimeMillis and byte counts for the exchange; 0 means
     * nothing has been recorded yet.
     */
    public long requestStartTime;
    public long requestEndTime;
    public long requestSize;
    public long responseSize;
    /**
     * Optional observer; while it is null, no onStart or onEnd calls are made.
     */
    protected AMRequestListener mOnRequestListener;

    private static Gson gson = null;
    private static MessagePack messagePack = null;

    public BaseRequest( int method, String url, Map<String, String> headers, byte[] body,
                        Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.requestStartTime = 0;
        this.requestEndTime = 0;
        this.requestSize = 0;
        this.responseSize = 0;
        this.mOnRequestListener = null;
        this.listener = listener;
        this.headers = headers;
        this.body = body;
    }

    protected static Gson getGson() {
        if(null == gson) {
            gson = new Gson();
        }
        return gson;
    }

    protected static MessagePack getMessagePack() {
        if(null == messagePack) {
            messagePack = new MessagePack();
        }
        return messagePack;
    }

    /**
     * compute map size in byte
     * @return the map data size in byte
     */
    static long getMapSizeInByte(Map<String, String> map) {
        // Sums the default-charset byte lengths of every non-null key and value. For example,
        // {"Accept": "x"} gives 6 + 1 = 7, and a null or empty map gives 0.
        long size = 0;
        if(null != map && 0 != map.size()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if(null != entry.getKey()) {
                    size += entry.getKey().getBytes().length;
                }

                if(null != entry.getValue()) {
                    size += entry.getValue().getBytes().length;
                }
            }
        }
        return size;
    }

    enum ResponseContentType {
        JSON,
        MSGPACK
    }

    /**
     * Only an exact "application/x-msgpack" value selects MSGPACK. A missing header, a null
     * headers map, or a value with parameters such as "application/x-msgpack; charset=utf-8" all
     * fall back to JSON.
     */
    static ResponseContentType getContentType(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        String contentType = "";
        if(headers != null && headers.containsKey("Content-Type")) {
            contentType = headers.get("Content-Type");
        }

        if("application/x-msgpack".equals(contentType)) {
            return ResponseContentType.MSGPACK;
        }
        return ResponseContentType.JSON;
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    public void setOnRequestListener(AMRequestListener listener) {
        mOnRequestListener = listener;
    }

    @Override
    public String getUrl() {
        // Each call resets the start time, so onStart receives the time of the latest getUrl call.
        this.requestStartTime = System.currentTimeMillis();
        return super.getUrl();
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        Map<String,String> headers;

        // add user agent.
        String userAgent = NetworkService.userAgent;
        if(this.headers != null) {
            // Uses the constructor's map itself, so the User-Agent below is written into that
            // caller-supplied map.
            headers = this.headers;
            if(!TextUtils.isEmpty(userAgent)) {
                // replace user agent.
                headers.put("User-Agent",  userAgent);
            }
            // requestSize is added to, not reset, so each getHeaders call grows it by the header
            // and body byte counts.
            this.requestSize += getMapSizeInByte(headers);
            byte[] body = this.getBody();
            this.requestSize += (null == body ? 0 : body.length);
            if(null != mOnRequestListener) {
                mOnRequestListener.onStart(this.requestStartTime, this.requestSize);
            }
        }else {
            // Without stored headers only the User-Agent is sent, and only the body bytes are
            // counted.
            if(!TextUtils.isEmpty(userAgent)) {
                headers = new HashMap<String, String>();
                headers.put("User-Agent",  userAgent);
            }else {
                headers = Collections.emptyMap();
            }
            byte[] body = this.getBody();
            this.requestSize += (null == body ? 0 : body.length);
            if(null != mOnRequestListener) {
                mOnRequestListener.onStart(this.requestStartTime, this.requestSize);
            }
        }
        return headers;
    }

    @Override final
    protected Map<String,String> getParams() throws AuthFailureError {
        // Fixed to empty and final, so no form parameters exist and the body comes only from the
        // constructor's bytes.
        return Collections.EMPTY_MAP;
    }

    @Override
    public String getBodyContentType() {
        // A null or empty contentType falls back to Volley's default body content type.
        if(!TextUtils.isEmpty(this.contentType)) {
            return this.contentType;
        }

        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body becomes an empty array, so sending and size counting both see zero bytes.
        return this.body != null ? this.body : new byte[0];
    }

    @Override
    public boolean hasHadResponseDelivered() {
        // Sets the end time only if nothing has recorded it yet, which keeps the earlier stamp
        // from parseNetworkResponse or parseNetworkError.
        if(0 == this.requestEndTime) {
            this.requestEndTime = System.currentTimeMillis();
        }
        return super.hasHadResponseDelivered();
    }

    @Override final
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Stamping and sizing happen before parsing, so onEnd fires with the status code even if
        // the subclass parse then fails.
        this.requestEndTime = System.currentTimeMillis();
        this.responseSize += getMapSizeInByte(response.headers);
        this.responseSize += (null == response.data ? 0 : response.data.length);
        if(null != mOnRequestListener) {
            mOnRequestListener.onEnd(response.statusCode, this.requestEndTime, this.responseSize);
        }
        ResponseContentType contentType = getContentType(response);
        return parserNetworkResponseContent(response, contentType);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Only runs when a listener is set. responseSize is overwritten with the error body length
        // alone, without headers, and status 0 is reported when the error carried no response.
        if(null != mOnRequestListener && volleyError != null) {
            this.requestEndTime = System.currentTimeMillis();
            NetworkResponse networkResponse = volleyError.networkResponse;
            byte[] data = null == networkResponse ? null : networkResponse.data;
            this.responseSize = null == data ? 0 : data.length;
            mOnRequestListener.onEnd(networkResponse == null ? 0 : networkResponse.statusCode, this.requestEndTime, this.responseSize);
        }
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    /**
     * Volley drops the error listener here; it is kept, since AMExecutor resends the same request.
     */
    @Override
    protected void onFinish() {
    }

    /**
     * Subclass hook that turns the raw response into a typed Response in the format chosen by
     * getContentType.
     */
    protected abstract Response<T> parserNetworkResponseContent(NetworkResponse response, ResponseContentType contentType);
}
