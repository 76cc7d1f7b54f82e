/*
 * A lazily created single instance reads the display metrics once and reports the screen width and
 * height in pixels.
 */
package com.brivazo.sparrow.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenTools {

    private static ScreenTools sInstance;

    private final DisplayMetrics mMetrics;

    private ScreenTools(Context ctx) {
        mMetrics = ctx.getResources().getDisplayMetrics();
    }

    public static ScreenTools instance(Context ctx) {
        if (sInstance == null) {
            // Metrics come from the application context, so the shared instance refers to no
            // activity.
            sInstance = new ScreenTools(ctx.getApplicationContext());
        }
        return sInstance;
    }

    public int getScreenWidth() {
        return mMetrics.widthPixels;
    }

    public int getScreenHeight() {
        return mMetrics.heightPixels;
    }
}
