package com.brivazo.sparrow.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.TestServer;
import com.brivazo.sparrow.act.InitActivity;
import com.brivazo.sparrow.data.InitData;
import com.brivazo.sparrow.manager.ConfigManager;
import com.brivazo.sparrow.util.ConfigUtil;
import com.google.gson.Gson;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/** The launcher fetches and saves the config, then opens the web screen. */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
    private static final String OLD_PAGE = "http://m.shop.example/old";

    /**
     * Counts only secure config-path requests. The shared server keeps hits from earlier tests, so
     * callers compare against a count taken before the activity starts.
     */
    private static int configHits(ApiServer server) {
        int count = 0;
        for (ApiServer.Hit hit : server.hits()) {
            count += ApiServer.CONFIG_PATH.equals(hit.uri.getPath()) && hit.secure ? 1 : 0;
        }
        return count;
    }

    @Before
    public void saveAnOldConfig() {
        // Each test starts from a saved config whose defaultPage is OLD_PAGE, which makes a kept
        // value distinguishable from a replaced one.
        ConfigManager.getInstance().refresh(new Gson().fromJson(
                "{\"defaultPage\":\"" + OLD_PAGE + "\"}", InitData.Result.class));
    }

    @Test
    public void startFetchesConfigThenOpensWeb() {
        ApiServer server = TestServer.start();
        int before = configHits(server);
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        ImageView bg = (ImageView) activity.findViewById(R.id.landing_bg);
        assertEquals(R.drawable.pre_landing, shadowOf(bg.getDrawable()).getCreatedFromResId());

        Net.idleUntil(new Net.Done() {
            public boolean done() {
                return Net.PAGE.equals(ConfigManager.getInstance().getDefaultPageUrl());
            }
        });
        assertEquals(Net.PAGE, ConfigManager.getInstance().getDefaultPageUrl());
        assertEquals(Net.PAGE, ConfigUtil.readConfig().getDefaultPage());
        assertEquals(before + 1, configHits(server));
        // Saving the config does not end the screen; it finishes only after the 500 ms have
        // passed.
        assertFalse(activity.isFinishing());

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("sparrow://web", next.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedFetchKeepsSavedConfig() {
        final ApiServer server = TestServer.start();
        // The failure is resent once before it is reported.
        server.answerNext(ApiServer.CONFIG_PATH, 500, 0, null);
        server.answerNext(ApiServer.CONFIG_PATH, 500, 0, null);
        final int before = configHits(server);
        Robolectric.buildActivity(InitActivity.class).setup();
        Net.idleUntil(new Net.Done() {
            public boolean done() {
                return configHits(server) >= before + 2;
            }
        });
        // The extra 300 ms shows that no third request follows the resend.
        Net.idleFor(300);
        assertEquals(before + 2, configHits(server));
        // The failure leaves both ConfigManager's page and the saved page at OLD_PAGE.
        assertEquals(OLD_PAGE, ConfigManager.getInstance().getDefaultPageUrl());
        assertEquals(OLD_PAGE, ConfigUtil.readConfig().getDefaultPage());
    }
}
