/*
 * Implements a Cordova plugin that resolves an identity ID into a list of experiences through the
 * single action "queryIdentityService". execute builds an identity-resolution URL from the
 * configured experience server, starts a named progress-bar task and submits a
 * TGXIdentityRequestTask to Cordova's thread pool. The request callbacks end that same progress
 * task, optionally trigger success or failure feedback on the activity, and answer JavaScript
 * exactly once. On success the answer is either the raw resolutions JSON or an empty OK after the
 * parsed ExperienceItems are handed to the activity. The screen width in DPs is cached in a static
 * field shared by every instance.
 */
package com.lorlevik.thingx.cordova.plugin.identity;

import android.app.Activity;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItemBuilder;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.utils.URLUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TGXIdentityResolutionPlugin extends CordovaPlugin {
    private static final TGXLogger log = new TGXLogger(TGXIdentityResolutionPlugin.class);

    private static final String QUERY_IDENTITY_SERVICE = "queryIdentityService";

    private static final String ID_SERVICE_PATH = "ExperienceService/id-resolution/resolutions?key=";

    private static final String RESOURCE_TYPE_FILTER = "&resourcetype=Experience";
    /**
     * Evaluated once at class load: on head-mounted tablet devices the query asks for the
     * assisted-reality aspect, elsewhere nothing is appended.
     */
    private static final String ASSISTED_REALITY_ASPECT = TGXUtils.isOnHeadMountedTabletDevice() ? "&aspect=assisted-reality" : "";
    private static final String WDP_FILTER = "&wNdp=";

    public static final String IDENTITY_ID_NO_KEY = "urn:vuforia:nokey";

    public static final String IDENTITY_ID_2_0 = "urn:vuforia:vumark:2:0";
    public static final String ID_KEY_2_0 = "2:0";

    /**
     * Key under which the raw experiences array is wrapped in the object returned to JavaScript.
     */
    static final String RESOLUTIONS_KEY = "resolutions";

    /**
     * Head-mounted tablets use a fixed width of 301; elsewhere -1 marks the value as not yet
     * computed, and getWdp fills it in on first use.
     */
    private static int wdp = TGXUtils.isOnHeadMountedTabletDevice() ? 301 : -1;     // In DPs

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        log.i("TGXIdentityResolutionPlugin Cordova Plugin initialized");
    }

    private static void logCallbackCall(String action, String callbackId, Object args, PluginResult pluginResult,
                                        Throwable throwable) {
        TGXUtils.logCallbackCall(log, action, callbackId, args, pluginResult, throwable);
    }

    @Override
    public boolean execute(final String action, JSONArray data, CallbackContext callbackContext) {
        TGXUtils.logActionStart(log, action, callbackContext, data);
        // Wraps the caller's context so that every result sent through it is also logged via
        // logCallbackCall.
        TGXUtils.CallbackContextWithListener contextToResolve = new TGXUtils.CallbackContextWithListener(webView, action,
                callbackContext, data, TGXIdentityResolutionPlugin::logCallbackCall);

        // Any other action gets an error result, and returning false reports it to Cordova as
        // unhandled.
        if (!QUERY_IDENTITY_SERVICE.equals(action)) {
            TGXUtils.sendError(contextToResolve, "Unsupported plugin action");
            return false;
        }

        // Argument 0 is the identity ID, 2 asks for user feedback, 3 routes results to native
        // code; argument 1 is not read. Missing values become an empty string or false.
        final String identityId = data.optString(0);
        final boolean useFeedback = data.optBoolean(2);
        final boolean notifyNativeCode = data.optBoolean(3);
        final TGXCordovaPluginActivity activity = (TGXCordovaPluginActivity) cordova.getActivity();
        // The callbacks must pass this exact name to completeProgressBarTask, or the progress bar
        // started below is never ended.
        final String irsQueryTaskName = "IRS query: " + identityId;

        activity.startProgressBarTask(irsQueryTaskName,
                TGXCordovaPluginActivity.ProgressBarStyle.HORIZONTAL_INDETERMINATE_FOR_WEBVIEW);

        String thingServerUrl;
        // A 2:0 identifier is queried without a request URL
        if (IDENTITY_ID_2_0.equals(identityId)) {
            thingServerUrl = null;
        } else {
            thingServerUrl = autocorrectThingServerUrl(activity, TGXSettingsProvider.getProvider().getExperienceServerUrl(), identityId);
        }

        // The request runs asynchronously, so execute returns true before any result exists; the
        // callbacks send the single result later.
        queryIdentityService(thingServerUrl, identityId, useFeedback, notifyNativeCode, contextToResolve,
                irsQueryTaskName);

        log.d("Completed synchronous execution");
        return true;
    }

    private void queryIdentityService(String requestURL, final String identityId, final boolean useFeedback,
                                      final boolean notifyNativeCode,
                                      final CallbackContext callbackContext, final String irsQueryTaskName) {
        TGXIdentityRequestTask requestTask = new TGXIdentityRequestTask(cordova.getActivity(), requestURL,
                new TGXIdentityRequestCallback() {
                    @Override
                    public void onLoadStarted() {
                        // Not used
                    }

                    @Override
                    public void onSuccess(final JSONArray experiences) {
                        log.d("TGXIdentityResolutionPlugin successfully fetched thing experiences");
                        signalEndOfTask(irsQueryTaskName);
                        if (useFeedback) {
                            // Feedback counts as success only when at least one experience came
                            // back, so an empty array produces failure feedback.
                            provideUserFeedback(experiences.length() != 0);
                        }
                        if (notifyNativeCode) {
                            // Parsing runs on the callback's thread; only the hand-off to the
                            // activity is dispatched through TGXDispatch, and JavaScript receives
                            // an OK result with no payload.
                            List<ExperienceItem> experienceItems = fetchIdentityResponse(experiences);
                            final TGXCordovaPluginActivity activity = (TGXCordovaPluginActivity) cordova.getActivity();
                            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () ->
                                    activity.handleIRSSuccessResult(identityId, experienceItems));
                            sendEmptySuccessPluginResponse(callbackContext);
                        } else {
                            sendSuccessPluginResponse(experiences, callbackContext);
                        }

                    }

                    @Override
                    public void onError(final Throwable exception, final int httpStatusCode) {
                        // Unlike onSuccess, the failure result is sent before the progress task is
                        // completed.
                        log.log(Log.WARN, "TGXIdentityResolutionPlugin experience fetching failed; error: %s, statusCode: %d", exception, httpStatusCode);
                        sendFailurePluginResponse(httpStatusCode, callbackContext);
                        signalEndOfTask(irsQueryTaskName);
                        if (useFeedback) {
                            provideUserFeedback(false);
                        }
                    }
                });
        cordova.getThreadPool().submit(requestTask);
    }

    private void sendEmptySuccessPluginResponse(CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        // keepCallback false makes this the last result the JavaScript callback receives.
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private void sendSuccessPluginResponse(JSONArray experiences, CallbackContext callbackContext) {
        // Just transfer the results of the JSON response to the javascript layer and let it deal with it.
        JSONObject json = new JSONObject();
        try {
            json.put(RESOLUTIONS_KEY, experiences);
        } catch (JSONException e) {
            log.e("Failed to add resolutions to JSON object", e);
            // Status 0 is reported when the success payload cannot be assembled.
            sendFailurePluginResponse(0, callbackContext);
            return;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Report the error code as part of the failure plugin result.
     */
    private void sendFailurePluginResponse(int httpStatusCode, CallbackContext callbackContext) {
        // errorCode is always 0 here; the HTTP status is carried separately, e.g. 404 gives
        // statusCode 404 and description "Non-successful HTTP status code 404".
        final int THING_OBS_GENERIC_IRS_ERROR = 0;

        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", THING_OBS_GENERIC_IRS_ERROR);
            json.put("statusCode", httpStatusCode);
            json.put("description", "Non-successful HTTP status code " + httpStatusCode);
        } catch (JSONException e) {
            log.e("Failed to create JSON response", e);
        }
        // The error result is sent even if a put failed, carrying whatever fields were added
        // before the exception.
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, json);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private void signalEndOfTask(String irsQueryTaskName) {
        ((TGXCordovaPluginActivity) cordova.getActivity()).completeProgressBarTask(irsQueryTaskName);
    }

    private void provideUserFeedback(final boolean success) {
        final TGXCordovaPluginActivity activity = (TGXCordovaPluginActivity) cordova.getActivity();
        // Both feedback branches are dispatched through TGXDispatch with the activity, in the same
        // way as the native-code hand-off in onSuccess.
        TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () -> {
            if (success)
                activity.provideSuccessFeedback();
            else
                activity.provideFailureFeedback();
        });
    }

    /**
     * Parses the given JSONArray, which we assume contains a list of thing experiences, and returns a list
     * containing this experiences as well.
     *
     * @param experiences a JSONArray containing JSONObjects.
     * @return a list of ExperienceItems.
     */
    public static List<ExperienceItem> fetchIdentityResponse(JSONArray experiences) {
        int thingExperiencesCount = experiences.length();
        List<ExperienceItem> fetchedExperiences = new ArrayList<>(thingExperiencesCount);
        // Entries that are not objects or lack "value" or "title" are logged and skipped, so the
        // list can be shorter than the array. Missing description or thumbnail become null rather
        // than failing.
        for (int i = 0; i < thingExperiencesCount; ++i) {
            try {
                JSONObject experienceAsJson = experiences.getJSONObject(i);
                fetchedExperiences.add(new ExperienceItemBuilder()
                        .setUrl(URLUtils.normalizeUrl(experienceAsJson.getString("value")))
                        .setTitle(experienceAsJson.getString("title"))
                        .setDescription(experienceAsJson.optString("description", null))
                        .setThumbnailUrl(experienceAsJson.optString("thumbnail", null))
                        .build());
            } catch (JSONException e) {
                log.e("Error occurred while extracting experience from JSON response", e);
            }
        }
        return fetchedExperiences;
    }

    /**
     * Turns given server URL into a URL pointing to the identity resolution service
     * of the Experience Service on the same host.
     *
     * @param activity           activity used to compute the screen width in DPs.
     * @param serverUrlToCorrect URL of the experience server.
     * @param identityId         identity ID to resolve.
     * @return corrected URL pointing to the identity resolution service.
     */
    public static String autocorrectThingServerUrl(Activity activity, String serverUrlToCorrect, String identityId) {
        try {
            URL givenURL = new URL(serverUrlToCorrect);
            String protocol = givenURL.getProtocol();
            String host = givenURL.getHost();
            int port = givenURL.getPort();

            return String.format("%s://%s%s/%s%s%s%s%s%s",
                    protocol,
                    host,
                    (port != -1) ? (":" + Integer.toString(port)) : "",
                    ID_SERVICE_PATH,
                    Uri.encode(identityId),
                    RESOURCE_TYPE_FILTER,
                    ASSISTED_REALITY_ASPECT,
                    WDP_FILTER,
                    getWdp(activity));
        } catch (MalformedURLException e) {
            log.e("Bad Thing Server URL", e);
            // On a malformed URL the configured server URL is re-read from the settings provider
            // and returned unchanged, without the service path or filters.
            return TGXSettingsProvider.getProvider().getExperienceServerUrl();
        }
    }

    /**
     * Returns the screen width in density-independent pixels, computing it only while wdp is still
     * -1 and storing it so later calls reuse it.
     */
    private static int getWdp(Activity activity) {
        if (wdp == -1) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Division by density converts pixels to DPs and the cast truncates, e.g. 1080 pixels
            // at density 2.625 gives 411.
            wdp = (int) (metrics.widthPixels / metrics.density);
            log.log(Log.DEBUG, "getWdp: widthPixels: %d, density: %f, densityDpi: %d; computed wdp: %d",
                    metrics.widthPixels, metrics.density, metrics.densityDpi, wdp);
        }
        return wdp;
    }
}
