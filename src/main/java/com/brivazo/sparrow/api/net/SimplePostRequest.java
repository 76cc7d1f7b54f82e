/*
 * Standalone Volley POST request that sends fixed headers and a raw byte body and returns the
 * response as a JSONObject. It does not extend BaseRequest, so it records no timing or sizes and
 * adds no User-Agent. It does reuse BaseRequest.getContentType to choose between MessagePack and
 * charset-decoded text before building the JSONObject. Its MessagePack instance is a static field
 * separate from the one BaseRequest holds.
 */
package com.brivazo.sparrow.api.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.unpacker.MessagePackBufferUnpacker;

class SimplePostRequest extends com.android.volley.Request<JSONObject> {
    private final com.android.volley.Response.Listener<JSONObject> mResponseListener;
    private final Map<String, String> mHeaders;
    private final byte[] mBody;
    /**
     * Empty means Volley's default body content type is used.
     */
    private String contentType = "";

    private static MessagePack messagePack = null;

    public SimplePostRequest(String url, Map<String, String> headers, byte[] body,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);

        mResponseListener = listener;
        mBody = body;
        mHeaders = headers;
    }

    /**
     * Created on the first call and shared by all instances afterward.
     */
    protected static MessagePack getMessagePack() {
        if(null == messagePack) {
            messagePack = new MessagePack();
        }
        return messagePack;
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    @Override
    public final Map<String,String> getHeaders() throws AuthFailureError {
        // Headers pass through unchanged; a null map becomes an immutable empty map.
        return mHeaders != null ? mHeaders : Collections.EMPTY_MAP;
    }

    @Override
    final protected Map<String,String> getParams() throws AuthFailureError {
        // Empty and final, so the only body sent is the constructor's bytes.
        return Collections.EMPTY_MAP;
    }

    @Override
    public String getBodyContentType() {
        return !TextUtils.isEmpty(this.contentType) ? this.contentType : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body is sent as zero bytes.
        return mBody != null ? mBody : new byte[0];
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response result = null;
        BaseRequest.ResponseContentType contentType = BaseRequest.getContentType(response);
        switch(contentType) {
            case MSGPACK: {
                try {
                    MessagePackBufferUnpacker unpacker = new MessagePackBufferUnpacker(getMessagePack());
                    unpacker.wrap(response.data);
                    // Reads a single MessagePack value. Its text form must be a JSON object, or
                    // the JSONException ends as a ParseError.
                    Value value = unpacker.readValue();
                    // A null value gives empty text, which JSONObject rejects, so that case also
                    // ends as a ParseError.
                    String json = value == null ? "" : value.toString();
                    JSONObject parsed = new JSONObject(json);

                    result = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }catch (IOException e) {
                    result = Response.error(new ParseError(e));
                }catch (JSONException e) {
                    result = Response.error(new ParseError(e));
                }
                break;
            }

            case JSON: {
                try {
                    // The charset comes from the Content-Type header; Volley's parseCharset
                    // supplies its default when none is named.
                    String json = new String(
                            response.data, HttpHeaderParser.parseCharset(response.headers));
                    JSONObject parsed = new JSONObject(json);

                    result = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }catch (UnsupportedEncodingException e) {
                    result = Response.error(new ParseError(e));
                }catch (JSONException e) {
                    result = Response.error(new ParseError(e));
                }
                break;
            }
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Hands the parsed object to the listener given in the constructor.
        mResponseListener.onResponse(response);
    }
}
