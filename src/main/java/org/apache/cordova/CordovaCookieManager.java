/*
 * Keeps a list of cookie URLs and an accept flag in a private JSON file, and reads cookies for
 * those URLs back from the platform CookieManager. Each setter reads the JSON through readJSON,
 * changes it, writes it with writeJSON and then drops the cache, so the next read loads the file
 * again. readJSON caches the parsed object; a missing or unparsable file yields null, and the
 * setters then start from the default format.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaCookieManager {
    private static String TAG = "CordovaCookieManager";
    private static CordovaCookieManager sManager = null;
    /**
     * Starting content when no stored JSON can be read: accept on and an empty URL list.
     */
    private static String sDefaultJSONFormat = "{ACCEPT:true, URLS:[]}";
    private static String sJSONFileName= "CachedCookieNames";

    protected Context mContext;

    /* Cached JSON Object */
    private JSONObject mCachedObject = null;

    public CordovaCookieManager(Context context) {
        mContext = context;
    }

    /**
     * Returns one shared instance; the context from the first call is kept and contexts passed
     * later are ignored.
     */
    public static CordovaCookieManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new CordovaCookieManager(context);
        }
        return sManager;
    }

    public void setAcceptCookie(boolean accept) {
        JSONObject object = readJSON();
        try {
            if (object ==  null) {
                object = new JSONObject(sDefaultJSONFormat);
            }

            object.put("ACCEPT", accept);
            writeJSON(object);
            // Clearing the cache after writing forces the next readJSON to reload from the file.
            mCachedObject = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no readable file or no ACCEPT value in it.
     */
    public boolean getAcceptCookie() {
        boolean accept = false;
        JSONObject object = readJSON();
        if (object != null) {
            try {
                accept = object.getBoolean("ACCEPT");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return accept;
    }

    public void setCookie(String url, String value) {
        JSONObject object = readJSON();
        try {
            if (object ==  null) {
                object = new JSONObject(sDefaultJSONFormat);
            }

            JSONArray array = object.optJSONArray("URLS");
            // If the stored object has no URLS array, nothing is written.
            if (array != null) {
                int i;
                // A URL already present is rewritten at its own index and the loop stops early, so
                // with URLS ["a","b"] adding "b" leaves i at 1 and nothing is appended, while
                // adding "c" ends with i at 2, equal to the length, and appends it.
                for (i = 0; i < array.length(); i++) {
                    if (array.getString(i).equals(url)) {
                        array.put(i, url);
                        break;
                    }
                }
                if (array.length() == i) {
                    array.put(url);
                }
                object.put("URLS", array);
                writeJSON(object);
                mCachedObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public HashMap<String, String> getCookies() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        JSONObject object = readJSON();
        if (object != null) {
            JSONArray array = object.optJSONArray("URLS");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String url = array.optString(i);
                    // Cookies are looked up in the platform CookieManager at call time; URLs with
                    // no cookie are left out of the map.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null) {
                        hashMap.put(url, cookie);
                    }
                }
            }
        }

        return hashMap;
    }

    protected void writeJSON(JSONObject object) {
        // Without a context nothing is written, and write errors are only printed, so callers
        // still clear their cache afterwards.
        if (mContext == null) return ;

        FileOutputStream jsonOutput = null;
        try {
            // MODE_PRIVATE replaces the file's previous contents.
            jsonOutput = mContext.getApplicationContext().openFileOutput(sJSONFileName, Context.MODE_PRIVATE);
            jsonOutput.write(object.toString().getBytes());
            LOG.d(TAG, "Successfullly write JOSN file!");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (jsonOutput != null) jsonOutput.close();
            } catch (IOException e) {}
        }
    }
    
    protected JSONObject readJSON() {
        JSONObject jsonObj = null;
        String jsonStr = null;

        if (mContext == null) return jsonObj;

        // The cached object is the same instance callers receive, so setters change it in place
        // before writing it.
        if (mCachedObject != null) {
            jsonObj = mCachedObject;
        } else {
            try {
                FileInputStream jsonInput = mContext.getApplicationContext().openFileInput(sJSONFileName);
                int size;
                InputStream is = new BufferedInputStream(jsonInput);
                size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                jsonStr = new String(buffer, "UTF-8");
                LOG.d(TAG, "Successfullly read JOSN file!");

                // Only a successful parse fills the cache; on any failure null is returned and the
                // file is read again on the next call.
                mCachedObject = new JSONObject(jsonStr);
                jsonObj = mCachedObject;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObj;
    }
}
