/*
 * Wraps the analytics messenger in static helpers that attach attributes to named events, send
 * those events and then flush attributes that should not ride along on the next send. The user id,
 * subject id and service host of experience events are SHA-256 hashed before they are attached,
 * while the procedure flows attach ids as passed in. The order of calls matters: attributes are
 * added first, sendEvent follows, and flushAttributeFromEvent then clears chosen keys. Procedure
 * viewing resolves the user id asynchronously, possibly over the network, and attaches session,
 * user and subject before sending startViewingProcedure.
 */
package com.lorlevik.thingbrowser.service;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lorlevik.analytics_sdk.AnalyticsMessenger;
import com.lorlevik.thingbrowser.utils.AnalyticsConstants;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.sxsl.SxslJsonMetadata;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsService {
    private static final TGXLogger log = new TGXLogger(AnalyticsService.class);

    public static void addUserIdAttributeToEvents(String userId) {
        // Attached to both experience events, so it must be set before they are sent; both send
        // methods flush it afterwards.
        String userIdSha256 = getSha256Hash(userId);
        addAttributeToEvents(Arrays.asList("startViewingExperience", "targetLoaded"), "/user/id", userIdSha256);
    }

    public static void addSubjectIdToEvents(String subjectId) {
        // Lower-casing before hashing makes ids that differ only in case hash alike.
        String subjectIdSha256 = getSha256Hash(subjectId.toLowerCase());
        addAttributeToEvents(Arrays.asList("startViewingExperience", "targetLoaded"), "/subject/id", subjectIdSha256);
    }

    public static void addServiceHostToEvents(String serviceHost) {
        // Lower-cased here too, so every caller gets a case-insensitive hash.
        String serviceHostSha256 = getSha256Hash(serviceHost.toLowerCase());
        addAttributeToEvents(Arrays.asList("startViewingExperience", "targetLoaded"), "/service/host", serviceHostSha256);
    }

    public static void addAttributeToEvent(String event, String key, Object value) {
        // Null values are logged and dropped instead of being passed to the messenger.
        if (value != null) {
            log.log(Log.VERBOSE, "Analytics:: Adding attribute to event: %s, path: %s, value: %s", event, key, value.toString());
            AnalyticsMessenger.addAttributeToEvent(event, key, value);
            return;
        }
        log.log(Log.INFO, "Analytics:: Ignoring null attribute to event: %s, path: %s", event, key);
    }

    public static void addAttributeToEvents(List<String> events, String key, Object value) {
        // Built only for logging, e.g. [a;b;]; the messenger gets the original list.
        StringBuilder eventString = new StringBuilder("[");
        for (String event : events) {
            eventString.append(event).append(";");
        }
        eventString.append("]");
        if (value != null) {
            log.log(Log.VERBOSE, "Analytics:: Adding attribute to events: %s, path: %s, value: %s", eventString, key, value.toString());
            AnalyticsMessenger.addAttributeToEvents(events, key, value);
        } else {
            log.log(Log.INFO, "Analytics:: Ignoring null attribute to events: %s, path: %s", eventString, key);
        }
    }

    public static void init(Context context, boolean isOnDefaultProcedureServer) {
        log.log(Log.VERBOSE, "Analytics:: Initializing Analytics. isOnDefaultProcedureServer: %s", String.valueOf(isOnDefaultProcedureServer));
        // Registers under a fixed application name and event schema file; the flag tells the
        // messenger whether the default procedure server is in use.
        AnalyticsMessenger.init(context, "Vuforia View", isOnDefaultProcedureServer, "ViewEventSchema.json");
    }

    public static void sendStartViewingExperienceEvent(String url) {
        log.log(Log.VERBOSE, "Analytics:: send startViewingExperience event.");
        Uri uri = Uri.parse(url);
        String uriPath = uri.getPath();
        // Only experience content URLs count; any other URL is logged and no event is sent.
        if (uriPath != null && uriPath.contains("/ExperienceService/content/projects/")) {
            // 36 is the length of the matched prefix, so startOfSubject points just past it;
            // /ExperienceService/content/projects/abc/index.html gives abc, and a path ending
            // right after abc also gives abc through the no-slash branch.
            int startOfSubject = uriPath.indexOf("/ExperienceService/content/projects/") + 36;
            int endOfSubject = uriPath.indexOf("/", startOfSubject);
            String subjectId = endOfSubject < 0 ? uriPath.substring(startOfSubject) : uriPath.substring(startOfSubject, endOfSubject);
            addSubjectIdToEvents(subjectId);

            int port = uri.getPort();
            String serviceHost;
            if (port == -1 && uri.getScheme().equals("https")) {
                serviceHost = uri.getHost() + ":" + "443";
            } else if (port == -1 && uri.getScheme().equals("http")) {
                serviceHost = uri.getHost() + ":" + "80";
            } else {
                serviceHost = uri.getAuthority();
            }
            addServiceHostToEvents(serviceHost.toLowerCase());

            log.log(Log.VERBOSE, "Analytics:: Send viewing experience event for url: %s", url);
            // Sent after subject and host are attached; user id, navigation origin and public flag
            // are flushed afterwards, while subject and host are left in place.
            AnalyticsMessenger.sendEvent("startViewingExperience", false);
            AnalyticsMessenger.flushAttributeFromEvent("startViewingExperience", "/user/id");
            AnalyticsMessenger.flushAttributeFromEvent("startViewingExperience", "/custom/navigateOrigin");
            AnalyticsMessenger.flushAttributeFromEvent("startViewingExperience", "/custom/experience/public");
        } else {
            log.log(Log.INFO, "Analytics:: Not an experience url: %s", url);
        }
    }

    public static void sendTargetLoadedEvent(String targetType) {
        log.log(Log.VERBOSE, "Analytics:: Send target loaded event of type: %s", targetType);
        // The target type is attached as given, without hashing.
        addAttributeToEvents(Collections.singletonList("targetLoaded"), "/custom/target/targetType", targetType);
        AnalyticsMessenger.sendEvent("targetLoaded", false);
        // user id is removed from the payload after every event is sent.
        AnalyticsMessenger.flushAttributeFromEvent("targetLoaded", "/user/id");
    }

    /**
     * Resolves the user id, possibly through a network call to the procedure server, then adds
     * the procedure metadata to the procedure viewing events and sends the start viewing procedure event.
     *
     * @param sxslJsonMetadata metadata of the procedure being viewed
     * @param context the context used to check network availability
     */
    public static void sendStartViewingProcedureEvent(SxslJsonMetadata sxslJsonMetadata, Context context) {
        URL procedureUrl = sxslJsonMetadata.getSxslURL();
        // Completes at once for library or downloads navigation and when offline; otherwise a
        // network lookup supplies it later.
        CompletableFuture<String> userId = extractUserId(procedureUrl, context);
        // The async stage runs on the future's default async executor once the id resolves, so
        // attaching attributes and sending happen off the caller's thread.
        userId.thenAcceptAsync(userIdValue -> {
            if (userIdValue == null) log.log(Log.WARN, "UserId extracted is null for url %s", procedureUrl.toString());

            // A fresh session id per viewing links the procedure viewing events with
            // downloadProcedure; sendStopViewingProcedureEvent flushes it from the viewing events.
            UUID session = UUID.randomUUID();

            // a user might navigate to the page from the downloaded procedures or recommended etc.. if the user is offline,
            // we will not have a userId
            addAttributeToEvents(AnalyticsConstants.PROCEDURE_VIEWING_EVENTS, "/event/session", session.toString());
            addAttributeToEvent("downloadProcedure", "/event/session", session.toString());
            // A null user id is dropped by addAttributeToEvents, so the key is not set.
            addAttributeToEvents(AnalyticsConstants.PROCEDURE_VIEWING_EVENTS, "/user/id", userIdValue);
            String procedureId = sxslJsonMetadata.getUniqueId();
            // Null or empty subject and org ids are skipped rather than attached.
            if (!(procedureId == null || procedureId.isEmpty()))
                addAttributeToEvents(AnalyticsConstants.PROCEDURE_VIEWING_EVENTS, "/subject/id", procedureId);
            String orgId = sxslJsonMetadata.getOrganizationId();
            if (!(orgId == null || orgId.isEmpty()))
                addAttributeToEvents(AnalyticsConstants.PROCEDURE_VIEWING_EVENTS, "/subject/org", orgId);

            addAttributeToEvents(AnalyticsConstants.PROCEDURE_VIEWING_EVENTS, "/subject/type", "procedure");

            log.log(Log.VERBOSE, "Analytics:: Send viewing procedure event");
            AnalyticsMessenger.sendEvent("startViewingProcedure", false);
        });
    }

    private static CompletableFuture<String> extractUserId(URL procedureUrl, Context context) {
        try {
            // The navigation origin is read from the startViewingProcedure event; a missing custom
            // object or key throws JSONException and falls through to the lookup below.
            JSONObject event = AnalyticsMessenger.getEvent("startViewingProcedure");
            JSONObject customObject = event.getJSONObject("custom");
            String navigationOrigin = customObject.getString("navigateOrigin");
            // From the procedure library the logged-in id is known locally and is attached at
            // once; from downloads no user id is reported.
            if (navigationOrigin.equals("procedureLibrary")) {
                String userId = UserInfoService.getInstance().getLoggedInUserId();
                addAttributeToEvents(AnalyticsConstants.PROCEDURE_VIEWING_EVENTS, "/user/id", userId);
                return CompletableFuture.completedFuture(userId);
            } else if (navigationOrigin.equals("downloads")) {
                return CompletableFuture.completedFuture(null);
            }
        } catch (JSONException exception) {
            log.log(Log.ERROR, exception, "Analytics:: JSON Exception in getting navigationOrigin in extractUserId.");
        }

        // Without a network the remote lookup is skipped and null is returned at once.
        if (!TGXUtils.isNetworkAvailable(context)) {
            log.log(Log.INFO, "Analytics:: Tried to get user id, but no network is available");
            return CompletableFuture.completedFuture(null);
        }

        // One worker thread per call; allowCoreThreadTimeOut lets that thread end after one idle
        // second.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("getOrgIdWorker"));
        pool.allowCoreThreadTimeOut(true);
        return TGXUtils.supplyAsyncInterruptibly(() -> {
            try {
                // An IOException leaves the result null, which the caller logs as a warning.
                return UserInfoService.getInstance().getLoggedInUserId(procedureUrl.getProtocol(), procedureUrl.getHost(), context);
            } catch (IOException exception) {
                log.log(Log.ERROR, exception, "extractUserId() - IOException when getting response for url :: %s/%s", procedureUrl.getProtocol(), procedureUrl.getHost());
                TGXUtils.interruptThreadIfAppropriate(exception);
            }
            return null;
        }, pool);
    }

    public static void sendDownloadOrUpdateProcedureEvent(String pid, boolean isNewDownload, boolean isSuccessful, String organizationId, String protocol, String host, Context context) {
        // The user id lookup runs on the calling thread and may block; on IOException it stays
        // null and is then dropped by addAttributeToEvent.
        String userId = null;
        try {
            userId = UserInfoService.getInstance().getLoggedInUserId(protocol, host, context);
        } catch (IOException exception) {
            log.log(Log.ERROR, exception, "Analytics:: Error while getting userId for protocol, host : %s,%s", protocol, host);
        }

        // New downloads and updates share this code but report under different events.
        String event = (isNewDownload ? "downloadProcedure" : "updateOfflineProcedure");
        // The result is attached as the string true or false.
        addAttributeToEvent(event, "/event/result", Boolean.toString(isSuccessful));
        addAttributeToEvent(event, "/subject/id", pid);
        addAttributeToEvent(event, "/subject/org", organizationId);
        addAttributeToEvent(event, "/user/id", userId);

        log.log(Log.VERBOSE, "Analytics:: Send download or update procedure event");
        AnalyticsMessenger.sendEvent(event, false);
        // Every attribute set here, plus the session attached by sendStartViewingProcedureEvent,
        // is flushed after sending so the next download or update starts without them.
        AnalyticsMessenger.flushAttributeFromEvent(event, "/event/result");
        AnalyticsMessenger.flushAttributeFromEvent(event, "/event/session");
        AnalyticsMessenger.flushAttributeFromEvent(event, "/subject/id");
        AnalyticsMessenger.flushAttributeFromEvent(event, "/subject/org");
        AnalyticsMessenger.flushAttributeFromEvent(event, "/user/id");
    }

    public static void sendStopViewingProcedureEvent() {
        log.log(Log.VERBOSE, "Analytics:: Send stop viewing procedure event");
        AnalyticsMessenger.sendEvent("stopViewingProcedure", false);
        // session, user and org are removed from the payload after every event is sent.
        AnalyticsMessenger.flushAttributeFromEvents(AnalyticsConstants.PROCEDURE_VIEWING_EVENTS, "/event/session");
        AnalyticsMessenger.flushAttributeFromEvents(AnalyticsConstants.PROCEDURE_VIEWING_EVENTS, "/user/id");
        AnalyticsMessenger.flushAttributeFromEvents(AnalyticsConstants.PROCEDURE_VIEWING_EVENTS, "/subject/org");
    }

    public static void sendNavigateInProcedureEvent(String targetStepId) {
        // A null step id is reported as overview navigation with a fixed step id; a real step id
        // sets only the target step.
        if (targetStepId == null) {
            addAttributeToEvent("navigateInProcedure", "/custom/navigateType", "overview");
            addAttributeToEvent("navigateInProcedure", "/custom/targetStepId", "step-00000000-0000-0000-0000-000000000000");
        } else {
            addAttributeToEvent("navigateInProcedure", "/custom/targetStepId", targetStepId);
        }
        log.log(Log.VERBOSE, "Analytics:: Sending navigate in procedure event for step: %s", targetStepId);
        AnalyticsMessenger.sendEvent("navigateInProcedure", false);
    }

    public static void switchToTestAServer() {
        log.log(Log.VERBOSE, "Analytics:: Switching to TestA server");
        // Later sends go to the TestA endpoint.
        AnalyticsMessenger.switchToServer(AnalyticsMessenger.AnalyticsEndpoints.TESTA);
    }

    public static String getCorrelationUUID() {
        return AnalyticsMessenger.getCorrelationUUID();
    }

    /**
     * Used above to hash the user id, subject id and service host before they are attached.
     */
    public static String getSha256Hash(String s) {
        return AnalyticsMessenger.getSha256Hash(s);
    }
}
