package com.lorlevik.thingbrowser.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;
import com.lorlevik.thingx.cordova.plugin.core.TGXEventManager;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Singleton class to provide functions for creation, retrieval, update, and deletion of bookmarks.
 *
 * Functions that change bookmarks and their thumbnails are synchronized so they don't run
 * concurrently with each other.
 */
public class BookmarksHelper {
    private final BookmarksDao bookmarksDao;
    private final Context context;

    private static BookmarksHelper instance;

    /**
     * The first call creates the instance; later calls return it and ignore the context they pass.
     */
    public static BookmarksHelper getInstance(@NonNull final Context context) {
        if (instance == null) {
            instance = new BookmarksHelper(context);
        }

        return instance;
    }

    private BookmarksHelper(@NonNull final Context context) {
        // Keeps the application context rather than the caller's, since this singleton outlives
        // any activity or fragment that passes itself in.
        this.context = context.getApplicationContext();
        this.bookmarksDao = new BookmarksDao();
    }

    public void addListener(@NonNull BookmarksDao.BookmarkListener listener) {
        bookmarksDao.addListener(listener);
    }

    public void removeListener(@NonNull BookmarksDao.BookmarkListener listener) {
        bookmarksDao.removeListener(listener);
    }

    /**
     * With no item type, the thumbnail is never taken from the in-memory cache and is always
     * downloaded.
     */
    public long addBookmark(@NonNull final ExperienceItem experienceItem) {
        return addBookmark(experienceItem, null);
    }

    /**
     * Adds a bookmark for an experience item and returns the database ID for the newly created
     * bookmark.
     *
     * @param experienceItem Must not be null or unpopulated.
     * @param itemType The item type. May be null. If known, this allows the thumbnail to be
     *                 retrieved from the in-memory cache, which avoids a download from the network.
     */
    public synchronized long addBookmark(@NonNull final ExperienceItem experienceItem,
            @Nullable final ThumbnailUtils.ThumbnailType itemType) {

        // The row is inserted before any thumbnail work starts, so the thumbnail is saved for a
        // bookmark that already exists.
        final long id = bookmarksDao.insert(experienceItem);

        Toast.makeText(context, TGXUtils.getString(context, R.string.add_to_bookmark_toast_message),
                Toast.LENGTH_SHORT).show();

        // The second argument is false on add and true in removeBookmark(String, boolean).
        TGXEventManager.getInstance().execute("Bookmark", false);

        // Save the thumbnail if one exists.
        final String thumbnailUrl = experienceItem.getThumbnailUrl();
        // Without a thumbnail URL nothing is stored locally for this bookmark.
        if (thumbnailUrl != null) {
            final String itemUrl = experienceItem.getUrl();

            final ThumbnailUtils thumbnailUtils = ThumbnailUtils.getInstance(context);

            // If the item type is specified, try to get the thumbnail from in-memory cache.
            Bitmap bitmap = null;
            // Only whether itemType is null matters here; the cache lookup is keyed by the
            // thumbnail URL, not by the type.
            if (itemType != null) {
                bitmap = thumbnailUtils.getThumbnailFromInMemoryCache(thumbnailUrl);
            }

            if (bitmap != null) {
                // Saved under the item URL as a Bookmark thumbnail, whatever type the item had.
                thumbnailUtils.saveThumbnailToLocalStorageAsync(itemUrl,
                        ThumbnailUtils.ThumbnailType.Bookmark, thumbnailUrl, bitmap, false);
            } else {
                // Unable to get thumbnail from the cache, need to go get it from the server.
                thumbnailUtils.downloadAndSaveThumbnailAsync(itemUrl,
                        ThumbnailUtils.ThumbnailType.Bookmark, thumbnailUrl);
            }
        }

        return id;
    }

    public void updateBookmarkTitle(@NonNull final ExperienceItem experienceItem) {
        bookmarksDao.updateBookmarkTitle(experienceItem);
    }

    /**
     * Updates all bookmarks matching the bookmark URL (normalized URL is used for comparison) and
     * updates bookmarks with the given description and thumbnail URL.
     *
     * If any thumbnails are replaced, the old thumbnails are deleted from storage.
     *
     * If there is a thumbnail URL provided, the thumbnail will be downloaded and added to local
     * storage.
     */
    public synchronized void updateBookmarkAndThumbnail(@NonNull final String url,
            @Nullable final String description, @Nullable final String thumbnailUrl) {

        // The database update runs first, so the returned set lists thumbnails no longer
        // referenced once the new values are in place.
        final Set<String> replacedThumbnailUrls =
                bookmarksDao.updateBookmarksByUrl(url, description, thumbnailUrl);

        final ThumbnailUtils thumbnailUtils = ThumbnailUtils.getInstance(context);

        // If the new web page provides a thumbnail, add it to local storage.
        if (thumbnailUrl != null) {
            // Stored under the bookmark URL passed in, not under a per-row URL.
            thumbnailUtils.downloadAndSaveThumbnailAsync(url, ThumbnailUtils.ThumbnailType.Bookmark,
                    thumbnailUrl);
        }

        // Delete the replaced thumbnails.
        for (String replacedThumbnailUrl : replacedThumbnailUrls) {
            // An empty set deletes nothing.
            thumbnailUtils.deleteThumbnailFromLocalStorage(ThumbnailUtils.ThumbnailType.Bookmark,
                    replacedThumbnailUrl);
        }
    }

    /**
     * Removes all bookmarks matching the bookmark URL. A normalized version of the URL is used for
     * comparison.
     *
     * <p>Also, since these bookmarks are associated with an experience from the browser, UI should
     * be updated to indicate that the page is no longer bookmarked. Removal of a bookmark may also
     * orphan a thumbnail which will be removed from local storage.
     */
    public synchronized void removeBookmark(@NonNull final String url,
            final boolean showDeleteToast) {

        // Rows are deleted first, so the returned thumbnails are ones the remaining bookmarks no
        // longer need.
        final Set<String> deletedThumbnailUrls = bookmarksDao.deleteBookmarksByUrl(url);

        if (showDeleteToast) {
            Toast.makeText(context,
                    TGXUtils.getString(context, R.string.bookmark_deleted_toast_message),
                    Toast.LENGTH_SHORT).show();
        }

        // Sent even when no bookmark matched the URL.
        TGXEventManager.getInstance().execute("Bookmark", true);

        // Just in case the thumbnail was orphaned when the bookmark was removed.
        final ThumbnailUtils thumbnailUtils = ThumbnailUtils.getInstance(context);
        for (String thumbnailUrl : deletedThumbnailUrls) {
            thumbnailUtils.deleteThumbnailFromLocalStorage(ThumbnailUtils.ThumbnailType.Bookmark,
                    thumbnailUrl);
        }
    }

    /**
     * Removes a bookmark for a specific experience item.
     *
     * Removal of a bookmark may also orphan a thumbnail, which is then removed from local storage.
     */
    public synchronized void removeBookmark(@NonNull final ExperienceItem experienceItem) {

        bookmarksDao.delete(experienceItem);

        Toast.makeText(context,
                TGXUtils.getString(context, R.string.bookmark_deleted_toast_message),
                Toast.LENGTH_SHORT).show();

        // Just in case the thumbnail was orphaned when the bookmark was removed.
        final String thumbnailUrl = experienceItem.getThumbnailUrl();
        if (thumbnailUrl != null) {
            // Checked after the delete, so the row just removed does not count; the file is kept
            // while any other bookmark still uses it.
            if (!bookmarksDao.hasThumbnailUrl(thumbnailUrl)) {
                final ThumbnailUtils thumbnailUtils = ThumbnailUtils.getInstance(context);
                thumbnailUtils.deleteThumbnailFromLocalStorage(
                        ThumbnailUtils.ThumbnailType.Bookmark, thumbnailUrl);
            }
        }
    }

    public boolean hasBookmark(@NonNull final String url) {
        return bookmarksDao.hasBookmarkUrl(url);
    }

    public void updateItemBookmarkedStatuses(@NonNull final Collection<ExperienceItem> experiences,
            final boolean urlsAreNormalized) {
        bookmarksDao.updateItemBookmarkedStatuses(experiences, urlsAreNormalized);
    }

    /**
     * Returns all experience items represented by a bookmark.
     *
     * @return All bookmarks.
     */
    public List<ExperienceItem> getAllBookmarks() {
        return bookmarksDao.getAll();
    }

    /**
     * Tries to remove any leaked bookmark-related thumbnails from local storage.
     */
    public synchronized void cleanupStorage() {

        final ThumbnailUtils thumbnailUtils = ThumbnailUtils.getInstance(context);
        // The URL set is read inside the lock, so no add or remove can change it while cleanup
        // runs.
        thumbnailUtils.cleanupStorage(ThumbnailUtils.ThumbnailType.Bookmark,
                bookmarksDao.getThumbnailUrls());
    }
}
