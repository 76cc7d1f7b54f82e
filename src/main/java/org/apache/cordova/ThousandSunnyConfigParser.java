/*
 * Loads a JSON config file from app-private storage once, in the constructor, and answers typed
 * lookups from that object. isReady reports whether the file was both read and parsed. The getters
 * return null, false or -1 when the object is missing or the key can't be read, and the file is
 * never read again.
 */
package org.apache.cordova;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ThousandSunnyConfigParser {
    private static String TAG = "ThousandSunnyConfigParser";
    private static String sConfigFileName = "ThousandSunnyConfig.json";

    private Context mContext = null;
    private JSONObject mJSONObject = null;
    private boolean mIsReady = false;

    public ThousandSunnyConfigParser(Context context) {
        mContext = context;
        // The file is read right away, so isReady and the getters reflect the file as it was at
        // construction.
        mJSONObject = getJSONObject();
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Always reports false and only logs.
     */
    public boolean forceUpdate() {
        LOG.d(TAG, "forceUpdate: false");
        return false;
    }

    JSONObject getJSONObject() {
        JSONObject jsonObj = null;
        String jsonStr = null;
        // With a null context nothing is read and mIsReady stays false.
        if (mContext != null) {
            try {
                FileInputStream jsonInput = mContext.getApplicationContext().openFileInput(sConfigFileName);
                int size;
                InputStream is = new BufferedInputStream(jsonInput);
                size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                jsonStr = new String(buffer, "UTF-8");
                LOG.d(TAG, "Successfullly read JOSN file!");
                // Set before parsing; a JSONException below resets it to false, so readiness also
                // needs a successful parse.
                mIsReady = true;

                jsonObj = new JSONObject(jsonStr);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mIsReady = false;
            } catch (IOException e) {
                e.printStackTrace();
                mIsReady = false;
            } catch (JSONException e) {
                e.printStackTrace();
                mIsReady = false;
            }
        }
        return jsonObj;
    }

    /* Return null if name is not found */
    public String getString(String name) {
        String s = null;
        LOG.d(TAG, "getString");
        if (mJSONObject != null) {
            try {
                // A missing key makes this log call throw first, so s remains null.
                LOG.d(TAG, "getString result: " + mJSONObject.getString(name));
                s = mJSONObject.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /* Return `false` if name is not found */
    public boolean getBoolean(String name) {
        boolean b  = false;
        LOG.d(TAG, "getBoolean");
        if (mJSONObject != null) {
            try {
                LOG.d(TAG, "getBoolean result: " + mJSONObject.getBoolean(name));
                // As in getString, a missing key throws in the log call and b stays false.
                b = mJSONObject.getBoolean(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    /* Return -1 if name is not found */
    public int getInt(String name) {
        int i = -1;
        if (mJSONObject != null) {
            try {
                // A missing key or a value that can't be read as an int leaves -1, which looks the
                // same as a stored -1.
                i = mJSONObject.getInt(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return i;
    }
}
