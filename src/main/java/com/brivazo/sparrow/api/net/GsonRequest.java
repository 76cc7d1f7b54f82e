/*
 * Volley request that maps the response body onto an instance of a given class using the shared
 * Gson. For MessagePack bodies it reads one value, takes its text form and feeds that to Gson.
 * Other bodies are decoded with the charset from the response headers. Decoding and syntax
 * failures become a ParseError response rather than a thrown exception.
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

class GsonRequest<T> extends BaseRequest<T> {
    /**
     * Target type for Gson's reflection.
     */
    private final Class<T> clazz;

    /**
     * Make a Body request and return a parsed object from JSON.
     * @param url URL of the request to make
     * @param clazz Relevant class object, for Gson's reflection
     * @param headers Map of request headers
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, byte[] body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, headers, body, listener, errorListener);
        this.clazz = clazz;
    }

    @Override
    protected Response<T> parserNetworkResponseContent(NetworkResponse response, ResponseContentType contentType) {
        Response result = null;
        switch(contentType) {
            case MSGPACK: {
                try {
                    MessagePackBufferUnpacker unpacker = new MessagePackBufferUnpacker(getMessagePack());
                    unpacker.wrap(response.data);
                    // Only the first MessagePack value is read; any later bytes in the body are
                    // ignored.
                    Value value = unpacker.readValue();
                    // A null value yields empty text, which Gson turns into a null object rather
                    // than an error, so a null result can reach the listener.
                    String json = value == null ? "" : value.toString();
                    T parsed = getGson().fromJson(json, clazz);

                    result = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }catch (IOException e) {
                    result = Response.error(new ParseError(e));
                }catch (JsonSyntaxException e) {
                    result = Response.error(new ParseError(e));
                }
                break;
            }

            case JSON: {
                try {
                    // The charset comes from the response Content-Type header; an unsupported one
                    // ends as a ParseError.
                    String json = new String(
                            response.data, HttpHeaderParser.parseCharset(response.headers));
                    T parsed = getGson().fromJson(json, clazz);

                    result = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }catch (UnsupportedEncodingException e) {
                    result = Response.error(new ParseError(e));
                }catch (JsonSyntaxException e) {
                    result = Response.error(new ParseError(e));
                }
                break;
            }
        }
        return result;
    }
}
