package com.lorlevik.thingbrowser.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItemBuilder;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.utils.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Persists offline experiences and their parent project rows. An experience row links to its
 * project through projectZipUrl = zipUrl. Each mutating method calls markDirty() when rows change,
 * so readers know to reload.
 */
public class OfflineExperiencesDao {
    private final static TGXLogger log = new TGXLogger(OfflineExperiencesDao.class);
    /**
     * Starts true so the first isDirty() check after process start reports that cached data must
     * be loaded. It is volatile because it is read and written without a lock.
     */
    private static volatile boolean dirty = true;

    private final DatabaseManager dbManager = DatabaseManager.getInstance();

    static final class SyncResult {
        /**
         * <code>projectMayHaveBeenOrphaned</code> is only <code>true</code> if experience deletions were found
         * and no experiences were kept, which may mean that the associated project is now orphaned
         * and might need to be deleted.
         */
        final boolean projectMayHaveBeenOrphaned, targetExperienceWasDeleted;
        /**
         * Always a two-element array {localDirName, thumbnail_url} from
         * createOrUpdateOfflineProjectRecord. Either entry is null when there is nothing left to
         * remove from storage.
         */
        final String[] orphanedDirNameAndThumbnailUrl;
        /**
         * Thumbnail URL of the first kept experience, or null when none were kept or only the
         * project row was refreshed.
         */
        final String updatedThumbnailUrl;

        private SyncResult(boolean projectMayHaveBeenOrphaned, boolean targetExperienceWasDeleted, String[] orphanedDirNameAndThumbnailUrl, String updatedThumbnailUrl) {
            this.projectMayHaveBeenOrphaned = projectMayHaveBeenOrphaned;
            this.targetExperienceWasDeleted = targetExperienceWasDeleted;
            this.orphanedDirNameAndThumbnailUrl = orphanedDirNameAndThumbnailUrl;
            this.updatedThumbnailUrl = updatedThumbnailUrl;
        }
    }

    public static boolean isDirty() {
        return dirty;
    }

    public static void markClean() {
        dirty = false;
    }

    static void markDirty() {
        dirty = true;
    }

    /**
     * Uses nextProjectNumber as a single-row counter. The first call inserts 1 and returns 1;
     * later calls return 2, 3 and so on. The read and the write share one transaction, so two
     * callers on this connection cannot get the same number.
     */
    long incrementAndGetNextProjectNumber() {
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase()) {
            final SQLiteDatabase sqlDB = db.getDB();
            sqlDB.beginTransaction();
            try {
                long currentSequenceValue;
                boolean exists;
                try (Cursor c = sqlDB.query("nextProjectNumber", new String[]{"sequenceValue"}, null, null, null, null, null)) {
                    if (exists = (c.moveToFirst())) {
                        currentSequenceValue = c.getLong(c.getColumnIndex("sequenceValue"));
                    }
                    else currentSequenceValue = 0;
                }
                final ContentValues record = new ContentValues();
                record.put("sequenceValue", currentSequenceValue + 1);
                // A null where-clause updates every row, which is correct only while the table
                // holds at most this one row.
                if (exists) // A record already exists with the old sequence value -> Update it with the incremented value
                    sqlDB.update("nextProjectNumber", record, null, null);
                else // No record has been inserted yet -> Insert the initial record with the new sequence value to mark the first project number
                    sqlDB.insert("nextProjectNumber", null, record);
                sqlDB.setTransactionSuccessful();
                return currentSequenceValue + 1;
            }
            finally {
                sqlDB.endTransaction();
            }
        }
    }

    /**
     * Returns {zipEtag as String, zipLastModified as Long}, or null when no project with this ZIP
     * URL is stored.
     */
    Object[] getProjectETagAndLastModified(String projectZipUrl) {
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase(); Cursor c = db.getDB().query("offlineProjects", new String[]{"zipEtag", "zipLastModified"}, "zipUrl=?", new String[]{projectZipUrl}, null, null, null)) {
            return c.moveToFirst() ? new Object[]{c.getString(c.getColumnIndex("zipEtag")), c.getLong(c.getColumnIndex("zipLastModified"))} : null;
        }
    }

    Set<String> getProjectDirNames() {
        return getTableColumnStrings("offlineProjects", "localDirName");
    }

    private Set<String> getTableColumnStrings(final String table, final String column) {
        return getTableColumnStrings(table, column, null, null);
    }

    /**
     * Results are collected into a set, so duplicate values collapse and order is not kept.
     * Callers that take iterator().next() get an arbitrary match if several rows qualify.
     */
    private Set<String> getTableColumnStrings(final String table, final String column, final String selection, final String[] selectionArgs) {
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase()) {
            return getTableColumnStrings(db.getDB(), table, column, selection, selectionArgs);
        }
    }

    private Set<String> getTableColumnStrings(SQLiteDatabase sqlDB, final String table, final String column, final String selection, final String[] selectionArgs) {
        final Set<String> strings = new HashSet<>();
        try (Cursor c = sqlDB.query(table, new String[]{column}, selection, selectionArgs, null, null, null)) {
            if (c.moveToFirst()) {
                final int columnIndex = c.getColumnIndex(column);
                do strings.add(c.getString(columnIndex)); while (c.moveToNext());
            }
        }
        return strings;
    }

    boolean isExperienceDownloaded(String experienceUrl) {
        return hasValue("offlineExperiences", "url", experienceUrl);
    }

    /**
     * The table and column names are concatenated into the SQL text, so only fixed names from this
     * class are passed. Only the value is bound. A null value throws on toString().
     */
    private boolean hasValue(String table, String column, Object value) {
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase(); Cursor c = db.getDB().rawQuery("select 1 from " + table + " where " + column + "=? limit 1", new String[]{value.toString()})) {
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    /**
     * Removes project rows that no experience references. Each remaining project keeps at least
     * one experience.
     */
    int deleteOrphanedProjectEntries() {
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase()) {
            final int deletedRows = db.getDB().delete("offlineProjects", "not exists(select 1 from offlineExperiences where projectZipUrl=zipUrl limit 1)", null);
            log.log(Log.DEBUG, "Deleted %d orphaned entries from %s", deletedRows, "offlineProjects");
            return deletedRows;
        }
    }

    void deleteAllProjectExperiences(final String projectZipUrl) {
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase()) {
            if (db.getDB().delete("offlineExperiences", "projectZipUrl=?", new String[]{projectZipUrl}) > 0) {
                markDirty();
            }
        }
    }

    /**
     * Returns the project ZIP URL of the deleted experience, or null if no row was deleted. The
     * project may still have other experiences, so callers must check before removing it.
     */
    String deleteOfflineExperience(final String experienceUrl) {
        String orphanedZipUrl = null;
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase()) {
            SQLiteDatabase sqlDB = db.getDB();
            sqlDB.beginTransaction();
            boolean deleted;
            try /* transaction */ {
                // Read before the delete because the row that links the experience to its project
                // is gone afterwards.
                orphanedZipUrl = getProjectZipUrlForExperience(sqlDB, experienceUrl);

                deleted = sqlDB.delete("offlineExperiences", "url=?", new String[]{experienceUrl}) > 0;
                if (!deleted) {
                    orphanedZipUrl = null;
                }
                sqlDB.setTransactionSuccessful();
            }
            finally {
                sqlDB.endTransaction();
            }
            // The dirty flag is only raised once the transaction has ended and something was
            // actually deleted.
            if (deleted) {
                markDirty();
            }
        }
        return orphanedZipUrl;
    }

    String getProjectZipUrlForExperience(final String experienceUrl) {
        try (DatabaseManager.SharedDB db = dbManager.getSharedDatabase()) {
            return getProjectZipUrlForExperience(db.getDB(), experienceUrl);
        }
    }

    private String getProjectZipUrlForExperience(SQLiteDatabase sqlDB, String experienceUrl) {
        final Set<String> zipUrls = getTableColumnStrings(sqlDB, "offlineExperiences", "projectZipUrl", "url=?", new String[]{experienceUrl});
        return zipUrls.isEmpty() ? null : zipUrls.iterator().next();
    }

    /**
     * Deletes the specified project if it is not used by any downloaded experiences and
     * returns an array with the directory name and thumbnail URL of the deleted project.
     *
     * @param projectZipUrl The ZIP URL of the locally stored project.
     * @return An array with the directory name and thumbnail URL of the deleted project, or an array of nulls
     * if nothing was deleted.
     */
    String[] deleteOfflineProjectIfUnused(String projectZipUrl) {
        String[] deletedProjectInfo = null;
        try (DatabaseManager.SharedDB db = dbManager.getSharedDatabase()) {
            SQLiteDatabase sqlDB = db.getDB();
            sqlDB.beginTransaction();
            try /* transaction */ {
                // A project that any experience still references is never deleted. In that case
                // the result is an array of nulls.
                if (!isProjectZipUrlUsedByOfflineExperiences(sqlDB, projectZipUrl)) {
                    deletedProjectInfo = getProjectLocalDirNameAndThumbnailUrl(sqlDB, projectZipUrl);
                    if (deletedProjectInfo != null) {
                        if (sqlDB.delete("offlineProjects", "zipUrl=?", new String[]{projectZipUrl}) > 0) {
                            // If the project was deleted, return its project directory name and
                            // thumbnail URL but do not return the thumbnail URL if the same
                            // thumbnail is still used by another project.
                            if (deletedProjectInfo[1] != null && hasThumbnailUrl(deletedProjectInfo[1])) {
                                deletedProjectInfo[1] = null;
                            }
                        }
                        else deletedProjectInfo = null;
                    }
                }
                sqlDB.setTransactionSuccessful();
            }
            finally {
                sqlDB.endTransaction();
            }
        }
        // Callers always get two entries, so they can index the result without a null check.
        return deletedProjectInfo == null ? new String[2] : deletedProjectInfo;
    }

    private boolean isProjectZipUrlUsedByOfflineExperiences(SQLiteDatabase sqlDB, String projectZipUrl) {
        try (Cursor c = sqlDB.rawQuery("select 1 from offlineExperiences where projectZipUrl=? limit 1", new String[]{projectZipUrl})) {
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    int getExperienceCount(final String projectZipUrl) {
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase(); Cursor c = db.getDB().rawQuery("select count(1) from offlineExperiences where projectZipUrl=?", new String[]{projectZipUrl})) {
            // An empty result cursor is treated as zero experiences.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Returns the name of the project's local root directory.
     *
     * @param projectZipUrl The project's ZIP URL.
     * @return The name of the project's local root directory.
     */
    String getProjectLocalDirName(String projectZipUrl) {
        final Set<String> dirNames = getTableColumnStrings("offlineProjects", "localDirName", "zipUrl=?", new String[]{projectZipUrl});
        return dirNames.isEmpty() ? null : dirNames.iterator().next();
    }

    private String[] getProjectLocalDirNameAndThumbnailUrl(SQLiteDatabase sqlDB, String projectZipUrl) {
        try (Cursor c = sqlDB.query("offlineProjects", new String[]{"localDirName", "thumbnail_url"}, "zipUrl=?", new String[]{projectZipUrl}, null, null, null)) {
            return c.moveToFirst() ? new String[] {c.getString(c.getColumnIndex("localDirName")), c.getString(c.getColumnIndex("thumbnail_url"))} : null;
        }
    }

    /**
     * Saves the data (metadata) of the specified offline experience and returns a thumbnail URL that should be deleted
     * from the local storage if not used by any other offline project.
     *
     * @param experienceUrl The URL of the experience package.
     * @param title         The title of the experience package.
     * @param description   The description of the experience package.
     * @param thumbnailURL  The URL of the thumbnail image of the experience package.
     * @param projectZipUrl The URL of the project ZIP file.
     */
    String recordOfflineExperience(final String experienceUrl, final String title, final String description, final String thumbnailURL, final String projectZipUrl) {
        String orphanedThumbnailUrl = null;
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase()) {
            final SQLiteDatabase sqlDB = db.getDB();
            sqlDB.beginTransaction();
            try /* transaction */ {
                // The experience row is written first. The thumbnail step then reads the project
                // row inside the same transaction, so a failure rolls back both.
                createOrUpdateOfflineExperienceRecord(sqlDB, experienceUrl, title, description, projectZipUrl);
                orphanedThumbnailUrl = updateOfflineProjectThumbnailUrl(sqlDB, projectZipUrl, thumbnailURL);
                sqlDB.setTransactionSuccessful();
            }
            finally {
                sqlDB.endTransaction();
            }
            markDirty();
        }
        return orphanedThumbnailUrl;
    }

    /**
     * Tries an update first. On an existing row only title and description change, and
     * projectZipUrl and creationDate keep their original values. The insert runs only when no row
     * matched.
     */
    private void createOrUpdateOfflineExperienceRecord(SQLiteDatabase sqlDB, String experienceUrl, String title, String description, String projectZipUrl) {
        final ContentValues experience = new ContentValues();
        experience.put("title", title);
        experience.put("description", description);
        if (sqlDB.update("offlineExperiences", experience, "url=?", new String[]{experienceUrl}) <= 0) { // Experience has not yet been saved -> Insert it
            experience.put("url", experienceUrl);
            experience.put("projectZipUrl", projectZipUrl);
            experience.put("creationDate", System.currentTimeMillis());
            sqlDB.insert("offlineExperiences", null, experience);
        }
        markDirty();
    }

    /**
     * Updates the specified project thumbnail image, if changed, and returns the previous URL of that thumbnail image, if exists,
     * so that it can be deleted after the transaction has successfully completed.
     *
     * @param sqlDB         The database connection.
     * @param projectZipUrl The URL of the zipped project.
     * @param thumbnailURL  The URL of the thumbnail image of the specified experience package.
     * @return The URL of the previous thumbnail image to be deleted.
     */
    private String updateOfflineProjectThumbnailUrl(SQLiteDatabase sqlDB, String projectZipUrl, String thumbnailURL) {
        final String prevThumbnailUrl = getProjectThumbnailUrl(sqlDB, projectZipUrl);
        // Also returns null when both values are null, so no write is made.
        if (Objects.equals(thumbnailURL, prevThumbnailUrl)) { // If thumbnail URL has not changed then preserve previous data
            return null;
        }

        final ContentValues project = new ContentValues();
        project.put("thumbnail_url", thumbnailURL);
        // No project row means nothing is updated and nothing is returned for deletion.
        if (sqlDB.update("offlineProjects", project, "zipUrl=?", new String[]{projectZipUrl}) > 0) {
            markDirty();
            // The row now holds the new URL, so this check finds only other projects still using
            // the old thumbnail. The old URL is returned only when none do.
            return prevThumbnailUrl != null && !hasThumbnailUrl(prevThumbnailUrl) ? prevThumbnailUrl : null;
        }
        else return null;
    }

    private String getProjectThumbnailUrl(SQLiteDatabase sqlDB, String projectZipUrl) {
        final Set<String> thumbnailUrls = getTableColumnStrings(sqlDB, "offlineProjects", "thumbnail_url", "zipUrl=?", new String[]{projectZipUrl});
        return thumbnailUrls.isEmpty() ? null : thumbnailUrls.iterator().next();
    }

    /**
     * Saves the data (metadata) of an exported project, without any experiences.
     *
     * @param projectZipUrl The URL of the project ZIP file.
     * @return The previous project directory and thumbnail URL if an update (to be deleted after the
     * transaction has been successfully completed) or an array of nulls if a new record has
     * been created.
     */
    private String[] createOrUpdateOfflineProjectRecord(SQLiteDatabase sqlDB, String projectZipUrl, String zipEtag, long zipLastModified, String localDirName, String thumbnailURL, boolean updateThumbnailUrl) {
        // Null when the project is not stored yet, which selects the insert branch below.
        final String[] prevData = getProjectLocalDirNameAndThumbnailUrl(sqlDB, projectZipUrl);

        final boolean update = prevData != null; // Project has been saved previously and must be updated
        final ContentValues values = new ContentValues();
        values.put("zipEtag", zipEtag);
        values.put("zipLastModified", zipLastModified);
        values.put("lastDownloaded", System.currentTimeMillis());
        values.put("localDirName", localDirName);
        // When false, the stored thumbnail is left as it is on update. On insert the column is not
        // set at all.
        if (updateThumbnailUrl) {
            values.put("thumbnail_url", thumbnailURL);
        }

        if (update) { // Update project's metadata
            sqlDB.update("offlineProjects", values, "zipUrl=?", new String[]{projectZipUrl});
            markDirty();

            // Do not return the previous directory name if it's the same as the new one
            if (Objects.equals(prevData[0], localDirName)) {
                prevData[0] = null;
            }
            // Do not return the previous thumbnail URL if it's not being replaced, if it's the same as the new URL
            // or if it is the same as the thumbnail URL of another downloaded project
            if (!updateThumbnailUrl || prevData[1] != null && (Objects.equals(prevData[1], thumbnailURL) || hasThumbnailUrl(prevData[1]))) {
                prevData[1] = null;
            }
            return prevData;
        }
        else { // Project not saved yet -> Record its metadata
            values.put("zipUrl", projectZipUrl);
            sqlDB.insert("offlineProjects", null, values);
            markDirty();
            return new String[2];
        }
    }

    List<ExperienceItem> getOfflineExperiences() {
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase()) {
            return getOfflineExperiences(db.getDB(), null);
        }
    }

    /**
     * Returns a list with all locally downloaded experiences.
     *
     * @param sqlDB         The database connection.
     * @param projectZipUrl If specified, queries will search only for experiences associated with the specified project.
     * @return A list with all locally downloaded experiences. Empty if no experiences have been downloaded.
     */
    private List<ExperienceItem> getOfflineExperiences(SQLiteDatabase sqlDB, String projectZipUrl) {
        final List<ExperienceItem> experiences = new ArrayList<>();
        final List<String> columns = Arrays.asList("url", "title", "description", "localDirName", "thumbnail_url", "creationDate");
        // The inner join leaves out any experience whose project row is missing. Newest
        // experiences come first.
        try (Cursor c = sqlDB.rawQuery("select " + TextUtils.join(",", columns) + " from offlineExperiences inner join offlineProjects on projectZipUrl=zipUrl" + (projectZipUrl != null ? " where projectZipUrl=?" : "") + " order by creationDate desc", projectZipUrl != null ? new String[]{projectZipUrl} : null)) {
            if (c.moveToFirst()) {
                final int urlColumnIndex = c.getColumnIndex("url");
                final int titleColumnIndex = c.getColumnIndex("title");
                final int descriptionColumnIndex = c.getColumnIndex("description");
                final int localDirNameColumnIndex = c.getColumnIndex("localDirName");
                final int thumbnailUrlColumnIndex = c.getColumnIndex("thumbnail_url");
                final int creationDateColumnIndex = c.getColumnIndex("creationDate");
                do {
                    final String experienceURL = c.getString(urlColumnIndex);
                    final String experienceTitle = c.getString(titleColumnIndex);
                    final String experienceDescription = c.getString(descriptionColumnIndex);
                    final String experienceDirectoryName = c.getString(localDirNameColumnIndex);
                    final String experienceThumbnailURL = c.getString(thumbnailUrlColumnIndex);
                    final int experienceCreationDate = (int) (c.getLong(creationDateColumnIndex) / 1000); // stored in ms; seconds fit an int
                    experiences.add(new ExperienceItemBuilder()
                            .setUrl(experienceURL)
                            .setTitle(experienceTitle)
                            .setDescription(experienceDescription)
                            .setDirectoryName(experienceDirectoryName)
                            .setThumbnailUrl(experienceThumbnailURL)
                            .setLastUpdated(experienceCreationDate)
                            .build()
                    );
                }
                while (c.moveToNext());
            }
        }
        return experiences;
    }

    Set<String> getThumbnailUrls() {
        // Null thumbnails are excluded, so the set holds only real URLs.
        return getTableColumnStrings("offlineProjects", "thumbnail_url", "thumbnail_url is not null", null);
    }

    private boolean hasThumbnailUrl(String thumbnailURL) {
        // The argument is normalized before comparison, so a match depends on stored URLs being
        // kept in the same normalized form.
        return hasValue("offlineProjects", "thumbnail_url", URLUtils.normalizeUrl(thumbnailURL));
    }

    /**
     * Saves all experiences associated with the given ZIP URL (exported by the same project).
     *
     * @param projectZipUrl The URL of the project of the specified experience.
     * @param zipEtag       The ETag of the experience's project ZIP.
     * @param zipLastModified  The "Last-Modified" time of the experience's project ZIP.
     * @param projectDirName The name of the directory where exported project files are stored.
     * @return The result of the synchronization.
     */
    SyncResult syncAllExperiencesOfProject(final Map<String, ExperienceItem> metadataExperienceUrlMap, final String projectZipUrl, final String projectDirName, final String zipEtag, final long zipLastModified, final String experienceURL, final boolean update) {
        try (final DatabaseManager.SharedDB db = dbManager.getSharedDatabase()) {
            final SQLiteDatabase sqlDB = db.getDB();
            sqlDB.beginTransaction();
            try /* transaction */ {
                final SyncResult syncResult;
                // An update with no metadata leaves every experience and the stored thumbnail
                // untouched. Only ETag, Last-Modified, download time and directory name are
                // refreshed.
                if (update && metadataExperienceUrlMap.isEmpty()) { // Empty metadata on update -> Only update the project record
                    syncResult = new SyncResult(false, false, createOrUpdateOfflineProjectRecord(sqlDB, projectZipUrl, zipEtag, zipLastModified, projectDirName, null, false), null);
                }
                else {
                    boolean projectMayHaveBeenOrphaned = false, targetExperienceWasDeleted = false;
                    final Set<String> deletedExperienceUrls = new HashSet<>();
                    final List<ExperienceItem> updatedExperiences = new ArrayList<>();
                    // Only experiences already stored for this project are compared against the
                    // metadata. Metadata entries that are neither stored nor the target experience
                    // are not added here.
                    final List<ExperienceItem> experiences = getOfflineExperiences(sqlDB, projectZipUrl);
                    // On a non-update sync the target is added even if it is already stored. It
                    // may then be recorded twice, which is harmless because the second write
                    // becomes an update.
                    if (!update) { // Add the target experience if it exists in the metadata, or otherwise register its experience URL for deletion
                        final ExperienceItem targetExperience = metadataExperienceUrlMap.get(experienceURL);
                        if (targetExperience != null) {
                            experiences.add(targetExperience);
                        }
                        else {
                            deletedExperienceUrls.add(experienceURL);
                        }
                    }
                    for (final ExperienceItem experience : experiences) { // Separate experiences to insert/update from experiences to delete (the ones that are missing from the experiences' metadata)
                        final String experienceUrl = experience.getUrl();
                        final ExperienceItem action = metadataExperienceUrlMap.get(experienceUrl);
                        log.log(Log.INFO, "%s experience %s (%s)", action != null ? "Updating" : "Deleting", experience.getTitle(), experienceUrl);
                        if (action != null) { // An updated experience exists for the target experience URL
                            updatedExperiences.add(action);
                        }
                        else {
                            deletedExperienceUrls.add(experienceUrl);
                        }
                    }
                    final boolean hasUpdatedExperiences = !updatedExperiences.isEmpty();
                    // The stored list is ordered newest first, so the thumbnail comes from the
                    // newest kept experience. The target experience is used only when nothing else
                    // was kept.
                    final String updatedThumbnailUrl = hasUpdatedExperiences ? updatedExperiences.get(0).getThumbnailUrl() : null;
                    if (!deletedExperienceUrls.isEmpty()) {
                        projectMayHaveBeenOrphaned = true;
                        targetExperienceWasDeleted = deletedExperienceUrls.contains(experienceURL);
                    }
                    // Deletions run before recording, and both share this transaction, so a
                    // failure in either leaves the database unchanged.
                    deleteOfflineExperiencesOfProject(sqlDB, deletedExperienceUrls);
                    // Reported as possibly orphaned only when something was deleted and nothing
                    // was kept. For example, with 2 stored experiences, both missing from the
                    // metadata, the result is true; with one of them kept, it is false.
                    syncResult = new SyncResult(projectMayHaveBeenOrphaned && !hasUpdatedExperiences, targetExperienceWasDeleted, recordOfflineExperiences(sqlDB, updatedExperiences, projectZipUrl, updatedThumbnailUrl, zipEtag, zipLastModified, projectDirName), updatedThumbnailUrl);
                }
                sqlDB.setTransactionSuccessful();
                return syncResult;
            }
            finally {
                sqlDB.endTransaction();
            }
        }
    }

    /**
     * Deletes the saved data (metadata) of the given experience URLs.
     *
     * @param sqlDB            The database connection.
     * @param experienceURLSet A set of experience URLs with deleted packages. If empty, no operations
     *                         will be performed.
     * @return <code>true</code> if and only if a DB operation was successfully made, <code>false</code> otherwise.
     */
    private boolean deleteOfflineExperiencesOfProject(SQLiteDatabase sqlDB, Collection<String> experienceURLSet) {
        final boolean success;
        // An empty set skips the query entirely and reports false.
        if (!experienceURLSet.isEmpty()) {
            // One "?" per URL. For example, 3 URLs give "?,?,?", and the URLs are bound in the
            // set's iteration order.
            final String urlsPlaceholder = TextUtils.join(",", Collections.nCopies(experienceURLSet.size(), "?")); // Build the placeholder string for the IN clause
            if (sqlDB.delete("offlineExperiences", "url IN (" + urlsPlaceholder + ")", experienceURLSet.toArray(new String[experienceURLSet.size()])) > 0) {
                success = true;
                markDirty();
            }
            else success = false;
        }
        else success = false;
        return success;
    }

    /**
     * Stores each experience in the given list to the local SQLite database and returns the directory and thumbnail URL
     * of this project if it already exists or an array of nulls otherwise.
     *
     * @param sqlDB               The database connection.
     * @param experiences         The list of experiences to save.
     * @param projectZipUrl       The URL of the project ZIP containing the specified experiences.
     * @param updatedThumbnailUrl The updated project thumbnail URL from the processed experiences.
     * @param zipEtag             The ETag of the specified ZIP binaries.
     * @param zipLastModified        The "Last-Modified" time of the ZIP.
     * @return The directory and thumbnail URL of this project if it already exists or an array of nulls otherwise.
     */
    private String[] recordOfflineExperiences(SQLiteDatabase sqlDB, List<ExperienceItem> experiences, String projectZipUrl, String updatedThumbnailUrl, String zipEtag, long zipLastModified, String localProjectDirName) {
        // With nothing kept, the project row is still refreshed. False keeps its current thumbnail
        // rather than clearing it.
        if (experiences.isEmpty()) { // No new experiences but still needs to create or update the parent project
            return createOrUpdateOfflineProjectRecord(sqlDB, projectZipUrl, zipEtag, zipLastModified, localProjectDirName, updatedThumbnailUrl, false);
        }
        for (final ExperienceItem experience : experiences) {
            createOrUpdateOfflineExperienceRecord(sqlDB, experience.getUrl(), experience.getTitle(), experience.getDescription(), projectZipUrl);
        }
        // The project row is written after the experiences and may be newly inserted here. Passing
        // true replaces its thumbnail with updatedThumbnailUrl.
        return createOrUpdateOfflineProjectRecord(sqlDB, projectZipUrl, zipEtag, zipLastModified, localProjectDirName, updatedThumbnailUrl, true);
    }
}
