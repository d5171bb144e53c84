/*
 * Receives WebView downloads and external-URL requests, and routes each URI one of two ways:
 * straight to an Android activity through an intent, or, when no acceptable handler exists or the
 * content type calls for it, into a background download to a Documents sub-directory followed by
 * an intent for the saved file. sendUriIntent is the hub: it guesses a MIME type, asks
 * hasAcceptableActivities, tries simplySendUriIntent, and otherwise hands the URI to
 * _doSpecialUriHandling, usually on a static single-thread executor shared by all instances.
 * Downloads land in a temp file that is then renamed under targetFilesLock, the same lock the
 * two-day stale-file cleanup holds. The worker thread checks for interruption between steps, so a
 * newer request can cancel an older one.
 */
package com.lorlevik.thingx.cordova.plugin.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;
import com.lorlevik.thingx.cordova.plugin.utils.SingleFileMediaScanner;
import com.lorlevik.vuforiaview.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginManager;

/**
 * Registered as a WebView DownloadListener; the package-private methods are the other entry points
 * for URL loads and cancellation.
 */
public final class WebViewDownloadHandler implements DownloadListener {
    private static final TGXLogger log = new TGXLogger(WebViewDownloadHandler.class);

    /**
     * Files whose last-modified time is older than this (two days, 172,800,000 ms) are deleted by
     * removeStaleFiles.
     */
    private static final long STALE_FILE_THRESHOLD_MILLIS = TimeUnit.DAYS.toMillis(2);
    private static final NamedThreadFactory downloadThreadFactory = new NamedThreadFactory("ExternalUrlDownloader");
    /**
     * Guards every read and replacement of the static downloadExecutor, so that shutdown and
     * re-creation from different threads cannot interleave.
     */
    private static final Object downloadExecutorLock = new Object();
    /**
     * Held both by stale-file deletion and by the exists/rename step, so a freshly claimed file
     * name cannot be deleted as stale while it is being claimed.
     */
    private static final Object targetFilesLock = new Object();

    private final Activity activity;
    /**
     * Null when the host activity is not a TGXCordovaPluginActivity; plugin URL checks and
     * progress bars are then skipped.
     */
    private final TGXCordovaPluginActivity pluginActivity;
    /**
     * Resolved lazily by ensureTargetDir and stays null if the directory cannot be obtained or
     * created, in which case downloads fail with a toast.
     */
    private File targetDir;

    /**
     * Static, so every handler instance shares one download worker; recreated by
     * initializeDownloadExecutor after shutdownDownloadExecutor sets it to null.
     */
    private static ThreadPoolExecutor downloadExecutor;

    public WebViewDownloadHandler(Activity activity) {
        this.activity = activity;
        this.pluginActivity = activity instanceof TGXCordovaPluginActivity ? (TGXCordovaPluginActivity)activity : null;
        // Cleanup runs only when the download directory exists, because removeStaleFiles lists
        // targetDir without a null check.
        ensureTargetDir();
        if (targetDir != null) {
            initializeDownloadExecutor();
            // Runs the cleanup off the UI thread; it occupies the same single worker that later
            // downloads use.
            downloadExecutor.execute(this::removeStaleFiles);
        }
    }

    /**
     * Builds Documents/<app_name>/<download_directory_name> once; later calls return immediately
     * after success, but keep retrying while targetDir is still null.
     */
    private void ensureTargetDir() {
        if (targetDir == null) {
            @SuppressWarnings("deprecation")
            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (documentsDir == null) {
                log.e("Could not obtain external documents directory!");
            } else {
                File extraDir = new File(documentsDir, TGXUtils.getString(activity, R.string.app_name));
                File downloadDir = new File(extraDir, TGXUtils.getString(activity, R.string.download_directory_name));
                // mkdirs returns false if the directory already exists, so the second exists()
                // accepts a directory created by someone else between the first check and mkdirs.
                if (downloadDir.exists() || downloadDir.mkdirs() || downloadDir.exists()) {
                    targetDir = downloadDir;
                } else {
                    log.e("Could not create target sub-directory");
                }
            }
        }
    }

    private void removeStaleFiles() {
        synchronized (targetFilesLock) {
            log.d("removeStaleFiles: starting...");
            // Example: with now at 1,000,000,000,000 ms, any file last modified before
            // 999,827,200,000 ms is stale.
            long threshold = System.currentTimeMillis() - STALE_FILE_THRESHOLD_MILLIS;
            File[] staleFiles = targetDir.listFiles(file -> {
                long lastModified = file.lastModified();
                // A lastModified of 0 means the time is unknown or the file could not be read, so
                // such files are kept rather than treated as ancient.
                return lastModified > 0L && lastModified < threshold;
            });

            // listFiles returns null on an I/O error or if targetDir is not a directory; there is
            // then nothing to delete.
            if (staleFiles == null) {
                return;
            }

            for (File staleFile : staleFiles) {
                if (staleFile.delete()) {
                    log.log(Log.INFO, "Deleted stale file %s", staleFile);
                } else {
                    log.log(Log.INFO, "Failed to delete stale file %s", staleFile);
                }
            }

            log.d("removeStaleFiles: complete");
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        log.log(Log.DEBUG, "onDownloadStart(%s, %s, %s, %s, %s)", url, userAgent, contentDisposition, mimeType, contentLength);
        // Empty strings from the WebView become null so later code treats them as absent;
        // normalizeMimeType lowercases and drops parameters, e.g. "Application/PDF; q=1" becomes
        // "application/pdf".
        sendViewUriIntent(url, Intent.normalizeMimeType(replaceEmptyStringWithNull(mimeType)), replaceEmptyStringWithNull(contentDisposition));
    }

    private static String replaceEmptyStringWithNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Decide whether it's appropriate for TGX to handle a request to load the given URL.
     *
     * Returns {@code true} if the given URL should be opened externally (which may involve handling by TGX).
     */
    boolean openExternallyWithSpecialHandling(String url) {
        log.log(Log.DEBUG, "openExternallyWithSpecialHandling called for %s", url);
        // Without a plugin activity there is no PluginManager to ask, so every URL is treated as
        // external.
        if (pluginActivity != null) {
            PluginManager pluginManager = pluginActivity.getAppView().getPluginManager();
            // shouldOpenExternalUrl returns a Boolean that may be null; only an explicit TRUE lets
            // the URL leave the WebView.
            if (!Boolean.TRUE.equals(pluginManager.shouldOpenExternalUrl(url))) {
                log.log(Log.DEBUG, "%s is not to be opened externally", url);
                return false;
            }
        }

        log.log(Log.DEBUG, "%s is to be opened externally", url);
        // Passing null for type and disposition lets sendUriIntent guess the type from the
        // extension and, if needed, fetch headers.
        sendViewUriIntent(url, null, null);
        return true;
    }

    private void sendViewUriIntent(String uri, String mimeType, String contentDisposition) {
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is set because the receiving activity may belong to another application.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendUriIntent(viewIntent, uri, mimeType, contentDisposition, null, true);
    }

    /**
     * Tries a direct intent first and falls back to special handling (HEAD request, download,
     * intent for the local file) either on the download worker or on the calling thread, depending
     * on async.
     */
    public void sendUriIntent(Intent uriIntent, String uri, String mimeType, String contentDisposition, String title, boolean async) {
        Uri urlAsUri = Uri.parse(uri);
        boolean hasNonJavaURLProtocol = hasNonJavaURLProtocol(urlAsUri);
        // A URI that java.net.URL cannot parse is sent as-is, without a MIME guess, an eligibility
        // check or any special-handling fallback.
        if (!hasNonJavaURLProtocol && mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtensionFromUri(urlAsUri));
        }
        if (hasNonJavaURLProtocol || hasAcceptableActivities(uriIntent, urlAsUri, mimeType)) {
            // For such URIs the method returns even if the send failed, because the download path
            // needs a URL that java.net.URL can open.
            if (simplySendUriIntent(uriIntent, urlAsUri, mimeType, title, hasNonJavaURLProtocol) || hasNonJavaURLProtocol) {
                return;
            }
        }

        log.log(Log.DEBUG, "%s requires special handling", urlAsUri);
        if (async) {
            doSpecialUriHandlingAsync(uriIntent, urlAsUri, mimeType, contentDisposition, title);
        } else {
            _doSpecialUriHandling(uriIntent, urlAsUri, mimeType, contentDisposition, title);
        }
    }

    /**
     * Returns true whenever java.net.URL rejects the string, for example one with no scheme or a
     * scheme java.net.URL does not handle.
     */
    public static boolean hasNonJavaURLProtocol(Uri uri) {
        try {
            new URL(uri.toString());
            return false;
        } catch (MalformedURLException e) {
            return true;
        }
    }

    /**
     * MimeTypeMap.getFileExtensionFromUrl yields an empty string for names it does not accept, so
     * the path-based extraction serves as a fallback.
     */
    public static String getFileExtensionFromUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            extension = getFileExtensionFromUri(Uri.parse(url));
        }
        return extension;
    }

    public static String getFileExtensionFromUri(Uri uri) {
        String urlString = uri.getPath();
        if (urlString == null) {
            return "";
        }
        String extension = "";
        // Takes the text after the last dot anywhere in the path: "/docs/report.pdf" gives "pdf",
        // and "/docs/report" gives "".
        int extensionIdx = urlString.lastIndexOf('.');
        if (extensionIdx >= 0) {
            extension = urlString.substring(extensionIdx + 1);
        }
        return extension;
    }

    /**
     * Requires three checks to pass: the URI/type is not on the reject list, at least one activity
     * resolves the intent, and the resolved set is not rejected by the device-specific rule.
     */
    private boolean hasAcceptableActivities(Intent intent, Uri uri, String mimeType) {
        if (shouldRejectUriIntent(uri, mimeType)) {
            log.log(Log.DEBUG, "Rejecting intent for %s (%s)", uri, mimeType);
            return false;
        }

        List<ResolveInfo> eligibleActivities = getEligibleActivites(intent, uri, mimeType);
        if (eligibleActivities.isEmpty()) {
            log.log(Log.DEBUG, "%s (%s) has no eligible intent handlers", uri, mimeType);
            return false;
        }

        if (shouldRejectUriIntent(uri, mimeType, eligibleActivities)) {
            log.log(Log.DEBUG, "Rejecting intent for %s (%s) with eligible handlers: %s", uri, mimeType, eligibleActivities);
            return false;
        }

        log.log(Log.DEBUG, "%s (%s) has acceptable intent handlers (%s)", uri, mimeType, eligibleActivities);
        return true;
    }

    private boolean shouldRejectUriIntent(Uri uri, String mimeType) {
        // content URIs are never rejected; file URIs are rejected only for PDFs under asset or raw
        // paths; any other scheme, e.g. https, is rejected for PDFs so that they are downloaded
        // first.
        switch (uri.getScheme()) {
            case "content":
                break;
            case "file":
                String path = uri.getPath();
                if ((path.startsWith("/android_asset/") || path.startsWith("/android_res/raw/") || path.startsWith("/raw/")) && isPdf(mimeType)) {
                    return true;
                }
                break;
            default:
                if (alwaysDownloadContentType(mimeType)) {
                    return true;
                }
                break;
        }
        return false;
    }

    private static boolean isPdf(String mimeType) {
        return "application/pdf".equals(mimeType);
    }

    private static boolean alwaysDownloadContentType(String contentType) {
        return isPdf(contentType);
    }

    private List<ResolveInfo> getEligibleActivites(Intent intent, Uri uri, String mimeType) {
        // Works on a clone so the caller's intent is not given data, type or flags just to query
        // eligibility.
        Intent intentClone = (Intent)intent.clone();
        setIntentUriAndType(intentClone, uri, mimeType);
        intentClone.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Flags 0 means every matching activity is returned, not just the default-category ones.
        return activity.getPackageManager().queryIntentActivities(intentClone, 0);
    }

    /**
     * SEND intents carry the URI as EXTRA_STREAM with setType; VIEW and any other non-null action
     * use setDataAndType; an intent with no action is left unchanged.
     */
    private static void setIntentUriAndType(Intent intent, Uri uri, String mimeType) {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case Intent.ACTION_SEND:
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType(mimeType);
                    break;
                case Intent.ACTION_VIEW:
                default:
                    intent.setDataAndType(uri, mimeType);
                    break;
            }
        }
    }

    private boolean shouldRejectUriIntent(Uri uri, String mimeType, List<ResolveInfo> eligibleActivities) {
        // All three must hold: isOnRealWearDevice(), a file URI outside the download directory,
        // and a resolved activity whose package starts with the prefix checked below.
        return TGXUtils.isOnRealWearDevice() && isPrivateFileUri(uri) && targetActivityMayBeRealWearViewer(eligibleActivities);
    }

    private boolean isPrivateFileUri(Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            return false;
        }
        ensureTargetDir();
        // Non-file URIs are never private; a file URI counts as private when the download
        // directory is unavailable or its path does not start with that directory.
        return targetDir == null || !uri.getPath().startsWith(getDirPath(targetDir));
    }

    private static String getDirPath(File dir) {
        String dirPath = dir.getPath();
        if (!dirPath.endsWith("/")) {
            // The trailing slash stops a sibling such as ".../Downloads2/a.pdf" from matching the
            // directory ".../Downloads".
            dirPath += '/';
        }
        return dirPath;
    }

    private static boolean targetActivityMayBeRealWearViewer(Collection<ResolveInfo> intentInfos) {
        for (ResolveInfo intentInfo : intentInfos) {
            if (intentInfo.activityInfo.packageName.startsWith("com.realwear.")) {
                return true;
            }
        }
        return false;
    }

    private void doSpecialUriHandlingAsync(Intent intent, Uri uri, String mimeType, String contentDisposition, String title) {
        synchronized (downloadExecutorLock) {
            // Only a single special-handling task runs at a time; a running one is interrupted first.
            shutdownDownloadExecutor();
            initializeDownloadExecutor();

            // The task is queued on the fresh single worker; doSpecialUriHandling wraps it with
            // the progress bar and the error logging.
            downloadExecutor.execute(() -> doSpecialUriHandling(intent, uri, mimeType, contentDisposition, title));
        }
    }

    /**
     * Interrupt the download in progress, if any.
     *
     * Does nothing if there is no download in progress.
     */
    void interruptDownloadInProgress() {
        shutdownDownloadExecutor();
    }

    /**
     * An idle executor is left alone; only one with an active task is shut down, which interrupts
     * the task, drops any queued one and forces the next call to create a new executor.
     */
    private void shutdownDownloadExecutor() {
        synchronized (downloadExecutorLock) {
            if (downloadExecutor != null && downloadExecutor.getActiveCount() > 0) {
                downloadExecutor.shutdownNow();
                downloadExecutor = null;
            }
        }
    }

    private void initializeDownloadExecutor() {
        synchronized (downloadExecutorLock) {
            if (downloadExecutor == null) {
                // One thread, one queue slot, and a one-second keep-alive that, with core-thread
                // timeout allowed, lets the worker thread exit when idle.
                downloadExecutor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), downloadThreadFactory);
                downloadExecutor.allowCoreThreadTimeOut(true);
            }
        }
    }

    private void doSpecialUriHandling(Intent intent, Uri location, String mimeType, String contentDisposition, String title) {
        log.log(Log.DEBUG, "Special handling of %s started", location);
        String progressBarTitle = "Special handling of external URI " + location;
        if (pluginActivity != null) {
            // The same title string is used to complete the task in the finally block, pairing the
            // start and end of the progress bar.
            pluginActivity.startProgressBarTask(progressBarTitle, TGXCordovaPluginActivity.ProgressBarStyle.HORIZONTAL_INDETERMINATE_FOR_WEBVIEW);
        }
        try {
            _doSpecialUriHandling(intent, location, mimeType, contentDisposition, title);
        } catch (Throwable t) {
            String dmsg = "Unexpected exception while handling " + location;
            log.e(dmsg, t);
            CrashlyticsWrapper.log(dmsg);
            CrashlyticsWrapper.logException(t);
        } finally {
            if (pluginActivity != null) {
                pluginActivity.completeProgressBarTask(progressBarTitle);
            }
            log.log(Log.DEBUG, Thread.currentThread().isInterrupted() ? "Special handling of %s was interrupted" : "Special handling of %s complete", location);
        }
    }

    /**
     * Steps: fill in a missing type or disposition from response headers, retry a direct intent if
     * the type changed, otherwise download to a temp file, rename it into the download directory
     * and send an intent for the local file.
     */
    private void _doSpecialUriHandling(Intent intent, Uri uri, String mimeType, String contentDisposition, String title) {
        String contentType = mimeType;
        if (mimeType == null || contentDisposition == null) {
            String[] headers = getContentTypeAndContentDisposition(uri.toString());
            // getContentTypeAndContentDisposition can interrupt the thread when its I/O is
            // interrupted; a cancelled request stops here without toasts.
            if (Thread.currentThread().isInterrupted()) return;
            if (headers != null) {
                // A header value takes precedence over the caller's; a null array, or a non-2xx
                // HTTP answer that yields two nulls, leaves both values unchanged.
                contentType = returnFirstNonNull(Intent.normalizeMimeType(headers[0]), mimeType);
                contentDisposition = returnFirstNonNull(headers[1], contentDisposition);
            }
        }

        boolean sent = false;
        // A direct intent is retried only when the headers gave a new type, since the original
        // type was already tried in sendUriIntent.
        if (!Objects.equals(contentType, mimeType) && hasAcceptableActivities(intent, uri, contentType)) {
            sent = simplySendUriIntent(intent, uri, contentType, title, false);
        }
        if (!sent) {
            ensureTargetDir();
            // A local copy keeps using the directory checked here for the rest of the method.
            File targetDir = this.targetDir;
            if (targetDir == null) {
                showDownloadFailureToastIfNotInterrupted();
                return;
            }

            File targetFile = getTargetFile(targetDir, uri, contentDisposition, contentType);
            Uri targetUri = Uri.parse(targetFile.toURI().toString());

            // Checked against the future local file URI before downloading, so nothing is fetched
            // when no activity could open the result.
            if (!hasAcceptableActivities(intent, targetUri, contentType)) {
                showNoEligibleActivitiesToast();
                return;
            }

            File tempFile;
            try {
                // The temp file sits in the target directory, so the later renameTo stays within
                // one file system; the "--" prefix suffix keeps it tied to the target name.
                tempFile = File.createTempFile(targetFile.getName() + "--", ".tmp", targetFile.getParentFile());
            } catch (IOException e) {
                log.log(Log.WARN, e, "Could not create temp file for %s (%s)", uri, contentType);
                TGXUtils.interruptThreadIfAppropriate(e);
                showDownloadFailureToastIfNotInterrupted();
                return;
            }

            // On failure a partial temp file may exist; deleteOnExit is the fallback when deletion
            // does not succeed.
            boolean compFailure = !TGXUtils.downloadToFile(activity, uri.toString(), tempFile);
            if (compFailure) {
                if (tempFile.exists()) {
                    if (!tempFile.delete()) {
                        log.log(Log.WARN, "Failed to delete temporary file %s", tempFile);
                        tempFile.deleteOnExit();
                    }
                }
                showDownloadFailureToastIfNotInterrupted();
                return;
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            targetFile = renameTempFileAsAppropriate(tempFile, targetFile);
            if (targetFile == null) {
                showDownloadFailureToastIfNotInterrupted();
                return;
            }
            log.log(Log.DEBUG, "Temporary file %s resolved to %s", tempFile, targetFile);

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            // Passing true shows a toast if the final intent cannot be sent, since there is no
            // further fallback.
            simplySendUriIntent(intent, Uri.parse(targetFile.toURI().toString()), contentType, title, true);
        }
    }

    /**
     * Suppressed when interrupted, because a cancelled download is not a failure to report.
     */
    private void showDownloadFailureToastIfNotInterrupted() {
        if (!Thread.currentThread().isInterrupted()) {
            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () ->
                    Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show());
        }
    }

    private static String[] getContentTypeAndContentDisposition(String urlString) {
        try {
            URL url = new URL(urlString);
            // HEAD fetches only the headers; non-HTTP connections skip the method change and are
            // read directly.
            URLConnection conn = TGXUtils.openConnection(url, c -> {
                if (c instanceof HttpURLConnection) {
                    ((HttpURLConnection)c).setRequestMethod("HEAD");
                }
                TGXUtils.adjustURLConnection(c, false);
            });
            // Integer division checks for a 2xx status: 404/100 is 4, so a 404 yields two null
            // headers, while 206/100 is 2 and keeps the headers.
            return conn instanceof HttpURLConnection && ((HttpURLConnection)conn).getResponseCode() / 100 != 2
                    ? new String[2]
                    : new String[]{ conn.getHeaderField("Content-Type"), conn.getHeaderField("Content-Disposition") };
        } catch (IOException e) {
            log.e("Failed to get content type of " + urlString, e);
            TGXUtils.interruptThreadIfAppropriate(e);
            // Null signals an I/O failure; the caller treats it like missing headers.
            return null;
        }
    }

    /**
     * Returns the first non-null argument in order, or null if all are null or none are given.
     */
    private static String returnFirstNonNull(String... strings) {
        for (String string : strings) {
            if (string != null) return string;
        }
        return null;
    }

    private boolean simplySendUriIntent(Intent intent, Uri uri, String mimeType, String title, boolean showToastOnFailure) {
        log.log(Log.DEBUG, "simplySendUriIntent called with %s (%s)", uri, mimeType);
        // Initialized to the original intent so the catch block can log an action even if clone
        // throws.
        Intent uriIntent = intent;
        try {
            uriIntent = (Intent)intent.clone();
            uriIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // A file URI may be swapped for a content URI; if the swap produces a different URI,
            // eligibility is checked again because handlers can differ by scheme.
            if (shouldUseContentUriInstead(uriIntent, uri, mimeType)) {
                Uri contentUri = getContentUri(uri);
                if (contentUri != null && !Objects.equals(contentUri, uri)) {
                    if (!hasAcceptableActivities(uriIntent, contentUri, mimeType)) {
                        if (showToastOnFailure) {
                            showNoEligibleActivitiesToast();
                        }
                        return false;
                    }
                    uri = contentUri;
                }
            }

            setIntentUriAndType(uriIntent, uri, mimeType);
            log.log(Log.DEBUG, "starting activity with %s (%s)", uri, mimeType);
            if (title != null) {
                // With a title the user always picks from a chooser instead of the system default
                // handler.
                uriIntent = Intent.createChooser(uriIntent, title);
            }
            activity.startActivity(uriIntent);
            return true;
        } catch (RuntimeException e) {
            log.log(Log.ERROR, e, "Failed to send intent %s for %s (%s)", uriIntent.getAction(), uri, mimeType);
            if (showToastOnFailure) {
                showNoEligibleActivitiesToast();
            }
            return false;
        }
    }

    private boolean shouldUseContentUriInstead(Intent intent, Uri file, String mimeType) {
        if (!"file".equals(file.getScheme())) {
            return false;
        }

        // A file URI is kept only on devices where isOnRealWearDevice() holds, below API 24, for a
        // file inside the download directory; from API 24 on file URIs are always converted.
        if (!TGXUtils.isOnRealWearDevice() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || isPrivateFileUri(file)) {
            return true;
        }

        List<ResolveInfo> eligibleActivities = getEligibleActivites(intent, file, mimeType);
        // In that remaining case, conversion happens only when no resolved activity's package has
        // the prefix tested by targetActivityMayBeRealWearViewer.
        return !targetActivityMayBeRealWearViewer(eligibleActivities);
    }

    private Uri getContentUri(Uri file) {
        return getContentUri(activity, file);
    }

    public static Uri getContentUri(Context context, Uri file) {
        switch (file.getScheme()) {
            case "file":
                String path = file.getPath();
                // Asset paths keep their path and become content URIs under the asset provider
                // authority.
                if (path.startsWith("/android_asset/")) {
                    return file.buildUpon()
                            .scheme("content")
                            .authority("com.lorlevik.vuforiaview.provider.asset")
                            .build();
                }
                try {
                    // FileProvider throws IllegalArgumentException when the path lies outside its
                    // configured roots; that becomes null, which simplySendUriIntent treats as
                    // keeping the file URI.
                    return FileProvider.getUriForFile(context, "com.lorlevik.vuforiaview.provider.file", new File(path));
                } catch (IllegalArgumentException e) {
                    log.e("File provider failed to get content URI for " + path, e);
                    return null;
                }
            case "content":
                return file;
            default:
                // Other schemes have no content equivalent, so null is returned.
                return null;
        }
    }

    private File getTargetFile(File targetDir, Uri file, String contentDisposition, String mimeType) {
        String fileName = getFilenameFromContentDisposition(contentDisposition);
        if (fileName == null || fileName.isEmpty()) {
            fileName = file.getPath();
        }
        // Only the last path segment is kept: "/files/a/report.pdf" becomes "report.pdf"; a null
        // path or one ending in "/" becomes empty and then the default name.
        fileName = fileName != null ? fileName.substring(fileName.lastIndexOf('/') + 1) : "";
        if (fileName.isEmpty()) {
            fileName = TGXUtils.getString(activity, R.string.default_downloaded_document_name);
        }

        String extension = "";
        int dotIdx = fileName.lastIndexOf('.');
        if (dotIdx >= 0) {
            extension = fileName.substring(dotIdx + 1);
        }
        String mimeTypeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String extFromMimeType = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
        // The MIME type's extension is appended when the current extension maps to a different
        // type: "download" with application/pdf becomes "download.pdf", while "report.pdf" stays
        // unchanged.
        if (extFromMimeType != null && !mimeType.equals(mimeTypeFromExt)) {
            fileName += "." + extFromMimeType;
        }

        return new File(targetDir, fileName);
    }

    /**
     * Matches only the quoted form, e.g. 'attachment; filename="a b.pdf"' gives "a b.pdf"; an
     * unquoted filename or the filename* form does not match.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("\\s*filename\\s*=\\s*\"([^\"]+)\"");

    private static String getFilenameFromContentDisposition(String contentDisposition) {
        if (contentDisposition != null && !contentDisposition.isEmpty()) {
            Matcher matcher = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private void showNoEligibleActivitiesToast() {
        TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () ->
                Toast.makeText(activity, R.string.no_activity_for_uri_intent, Toast.LENGTH_SHORT).show());
    }

    /**
     * Moves the downloaded temp file into place. The first attempt uses the target name; each
     * later attempt numbers it (a.pdf, a-1.pdf, a-2.pdf, ...). Returns null if a rename fails or
     * the thread is interrupted.
     */
    private File renameTempFileAsAppropriate(File tempFile, File targetFile) {
        String baseName = targetFile.getName();
        int extensionIdx = baseName.lastIndexOf('.');
        // The extension keeps its dot, so "a.pdf" splits into "a" and ".pdf", and a name without a
        // dot gets no extension.
        String extension = extensionIdx >= 0 ? baseName.substring(extensionIdx) : "";
        if (extensionIdx >= 0) {
            baseName = baseName.substring(0, extensionIdx);
        }

        // Each pass after the first builds the next numbered candidate in the same directory,
        // advancing attempts before using it.
        for (int attempts = 0; ; targetFile = new File(targetFile.getParentFile(), baseName + '-' + (++attempts) + extension)) {
            // Checking for and claiming the target name must not race with the stale file cleanup
            synchronized (targetFilesLock) {
                if (!targetFile.exists()) {
                    if (tempFile.renameTo(targetFile)) {
                        log.log(Log.DEBUG, "Renamed temp file %s to %s", tempFile, targetFile);
                        // Touching the file restarts its two-day lifetime, so a reused or old
                        // download is not cleaned up right away.
                        if (!targetFile.setLastModified(System.currentTimeMillis())) {
                            log.log(Log.DEBUG, "Failed to touch %s", targetFile);
                        }
                        // Registers the new file with the media scanner so other applications can
                        // see it.
                        new SingleFileMediaScanner(activity, targetFile.getAbsolutePath());
                        return targetFile;
                    } else {
                        log.log(Log.WARN, "Failed to rename %s to %s", tempFile, targetFile);
                        return null;
                    }
                }
            }
            // An existing file with identical bytes is reused instead of creating a numbered copy;
            // a comparison error (null) counts as different and moves to the next name.
            Boolean compComplete = contentsAreEqual(tempFile, targetFile);
            if (Boolean.TRUE.equals(compComplete)) {
                log.log(Log.DEBUG, "Temp file %s is identical to %s, so using the latter and deleting the former", tempFile, targetFile);
                if (!tempFile.delete()) {
                    log.log(Log.WARN, "Failed to delete temporary file %s", tempFile);
                }
                return targetFile;
            }
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
        }
    }

    /**
     * Three results: false for different lengths or bytes, true for identical contents, null when
     * reading fails or the loop is interrupted.
     */
    private static Boolean contentsAreEqual(File f1, File f2) {
        // The length check first means equal files reach end of stream together, so the loop ends
        // only when both reads return -1.
        if (f2.length() != f1.length()) {
            return false;
        }
        try (FileInputStream in1 = new FileInputStream(f1);
             BufferedInputStream bin1 = new BufferedInputStream(in1);
             FileInputStream in2 = new FileInputStream(f2);
             BufferedInputStream bin2 = new BufferedInputStream(in2)) {
            final int interruptCheckInterval = 8192;
            int loopsSinceInterruptCheck = 0;
            int byte1;
            do {
                byte1 = bin1.read();
                int byte2 = bin2.read();
                // Check for interruption periodically rather than on every byte
                if (++loopsSinceInterruptCheck == interruptCheckInterval) {
                    // Thread.interrupted() clears the interrupt flag before the exception is
                    // thrown; the catch passes the exception to
                    // TGXUtils.interruptThreadIfAppropriate.
                    if (Thread.interrupted()) {
                        throw new InterruptedIOException("File comparison loop interrupted");
                    }
                    loopsSinceInterruptCheck = 0;
                }
                if (byte1 != byte2) {
                    return false;
                }
            } while (byte1 != -1);
            return true;
        } catch (IOException e) {
            log.log(Log.ERROR, e, "Failed to compare files %s and %s", f1, f2);
            TGXUtils.interruptThreadIfAppropriate(e);
        }
        return null;
    }
}
