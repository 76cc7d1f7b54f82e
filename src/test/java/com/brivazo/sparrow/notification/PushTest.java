/*
 * Robolectric tests of the push path: intents shaped like the Getui and Xiaomi SDK broadcasts go
 * to the app's receivers, which send ids to the ApiServer from TestServer, store them in
 * SPreferenceManager and turn payloads into notifications. Network work runs on other threads and
 * posts back to the main looper, so helpers sleep in short steps while idling that looper, then
 * count secure hits on the server. MGPushManager and the preferences are shared across tests, so
 * ids carry System.nanoTime() to keep each test's counts its own.
 */
package com.brivazo.sparrow.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.TestServer;
import com.brivazo.sparrow.manager.SPreferenceManager;
import com.igexin.sdk.PushManager;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import apiserver.ApiServer;

/**
 * Push as the SDKs deliver it: broadcasts to the app's receivers, ids to the API server
 * replacement, pushes to the notification shade.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Actions the two SDK receivers listen for; deliver broadcasts intents carrying them.
     */
    private static final String GETUI_ACTION = "com.igexin.sdk.action.PUSH";
    private static final String MI_ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    /**
     * The %d becomes the push id; the url's ? and & must survive into the notification's link, as
     * passThroughPushBecomesNotification checks.
     */
    private static final String PAYLOAD = "{\"id\":%d,\"url\":\"http://m.shop.example/a?b=1&c=2\","
            + "\"title\":\"Sale\",\"content\":\"Half price\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /** SparrowApp registered both SDKs with the placeholders and the receiver's action. */
    @Test
    public void pushRegisteredAtStart() {
        assertSame(app, PushManager.getInstance().context);
        assertEquals(app.getString(R.string.xiaomi_app_id), MiPushClient.appId);
        assertEquals(app.getString(R.string.xiaomi_app_key), MiPushClient.appKey);

        // With push on, handling a Getui payload leaves NotifyReceiver.ACTION_PUSH as the latest
        // broadcast.
        MGPushManager.getInstance().setNeedPush(true);
        MGPushManager.getInstance().handlePushContent(app, MGPushManager.PUSH_FROM_GT,
                String.format(PAYLOAD, 7));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(NotifyReceiver.ACTION_PUSH, sent.get(sent.size() - 1).getAction());
    }

    /** A Getui client id goes to saveclient once within 6 h and is kept once accepted. */
    @Test
    public void getuiClientIdSentOnceAndKept() {
        ApiServer server = TestServer.start();
        String cid = "cid-" + System.nanoTime();

        // The next saveclient request gets HTTP 200 with code 9001 and message busy, which the
        // checks below show is not taken as acceptance: the server binds nothing to the device and
        // the id is not stored.
        server.answerNext(ApiServer.SAVE_CLIENT_PATH, 200, 9001, "busy");
        sendGetuiClientId(cid);
        String did = awaitHit(server, ApiServer.SAVE_CLIENT_PATH, "client", cid, 1);
        assertFalse(cid.equals(server.clientOf(did)));
        assertFalse(cid.equals(pref(MGPushManager.KEY_CLIENT_ID)));

        // Not kept, so the same id goes again at once; now the server accepts it.
        sendGetuiClientId(cid);
        awaitHit(server, ApiServer.SAVE_CLIENT_PATH, "client", cid, 2);
        assertEquals(cid, server.clientOf(did));
        assertEquals(cid, pref(MGPushManager.KEY_CLIENT_ID));

        // After acceptance the same id is not sent again, and 300 ms of settling leaves the count
        // at 2.
        sendGetuiClientId(cid);
        settle(300);
        assertEquals(2, count(server, ApiServer.SAVE_CLIENT_PATH, "client", cid));
    }

    /** A Xiaomi register result sends the regId to saveregid and subscribes the topic. */
    @Test
    public void xiaomiRegisterSendsRegIdAndSubscribes() {
        ApiServer server = TestServer.start();
        String regId = "reg-" + System.nanoTime();
        // Cleared so the topic checked below can only come from this register result.
        MiPushClient.topic = null;

        sendMi(new MiPushCommandMessage("register", Arrays.asList(regId), ErrorCode.SUCCESS));
        String did = awaitHit(server, ApiServer.SAVE_REG_ID_PATH, "regId", regId, 1);
        assertEquals(regId, server.regIdOf(did));
        assertEquals("brivazo", MiPushClient.topic);
        assertEquals(regId, pref(MGPushManager.KEY_XIAOMI_REG_ID));
    }

    /** Pass-through pushes become notifications opening sparrow://push; none with push off. */
    @Test
    public void passThroughPushBecomesNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MGPushManager.getInstance().setNeedPush(true);

        sendGetuiPayload(String.format(PAYLOAD, 7));
        // Both SDK paths are fed, with ids 7 and 8, and each must yield one notification.
        sendMi(new MiPushMessage(String.format(PAYLOAD, 8), "brivazo", null, 1));
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification n : shown) {
            assertEquals("Sale", shadowOf(n).getContentTitle());
            assertEquals("Half price", shadowOf(n).getContentText());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, tap.getAction());
            Uri uri = tap.getData();
            assertEquals("sparrow://push", uri.getScheme() + "://" + uri.getHost());
            assertTrue(uri.getQueryParameter("id").matches("[78]"));
            assertEquals("http://m.shop.example/a?b=1&c=2", uri.getQueryParameter("url"));
        }

        // With push off neither path adds a notification; finally turns it back on because later
        // tests share MGPushManager.
        MGPushManager.getInstance().setNeedPush(false);
        try {
            sendGetuiPayload(String.format(PAYLOAD, 9));
            sendMi(new MiPushMessage(String.format(PAYLOAD, 10), "brivazo", null, 1));
            assertEquals(2, shadowOf(nm).getAllNotifications().size());
        } finally {
            MGPushManager.getInstance().setNeedPush(true);
        }
    }

    /** saveClientId sends the stored client id and regId again. */
    @Test
    public void saveClientIdResendsStoredIds() {
        ApiServer server = TestServer.start();
        String cid = "cid-" + System.nanoTime();
        String regId = "reg-" + System.nanoTime();
        // Ids are stored directly with nothing sent, so the hits below come only from
        // saveClientId.
        SPreferenceManager.instance().setString(MGPushManager.KEY_CLIENT_ID, cid);
        SPreferenceManager.instance().setString(MGPushManager.KEY_XIAOMI_REG_ID, regId);

        MGPushManager.getInstance().saveClientId();
        String did = awaitHit(server, ApiServer.SAVE_CLIENT_PATH, "client", cid, 1);
        awaitHit(server, ApiServer.SAVE_REG_ID_PATH, "regId", regId, 1);
        assertEquals(cid, server.clientOf(did));
        assertEquals(regId, server.regIdOf(did));
    }

    /**
     * Builds the intent the Getui receiver gets for a client id: action extra 10002 with a
     * clientid extra.
     */
    private void sendGetuiClientId(String cid) {
        Intent intent = new Intent(GETUI_ACTION);
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", cid);
        deliver(intent);
    }

    /**
     * The payload goes as UTF-8 bytes under action 10001.
     */
    private void sendGetuiPayload(String json) {
        Intent intent = new Intent(GETUI_ACTION);
        intent.putExtra("action", 10001);
        intent.putExtra("payload", json.getBytes(Charset.forName("UTF-8")));
        deliver(intent);
    }

    /**
     * Xiaomi messages travel as a Serializable under mipush_message.
     */
    private void sendMi(java.io.Serializable message) {
        deliver(new Intent(MI_ACTION).putExtra("mipush_message", message));
    }

    /**
     * Idling runs the receivers before the caller goes on.
     */
    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String pref(String key) {
        return SPreferenceManager.instance().getString(key);
    }

    /** Runs the main looper until the server has had n requests on path with name=value and
     *  the last answer has come back; gives the request's _did. */
    private static String awaitHit(ApiServer server, String path, String name, String value, int n) {
        // Polls in 20 ms settles for up to 10 s, then settles 300 ms more so the answer is
        // handled; the count must then equal n exactly, so an extra send fails too. The loop keeps
        // the _did of the last matching hit.
        long end = System.currentTimeMillis() + 10000;
        while (count(server, path, name, value) < n && System.currentTimeMillis() < end) {
            settle(20);
        }
        settle(300);
        assertEquals(n, count(server, path, name, value));
        String did = null;
        for (ApiServer.Hit hit : server.hits()) {
            if (hit.uri.getPath().equals(path) && value.equals(hit.params.get(name))) {
                did = hit.params.get("_did");
            }
        }
        return did;
    }

    private static int count(ApiServer server, String path, String name, String value) {
        int n = 0;
        for (ApiServer.Hit hit : server.hits()) {
            // Only hits flagged secure are counted, so a matching plain request leaves the count
            // unchanged.
            if (hit.uri.getPath().equals(path) && value.equals(hit.params.get(name)) && hit.secure) {
                n++;
            }
        }
        return n;
    }

    /** Lets the network threads work for ms while the main looper runs what they post. */
    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while runs at least one 10 ms step even when ms is 0; an interrupt is rethrown
        // unchecked.
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }
}
