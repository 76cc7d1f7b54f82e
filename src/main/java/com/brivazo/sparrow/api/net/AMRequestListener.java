package com.brivazo.sparrow.api.net;

/**
 * Progress hooks that are attached to requests through setOnRequestListener.
 */
public interface AMRequestListener {

    public void onStart(long downloaded, long total);

    public void onEnd(int errnoCode, long downloaded, long total);

}
