/*
 * Tests AMExecutor against the API server replacement started by TestServer. A string GET, a byte
 * GET with a progress listener and a form POST parsed as JSON each come back with an OK status. A
 * request slower than the timeout is sent twice and then fails with code 0, and a query changed
 * after signing is answered with BAD_SIGN. Every answer and failure code is appended to one list,
 * and the tests wait on that list's size while the main looper runs.
 */
package com.brivazo.sparrow.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivazo.sparrow.TestServer;
import com.brivazo.sparrow.api.base.BaseApi;
import com.brivazo.sparrow.api.net.AMCallback;
import com.brivazo.sparrow.api.net.AMExecutor;
import com.brivazo.sparrow.api.net.AMMediaType;
import com.brivazo.sparrow.api.net.AMRequest;
import com.brivazo.sparrow.api.net.AMRequestBody;
import com.brivazo.sparrow.api.net.AMRequestListener;
import com.brivazo.sparrow.data.MGBaseData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** AMExecutor's raw calls on a URL signed by BaseApi.makeUrl, and the server's _at check. */
@RunWith(RobolectricTestRunner.class)
public class AMExecutorTest {
    private final AMExecutor executor = new AMExecutor(RuntimeEnvironment.getApplication());
    /**
     * Shared by every callback that record() makes. A success adds the response object and a
     * failure adds the Integer status code, so index i holds the i-th answer to arrive.
     */
    private final List<Object> got = new ArrayList<Object>();

    private <T> AMCallback<T> record() {
        return new AMCallback<T>() {
            public void onResponse(T response) {
                got.add(response);
            }

            public void onFailure(int statusCode, String errMsg) {
                got.add(statusCode);
            }
        };
    }

    /**
     * Waits on a count rather than on a particular request, so callers wait after each enqueue to
     * keep list order equal to request order.
     */
    private void await(final int count) {
        Net.idleUntil(new Net.Done() {
            public boolean done() {
                return got.size() >= count;
            }
        });
    }

    private static int code(String json) {
        return new Gson().fromJson(json, MGBaseData.class).status.code;
    }

    @Test
    public void enqueueByteStringAndSimplePost() throws Exception {
        TestServer.start();
        String url = BaseApi.getInstance().makeUrl(Net.CONFIG, null, false);
        executor.enqueueString(1, new AMRequest.Builder().get().url(url).build(),
                this.<String>record(), null, false);
        await(1);
        final int[] ended = {0};
        executor.enqueueByte(new AMRequest.Builder().get().url(url).build(),
                this.<byte[]>record(), new AMRequestListener() {
                    public void onStart(long downloaded, long total) {
                    }

                    public void onEnd(int errnoCode, long downloaded, long total) {
                        ended[0] = errnoCode;
                    }
                });
        await(2);
        // The listener's onEnd reported 200 for the byte download.
        assertEquals(200, ended[0]);
        // makeUrl signs q and _json for a POST body and leaves them out of the URL.
        String postUrl = BaseApi.getInstance().makeUrl(Net.CONFIG, Net.params("q", "23"), true);
        // The body must repeat the q and _json that makeUrl signed but left out of the URL;
        // otherwise the server would not see the signed params.
        AMRequestBody form = AMRequestBody.create(
                AMMediaType.parse("application/x-www-form-urlencoded"), "q=23&_json=1");
        executor.enqueueSimplePost(new AMRequest.Builder().post(form).url(postUrl).build(),
                this.<JSONObject>record());
        await(3);
        assertEquals(ApiServer.OK, code((String) got.get(0)));
        assertEquals(ApiServer.OK, code(new String((byte[]) got.get(1), "UTF-8")));
        JSONObject posted = (JSONObject) got.get(2);
        assertEquals(ApiServer.OK, posted.getJSONObject("status").getInt("code"));
        assertTrue(posted.getJSONObject("result").has("defaultPage"));
    }

    @Test
    public void everyRequestRetriesItsTimeoutOnce() {
        final ApiServer server = TestServer.start();
        // With a 100 ms timeout and a 500 ms server delay, every attempt times out.
        executor.setTimeout(100);
        server.setDelay(500);
        try {
            for (int i = 1; i <= 2; i++) {
                final String slow = "slow " + i;
                String url = BaseApi.getInstance().makeUrl(Net.CONFIG, Net.params("q", slow), false);
                executor.enqueueString(10 + i, new AMRequest.Builder().get().url(url).build(),
                        this.<String>record(), null, false);
                await(i);
                // A distinct q on each loop keeps the two requests' hits apart, and waiting for
                // two hits shows exactly one resend per request.
                Net.idleUntil(new Net.Done() {
                    public boolean done() {
                        return Net.hits(server, "q", slow).size() == 2;
                    }
                });
                // A timeout is reported as code 0. The second loop passing shows the resend is
                // counted per request and is not used up by the first one.
                assertEquals(0, got.get(i - 1));
                assertEquals(2, Net.hits(server, "q", slow).size());
            }
        } finally {
            // The server is started once per JVM, so the delay is reset to keep it from slowing
            // later tests.
            server.setDelay(0);
        }
    }

    @Test
    public void serverRejectsATamperedParam() {
        TestServer.start();
        String url = BaseApi.getInstance().makeUrl(Net.CONFIG, Net.params("tamper", "1"), false);
        // The value is changed after signing, so _at was computed over tamper=1.
        executor.enqueueString(2, new AMRequest.Builder().get()
                .url(url.replace("tamper=1", "tamper=2")).build(), this.<String>record(), null,
                false);
        await(1);
        assertEquals(ApiServer.BAD_SIGN, code((String) got.get(0)));
    }
}
