/*
 * Saves and loads bitmaps as files in the app's cache directory, each named "img_" plus the url's
 * hashCode, so one url always maps to the same file.
 */
package com.brivazo.sparrow.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps kept in the app's cache directory, one file per url.
 */
public class MGImageCacheUtils {

    public static void writeBitmap(Context ctx, String url, Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(getFile(ctx, url));
            // PNG ignores the quality value; any earlier file for the url is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when nothing is kept for the url.
     */
    public static Bitmap readBitmap(Context ctx, String url) {
        File file = getFile(ctx, url);
        // decodeFile also gives null when the file exists but cannot be decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private static File getFile(Context ctx, String url) {
        return new File(ctx.getCacheDir(), "img_" + url.hashCode());
    }
}
