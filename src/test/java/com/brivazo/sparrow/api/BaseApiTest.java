/*
 * Tests BaseApi against the shared API server replacement, whose recorded hits show what was sent.
 * The tests cover signed GET and POST, multipart image upload, the blocking get, makeUrl, web
 * param signing, the APK signature hash, the host switch, cancellation, the user agent, and how
 * status codes choose between success, failure and toasts. They also cover a resend after an
 * expired token and a single retry after a transport failure. Each request carries a unique param
 * value so that Net.hits can find its hits among those of earlier tests.
 */
package com.brivazo.sparrow.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.TestServer;
import com.brivazo.sparrow.api.base.BaseApi;
import com.brivazo.sparrow.data.InitData;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** BaseApi's public calls, against the API server replacement, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BaseApiTest {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The server keeps its hits across tests, so counts are always taken for one tag value and
     * never over all hits.
     */
    private final ApiServer server = TestServer.start();
    private final BaseApi api = BaseApi.getInstance();

    @Test
    public void getAndPostAreSignedAndParsed() {
        // A query already in the URL is kept beside the added params, and the signature covers it.
        Object got = getFirst(Net.CONFIG + "?from=get", Net.params("q", "get 19"));
        assertEquals(Net.PAGE, ((InitData) got).getResult().getDefaultPage());
        ApiServer.Hit hit = Net.hits(server, "q", "get 19").get(0);
        assertEquals("get", hit.params.get("from"));
        assertTrue(hit.params.keySet().containsAll(api.getSystemParams().keySet()));
        assertEquals(ApiServer.checksum(hit.params), hit.params.get("_at"));

        Net.Answers<InitData> post = new Net.Answers<InitData>();
        // A POST sends its params as a form-encoded body, with the space written as +, and keeps
        // them out of the query.
        api.post(Net.CONFIG + "?_json=1", Net.params("q", "post 19"), InitData.class, post);
        assertEquals(Net.PAGE, ((InitData) post.await(1).got.get(0)).getResult().getDefaultPage());
        hit = Net.hits(server, "q", "post 19").get(0);
        assertEquals("POST", hit.method);
        assertEquals("q=post+19", new String(hit.body, UTF_8));
        assertFalse(hit.uri.getRawQuery().contains("q="));
    }

    @Test
    public void postImageSendsMultipartJpeg() {
        Net.Answers<InitData> answers = new Net.Answers<InitData>();
        // An 8x8 bitmap compressed at quality 80. JPEG data starts with the bytes FF D8, which are
        // checked right after the part headers.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        api.postImage(Net.CONFIG + "?up=upload", "avatar", bitmap, 80, InitData.class, answers);
        assertTrue(answers.await(1).got.get(0) instanceof InitData);
        ApiServer.Hit hit = Net.hits(server, "up", "upload").get(0);
        assertEquals("POST", hit.method);
        assertTrue(hit.headers.getFirst("Content-Type")
                .startsWith("multipart/form-data; boundary="));
        // ISO-8859-1 maps each byte to one char, so the binary JPEG bytes survive the conversion
        // to String.
        String body = new String(hit.body, Charset.forName("ISO-8859-1"));
        assertTrue(body.contains(
                "Content-Disposition: form-data; name=\"avatar\"; filename=\"image.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n\u00ff\u00d8"));
    }

    @Test
    public void blockingGetReturnsTheAnswer() throws Exception {
        FutureTask<InitData> task = new FutureTask<InitData>(new Callable<InitData>() {
            public InitData call() throws Exception {
                // The blocking get runs on its own thread, which leaves the test thread free to
                // turn the main looper until the task is done.
                return api.get(Net.CONFIG, null, InitData.class, 10L);
            }
        });
        new Thread(task).start();
        Net.idleUntil(new Net.Done() {
            public boolean done() {
                return task.isDone();
            }
        });
        assertEquals(Net.PAGE, task.get().getResult().getDefaultPage());
    }

    @Test
    public void urlsSignsHostsCancelAndUserAgent() throws Exception {
        Uri url = Uri.parse(api.makeUrl(Net.CONFIG + "?from=makeUrl", null, false));
        Map<String, String> query = new HashMap<String, String>();
        for (String name : url.getQueryParameterNames()) {
            query.put(name, url.getQueryParameter(name));
        }
        assertEquals("1", query.get("_json"));
        assertEquals("makeUrl", query.get("from"));
        // makeUrl adds _json=1 and _at to the query, and _at equals the server's checksum over the
        // parsed query.
        assertEquals(ApiServer.checksum(query), query.get("_at"));

        Map<String, String> signed = api.generateSignParamsForWebRequest(Net.params("a", "1"));
        assertTrue(signed.keySet().containsAll(api.getSystemParams().keySet()));
        assertEquals(ApiServer.checksum(signed), signed.get("_at"));

        Context app = RuntimeEnvironment.getApplication();
        assertEquals("", api.getApkSign(7));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature("30820122")};
        // Worked case: with signature "30820122" and argument 7, getApkSign is the MD5 of
        // "308201227" written as 32 lowercase hex digits.
        byte[] sum = MessageDigest.getInstance("MD5").digest("308201227".getBytes(UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, sum)), api.getApkSign(7));

        try {
            // finally switches back to the online host, so later tests do not inherit the other
            // host.
            api.setHost2Juanniu125();
            assertTrue(api.makeUrl("http://www.brivazo.com/a", null, false)
                    .startsWith("http://www.juanniu.brivazo.com/a?"));
        } finally {
            api.setHost2Online();
        }

        Net.Answers<InitData> cancelled = new Net.Answers<InitData>();
        // Cancelled before the main looper runs: no answer is delivered.
        BaseApi.cancelRequest(api.get(Net.CONFIG, null, InitData.class, cancelled));
        BaseApi.cancelAllRequest(api.get(Net.CONFIG, null, InitData.class, cancelled));

        BaseApi.setUserAgent("Sparrow-test/22");
        api.get(Net.CONFIG, Net.params("ua", "agent"), InitData.class, null);
        // Waiting 300 ms gives any answer from the two cancelled requests time to arrive.
        Net.idleFor(300);
        assertTrue(cancelled.got.isEmpty());
        assertEquals("Sparrow-test/22",
                Net.hits(server, "ua", "agent").get(0).headers.getFirst("User-Agent"));
        // Set back to null so this agent does not carry over into later requests.
        BaseApi.setUserAgent(null);

        // A request in its resend after a transport failure can still be cancelled.
        server.answerNext(ApiServer.CONFIG_PATH, 503, 0, null);
        // The first try fails with 503, and the 500 ms delay keeps the resend open long enough to
        // cancel it.
        server.setDelay(500);
        int id = api.get(Net.CONFIG, Net.params("q", "cancel resend"), InitData.class, cancelled);
        Net.idleUntil(new Net.Done() {
            public boolean done() {
                return Net.hits(server, "q", "cancel resend").size() == 2;
            }
        });
        BaseApi.cancelRequest(id);
        // The 1000 ms wait outlasts the 500 ms delay, so the resend's answer would have arrived if
        // the cancel had not dropped it.
        Net.idleFor(1000);
        server.setDelay(0);
        assertTrue(cancelled.got.isEmpty());
    }

    /** The first answer of a BaseApi.get: the data, or the Integer code of a failure. */
    private Object getFirst(String url, Map<String, String> params) {
        Net.Answers<InitData> answers = new Net.Answers<InitData>();
        // Waits at most idleUntil's 10 s; if nothing arrives, got is empty and get(0) throws.
        api.get(url, params, InitData.class, answers);
        return answers.await(1).got.get(0);
    }

    private static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    @Test
    public void statusCodesPickSuccessOrFailureAndToast() {
        // Traced outcomes: 9998 still reaches onSuccess, 2001 fails and toasts the server's
        // message, and 44444 fails with the generic server_err toast.
        server.answerNext(ApiServer.CONFIG_PATH, 200, 9998, "");
        assertTrue(getFirst(Net.CONFIG, null) instanceof InitData);
        server.answerNext(ApiServer.CONFIG_PATH, 200, 2001, "Sold out");
        assertEquals(2001, getFirst(Net.CONFIG, null));
        assertEquals("Sold out", ShadowToast.getTextOfLatestToast());
        server.answerNext(ApiServer.CONFIG_PATH, 200, 44444, "x");
        assertEquals(44444, getFirst(Net.CONFIG, null));
        assertEquals(string(R.string.server_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredTokenIsSentAgain() {
        // A 4021 answer is first reported as a failure and the request is then sent again. The
        // second send gets the normal answer, giving two callbacks and two hits.
        server.answerNext(ApiServer.CONFIG_PATH, 200, 4021, "token expired");
        Net.Answers<InitData> answers = new Net.Answers<InitData>();
        api.get(Net.CONFIG, Net.params("q", "4021"), InitData.class, answers);
        List<Object> got = answers.await(2).got;
        assertEquals(4021, got.get(0));
        assertTrue(got.get(1) instanceof InitData);
        assertEquals(2, Net.hits(server, "q", "4021").size());
    }

    @Test
    public void transportFailureIsRetriedOnceThenReported() {
        // The single retry absorbs one 503, while two 503s in a row reach onFailure with code 503.
        server.answerNext(ApiServer.CONFIG_PATH, 503, 0, null);
        assertTrue(getFirst(Net.CONFIG, Net.params("q", "503 once")) instanceof InitData);
        assertEquals(2, Net.hits(server, "q", "503 once").size());

        server.answerNext(ApiServer.CONFIG_PATH, 503, 0, null);
        server.answerNext(ApiServer.CONFIG_PATH, 503, 0, null);
        assertEquals(503, getFirst(Net.CONFIG, null));
        assertEquals(string(R.string.server_err), ShadowToast.getTextOfLatestToast());

        // Loopback is reached without the proxy: nothing listens on port 1.
        assertEquals(0, getFirst("http://127.0.0.1:1/nmapi/x", null));
        // A connection that cannot be made fails with code 0 and the net_err_xd toast, unlike the
        // server_err toast of the 503 case.
        assertEquals(string(R.string.net_err_xd), ShadowToast.getTextOfLatestToast());
    }
}
