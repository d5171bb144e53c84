/*
 * Keeps decoded bitmaps in one shared in-memory cache, keyed by URL string and limited by a byte
 * budget that is set once, when the instance is first created. putBitmap admits only bitmaps whose
 * allocation is under 4 MiB. getBitmap reports a hit only when the cached image is at least half
 * the requested width and height. onTrimMemory maps the platform's memory-pressure level to a
 * clear-all or a partial trim. Entries are evicted least-recently-used, and each entry is weighed
 * by its byte count.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

/**
 * Image cache module is used to store recently used SXSL images.
 *
 */

public class ImageCache {

    private static final TGXLogger log = new TGXLogger(ImageCache.class);

    /**
     * Overrides sizeOf, so the LruCache limit is a total of bytes rather than a count of entries.
     */
    private static final class TGXImageCache extends LruCache<String, Bitmap> {

        TGXImageCache(final int maxCacheBytes) {
            super(maxCacheBytes);
            log.log(Log.DEBUG, "TGXImage cache maximum size: %d", maxCacheBytes);
        }

        @Override
        protected int sizeOf(final String key, final Bitmap value) {
            // The size charged here is getByteCount, while putBitmap's admission check uses
            // getAllocationByteCount, which can be larger for a bitmap that was reconfigured
            // smaller than its buffer.
            final int byteCount = value.getByteCount();
            log.log(Log.INFO, "Loading Image of size %d. to TGXImageCache", byteCount);
            return byteCount;
        }

        @Override
        protected void entryRemoved(final boolean evicted, final String key, final Bitmap oldValue, final Bitmap newValue) {
            // evicted is true only when the cache drops an entry for space or during trimToSize or
            // evictAll, so explicit removes and same-key replacements are not logged.
            if (evicted) {
                log.log(Log.DEBUG, "TGXImage cache entry evicted: %s", key);
            }
        }

    }

    /*
    Currently using 25% of the available heap as max cache memory, capped at 256 MB.
     */
    private TGXImageCache bitmapCache;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile ImageCache imageCache;

    /*
    Singleton pattern using DCL with volatile.
     */
    public static ImageCache getInstance() {
        if (imageCache == null) {
            synchronized (ImageCache.class) {
                if (imageCache == null) {
                    imageCache = new ImageCache();
                }
            }
        }
        return imageCache;
    }

    private ImageCache() {
        // Budget is a quarter of the maximum heap, capped at 256 MiB (268435456 bytes): a 512 MiB
        // heap gives 128 MiB, a 2 GiB heap gives the cap; the min keeps the int cast in range.
        final int maxCacheMemory = (int) Math.min(Runtime.getRuntime().maxMemory() / 4, 268435456);
        log.log(Log.INFO, "Initializing Image cache of size %d.", maxCacheMemory);
        this.bitmapCache = new TGXImageCache(maxCacheMemory);
    }

    public void putBitmap(final String url, final Bitmap bitmap) {
        if ((url == null) || (bitmap == null))
            return;
        // Puts serialize on the cache object; get and remove rely only on LruCache's own internal
        // locking.
        synchronized (bitmapCache) {
            // The comparison is strict, so a 1024x1024 ARGB_8888 bitmap (exactly 4 MiB) is
            // rejected and never cached.
            final int maxByteCount = 4 * 1024 * 1024;
            final int bitmapByteCount = bitmap.getAllocationByteCount();
            if (bitmapByteCount < maxByteCount) {
                log.log(Log.DEBUG, "Adding/Updating bitmap in cache for url %s", url);
                bitmapCache.put(url, bitmap);
            } else {
                log.log(Log.DEBUG,
                        "Ignored Adding/Updating bitmap in cache for url %s. Maximum byte count is %d and actual byte count is %d",
                        url,
                        maxByteCount,
                        bitmapByteCount);
            }
        }
    }

    public Bitmap getBitmap(final String url, int requiredWidth, int requiredHeight) {
        final Bitmap res = bitmapCache.get(url);

        log.log(Log.DEBUG, "cache " + (     res == null ? "miss" : "hit" ) + " for url %s", url);
        // A hit smaller than half the required size in either dimension is treated as a miss but
        // left in the cache. For example, a 1080x1920 request needs width at least 540 and height
        // at least 960.
        if (res != null && (res.getWidth() * 2 < requiredWidth || res.getHeight() * 2 < requiredHeight)) {
            log.log(Log.INFO, "Cached image size is in not in range of expected size or is found null");
            return null;
        }

        return res;
    }

    public void removeBitmap(final String url) {
        log.log(Log.DEBUG, "removing bitmap from cache for key: %s", url);
        bitmapCache.remove(url);
    }

    public void onTrimMemory(final int level) {
        // TRIM_MEMORY_MODERATE and higher levels, including COMPLETE, drop every entry.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            log.d("Clearing TGXImage cache due to low memory");
            bitmapCache.evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            final int maxSize = bitmapCache.maxSize();
            final int currSize = bitmapCache.size();
            int newSize;
            String szAction;
            if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                newSize = currSize / 2;
                szAction = "TRIM_MEMORY_BACKGROUND";
            } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                newSize = Math.min(currSize, maxSize / 3);
                szAction = "TRIM_MEMORY_UI_HIDDEN";
            } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                newSize = Math.min(currSize / 2, maxSize / 3);
                szAction = "TRIM_MEMORY_RUNNING_CRITICAL";
            } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                newSize = Math.max(currSize / 2, maxSize / 3);
                szAction = "TRIM_MEMORY_RUNNING_LOW";
            } else {
                newSize = Math.max((currSize * 2) / 3, maxSize / 2);
                szAction = "TRIM_MEMORY_RUNNING_MODERATE";
            }
            // Trimming only happens when it would shrink the cache. trimToSize leaves maxSize
            // unchanged, so the cache can fill back up to its full budget later.
            if (newSize < currSize) {
                log.log(Log.DEBUG, "Trimming Sxsl image cache memory; level: %d [%s], currSize: %d, newSize: %d, maxSize: %d", level, szAction, currSize, newSize, maxSize);
                bitmapCache.trimToSize(newSize);
            } else {
                log.log(Log.DEBUG, "Received trim memory event %d [%s], but decided not to trim Sxsl image cache; currSize: %d, maxSize: %d", level, szAction, currSize, maxSize);
            }
        }
    }


}
