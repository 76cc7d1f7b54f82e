/*
 * Builds signed request URLs and runs typed HTTP calls through a lazily created singleton that
 * wraps an AMExecutor and a Gson instance. Each get, post or postImage call merges caller, URL and
 * system parameters, adds a timestamp and a native checksum, then enqueues the request with an
 * anonymous callback. That callback routes the parsed MGBaseData or transport error into
 * handleResponse or handleErrorResponse, which show toasts, call the UICallback and decide whether
 * the executor should resend. A per-request NetworkEvent is filled along the way, but its network
 * details are only gathered in debuggable builds.
 */
package com.brivazo.sparrow.api.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivazo.sparrow.R;
import com.brivazo.sparrow.api.net.AMCallback;
import com.brivazo.sparrow.api.net.AMExecutor;
import com.brivazo.sparrow.api.net.AMMediaType;
import com.brivazo.sparrow.api.net.AMMultiPartBuilder;
import com.brivazo.sparrow.api.net.AMRequest;
import com.brivazo.sparrow.api.net.AMRequestBody;
import com.brivazo.sparrow.api.net.AMRequestListener;
import com.brivazo.sparrow.app.SparrowApp;
import com.brivazo.sparrow.data.MGBaseData;
import com.brivazo.sparrow.manager.SPreferenceManager;
import com.brivazo.sparrow.view.PinkToast;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public final class BaseApi {
    /**
     * Fallback tag that cancelAllRequest cancels when it is given a null tag.
     */
    public static final String DEFAULT_TAG = "tag";

    /**
     * Host modes stored in mHost; getUrlWithQueryString leaves URLs alone for ON_LINE and rewrites
     * the base domain for the other two.
     */
    private static final int ON_LINE = 0;

    private static final int JUAN_NIU125 = 1;

    private static final int ZHOU_YU = 2;

    /**
     * Read once at class load from the app's debuggable flag, so SparrowApp.sApp must already be
     * set before this class is first touched; it gates logging, network-info collection and the
     * _json switch.
     */
    private static final boolean DEBUG = (SparrowApp.sApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    private static final String LOG_TAG = "BaseApi";

    private static BaseApi sInstance = null;

    private final Gson mGson;

    /**
     * Current host mode, set only through the three setHost2 methods and read on every URL build.
     */
    private int mHost = 0;

    /**
     * Only takes effect together with DEBUG: when both are true, get, post and postImage add
     * _json=1 to the request parameters.
     */
    private boolean useJson = false;

    /**
     * Carrier name cached after the first non-empty lookup on a cellular network, then reused for
     * every later event.
     */
    private String mCarrierName = null;

    private final ConnectivityManager mConnectivityManager;

    private final TelephonyManager mTelephonyManager;

    private final AMExecutor mExecutor;

    /**
     * Read from preferences once in the constructor, so later changes to the stored value do not
     * reach this instance; copied into each event's mAdjust.
     */
    private final long mServerDiff;

    static {
        // Loaded in the static initializer so the native checksum and apkSignature methods can be
        // bound before any instance calls them.
        System.loadLibrary("checksum");
    }

    /**
     * Pulls system services and the stored server time difference from the application context, so
     * it needs SparrowApp.sApp to be initialised.
     */
    private BaseApi() {
        mConnectivityManager = (ConnectivityManager) SparrowApp.sApp
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) SparrowApp.sApp
                .getSystemService(Context.TELEPHONY_SERVICE);
        mExecutor = new AMExecutor(SparrowApp.sApp);
        mGson = new Gson();
        mServerDiff = SPreferenceManager.instance().getServerTimeDiff();
    }

    /**
     * Synchronized lazy creation, so concurrent first callers all get the same instance.
     */
    public static synchronized BaseApi getInstance() {
        if (sInstance == null) {
            sInstance = new BaseApi();
        }

        return sInstance;
    }


    public static void setUserAgent(String userAgent) {
        AMExecutor.setUserAgent(SparrowApp.sApp, userAgent);
    }


    /**
     * A null tag falls back to DEFAULT_TAG instead of doing nothing, unlike cancelRequest.
     */
    public static void cancelAllRequest(Object tag) {
        if (tag != null) {
            AMExecutor.cancelRequest(SparrowApp.sApp, tag);
        } else {
            AMExecutor.cancelRequest(SparrowApp.sApp, DEFAULT_TAG);
        }
    }


    /**
     * Does nothing for a null tag.
     */
    public static void cancelRequest(Object tag) {
        if (tag != null) {
            AMExecutor.cancelRequest(SparrowApp.sApp, tag);
        }
    }


    /**
     * Replaces null values with empty strings in place, so the caller's map is changed; entries
     * with a null key are left as they are.
     */
    private static void paramsNullToEmpty(Map<String, String> params) {
        if (params != null && params.size() != 0) {
            for (Entry<String, String> pair : params.entrySet()) {
                if (pair != null && pair.getKey() != null && pair.getValue() == null) {
                    pair.setValue("");
                }
            }
        }
    }


    /**
     * Builds an application/x-www-form-urlencoded string, for example {a:"1", b:null} becomes
     * "a=1&b=" (the order follows the map's iteration). Null values are written back into the map
     * as "". If the encoding name is rejected, the whole result is "" rather than a partial
     * string.
     */
    private static String encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder(128);
        String param = "";

        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry != null && entry.getKey() != null) {
                    if (entry.getValue() == null) {
                        entry.setValue("");
                    }
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                }
            }

            // Every pair ends with '&', so the last one is dropped; an empty map skips this and
            // yields "".
            if (encodedParams.length() > 0) {
                encodedParams.deleteCharAt(encodedParams.length() - 1);
            }

            param = encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            if (DEBUG) {
                Log.e(LOG_TAG, "encodeParameters UnsupportedEncodingException ", uee);
            }
        }

        return param;
    }


    /**
     * Sums the byte lengths of keys and values in the platform default charset and ignores
     * separators, so {"ab":"cde"} gives 5; null maps, keys and values count as 0.
     */
    private static long calculateMapSize(Map<String, String> map) {
        long size = 0;

        if (map != null) {
            String key = null;
            String value = null;

            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry != null) {
                    key = entry.getKey();
                    value = entry.getValue();

                    size += key == null ? 0 : key.getBytes().length;
                    size += value == null ? 0 : value.getBytes().length;
                }
            }
        }

        return size;
    }

    /**
     * Only status code 1001 counts as valid here; handleResponseStatus also treats 9998 and 1062
     * as success.
     */
    public static boolean checkData(MGBaseData data) {
        return data != null && data.status != null
                && data.status.code == 1001;
    }


    /**
     * True for HTTP 4xx and 5xx, for example 404 and 503; 600 and 399 are false.
     */
    private static boolean isServerFailure(int statusCode) {
        return statusCode >= 400 && statusCode < 600;
    }


    public Gson getGson() {
        return mGson;
    }


    /**
     * Returns null instead of throwing when the JSON cannot be parsed, so callers must handle a
     * null result.
     */
    public <T> T decodeSafely(String json, Class<T> klass) {
        T ret = null;

        Gson gson = getGson();
        if (gson == null) {
            gson = new Gson();
        }

        try {
            ret = gson.fromJson(json, klass);
        } catch (JsonSyntaxException ex) {
            if (DEBUG) {
                Log.e(LOG_TAG, "decode JSON error: ", ex);
            }
        }

        return ret;
    }


    public void setHost2Juanniu125() {
        mHost = JUAN_NIU125;
    }


    public void setHost2Zhouyu() {
        mHost = ZHOU_YU;
    }


    public void setHost2Online() {
        mHost = ON_LINE;
    }


    /**
     * Passes the number to the native apkSignature as a decimal string; any exception is printed
     * and an empty string is returned.
     */
    public String getApkSign(int rand) {
        String randomSign = "";
        try {
            String random = String.valueOf(rand);
            randomSign = apkSignature(SparrowApp.sApp, random);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return randomSign;
    }


    /**
     * Uses isPost false, so every given parameter stays in the returned signed map along with the
     * system parameters, _t and _at.
     */
    public Map<String, String> generateSignParamsForWebRequest(
            Map<String, String> params) {
        return generateRequestParams(params, null, false);
    }


    public Map<String, String> getSystemParams() {
        return ApiHelper.getInstance().getParams();
    }


    /**
     * Merges the parameter sources into a fresh map, signs it with the native checksum and, for
     * POST, strips the body parameters back out, so the checksum covers the body parameters while
     * only the rest goes into the URL.
     */
    private Map<String, String> generateRequestParams(Map<String, String> requestParams,
            Map<String, String> urlParams, boolean isPost) {
        Map<String, String> signParams = new HashMap<String, String>();

        if (requestParams != null) {
            signParams.putAll(requestParams);
        }

        // Later putAll calls overwrite earlier ones: a key in the URL's own query replaces the
        // caller's value, and a system parameter replaces both.
        if (urlParams != null) {
            signParams.putAll(urlParams);
        }

        // 加入系统参数
        Map<String, String> sParams = ApiHelper.getInstance().getParams();
        if (sParams != null) {
            signParams.putAll(sParams);
        }

        // 加入时间，需在计算checksum之前
        signParams.put("_t", String.valueOf(System.currentTimeMillis() / 1000));

        // 加入checksum
        String at = checksum(0, signParams);
        signParams.put("_at", at);

        for (Entry<String, String> entry : signParams.entrySet()) {
            signParams.put(entry.getKey(), entry.getValue());
        }

        // post方式时请求参数放在body中，这里把它们从url参数中删除掉
        if (isPost && requestParams != null && requestParams.size() > 0) {
            for (Entry<String, String> entry : requestParams.entrySet()) {
                if (entry != null && entry.getKey() != null) {
                    signParams.remove(entry.getKey());
                }
            }
        }

        return signParams;
    }


    /**
     * Returns "" for a null, empty or malformed URL; otherwise rebuilds protocol, authority and
     * path with a freshly signed query string, keeps any fragment and applies the host rewrite.
     * The caller's params map is changed in place because its null values become empty strings.
     */
    private String getUrlWithQueryString(String url, Map<String, String> params, boolean isPost,
            NetworkEvent event) {
        if (url == null || "".equals(url)) {
            return "";
        }

        if (url.contains(" ")) {
            url = url.trim();
            url = url.replace(" ", "");
        }

        URL unparsedUrl = null;

        try {
            unparsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            if (DEBUG) {
                Log.e(LOG_TAG, "Malformed URL: " + url, e);
            }
        }

        // Records only the URL path for the event, or the literal "null" when parsing failed.
        if (unparsedUrl != null && event != null) {
            event.mRequestPath = unparsedUrl.getPath();
        } else if (event != null) {
            event.mRequestPath = "null";
        }

        if (unparsedUrl == null) {
            return "";
        }

        Map<String, String> baseUrlParamsMap = null;

        // The existing query is parsed into a map so it can be signed with the other parameters;
        // if parsing fails, the list stays empty and those pairs are dropped from the rebuilt URL.
        if (!TextUtils.isEmpty(unparsedUrl.getQuery())) {
            baseUrlParamsMap = new HashMap<String, String>();

            List<NameValuePair> baseUrlParams = Collections.emptyList();

            try {
                baseUrlParams = URLEncodedUtils.parse(unparsedUrl.toURI(), "UTF-8");
            } catch (URISyntaxException ex) {
                if (DEBUG) {
                    Log.e(LOG_TAG, "URL toURI() error: ", ex);
                }
            } catch (Exception exOthers) {
                if (DEBUG) {
                    Log.e(LOG_TAG, "URLEncodedUtils parse() error: ", exOthers);
                }
            }

            String key;
            String value;

            // Null names and values become "" so that the later encoding cannot throw on them.
            for (NameValuePair pair : baseUrlParams) {
                if (pair != null) {
                    key = pair.getName();
                    value = pair.getValue();
                    if (key == null) {
                        key = "";
                    }
                    if (value == null) {
                        value = "";
                    }
                    baseUrlParamsMap.put(key, value);
                }
            }
        }

        // Null 处理
        paramsNullToEmpty(params);

        // For GET, params and the URL's query all end up in the new query string; for POST, params
        // are removed again and must be sent in the body by the caller.
        Map<String, String> paramsWithSignData = generateRequestParams(params, baseUrlParamsMap,
                isPost);

        String urlParams = encodeParameters(paramsWithSignData, "UTF-8").trim();

        // The original query is replaced rather than added to, because its pairs are already in
        // paramsWithSignData.
        if (!TextUtils.isEmpty(urlParams)) {
            url = unparsedUrl.getProtocol() + "://" + unparsedUrl.getAuthority()
                    + unparsedUrl.getPath() + "?" + urlParams;
        } else {
            url = unparsedUrl.getProtocol() + "://" + unparsedUrl.getAuthority()
                    + unparsedUrl.getPath();
        }

        if (!TextUtils.isEmpty(unparsedUrl.getRef())) {
            url = url + "#" + unparsedUrl.getRef();
        }

        // Plain string replace anywhere in the URL, so for a non-online host every occurrence of
        // the base domain gets the prefixed subdomain, in the path or query too.
        if (mHost == ON_LINE) {
            // do nothing
        } else if (mHost == JUAN_NIU125) {
            url = url.replace("brivazo.com", "juanniu.brivazo.com");
        } else if (mHost == ZHOU_YU) {
            url = url.replace("brivazo.com", "zhouyu.brivazo.com");
        }

        return url;
    }


    /**
     * Always adds _json=1, even outside debug builds, and puts it into the caller's map, creating
     * one when null; no NetworkEvent is recorded.
     */
    public String makeUrl(String url, Map<String, String> params, boolean isPost) {
        if (params == null) {
            params = new HashMap<String, String>();
        }

        params.put("_json", "1");
        return getUrlWithQueryString(url, params, isPost, null);
    }


    public void setUseJson(boolean isUseJson) {
        useJson = isUseJson;
    }


    /**
     * Runs only in debuggable builds with an event; it reads the active network once and marks
     * wifi or cellular and whether that network is CONNECTED, and with no active network all four
     * flags stay false.
     */
    private void processNetwork(NetworkEvent event) {
        if (event == null || !DEBUG) {
            return;
        }

        boolean isWifi = false;
        boolean isWifiConnected = false;
        boolean isCellular = false;
        boolean isCellularConnected = false;

        if (mConnectivityManager != null) {
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            if (DEBUG)
                Log.d("TEST-NETWORK", "info = "
                        + (info == null ? "null" : info.getType() + " " + info.getState()));
            isWifi = info != null && ConnectivityManager.TYPE_WIFI == info.getType();
            isWifiConnected = isWifi && NetworkInfo.State.CONNECTED == info.getState();
            isCellular = info != null && ConnectivityManager.TYPE_MOBILE == info.getType();
            isCellularConnected = isCellular
                    && NetworkInfo.State.CONNECTED == info.getState();

            // Queried only on a cellular network while no name is cached, so a blank name is asked
            // for again on the next cellular request.
            if (isCellular && TextUtils.isEmpty(mCarrierName)) {
                mCarrierName = mTelephonyManager.getNetworkOperatorName();
            }
        }

        event.mIsWifi = isWifi;
        event.mIsWifiConnected = isWifiConnected;
        event.mIsCellular = isCellular;
        event.mIsCellularConnected = isCellularConnected;
        event.mCarrierName = mCarrierName;
    }


    /**
     * Stamps the event with the current time, the stored server difference, the business code and
     * the error message; beyond the debug log line, nothing here reads the event.
     */
    private void stats(NetworkEvent event, int code, String errorMessage) {
        if (event != null) {
            event.mEventTimestamp = System.currentTimeMillis();
            event.mAdjust = mServerDiff;
            event.mBizCode = code;
            event.mErrorMsg = errorMessage;

            if (DEBUG)
                Log.d("TEST-NETWORK", "request-time=" + (event.mRequestStop - event.mRequestStart)
                        + "ms  is-wifi=" + event.mIsWifi + " is-wifi-connected="
                        + event.mIsWifiConnected + " is-cellular=" + event.mIsCellular
                        + " is-cellularConnected=" + event.mIsCellularConnected
                        + " carrier-name=" + event.mCarrierName);
        }
    }


    /**
     * Maps a business status code to toasts and a callback result and returns true only when the
     * caller should resend the request.
     */
    private <T> boolean handleResponseStatus(int statusCode, String message, T result,
            boolean isShowFailedToast, Callback<T> cb, NetworkEvent event, boolean needTokenExpire) {
        boolean needResend = false;

        boolean isSuccess = false;
        // 1001, 9998 and 1062 are successes; 4021 asks for a resend with no toast, yet still
        // reports onFailure to the callback below.
        switch (statusCode) {
        case 1001:
        case 9998:
        case 1062:
            isSuccess = true;
            break;
        case 4021:
            // token过期，需要重发请求
            needResend = true;
            break;
        default:
            // 44444 and HTTP-style 4xx/5xx codes show the generic server error string; any other
            // failure shows the server's own message, if there is one.
            if (statusCode == 44444 || isServerFailure(statusCode)) {
                if (isShowFailedToast)
                    PinkToast.makeText(SparrowApp.sApp, R.string.server_err,
                            Toast.LENGTH_LONG).show();
            } else if (isShowFailedToast && !TextUtils.isEmpty(message)) {
                PinkToast.makeText(SparrowApp.sApp, message,
                        Toast.LENGTH_LONG).show();
            }
        }

        // onSuccess only for the success codes; every other code, including 4021 and 0, goes to
        // onFailure with the raw code and message.
        if (cb != null) {
            if (isSuccess)
                cb.onSuccess(result);
            else {
                cb.onFailure(statusCode, message);
            }
        }

        // Network info and stats are taken after the callback returns, so the event timestamp
        // includes the callback's run time.
        processNetwork(event);
        stats(event, statusCode, TextUtils.isEmpty(message) ? "null" : message);

        return needResend;
    }


    /**
     * Turns a parsed response into a status code and message before handleResponseStatus runs. A
     * body with no status is handled as code 0 with an empty message.
     */
    private <T extends MGBaseData> boolean handleResponse(T t, boolean isShowFailedToast,
            UICallback<T> cb, NetworkEvent event, boolean needTokenExpire) {
        int statusCode;
        String message;

        boolean needResend = false;

        if (BaseApi.checkData(t)) {
            statusCode = 1001;
            message = t.status.msg;

            needResend = handleResponseStatus(statusCode, message, t, isShowFailedToast, cb, event,
                    needTokenExpire);
        } else if (t != null && t.status != null) {
            statusCode = t.status.code;
            message = t.status.msg;

            needResend = handleResponseStatus(statusCode, message, t, isShowFailedToast, cb, event,
                    needTokenExpire);
        } else {
            // With a null or status-less response and no callback, handleResponseStatus is
            // skipped, so no toast is shown, no stats are taken and no resend happens.
            if (cb != null) {
                needResend = handleResponseStatus(0, "", null, isShowFailedToast, cb, event,
                        needTokenExpire);
            }
        }
        return needResend;
    }

    /**
     * Handles transport-level failures reported by the executor; the business code in stats is
     * always 0.
     */
    private <T> void handleErrorResponse(int networkStatusCode, String message,
            boolean isShowFailedToast, Callback<T> cb, NetworkEvent event) {
        if (DEBUG) {
            Log.d(LOG_TAG, "VolleyError: " + message);
        }

        if (isShowFailedToast) {
            // HTTP 200 here means the transfer worked but the response could not be used, so it
            // shares the server error toast; other codes, such as 0 for no connection, show the
            // network error string.
            if (isServerFailure(networkStatusCode) || networkStatusCode == 200) {
                PinkToast.makeText(SparrowApp.sApp, R.string.server_err,
                        Toast.LENGTH_LONG).show();
            } else {
                PinkToast.makeText(SparrowApp.sApp, R.string.net_err_xd,
                        Toast.LENGTH_LONG).show();
            }
        }

        if (cb != null) {
            cb.onFailure(networkStatusCode, message);
        }

        processNetwork(event);
        stats(event, 0, message == null ? "null" : message);
    }


    /**
     * Shows failure toasts and passes needTokenExpire as true.
     */
    public <T extends MGBaseData> int get(String url, Map<String, String> params,
            Class<T> clazz, UICallback<T> cb) {
        return get(url, params, clazz, true, cb, true);
    }


    public <T extends MGBaseData> int get(String url, Map<String, String> params,
            Class<T> clazz, boolean isShowFailedToast, UICallback<T> cb) {

        return get(url, params, clazz, isShowFailedToast, cb, true);
    }


    /**
     * Asynchronous GET that returns the executor's request id at once; the result arrives later
     * through cb, and the id is what the executor uses to finish or resend the request.
     */
    public <T extends MGBaseData> int get(String url, Map<String, String> params,
            Class<T> clazz, final boolean isShowFailedToast, final UICallback<T> cb,
            final boolean needTokenExpire) {
        final NetworkEvent event = new NetworkEvent();
        // Measured from the caller's parameters before _json, system parameters and the signature
        // are added, unlike post, which takes the size from the listener.
        event.mRequestSize = (int) calculateMapSize(params);

        if (useJson && DEBUG) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put("_json", "1");
        }
        url = getUrlWithQueryString(url, params, false, event);

        final int requestId = mExecutor.generateRequestId();

        AMRequestListener listener = new AMRequestListener() {

            @Override
            public void onStart(long startTimestamp, long requestSize) {
            }

            @Override
            public void onEnd(int statusCode, long finishTimestamp, long responseSize) {
                event.mSysCode = statusCode;
                event.mRequestStop = finishTimestamp;
                event.mResponseSize = (int) responseSize;
            }

        };

        // Start time is set on the calling thread just before enqueueing, while the stop time
        // comes from the listener's onEnd.
        event.mRequestStart = System.currentTimeMillis();

        AMRequest.Builder builder = new AMRequest.Builder()
                .get().url(url).tag(requestId).shouldCache(false);
        AMRequest request = builder.build();

        mExecutor.enqueueTyped(requestId, request, clazz, new AMCallback<T>() {

            @Override
            public void onFailure(int code, String message) {
                // The executor first gets a chance to resend; the error is reported only when it
                // declines, so a retried request does not toast or call back twice.
                if (!mExecutor.resendRequest(requestId, false)) {
                    handleErrorResponse(code, message, isShowFailedToast, cb, event);
                }
            }

            @Override
            public void onResponse(T t) {
                // A 4021 response makes handleResponse return true, so the same request id is
                // resent; every other outcome finishes it.
                boolean needResend = BaseApi.this.handleResponse(t, isShowFailedToast, cb, event,
                        needTokenExpire);
                if (!needResend)
                    mExecutor.finishRequest(requestId);
                else
                    mExecutor.resendRequest(requestId, true);

            }

        }, listener, true);

        return requestId;
    }

    /**
     * Blocking GET with no toasts, no callback, no NetworkEvent and no resend handling; it throws
     * on timeout, interruption or an execution failure, so it must not run on the main thread.
     */
    public <T extends MGBaseData> T get(String url, Map<String, String> params, final Class<T> clazz, long timeout)
            throws TimeoutException, InterruptedException, ExecutionException {
        if (useJson && DEBUG) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put("_json", "1");
        }
        url = getUrlWithQueryString(url, params, false, null);

        int requestId = mExecutor.generateRequestId();

        AMRequest.Builder builder = new AMRequest.Builder()
                .get().url(url).tag(requestId).shouldCache(false);
        AMRequest request = builder.build();

        return (T) mExecutor.performSyncRequest(request, clazz, timeout);
    }


    /**
     * Shows failure toasts and passes needTokenExpire as true.
     */
    public <T extends MGBaseData> int post(String url, Map<String, String> params,
            Class<T> clazz, UICallback<T> cb) {
        return post(url, params, clazz, true, cb, true);
    }


    public <T extends MGBaseData> int post(String url, Map<String, String> params,
            Class<T> clazz, boolean isShowFailedToast, UICallback<T> cb) {
        return post(url, params, clazz, isShowFailedToast, cb, true);
    }


    /**
     * Asynchronous POST: the URL carries only the system parameters, URL query, _t and _at, while
     * the caller's parameters go form-encoded in the body.
     */
    public <T extends MGBaseData> int post(String url, Map<String, String> params,
            Class<T> clazz, final boolean isShowFailedToast, final UICallback<T> cb,
            final boolean needTokenExpire) {
        final NetworkEvent event = new NetworkEvent();
        if (useJson && DEBUG) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put("_json", "1");
        }
        url = getUrlWithQueryString(url, params, true, event);
        final int requestId = mExecutor.generateRequestId();

        AMRequestListener listener = new AMRequestListener() {

            @Override
            public void onStart(long startTimestamp, long requestSize) {
                event.mRequestSize = (int) requestSize;
            }

            @Override
            public void onEnd(int statusCode, long finishTimestamp, long responseSize) {
                event.mSysCode = statusCode;
                event.mRequestStop = finishTimestamp;
                event.mResponseSize = (int) responseSize;
            }

        };

        event.mRequestStart = System.currentTimeMillis();

        // 拼post方式需要用到的参数
        String paramsEncoding = "UTF-8";
        // A null or empty params map gives an empty form body, not a missing one.
        AMMediaType mediaType = AMMediaType.parse("application/x-www-form-urlencoded; charset="
                + paramsEncoding);
        String postParamsJson = "";
        if (params != null && params.size() > 0) {
            postParamsJson = encodeParameters(params, paramsEncoding);
        }
        AMRequestBody requestBody = AMRequestBody.create(mediaType, postParamsJson);

        AMRequest.Builder builder = new AMRequest.Builder()
                .post(requestBody).url(url).tag(requestId).shouldCache(false);
        AMRequest request = builder.build();

        // Same resend and finish flow as the async get.
        mExecutor.enqueueTyped(requestId, request, clazz, new AMCallback<T>() {

            @Override
            public void onFailure(int code, String message) {
                if (!mExecutor.resendRequest(requestId, false)) {
                    handleErrorResponse(code, message, isShowFailedToast, cb, event);
                }
            }

            @Override
            public void onResponse(T t) {
                boolean needResend = BaseApi.this.handleResponse(t, isShowFailedToast, cb, event,
                        needTokenExpire);
                if (!needResend)
                    mExecutor.finishRequest(requestId);
                else
                    mExecutor.resendRequest(requestId, true);
            }

        }, listener, true);

        return requestId;
    }


    /**
     * 上传图片
     * 
     * @param url 上传地址
     * @param imageName 上传图片的key
     * @param bitmap 图片的内容
     * @param compress 图片的压缩率
     * @param clazz 返回值类型
     * @param cb 监听
     * @return 请求id
     */
    public <T extends MGBaseData> int postImage(String url, String imageName, Bitmap bitmap,
            int compress, Class<T> clazz, UICallback<T> cb) {
        return postImage(url, imageName, bitmap, compress, clazz, true, cb, true);
    }


    /**
     * 上传图片
     * 
     * @param url 上传地址
     * @param imageName 上传图片的key
     * @param bitmap 图片的内容
     * @param compress 图片的压缩率
     * @param clazz 返回值类型
     * @param isShowFailedToast 是否显示失败提示
     * @param cb 监听
     * @return 请求id
     */
    public <T extends MGBaseData> int postImage(String url, String imageName, Bitmap bitmap,
            int compress, Class<T> clazz, boolean isShowFailedToast, UICallback<T> cb) {
        return postImage(url, imageName, bitmap, compress, clazz, isShowFailedToast, cb, true);
    }


    /**
     * 上传图片
     * 
     * @param url 上传地址
     * @param imageName 上传图片的key
     * @param bitmap 图片的内容
     * @param compress 图片的压缩率
     * @param clazz 返回值类型
     * @param isShowFailedToast 是否显示失败提示
     * @param cb 监听
     * @return 请求id
     */
    public <T extends MGBaseData> int postImage(String url, String imageName, Bitmap bitmap,
            int compress, Class<T> clazz, final boolean isShowFailedToast, final UICallback<T> cb,
            final boolean needTokenExpire) {
        // Uploads one JPEG as multipart form data; the only text field is _json when useJson and
        // DEBUG are both on. Unlike get and post, no resend is tried and the executor is never
        // asked to finish or resend the request id.
        final NetworkEvent event = new NetworkEvent();
        Map<String, String> params = new HashMap<String, String>();
        if (useJson && DEBUG) {
            params.put("_json", "1");
        }
        // isPost is true, so any _json entry is kept out of the URL and sent as a form part.
        url = getUrlWithQueryString(url, params, true, event);
        final int requestId = mExecutor.generateRequestId();

        AMRequestListener listener = new AMRequestListener() {

            @Override
            public void onStart(long startTimestamp, long requestSize) {
                event.mRequestSize = (int) requestSize;
            }

            @Override
            public void onEnd(int statusCode, long finishTimestamp, long responseSize) {
                event.mSysCode = statusCode;
                event.mRequestStop = finishTimestamp;
                event.mResponseSize = (int) responseSize;
            }

        };

        event.mRequestStart = System.currentTimeMillis();

        AMRequestBody reqBody = makePostImageRequestBody(imageName, params, bitmap, compress);
        AMRequest request = new AMRequest.Builder()
                .post(reqBody).url(url).tag(requestId).shouldCache(false).build();

        // Passes false as the last argument, where get and post pass true.
        mExecutor.enqueueTyped(requestId, request, clazz, new AMCallback<T>() {

            @Override
            public void onFailure(int code, String message) {
                handleErrorResponse(code, message, isShowFailedToast, cb, event);
            }

            @Override
            public void onResponse(T t) {
                handleResponse(t, isShowFailedToast, cb, event, needTokenExpire);
            }

        }, listener, false);

        return requestId;
    }


    /**
     * 上传图片的request的body
     * 
     * @param imageName 上传图片的key
     * @param params 其他post的params
     * @param bitmap 图片的内容
     * @param quality 图片的压缩率
     * @return 请求body，bitmap为空时返回null
     */
    private AMRequestBody makePostImageRequestBody(String imageName, Map<String, String> params,
            Bitmap bitmap, int quality) {
        // A null bitmap gives a null body, which is handed straight to the request builder.
        if (bitmap == null) {
            return null;
        }

        // An empty or null image key falls back to "image".
        imageName = !TextUtils.isEmpty(imageName) ? imageName : "image";

        AMMultiPartBuilder multiPartBuilder = new AMMultiPartBuilder().type(AMMultiPartBuilder.FORM);

        // Each non-null key becomes its own form-data part with no media type.
        if (params != null && params.size() > 0) {
            for (Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null) {
                    String title = entry.getKey();
                    String content = entry.getValue();

                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Disposition", "form-data; name=\"" + title + "\"");

                    AMRequestBody body = AMRequestBody.create(null, content);

                    multiPartBuilder.addPart(headers, body);
                }
            }
        }

        // The file name is always image.jpg, whatever the field name or image.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Disposition",
                "form-data; name=\"" + imageName + "\"; filename=\"" + "image.jpg" + "\"");

        // 文件
        AMMediaType mediaType = AMMediaType.parse("image/jpeg");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Compresses the whole bitmap into memory at the given JPEG quality, so a large image
        // means a large byte array in one piece.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] bitmapData = stream.toByteArray();

        AMRequestBody imageBody = AMRequestBody.create(mediaType, bitmapData);

        multiPartBuilder.addPart(headers, imageBody);

        return multiPartBuilder.build();
    }

    /**
     * Per-request record filled in stages: the start time before enqueueing, the path while
     * building the URL, size, stop time and HTTP code from the listener, network flags in
     * processNetwork in debug builds, and the timestamp, adjustment and business code in stats.
     */
    private static class NetworkEvent {

        // 请求的开始时间
        public long mRequestStart;

        // 请求的结束时间
        public long mRequestStop;

        // 发送数据的大小，如果是POST带文件的请求，请按照 bytes 计算
        public int mRequestSize;

        // 返回数据的大小
        public int mResponseSize;

        // 网络请求的路径，取URL的path即可，其他带http://,domaim,key和参数不需要
        public String mRequestPath;

        // 返回code，推荐使用HTTP Status Code
        public int mSysCode;

        // 事件发生时时间戳
        public long mEventTimestamp;

        // 当前事件与服务端时间戳的差
        public long mAdjust;

        // wifi是否开启
        public boolean mIsWifi;

        // wifi是否连接
        public boolean mIsWifiConnected;

        // 2/3G是否开启
        public boolean mIsCellular;

        // 2/3G是否连接
        public boolean mIsCellularConnected;

        // 网络所属运行商
        public String mCarrierName;

        // 业务逻辑数据返回结果code
        public int mBizCode;

        // 错误信息
        public String mErrorMsg;
    }

    /**
     * Native signing routine bound through the library loaded in the static block; this class only
     * calls it with type 0 over the merged parameter map, and the result is stored as _at.
     */
    public native String checksum(int type, Map<String, String> map);

    /**
     * Native routine reached only through getApkSign, which passes the application context and a
     * numeric string.
     */
    private native String apkSignature(Context ctx, String msg);
}
