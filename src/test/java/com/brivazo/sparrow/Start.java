package com.brivazo.sparrow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brivazo.sparrow.manager.ConfigManager;
import com.brivazo.sparrow.util.ConfigUtil;
import com.brivazo.sparrow.web.MGWebViewActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): plays the Android host for the app in Robolectric. It starts the API
 * server replacement that the JVM's proxy setting points at, launches the manifest's launcher
 * activity, lets its time pass, follows the link it opens and prints what the screens hold.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity init = open(launch);
        // The screen's 500 ms pass in step with real time, so the config answer can arrive.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println(init.getClass().getName() + " finishing: " + init.isFinishing());
        System.out.println("opens: " + next.getData());
        Activity web = open(next);
        WebView view = (WebView) ((MGWebViewActivity) web).getRootViewGroup().getChildAt(0);
        System.out.println(web.getClass().getName() + " loads: " + shadowOf(view).getLastLoadedUrl());
        System.out.println("saved config's default page: " + ConfigUtil.readConfig().getDefaultPage());
        System.out.println("config in use: " + ConfigManager.getInstance().getDefaultPageUrl());
    }

    /**
     * Starts the activity that the manifest resolves the intent to.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String name = intent.resolveActivityInfo(app.getPackageManager(), 0).name;
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
