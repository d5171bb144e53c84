/*
 * Runs list loads for the experience screens as tasks on one background thread and hands their
 * results to the adapter and an ExperienceLoaderCallback on the UI thread. The two-argument
 * loadExperienceItems cancels any earlier task and requests a JSON list from getServerURL, which
 * subclasses override. On success it parses the list into items, registers a listener that keeps
 * their bookmark flags current, fills in bookmark statuses and submits the list. currentTask and
 * bookmarkListener carry over between calls.
 */
package com.lorlevik.thingbrowser.loader;

import android.util.Log;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter;
import com.lorlevik.thingbrowser.database.BookmarksDao;
import com.lorlevik.thingbrowser.database.BookmarksHelper;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.identity.TGXIdentityRequestCallback;
import com.lorlevik.thingx.cordova.plugin.identity.TGXIdentityRequestTask;
import com.lorlevik.thingx.cordova.plugin.identity.TGXIdentityResolutionPlugin;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.utils.MapUtils;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Loads experience items; by default fetches the list of registered experiences from VES.
 */
public class ExperienceLoader {

    private static final TGXLogger log = new TGXLogger(ExperienceLoader.class);

    protected final MainActivity activity;
    protected final ExperiencesRecyclerAdapter<?> adapter;
    /**
     * One thread with an unbounded queue, so tasks run one at a time in submission order;
     * allowCoreThreadTimeOut lets the thread end after 500 ms idle.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Listener registered for the last list loaded through the request path, or null; replaced on
     * each success and cleared after a failure that was not an interruption.
     */
    private BookmarksDao.BookmarkListener bookmarkListener;

    private Future<?> currentTask;

    public ExperienceLoader(final MainActivity mainActivity, final ExperiencesRecyclerAdapter<?> recyclerViewAdapter) {
        activity = mainActivity;
        adapter = recyclerViewAdapter;
        executor = new ThreadPoolExecutor(1, 1, 500, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), new NamedThreadFactory("ExperienceListLoader"));
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * In this file every call to these methods goes through runOnUiThreadIfNotDestroyed.
     */
    public interface ExperienceLoaderCallback {
        void onExperienceLoadStarted();
        void onExperienceLoadFinished(boolean isEmpty);
        void onError(Throwable error, int statusCode, boolean wasInterrupted);
    }

    /**
     * This method is used to load experience items. Child classes
     * are responsible to override and offer implementation based on
     * the needs.
     */
    public void loadExperienceItems(final ExperienceLoaderCallback callback) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * cancel(true) interrupts the worker thread if the task is running, which onError below
     * reports as wasInterrupted. Thumbnail loading is cancelled even when there is no task.
     */
    public void abortLoaderWork() {
        final Future<?> task = currentTask;
        if (task != null) {
            task.cancel(true);
            currentTask = null;
        }
        adapter.cancelThumbnailLoading();
    }

    protected void executeLoadTask(Runnable task) {
        currentTask = executor.submit(task);
    }

    public void loadExperienceItems(final ExperienceLoaderCallback callback, boolean forceQueryExperience) {
        abortLoaderWork();
        final String requestUrl = getServerURL();
        executeLoadTask(new TGXIdentityRequestTask(activity, requestUrl, new TGXIdentityRequestCallback() {
            @Override
            public void onLoadStarted() {
                TGXDispatch.runOnUiThreadIfNotDestroyed(activity, callback::onExperienceLoadStarted);
            }

            @Override
            public void onSuccess(final JSONArray response) {
                log.d("Experience items was successfully fetched from VES");
                final List<ExperienceItem> list = TGXIdentityResolutionPlugin.fetchIdentityResponse(response);
                // forceQueryExperience is also passed to the request task; here it marks every
                // parsed item to reload its thumbnail.
                if (forceQueryExperience) {
                    for (ExperienceItem item : list) {
                        item.setForceThumbnailRefresh(true);
                    }
                }
                // The new listener is registered before bookmark statuses are queried, so a change
                // in between still reaches these items; the previous listener comes back for
                // removal.
                final BookmarksDao.BookmarkListener bookmarkListener = updateBookmarkListener(list);

                // query bookmarks while still off the UI thread
                final BookmarksHelper bookmarksHelper = BookmarksHelper.getInstance(activity);
                bookmarksHelper.updateItemBookmarkedStatuses(list, true);

                TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () -> {
                    // The previous list's listener is removed only now, on the UI thread, just
                    // before the new list replaces it in the adapter.
                    BookmarksHelper.getInstance(activity).removeListener(bookmarkListener);
                    adapter.submitList(list);
                    callback.onExperienceLoadFinished(list.isEmpty());
                });
            }

            @Override
            public void onError(final Throwable error, final int statusCode) {
                // Thread.interrupted also clears the flag; true here means abortLoaderWork
                // cancelled this task while the request ran.
                final boolean wasInterrupted = Thread.interrupted();
                log.log(Log.WARN, "Error occurred while fetching experiences from VES; " +
                      "error: %s, statusCode: %d, wasInterrupted: %s", error,  statusCode, wasInterrupted);
                final BookmarksDao.BookmarkListener oldListener = ExperienceLoader.this.bookmarkListener;
                // On interruption the field, the listener and the shown list are left alone, since
                // the newer load that cancelled this one replaces them.
                if(!wasInterrupted) {
                    ExperienceLoader.this.bookmarkListener = null;
                }
                TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () -> {
                    if (!wasInterrupted) {
                        BookmarksHelper.getInstance(activity).removeListener(oldListener);
                        adapter.submitList(Collections.emptyList());
                    }
                    callback.onError(error, statusCode, wasInterrupted);
                });
            }
        }, forceQueryExperience));
    }

    /**
     * Default request URL: the experience server URL from settings, corrected by
     * autocorrectThingServerUrl with the fixed identifier "urn:vuforia:nokey".
     */
    protected String getServerURL() {
        final String requestUrl = TGXSettingsProvider.getProvider().getExperienceServerUrl();
        return TGXIdentityResolutionPlugin.autocorrectThingServerUrl(activity, requestUrl, "urn:vuforia:nokey");
    }

    /**
     * Maps each URL to every item with that URL, so one bookmark change updates all duplicates.
     * Example: items A and B with URL u and C with URL v give u→[A, B] and v→{C}. The first item
     * is an immutable singleton, copied into an ArrayList when a second arrives. A null or empty
     * list registers nothing and clears the field.
     */
    private BookmarksDao.BookmarkListener updateBookmarkListener(final List<ExperienceItem> experienceItems) {
        final BookmarksDao.BookmarkListener oldListener = bookmarkListener;
        if (experienceItems == null || experienceItems.isEmpty()) {
            bookmarkListener = null;
            return oldListener;
        }
        // initialize hash data structure with overhead to prevent collisions and resizing
        final Map<String, Collection<ExperienceItem>> urlMap = new HashMap<>(
                TGXUtils.getInitialHashCapacity(experienceItems.size(), 0.75f));
        for (ExperienceItem item : experienceItems) {
            MapUtils.compute(urlMap, item.getUrl(), (s, v) -> {
                if (v == null) {
                    return Collections.singleton(item);
                }
                if (!(v instanceof ArrayList)) {
                    v = new ArrayList<>(v);
                }
                v.add(item);
                return v;
            });
        }
        // URLs missing from the map are ignored, so bookmark changes for other experiences leave
        // these items untouched.
        bookmarkListener = (experienceUrl, isBookmarked) -> {
            final Collection<ExperienceItem> items = urlMap.get(experienceUrl);
            if (items != null) {
                for (final ExperienceItem item : items) {
                    item.setIsBookmarked(isBookmarked);
                }
            }
        };
        BookmarksHelper.getInstance(activity).addListener(bookmarkListener);
        return oldListener;
    }
}
