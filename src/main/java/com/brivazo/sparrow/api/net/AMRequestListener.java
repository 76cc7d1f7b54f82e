/*
 * Reports request start and end, with timestamps, sizes and final status.
 */
package com.brivazo.sparrow.api.net;

public interface AMRequestListener {

    public void onStart(long startTimestamp, long requestSize);

    public void onEnd(int statusCode, long finishTimestamp, long responseSize);

}
