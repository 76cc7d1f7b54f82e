/*
 * Volley request that returns the raw response bytes unchanged, whatever the Content-Type, along
 * with cache headers parsed from the response.
 */
package com.brivazo.sparrow.api.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Collections;
import java.util.Map;

class ByteRequest extends BaseRequest<byte[]> {
    public ByteRequest(int method, String url, Map<String, String> headers, byte[] body,
                       Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, headers, body, listener, errorListener);
    }

    // override BaseRequest.getHeaders()
    @Override public Map<String,String> getHeaders() throws AuthFailureError {
        // Unlike the base version, this adds no User-Agent. It counts header bytes from the stored
        // map, or 0 when the map is absent, plus the body bytes, then reports onStart with the
        // running total.
        Map<String,String> headers = this.headers == null ? Collections.EMPTY_MAP : this.headers;
        this.requestSize += getMapSizeInByte(headers);
        byte[] body = this.getBody();
        this.requestSize += (null == body ? 0 : body.length);
        if(null != mOnRequestListener) {
            mOnRequestListener.onStart(this.requestStartTime, this.requestSize);
        }
        return headers;
    }

    @Override
    protected Response<byte[]> parserNetworkResponseContent(NetworkResponse response, ResponseContentType contentType) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
