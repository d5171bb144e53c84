/*
 * Fetches identity resolutions over HTTP as a Runnable and reports them through a callback. A run
 * first calls onLoadStarted, then on each path it handles reports one outcome: onSuccess with a
 * JSON array, or onError with either the HTTP status or an exception and code 0. A 500 response
 * whose body holds a resolutions array counts as success. A 200 body may be either an object with
 * resolutions or a bare array.
 */
package com.lorlevik.thingx.cordova.plugin.identity;

import android.app.Activity;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TGXIdentityRequestTask implements Runnable {

    private static final TGXLogger log = new TGXLogger(TGXIdentityRequestTask.class);

    /**
     * Added with a leading ampersand, so the request URL is expected to already have a query
     * string.
     */
    private static final String ASPECT_FILTER = "&aspect=spatial-tracking";
    private static final String GET = "GET";
    /**
     * Code passed to onError when the failure is an exception rather than an HTTP status.
     */
    private static final int EXCEPTION_STATUS_CODE = 0;

    private final Activity activity;
    private final String requestURL;
    private final TGXIdentityRequestCallback callback;
    /**
     * Passed on to TGXUtils.adjustURLConnection for every request this task makes.
     */
    private final boolean forceRefresh;

    public TGXIdentityRequestTask(final Activity activity, final String requestURL, final TGXIdentityRequestCallback callback) {
        this(activity, requestURL, callback, false);
    }

    public TGXIdentityRequestTask(final Activity activity, final String requestURL, final TGXIdentityRequestCallback callback, final boolean forceRefresh) {
        super();
        this.activity = activity;
        this.requestURL = requestURL;
        this.callback = callback;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void run() {
        try {
            final Thread thread = Thread.currentThread();
            log.log(Log.INFO, "TGXIdentityRequestTask starting on thread %d (%s) for %s ...", thread.getId(), thread.getName(),
                    requestURL);

            callback.onLoadStarted();

            // A null URL gets an empty identity list with no network access.
            if (requestURL == null) {
                log.d("Short-circuiting 2:0 request");
                callback.onSuccess(new JSONArray());
                return;
            }

            final URL url;
            // The aspect filter is added only when the activity is the plugin activity and that
            // activity reports spatial tracking support.
            if (activity instanceof TGXCordovaPluginActivity && ((TGXCordovaPluginActivity)activity).isSpatialTrackingSupported()) {
                url = new URL(requestURL + ASPECT_FILTER);
            } else {
                url = new URL(requestURL);
            }
            log.log(Log.INFO, "TGXIdentityRequestTask full request URL: %s", url);

            final HttpURLConnection connection = (HttpURLConnection) TGXUtils.openConnection(url, conn -> {
                // The connect timeout is in milliseconds, so 5 * 1000 is five seconds.
                conn.setConnectTimeout(5 * 1000); // 5s

                TGXUtils.adjustURLConnection(conn, forceRefresh);
            });
            final int responseCode = connection.getResponseCode();
            // A 500 response is still read because its body may carry resolutions; any other
            // status besides 200 goes straight to onError.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                JSONArray identities;
                if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // extract identities from "json.resolutions()"
                    final String body = TGXUtils.readAsUtf8String(TGXUtils.getErrorStream(connection),
                            connection.getContentLength());

                    JSONObject json = null;
                    try {
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        log.log(Log.ERROR, e, "Expected JSON object in response stream, instead received: '%s'", body);
                    }
                    final Object resolutionsObj;
                    // A 500 body that is not JSON, or that lacks "resolutions" or has it null or not an
                    // array, is reported as an error with code 500.
                    if (json == null || !json.has("resolutions") || !((resolutionsObj = json.get("resolutions")) instanceof JSONArray)) {
                        log.log(Log.ERROR, "JSON is missing IRS resolutions; json=%s", json);
                        callback.onError(null, responseCode);
                        return;
                    }
                    identities = (JSONArray) resolutionsObj;
                } else {
                    // extract identities from "json.resolutions()"
                    final String body = TGXUtils.readAsUtf8String(TGXUtils.getInputStream(connection),
                            connection.getContentLength());

                    JSONObject json = null;
                    try {
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        log.log(Log.ERROR, e, "Expected JSON object in response stream, instead received: '%s'", body);
                    }
                    // An object body must hold a resolutions array, or getJSONArray throws a
                    // JSONException, which ends in onError with code 0. A body that is not an
                    // object, such as [{...}], is parsed as a bare array, and if that also fails
                    // the same exception path applies.
                    if (json != null) {
                        identities = json.getJSONArray("resolutions");
                    } else {
                        identities = new JSONArray(body);
                    }
                }

                callback.onSuccess(identities);
            } else {
                log.log(Log.ERROR, "IRS request resulted in error status: %d", responseCode);
                callback.onError(null, responseCode);
            }
        } catch (IOException | JSONException e) {
            log.e("Exception processing identity resolution request", e);
            // Given the caught exception, TGXUtils decides whether to interrupt the thread; this
            // runs before the callback hears of the error.
            TGXUtils.interruptThreadIfAppropriate(e);
            callback.onError(e, EXCEPTION_STATUS_CODE);
        } finally {
            // Completion is logged on every exit, including the early returns.
            log.i("TGXIdentityRequestTask complete.");
        }
    }

}
