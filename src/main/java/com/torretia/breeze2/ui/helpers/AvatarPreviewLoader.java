/*
 * Loads avatar image files away from the UI thread as downscaled, EXIF-rotated bitmaps, keyed by
 * an avatar key plus one of three preview sizes. A lazily created singleton keeps an LruCache of
 * finished entries and a map of entries still loading; both are guarded by locking on the cache
 * object. Requests for a key and size that is already loading join that entry's callback list
 * instead of starting another decode. Decoding runs on one background thread, and results or
 * failures are posted to callbacks through a main-looper handler, while clearing or trimming
 * memory only empties the finished cache.
 */
package com.torretia.breeze2.ui.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.torretia.breeze2.ecapi.decor.AvatarRegistry;
import com.torretia.breeze2.service.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This avatar preview loading class handles downscaling as well as rotation based upon EXIF data
 */
public class AvatarPreviewLoader {
    /**
     * Bound to the main looper by get(), so onLoaded and onFailure from background jobs arrive on
     * the main thread.
     */
    private Handler handler = null;
    private static AvatarPreviewLoader singleton;
    /**
     * A single thread, so decodes run one at a time in the order they were submitted.
     */
    private final Executor loaderThread = Executors.newSingleThreadExecutor();
    /**
     * Capacity and entry sizes are both counted in kilobytes, as sizeOf below returns.
     */
    private final LruCache<Key, CacheEntry> cache;
    /**
     * Holds entries whose decode is queued or running; an entry moves from here into the cache
     * only when its bitmap is set.
     */
    private final HashMap<Key, CacheEntry> inProgress;

    private static final String IMAGE_JPEG = "image/jpeg";

    /**
     * Upper bound in kilobytes: 8*1024 kB is 8 MB.
     */
    static final int MAX_CACHE_SIZE = 8*1024; //8mbytes worst case
    private AvatarPreviewLoader(final Handler handler) {
        int memClass = (int)(Runtime.getRuntime().maxMemory() / 1024);
        // One thirty-second of the heap limit in kB; for example a 256 MB limit gives 262144 / 32
        // = 8192 kB, which equals the cap, while 128 MB gives 4096 kB.
        memClass = memClass / 32;
        if (memClass > MAX_CACHE_SIZE)
            memClass = MAX_CACHE_SIZE;
        log(3, "Creating RAM image cache of size " + memClass + "kB");
        cache = new LruCache<Key, CacheEntry>(memClass) {
            @Override
            protected int sizeOf(Key key, CacheEntry imageDownloaderCacheEntry) {
                // Adds 1 so every entry costs at least 1 kB; a 75x75 bitmap at 4 bytes per pixel
                // is 22500 bytes, giving 21 + 1 = 22.
                return (imageDownloaderCacheEntry.bitmap.getByteCount() / 1024) + 1;
            }
        };
        inProgress = new HashMap<>();
        this.handler = handler;
    }

    /**
     * Returns the existing instance or creates one whose handler posts to the main thread; later
     * calls reuse it and its cache.
     */
    public static AvatarPreviewLoader get() {
        if (singleton != null)
            return singleton;
        final AvatarPreviewLoader avatarPreviewLoader = new AvatarPreviewLoader(new Handler(Looper.getMainLooper()));
        singleton = avatarPreviewLoader;
        return avatarPreviewLoader;
    }

    public static void clearCache() {
        final AvatarPreviewLoader imageLoader = singleton;
        if (imageLoader == null)
            return;
        imageLoader.innerClearCache();
    }

    private void innerClearCache() {
        cache.evictAll();
    }

    /**
     * The level is not examined, so any trim request evicts every finished bitmap.
     */
    public static void onTrimMemory(final int level) {
        final AvatarPreviewLoader imageLoader = singleton;
        if (imageLoader == null)
            return;
        imageLoader.innerClearCache();
    }


    /**
     * onQueued is called on the requesting thread; onLoaded and onFailure come from the
     * main-thread handler, except for a cache hit or an empty path, which are reported straight
     * back on the requesting thread.
     */
    public interface Callback {
        void onQueued(String key, String path, AvatarPreviewSize previewSize);

        void onFailure(String key, String path, AvatarPreviewSize previewSize);

        void onLoaded(Bitmap bitmap, String key, String path, AvatarPreviewSize previewSize);
    }

    /**
     * maxPixels bounds the longer side of the decoded image and drives the power-of-two sample
     * size in loadDownscale.
     */
    public enum AvatarPreviewSize {
        LARGE (300),
        MEDIUM (150),
        SMALL(75)
        ;

        AvatarPreviewSize(int max) {
            this.maxPixels = max;
        }

        final int maxPixels;
    }

    /**
     * Equality uses the key string and the size, so one avatar at two sizes is cached twice; the
     * file path is not part of the key.
     */
    class Key {
        Key(final String key, final AvatarPreviewSize previewSize) {
            this.key = key;
            this.previewSize = previewSize;
        }

        String key;
        AvatarPreviewSize previewSize;

        @Override
        public String toString() {
            return key + ":" + previewSize;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final Key key1 = (Key) o;
            return Objects.equals(key, key1.key) && previewSize == key1.previewSize;
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, previewSize);
        }
    }

    /**
     * Shared by the cache and the in-progress map; callbacks lists everyone waiting for this
     * entry's current decode.
     */
    class CacheEntry {
        private CacheEntry(final String path, final AvatarPreviewLoader.Callback callback) {
            this.path = path;
            callbacks = new LinkedList<>();
            callbacks.add(callback);
        }

        /**
         * Has a side effect: when the path differs it stores the new one before returning true, so
         * the caller must then reload.
         */
        public boolean needUpdate(final String path) {
            if (!path.equals(this.path)) {
                this.path = path;
                return true;
            }
            return false;
        }

        String path;
        Bitmap bitmap;
        LinkedList<AvatarPreviewLoader.Callback> callbacks;
    }

    public void loadAvatarOffThread(final AvatarPreviewSize previewSize, final String key, String path, final Callback callback) {
        log(3, "Loading " + key + ":" + Logger.redact(path) + ":" + previewSize);

        // An empty path fails at once on the caller's thread without touching the cache or
        // starting a job.
        if (path.isEmpty()) {
            callback.onFailure(key, path, previewSize);
            return;
        }

        final Key cacheKey = new Key(key, previewSize);

        Bitmap returnBitmap = null;

        final CacheEntry cacheRunning;
        synchronized (cache) {
            log(3, "Checking cache for " + cacheKey);
            CacheEntry cacheEntry = cache.get(cacheKey);
            if (cacheEntry != null) {
                // The cached bitmap came from another file, so the entry leaves the cache and
                // becomes in progress again to be decoded from the new path.
                if (cacheEntry.needUpdate(path)) {
                    log(3, "Updating cached image " + cacheKey);
                    cache.remove(cacheKey);
                    inProgress.put(cacheKey, cacheEntry);
                    cacheRunning = cacheEntry;
                    cacheEntry.callbacks.add(callback);
                    callback.onQueued(key, path, previewSize);
                } else {
                    cacheRunning = null;
                    // Same path as cached: the existing bitmap is reused and no job is started.
                    returnBitmap = cacheEntry.bitmap;
                }
            } else {
                // Another job already owns this key; the callback is added at most once (by
                // equals) and no second decode is submitted.
                if (inProgress.containsKey(cacheKey)) {
                    final List<Callback> callbacks = inProgress.get(cacheKey).callbacks;
                    if (callbacks.contains(callback)) {
                        log(3, "Already in progress for this callback: " + cacheKey);
                        return;
                    }
                    log(3, "Already in progress, adding to queue: " + cacheKey);
                    callbacks.add(callback);
                    callback.onQueued(key, path, previewSize);
                    return;
                }
                log(3, "Running cached request for " + cacheKey);
                // First request for this key and size: the entry starts with this caller's
                // callback.
                cacheEntry = new CacheEntry(path, callback);
                inProgress.put(cacheKey, cacheEntry);
                cacheRunning = cacheEntry;
            }
        }
        if (returnBitmap != null) {
            // found cached entry
            log(3, "Setting image bitmap to " + returnBitmap + " on " + callback + " (cached) for " + Logger.redact(path));
            // Cache hits are delivered synchronously, before this method returns.
            callback.onLoaded(returnBitmap, key, path, previewSize);
            return;
        }
        callback.onQueued(key, path, previewSize);
        loaderThread.execute(new Runnable() {
            @Override
            public void run() {
                boolean finishedLoading;
                do {
                    final String p;
                    synchronized (cache) {
                        // The path is read under the lock because needUpdate on another thread can
                        // replace it.
                        p = cacheRunning.path;
                        // Nothing is decoded once the entry is no longer marked in progress.
                        if (!inProgress.containsKey(cacheKey)) {
                            log(2, "Job already completed for " + cacheKey);
                            return;
                        }

                        finishedLoading = true;
                    }
                    log(3, "Loading key=\"" + cacheKey + "\" path=\"" + Logger.redact(p) + " size=" + previewSize + "...");
                    final Bitmap bitmap;

                    try {
                        bitmap = loadDownscale(p, previewSize);
                        log(3, "Loaded downscaled image for " + cacheKey + " : " + bitmap.getWidth() + "x" + bitmap.getHeight() + " from " + Logger.redact(p));
                    } catch (final Exception e) {
                        log(3, "Load failed: " + e);
                        final Callback[] callbacks;
                        synchronized (cache) {
                            inProgress.remove(cacheKey);
                            // Callbacks are copied to an array so the main-thread loop does not
                            // iterate a list other threads can still modify.
                            callbacks = cacheRunning.callbacks.toArray(new Callback[cacheRunning.callbacks.size()]);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The registry is told about the missing or undecodable file
                                // before the waiting callbacks hear of the failure.
                                AvatarRegistry.getInstance().onFileNotFound(key, p);
                                for (final Callback callback : callbacks) {
                                    callback.onFailure(key, p, previewSize);
                                }
                            }
                        });
                        return;
                    }
                    final Callback[] callbacks;
                    synchronized (cache) {
                        if (!inProgress.containsKey(cacheKey)) {
                            log(2, "Deleted from in progress list while running");
                            return;
                        }
                        // Consistency checks: the in-progress entry must still be this job's and
                        // nothing may be cached under the key; otherwise the loader thread throws.
                        if (inProgress.get(cacheKey) != cacheRunning) {
                            throw new IllegalStateException("Job in progress changed for " + cacheKey + ": " + inProgress.get(cacheKey) + " new " + cacheRunning);
                        }
                        if (cache.get(cacheKey) != null) {
                            throw new IllegalStateException();
                        }
                        // Publishes the result: bitmap attached, entry moved from in-progress to
                        // cache, and its callback list emptied so later requests start a new list.
                        cacheRunning.bitmap = bitmap;
                        inProgress.remove(cacheKey);
                        cache.put(cacheKey, cacheRunning);
                        callbacks = cacheRunning.callbacks.toArray(new Callback[cacheRunning.callbacks.size()]);
                        cacheRunning.callbacks.clear();
                        log(3, "Loaded to cache for " + cacheKey + " : " + Logger.redact(p) + " : " + previewSize + " (" + callbacks.length + " callbacks)");
                        if (!(cacheRunning.path.isEmpty()) && p.isEmpty()) {
                            log(3, "Need to load again from " + Logger.redact(cacheRunning.path));
                            finishedLoading = false;
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (final Callback callback : callbacks) {
                                // Every waiting callback gets the same Bitmap instance together
                                // with the path that was actually decoded.
                                callback.onLoaded(bitmap, key, p, previewSize);
                            }
                        }
                    });
                } while (!finishedLoading);
            }

            // Reads the EXIF orientation, decodes only the bounds, picks a power-of-two sample
            // size, decodes, then rotates if needed.
            Bitmap loadDownscale(final String path, final AvatarPreviewSize previewSize) throws IOException {
                final int orientation = EXIFUtil.getOrientation(path, IMAGE_JPEG);
                final Matrix m = EXIFUtil.getMatrix(orientation);
                final BitmapFactory.Options optionsGetSize = new BitmapFactory.Options();
                optionsGetSize.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path,optionsGetSize);
                log(3, "Actual size of image is " + optionsGetSize.outWidth + "x" + optionsGetSize.outHeight);

                int currentMaxPixels = Math.max(optionsGetSize.outHeight, optionsGetSize.outWidth);
                int k = 1;
                // Halves the longer side until it fits; for a 4000x3000 photo at SMALL (75) the
                // side goes 4000, 2000, 1000, 500, 250, 125, 62, so k is 64 and the decode is
                // about 62x47.
                while (currentMaxPixels > previewSize.maxPixels) {
                    currentMaxPixels = currentMaxPixels/2;
                    k = k * 2;
                }

                // The same Options object is reused, so the bounds-only flag must be turned off
                // before the real decode.
                final BitmapFactory.Options options = optionsGetSize;
                options.inJustDecodeBounds = false;
                options.inSampleSize = k;

                Bitmap bmp = BitmapFactory.decodeFile(path, options);
                // A null decode becomes an IOException, which the job reports through onFailure.
                if (bmp == null) {
                    throw new IOException("Unable to decode " + Logger.redact(path));
                }
                log(3, "Bitmap dimensions: " + bmp.getWidth() + " x " + bmp.getHeight());
                // Only when EXIFUtil returns a matrix is a rotated copy made; the unrotated bitmap
                // is recycled to free its pixels.
                if (m != null) {
                    //Rotate bmp if required as a part of loading
                    final Bitmap rotated = Bitmap.createBitmap(bmp, 0,0, bmp.getWidth(), bmp.getHeight(), m, true);
                    bmp.recycle();
                    bmp = rotated;
                    log(3, "Rotated bitmap dimensions: " + bmp.getWidth() + " x " + bmp.getHeight());
                }
                return bmp;
            }

            Bitmap load(String path) throws IOException {
                final Bitmap bmp = BitmapFactory.decodeFile(path);
                if (bmp == null) {
                    throw new IOException("Unable to load preview from " + Logger.redact(path));
                }
                return bmp;
            }
        });
    }

    /**
     * Passes the priority through and uses the class name as the log tag.
     */
    private static void log(final int prio, final String str) {
        Logger.get().log(prio, AvatarPreviewLoader.class.getName(), str);
    }

    private static void log(final String str, final Exception e) {
        Logger.get().log(AvatarPreviewLoader.class.getName(), str, e);
    }

}
