/*
 * Keeps offline copies of procedures on device storage. Each procedure gets a numbered directory
 * under an app-private root, which holds its JSON file and the asset files whose state
 * OfflineProceduresDao records. Public entry points submit work to a shared pool of five worker
 * threads and return a Cancellable wrapping the task's Future. updateOrDownloadProcedure first
 * claims the experience URL in downloadingExperience through checkIfProcedureIsBeingUpdated, then
 * fetches the experience JSON conditionally and, on new content, hands off to
 * downloadOrUpdateOfflineExperience. Every exit path after the claim removes the URL from that set
 * and reports a DownloadStatus to the listener, and deleteOfflineExperience claims the same URL,
 * so it refuses while a download holds it.
 */
package com.lorlevik.thingbrowser.database;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ProcedureExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ProcedureItemBuilder;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.sxsl.SXSLProcedure;
import com.lorlevik.thingx.cordova.plugin.sxsl.SxslJsonMetadata;
import com.lorlevik.thingx.cordova.plugin.sxsl.SxslProcedureHelper;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;
import com.lorlevik.thingx.cordova.plugin.utils.URLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OfflineProceduresHelper {
    /**
     * Name of the root directory created under the app's files directory; getInstance passes it to
     * the constructor.
     */
    private static final String OFFLINE_PROJECTS_DIR = "offlineProcedureProjects";

    private static final TGXLogger log = new TGXLogger(OfflineProceduresHelper.class);
    /**
     * Fixed pool of five threads with an unbounded queue, so a sixth concurrent request waits in
     * the queue instead of being rejected; the keep-alive of one second applies to core threads
     * because of the static block below.
     */
    private static final ThreadPoolExecutor generalExecutor = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new NamedThreadFactory("OfflineProcedureWorker"));

    static {
        // Lets even the five core threads exit after one idle second, so an idle helper holds no
        // threads.
        generalExecutor.allowCoreThreadTimeOut(true);
    }

    // Download threads release URLs concurrently; the set's own monitor, which
    // checkIfProcedureIsBeingUpdated also holds, guards every access.
    private final Set<String> downloadingExperience = Collections.synchronizedSet(new HashSet<>());
    /**
     * Always the application context, so holding it in the singleton does not keep an activity
     * alive.
     */
    private final Context context;
    /**
     * Canonical root that every procedure directory is resolved against; isWithinDirectory
     * compares against canonical paths.
     */
    private final File offlineProjectsDir;
    private final OfflineProceduresDao offlineProceduresDao = new OfflineProceduresDao();
    /**
     * Lazily created singleton; only the first call's context is used, later calls return the same
     * instance and ignore their argument.
     */
    private static OfflineProceduresHelper theInstance;

    /**
     * Creates the root directory eagerly; a creation failure is only logged, so construction never
     * throws for it.
     */
    protected OfflineProceduresHelper(Context applicationContext, String offlineProjectsDirName) {
        this.context = applicationContext.getApplicationContext();
        File offlineProjectsDir = new File(this.context.getFilesDir(), offlineProjectsDirName);
        offlineProjectsDir.mkdirs(); // we go ahead and call this here so we can map the file to its canonical form
        if (!offlineProjectsDir.exists()) {
            log.e("Failed to create offline projects directory");
        }
        // Canonicalized only after mkdirs, because the existing comment's mapping to a canonical
        // form relies on the directory being present.
        this.offlineProjectsDir = TGXUtils.getCanonicalFile(offlineProjectsDir);
        log.log(Log.DEBUG, "Offline projects directory: %s", this.offlineProjectsDir);
    }

    public static OfflineProceduresHelper getInstance(Context context) {
        if (theInstance == null) {
            theInstance = new OfflineProceduresHelper(context, OFFLINE_PROJECTS_DIR);
        }
        return theInstance;
    }

    /**
     * Returned by every asynchronous entry point; cancel returns false when nothing was submitted
     * or the task can no longer be cancelled.
     */
    public interface Cancellable {
        boolean cancel();
    }

    public interface ProgressListener {
        void onProgress(int percentage);
    }

    /**
     * Receives every status change of a download; every call made from this class passes a null
     * throwable and 0 as the response code.
     */
    public interface DownloadListener {
        int NO_RESPONSE_CODE = 0;
        void onStatusChange(DownloadStatus status, Throwable throwable, int responseCode);
    }

    /**
     * Outcome of a download or update request; constants without a body are finished, failed and
     * logged at 6, matching android.util.Log's ERROR priority, while the overrides use 3 (DEBUG)
     * and 4 (INFO).
     */
    public enum DownloadStatus {
        /**
         * Sent when the URL is already claimed by another task; counts as finished because this
         * request does nothing further.
         */
        ALREADY_IN_PROGRESS {
            @Override
            int getLogLevel() {
                return 3;
            }
        },
        /**
         * Sent once the URL is claimed, before any network access; not finished, so the listener
         * should expect a later status.
         */
        DOWNLOAD_QUEUED {
            @Override
            boolean isFinished() {
                return false;
            }

            @Override
            int getLogLevel() {
                return 4;
            }
        },
        DOWNLOAD_STARTED {
            @Override
            boolean isFinished() {
                return false;
            }

            @Override
            int getLogLevel() {
                return 4;
            }
        },
        /**
         * Only this status makes updateProcedureStatusAndReleaseLock store the procedure as
         * DOWNLOADED together with its ETag and last-modified time.
         */
        SUCCESS {
            @Override
            boolean succeeded() {
                return true;
            }

            @Override
            int getLogLevel() {
                return 4;
            }
        },
        /**
         * Sent when the server answers 304 for the experience JSON; the local copy is kept and
         * only its JSON file's timestamp is refreshed.
         */
        SUCCESS_NOT_MODIFIED {
            @Override
            boolean succeeded() {
                return true;
            }

            @Override
            int getLogLevel() {
                return 4;
            }
        },
        /**
         * These failure and deletion outcomes all keep the defaults below: finished, not
         * succeeded, logged at error level.
         */
        DELETED,
        UNAUTHORIZED,
        HTTP_ERROR_STATUS,
        INTERRUPTED,
        MALFORMED_URL,
        OTHER_EXCEPTION,
        STORAGE_WRITE_EXCEPTION,
        INSUFFICIENT_MEMORY;

        boolean succeeded() {
            return false;
        }

        boolean isFinished() {
            return true;
        }

        int getLogLevel() {
            return 6;
        }
    }

    public Cancellable downloadOrUpdateOfflineExperience(String experienceUrlString, String title, String description,
                                                         String resourceId, String thumbnailString, String procedureJSONURL, String existingETag, long lastModified,
                                                         SXSLProcedure.OfflineProcedureMetadata updatedOfflineProcedureJSONData, String organizationId,
                                                         final DownloadListener listener, final ProgressListener progressListener) {
        // this method must be thread-safe
        // this functions job is to download the file (asynchronously) if one is needed, and to call
        // listener.onStatusChange() when it's done.
        final String normExperienceUrl = URLUtils.normalizeUrl(experienceUrlString);
        final String normThumbnailString = URLUtils.normalizeUrl(thumbnailString);
        final URL downloadingURL;
        URL thumbnailUrl;
        try {
            downloadingURL = new URL(normExperienceUrl);
            if (normThumbnailString != null) {
                try {
                    thumbnailUrl = new URL(downloadingURL, normThumbnailString);
                } catch (MalformedURLException e) {
                    // A bad thumbnail is not fatal; the procedure is stored with a null thumbnail
                    // URL.
                    log.log(Log.DEBUG, e, "Failed to resolve thumbnail URL string from %s, %s", downloadingURL, normThumbnailString);
                    thumbnailUrl = null;
                }
            } else {
                thumbnailUrl = null;
            }
        } catch (MalformedURLException e) {
            // no task was submitted, so there is nothing to cancel
            return () -> false;
        }

        // Effectively final copy, required because the lambda below captures it.
        final URL resolvedThumbnailUrl = thumbnailUrl;
        final Future<?> future = generalExecutor.submit(() ->
                _downloadOrUpdateOfflineExperience(downloadingURL, title, description, resolvedThumbnailUrl, procedureJSONURL,
                        existingETag, lastModified, updatedOfflineProcedureJSONData, resourceId, organizationId,
                        listener, progressListener));

        // cancel(true) interrupts the worker thread if the task has started; it returns false once
        // the task has completed.
        return () -> {
            boolean result = future.cancel(true);
            log.log(Log.DEBUG, "Caller attempted to cancel download of offline experience %s; cancelled=%s",
                    normExperienceUrl, result);
            return result;
        };
    }

    /**
     * Free bytes on the file system holding the file, e.g. 1000 available blocks of 4096 bytes
     * give 4,096,000 bytes.
     */
    private long getAvailableSpaceOnDisk(File file) {
        StatFs stat = new StatFs(file.getPath());
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        long availableBytes = availableBlocks * blockSize;
        return availableBytes;
    }

    /**
     * Learns an asset's size with a HEAD request and its Content-Length header. When the header is
     * missing or not a number, Long.parseLong throws NumberFormatException and 0 is returned, so
     * that asset adds nothing to the space check.
     */
    private long calculateRemoteAssetMemory(URL remoteAssetUrl) throws IOException {

        URLConnection urlConnection = TGXUtils.openConnection(remoteAssetUrl, (URLConnection conn) -> {
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection hcon = (HttpURLConnection) conn;
                // HEAD is set only for HTTP connections; other URL schemes are opened with their
                // default request.
                hcon.setRequestMethod("HEAD");
            }
            TGXUtils.adjustURLConnection(conn, false);
        });
        TGXUtils.throwOnNonSuccessResponse(urlConnection);

        try {
            return Long.parseLong(urlConnection.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            log.log(Log.ERROR, "Unable to evaluate data size for url %s", remoteAssetUrl.toString());
        }
        return 0L;
    }

    /**
     * Worker body for one procedure: reuse or allocate its directory, clean up leftovers, sync the
     * database rows, write the JSON, check free space, then apply each asset's status. Each exit
     * path ends in updateProcedureStatusAndReleaseLock exactly once, which records the final
     * status, notifies the listener and releases the URL lock.
     */
    private void _downloadOrUpdateOfflineExperience(URL experienceUrl, String title, String description,
                                                    URL thumbnailUrl, String procedureJSONURL, String existingETag, long lastModified,
                                                    SXSLProcedure.OfflineProcedureMetadata updatedOfflineProcedureJSONData, String resourceID, String organizationId,
                                                    DownloadListener listener, ProgressListener progressListener) {

        // declare important variables outside the try so we can check their values
        // inside the catch
        String normExperienceUrl = experienceUrl.toString();
        String normThumbnailUrl = thumbnailUrl != null ? thumbnailUrl.toString() : null;
        // Starts as SUCCESS; a failing asset downgrades it to OTHER_EXCEPTION but the loop still
        // processes the remaining assets.
        DownloadStatus resultStatus = DownloadStatus.SUCCESS;
        try {
            log.log(Log.VERBOSE, "OfflineProcedure: Downloading procedure | ExperienceUrl %s, Title %s, Description %s, Thumbnail %s, experienceJsonUrl %s ",
                    normExperienceUrl, title, description, normThumbnailUrl, procedureJSONURL);

            // Only the first matching row is used; its directory name is kept so an update
            // overwrites the same directory.
            List<ExperienceItem> getProcedures = offlineProceduresDao.getOfflineProcedures(normExperienceUrl);

            String projectDirName;
            ExperienceItem item = null;
            if (getProcedures.size() > 0) {
                ExperienceItem itemFromDatabase = getProcedures.get(0);
                projectDirName = itemFromDatabase.getLocalDirectoryName();
                log.log(Log.VERBOSE, "OfflineProcedure: Got existing procedure at %s ", projectDirName);
                item = itemFromDatabase;
            } else {
                // New directories are named from a counter the DAO increments, e.g. "project7".
                projectDirName = getNextOfflineProjectDirName();
                log.log(Log.VERBOSE, "OfflineProcedure: creating new procedure at %s ", projectDirName);
            }
            // directory of the offline procedure
            File procedureDir = new File(getOfflineProjectsDir(), projectDirName);
            // Below function is just to check if previous procedure has any error like asset download not fully completed, clear those.
            // So that it does not show up with some downloaded save offline procedures if asset download is not complete.
            cleanUpProcedure(normExperienceUrl, procedureDir);
            // Computed before syncProcedure, which receives the same fact as its last argument, so
            // analytics and the sync agree on new versus existing.
            boolean isNewDownload = (item == null);
            AnalyticsService.sendDownloadOrUpdateProcedureEvent(resourceID, isNewDownload, true, organizationId, experienceUrl.getProtocol(), experienceUrl.getHost(), context);
            // Update the procedure database if one already exists for sxsl procedure. This can be called for true update as well as redownloading also for procedures.
            if (!offlineProceduresDao.syncProcedure(new ProcedureItemBuilder().setTitle(title)
                    .setResourceId(resourceID).setOrganizationId(organizationId)
                    .setDescription(description).setUrl(procedureJSONURL).setThumbnailUrl(normThumbnailUrl)
                    .setDirectoryName(projectDirName).build(), normExperienceUrl, updatedOfflineProcedureJSONData.assetMapping, item != null)) {
                // Sync failure ends the task before DOWNLOAD_STARTED is sent; the early return
                // avoids a second status call at the end of the method.
                log.log(Log.VERBOSE, "OfflineProcedure: Got error in project sync");
                updateProcedureStatusAndReleaseLock(normExperienceUrl, listener, DownloadStatus.OTHER_EXCEPTION, null, null);
                return;
            }

            // Sent only after the database rows are in place, so a listener reacting to it can
            // already find the procedure.
            listener.onStatusChange(DownloadStatus.DOWNLOAD_STARTED, null, 0);
            // A directory that cannot be created surfaces as StorageWriteException, which the
            // catch below maps to STORAGE_WRITE_EXCEPTION.
            if (!procedureDir.exists() && !procedureDir.mkdirs()) {
                log.log(Log.ERROR, "OfflineProcedure: Error in creating project directory %s", procedureDir);
                throw new StorageWriteException(procedureDir, new IOException("Failed to create directory " + procedureDir));
            }
            // The JSON is written before any asset and stamped with the server's last-modified
            // date; cleanUpProcedure always keeps this file name.
            saveFileToLocalStorage(updatedOfflineProcedureJSONData.updatedProcedureJSON, ProcedureItemBuilder.getJSONFileName(), procedureDir,
                    updatedOfflineProcedureJSONData.getLastModifiedDate());
            // Canonical form so the containment checks below compare like with like.
            File canonicalProcedureDir = TGXUtils.getCanonicalFile(procedureDir);
            // check that the assets still to be downloaded fit into the available storage
            List<ProcedureAsset> procedureAssets = offlineProceduresDao.getProcedureAssets(normExperienceUrl);
            long availableMemoryOnDisk = getAvailableSpaceOnDisk(canonicalProcedureDir);
            long totalNeededMemory = 0L;
            // Only assets still marked DOWNLOADING count, and the running total is compared after
            // each one. With 100 MB free and assets of 60 MB and 50 MB, the total reaches 110 MB
            // on the second asset and the task ends as INSUFFICIENT_MEMORY before any asset is
            // written, though the JSON already is.
            for (ProcedureAsset procedureAsset : procedureAssets) {
                if (procedureAsset.getAssetStatus().equals(OfflineProceduresDao.AssetStatus.DOWNLOADING)) {
                    URL remoteAssetUrl = new URL(experienceUrl, procedureAsset.remoteUrl);
                    totalNeededMemory += calculateRemoteAssetMemory(remoteAssetUrl);
                    if (totalNeededMemory > availableMemoryOnDisk) {
                        log.log(Log.ERROR, "OfflineProcedure: Insufficient storage on device while downloading procedure: %s", experienceUrl);
                        updateProcedureStatusAndReleaseLock(normExperienceUrl, listener, DownloadStatus.INSUFFICIENT_MEMORY, null, null);
                        return;
                    }
                }
            }

            // Second pass applies each asset's status; a StorageWriteException from downloadFile
            // leaves this loop at once, other asset failures do not.
            for (ProcedureAsset procedureAsset : procedureAssets) {
                log.log(Log.VERBOSE, "OfflineProcedure: Got procedure assets %d", procedureAssets.size());
                // REMOVED: the file is deleted only if it lies inside the procedure directory, but
                // its database row is deleted either way.
                if (procedureAsset.getAssetStatus().equals(OfflineProceduresDao.AssetStatus.REMOVED)) {
                    log.log(Log.VERBOSE, "OfflineProcedure: Deleting asset %s", procedureAsset.getLocalFilePath());
                    File removedFile = new File(canonicalProcedureDir, procedureAsset.getLocalFilePath());
                    if (isWithinDirectory(canonicalProcedureDir, removedFile)) {
                        TGXUtils.deleteFiles(log, removedFile);
                    } else {
                        log.log(Log.ERROR, "OfflineProcedure: Asset path %s is outside the procedure directory", procedureAsset.getLocalFilePath());
                    }
                    offlineProceduresDao.deleteProcedureAsset(procedureAsset.getLocalFilePath(), normExperienceUrl);
                    log.log(Log.VERBOSE, "OfflineProcedure: Deleted asset %s", procedureAsset.getLocalFilePath());
                } else if (procedureAsset.getAssetStatus().equals(OfflineProceduresDao.AssetStatus.UPDATED)) {
                    // UPDATED: the new local name comes from the JSON's asset mapping keyed by the
                    // remote URL; if the mapping has no entry the child name is null, File rejects
                    // it with NullPointerException, and the whole task ends as OTHER_EXCEPTION.
                    String remoteFileUrl = updatedOfflineProcedureJSONData.assetMapping.get(procedureAsset.getRemoteUrl());
                    String oldFilePath = procedureAsset.getLocalFilePath();
                    log.log(Log.VERBOSE, "OfflineProcedure: Updating asset name from %s to %s", oldFilePath, remoteFileUrl);
                    File oldFile = new File(canonicalProcedureDir, oldFilePath);
                    File updatedFile = new File(canonicalProcedureDir, remoteFileUrl);
                    // Both the old and the new path must resolve inside the procedure directory;
                    // otherwise nothing is renamed and the result becomes OTHER_EXCEPTION.
                    if (!isWithinDirectory(canonicalProcedureDir, oldFile) || !isWithinDirectory(canonicalProcedureDir, updatedFile)) {
                        resultStatus = DownloadStatus.OTHER_EXCEPTION;
                        log.log(Log.ERROR, "OfflineProcedure: Asset path %s or %s is outside the procedure directory", oldFilePath, remoteFileUrl);
                    } else if (oldFile.renameTo(updatedFile)) {
                        // The in-memory asset is switched to DOWNLOADED with its new path before
                        // the database rows are rewritten.
                        procedureAsset.setAssetStatus(OfflineProceduresDao.AssetStatus.DOWNLOADED);
                        procedureAsset.setLocalFilePath(remoteFileUrl);
                        // The row stored under the old path is deleted first, then the asset is
                        // written back under its new path.
                        offlineProceduresDao.deleteProcedureAsset(oldFilePath, normExperienceUrl);
                        offlineProceduresDao.updateProcedureAsset(procedureAsset, normExperienceUrl, false);
                        log.log(Log.VERBOSE, "OfflineProcedure: Updated asset %s to %s", procedureAsset.getRemoteUrl(), remoteFileUrl);
                    } else {
                        resultStatus = DownloadStatus.OTHER_EXCEPTION;
                        log.log(Log.VERBOSE, "OfflineProcedure: Failed to update asset %s to %s", procedureAsset.getRemoteUrl(), remoteFileUrl);
                    }
                } else if (procedureAsset.getAssetStatus().equals(OfflineProceduresDao.AssetStatus.DOWNLOADING)) {
                    URL remoteAssetUrl = null;
                    try {
                        log.log(Log.VERBOSE, "OfflineProcedure: Downloading asset %s", procedureAsset.remoteUrl);
                        remoteAssetUrl = new URL(experienceUrl, procedureAsset.remoteUrl);
                    } catch (MalformedURLException e) {
                        resultStatus = DownloadStatus.OTHER_EXCEPTION;
                        log.log(Log.ERROR, e, "OfflineProcedure: Failed to resolve asset URL string from %s, %s", normExperienceUrl, procedureAsset.getRemoteUrl());
                    }
                    // A false result marks just this asset ERROR; cleanUpProcedure deletes such
                    // assets and any partial file on the next run.
                    if (downloadFile(remoteAssetUrl.toString(), procedureAsset.getLocalFilePath(), canonicalProcedureDir, progressListener, listener)) {
                        log.log(Log.VERBOSE, "OfflineProcedure: Downloaded asset %s", procedureAsset.remoteUrl);
                        procedureAsset.setAssetStatus(OfflineProceduresDao.AssetStatus.DOWNLOADED);
                        offlineProceduresDao.updateProcedureAsset(procedureAsset, experienceUrl.toString(), true);
                    } else {
                        resultStatus = DownloadStatus.OTHER_EXCEPTION;
                        log.log(Log.VERBOSE, "OfflineProcedure: Unable to downloaded asset %s", procedureAsset.remoteUrl);
                        procedureAsset.setAssetStatus(OfflineProceduresDao.AssetStatus.ERROR);
                        offlineProceduresDao.updateProcedureAsset(procedureAsset, experienceUrl.toString(), true);
                    }
                }
            }
        } catch (StorageWriteException e) {
            // Raised for a directory that cannot be created or for a failed file open or write;
            // the message carries the free space measured at that moment.
            resultStatus = DownloadStatus.STORAGE_WRITE_EXCEPTION;
            log.log(Log.ERROR, e, "OfflineProcedure: Storage exception while downloading procedure: %s", experienceUrl);
        } catch (IOException e) {
            // Also reached for MalformedURLException, which is an IOException, and for failures of
            // the size-check HEAD requests.
            resultStatus = DownloadStatus.OTHER_EXCEPTION;
            log.log(Log.ERROR, e, "OfflineProcedure: Unable to write data to disk while downloading procedure: %s", experienceUrl);
        } catch (Throwable t) {
            // Any other throwable still ends as OTHER_EXCEPTION; only unchecked exceptions and
            // errors are sent to crash reporting.
            TGXUtils.interruptThreadIfAppropriate(t);
            resultStatus = DownloadStatus.OTHER_EXCEPTION;
            if (t instanceof Exception && !(t instanceof RuntimeException)) {
                // this is an exception other than a runtime exception, caught above, that is intended to be handeld
            } else {
                // this is a runtime exception, or an error of some kind, which is NOT intended to be
                // handeld, so we log it to crashlytics marked as something we might want to fix
                CrashlyticsWrapper.log("Unchecked exception while downloading procedure " + normExperienceUrl);
                CrashlyticsWrapper.logException(t);
            }
        }
        // listener.onStatusChange() must be called for both failure and success cases
        updateProcedureStatusAndReleaseLock(normExperienceUrl, listener, resultStatus, existingETag, lastModified);
    }

    /**
     * Records the final outcome and then releases the URL. Only SUCCESS stores DOWNLOADED with the
     * ETag and last-modified time; every other status stores ERROR and passes null for both.
     */
    private void updateProcedureStatusAndReleaseLock(String normExperienceUrlString, DownloadListener listener,
                                                     DownloadStatus resultStatus, String existingETag, Long lastModified) {

        try {
            log.log(Log.VERBOSE, "OfflineProcedure: Download of procedure %s for procedure with url: %s", Objects.equals(
                    resultStatus, DownloadStatus.SUCCESS) ? " Succeeded " : " Failed ", normExperienceUrlString);
            if (Objects.equals(resultStatus, DownloadStatus.SUCCESS)) {
                offlineProceduresDao.updateProcedureStatusAndETag(normExperienceUrlString,
                        OfflineProceduresDao.ProcedureStatus.DOWNLOADED, existingETag, lastModified);
            } else {
                offlineProceduresDao.updateProcedureStatusAndETag(normExperienceUrlString,
                        OfflineProceduresDao.ProcedureStatus.ERROR, null, null);
            }
            // The listener is notified before the URL is removed from the set, so a new request
            // started from inside this callback still gets ALREADY_IN_PROGRESS.
            listener.onStatusChange(resultStatus, null, 0);
        } catch (Exception e) {
            log.log(Log.ERROR, e, "OfflineProcedure: Unable to update procedure status for procedure url: %s", normExperienceUrlString);
            // If the database update throws, the listener gets OTHER_EXCEPTION instead of the real
            // status; the lock is still released because the removal sits outside the try.
            listener.onStatusChange(DownloadStatus.OTHER_EXCEPTION, null, 0);
        }

        // we release the ExperienceUrl lock as we do not want to hold lock for a longer period.
        // it allows delete and download option as well.
        downloadingExperience.remove(normExperienceUrlString);
    }

    /**
     * Removes leftovers of an earlier run. Every asset whose status is not DOWNLOADED is deleted
     * from disk, when inside the directory, and from the database. Then each top-level entry of
     * the directory whose name is neither a kept asset path nor the JSON file name is deleted,
     * e.g. with kept {"model.glb", JSON name}, an entry "old.png" is removed.
     */
    private void cleanUpProcedure(String experienceUrlString, File procedureDir) {
        List<ProcedureAsset> procedureAssets = offlineProceduresDao.getProcedureAssets(experienceUrlString);
        Set<String> filesToKeep = new HashSet<>();
        for (ProcedureAsset procedureAsset : procedureAssets) {
            if (!Objects.equals(procedureAsset.getAssetStatus(), OfflineProceduresDao.AssetStatus.DOWNLOADED)) {
                // removing the asset which is not completely downloaded and deleting it from database as well.
                log.log(Log.VERBOSE, "OfflineProcedure: Got procedure assets which was not completely downloaded %s, %s", procedureAsset.getLocalFilePath(),
                        procedureAsset.getRemoteUrl());
                File incompleteFile = new File(procedureDir, procedureAsset.getLocalFilePath());
                if (isWithinDirectory(procedureDir, incompleteFile)) {
                    TGXUtils.deleteFiles(log, incompleteFile);
                } else {
                    log.log(Log.ERROR, "OfflineProcedure: Asset path %s is outside the procedure directory", procedureAsset.getLocalFilePath());
                }
                offlineProceduresDao.deleteProcedureAsset(procedureAsset.getLocalFilePath(), experienceUrlString);
                log.log(Log.VERBOSE, "OfflineProcedure: Deleted asset %s", procedureAsset.getLocalFilePath());
            } else {
                // we add those asset name to this list which are successfully downloaded so that when we wipe off stale content from file system we
                // do not delete them.
                filesToKeep.add(procedureAsset.getLocalFilePath());
            }
        }
        if (procedureDir.exists()) {
            // Added only when the directory exists, since the sweep below runs only then.
            filesToKeep.add(ProcedureItemBuilder.getJSONFileName());
            // wipe off all asset from filesystem which does not appear in list above.
            File[] staleFiles = procedureDir.listFiles();
            for (File staleFile : staleFiles) {
                if (!filesToKeep.contains(staleFile.getName())) {
                    TGXUtils.deleteFiles(log, staleFile);
                }
            }
        }
    }

    /**
     * Maps the JSON URL to its experience URL and claims that URL first, returning false while a
     * download holds it. When no row exists, the claim is released and true is returned, so a
     * missing procedure counts as deleted.
     */
    public boolean deleteOfflineExperience(String jsonURL) {
        String experienceUrl = offlineProceduresDao.getExperienceUrl(jsonURL);
        if (checkIfProcedureIsBeingUpdated(experienceUrl))
            return false;
        List<ExperienceItem> experienceItemFromDatabase = offlineProceduresDao.getOfflineProcedures(experienceUrl);
        if (experienceItemFromDatabase != null && experienceItemFromDatabase.size() == 0) {
            log.log(Log.WARN, "OfflineProcedure: No such procedure found in database for url: %s", jsonURL);
            downloadingExperience.remove(URLUtils.normalizeUrl(experienceUrl));
            return true;
        }
        ExperienceItem experienceItem = experienceItemFromDatabase.get(0);
        String offlineProjectDirName = experienceItem.getLocalDirectoryName();
        File offlineExperienceDirectory = new File(getOfflineProjectsDir(), offlineProjectDirName);
        // Files are removed before the database row, so the row is not lost while its directory is
        // still on disk.
        TGXUtils.deleteFiles(log, offlineExperienceDirectory);
        log.log(Log.VERBOSE, "OfflineProcedure: Deleting procedure directory at %s", offlineExperienceDirectory);
        offlineProceduresDao.deleteProcedure(experienceItem.getUrl());

        downloadingExperience.remove(experienceUrl);
        return true;
    }

    /**
     * True when the DAO returns at least one row for the URL, whatever that row's status.
     */
    public boolean isProcedureDownloaded(String experienceUrlString) {
        List<ExperienceItem> listOfExperienceItems = offlineProceduresDao.getOfflineProcedures(experienceUrlString);
        return listOfExperienceItems.size() > 0 ? true : false;
    }

    /**
     * Overwrites the file with the given content, then sets its modification time to the server's
     * last-modified date.
     */
    private void saveFileToLocalStorage(String sxslJsonContent, String fileName, File experienceDirectory, Long lastModifiedDate) throws IOException {
        File jsonLocalFile = TGXUtils.getCanonicalFile(new File(experienceDirectory, fileName));
        try (FileWriter jsonFileWriter = new FileWriter(jsonLocalFile)) {
            jsonFileWriter.append(sxslJsonContent);
            jsonFileWriter.flush();
        }
        jsonLocalFile.setLastModified(lastModifiedDate);
    }

    /**
     * Turns a failed open, such as a missing parent directory, into StorageWriteException so
     * callers treat it as a storage failure.
     */
    protected static FileOutputStream newFileOutputStream(File file) throws StorageWriteException {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new StorageWriteException(file, e);
        }
    }

    /**
     * Records the free space at the moment of failure, so the log shows whether the device was
     * full.
     */
    public static final class StorageWriteException extends IOException {
        public final long availableStorageBlocks;
        public final long availableStorageBytes;

        protected StorageWriteException(File file, IOException cause) {
            this(file.getPath(), cause);
        }

        protected StorageWriteException(String path, IOException cause) {
            super(cause);
            // StatFs is given an existing ancestor of the path, since the file or directory that
            // failed may not exist.
            StatFs stat = new StatFs(TGXUtils.getExistingAncestorPath(path));
            availableStorageBlocks = stat.getAvailableBlocksLong();
            availableStorageBytes = stat.getAvailableBytes();
        }

        @Override
        public String getMessage() {
            return "Storage write failed; available storage blocks=" + availableStorageBlocks +
                    "; available storage bytes=" + availableStorageBytes;
        }
    }

    /**
     * Streams one asset into the procedure directory in 8 KB chunks. It returns true when the
     * whole body was copied, and false for a null connection, a path outside the directory, a read
     * error or any other failure. Write errors are rethrown as StorageWriteException so the caller
     * aborts the whole procedure. A partial file stays on disk until cleanUpProcedure removes it.
     */
    private boolean downloadFile(String fileURLString, String fileName, File experienceDirectory, ProgressListener progressListener, DownloadListener downloadListener) throws StorageWriteException {
        try {
            final URL fileURL = new URL(fileURLString);
            final URLConnection urlConnection = getURLConnection(fileURL);
            if (urlConnection == null) {
                return false;
            }
            try (InputStream inputStream = TGXUtils.getInputStream(urlConnection)) {
                final File destinationFile = TGXUtils.getCanonicalFile(new File(experienceDirectory, fileName));
                // The containment check runs before the output file is opened, so a name such as
                // "../x" never creates or truncates a file outside the directory.
                if (!isWithinDirectory(experienceDirectory, destinationFile)) {
                    log.log(Log.ERROR, "OfflineProcedure: Asset path %s is outside the procedure directory", fileName);
                    return false;
                }
                try (FileOutputStream outputStream = newFileOutputStream(destinationFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        try {
                            outputStream.write(buffer, 0, bytesRead);
                        } catch (IOException e) {
                            // Only write errors are wrapped; read errors from the network stay
                            // plain IOExceptions and end in a false result.
                            throw new StorageWriteException(destinationFile, e);
                        }
                    }
                }
            }
            return true;
        } catch (StorageWriteException e) {
            log.log(Log.ERROR, e, "OfflineProcedure: Out of space while downloading file from: %s", fileURLString);
            throw e;
        } catch (IOException e) {
            // Both branches only log; the method then returns false.
            if (TGXUtils.isNonTimeoutInterruptedIOException(e)) {
                log.log(Log.ERROR, e, "OfflineProcedure: IOException with timeout while downloading file from: %s", fileURLString);
            } else {
                log.log(Log.ERROR, e, "OfflineProcedure: Interrupted IOException while downloading file from: %s", fileURLString);
            }
        } catch (Throwable t) {
            // Checked exceptions other than IOException also end in false; unchecked ones and
            // errors are additionally sent to crash reporting.
            TGXUtils.interruptThreadIfAppropriate(t);
            if (t instanceof Exception && !(t instanceof RuntimeException)) {
                // this is an exception other than a runtime exception, caught above, that is intended to be handeld
            } else {
                // this is a runtime exception, or an error of some kind, which is NOT intended to be
                // handeld, so we log it to crashlytics marked as something we might want to fix
                CrashlyticsWrapper.log("Unchecked exception while downloading asset file in offline procedure " + fileURLString);
                CrashlyticsWrapper.logException(t);
            }
        }
        return false;
    }

    /**
     * Compares canonical paths with a trailing separator appended, so "/data/project1" does not
     * contain "/data/project10/a.png", and the directory itself does not count as within itself.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        String dirPath = TGXUtils.getCanonicalFile(directory).getPath();
        String filePath = TGXUtils.getCanonicalFile(file).getPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * The counter lives in the DAO, so names stay unique across app restarts as long as the DAO
     * persists it.
     */
    private String getNextOfflineProjectDirName() {
        return "project" + offlineProceduresDao.incrementAndGetNextProjectNumber();
    }

    public File getOfflineProjectsDir() {
        return offlineProjectsDir;
    }

    /**
     * Each asset connection first calls setJavaHttpAuthPromptingDisabled(true), then opens with
     * the shared connection adjustments.
     */
    private URLConnection getURLConnection(URL sxslURL) throws IOException {
        TGXUtils.setJavaHttpAuthPromptingDisabled(true);
        return TGXUtils.openConnection(sxslURL, (URLConnection urlConn) -> {
            TGXUtils.adjustURLConnection(urlConn, false);
        });
    }

    /**
     * Passes null as the URL filter, the same call _resumeDownload uses to enumerate procedures.
     */
    public List<ExperienceItem> getOfflineExperiences() {
        // get offline experiences
        return offlineProceduresDao.getOfflineProcedures(null);
    }

    public String getExperienceUrl(String jsonUrl) {
        return offlineProceduresDao.getExperienceUrl(jsonUrl);
    }

    /**
     * Runs on a pool thread. It claims the URL, fetches the experience JSON conditionally and
     * reacts to the outcome: not modified, deleted, unauthorized or new content. New content is
     * handed to downloadOrUpdateOfflineExperience on another worker, which then owns the claim and
     * releases it. Every path that does not return early falls through to the end, which stores
     * ERROR, releases the URL and reports OTHER_EXCEPTION.
     */
    private void _updateOrDownloadProcedure(final TGXCordovaPluginActivity activity, String experienceUrlString, String existingProcedureJUrl, final DownloadListener listener) {
        // we check here first, DownloadListener will be notified here itself,
        // but other failure or result states are notified in _downloadOrUpdateOfflineExperience() method.
        // In order to avoid downloading double procedures at the same time, we do this check
        // and lock is released as soon as the update is finished or if there is any exception.
        try {
            if (checkIfProcedureIsBeingUpdated(experienceUrlString)) {
                // Notifying to UI that experience is already being downloaded
                listener.onStatusChange(DownloadStatus.ALREADY_IN_PROGRESS, null, 0);
                return;
            }
            // Queued is sent only after the claim succeeds, so ALREADY_IN_PROGRESS and
            // DOWNLOAD_QUEUED never both reach the listener for one request.
            listener.onStatusChange(DownloadStatus.DOWNLOAD_QUEUED, null, 0);

            // check sxsl.json version currently found on the server; if it has not changed then skip update
            Object[] responseObject = getUrlConnectionData(experienceUrlString);
            // The first element is either the body or one of the fixed status strings returned by
            // getUrlConnectionData.
            String jsonRawContent = responseObject != null ? (String) responseObject[0] : null;

            if (jsonRawContent != null) {
                if (Objects.equals(jsonRawContent, "NOT_MODIFIED")) {
                    log.log(Log.VERBOSE, "OfflineProcedure: Procesure is not updated for Url: %s", experienceUrlString);
                    // correct the local lastModifiedDate before releasing lock and notifying listener
                    correctLastModifiedDate(experienceUrlString);
                    // we are releasing the lock and notifying that value of procedure has returned same lastModifiedDate
                    // and there is no need to update.
                    downloadingExperience.remove(URLUtils.normalizeUrl(experienceUrlString));
                    listener.onStatusChange(DownloadStatus.SUCCESS_NOT_MODIFIED, null, 0);
                    return;
                } else if (Objects.equals(jsonRawContent, "DELETED")) {
                    log.log(Log.WARN, "OfflineProcedure: Procedure is deleted on server for url: %s", experienceUrlString);
                    // Released before deleteOfflineExperience because that method claims the same
                    // URL and would otherwise return false without deleting.
                    downloadingExperience.remove(URLUtils.normalizeUrl(experienceUrlString));
                    if (existingProcedureJUrl != null) {
                        log.log(Log.VERBOSE, "OfflineProcedure: Deleting procedure on device for experience url: %s", experienceUrlString);
                        deleteOfflineExperience(existingProcedureJUrl);
                    }
                    listener.onStatusChange(DownloadStatus.DELETED, null, 0);
                    return;
                } else if (Objects.equals(jsonRawContent, "UNAUTHORIZED")) {
                    log.log(Log.WARN, "OfflineProcedure: User not authorized for Url: %s", experienceUrlString);
                    downloadingExperience.remove(URLUtils.normalizeUrl(experienceUrlString));
                    listener.onStatusChange(DownloadStatus.UNAUTHORIZED, null, 0);
                    return;
                }

                // Procedure updated

                SxslJsonMetadata updatedSxslJsonMetadata = SxslProcedureHelper.getInstance(activity).extractProcedureConfigMetaData(experienceUrlString, jsonRawContent);
                if (updatedSxslJsonMetadata == null) {
                    log.log(Log.ERROR, "OfflineProcedure: sxslJsonMetadata is null for procedure url: %s", experienceUrlString);
                } else {
                    SXSLProcedure.OfflineProcedureMetadata updatedOfflineProcedureJSONData = SxslProcedureHelper.getInstance(activity).getOfflineProcedureMetadata(updatedSxslJsonMetadata.getSxslURL());
                    if (updatedOfflineProcedureJSONData != null) {
                        // The fresh ETag and Last-Modified of this response are passed along and
                        // stored only if the download ends in SUCCESS; no progress listener is
                        // given, and the return skips the failure path below.
                        downloadOrUpdateOfflineExperience(experienceUrlString, updatedSxslJsonMetadata.getName(), updatedSxslJsonMetadata.getDescription(), updatedSxslJsonMetadata.getUniqueId(),
                                updatedSxslJsonMetadata.getThumbnailUrl(), updatedSxslJsonMetadata.getSxslURL().toString(), (String) responseObject[1],
                                (Long) responseObject[2], updatedOfflineProcedureJSONData, updatedSxslJsonMetadata.getOrganizationId(), listener, null);
                        return;
                    }
                    log.log(Log.ERROR, "OfflineProcedure: offlineProcedureMetadata is null for procedure url: %s", experienceUrlString);
                }
            }
        } catch (IOException e) {
            // Network errors while checking fall through to the common failure path below.
            log.log(Log.ERROR, e, "OfflineProcedure: IOException occured while checking JSON content for experience url: %s", experienceUrlString);
        }
        // Reached on null metadata, a non-2xx response, a null connection or an IOException.
        offlineProceduresDao.updateProcedureStatusAndETag(URLUtils.normalizeUrl(experienceUrlString), OfflineProceduresDao.ProcedureStatus.ERROR, null, null);
        // removing the lock as it didn't hits the code which again offers call to remove.
        downloadingExperience.remove(URLUtils.normalizeUrl(experienceUrlString));
        listener.onStatusChange(DownloadStatus.OTHER_EXCEPTION, null, 0);
    }

    /**
     * Sends a HEAD request to the stored JSON URL and, on 200 or 204, sets the local JSON file's
     * modification time to the server's Last-Modified. HttpURLConnection.getLastModified returns 0
     * when the header is absent, which then becomes the file's time.
     */
    private void correctLastModifiedDate(String experienceUrlString) throws IOException {
        List<ExperienceItem> getOfflineProcedures = offlineProceduresDao.getOfflineProcedures(experienceUrlString);
        if (getOfflineProcedures.size() > 0) {
            ExperienceItem experienceItem = getOfflineProcedures.get(0);
            String url = experienceItem.getUrl();
            URLConnection urlConnection = TGXUtils.openConnection(new URL(url), urlConn -> {
                if (urlConn instanceof HttpURLConnection) {
                    HttpURLConnection hcon = (HttpURLConnection) urlConn;
                    hcon.setRequestMethod("HEAD");
                }
                TGXUtils.adjustURLConnection(urlConn, false);
            });
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
                int httpResponseCode = httpConnection.getResponseCode();
                if (httpResponseCode == 200 || httpResponseCode == 204) {
                    long lastModified = httpConnection.getLastModified();
                    File procedureDir = new File(getOfflineProjectsDir(), experienceItem.getLocalDirectoryName());
                    File JSONFile = TGXUtils.getCanonicalFile(new File(procedureDir, ProcedureItemBuilder.getJSONFileName()));
                    if (JSONFile.exists()) {
                        JSONFile.setLastModified(lastModified);
                    }
                }
            }
        }
    }

    private Object[] getUrlConnectionData(String experienceURLString) throws IOException {
        // The callback adds the stored ETag as If-None-Match and the stored time as
        // If-Modified-Since, so an unchanged procedure answers 304.
        URLConnection urlConnection = TGXUtils.openConnection(new URL(experienceURLString), urlConn -> {
            TGXUtils.adjustURLConnection(urlConn, false);
            Object[] procedureETagAndLastModified = getProcedureETagAndLastModified(experienceURLString);
            if (procedureETagAndLastModified != null) {
                if (procedureETagAndLastModified.length > 0) {
                    String eTag = Objects.toString(procedureETagAndLastModified[0], null);
                    if (eTag != null && !eTag.isEmpty()) {
                        urlConn.addRequestProperty("If-None-Match", eTag);
                    }
                }
                if (procedureETagAndLastModified.length > 1) {
                    Object lastModifiedTime = procedureETagAndLastModified[1];
                    if (lastModifiedTime instanceof Number) {
                        // e.g. a stored time of 0 is sent as "Thu, 01 Jan 1970 00:00:00 GMT".
                        urlConn.addRequestProperty("If-Modified-Since", toHttpDate(((Number) lastModifiedTime).longValue()));
                    }
                }
            }
        });
        // Maps HTTP status codes: 304 to NOT_MODIFIED, 401 or 403 to UNAUTHORIZED, 404 to DELETED,
        // any other code outside 200 to 299 to null; a 2xx response falls through to reading the
        // body.
        if (urlConnection instanceof HttpURLConnection) {
            HttpURLConnection hcon = (HttpURLConnection) urlConnection;
            int responseCode = hcon.getResponseCode();
            if (responseCode == 304) {
                return new Object[]{"NOT_MODIFIED"};
            } else if (responseCode == 401 || responseCode == 403) {
                return new Object[]{"UNAUTHORIZED"};
            } else if (responseCode == 404) {
                return new Object[]{"DELETED"};
            } else if (responseCode < 200 || responseCode > 299) {
                log.log(Log.ERROR, "OfflineProcedure: Got http error while accessing procedure for experience url: %s", experienceURLString);
                return null;
            }
        }
        // A null connection skips the instanceof branch above, so it is caught here.
        if (urlConnection == null) {
            return null;
        }
        String jsonContent;
        try (InputStream inputStream = TGXUtils.getInputStream(urlConnection)) {
            jsonContent = TGXUtils.readAsUtf8String(inputStream, -1);
        }
        // Returns {body, ETag header, last-modified}; the last element is boxed to Long, which is
        // how _updateOrDownloadProcedure casts it.
        return new Object[]{jsonContent, urlConnection.getHeaderField("ETag"), urlConnection.getLastModified()};
    }

    private Object[] getProcedureETagAndLastModified(String experienceUrlString) {
        return offlineProceduresDao.getProcedureETagAndLastModified(experienceUrlString);
    }

    /**
     * SimpleDateFormat is not thread-safe, so the single shared instance is created and used only
     * under this lock.
     */
    private static final Object httpDateFormatLock = new Object();
    private static DateFormat httpDateFormat;

    /**
     * Formats milliseconds since the epoch as an HTTP date in GMT with US English names, e.g. 1000
     * gives "Thu, 01 Jan 1970 00:00:01 GMT".
     */
    private String toHttpDate(long utcTime) {
        Date date = new Date(utcTime);
        synchronized (httpDateFormatLock) {
            if (httpDateFormat == null) {
                httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                httpDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            }
            return httpDateFormat.format(date);
        }
    }

    public Cancellable updateOrDownloadProcedure(final TGXCordovaPluginActivity activity, String experienceUrlString, String existingJsonUrlString, final DownloadListener listener) {
        // this method is executed asynchronously; it is very slow because it may download a file
        // the UI thread should not wait for its completion
        // it runs in a background thread and calls listener.onStatusChange() to alert the caller to status changes
        final Future<?> future = generalExecutor.submit(() -> {
            _updateOrDownloadProcedure(activity, experienceUrlString, existingJsonUrlString, listener);
        });
        // Cancelling stops only the checking task; once it has handed off, the download runs under
        // its own Future, which this Cancellable does not reach.
        return () -> {
            boolean result = future.cancel(true);
            log.log(Log.DEBUG, "Caller attempted to cancel download of offline experience %s; cancelled=%s",
                    experienceUrlString, result);
            return result;
        };
    }

    /**
     * Resumes the download of every offline procedure that is still marked as downloading.
     */
    public void _resumeDownload(final TGXCordovaPluginActivity activity, final DownloadListener listener) {
        // Every row is cast to ProcedureExperienceItem to read its procedure status.
        List<ExperienceItem> experiencesItem = offlineProceduresDao.getOfflineProcedures(null);
        for (ExperienceItem experienceItem : experiencesItem) {
            if (Objects.equals(OfflineProceduresDao.ProcedureStatus.DOWNLOADING, ((ProcedureExperienceItem) experienceItem).getProcedureStatus())) {
                // Each procedure is resubmitted separately, so each claims its own URL, and ones
                // already running report ALREADY_IN_PROGRESS.
                updateOrDownloadProcedure(activity, getExperienceUrl(experienceItem.getUrl()), experienceItem.getUrl(), listener);
            }
        }
    }

    /**
     * Resumes, in a background thread, the download of every offline procedure that is still
     * marked as downloading.
     */
    public Cancellable resumeDownload(final TGXCordovaPluginActivity activity, final DownloadListener listener) {
        // Cancelling this stops only the enumeration; updates it already submitted keep running.
        final Future<?> future = generalExecutor.submit(() -> {
            _resumeDownload(activity, listener);
        });
        return () -> {
            boolean result = future.cancel(true);
            log.log(Log.DEBUG, "Caller attempted to cancel resume Download of offline procedure %s; cancelled=%s", result);
            return result;
        };
    }

    /**
     * Checks and adds under the set's monitor, so two callers cannot both find the URL absent. A
     * false result means the caller now owns the claim and must remove it on every exit path.
     */
    private boolean checkIfProcedureIsBeingUpdated(String experienceUrlString) {
        synchronized (downloadingExperience) {
            // we are taking a lock here so that from list of getting procedure to the syncing it
            // can't be downloaded at the same time.
            if (isProcedureBeingUpdated(experienceUrlString))
                return true;
            downloadingExperience.add(URLUtils.normalizeUrl(experienceUrlString));
            return false;
        }
    }

    /**
     * Read-only check; the URL is normalized so differently written forms of the same URL match
     * the stored entry.
     */
    public boolean isProcedureBeingUpdated(String experienceUrlString) {
        String experienceUrlNormalize = URLUtils.normalizeUrl(experienceUrlString);
        return downloadingExperience.contains(experienceUrlNormalize);
    }

    // Dao classes
    protected static class ProcedureAsset {
        /**
         * Path relative to the procedure directory; every use resolves it with new File(dir,
         * path).
         */
        private String localFilePath;
        private String remoteUrl;
        /**
         * Mutable so the download loop can update status and path in memory before writing the
         * asset back through the DAO.
         */
        private OfflineProceduresDao.AssetStatus assetStatus;

        public ProcedureAsset(String assetFullPath, String assetRemoteUrl, OfflineProceduresDao.AssetStatus assetStatus) {
            localFilePath = assetFullPath;
            remoteUrl = assetRemoteUrl;
            this.assetStatus = assetStatus;
        }

        public String getLocalFilePath() {
            return localFilePath;
        }

        public String getRemoteUrl() {
            return remoteUrl;
        }

        public OfflineProceduresDao.AssetStatus getAssetStatus() {
            return assetStatus;
        }

        public void setLocalFilePath(String localFilePath) {
            this.localFilePath = localFilePath;
        }

        public void setAssetStatus(OfflineProceduresDao.AssetStatus assetStatus) {
            this.assetStatus = assetStatus;
        }
    }

}
