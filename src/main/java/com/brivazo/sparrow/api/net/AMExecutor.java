/*
 * Turns AMRequest objects into Volley requests and submits them through the NetworkService queue.
 * The request kinds are typed JSON via GsonRequest, raw bytes, strings, a fixed JSON post, or a
 * blocking typed call. Each path first writes the request body to a byte array, attaches a fresh
 * retry policy built from the current timeout, and routes Volley errors through handleError into
 * an AMCallback failure. Typed and string requests can also be registered under an id from
 * generateRequestId, so that resendRequest can put the same Request back on the queue a limited
 * number of times; finishRequest drops the registration.
 */
package com.brivazo.sparrow.api.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class AMExecutor {

    /**
     * Order must match Volley's Request.Method constants, because getMethod returns the array
     * index itself as the method: GET is 0, POST 1, and so on up to PATCH 7.
     */
    private static final String[] METHODS = {
            "GET",
            "POST",
            "PUT",
            "DELETE",
            "HEAD",
            "OPTIONS",
            "TRACE",
            "PATCH",
    };

    /**
     * Application context, so the executor never keeps an Activity alive.
     */
    private final Context context;

    /**
     * 15 s first timeout, one retry, backoff multiplier 1.0. Volley adds timeout times multiplier
     * on each retry, so the retry waits 30 s.
     */
    private static final RetryPolicy DEFAULT_RETRY_POLICY = new DefaultRetryPolicy(15000, 1, 1.0F);
    private RetryPolicy retryPolicy = DEFAULT_RETRY_POLICY;
    /**
     * Main-thread handler that resendRequest uses to requeue a request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AMExecutor(Context context) {
        if (context == null)
            throw new RuntimeException("context must NOT be null");
        this.context = context.getApplicationContext();
    }

    /**
     * Case-insensitive lookup of the method name: "post" gives 1, while null or an unknown name
     * such as "COPY" falls back to GET.
     */
    private static int getMethod(String method) {
        int m = Request.Method.GET;
        final int size = METHODS.length;
        for (int i = 0; i < size; i++) {
            if (METHODS[i].equalsIgnoreCase(method)) {
                m = i;
                break;
            }
        }
        return m;
    }

    /**
     * Sets the user agent on the shared NetworkService.
     */
    public static void setUserAgent(final Context context, String userAgent) {
        NetworkService.getInstance(context).setUserAgent(userAgent);
    }

    /**
     * Cancels every queued request whose tag equals the given one; a null tag cancels nothing.
     */
    public static void cancelRequest(final Context context,
                                     final Object tag) {
        RequestQueue.RequestFilter filter = new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return tag != null && tag.equals(request.getTag());
            }
        };
        if (tag != null) {
            RequestQueue requestQueue = NetworkService.getInstance(context)
                    .getRequestQueue();
            requestQueue.cancelAll(filter);
        }
    }

    /**
     * A positive value replaces the template policy, so 5000 gives 5 s per attempt; zero or
     * negative restores the 15 s default. Only requests enqueued afterwards see the change.
     */
    public void setTimeout(int timeoutMs) {
        if (timeoutMs > 0) {
            retryPolicy = new DefaultRetryPolicy(timeoutMs, 1, 1.0F);
        }
        else {
            retryPolicy = DEFAULT_RETRY_POLICY;
        }
    }

    /**
     * A copy of retryPolicy for one request: a policy counts its retries and grows its timeout, so
     * it is never shared.
     */
    private RetryPolicy newRetryPolicy() {
        // The template is never attached to a request, so getCurrentTimeout still returns the
        // value it was built with.
        return new DefaultRetryPolicy(retryPolicy.getCurrentTimeout(), 1, 1.0F);
    }

    /**
     * Queues a request whose response is parsed into clazz and passed to callback.onResponse. With
     * resend set, the request is first registered under requestId; if that id is already
     * registered, the older entry is kept.
     */
    public <T> void enqueueTyped(
            final int requestId,
            final AMRequest request,
            final Class<T> clazz,
            final AMCallback<T> callback,
            final AMRequestListener listener,
            boolean resend)
    {
        final String mthd = request.method();
        final String url = request.urlString();
        final Map<String, String> headers = request.headers();
        final AMRequestBody reqBody = request.body();
        // Both stay null for a request without a body, such as a plain GET.
        String contentType = null;
        byte[] stream = null;
        // If writeTo throws, the callback gets the failure and nothing is sent.
        if (null != reqBody) {
            // A body must report a non-null content type, because toString is called on it
            // directly.
            contentType = reqBody.contentType().toString();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                // The whole body is buffered in memory before sending.
                reqBody.writeTo(os);
                stream = os.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                handleError(new VolleyError(e), callback);
                return;
            } finally {
                try {
                    os.close();
                } catch (IOException ioe) {}
            }
        }
        final Object tag = request.tag();
        final boolean shouldCache = request.shouldCache();
        // Volley calls these listeners on success or error. A null callback silently discards the
        // result, while handleError still logs errors.
        final GsonRequest<T> req = new GsonRequest<T>(
                getMethod(mthd),
                url,
                clazz,
                headers,
                stream,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, callback);
                    }
                });
        req.setContentType(contentType);
        req.setShouldCache(shouldCache);
        req.setTag(tag);
        req.setRetryPolicy(newRetryPolicy());
        req.setOnRequestListener(listener);

        // Registration happens before the request is queued, so a response handler that calls
        // resendRequest can already find it.
        if (resend) {
            RequestWrapper wrapper = new RequestWrapper();
            wrapper.request = req;
            wrapper.requestId = requestId;
            addRequestToQueue(wrapper);
        }

        NetworkService.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Works like enqueueTyped but hands the raw response bytes to the callback; these requests
     * cannot be resent.
     */
    public void enqueueByte(
            final AMRequest request,
            final AMCallback<byte[]> callback,
            final AMRequestListener listener)
    {
        final String mthd = request.method();
        final String url = request.urlString();
        final Map<String, String> headers = request.headers();
        final AMRequestBody reqBody = request.body();
        String contentType = null;
        byte[] stream = null;
        if (null != reqBody) {
            contentType = reqBody.contentType().toString();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                reqBody.writeTo(os);
                stream = os.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                handleError(new VolleyError(e), callback);
                return;
            } finally {
                try {
                    os.close();
                } catch (IOException e) {}
            }
        }
        final Object tag = request.tag();
        final boolean shouldCache = request.shouldCache();
        final ByteRequest req = new ByteRequest(
                getMethod(mthd),
                url,
                headers,
                stream,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, callback);
                    }
                });
        req.setContentType(contentType);
        req.setShouldCache(shouldCache);
        req.setTag(tag);
        req.setRetryPolicy(newRetryPolicy());
        req.setOnRequestListener(listener);

        NetworkService.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Works like enqueueTyped but delivers the response as a String; resend works the same way.
     */
    public void enqueueString(
            final int requestId,
            final AMRequest request,
            final AMCallback<String> callback,
            final AMRequestListener listener,
            boolean resend)
    {
        final String mthd = request.method();
        final String url = request.urlString();
        final Map<String, String> headers = request.headers();
        final AMRequestBody reqBody = request.body();
        String contentType = null;
        byte[] stream = null;
        if (null != reqBody) {
            contentType = reqBody.contentType().toString();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                reqBody.writeTo(os);
                stream = os.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                handleError(new VolleyError(e), callback);
                return;
            } finally {
                try {
                    os.close();
                } catch (IOException e) {}
            }
        }
        final Object tag = request.tag();
        final boolean shouldCache = request.shouldCache();
        final StrRequest req = new StrRequest(
                getMethod(mthd),
                url,
                headers,
                stream,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, callback);
                    }
                });
        req.setContentType(contentType);
        req.setShouldCache(shouldCache);
        req.setTag(tag);
        req.setRetryPolicy(newRetryPolicy());
        req.setOnRequestListener(listener);

        if (resend) {
            RequestWrapper wrapper = new RequestWrapper();
            wrapper.request = req;
            wrapper.requestId = requestId;
            addRequestToQueue(wrapper);
        }

        NetworkService.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Posts the body to the URL and delivers a JSONObject. The request's method and headers are
     * not read: null is passed where the other calls pass headers, and tag is the only other
     * setting taken from the request.
     */
    public void enqueueSimplePost(
            final AMRequest request,
            final AMCallback<JSONObject> callback)
    {
        final String url = request.urlString();
        final AMRequestBody reqBody = request.body();
        String contentType = null;
        byte[] stream = null;
        if (null != reqBody) {
            contentType = reqBody.contentType().toString();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                reqBody.writeTo(os);
                stream = os.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                handleError(new VolleyError(e), callback);
                return;
            } finally {
                try {
                    os.close();
                } catch (IOException e) {}
            }
        }
        final Object tag = request.tag();
        final SimplePostRequest req = new SimplePostRequest(
                url,
                null,
                stream,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error, callback);
                    }
                });
        req.setContentType(contentType);
        // Always no cache.
        req.setShouldCache(false);
        req.setTag(tag);
        req.setRetryPolicy(newRetryPolicy());

        NetworkService.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Sends a typed request and blocks the calling thread until it completes or timeout seconds
     * pass; this is seconds, unlike the millisecond setTimeout. A body that fails to write is
     * thrown as ExecutionException, and nothing is sent.
     */
    public <T> T performSyncRequest(
            final AMRequest request,
            final Class<T> clazz,
            long timeout)
        throws TimeoutException, InterruptedException, ExecutionException
    {
        final String mthd = request.method();
        final String url = request.urlString();
        final Map<String, String> headers = request.headers();
        final AMRequestBody reqBody = request.body();
        String contentType = null;
        byte[] stream = null;
        if (null != reqBody) {
            contentType = reqBody.contentType().toString();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                reqBody.writeTo(os);
                stream = os.toByteArray();
            } catch (IOException e) {
                throw new ExecutionException(e);
            } finally {
                try {
                    os.close();
                } catch (IOException e) {}
            }
        }
        final Object tag = request.tag();
        final boolean shouldCache = request.shouldCache();
        // The future serves as both the success and the error listener.
        RequestFuture<T> future = RequestFuture.newFuture();
        GsonRequest<T> gsonRequest = new GsonRequest<T>(
                getMethod(mthd),
                url,
                clazz,
                headers,
                stream,
                future,
                future);
        gsonRequest.setContentType(contentType);
        gsonRequest.setShouldCache(shouldCache);
        gsonRequest.setTag(tag);
        gsonRequest.setRetryPolicy(newRetryPolicy());

        Request httpReq = NetworkService.getInstance(context).addToRequestQueue(gsonRequest);
        // Links the future to the queued request, so cancelling the future cancels the request.
        future.setRequest(httpReq);
        // Volley errors arrive wrapped in ExecutionException; if no result comes within timeout,
        // TimeoutException is thrown.
        return future.get(timeout, TimeUnit.SECONDS);
    }

    /**
     * Maps a VolleyError to a status and message, and branch order matters. Any error carrying a
     * network response reports its HTTP code, such as 404 with the error message, even if it is a
     * ParseError. A ParseError without a response reports 200 and "ParseError", a timeout reports
     * 0 and "TimeoutError", and anything else reports 0 and the error message.
     */
    private <T> void handleError(VolleyError error, AMCallback<T> callback) {
        Log.d("AMExecutor", "VolleyError: ", error);
        if (callback != null) {
            int status = 0;
            String msg = null;
            if (error.networkResponse != null) {
                status = error.networkResponse.statusCode;
                msg = error.getMessage();
            }
            else if (error instanceof ParseError) {
                status = 200;
                msg = "ParseError";
            }
            else if (error instanceof TimeoutError) {
                status = 0;
                msg = "TimeoutError";
            }
            else {
                status = 0;
                msg = error.getMessage();
            }
            callback.onFailure(status, msg);
        }
    }

    /**
     * Requests registered for resending; reads and changes of the list synchronise on the list
     * itself.
     */
    private final LinkedList<RequestWrapper> requestQueue = new LinkedList<RequestWrapper>();
    private final AtomicInteger requestIdGenerator = new AtomicInteger();

    /**
     * Ids start at 1 and rise by one per call, across threads.
     */
    public int generateRequestId() {
        return requestIdGenerator.incrementAndGet();
    }

    /**
     * Linear scan that returns the first wrapper with the id, or null. Callers hold the
     * requestQueue lock, since LinkedList is not thread-safe.
     */
    private RequestWrapper getRequestFromQueue(int requestId) {
        RequestWrapper requestWrapper = null;
        Iterator<RequestWrapper> it = requestQueue.iterator();
        while (it.hasNext()) {
            RequestWrapper wrapper = it.next();
            if (wrapper != null && wrapper.requestId == requestId) {
                requestWrapper = wrapper;
                break;
            }
        }
        return requestWrapper;
    }

    /**
     * Ignores null and any id already registered, so one id maps to at most one request.
     */
    private void addRequestToQueue(RequestWrapper requestWrapper) {
        synchronized (requestQueue) {
            if (requestWrapper != null) {
                RequestWrapper wrapper = getRequestFromQueue(requestWrapper.requestId);
                if (wrapper == null) {
                    requestQueue.add(requestWrapper);
                }
            }
        }
    }

    /**
     * Does nothing when the id is not registered.
     */
    public void finishRequest(int requestId) {
        synchronized (requestQueue) {
            RequestWrapper requestWrapper = getRequestFromQueue(requestId);
            if (requestWrapper != null) {
                requestQueue.remove(requestWrapper);
            }
        }
    }

    /**
     * Puts a registered request back on the queue and returns true, or returns false when the id
     * is not registered or has no resends left. A plain registration allows one resend and is then
     * removed. The first persistent call raises the allowance to 10, and setLoop stops later calls
     * from refilling it. After 10 resends the id is removed and further calls return false.
     */
    public boolean resendRequest(int requestId, boolean persistent) {
        RequestWrapper requestWrapper = null;
        boolean ret = true;
        synchronized (requestQueue) {
            requestWrapper = getRequestFromQueue(requestId);
        }
        if (requestWrapper != null) {
            // Example: a fresh wrapper with resendCount 1 and persistent true becomes 10, is
            // resent, and drops to 9.
            if (persistent && !requestWrapper.setLoop) {
                requestWrapper.setLoop = true;
                requestWrapper.resendCount = 10;
            }
            if (requestWrapper.resendCount > 0) {
                final Request request = requestWrapper.request;
                // Posted, so that it is queued again after Volley has finished the delivery that
                // called here, and stays cancellable.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        NetworkService.getInstance(context).addToRequestQueue(request);
                    }
                });
                requestWrapper.resendCount--;
                // Removed as soon as the last allowed resend is scheduled, so the next call for
                // this id returns false.
                if (requestWrapper.resendCount == 0) {
                    finishRequest(requestId);
                }
            }
            else {
                finishRequest(requestId);
                ret = false;
            }
        }
        else {
            ret = false;
        }
        return ret;
    }

    /**
     * Registry entry holding the Volley request to requeue, its id, whether the persistent
     * allowance has been applied, and the resends left, starting at 1.
     */
    private static class RequestWrapper {
        private Request request = null;
        private int requestId = 0;
        private boolean setLoop = false;
        private int resendCount = 1;
    }
}
