/*
 * Robolectric tests of ImageRequestUtils' two loaders, which answer through an OnRequestListener:
 * one loads a file uri at full size, the other loads a path resized to given dimensions. A third
 * case asks the test server for an image it lacks and expects a failure. Answers arrive on the
 * main looper, so await runs it in steps.
 */
package com.brivazo.sparrow.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.net.Uri;

import com.brivazo.sparrow.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ImageRequestUtilsTest {

    /**
     * Holds whichever answer came; both fields stay unset until then.
     */
    static class Answer implements ImageRequestUtils.OnRequestListener {
        Bitmap bitmap;
        boolean failed;

        @Override
        public void onSuccess(Bitmap b) { bitmap = b; }

        @Override
        public void onFailed() { failed = true; }
    }

    private static void await(Answer a) throws InterruptedException {
        // Up to 500 rounds of 10 ms, stopping at the first answer of either kind; a timeout simply
        // returns and the assertions report it.
        for (int i = 0; i < 500 && a.bitmap == null && !a.failed; i++) {
            Thread.sleep(10);
            // Picasso batches its answers 200 ms apart on the fake clock.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void loadsBitmapFromFileUriAndResizedFromFile() throws Exception {
        Answer full = new Answer(), resized = new Answer();
        File dir = new File("src/main/res/drawable").getAbsoluteFile();
        ImageRequestUtils.requestBitmap(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(dir, "pre_landing.png")).toString(), full);
        ImageRequestUtils.requestBitmapFromFile(RuntimeEnvironment.getApplication(),
                dir + "/landing.png", 24, 12, resized);
        await(full);
        await(resized);
        // The file uri load keeps the image's own width of 48, while the path load is scaled to
        // exactly 24 by 12.
        assertEquals(48, full.bitmap.getWidth());
        assertEquals(24, resized.bitmap.getWidth());
        assertEquals(12, resized.bitmap.getHeight());
    }

    @Test
    public void urlTheServerDoesNotKnowFails() throws Exception {
        ApiServer server = TestServer.start();
        Answer a = new Answer();
        ImageRequestUtils.requestBitmap(RuntimeEnvironment.getApplication(),
                "http://api.brivazo.com/images/none.png", a);
        await(a);
        assertTrue(a.failed);
        assertNull(a.bitmap);
        boolean asked = false;
        // Confirms the request reached the server, so the failure follows a request that was
        // actually sent.
        for (ApiServer.Hit hit : server.hits()) {
            asked |= "/images/none.png".equals(hit.uri.getPath());
        }
        assertTrue(asked);
    }
}
