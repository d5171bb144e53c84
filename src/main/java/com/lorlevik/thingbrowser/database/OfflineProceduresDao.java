package com.lorlevik.thingbrowser.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lorlevik.thingbrowser.database.DatabaseManager.SharedDB;
import com.lorlevik.thingbrowser.database.OfflineProceduresHelper.ProcedureAsset;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ProcedureExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ProcedureItemBuilder;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfflineProceduresDao {

    private static final TGXLogger log = new TGXLogger(OfflineProceduresDao.class);

    public enum AssetStatus {
        DOWNLOADING, DOWNLOADED, ERROR, UPDATED, REMOVED
    }

    public enum ProcedureStatus {
        DOWNLOADING, DOWNLOADED, ERROR, REMOVED
    }

    /**
     * Starts true so the first check reports a change before anything has been read; every write
     * path below sets it again and only markClean clears it.
     */
    private static volatile boolean dirty = true;

    private final DatabaseManager dbManager = DatabaseManager.getInstance();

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
     * Returns the next procedure number and stores it, so each call hands out a new value; on an
     * empty table the first value is 1.
     */
    long incrementAndGetNextProjectNumber() {

        try (SharedDB sharedDb = dbManager.getSharedDatabase()) {
            SQLiteDatabase db = sharedDb.getDB();
            // The read and the write run in one transaction so the stored value is read and
            // replaced as one step; without it two callers could read the same value.
            db.beginTransaction();
            try {

                boolean recordExists = false;
                long lastSequenceValue = 0;
                try (Cursor c = db.query("nextProcedureNumber", new String[]{"sequenceValue"}, null, null, null, null, null)) {
                    if (c.moveToFirst()) {
                        lastSequenceValue = c.getLong(c.getColumnIndex("sequenceValue"));
                        recordExists = true;
                    }
                }

                // increment the last value
                long nextProjectNumber = lastSequenceValue + 1;
                ContentValues cv = new ContentValues();
                cv.put("sequenceValue", nextProjectNumber);

                if (recordExists) {
                    // No where clause, so every row of the table gets the new value; the table is
                    // meant to hold a single row.
                    db.update("nextProcedureNumber", cv, null, null);
                } else {
                    db.insert("nextProcedureNumber", null, cv);
                }
                db.setTransactionSuccessful();
                return nextProjectNumber;

            } finally {
                db.endTransaction();
            }
        }

    }


    /**
     * A null url returns every stored procedure, newest lastUpdated first; an empty list means
     * nothing matched.
     */
    List<ExperienceItem> getOfflineProcedures(String url) {

        try (SharedDB sharedDb = dbManager.getSharedDatabase()) {
            return getOfflineProcedures(sharedDb.getDB(), url);
        }
    }

    /**
     * Get a list of the Procedures on the device, limited to the given url if one is given
     */
    private List<ExperienceItem> getOfflineProcedures(SQLiteDatabase db, String url) {

        List<ExperienceItem> experienceItemList = new ArrayList<>();
        List<String> experienceFieldNames = Arrays.asList("jsonUrl", "resourceId", "organizationId", "title", "description", "localDirName", "thumbnail_url", "downloadStatus", "lastUpdated");
        String where = url != null ? " where url=?" : "";
        try (Cursor cursor = db
                .rawQuery(
                        "select " + TextUtils.join(",", experienceFieldNames) + " from offlineProcedures"
                                + where + " order by lastUpdated desc",
                        url != null ? new String[]{url} : null)) {

            if (cursor.moveToFirst()) {
                int urlIdx = cursor.getColumnIndex("jsonUrl");
                int idIdx = cursor.getColumnIndex("resourceId");
                int repoIdIdx = cursor.getColumnIndex("organizationId");
                int titleIdx = cursor.getColumnIndex("title");
                int descriptionIdx = cursor.getColumnIndex("description");
                int localDirIdx = cursor.getColumnIndex("localDirName");
                int thumbnailIdx = cursor.getColumnIndex("thumbnail_url");
                int downloadStatusIdx = cursor.getColumnIndex("downloadStatus");
                int lastUpdatedIdx = cursor.getColumnIndex("lastUpdated");

                do {
                    String jsonUrl = cursor.getString(urlIdx);
                    String resourceId = cursor.getString(idIdx);
                    String organizationId = cursor.getString(repoIdIdx);
                    String title = cursor.getString(titleIdx);
                    String description = cursor.getString(descriptionIdx);
                    String localDirName = cursor.getString(localDirIdx);
                    String thumbnail = cursor.getString(thumbnailIdx);
                    // Status is stored as the enum name, so renaming or removing a ProcedureStatus
                    // constant makes valueOf throw for rows already on the device.
                    ProcedureStatus downloadStatus = ProcedureStatus.valueOf(cursor.getString(downloadStatusIdx));
                    int lastUpdated = (int) (cursor.getLong(lastUpdatedIdx) / 1000); // stored in ms; seconds fit an int

                    ExperienceItem experienceItem = new ProcedureItemBuilder()
                            .setUrl(jsonUrl)
                            .setResourceId(resourceId)
                            .setOrganizationId(organizationId)
                            .setTitle(title)
                            .setDescription(description)
                            .setDirectoryName(localDirName)
                            .setThumbnailUrl(thumbnail)
                            .setProcedureStatus(downloadStatus)
                            .setLastUpdated(lastUpdated)
                            .build();
                    experienceItemList.add(experienceItem);

                } while (cursor.moveToNext());
            }
        }

        return experienceItemList;
    }

    /**
     * Matches the given value against jsonUrl and returns the url column, or null when no row
     * matches.
     */
    private String getExperienceUrl(SQLiteDatabase db, String url) {
        List<String> experienceFieldNames = Arrays.asList("url");
        String experienceUrlOut = null;
        try (Cursor cursor = db
                .rawQuery(
                        "select " + TextUtils.join(",", experienceFieldNames) + " from offlineProcedures"
                                + " where jsonUrl=?" + " order by lastUpdated desc",
                        url != null ? new String[]{url} : null)) {

            if (cursor.moveToFirst()) {
                int urlIdx = cursor.getColumnIndex("url");
                // The loop keeps overwriting, so the value returned comes from the last row in
                // lastUpdated desc order, the least recently updated match.
                do {
                    String experienceUrl = cursor.getString(urlIdx);
                    experienceUrlOut = experienceUrl;
                } while (cursor.moveToNext());
            }
        }
        return experienceUrlOut;
    }

    /**
     * gets a list of all the asset items associated with the given procedure url
     * @param db the SQLite database to use
     * @param experienceUrl the URL of the procedure to load the assets for
     * @return a list of assets associated with the given procedure
     */
    private List<ProcedureAsset> getProcedureAssets(SQLiteDatabase db, String experienceUrl) {

        List<ProcedureAsset> assetList = new ArrayList<>();
        List<String> assetFieldNames = Arrays.asList("remoteAssetUrl", "localFileName", "downloadStatus");
        String where = experienceUrl != null ? " where experienceUrl=?" : "";
        try (Cursor cursor = db
                .rawQuery("select " + TextUtils.join(",", assetFieldNames) + " from offlineProcedureAssets"
                                + where,
                        experienceUrl != null ? new String[]{experienceUrl} : null)) {

            if (cursor.moveToFirst()) {
                int assetUrlIdx = cursor.getColumnIndex("remoteAssetUrl");
                int localFileNameIdx = cursor.getColumnIndex("localFileName");
                int downloadStatusIdx = cursor.getColumnIndex("downloadStatus");
                do {
                    String assetUrl = cursor.getString(assetUrlIdx);
                    String localFileName = cursor.getString(localFileNameIdx);
                    // Asset status is stored as the AssetStatus name; an unknown or renamed value
                    // makes valueOf throw.
                    AssetStatus assetStatus = AssetStatus.valueOf(cursor.getString(downloadStatusIdx));
                    log.log(Log.VERBOSE, "OfflineProcedure: Got Asset assetUrl: %s, localFileName: %s, assetStatus: %s for procedure %s"
                            , assetUrl, localFileName, assetStatus.name(), experienceUrl);
                    ProcedureAsset procedureAsset = new ProcedureAsset(localFileName, assetUrl, assetStatus);
                    assetList.add(procedureAsset);
                } while (cursor.moveToNext());
            } else {
                log.log(Log.DEBUG, "OfflineProcedure: There is no Asset for procedure %s", experienceUrl);
            }
        }
        return assetList;
    }

    /**
     * The item must be a ProcedureExperienceItem, otherwise the casts below throw
     * ClassCastException.
     */
    private void recordOfflineProcedure(SQLiteDatabase db, ExperienceItem experienceItem, String experienceUrl, String downloadStatus, long lastUpdated, boolean isUpdate) {
        ContentValues row = new ContentValues();
        row.put("url", experienceUrl);
        row.put("resourceId", ((ProcedureExperienceItem) experienceItem).getResourceId());
        row.put("organizationId", ((ProcedureExperienceItem) experienceItem).getOrganizationId());
        row.put("title", experienceItem.getTitle());
        row.put("description", experienceItem.getDescription());
        row.put("localDirName", experienceItem.getLocalDirectoryName());
        row.put("jsonUrl", experienceItem.getUrl());
        row.put("downloadStatus", downloadStatus);
        row.put("thumbnail_url", experienceItem.getThumbnailUrl());
        row.put("lastUpdated", lastUpdated);
        // creationDate is written only on insert, so an update keeps the original creation date
        // while lastUpdated moves forward.
        if (!isUpdate) {
            row.put("creationDate", lastUpdated);
            db.insert("offlineProcedures", null, row);
        } else {
            db.update("offlineProcedures", row, "url=?", new String[]{experienceUrl});
        }
        markDirty();
    }

    /**
     * Returns the stored eTag and last-modified time of the procedure, in that order, or null if it is not recorded
     */
    Object[] getProcedureETagAndLastModified(String experienceUrl) {

        try (SharedDB sharedDb = dbManager.getSharedDatabase()) {
            SQLiteDatabase db = sharedDb.getDB();
            List<String> fieldNames = Arrays.asList("procedureETag", "procedureLastModified");
            try (Cursor c = db
                    .query("offlineProcedures", fieldNames.toArray(new String[]{}), "url=?", new String[]{experienceUrl}, null, null, null)) {
                if (c.moveToFirst()) {
                    return new Object[]{c.getString(c.getColumnIndex("procedureETag")), c.getLong(c.getColumnIndex("procedureLastModified"))};
                }
            }
        }
        return null;
    }

    /**
     * An update finds the row by localFileName and experienceUrl, not by remote URL, so the asset
     * must carry the local path already stored for it.
     */
    private void createOrUpdateOfflineAsset(SQLiteDatabase db, ProcedureAsset procedureAsset, String procedureUrl, boolean isUpdate) {

        ContentValues row = new ContentValues();
        row.put("remoteAssetUrl", procedureAsset.getRemoteUrl());
        row.put("downloadStatus", procedureAsset.getAssetStatus().toString());
        row.put("localFileName", procedureAsset.getLocalFilePath());
        row.put("experienceUrl", procedureUrl);
        log.log(Log.VERBOSE, "OfflineProcedure: " + (isUpdate ? "Updating" : "Creating") + " Asset remoteUrl: %s, localFile: %s, procedureUrl: %s, AssetStatus: %s"
                , procedureAsset.getRemoteUrl()
                , procedureAsset.getLocalFilePath()
                , procedureUrl
                , procedureAsset.getAssetStatus().name()
        );
        if (isUpdate) {
            db.update("offlineProcedureAssets", row, "localFileName=? AND experienceUrl=?", new String[]{procedureAsset.getLocalFilePath(), procedureUrl});
        } else {
            db.insert("offlineProcedureAssets", null, row);
        }
        markDirty();
    }

    /**
     * Delete the explicit asset, or all assets of the experience if no file name is given.
     */
    private void deleteOfflineProcedureAsset(SQLiteDatabase db, String assetLocalFileName, String experienceUrl) {
        if (assetLocalFileName != null) {
            int rows = db.delete("offlineProcedureAssets", "localFileName = ? AND experienceUrl = ?",
                    new String[]{assetLocalFileName, experienceUrl});
            // Marks the data changed only when a row was actually removed.
            if (rows > 0) {
                markDirty();
            }
        } else {
            int rows = db.delete("offlineProcedureAssets", "experienceUrl = ?", new String[]{experienceUrl});
            if (rows > 0) {
                markDirty();
            }
        }
    }

    /**
     * Delete the explicit procedure.
     */
    private void deleteOfflineProcedure(SQLiteDatabase db, String experienceUrl) {
        int rows = db.delete("offlineProcedures", "url = ?", new String[]{experienceUrl});
        if (rows > 0) {
            markDirty();
        }
    }

    private void updateProcedureStatusAndETag(SQLiteDatabase db, String experienceUrl, ProcedureStatus status, String eTag, Long lastModifiedTime) {
        ContentValues cv = new ContentValues();
        cv.put("downloadStatus", status.name());
        // A null eTag or time leaves the stored value unchanged instead of clearing it.
        if (eTag != null) {
            cv.put("procedureETag", eTag);
        }
        if (lastModifiedTime != null) {
            cv.put("procedureLastModified", lastModifiedTime);
        }
        db.update("offlineProcedures", cv, "url=?", new String[]{experienceUrl});
        // Marked changed even if no row matched the url.
        markDirty();
    }


    /**
     * Updates the status of the procedure and assets in the database if successful
     * @param experienceItem - the ExperienceItem object representing this procedure/experience
     * @param experienceUrl - the String request URL of the experience
     * @param modifiedAssetMap mapping of remote asset URLs where Key is asset URL and value is localFilename
     * @param isAnUpdate is this an update to the procedure
     * @return true if the database was updated, false if an error occurred
     */
    protected boolean syncProcedure(
            ExperienceItem experienceItem,
            String experienceUrl,
            Map<String, String> modifiedAssetMap,
            boolean isAnUpdate) {
        // Any exception, including a null map or a failure to open the database, is logged and
        // turns into false instead of being thrown.
        boolean result = true;
        SQLiteDatabase db;
        try (SharedDB sharedDb = dbManager.getSharedDatabase()) {
            db = sharedDb.getDB();
            long lastUpdated = System.currentTimeMillis();
            // All writes for the procedure and its assets share one transaction; if anything
            // throws, setTransactionSuccessful is skipped and endTransaction rolls every change
            // back.
            db.beginTransaction();
            try {
                // Both branches set the procedure back to DOWNLOADING; the assets carry the finer
                // per-file state.
                if (!isAnUpdate) {
                    // if this is not an update, record the procedure as "DOWNLOADING" and record the assets as "DOWNLOADING"
                    recordOfflineProcedure(db, experienceItem, experienceUrl, ProcedureStatus.DOWNLOADING.toString(), lastUpdated, false);

                    for (Map.Entry<String, String> entry : modifiedAssetMap.entrySet()) {
                        ProcedureAsset procedureAsset = new ProcedureAsset(entry.getValue(), entry.getKey(), AssetStatus.DOWNLOADING);
                        createOrUpdateOfflineAsset(db, procedureAsset, experienceUrl, false);
                    }
                } else {
                    // if this is an update, then we will need to reconcile if there are any assets that got removed or added and mark them as updated/removed/downloading accordingly
                    recordOfflineProcedure(db, experienceItem, experienceUrl, ProcedureStatus.DOWNLOADING.toString(), lastUpdated, true);

                    // Read inside the same transaction, after the procedure row was updated, so
                    // the comparison sees the committed state plus this call's writes.
                    List<ProcedureAsset> previousAssetList = getProcedureAssets(db, experienceUrl);

                    // build a map of existing Assets
                    Map<String, ProcedureAsset> existingAssetMap = new HashMap<>();
                    for (ProcedureAsset assetItem : previousAssetList) {
                        // Keyed by remote URL; if two stored rows share a remote URL only the last
                        // one read is kept.
                        existingAssetMap.put(assetItem.getRemoteUrl(), assetItem);
                    }

                    // classify existing assets into 2 groups - updated and deleted
                    Set<String> updatedAssetUrls = new HashSet<>();
                    Set<String> deletedAssetUrls = new HashSet<>();
                    Set<String> addedAssetUrls = new HashSet<>();
                    Set<String> existingAssetUrlSet = existingAssetMap.keySet();
                    Set<String> modifiedAssetUrls = modifiedAssetMap.keySet();
                    for (String urlKey : existingAssetUrlSet) {
                        if (modifiedAssetUrls.contains(urlKey)) {
                            updatedAssetUrls.add(urlKey);
                        } else {
                            deletedAssetUrls.add(urlKey);
                        }
                    }

                    // classify new assets into the list of added assets
                    for (String urlKey : modifiedAssetUrls) {
                        if (!existingAssetUrlSet.contains(urlKey)) {
                            addedAssetUrls.add(urlKey);
                        }
                    }

                    // now update or delete assets as needed

                    // updated Assets
                    log.log(Log.VERBOSE, "OfflineProcedure: Assets to be updated");
                    // Updated assets reuse the stored row, including its local file name, because
                    // the update below matches on that name; the local name in the map is not used
                    // for them.
                    for (String remoteAssetUrl : updatedAssetUrls) {
                        log.log(Log.VERBOSE, "OfflineProcedure: Asset remoteUrl: %s", remoteAssetUrl);
                        ProcedureAsset updatedAsset = existingAssetMap.get(remoteAssetUrl);
                        updatedAsset.setAssetStatus(AssetStatus.UPDATED);
                        createOrUpdateOfflineAsset(db, updatedAsset, experienceUrl, true);
                    }

                    // deleted Assets
                    log.log(Log.VERBOSE, "OfflineProcedure: Assets to be deleted");
                    // Removed assets are not deleted here; their rows stay with status REMOVED.
                    for (String remoteAssetUrl : deletedAssetUrls) {
                        log.log(Log.VERBOSE, "OfflineProcedure: Asset remoteUrl: %s", remoteAssetUrl);
                        ProcedureAsset deletedAsset = existingAssetMap.get(remoteAssetUrl);
                        deletedAsset.setAssetStatus(AssetStatus.REMOVED);
                        createOrUpdateOfflineAsset(db, deletedAsset, experienceUrl, true);
                    }

                    // added Assets
                    log.log(Log.VERBOSE, "OfflineProcedure: Assets to be Added");
                    // Only URLs new to this procedure get a row and take their local file name
                    // from the map.
                    for (String remoteAssetUrl : addedAssetUrls) {
                        log.log(Log.VERBOSE, "OfflineProcedure: Asset remoteUrl: %s", remoteAssetUrl);
                        String localName = modifiedAssetMap.get(remoteAssetUrl);
                        ProcedureAsset addedAsset = new ProcedureAsset(localName, remoteAssetUrl, AssetStatus.DOWNLOADING);
                        createOrUpdateOfflineAsset(db, addedAsset, experienceUrl, false);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            log.log(Log.ERROR, e, "OfflineProcedure: Encountered error while updating experience: %s", experienceUrl);
            result = false;
        }
        return result;
    }

    public List<ProcedureAsset> getProcedureAssets(String experienceUrl) {

        try (SharedDB sharedDb = dbManager.getSharedDatabase()) {
            SQLiteDatabase db = sharedDb.getDB();
            return getProcedureAssets(db, experienceUrl);
        }
    }

    /**
     * A null localFileName deletes every asset of the experience.
     */
    public void deleteProcedureAsset(String localFileName, String experienceUrl) {

        try (SharedDB sharedDb = dbManager.getSharedDatabase()) {
            SQLiteDatabase db = sharedDb.getDB();
            deleteOfflineProcedureAsset(db, localFileName, experienceUrl);
        }
    }

    /**
     * Updates the status of a procedure asset to the specific AssetStatus
     * @param procedureAsset - the ProcedureAsset object to be stored
     * @param experienceUrl - the String request URL of the experience
     * @param isUpdate - whether this asset is being created or updated
     */
    public void updateProcedureAsset(ProcedureAsset procedureAsset, String experienceUrl, boolean isUpdate) {

        try (SharedDB sharedDb = dbManager.getSharedDatabase()) {
            SQLiteDatabase db = sharedDb.getDB();
            createOrUpdateOfflineAsset(db, procedureAsset, experienceUrl, isUpdate);
        }
    }

    /**
     * Updates the status and eTag headers for a procedure after checking for updates
     * @param experienceUrl - the string URL for the new status
     * @param status - the new Procedure status
     * @param eTagHeader - the eTag header for this local object, null if we will not update the existing value
     * @param lastModifiedHeader - the Last-Modified header for this local object, null if we will not update the existing value
     */
    public void updateProcedureStatusAndETag(String experienceUrl, ProcedureStatus status, String eTagHeader, Long lastModifiedHeader) {

        try (SharedDB sharedDb = dbManager.getSharedDatabase()) {
            SQLiteDatabase db = sharedDb.getDB();
            updateProcedureStatusAndETag(db, experienceUrl, status, eTagHeader, lastModifiedHeader);
        }
    }

    /**
     * Delete an existing procedure
     * @param url - the request URL for the procedure
     */
    public void deleteProcedure(String url) {

        try (SharedDB sharedDb = dbManager.getSharedDatabase()) {
            SQLiteDatabase db = sharedDb.getDB();
            String experienceUrl = getExperienceUrl(db, url);
            // Assets are removed before the procedure row; these two deletes do not share a
            // transaction.
            deleteOfflineProcedureAsset(db, null, experienceUrl);
            deleteOfflineProcedure(db, experienceUrl);
        }
    }

    /**
     * Returns the experience Url for the given procedure URL
     * @param procedureUrl - the String request URL to map
     * @return the experience URL or null if not available
     */
    public String getExperienceUrl(String procedureUrl) {
        try (SharedDB sharedDb = dbManager.getSharedDatabase()) {
            SQLiteDatabase db = sharedDb.getDB();
            return getExperienceUrl(db, procedureUrl);
        }
    }

}
