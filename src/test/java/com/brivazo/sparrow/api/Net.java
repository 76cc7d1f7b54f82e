/*
 * Waits turn the main looper in 5 ms real-time steps until a condition holds or a deadline passes.
 * Alongside them are single-entry param maps and a filter that picks the server's recorded hits by
 * one param value.
 */
package com.brivazo.sparrow.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivazo.sparrow.api.base.UICallback;
import com.brivazo.sparrow.data.MGBaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;

/**
 * Helpers of the network tests: a callback that records what reaches it, and waits that keep the
 * main looper running, where Volley delivers.
 */
final class Net {
    static final String CONFIG = "http://www.shop.example" + ApiServer.CONFIG_PATH;
    /** The defaultPage of stubs/server/config.json. */
    static final String PAGE = "http://m.shop.example/sparrow/index?ptp=app.home";

    private Net() {
    }

    /** Runs the main looper until done() or 10 s. */
    static void idleUntil(Done done) {
        // The 10 s cap ends the wait without failing; callers find out through their own asserts.
        long end = System.currentTimeMillis() + 10000;
        while (!done.done() && System.currentTimeMillis() < end) {
            // idle runs whatever is due now on the main looper, and the sleep gives network
            // threads real time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void idleFor(long ms) {
        // Real time decides the end, not looper time.
        final long end = System.currentTimeMillis() + ms;
        idleUntil(new Done() {
            public boolean done() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    static Map<String, String> params(String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        return params;
    }

    /**
     * Matches exact values only; a hit without the key never matches, since value.equals(null) is
     * false.
     */
    static List<ApiServer.Hit> hits(ApiServer server, String key, String value) {
        List<ApiServer.Hit> found = new ArrayList<ApiServer.Hit>();
        for (ApiServer.Hit hit : server.hits()) {
            if (value.equals(hit.params.get(key))) {
                found.add(hit);
            }
        }
        return found;
    }

    interface Done {
        boolean done();
    }

    /** Records each answer: the data on success, the Integer code on failure. */
    static class Answers<T extends MGBaseData> implements UICallback<T> {
        /**
         * Answers are delivered on the main looper, the same thread that waits on them, so a plain
         * list is enough.
         */
        final List<Object> got = new ArrayList<Object>();

        public void onSuccess(T result) {
            got.add(result);
        }

        public void onFailure(int statusCode, String errMsg) {
            got.add(statusCode);
        }

        /**
         * Returns itself so a caller can read got in the same expression.
         */
        Answers<T> await(final int count) {
            idleUntil(new Done() {
                public boolean done() {
                    return got.size() >= count;
                }
            });
            return this;
        }
    }
}
