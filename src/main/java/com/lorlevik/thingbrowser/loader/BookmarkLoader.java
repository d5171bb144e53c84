/*
 * Reads every bookmark from the bookmarks database on the inherited background thread. It then
 * submits that list to the adapter on the UI thread and reports whether it is empty.
 */
package com.lorlevik.thingbrowser.loader;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter;
import com.lorlevik.thingbrowser.database.BookmarksDao;
import com.lorlevik.thingbrowser.database.BookmarksHelper;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;

import java.util.List;

/**
 * Load bookmarks from the bookmarks DB
 */
public class BookmarkLoader extends ExperienceLoader {

    public BookmarkLoader(MainActivity mainActivity, ExperiencesRecyclerAdapter<?> recyclerViewAdapter) {
        super(mainActivity, recyclerViewAdapter);
    }

    @Override
    public void loadExperienceItems(final ExperienceLoaderCallback callback) {
        // Interrupts an earlier load that is still running before this one is queued.
        abortLoaderWork();
        executeLoadTask(() -> {
            BookmarksDao.markClean();
            final List<ExperienceItem> list = BookmarksHelper.getInstance(activity).getAllBookmarks();
            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () -> {
                adapter.submitList(list);
                // Only onExperienceLoadFinished is called; this loader never calls
                // onExperienceLoadStarted or onError.
                callback.onExperienceLoadFinished(list.isEmpty());
            });
        });
    }
}
