/*
 * Keeps experience thumbnails in three places: an in-memory ImageCache keyed by thumbnail URL, PNG
 * files in private app directories (only for Bookmark and Download types), and remote URLs that
 * are fetched in the background. Downloads run on one small pool; each downloaded bitmap is handed
 * to the save path, which updates the memory cache at once and queues the disk write on a second
 * pool. Disk writes go to a temp file that is then renamed, and cleanupStorage spares such temp
 * files, so cleanup and saves can overlap. File names come from a SHA-1 of the normalized URL, so
 * load, save and delete all agree on one name per URL.
 */
package com.lorlevik.thingbrowser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Size;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.lorlevik.thingbrowser.fragments.experience.ExperienceThumbnailView;
import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.ImageFormatNotSupportedException;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.sxsl.ImageCache;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;
import com.lorlevik.thingx.cordova.plugin.utils.URLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThumbnailUtils {
    private static final TGXLogger log = new TGXLogger(ThumbnailUtils.class);

    public enum ThumbnailType {
        Gallery, Library, Procedure, Bookmark, Download;

        /**
         * Used only in log messages and in the background failure message.
         */
        public final String lowercaseName = name().toLowerCase();
    }

    /**
     * Read without a lock in getInstance, so volatile is needed for double-checked locking to
     * publish a fully built object.
     */
    private static volatile ThumbnailUtils instance;
    private static final String BOOKMARK_THUMBNAILS_DIRECTORY = "thumbnails";
    private static final String DOWNLOADS_THUMBNAILS_DIRECTORY = "downloadThumbnails";
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, passed to TGXUtils.getBitmap as its byte limit for a
     * download.
     */
    public static final int MAX_THUMBNAIL_BYTES = 2 * 1024 * 1024;
    private static final int MAX_SAVE_THREADS = 2;
    /**
     * Core and max size are both 2 and the queue is unbounded, so at most two saves run at once
     * and the rest wait in order.
     */
    private static final ThreadPoolExecutor saveExecutor =
            new ThreadPoolExecutor(MAX_SAVE_THREADS, MAX_SAVE_THREADS, 1, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    new NamedThreadFactory("ThumbnailSaver"));
    private static final int MAX_DOWNLOAD_THREADS = 2;
    private static final ThreadPoolExecutor downloadExecutor =
            new ThreadPoolExecutor(MAX_DOWNLOAD_THREADS, MAX_DOWNLOAD_THREADS, 1, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    new NamedThreadFactory("BackgroundThumbnailDownloader"));

    static {
        // With the 1-second keep-alive, idle threads of both pools end after one second, so the
        // pools hold no threads when idle.
        downloadExecutor.allowCoreThreadTimeOut(true);
        saveExecutor.allowCoreThreadTimeOut(true);
    }

    private final Context context;
    /**
     * Only the types put here by the constructor have disk storage; every other type gets null
     * from get() and skips all file work.
     */
    private final EnumMap<ThumbnailType, File> localStorageDirs = new EnumMap<>(ThumbnailType.class);

    /**
     * The application context is kept, so the singleton does not hold on to an Activity.
     */
    private ThumbnailUtils(@NonNull final Context context) {
        this.context = context.getApplicationContext();
        localStorageDirs.put(
                ThumbnailType.Bookmark,
                context.getDir(BOOKMARK_THUMBNAILS_DIRECTORY, Context.MODE_PRIVATE));
        localStorageDirs.put(
                ThumbnailType.Download,
                context.getDir(DOWNLOADS_THUMBNAILS_DIRECTORY, Context.MODE_PRIVATE));
    }

    @MainThread
    public boolean hasLocalStorage(@NonNull final ThumbnailType thumbnailType) {
        return localStorageDirs.containsKey(thumbnailType);
    }

    /**
     * Only the context from the first call is used; later contexts are ignored once the instance
     * exists.
     */
    @MainThread
    public static ThumbnailUtils getInstance(@NonNull final Context context) {
        if (instance == null) {
            synchronized (ThumbnailUtils.class) {
                if (instance == null) {
                    instance = new ThumbnailUtils(context);
                }
            }
        }
        return instance;
    }

    @MainThread
    public void addThumbnailToInMemoryCache(@NonNull final String thumbnailUrl, @NonNull final Bitmap thumbnail) {
        ImageCache.getInstance().putBitmap(thumbnailUrl, thumbnail);
    }

    @MainThread
    @Nullable
    public Bitmap getThumbnailFromInMemoryCache(@NonNull final String thumbnailUrl) {
        final Size maximumThumbnailSize = ExperienceThumbnailView.getMaximumThumbnailSize();
        return getThumbnailFromInMemoryCache(
                thumbnailUrl,
                maximumThumbnailSize.getWidth(),
                maximumThumbnailSize.getHeight());
    }

    @Nullable
    private Bitmap getThumbnailFromInMemoryCache(
            @NonNull final String thumbnailUrl,
            final int requiredWidth,
            final int requiredHeight) {
        return ImageCache.getInstance().getBitmap(thumbnailUrl, requiredWidth, requiredHeight);
    }

    /**
     * Only replaces an entry that is already cached and is a different Bitmap object; when nothing
     * is cached for the URL, nothing is added.
     */
    @MainThread
    public void updateThumbnailInMemoryCache(@NonNull final String thumbnailUrl, @NonNull final Bitmap thumbnail) {
        final Bitmap existingThumbnail = getThumbnailFromInMemoryCache(thumbnailUrl, 0, 0);
        if (existingThumbnail != null && thumbnail != existingThumbnail) {
            addThumbnailToInMemoryCache(thumbnailUrl, thumbnail);
        }
    }

    /**
     * Does nothing for types with no directory, so Gallery, Library and Procedure return at once.
     */
    @MainThread
    // Removes all thumbnails that are not required. Currently cleanup is
    //  needed only for bookmarks and downloads.
    public void cleanupStorage(
            @NonNull final ThumbnailType thumbnailType,
            @NonNull final Collection<String> requiredThumbnailUrls) {
        final File thumbnailsDirectory = localStorageDirs.get(thumbnailType);
        if (thumbnailsDirectory == null) {
            return;
        }
        log.log(Log.DEBUG, "Starting cleanupStorage of %s thumbnails...", thumbnailType.lowercaseName);
        // Capacity twice the URL count with load factor 0.5 lets all names fit without a resize,
        // e.g. 10 URLs give 32 buckets and a threshold of 16.
        final Set<String> requiredFilenames = new HashSet<>(requiredThumbnailUrls.size() * 2, 0.5f);
        for (final String thumbnailUrl : requiredThumbnailUrls) {
            requiredFilenames.add(getFilenameFromThumbnailUrl(thumbnailUrl));
        }
        // Deletes every file whose name is not a required name. Temp files whose name begins with
        // a required name are kept, since a save on saveExecutor may still be writing them.
        for (final File filePossiblyToDelete : thumbnailsDirectory.listFiles((parentDirectory, testFilename) -> {
            // A temp name from createTempFile looks like "<hash>.png12345.tmp"; pngEnd marks the
            // end of "<hash>.png". With no ".png", indexOf gives -1 and pngEnd is 3, which the
            // pngEnd > 3 test rejects.
            final int pngEnd = testFilename.indexOf(".png") + 4;
            final boolean requiredFile = requiredFilenames.contains(testFilename)
                    || (testFilename.endsWith(".tmp") && pngEnd > 3
                        && requiredFilenames.contains(testFilename.substring(0, pngEnd)));
            return !requiredFile;
        })) {
            log.log(Log.DEBUG, "Removing stale %s thumbnail file %s", thumbnailType.lowercaseName, filePossiblyToDelete);
            // The result of delete() is not checked; a file that cannot be deleted is simply left
            // in place.
            filePossiblyToDelete.delete();
        }
        log.log(Log.DEBUG, "cleanupStorage of %s thumbnails complete.", thumbnailType.lowercaseName);
    }

    /**
     * The memory cache is updated on the calling thread before the disk write is queued, so a
     * later cache lookup sees the new bitmap even while the write is pending.
     */
    @MainThread
    public void saveThumbnailToLocalStorageAsync(
            @NonNull final String experienceUrl,
            @NonNull final ThumbnailType thumbnailType,
            @NonNull final String thumbnailUrl,
            @NonNull final Bitmap thumbnail,
            final boolean addToMemoryCache) {
        // With addToMemoryCache false, the bitmap replaces only an entry that already exists, as
        // in updateThumbnailInMemoryCache.
        if (addToMemoryCache) {
            addThumbnailToInMemoryCache(thumbnailUrl, thumbnail);
        } else {
            updateThumbnailInMemoryCache(thumbnailUrl, thumbnail);
        }
        // Some local storage locations are not used.
        if (hasLocalStorage(thumbnailType)) {
            saveExecutor.execute(getWrappedTask(
                    "save", experienceUrl, thumbnailType, thumbnailUrl,
                    () -> saveThumbnailToLocalStorage(experienceUrl, thumbnailType, thumbnailUrl, thumbnail)));
        }
    }

    /**
     * Wraps a task so any Throwable is caught, logged and reported through CrashlyticsWrapper
     * instead of escaping into the pool thread; type is "save" or "download" and appears in the
     * message.
     */
    private static Runnable getWrappedTask(
            @NonNull final String type,
            @NonNull final String experienceUrl,
            @NonNull final ThumbnailType thumbnailType,
            @NonNull final String thumbnailUrl,
            @NonNull final Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (final Throwable t) {
                final String msg = String.format(
                        "Background %s of thumbnail %s for %s %s failed",
                        type,
                        thumbnailUrl,
                        thumbnailType.lowercaseName,
                        experienceUrl);
                log.e(msg, t);
                CrashlyticsWrapper.log(msg);
                CrashlyticsWrapper.logException(t);
            }
        };
    }

    private void saveThumbnailToLocalStorage(
            @NonNull final String experienceUrl,
            @NonNull final ThumbnailType thumbnailType,
            @NonNull final String thumbnailUrl,
            @NonNull final Bitmap thumbnail) {
        final File thumbnailsDirectory = localStorageDirs.get(thumbnailType);
        if (thumbnailsDirectory == null) {
            log.log(Log.WARN,
                    "saveThumbnailToLocalStorage called for %s thumbnail %s with no local storage",
                    thumbnailType.lowercaseName, thumbnailUrl);
        }
        final String filename = getFilenameFromThumbnailUrl(thumbnailUrl);
        try {
            log.log(Log.DEBUG, "Saving thumbnail %s for %s %s to %s...", thumbnailUrl, thumbnailType.lowercaseName,
                    experienceUrl, filename);
            // The temp file name starts with the final name, which is what lets cleanupStorage
            // recognise and keep it.
            final File tempFile = File.createTempFile(filename, ".tmp", thumbnailsDirectory);
            try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (IOException e) {
                // The partial temp file is removed before the exception is rethrown to the outer
                // catch, which logs it.
                tempFile.delete();
                throw e;
            }
            // Writing to a temp file first and renaming after means the permanent name never
            // refers to a half-written PNG.
            final File permanentFile = new File(thumbnailsDirectory, filename);
            renameFile(tempFile, permanentFile);
            log.log(Log.DEBUG, "Saved thumbnail %s for %s %s to %s", thumbnailUrl, thumbnailType.lowercaseName,
                    experienceUrl, filename);
        } catch (IOException e) {
            // Save failures are logged here and not rethrown, so getWrappedTask reports only
            // unchecked failures from this path.
            log.log(Log.ERROR, e, "Could not save thumbnail %s for %s %s to %s",
                    thumbnailUrl, thumbnailType.lowercaseName, experienceUrl, filename);
            // The IOException is passed to TGXUtils.interruptThreadIfAppropriate after logging.
            TGXUtils.interruptThreadIfAppropriate(e);
        }
    }

    @MainThread
    public void downloadAndSaveThumbnailAsync(
            @NonNull final String experienceUrl,
            @NonNull final ThumbnailType thumbnailType,
            @NonNull final String thumbnailUrl) {
        // Runs on downloadExecutor, so at most two downloads run at once; the follow-up save is
        // queued separately on saveExecutor.
        downloadExecutor.execute(getWrappedTask(
                "download", experienceUrl, thumbnailType, thumbnailUrl,
                () -> {
                    log.log(Log.DEBUG, "Downloading thumbnail for %s %s from %s...",
                            thumbnailType.lowercaseName, experienceUrl, thumbnailUrl);
                    Bitmap bitmap;
                    final Size thumbnailSize = ExperienceThumbnailView.getMaximumThumbnailSize();
                    try {
                        // The download is limited by MAX_THUMBNAIL_BYTES and by the largest size a
                        // thumbnail view shows.
                        bitmap = TGXUtils.getBitmap(
                                context,
                                thumbnailUrl,
                                MAX_THUMBNAIL_BYTES,
                                thumbnailSize.getWidth(),
                                thumbnailSize.getHeight());
                    } catch (ImageFormatNotSupportedException e) {
                        // An unsupported format is treated like a failed download: bitmap becomes
                        // null and the else branch logs it.
                        log.log(Log.ERROR, "Unable to get Bitmap for thumbnail");
                        bitmap = null;
                    }
                    if (bitmap != null) {
                        log.log(Log.DEBUG, "Downloaded thumbnail for %s %s from %s",
                                thumbnailType.lowercaseName, experienceUrl, thumbnailUrl);
                        // Passing false means the memory cache gets this bitmap only if the URL
                        // already has an entry; the disk write is queued only for types with
                        // storage.
                        saveThumbnailToLocalStorageAsync(experienceUrl, thumbnailType, thumbnailUrl, bitmap, false);
                        updateThumbnailInMemoryCache(thumbnailUrl, bitmap);
                    } else {
                        log.log(Log.DEBUG, "Thumbnail could not be downloaded for %s %s from %s",
                                thumbnailType.lowercaseName, experienceUrl, thumbnailUrl);
                    }
                }));
    }

    /**
     * Returns null when the type has no storage, the file is absent, reading fails, or
     * BitmapFactory cannot decode the file.
     */
    @WorkerThread
    @Nullable
    public Bitmap loadThumbnailFromLocalStorage(
            @NonNull final String experienceUrl,
            @NonNull final ThumbnailType thumbnailType,
            @NonNull final String thumbnailUrl) {
        final File thumbnailsDirectory = localStorageDirs.get(thumbnailType);
        if (thumbnailsDirectory == null) {
            return null;
        }
        Bitmap bitmap = null;
        final String filename = getFilenameFromThumbnailUrl(thumbnailUrl);
        final File thumbnailFile = new File(thumbnailsDirectory, filename);
        if (thumbnailFile.exists()) {
            log.log(Log.DEBUG, "Loading thumbnail %s for %s %s from %s...", thumbnailUrl, thumbnailType.lowercaseName,
                    experienceUrl, filename);
            try (FileInputStream inputStream = new FileInputStream(thumbnailFile);) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                log.log(Log.DEBUG, "Loaded thumbnail %s for %s %s from %s", thumbnailUrl, thumbnailType.lowercaseName,
                        experienceUrl, filename);
            } catch (IOException e) {
                log.log(Log.ERROR, e, "Could not load thumbnail %s for %s %s from %s",
                        thumbnailUrl, thumbnailType.lowercaseName, experienceUrl, filename);
                TGXUtils.interruptThreadIfAppropriate(e);
            }
        } else {
            log.log(Log.WARN, "No file %s found for thumbnail %s for %s %s",
                    filename, thumbnailUrl, thumbnailType.lowercaseName, experienceUrl);
        }
        return bitmap;
    }

    /**
     * Deletes only the file for this URL; a missing file or a type with no storage is a silent
     * no-op, and the memory cache is left unchanged.
     */
    @MainThread
    public void deleteThumbnailFromLocalStorage(
            @NonNull final ThumbnailType thumbnailType,
            @NonNull final String thumbnailUrl) {
        final File thumbnailsDirectory = localStorageDirs.get(thumbnailType);
        if (thumbnailsDirectory == null) {
            return;
        }
        final String filename = getFilenameFromThumbnailUrl(thumbnailUrl);
        final File thumbnailFile = new File(thumbnailsDirectory, filename);
        if (thumbnailFile.exists()) {
            final boolean success = thumbnailFile.delete();
            log.log(Log.DEBUG,
                    success ? "Deleted local storage %s of %s thumbnail %s" :
                            "Could not delete local storage %s of %s thumbnail %s",
                    filename, thumbnailType.lowercaseName, thumbnailUrl);
        }
    }

    /**
     * Used to move a finished temp file onto its permanent name; the source is deleted at the end
     * in every case.
     */
    private static void renameFile(final File fromFile, final File toFile) {
        // Try real rename first.
        if (fromFile.renameTo(toFile)) {
            return;
        }

        log.log(Log.ERROR, "File rename of %s to %s failed!!!", fromFile, toFile);
        // When rename fails, the bytes are copied in 8192-byte chunks instead.
        try (FileInputStream inputStream = new FileInputStream(fromFile)) {
            try (FileOutputStream outputStream = new FileOutputStream(toFile)) {
                final byte buf[] = new byte[8192];
                while (true) {
                    final int bytesRead = inputStream.read(buf);
                    if (bytesRead == -1) {
                        break;
                    }
                    outputStream.write(buf, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            log.log(Log.ERROR, "File copy of %s to %s failed", fromFile, toFile);
            // A partly written destination is removed so no truncated PNG is left under the
            // permanent name.
            toFile.delete();
            TGXUtils.interruptThreadIfAppropriate(e);
        } finally {
            // Runs after both a successful and a failed copy, so the temp file never outlives this
            // call.
            fromFile.delete();
        }
    }

    /**
     * Normalizing before hashing gives URLs that normalize to the same string the same file name,
     * a SHA-1 string plus ".png".
     */
    private static String getFilenameFromThumbnailUrl(final String thumbnailUrl) {
        return TGXUtils.getSha1OfString(URLUtils.normalizeUrl(thumbnailUrl)) + ".png";
    }
}
