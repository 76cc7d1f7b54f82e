/*
 * Decides whether the launch screen shows a landing image and puts it in the given ImageView. The
 * image for the current landing page is read through MGImageCacheUtils. If that is absent, a
 * background download starts and the last image that loaded is shown instead, so a new landing
 * image first appears on a later launch.
 */
package com.brivazo.sparrow.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.brivazo.sparrow.app.SparrowApp;
import com.brivazo.sparrow.data.InitData.Result;
import com.brivazo.sparrow.manager.SPreferenceManager;
import com.brivazo.sparrow.util.ImageRequestUtils.OnRequestListener;

public class MGWelcomeImageUtils {

    ImageView mImageView;
    Result result;

    private final String KEY_LAST_MODEL_IMAGE = "key_last_model_image";

    public MGWelcomeImageUtils(ImageView imageView, Result result) {
        this.mImageView = imageView;
        this.result = result;
    }

    public boolean needShowWelcomeImage() {
        // This local shadows the field, which is why the config is read through this.result below.
        boolean result = false;
        // The view is hidden first, so every false return leaves it gone.
        mImageView.setVisibility(View.GONE);
        if (this.result == null || TextUtils.isEmpty(this.result.getLandingPage())) {
            return result;
        }
        Bitmap bitmap = MGImageCacheUtils.readBitmap(SparrowApp.sApp, this.result.getLandingPage());
        if (bitmap == null) {
            downloadBitmap();
            String url = SPreferenceManager.instance().getString(KEY_LAST_MODEL_IMAGE);
            bitmap = MGImageCacheUtils.readBitmap(SparrowApp.sApp, url);
        }
        if (bitmap != null) {
            result = true;
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageBitmap(bitmap);
        }
        return result;
    }

    private void downloadBitmap() {
        ImageRequestUtils
                .requestBitmap(SparrowApp.sApp, result.getLandingPage(),
                        new OnRequestListener() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                MGImageCacheUtils.writeBitmap(SparrowApp.sApp,
                                        result.getLandingPage(), bitmap);
                                SPreferenceManager manager = SPreferenceManager.instance();
                                // The URL is recorded after the write, so the fallback key names
                                // the last landing image that loaded.
                                manager.setString(KEY_LAST_MODEL_IMAGE, result.getLandingPage());
                            }

                            @Override
                            public void onFailed() {

                            }
                        });
    }

}
