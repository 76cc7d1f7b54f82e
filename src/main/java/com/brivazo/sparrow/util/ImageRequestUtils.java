/*
 * Loads bitmaps through Picasso and reports them to an OnRequestListener. Every public entry
 * funnels into the private requestBitmap, which creates a RequestTarget, parks it in the static
 * mTargetMap and hands it to Picasso. The target removes itself from the map after reporting
 * success or failure. Keeping the target in the map holds it strongly while the load runs, because
 * Picasso references targets only weakly.
 */
package com.brivazo.sparrow.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.HashMap;

public class ImageRequestUtils {

    /**
     * Keyed by each target's toString, which RequestTarget does not override. The map is created
     * lazily on the first request.
     */
    private static HashMap<String, Target> mTargetMap;

    public static void requestBitmap(final Context ctx, String url,
            final OnRequestListener listener) {
        try {
            requestBitmap(ctx, Uri.parse(url), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestBitmapFromFile(final Context ctx, String path, int width, int height,
            final OnRequestListener listener) {
        try {
            requestBitmap(ctx, Uri.fromFile(new File(path)), true, width, height, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestBitmap(final Context ctx, Uri url,
            final OnRequestListener listener) {
        requestBitmap(ctx, url, false, 0, 0, listener);
    }

    private static void requestBitmap(Context ctx, Uri url, boolean needResize, int width,
            int height, final OnRequestListener listener) {
        // A null Uri does nothing, and the listener is never called.
        if (url != null) {
            if (mTargetMap == null) {
                mTargetMap = new HashMap<String, Target>();
            }
            RequestTarget target = new RequestTarget(listener);
            mTargetMap.put(target.toString(), target);
            RequestCreator creator = Picasso.with(ctx).load(url);
            // Resizing needs both sides set: a request from requestBitmapFromFile for 200 by 0
            // loads at full size.
            if (needResize && (width != 0 && height != 0)) {
                creator.resize(width, height);
            }
            creator.into(target);
        }
    }

    public interface OnRequestListener {

        public void onSuccess(Bitmap bitmap);

        public void onFailed();
    }

    public static class RequestTarget implements Target {

        OnRequestListener mListener;

        public RequestTarget(OnRequestListener l) {
            this.mListener = l;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (mListener != null) {
                mListener.onSuccess(bitmap);
            }
            // Removing the target after the callback drops the map's reference, so the target can
            // be collected.
            mTargetMap.remove(this.toString());
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (mListener != null) {
                mListener.onFailed();
            }
            mTargetMap.remove(this.toString());
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

    }
}
