/*
 * Volley request that returns the response body as a String. MessagePack bodies are unpacked to
 * one value and returned in its text form. Other bodies are decoded with the charset named in the
 * response headers.
 */
package com.brivazo.sparrow.api.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.msgpack.type.Value;
import org.msgpack.unpacker.MessagePackBufferUnpacker;

class StrRequest extends BaseRequest<String> {
    public StrRequest(int method, String url, Map<String, String> headers, byte[] body,
                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, headers, body, listener, errorListener);
    }

    @Override
    protected Response<String> parserNetworkResponseContent(NetworkResponse response, ResponseContentType contentType) {
        Response result = null;
        switch(contentType) {
            case MSGPACK: {
                try {
                    MessagePackBufferUnpacker unpacker = new MessagePackBufferUnpacker(getMessagePack());
                    unpacker.wrap(response.data);
                    Value value = unpacker.readValue();
                    // A null value yields an empty string rather than an error.
                    String parsed = value == null ? "" : value.toString();
                    result = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }catch (IOException e) {
                    // Malformed MessagePack data ends here as a ParseError response.
                    result = Response.error(new ParseError(e));
                }catch (JsonSyntaxException e) {
                    result = Response.error(new ParseError(e));
                }
                break;
            }

            case JSON: {
                String parsed;
                try {
                    // If the named charset is unsupported, the bytes are decoded with the platform
                    // default charset instead, so this branch never produces a ParseError.
                    parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    parsed = new String(response.data);
                }
                result = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                break;
            }
        }
        return result;
    }
}
