/*
 * Receives a response, or a status code and message on failure.
 */
package com.brivazo.sparrow.api.net;

public interface AMCallback<T> {

    public void onResponse(T response);

    public void onFailure(int statusCode, String errMsg);

}
