package com.lorlevik.thingbrowser.database;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItemBuilder;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;
import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;
import com.lorlevik.thingx.cordova.plugin.utils.URLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a helper class for downloading, storing and deleting offline experiences.
 */
public class OfflineExperiencesHelper {
    private static final String OFFLINE_PROJECTS_DIR = "offlineProjects";
    private static final long MINUTES_TO_DELAY_DELETE_ATTEMPT = 2L;

    private static final TGXLogger log = new TGXLogger(OfflineExperiencesHelper.class);

    private static final ThreadPoolExecutor generalExecutor;
    private static final Runnable noOpRunnable;

    static {
        // There is one worker with an unbounded queue, so downloads and project deletions run
        // strictly one at a time, in submission order. The thread ends after 1 second idle and is
        // recreated on the next submit.
        generalExecutor = new ThreadPoolExecutor(
                1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new NamedThreadFactory("OfflineExperienceWorker")
        );
        generalExecutor.allowCoreThreadTimeOut(true);

        noOpRunnable = () -> {};
    }

    private static final ScheduledThreadPoolExecutor cleanupExecutor;

    static {
        cleanupExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("OfflineProjectCleanup"));
        // A positive keep-alive must be set before allowCoreThreadTimeOut(true), which rejects a
        // zero keep-alive time.
        cleanupExecutor.setKeepAliveTime(125L, TimeUnit.MILLISECONDS);
        cleanupExecutor.allowCoreThreadTimeOut(true);
    }

    private static DateFormat httpDateFormat;
    private static final Object httpDateFormatLock = new Object();

    private static OfflineExperiencesHelper instance;

    private final Context context;
    private final OfflineExperiencesDao offlineExperiencesDao;
    private final File offlineProjectsDir;
    private OfflineProjectDirUsageChecker offlineProjectDirUsageChecker;
    /**
     * These lists are written by callers and the worker thread and read from any thread.
     * Copy-on-write lets that happen without locking.
     */
    private final Collection<String> experienceUrlsBeingDownloaded = new CopyOnWriteArrayList<>();
    private final Collection<String> projectZipUrlsBeingDownloaded = new CopyOnWriteArrayList<>();
    private Runnable onDownloadTaskStatusChangeAction = noOpRunnable;

    private OfflineExperiencesHelper(Context context) {
        offlineExperiencesDao = new OfflineExperiencesDao();
        // The application context is kept because this singleton outlives any activity.
        this.context = context.getApplicationContext();

        final File offlineProjectsDirectory = new File(this.context.getFilesDir(), OFFLINE_PROJECTS_DIR);
        //noinspection ResultOfMethodCallIgnored
        offlineProjectsDirectory.mkdirs();
        // mkdirs also returns false when the directory already exists, so existence is checked
        // instead.
        if (!offlineProjectsDirectory.exists()) {
            log.e("Failed to create offline projects directory");
        }

        // The path is canonical, so unzipToDir compares entry paths in the same form.
        offlineProjectsDir = TGXUtils.getCanonicalFile(offlineProjectsDirectory);
        log.log(Log.DEBUG, "Offline projects directory: %s", offlineProjectsDir);
    }

    public File getOfflineProjectsDir() {
        return offlineProjectsDir;
    }

    public static OfflineExperiencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineExperiencesHelper(context);
        }

        return instance;
    }

    public void setOfflineProjectDirUsageChecker(OfflineProjectDirUsageChecker offlineProjectDirUsageChecker) {
        this.offlineProjectDirUsageChecker = offlineProjectDirUsageChecker;
    }

    /**
     * Checks whether an offline experience is currently being downloaded or updated.
     *
     * @param experienceUrlString string representation of the URL of the offline experience
     * @return `true` if a download or update attempt is in progress, or `false` otherwise.
     */
    public boolean isExperienceBeingDownloaded(String experienceUrlString) {
        // The URL is normalized as it is when added, so lookups match the stored form.
        return experienceUrlsBeingDownloaded.contains(URLUtils.normalizeUrl(experienceUrlString));
    }

    /**
     * Checks whether the underlying project of an offline experience is currently being downloaded or updated.
     *
     * @param experienceUrlString string representation of the URL of the offline experience
     * @return `true` if an update or update attempt is in progress, or `false` otherwise.
     */
    public boolean isProjectBeingUpdated(String experienceUrlString) {
        final String projectZipUrl = offlineExperiencesDao.getProjectZipUrlForExperience(URLUtils.normalizeUrl(experienceUrlString));
        return projectZipUrlsBeingDownloaded.contains(projectZipUrl);
    }

    /**
     * Sets an action to be executed whenever an offline experience download or update task is queued or completed.
     *
     * @param action the action to run, or `null` to cancel a previously set action
     */
    public void setOnDownloadTaskStatusChangeAction(Runnable action) {
        // null is replaced by a no-op, so the action can be run without a null check.
        onDownloadTaskStatusChangeAction = action != null ? action : noOpRunnable;
    }

    /**
     * Updates an offline experience (download with metadata from an existing experience).
     *
     * @param experienceUrlString string representation of the URL of the experience to update
     * @param downloadListener    the listener to notify of the download status
     * @return a reference to the enqueued download task
     */
    public Cancellable updateOfflineExperience(String experienceUrlString, DownloadListener downloadListener) {
        return updateOfflineExperience(experienceUrlString, downloadListener, null);
    }

    /**
     * Updates an offline experience (download with metadata from an existing experience).
     *
     * @param experienceUrlString string representation of the URL of the experience to update
     * @param downloadListener    the listener to notify of the download status
     * @param progressListener    a listener to notify of the progress of the download, where available
     * @return a reference to the enqueued download task
     */
    public Cancellable updateOfflineExperience(String experienceUrlString, DownloadListener downloadListener, ProgressListener progressListener) {
        experienceUrlString = URLUtils.normalizeUrl(experienceUrlString);
        final String projectZipUrlStr = offlineExperiencesDao.getProjectZipUrlForExperience(experienceUrlString);
        // ALREADY_IN_PROGRESS goes to the caller's listener directly, not through the wrapped one.
        // The wrapper treats every finished status as the end of a task and would remove the
        // in-progress entries that belong to the download already running.
        if (projectZipUrlsBeingDownloaded.contains(projectZipUrlStr)) {
            downloadListener.onStatusChange(DownloadStatus.ALREADY_IN_PROGRESS, null, DownloadListener.NO_RESPONSE_CODE);
            return () -> false;
        }
        final URL projectZipUrl;
        try {
            projectZipUrl = new URL(projectZipUrlStr);
        } catch (NullPointerException | MalformedURLException e) {
            // Nothing has been added to the in-progress sets yet, so the wrapper's removals are
            // no-ops. The change action and the log still run.
            final DownloadListener wrappedListener = getWrappedListener(experienceUrlString, null, downloadListener, progressListener);
            wrappedListener.onStatusChange(DownloadStatus.MALFORMED_URL, e, DownloadListener.NO_RESPONSE_CODE);
            return () -> false;
        }

        // Entries are added before the task is queued. The wrapped listener removes one occurrence
        // of each on the first finished status.
        experienceUrlsBeingDownloaded.add(experienceUrlString);
        projectZipUrlsBeingDownloaded.add(projectZipUrlStr);
        onDownloadTaskStatusChangeAction.run();
        return downloadOrUpdateOfflineExperience(
                experienceUrlString,
                null,
                null,
                null,
                projectZipUrl,
                getWrappedListener(experienceUrlString, projectZipUrlStr, downloadListener, progressListener),
                progressListener,
                true
        );
    }

    /**
     * Downloads a new offline experience.
     *
     * @param experienceUrlString  string representation of the URL of the new experience
     * @param title           the title of the new experience
     * @param description     the description of the new experience
     * @param thumbnailUrlString   string representation of the thumbnail URL of the new experience
     * @param projectZipUrlString  string representation of the URL of the project ZIP file
     * @param downloadListener     the listener to notify of the download status
     * @return a reference to the enqueued download task
     */
    public Cancellable downloadOfflineExperience(
            String experienceUrlString,
            String title,
            String description,
            String thumbnailUrlString,
            String projectZipUrlString,
            DownloadListener downloadListener
    ) {
        return downloadOfflineExperience(
                experienceUrlString,
                title,
                description,
                thumbnailUrlString,
                projectZipUrlString,
                downloadListener,
                null
        );
    }

    /**
     * Downloads a new offline experience.
     *
     * @param experienceUrlString  string representation of the URL of the new experience
     * @param title           the title of the new experience
     * @param description     the description of the new experience
     * @param thumbnailUrlString   string representation of the thumbnail URL of the new experience, or `null`
     * @param projectZipUrlString  string representation of the URL of the project ZIP file
     * @param downloadListener     the listener to notify of the download status
     * @param progressListener     a listener to notify of the download progress, where available
     * @return a reference to the enqueued download task
     */
    public Cancellable downloadOfflineExperience(
            String experienceUrlString,
            String title,
            String description,
            String thumbnailUrlString,
            String projectZipUrlString,
            DownloadListener downloadListener,
            ProgressListener progressListener
    ) {
        experienceUrlString = URLUtils.normalizeUrl(experienceUrlString);
        thumbnailUrlString = URLUtils.normalizeUrl(thumbnailUrlString);
        projectZipUrlString = URLUtils.normalizeUrl(projectZipUrlString);

        final URL entryPointUrl;
        final URL projectZipUrl;
        try {
            //noinspection deprecation
            entryPointUrl = new URL(experienceUrlString);
            // The thumbnail URL is resolved relative to the experience URL. If resolution fails,
            // the unresolved string is kept and the download goes on.
            if (thumbnailUrlString != null) {
                try {
                    //noinspection deprecation
                    thumbnailUrlString = new URL(entryPointUrl, thumbnailUrlString).toString();
                } catch (MalformedURLException e) {
                    log.log(Log.DEBUG, e, "Failed to resolve thumbnail URL string from %s, %s", entryPointUrl, thumbnailUrlString);
                }
            }
            //noinspection deprecation
            projectZipUrl = new URL(entryPointUrl, projectZipUrlString);
            projectZipUrlString = projectZipUrl.toString();
        } catch (MalformedURLException e) {
            final DownloadListener wrappedListener = getWrappedListener(experienceUrlString, null, downloadListener, progressListener);
            wrappedListener.onStatusChange(DownloadStatus.MALFORMED_URL, e, DownloadListener.NO_RESPONSE_CODE);
            return () -> false;
        }

        experienceUrlsBeingDownloaded.add(experienceUrlString);
        projectZipUrlsBeingDownloaded.add(projectZipUrlString);
        onDownloadTaskStatusChangeAction.run();
        return downloadOrUpdateOfflineExperience(
                experienceUrlString,
                title,
                description,
                thumbnailUrlString,
                projectZipUrl,
                getWrappedListener(experienceUrlString, projectZipUrlString, downloadListener, progressListener),
                progressListener,
                false
        );
    }

    /**
     * Wraps a DownloadListener to do cleanup and log after the download process completes or is terminated.
     *
     * @param experienceUrlString  string representation of the URL of this offline experience
     * @param projectZipUrlString  string representation of the URL of this offline experience's project ZIP file
     * @param downloadListener     the listener to notify of the download status
     * @param progressListener     a listener to notify of the download progress, where available
     * @return a wrapper around downloadListener to do cleanup after the download process completes or is terminated
     */
    private DownloadListener getWrappedListener(String experienceUrlString, String projectZipUrlString, DownloadListener downloadListener, ProgressListener progressListener) {
        return (status, e, responseCode) -> {
            final boolean finished = status.isFinished();
            log.log(status.getLogLevel(), e,
                    finished ?
                            "Offline experience download %s finished with status=%s, httpResponseCode=%s" :
                            "Offline experience download %s status update: status=%s",
                    experienceUrlString, status, responseCode
            );
            // Bookkeeping runs before the caller's listener is told. A caller that checks
            // isExperienceBeingDownloaded from the callback then sees the task as done.
            if (finished) {
                experienceUrlsBeingDownloaded.remove(experienceUrlString);
                projectZipUrlsBeingDownloaded.remove(projectZipUrlString);
                onDownloadTaskStatusChangeAction.run();
                // 100 is reported on success even when the content length was unknown and -1 was
                // reported before.
                if (progressListener != null && status.succeeded()) {
                    progressListener.onProgress(100);
                }
            }
            downloadListener.onStatusChange(status, e, responseCode);
        };
    }

    /**
     * Queues the work of downloading or updating an offline experience.
     *
     * @param experienceUrlString  string representation of the URL of the experience to download
     * @param title           the title of the experience (required for download, otherwise optional)
     * @param description     the description of the experience (required for download, otherwise optional)
     * @param thumbnailUrlString   a string representation of the thumbnail URL (required for download, otherwise optional)
     * @param projectZipUrl        a URL linking to the project ZIP file
     * @param downloadListener     a listener to notify of the download status
     * @param progressListener     a listener to notify of the download progress, where available
     * @param updateExperience     `true` to update an existing offline experience, or `false` to download a new experience
     * @return a reference to the enqueued download task
     */
    private Cancellable downloadOrUpdateOfflineExperience(
            String experienceUrlString,
            String title,
            String description,
            String thumbnailUrlString,
            URL projectZipUrl,
            DownloadListener downloadListener,
            ProgressListener progressListener,
            boolean updateExperience
    ) {
        // On an update, the experience itself is already counted, so more than 1 means other
        // experiences share the project. For a new download, any count above 0 does.
        // MULTIPLE_EXPERIENCES is not a finished status, so the download still continues.
        if (offlineExperiencesDao.getExperienceCount(projectZipUrl.toString()) > (updateExperience ? 1 : 0)) {
            downloadListener.onStatusChange(DownloadStatus.MULTIPLE_EXPERIENCES, null, DownloadListener.NO_RESPONSE_CODE);
        }

        // The caller sees DOWNLOAD_QUEUED before this method returns.
        downloadListener.onStatusChange(DownloadStatus.DOWNLOAD_QUEUED, null, DownloadListener.NO_RESPONSE_CODE);

        final AtomicBoolean started = new AtomicBoolean(false);
        final Future<?> downloadTask = generalExecutor.submit(() -> {
            if (!started.compareAndSet(false, true)) {
                return;
            }
            _downloadOfflineExperience(
                    experienceUrlString,
                    title,
                    description,
                    thumbnailUrlString,
                    projectZipUrl,
                    downloadListener,
                    progressListener,
                    updateExperience
            );
        });
        // cancel(true) interrupts the worker if the task is already running; the interrupted read
        // is then reported as INTERRUPTED. A task cancelled before it starts never runs, and is
        // reported as INTERRUPTED here instead.
        return () -> {
            final boolean cancelled = downloadTask.cancel(true);
            if (cancelled && started.compareAndSet(false, true)) {
                downloadListener.onStatusChange(DownloadStatus.INTERRUPTED, null, DownloadListener.NO_RESPONSE_CODE);
            }
            log.log(Log.DEBUG, "Caller attempted to cancel download of offline experience %s; cancelled=%s", experienceUrlString, cancelled);
            return cancelled;
        };
    }

    /**
     * Downloads (or updates) an offline experience: fetches the project ZIP file, unpacks it into a new project
     * directory and records the experiences described by its metadata. The outcome is reported to the listener.
     *
     * @param experienceUrlString     string representation of the URL of the experience to download
     * @param title              the title of the experience (required for download, otherwise optional)
     * @param description        the description of the experience (required for download, otherwise optional)
     * @param thumbnailUrlString      a string representation of the thumbnail URL (required for download, otherwise optional)
     * @param projectZipUrl           a URL linking to the project ZIP file
     * @param downloadListener        a listener to notify of the download status
     * @param progressListener        a listener to notify of the download progress, where available
     * @param isExperienceUpdate true to update an existing experience. False to download a new experience.
     */
    private synchronized void _downloadOfflineExperience(
            final String experienceUrlString,
            final String title,
            final String description,
            final String thumbnailUrlString,
            final URL projectZipUrl,
            DownloadListener downloadListener,
            ProgressListener progressListener,
            boolean isExperienceUpdate
    ) {
        // The method is synchronized with metadata reading, project deletion and cleanupStorage. A
        // project directory being filled here has no record yet, and cleanupStorage cannot list it
        // as orphaned until this method returns.
        try {
            final URL url;
            // The string was already parsed by the caller; it is parsed again to give the base URL
            // for metadata resolution.
            try {
                //noinspection deprecation
                url = new URL(experienceUrlString);
            } catch (MalformedURLException e) {
                downloadListener.onStatusChange(DownloadStatus.MALFORMED_URL, e, DownloadListener.NO_RESPONSE_CODE);
                return;
            }
            downloadListener.onStatusChange(DownloadStatus.DOWNLOAD_STARTED, null, DownloadListener.NO_RESPONSE_CODE);

            final URLConnection projectZipConnection = getProjectZipURLConnection(
                    title, description, thumbnailUrlString, projectZipUrl, downloadListener, isExperienceUpdate, url
            );
            if (projectZipConnection == null) {
                return;     // the listener has already been notified of the outcome
            }

            try (InputStream inputStream = TGXUtils.getInputStream(projectZipConnection)) {

                // Progress counts the compressed bytes as they arrive, matching the
                // Content-Length.
                try (InputStream progressIn = ProgressInputStream.getWrappedStream(
                        inputStream, progressListener, TGXUtils.getContentLength(projectZipConnection)
                );
                     BufferedInputStream bufferedIn = new BufferedInputStream(progressIn);
                     ZipInputStream zipIn = new ZipInputStream(bufferedIn)
                ) {
                    // Each download unpacks into a directory with a new number. The files of the
                    // current project stay usable until the sync switches the record.
                    final String projectDirectoryName = getNextOfflineProjectDirName();
                    final File offlineProjectDir = new File(offlineProjectsDir, projectDirectoryName);
                    // on failure the new directory is removed; after a successful sync, the directory it orphaned
                    File projectDirToCleanup = offlineProjectDir;
                    // The new directory has no database record yet, so nothing can be reading it.
                    // On failure it can be deleted without asking the usage checker.
                    boolean skipDirectoryInUseCheck = true;
                    try {
                        // An existing directory is reused rather than treated as an error.
                        if (!offlineProjectDir.exists() && !offlineProjectDir.mkdirs()) {
                            throw new StorageWriteException(offlineProjectDir, new IOException("Failed to create directory " + offlineProjectDir));
                        }

                        unzipToDir(zipIn, offlineProjectDir, projectZipUrl);

                        Map<String, ExperienceItem> experiences = getExperiencesFromMetaData(offlineProjectDir, url);

                        // An update never invents an entry. A new download whose metadata lists no
                        // experiences is recorded from the caller's own fields.
                        if (!isExperienceUpdate && experiences.isEmpty()) {
                            experiences = Collections.singletonMap(experienceUrlString, new ExperienceItemBuilder().setTitle(title).setDescription(description).setUrl(experienceUrlString).setThumbnailUrl(thumbnailUrlString).build());
                        }

                        // The response's ETag and Last-Modified are stored as the validators for
                        // the next conditional request.
                        OfflineExperiencesDao.SyncResult syncResult = offlineExperiencesDao.syncAllExperiencesOfProject(
                                experiences,
                                projectZipUrl.toString(),
                                projectDirectoryName,
                                projectZipConnection.getHeaderField("ETag"),
                                projectZipConnection.getLastModified(),
                                experienceUrlString,
                                isExperienceUpdate
                        );
                        if (syncResult.updatedThumbnailUrl != null) {
                            downloadThumbnail(syncResult.updatedThumbnailUrl, experienceUrlString);
                        }
                        // Once the sync succeeds, the new directory is recorded. The directory to
                        // delete becomes the one the record used to point at, or none when there
                        // was no earlier directory.
                        if (syncResult.orphanedDirNameAndThumbnailUrl[0] != null) {
                            projectDirToCleanup = new File(offlineProjectsDir, syncResult.orphanedDirNameAndThumbnailUrl[0]);
                        } else {
                            projectDirToCleanup = null;
                        }
                        // Any replaced directory may still be open in a viewer, so from here on
                        // its deletion waits for the usage checker. This must stay after the
                        // assignment above: an exception thrown earlier still deletes the new
                        // directory without the check.
                        skipDirectoryInUseCheck = false;
                        deleteOrphanedThumbnail(syncResult.orphanedDirNameAndThumbnailUrl[1]);
                        // The deletion is queued on the general executor, so it runs only after
                        // this task ends.
                        if (syncResult.projectMayHaveBeenOrphaned) {
                            deleteOfflineProjectIfUnused(projectZipUrl.toString());
                        }
                        downloadListener.onStatusChange(syncResult.targetExperienceWasDeleted ? DownloadStatus.DELETED : DownloadStatus.SUCCESS, null, DownloadListener.NO_RESPONSE_CODE);
                    } finally {
                        // This runs on success and on failure. It only schedules deletion on the
                        // cleanup executor, so listener calls are not delayed by file removal.
                        if (projectDirToCleanup != null) {
                            cleanupOfflineProjectDir(projectDirToCleanup, skipDirectoryInUseCheck);
                        }
                    }
                }
            }
        } catch (StorageWriteException e) {
            downloadListener.onStatusChange(DownloadStatus.STORAGE_WRITE_EXCEPTION, e, DownloadListener.NO_RESPONSE_CODE);
        } catch (IOException e) {
            if (TGXUtils.isNonTimeoutInterruptedIOException(e)) {
                downloadListener.onStatusChange(DownloadStatus.INTERRUPTED, e, DownloadListener.NO_RESPONSE_CODE);
            } else {
                downloadListener.onStatusChange(DownloadStatus.OTHER_EXCEPTION, e, DownloadListener.NO_RESPONSE_CODE);
            }
        } catch (Throwable e) {
            TGXUtils.interruptThreadIfAppropriate(e);
            downloadListener.onStatusChange(DownloadStatus.OTHER_EXCEPTION, e, DownloadListener.NO_RESPONSE_CODE);
            // Checked exceptions end here. RuntimeExceptions and Errors are also sent to crash
            // reporting.
            if (e instanceof Exception && !(e instanceof RuntimeException)) {
                return;
            }
            CrashlyticsWrapper.log("Unchecked exception while downloading offline experience " + experienceUrlString);
            CrashlyticsWrapper.logException(e);
        }
    }

    /**
     * Opens a conditional request for the project ZIP file and handles the responses that need no download.
     *
     * @return the connection to read the ZIP file from, or `null` if the listener has already been notified
     */
    private URLConnection getProjectZipURLConnection(String title, String description, String thumbnailUrlString, URL projectZipUrl, DownloadListener downloadListener, boolean isUpdate, URL experienceURL) throws IOException {
        final URLConnection urlConnection = TGXUtils.openConnection(projectZipUrl, connection -> {
            TGXUtils.adjustURLConnection(connection, false);

            connection.addRequestProperty("Accept", "application/zip");

            // The array holds [eTag, lastModified], and either entry may be missing or null. A
            // null array sends an unconditional request.
            Object[] eTagAndLastModified = getProjectETagAndLastModified(projectZipUrl);
            if (eTagAndLastModified != null) {
                if (eTagAndLastModified.length > 0) {
                    final String eTag = Objects.toString(eTagAndLastModified[0], null);
                    if (eTag != null && !eTag.isEmpty()) {
                        connection.addRequestProperty("If-None-Match", eTag);
                    }
                }

                // Last-Modified is stored as epoch milliseconds and sent as an HTTP date.
                if (eTagAndLastModified.length > 1 && eTagAndLastModified[1] instanceof Number) {
                    String ifModifiedSince = toHttpDate(((Number) eTagAndLastModified[1]).longValue());
                    connection.addRequestProperty("If-Modified-Since", ifModifiedSince);
                }
            }
        });

        // Non-HTTP connections skip status handling and are read directly.
        if (urlConnection instanceof HttpURLConnection) {
            final int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();

            // 304 means the stored ETag or Last-Modified still matches, so the local project is
            // current and nothing is downloaded.
            if (responseCode == 304) {
                if (isUpdate) {
                    downloadListener.onStatusChange(DownloadStatus.SUCCESS_NOT_MODIFIED, null, responseCode);
                } else {
                    // A new download of an unchanged project reuses the local files. It only
                    // records the experience, and reports DELETED when the local metadata no
                    // longer lists it.
                    if (recordExperienceFromLocalMetaData(experienceURL, projectZipUrl, title, description, thumbnailUrlString)) {
                        downloadListener.onStatusChange(DownloadStatus.SUCCESS, null, responseCode);
                    } else {
                        downloadListener.onStatusChange(DownloadStatus.DELETED, null, responseCode);
                    }
                }
                return null;
            }

            // Both 404 and 406 remove every experience of the project. The files follow once no
            // experience references them; only the reported status differs.
            if (responseCode == 404 || responseCode == 406) {
                deleteOfflineProject(projectZipUrl.toString());
                downloadListener.onStatusChange(responseCode == 406 ? DownloadStatus.NOT_AVAILABLE : DownloadStatus.DELETED, null, responseCode);
                return null;
            }

            // Any other status outside 200–299 ends the task without touching local data.
            if (responseCode < 200 || responseCode > 299) {
                downloadListener.onStatusChange(DownloadStatus.HTTP_ERROR_STATUS, null, responseCode);
                return null;
            }
        }

        return urlConnection;
    }

    /**
     * Returns true once the experience is recorded. Returns false when there is no local project
     * directory, or when the local metadata lists experiences but not this one.
     */
    private boolean recordExperienceFromLocalMetaData(URL experienceURL, URL projectZipUrl, String title, String description, String thumbnailUrlString) throws IOException {
        final String projectDirName = offlineExperiencesDao.getProjectLocalDirName(projectZipUrl.toString());
        if (projectDirName == null) {
            log.log(Log.WARN, "No local project directory found for %s", projectZipUrl);
            return false;
        }

        // Throws IOException if the metadata file is missing or cannot be parsed.
        final Map<String, ExperienceItem> experiences = getExperiencesFromMetaData(new File(offlineProjectsDir, projectDirName), experienceURL);

        // An empty experience list means the project carries no metadata entries, so the caller's
        // title, description and thumbnail are used instead.
        if (experiences.isEmpty()) {
            recordOfflineExperience(experienceURL.toString(), title, description, thumbnailUrlString, projectZipUrl);
            downloadThumbnail(thumbnailUrlString, experienceURL.toString());
            return true;
        } else {
            final ExperienceItem experienceItem = experiences.get(experienceURL.toString());
            if (experienceItem != null) {
                final String newThumbnailUrl = experienceItem.getThumbnailUrl();
                recordOfflineExperience(experienceURL.toString(), experienceItem.getTitle(), experienceItem.getDescription(), newThumbnailUrl, projectZipUrl);
                downloadThumbnail(newThumbnailUrl, experienceURL.toString());
                return true;
            }
        }

        return false;
    }

    /**
     * This method shares the instance lock with the download, so metadata is never read while a
     * project is being unpacked.
     */
    synchronized private Map<String, ExperienceItem> getExperiencesFromMetaData(File offlineProjectDir, URL experienceURL) throws IOException {
        final File metaDataFile = new File(offlineProjectDir, "WEB-INF/metadata.json");
        final String json;

        json = readFileAsUTF8String(metaDataFile);
        final Map<String, ExperienceItem> experiences = new HashMap<>();

        try {
            final JSONObject metaJSON = new JSONObject(json);
            // A missing "experiences" array throws JSONException, which becomes an IOException.
            // The download then reports OTHER_EXCEPTION.
            final JSONArray metaExperiences = metaJSON.getJSONArray("experiences");
            final int numberOfExperiences = metaExperiences.length();
            final List<ExperienceItem> offlineExperiences = new ArrayList<>(numberOfExperiences);

            for (int i = 0; i < numberOfExperiences; ++i) {
                final JSONObject metaExperience = metaExperiences.getJSONObject(i);
                // Entries without an entry point are skipped.
                final String entryPoint = metaExperience.optString("entryPoint", null);
                if (entryPoint != null && !entryPoint.isEmpty()) {
                    String thumbnailPath = metaExperience.optString("thumbnail", null);
                    // An empty thumbnail path is treated the same as an absent one.
                    if (thumbnailPath != null && thumbnailPath.isEmpty()) {
                        thumbnailPath = null;
                    }
                    final URL thumbnailUrl = URLUtils.createAbsoluteUrl(experienceURL, thumbnailPath);
                    final String thumbnailUrlStr = thumbnailUrl != null ? thumbnailUrl.toString() : null;
                    // Each entry needs a "title" object, or JSONException is thrown. Description
                    // must be an object, but its "en" text is optional.
                    offlineExperiences.add(
                            new ExperienceItemBuilder()
                                    .setTitle(metaExperience.getJSONObject("title").optString("en"))
                                    .setDescription(metaExperience.getJSONObject("description").optString("en", null))
                                    .setUrl(URLUtils.createAbsoluteUrl(URLUtils.createAbsoluteUrl(experienceURL, "."), entryPoint).toString())
                                    .setThumbnailUrl(thumbnailUrlStr)
                                    .build()
                    );
                }
            }

            // Keys are the absolute entry-point URLs; a later duplicate replaces an earlier one.
            for (ExperienceItem offlineExperience : offlineExperiences) {
                experiences.put(offlineExperience.getUrl(), offlineExperience);
            }
        } catch (JSONException e) {
            log.log(Log.ERROR, e, "Unable to parse JSON metadata %s ", json);
            throw new IOException(e);
        }

        return experiences;
    }

    /**
     * The stream is always closed. If closing fails after the read already failed, the close error
     * is attached as suppressed so the original error is not lost.
     */
    private static String readFileAsUTF8String(File file) throws IOException {
        final InputStream inputStream = new FileInputStream(file);
        Throwable throwable = null;
        try {
            // The file length is passed as a size hint for the read.
            return TGXUtils.readAsUtf8String(inputStream, (int) file.length());
        } catch (Throwable e) {
            throwable = e;
            throw e;
        } finally {
            if (inputStream != null) {
                if (throwable != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable t) {
                        throwable.addSuppressed(t);
                    }
                } else {
                    inputStream.close();
                }
            }
        }
    }

    /**
     * A null URL means nothing to fetch. The cached copy is removed first, so a changed image at
     * the same URL is fetched again.
     */
    private void downloadThumbnail(String thumbnailUrlString, String experienceURLString) {
        if (thumbnailUrlString != null) {
            final ThumbnailUtils thumbnailUtils = ThumbnailUtils.getInstance(context);
            thumbnailUtils.deleteThumbnailFromLocalStorage(ThumbnailUtils.ThumbnailType.Download, thumbnailUrlString);
            thumbnailUtils.downloadAndSaveThumbnailAsync(experienceURLString, ThumbnailUtils.ThumbnailType.Download, thumbnailUrlString);
        }
    }

    private Object[] getProjectETagAndLastModified(URL projectZipUrl) {
        return offlineExperiencesDao.getProjectETagAndLastModified(projectZipUrl.toString());
    }

    /**
     * Each call takes a new number from the DAO, giving names like "project7".
     */
    private String getNextOfflineProjectDirName() {
        return "project" + offlineExperiencesDao.incrementAndGetNextProjectNumber();
    }

    /**
     * Deletes any orphaned offline project files from local storage.
     */
    public synchronized void cleanupStorage() {
        log.d("Finding orphaned project directories...");
        // Records without experiences are removed first, so their directories count as orphaned in
        // the listing below.
        offlineExperiencesDao.deleteOrphanedProjectEntries();
        final Set<String> activeProjectDirNames = offlineExperiencesDao.getProjectDirNames();
        // Anything in the directory not named by a record is deleted, files included.
        final File[] orphanedDirs = offlineProjectsDir.listFiles((parentDir, fileName) -> !activeProjectDirNames.contains(fileName));    // get files other than the active directories
        cleanupExecutor.execute(() -> _cleanupStorage(orphanedDirs));
        log.d("Orphaned project directories queued for cleanup.");

        final Set<String> activeThumbnailUrls = offlineExperiencesDao.getThumbnailUrls();
        ThumbnailUtils.getInstance(context).cleanupStorage(ThumbnailUtils.ThumbnailType.Download, activeThumbnailUrls);
    }

    private void _cleanupStorage(File[] orphanedDirs) {
        log.d("Starting to cleanup orphaned project directories...");
        TGXUtils.deleteFiles(log, orphanedDirs);
        log.d("Finished cleaning up orphaned project directories.");
    }

    /**
     * Checks whether an offline experience is downloaded.
     *
     * @param experienceUrlString string representation of the URL of the experience to check
     * @return `true` if the experience has been downloaded and is ready for offline use, or `false` otherwise
     */
    public boolean isExperienceDownloaded(String experienceUrlString) {
        return offlineExperiencesDao.isExperienceDownloaded(URLUtils.normalizeUrl(experienceUrlString));
    }

    /**
     * Deletes a downloaded offline experience
     *
     * @param experienceUrlString string representation of the URL of the experience to delete
     */
    public void deleteOfflineExperience(String experienceUrlString) {
        // The DAO returns the project ZIP URL of the deleted experience, or null. The project
        // files are removed only once no experience uses them.
        deleteOfflineProjectIfUnused(offlineExperiencesDao.deleteOfflineExperience(URLUtils.normalizeUrl(experienceUrlString)));
    }

    /**
     * Deletes the files associated with the given offline project if no offline experiences reference it.
     *
     * @param projectZipUrlString string representation of the URL of this offline experience's project ZIP file
     */
    private void deleteOfflineProjectIfUnused(String projectZipUrlString) {
        // Runs on the general executor, so it waits behind any queued download of the same
        // project.
        if (projectZipUrlString != null) {
            generalExecutor.execute(() -> _deleteOfflineProjectIfUnused(projectZipUrlString));
        }
    }

    /**
     * Deletes an offline project and all its associated offline experiences.
     *
     * @param projectZipUrl the URL of the project ZIP file
     */
    private void deleteOfflineProject(String projectZipUrl) {
        // The records are removed first, so the unused check below finds no references.
        offlineExperiencesDao.deleteAllProjectExperiences(projectZipUrl);
        deleteOfflineProjectIfUnused(projectZipUrl);
    }

    /**
     * Deletes the files associated with the given offline project if no offline experiences reference it.
     *
     * @param projectZipUrlString string representation of the URL of this offline experience's project ZIP file
     */
    synchronized private void _deleteOfflineProjectIfUnused(String projectZipUrlString) {
        // The result is [directory name, thumbnail URL]; either is null when there is nothing to
        // delete.
        final String[] deletedProjectDirAndThumb = offlineExperiencesDao.deleteOfflineProjectIfUnused(projectZipUrlString);
        cleanupOfflineProjectDir(deletedProjectDirAndThumb[0], false);
        deleteOrphanedThumbnail(deletedProjectDirAndThumb[1]);
    }

    private void deleteOrphanedThumbnail(String thumbUrlString) {
        if (thumbUrlString != null) {
            ThumbnailUtils.getInstance(context).deleteThumbnailFromLocalStorage(ThumbnailUtils.ThumbnailType.Download, thumbUrlString);
        }
    }

    /**
     * Called when an offline experience is downloaded to add the experience to the database of downloads.
     *
     * @param experienceUrlString  string representation of the URL of the experience to record
     * @param title           the title of the experience
     * @param description     the description of the experience
     * @param thumbnailUrlString   the thumbnail URL of the experience
     * @param projectZipUrl        the URL of the project ZIP file
     */
    private void recordOfflineExperience(String experienceUrlString, String title, String description, String thumbnailUrlString, URL projectZipUrl) {
        // The DAO returns a thumbnail URL that is no longer referenced, if any.
        deleteOrphanedThumbnail(offlineExperiencesDao.recordOfflineExperience(experienceUrlString, title, description, thumbnailUrlString, projectZipUrl.toString()));
    }

    /**
     * Returns the list of downloaded offline experiences.
     *
     * @return the list of downloaded offline experiences
     */
    public List<ExperienceItem> getOfflineExperiences() {
        return offlineExperiencesDao.getOfflineExperiences();
    }

    private void cleanupOfflineProjectDir(String offlineProjectDirName, boolean skipDirectoryInUseCheck) {
        if (offlineProjectDirName != null) {
            cleanupOfflineProjectDir(new File(offlineProjectsDir, offlineProjectDirName), skipDirectoryInUseCheck);
        }
    }

    private void cleanupOfflineProjectDir(File offlineProjectDir, boolean skipDirectoryInUseCheck) {
        // The short delay lets readers of a just-replaced directory release it before the first
        // check.
        cleanupOfflineProjectDir(offlineProjectDir, skipDirectoryInUseCheck, 125L, TimeUnit.MILLISECONDS);
    }

    private void cleanupOfflineProjectDir(final File offlineProjectDir, final boolean skipDirectoryInUseCheck, final long delay, final TimeUnit delayUnit) {
        cleanupExecutor.schedule(() -> _cleanupOfflineProjectDir(offlineProjectDir, skipDirectoryInUseCheck), delay, delayUnit);
    }

    private void _cleanupOfflineProjectDir(File offlineProjectDir, boolean skipDirectoryInUseCheck) {
        // Only an explicit FALSE from the checker allows deletion. TRUE or null (unknown)
        // reschedules the check 2 minutes later, and this repeats until the checker answers FALSE.
        // With no checker set, isDirectoryInUse returns false and the directory is deleted.
        if (!skipDirectoryInUseCheck && !Boolean.FALSE.equals(isDirectoryInUse(offlineProjectDir))) {
            log.log(Log.DEBUG, "Offline project directory %s may still be in use; will try to delete again in %s minutes", offlineProjectDir, MINUTES_TO_DELAY_DELETE_ATTEMPT);
            cleanupOfflineProjectDir(offlineProjectDir, false, MINUTES_TO_DELAY_DELETE_ATTEMPT, TimeUnit.MINUTES);
        } else {
            cleanupOfflineProjectDirUnconditionally(offlineProjectDir);
        }
    }

    private void cleanupOfflineProjectDirUnconditionally(File offlineProjectDir) {
        if (offlineProjectDir.exists()) {
            log.log(Log.DEBUG, "Deleting offline project directory %s...", offlineProjectDir);
            TGXUtils.deleteFiles(log, new File[]{offlineProjectDir});
            log.log(Log.DEBUG, "Finished deleting offline project directory %s", offlineProjectDir);
        }
    }

    private Boolean isDirectoryInUse(File offlineProjectDir) {
        // The field is read once because the setter may change it from another thread between the
        // null check and the call.
        final OfflineProjectDirUsageChecker offlineProjectDirUsageChecker = this.offlineProjectDirUsageChecker;
        if (offlineProjectDirUsageChecker == null) {
            return false;
        }
        return offlineProjectDirUsageChecker.isProjectDirectoryInUse(offlineProjectDir);
    }

    /**
     * @param time A time value in UTC milliseconds.
     * @return an HTTP date string, suitable for use in HTTP headers.
     */
    private String toHttpDate(long time) {
        final Date timeObj = new Date(time);
        // SimpleDateFormat is not thread-safe, so creating and using it both happen under the
        // lock.
        synchronized (httpDateFormatLock) {
            if (httpDateFormat == null) {
                // Locale.US keeps day and month names in English. For example, 0 formats as "Thu,
                // 01 Jan 1970 00:00:00 GMT".
                httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                httpDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            }
            return httpDateFormat.format(timeObj);
        }
    }

    private void unzipToDir(ZipInputStream zipStream, File outputDir, URL projectZipUrl) throws IOException {
        final File canonicalOutputDir = TGXUtils.getCanonicalFile(outputDir);
        ZipEntry zipEntry;

        // extract archive to project directory
        while ((zipEntry = zipStream.getNextEntry()) != null) {
            final String filename = zipEntry.getName();
            // Each entry name is canonicalized against the canonical project directory. An entry
            // that resolves outside it, for example through ".." segments, is skipped rather than
            // written.
            final File file = TGXUtils.getCanonicalFile(new File(canonicalOutputDir, filename));
            if (!TGXUtils.canonicalDirIsCanonicalFileParent(canonicalOutputDir, file)) {
                log.log(Log.WARN, "Zip %s entry %s is outside zip root directory -- skipping!", projectZipUrl, filename);
                continue;
            }

            if (zipEntry.isDirectory()) {
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        throw new StorageWriteException(file, new IOException("Could not create directory " + file));
                    }
                }
            } else {
                // Archives may omit directory entries, so parents of files are created on demand.
                final File parent = file.getParentFile();
                if (!parent.isDirectory()) {
                    if (!parent.mkdirs()) {
                        throw new StorageWriteException(parent, new IOException("Could not create directory " + parent));
                    }
                }

                try (FileOutputStream zipEntryOut = newFileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    while (true) {
                        // -1 marks the end of the current entry, not of the whole archive.
                        final int byteCount = zipStream.read(buffer);
                        if (byteCount == -1) {
                            break;
                        }
                        // Only write failures become StorageWriteException. Read failures from the
                        // network stream stay plain IOExceptions, so the caller can tell a full
                        // disk from a broken connection.
                        try {
                            zipEntryOut.write(buffer, 0, byteCount);
                        } catch (IOException e) {
                            throw new StorageWriteException(file, e);
                        }
                    }
                }

                // keep the modification time stored in the zip entry
                if (!file.setLastModified(zipEntry.getTime())) {
                    log.log(Log.DEBUG, "Attempt to set modification time failed for %s", file);
                }
            }
        }
    }

    private static FileOutputStream newFileOutputStream(File file) throws StorageWriteException {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new StorageWriteException(file, e);
        }
    }

    /**
     * Stream that reports the percentage of the content length read so far.
     */
    private static final class ProgressInputStream extends FilterInputStream {
        private long byteCount;
        private int progress;
        private final ProgressListener progressListener;
        private final long contentLength;

        /**
         * Wraps a stream so that reads are reported to the listener, if there is one and the content length is known.
         * Reports -1 to the listener if the content length is unknown.
         */
        static InputStream getWrappedStream(InputStream inputStream, ProgressListener progressListener, long contentLength) {
            // Without a listener, the stream is returned unchanged.
            if (progressListener != null) {
                // An unknown length (-1) is reported once as -1, and the stream is left unwrapped.
                if (contentLength >= 0L) {
                    progressListener.onProgress(0);
                    return new ProgressInputStream(inputStream, progressListener, contentLength);
                }
                progressListener.onProgress(-1);
            }
            return inputStream;
        }

        private ProgressInputStream(InputStream inputStream, ProgressListener progressListener, long contentLength) {
            super(inputStream);
            this.progressListener = progressListener;
            this.contentLength = contentLength;
        }

        @Override
        public int read() throws IOException {
            final int readByte = super.read();
            if (readByte >= 0) {
                updateProgress(1);
            }
            return readByte;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            final int bytesRead = super.read(buffer);
            // The -1 returned at end of stream is ignored by updateProgress.
            updateProgress(bytesRead);
            return bytesRead;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            final int bytesRead = super.read(buffer, offset, length);
            updateProgress(bytesRead);
            return bytesRead;
        }

        private void updateProgress(int bytesJustRead) {
            if (bytesJustRead <= 0) {
                return;
            }
            byteCount += bytesJustRead;
            // The product is computed in long to avoid overflow. For example, 300,000 of 1,200,000
            // bytes gives 25. The listener is called only when the whole percent changes.
            final int percent = (int) (byteCount * 100L / contentLength);
            if (percent != progress) {
                progress = percent;
                progressListener.onProgress(percent);
            }
        }
    }

    public interface ProgressListener {
        /**
         * Notifies a listener periodically of the progress of a file download.
         *
         * @param percent the percentage of the download completed, an integer from 0 to 100, or -1 if the progress
         *                cannot be determined (for example, if the content length is unknown)
         */
        void onProgress(int percent);
    }

    /**
     * Interface to allow callers to register for notification of the results of a download task.
     */
    public interface DownloadListener {
        /**
         * 0 means no HTTP response applies to the status.
         */
        int NO_RESPONSE_CODE = 0;

        void onStatusChange(DownloadStatus status, Throwable e, int responseCode);
    }

    /**
     * Interface to allow callers to cancel a background task.
     */
    public interface Cancellable {
        /**
         * Cancels a task, if possible.
         *
         * @return `true` if the task was cancelled, or `false` if the task could not be cancelled, or has already
         *         completed normally
         */
        boolean cancel();
    }

    public static final class StorageWriteException extends IOException {
        public final long availableStorageBlocks;
        public final long availableStorageBytes;

        private StorageWriteException(File dir, IOException e) {
            this(dir.getPath(), e);
        }

        private StorageWriteException(String dirPath, IOException e) {
            super(e);
            // Free space is measured when the exception is created, so the message reflects
            // storage at the moment of failure.
            final StatFs stat = new StatFs(TGXUtils.getExistingAncestorPath(dirPath));
            availableStorageBlocks = stat.getAvailableBlocksLong();
            availableStorageBytes = stat.getAvailableBytes();
        }

        @Override
        public String getMessage() {
            return "Storage write failed; available storage blocks=" + availableStorageBlocks + "; available storage bytes=" + availableStorageBytes;
        }
    }

    /**
     * By default a status is finished, not successful, and logged at ERROR. Only SUCCESS and
     * SUCCESS_NOT_MODIFIED succeed.
     */
    public enum DownloadStatus {
        ALREADY_IN_PROGRESS {
            @Override
            int getLogLevel() {
                return Log.DEBUG;
            }
        },

        /**
         * Statuses that are not finished leave the in-progress entries in place.
         */
        DOWNLOAD_QUEUED {
            @Override
            int getLogLevel() {
                return Log.INFO;
            }

            @Override
            boolean isFinished() {
                return false;
            }
        },

        DOWNLOAD_STARTED {
            @Override
            int getLogLevel() {
                return Log.INFO;
            }

            @Override
            boolean isFinished() {
                return false;
            }
        },

        MULTIPLE_EXPERIENCES {
            @Override
            boolean isFinished() {
                return false;
            }

            @Override
            int getLogLevel() {
                return Log.DEBUG;
            }
        },

        /**
         * The experience was downloaded (or recorded from an unchanged local project) successfully.
         */
        SUCCESS {
            @Override
            boolean succeeded() {
                return true;
            }

            @Override
            int getLogLevel() {
                return Log.INFO;
            }
        },

        SUCCESS_NOT_MODIFIED {
            @Override
            boolean succeeded() {
                return true;
            }

            @Override
            int getLogLevel() {
                return Log.INFO;
            }
        },

        DELETED,

        HTTP_ERROR_STATUS,

        INTERRUPTED,

        MALFORMED_URL,

        NOT_AVAILABLE,

        OTHER_EXCEPTION,

        STORAGE_WRITE_EXCEPTION;

        boolean isFinished() {
            return true;
        }

        boolean succeeded() {
            return false;
        }

        int getLogLevel() {
            return Log.ERROR;
        }
    }

    public interface OfflineProjectDirUsageChecker {
        /**
         * Return FALSE only when the directory is certainly unused; null is treated as in use.
         */
        Boolean isProjectDirectoryInUse(File dir);
    }
}
