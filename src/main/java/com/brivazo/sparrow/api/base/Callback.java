/*
 * Delivers a parsed result, or a status code and error message.
 */
package com.brivazo.sparrow.api.base;

interface Callback<T> {

    void onSuccess(T result);

    void onFailure(int statusCode, String errMsg);
}
