/*
 * Stores, reads and deletes bookmark rows through the shared database from DatabaseManager,
 * normalizing URLs on the way in and out so lookups compare like with like. Each write sets a
 * process-wide dirty flag, and inserts and deletes tell registered listeners when a URL gains or
 * loses its bookmark. Batch lookups use one IN query to flag many items at once. Deleting or
 * updating by URL runs in a transaction that first collects the thumbnail URLs no remaining
 * bookmark will use, and returns them to the caller.
 */
package com.lorlevik.thingbrowser.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItemBuilder;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.utils.URLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.lorlevik.thingbrowser.database.BookmarksContract.*;
import static com.lorlevik.thingbrowser.database.BookmarksContract.Columns.*;

/**
 * Bookmark DB access implementation.
 */
public class BookmarksDao {

    /**
     * Column alias for thumbnail queries; it also lets the otherwise-unused subquery refer back to
     * the outer row's thumbnail URL.
     */
    private static final String THUMBNAIL_URL_ALIAS = "tnUrl";

    /**
     * Callback to receive events related to the bookmark status of a URL.
     */
    public interface BookmarkListener {
        /**
         * Bookmark status has changed.
         *
         * @param url the normalized URL.
         * @param bookmarkStatus true if the URL has been bookmarked, false otherwise
         */
        void bookmarkStatusChanged(String url, boolean bookmarkStatus);
    }

    private final DatabaseManager dbManager = DatabaseManager.getInstance();
    /**
     * Copy-on-write list, so notifyListeners iterates a snapshot and a listener may add or remove
     * listeners during a callback without a ConcurrentModificationException.
     */
    private final Collection<BookmarkListener> listeners = new CopyOnWriteArrayList<>();

    // Set whenever the bookmarks change; cleared through markClean().
    private volatile static boolean dirty = true;

    /**
     * Static, so the flag is shared by every BookmarksDao instance; it starts true, so the first
     * check reports changes.
     */
    public static boolean isDirty() {
        return dirty;
    }

    public static void markClean() {
        dirty = false;
    }

    /**
     * Called after every write in this class, regardless of how many rows changed.
     */
    static void markDirty() {
        dirty = true;
    }

    void addListener(BookmarkListener listener) {
        listeners.add(listener);
    }

    void removeListener(BookmarkListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(String url, boolean bookmarkStatus) {
        for (BookmarkListener listener : listeners) {
            listener.bookmarkStatusChanged(url, bookmarkStatus);
        }
    }

    /**
     * Stores the normalized URL plus the fragment-free form that URL-wide updates match on, and
     * the time in whole seconds (12345 ms stores 12). Returns the row id from
     * SQLiteDatabase.insert, which is -1 on failure; listeners get the normalized URL with true.
     */
    long insert(ExperienceItem bookmark) {
        String bookmarkUrl = URLUtils.normalizeUrl(bookmark.getUrl());
        ContentValues values = new ContentValues();
        values.put(URL, bookmarkUrl);
        values.put(URL_NO_FRAGMENT, URLUtils.removeFragment(bookmarkUrl));
        values.put(TITLE, bookmark.getTitle());
        values.put(DESCRIPTION, bookmark.getDescription());
        values.put(THUMBNAIL_URL, URLUtils.normalizeUrl(bookmark.getThumbnailUrl()));
        values.put(INSERT_TIMESTAMP, System.currentTimeMillis() / 1000);
        try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
            long id = sharedDb.getDB().insert(TABLE, null, values);
            markDirty();
            notifyListeners(bookmarkUrl, true);
            return id;
        }
    }

    /**
     * Changes only the title of the row with the bookmark's id; the URL is untouched, so listeners
     * are not notified.
     */
    int updateBookmarkTitle(ExperienceItem bookmark) {
        final ContentValues values = new ContentValues(1);
        values.put(TITLE, bookmark.getTitle());

        final String whereClause = BOOKMARK_ID_EQUALS_CONSTRAINT;
        try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
            int nRows = sharedDb.getDB().update(TABLE, values, whereClause, new String[]{String.valueOf(bookmark.getId())});
            markDirty();
            return nRows;
        }
    }

    /**
     * Deletes by id, then asks the same connection whether another row still has the URL: with two
     * bookmarks of one URL, deleting the first sends no notification and deleting the second sends
     * false.
     */
    int delete(ExperienceItem bookmark) {
        String bookmarkUrl = URLUtils.normalizeUrl(bookmark.getUrl());
        try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
            SQLiteDatabase db = sharedDb.getDB();
            final String whereClause = BOOKMARK_ID_EQUALS_CONSTRAINT;
            int nRows = db.delete(TABLE, whereClause, new String[]{String.valueOf(bookmark.getId())});
            markDirty();
            if (!hasValue(db, URL, bookmarkUrl)) {
                // No remaining bookmark has this URL.
                notifyListeners(bookmarkUrl, false);
            }
            return nRows;
        }
    }

    List<ExperienceItem> getAll() {
        List<ExperienceItem> result = new ArrayList<>();
        try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
            try (Cursor c = sharedDb.getDB().query(TABLE, null, null, null, null, null, BOOKMARKS_ORDER_BY_CLAUSE)) {
                if (c.moveToFirst()) {
                    // Column indexes are resolved once, after moveToFirst confirms a row exists,
                    // and reused for each row; timestamp and fragment-free columns are not mapped.
                    final int idColumnIndex = c.getColumnIndex(_ID);
                    final int titleColumnIndex = c.getColumnIndex(TITLE);
                    final int urlColumnIndex = c.getColumnIndex(URL);
                    final int descriptionColumnIndex = c.getColumnIndex(DESCRIPTION);
                    final int thumbnailUrlColumnIndex = c.getColumnIndex(THUMBNAIL_URL);
                    do {
                        // Stored URLs are normalized again on read so items match URLs normalized
                        // elsewhere.
                        result.add(new ExperienceItemBuilder()
                                .setId(c.getInt(idColumnIndex))
                                .setTitle(c.getString(titleColumnIndex))
                                .setUrl(URLUtils.normalizeUrl(c.getString(urlColumnIndex)))
                                .setDescription(c.getString(descriptionColumnIndex))
                                .setThumbnailUrl(URLUtils.normalizeUrl(c.getString(thumbnailUrlColumnIndex)))
                                .build());
                    } while (c.moveToNext());
                }
            }
        }
        return result;
    }

    /**
     * Returns each distinct non-null thumbnail URL, normalized; passing no bookmark URL skips all
     * URL criteria.
     */
    Set<String> getThumbnailUrls() {
        try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
            return getThumbnailUrls(sharedDb.getDB(), null, false, false, null);
        }
    }

    /**
     * Gathers the distinct URLs, finds which exist with one query and sets each item's flag from
     * that set; pass true only when item URLs are already normalized, since they are then compared
     * as they are. Items with a null URL are left out of the lookup.
     */
    void updateItemBookmarkedStatuses(Collection<ExperienceItem> items, boolean itemUrlsArePreNormalized) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Initial capacity is derived from the item count and the same 0.75 load factor the set
        // uses.
        Set<String> itemUrls = new HashSet<>(TGXUtils.getInitialHashCapacity(items.size(), 0.75F), 0.75F);
        for (ExperienceItem item : items) {
            String itemUrl = item.getUrl();
            if (itemUrl != null) {
                itemUrls.add(itemUrlsArePreNormalized ? itemUrl : URLUtils.normalizeUrl(itemUrl));
            }
        }
        Set<String> presentUrls = getPresentValues(URL, itemUrls);
        for (ExperienceItem item : items) {
            String url = item.getUrl();
            url = itemUrlsArePreNormalized ? url : URLUtils.normalizeUrl(url);
            item.setIsBookmarked(presentUrls.contains(url));
        }
    }

    /**
     * Returns the subset of lookupValues found in columnName; null or empty input returns at once,
     * which also avoids building 'in ()'.
     */
    private Set<String> getPresentValues(String columnName, Set<String> lookupValues) {
        if (lookupValues == null || lookupValues.isEmpty()) {
            return Collections.emptySet();
        }

        final int nItems = lookupValues.size();
        final String whereClause = getInCriteria(columnName, nItems);
        Set<String> result = new HashSet<>(TGXUtils.getInitialHashCapacity(nItems, 0.75F), 0.75F);
        try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
            try (Cursor c = sharedDb.getDB().query(TABLE, new String[]{columnName}, whereClause, lookupValues.toArray(new String[lookupValues.size()]), null, null, null)) {
                if (c.moveToFirst()) {
                    final int columnIndex = c.getColumnIndex(columnName);
                    do {
                        result.add(c.getString(columnIndex));
                    } while (c.moveToNext());
                }
            }
        }
        return result;
    }

    private static String getInCriteria(String columnName, int nItems) {
        // One placeholder per value: ('url', 3) gives 'url in (?,?,?)'. The capacity counts the
        // name, five characters for ' in (' and two per placeholder.
        StringBuilder sb = new StringBuilder(columnName.length() + 5 + nItems * 2);
        sb.append(columnName).append(" in (");
        for (int i = 0; i < nItems - 1; i++) {
            sb.append("?,");
        }
        sb.append(nItems > 0 ? "?)" : ")");
        return sb.toString();
    }

    /**
     * Null returns false without a query; otherwise the URL is normalized to match stored values.
     */
    boolean hasBookmarkUrl(String bookmarkUrl) {
        return bookmarkUrl != null && hasValue(URL, URLUtils.normalizeUrl(bookmarkUrl));
    }

    boolean hasThumbnailUrl(String thumbnailUrl) {
        return thumbnailUrl != null && hasValue(THUMBNAIL_URL, URLUtils.normalizeUrl(thumbnailUrl));
    }

    private boolean hasValue(String columnName, String normalizedValue) {
        try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
            return hasValue(sharedDb.getDB(), columnName, normalizedValue);
        }
    }

    /**
     * The column name is formatted into the SQL and the value is bound; with limit 1 the count is
     * 0 or 1.
     */
    private static boolean hasValue(SQLiteDatabase db, String columnName, String normalizedValue) {
        final String sql = String.format(BOOKMARK_HAS_VALUE_QUERY, columnName);
        try (Cursor c = db.rawQuery(sql, new String[]{normalizedValue})) {
            return c.getCount() > 0;
        }
    }

    /**
     * Collects thumbnails that will become unused, matching the exact URL, then deletes every row
     * with that URL; returns the collected thumbnail URLs.
     */
    Set<String> deleteBookmarksByUrl(final String bookmarkUrl) {
        return doSqlAndCollectObsoleteThumbnailUrls(bookmarkUrl, false, null, db -> deleteBookmarksByUrl(db, bookmarkUrl));
    }

    Set<String> updateBookmarksByUrl(final String bookmarkUrl, final String bookmarkDescription, final String bookmarkThumbnailUrl) {
        return doSqlAndCollectObsoleteThumbnailUrls(bookmarkUrl, true, bookmarkThumbnailUrl, db -> updateBookmarksByUrl(db, bookmarkUrl, bookmarkDescription, bookmarkThumbnailUrl));
    }

    /**
     * The lookup must run before op, inside one transaction: after a delete the affected rows and
     * their thumbnails are gone. If op throws, setTransactionSuccessful is skipped and
     * endTransaction rolls the change back.
     */
    private Set<String> doSqlAndCollectObsoleteThumbnailUrls(String bookmarkUrl, boolean usingUrlNoFragment, String retainThumbnailUrl, SqlOperation op) {
        // Capture the current thumbnail URLs that will be associated with rows affected by the URL that is subject of the SQL operation.
        // This needs to be done in the context of a TX.
        try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
            final SQLiteDatabase db = sharedDb.getDB();
            db.beginTransaction();
            try {
                final Set<String> previousBookmarkThumbnailUrls = getThumbnailUrls(db, bookmarkUrl, usingUrlNoFragment, true, retainThumbnailUrl);
                op.execute(db);
                db.setTransactionSuccessful();
                return previousBookmarkThumbnailUrls;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Builds the where clause and its argument list in placeholder order; with scopeToUrls the URL
     * criterion appears twice, as a direct match and inside the not-exists check.
     */
    private static Set<String> getThumbnailUrls(SQLiteDatabase db, String bookmarkUrl, boolean ignoreUrlFragment, boolean scopeToUrls, String excludeThumbnailUrl) {
        List<String> subqueryArgs = new ArrayList<>();
        StringBuilder subqueryClause = new StringBuilder();
        subqueryClause.append(BOOKMARK_THUMBNAIL_URL_IS_NOT_NULL_CONSTRAINT);
        // Leaves out the thumbnail the caller will keep, so it is not reported as obsolete.
        if (excludeThumbnailUrl != null) {
            subqueryClause.append(" and ").append(BOOKMARK_THUMBNAIL_URL_NOT_EQUALS_CONSTRAINT);
            subqueryArgs.add(URLUtils.normalizeUrl(excludeThumbnailUrl));
        }
        if (bookmarkUrl != null) {
            subqueryClause.append(" and ");
            if (scopeToUrls) {
                List<String> otherwiseUnusedUrlsSqlArgs = new ArrayList<>();
                StringBuilder otherwiseUnusedUrlsSqlClause = new StringBuilder();
                addExperienceUrlCriteria(bookmarkUrl, ignoreUrlFragment, otherwiseUnusedUrlsSqlClause, otherwiseUnusedUrlsSqlArgs);
                String _otherwiseUnusedUrlsSqlClause = otherwiseUnusedUrlsSqlClause.toString();
                subqueryClause.append(_otherwiseUnusedUrlsSqlClause);
                subqueryArgs.addAll(otherwiseUnusedUrlsSqlArgs);

                subqueryClause.append(" and ");
                // Exclude any thumbnail URL still used by a bookmark that doesn't match the URL criteria.
                subqueryClause.append(String.format(BOOKMARK_THUMBNAIL_URL_OTHERWISE_UNUSED_CONSTRAINT,
                        THUMBNAIL_URL_ALIAS, _otherwiseUnusedUrlsSqlClause));
                subqueryArgs.addAll(otherwiseUnusedUrlsSqlArgs);
            } else {
                addExperienceUrlCriteria(bookmarkUrl, ignoreUrlFragment, subqueryClause, subqueryArgs);
            }
        }

        final String subquerySql = String.format(BOOKMARK_THUMBNAIL_URL_ALIAS_QUERY, THUMBNAIL_URL_ALIAS) + " where " + subqueryClause.toString();

        final Set<String> thumbnailUrls = new HashSet<>();
        // rawQuery takes null when there are no placeholders, as in the unfiltered query.
        String[] subqueryArgsArray = subqueryArgs.isEmpty() ? null : subqueryArgs.toArray(new String[subqueryArgs.size()]);
        try (Cursor c = db.rawQuery(subquerySql, subqueryArgsArray)) {
            if (c.moveToFirst()) {
                final int columnIndex = c.getColumnIndex(THUMBNAIL_URL_ALIAS);
                do {
                    String thumbnailUrl = c.getString(columnIndex);
                    // Normalized on read; the set drops duplicates shared by several bookmarks.
                    thumbnailUrls.add(URLUtils.normalizeUrl(thumbnailUrl));
                } while (c.moveToNext());
            }
        }
        return thumbnailUrls;
    }

    /**
     * Appends one equality constraint and its argument together so placeholders and arguments stay
     * paired; with ignoreUrlFragment both sides compare fragment-free URLs.
     */
    private static void addExperienceUrlCriteria(String bookmarkUrl, boolean ignoreUrlFragment, StringBuilder out, List<String> sqlArgs)
    {
        String normalizedUrl = URLUtils.normalizeUrl(bookmarkUrl);
        out.append(ignoreUrlFragment ? BOOKMARK_URL_NO_FRAGMENT_EQUALS_CONSTRAINT : BOOKMARK_URL_EQUALS_CONSTRAINT);
        sqlArgs.add(ignoreUrlFragment ? URLUtils.removeFragment(normalizedUrl) : normalizedUrl);
    }

    /**
     * Sets description and normalized thumbnail on every row whose fragment-free URL matches; no
     * listener is notified because no URL gains or loses a bookmark.
     */
    private static int updateBookmarksByUrl(SQLiteDatabase db, String bookmarkUrl, String bookmarkDescription, String bookmarkThumbnailUrl) {
        ContentValues values = new ContentValues();
        values.put(DESCRIPTION, bookmarkDescription);
        values.put(THUMBNAIL_URL, URLUtils.normalizeUrl(bookmarkThumbnailUrl));
        StringBuilder sb = new StringBuilder();
        List<String> sqlArgs = new ArrayList<>();
        addExperienceUrlCriteria(bookmarkUrl, true, sb, sqlArgs);

        final String[] whereClauseArgs = sqlArgs.isEmpty() ? null : sqlArgs.toArray(new String[sqlArgs.size()]);
        int ret = db.update(TABLE, values, sb.toString(), whereClauseArgs);
        markDirty();
        return ret;
    }

    /**
     * Removes every row with the exact normalized URL, so it notifies false without re-checking;
     * the notification runs inside the open transaction, before commit.
     */
    private int deleteBookmarksByUrl(SQLiteDatabase db, String bookmarkUrl) {
        String normalizedUrl = URLUtils.normalizeUrl(bookmarkUrl);
        int ret = db.delete(TABLE, BOOKMARK_URL_EQUALS_CONSTRAINT, new String[]{normalizedUrl});
        markDirty();
        notifyListeners(normalizedUrl, false);
        return ret;
    }

    /**
     * Work run inside the transaction opened by doSqlAndCollectObsoleteThumbnailUrls; it returns
     * nothing, so the row counts from the lambdas are discarded.
     */
    private interface SqlOperation {
        void execute(SQLiteDatabase db);
    }
}
