/*
 * Runs identity-resolution lookups for a scanned ThingMark id on one background worker and hands
 * the outcome to the activity or scanning fragment on the UI thread. The caller records an id with
 * setCurrentThingMark and then calls queryIRSIfPossible. That call cancels any running lookup and
 * submits a new one, unless the same id is already in flight. Two atomic references track the
 * in-flight id and task. Each task clears its own entries on completion, and cancellation
 * interrupts the task so its callbacks drop the result.
 */
package com.lorlevik.thingbrowser.utils;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.fragments.ScanningFragment;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.identity.TGXIdentityRequestCallback;
import com.lorlevik.thingx.cordova.plugin.identity.TGXIdentityRequestTask;
import com.lorlevik.thingx.cordova.plugin.identity.TGXIdentityResolutionPlugin;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

/**
 * A helper for managing IdentityResolutionService queries,
 * used for ScanningFragment.
 */
public class IdentityResolutionHelper {

    private final MainActivity activity;
    /**
     * One worker thread; extra tasks wait in an unbounded queue. Because core threads may time
     * out, the thread exits after 500 ms idle.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Id of the lookup in flight. compareAndSet compares it by reference, which is why queryIRS
     * stores a fresh String copy.
     */
    private final AtomicReference<String> ongoingQueryThingMarkId = new AtomicReference<>();
    private final AtomicReference<Future<?>> ongoingQueryTask = new AtomicReference<>();

    private final ScanningFragment scanningFragment;

    private String currentThingMarkId;


    public IdentityResolutionHelper(MainActivity activity, ScanningFragment scanningFragment) {
        this.activity = activity;
        this.scanningFragment = scanningFragment;

        this.executor = new ThreadPoolExecutor(1, 1, 500, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new NamedThreadFactory("ScanningExperienceListLoader")) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                if (r instanceof Future) {
                    // Clears the reference only if it still points at this task, so a newer
                    // submitted query is not forgotten.
                    ongoingQueryTask.compareAndSet((Future<?>) r, null);
                }
            }
        };
        this.executor.allowCoreThreadTimeOut(true);
    }

    public void setCurrentThingMark(String currentThingMarkId) {
        this.currentThingMarkId = currentThingMarkId;
    }

    /**
     * Queries the IdentityResolutionService if possible.
     */
    public void queryIRSIfPossible() {
        String identityId = currentThingMarkId;
        // Repeating the call for an id already being looked up does nothing. Once that lookup
        // completes the marker is cleared, so the same id can be queried again.
        if (identityId != null && !Objects.equals(ongoingQueryThingMarkId.get(), identityId)) {
            cancelOngoingQuery();
            queryIRS(identityId);
        }
    }

    /**
     * Cancels any ongoing call to the IdentityResolutionService.
     */
    public void cancelOngoingQuery() {
        Future<?> ongoingQuery;
        // Loops until the reference is null, cancelling each task it swaps out; cancel(true)
        // interrupts a running task.
        while (null != (ongoingQuery = ongoingQueryTask.get())) {
            if (ongoingQueryTask.compareAndSet(ongoingQuery, null)) {
                ongoingQuery.cancel(true);
            }
        }
        ongoingQueryThingMarkId.set(null);
    }

    private void queryIRS(String identityId) {
        // A distinct String object, so the compareAndSet in onTaskCompleteAction matches only this
        // query's marker. If a cancelled lookup for "A" finishes after a new lookup for "A"
        // started, its completion leaves the newer marker alone.
        String thingMarkId = new String(identityId);
        ongoingQueryThingMarkId.set(thingMarkId);

        Runnable onTaskCompleteAction = () -> ongoingQueryThingMarkId.compareAndSet(thingMarkId, null);

        String thingServerUrl =
                TGXSettingsProvider.getProvider().getExperienceServerUrl();

        // Ids not starting with "urn" get the fixed URN prefix prepended; an id already starting
        // with "urn" is used unchanged.
        String queryThingMarkUrn = (identityId.startsWith("urn") ? "" : "urn:vuforia:vumark:")
                + identityId;

        String identityServiceUrl =
                TGXIdentityResolutionPlugin.autocorrectThingServerUrl(activity, thingServerUrl,
                        queryThingMarkUrn);

        FutureTask<JSONArray> futureTask = new FutureTask<>(new TGXIdentityRequestTask(activity,
                identityServiceUrl, new TGXIdentityRequestCallback() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onSuccess(final JSONArray identityResponse) {
                try {
                    // Thread.interrupted also clears the flag. A cancelled query returns here with
                    // no feedback or UI update, while finally still clears its marker.
                    if (Thread.interrupted()) {
                        return;
                    }

                    // An empty response array gives failure feedback, yet the (empty) result list
                    // is still passed to the activity.
                    provideUserFeedback(identityResponse.length() != 0);

                    List resultList =
                            TGXIdentityResolutionPlugin.fetchIdentityResponse(identityResponse);

                    TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () ->
                            activity.handleIRSSuccessResult(identityId, resultList));
                } finally {
                    onTaskCompleteAction.run();
                }
            }

            @Override
            public void onError(final Throwable e, final int statusCode) {
                try {
                    if (Thread.interrupted()) {
                        return;
                    }

                    provideUserFeedback(false);
                    TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () -> {
                        String headingText;
                        String descriptionText;
                        if (statusCode == 0) {
                            // no HTTP status, so report a connection error
                            headingText = TGXUtils.getString(activity, R.string.connection_error_title);
                            descriptionText =
                                    TGXUtils.getString(activity, R.string.connection_error_description);
                        } else {
                            headingText =
                                    TGXUtils.getString(activity, R.string.experience_service_error_title);
                            descriptionText =
                                    TGXUtils.getString(activity, R.string.experience_service_error_description);
                        }
                        scanningFragment.showExperienceListError(identityId, headingText, descriptionText);
                    });
                } finally {
                    onTaskCompleteAction.run();
                }
            }
        }), null);
        // Stored before execute so that afterExecute, which may run as soon as the task finishes,
        // can find and clear it.
        ongoingQueryTask.set(futureTask);
        executor.execute(futureTask);
    }

    private void provideUserFeedback(boolean success) {
        if (success) {
            activity.provideSuccessFeedback();
        } else {
            activity.provideFailureFeedback();
        }
    }
}
