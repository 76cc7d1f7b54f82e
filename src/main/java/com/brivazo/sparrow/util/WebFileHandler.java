package com.brivazo.sparrow.util;

import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaWebView;

/**
 * Puts scripts from the assets into web pages.
 */
public class WebFileHandler {

    /**
     * Runs the script of an asset file in the page the view shows. The script goes in Base64, so
     * no character of it is changed on the way.
     */
    public static void injectScriptFile(CordovaWebView view, String assetPath) {
        try {
            InputStream input = ((View) view).getContext().getAssets().open(assetPath);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            input.close();
            String script = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            view.loadUrl("javascript:(function(){var s=document.createElement('script');s.text=window.atob('"
                    + script + "');document.documentElement.appendChild(s);})()");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
