/*
 * Decodes image attachments into preview bitmaps on a background thread and hands them to callers
 * through callbacks posted to a Handler. Each request first gets a power-of-two sample factor from
 * the dimensions the cloud reports. It then either loads the mid-resolution preview file unchanged
 * or decodes the full file with sampling, centre cropping and rotation from its orientation.
 * Cached requests are keyed by conversation, message and width and share an LRU cache sized in kB
 * and an in-progress map, both guarded by the cache's monitor, so repeat callers join a running
 * job or get the stored bitmap at once. A lighter path loads a sampled bitmap with no caching or
 * cropping.
 */
package com.torretia.breeze2.ui.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.torretia.breeze2.service.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImagePreviewLoader {
    /**
     * Which kind of bitmap an entry holds: jobs here only ever store CBREEZE_PREVIEW (preview file
     * loaded as is) or UI_PREVIEW (full file sampled, cropped and rotated); NONE is used only as a
     * local default and GREY is not assigned here.
     */
    public static enum AttachmentPreviewImageState {
        NONE, GREY, CBREEZE_PREVIEW, UI_PREVIEW};

    // Cap cache size at 16MB
    static final int MAX_CACHE_SIZE = 16384;

    // we run just a single thread, but still use the executor interface so that we can queue jobs
    private final Executor loaderThread = Executors.newSingleThreadExecutor();

    /**
     * Holds finished entries. Its monitor also guards inProgress and the path fields of entries,
     * so every check-and-move between the two maps happens inside one synchronized block.
     */
    private final LruCache<Key, CacheEntry> cache;

    // Entries in progress
    private final HashMap<Key, CacheEntry> inProgress;

    /**
     * Thread on which loader jobs deliver onLoaded and onFailure.
     */
    private Handler handler = null;

    /**
     * Example: a 128MB heap gives 131072 kB / 16 = 8192 kB, while a 512MB heap gives 32768, which
     * is capped to 16384.
     */
    private ImagePreviewLoader(Handler handler) {
        // Compute the cache size to be a fixed 1/16th of the available memory
        int cacheSize = (int)((Runtime.getRuntime().maxMemory() / 1024) / 16);
        if (cacheSize > MAX_CACHE_SIZE) {
            cacheSize = MAX_CACHE_SIZE;
        }
        log(Log.DEBUG, "Creating RAM image cache of size " + cacheSize + "kB");
        cache = new LruCache<Key, CacheEntry>(cacheSize) {
            @Override
            protected int sizeOf(Key key, CacheEntry image) {
                // Sizes are in kB. The +1 makes even a tiny bitmap count, e.g. a 100x100 ARGB_8888
                // bitmap of 40000 bytes counts as 39 + 1 = 40.
                return (image.bitmap.getByteCount() / 1024) + 1;
            }
        };
        inProgress = new HashMap<Key, CacheEntry>();
        this.handler = handler;
    }

    private static ImagePreviewLoader singleton = null;
    /**
     * Only the first call creates the instance, so its handler is kept and handlers passed on
     * later calls are ignored.
     */
    public static ImagePreviewLoader get(Handler handler) {
        if (singleton == null) {
            singleton = new ImagePreviewLoader(handler);
        }
        return singleton;
    }

    /**
     * Does nothing before the loader exists. Only finished entries are evicted; jobs still in
     * inProgress keep running and will still put their result into the cache.
     */
    public static void clearCache() {
        if (singleton == null) {
            return;
        }

        singleton.innerClearCache();
    }

    private void innerClearCache() {
        cache.evictAll();
    }

    /**
     * The trim level is not examined: any level drops every cached bitmap.
     */
    public static void onTrimMemory(int level) {
        if (singleton == null) {
            return;
        }

        singleton.innerClearCache();
    }

    /**
     * Cache key, so the same message at a different maxWidth is a separate entry. equals and
     * hashCode both call methods on convId, so it must be non-null.
     */
    class Key {
        String convId;
        long msgId;
        int maxWidth;

        Key(String convId, long msgId, int maxWidth) {
            this.convId = convId;
            this.msgId = msgId;
            this.maxWidth = maxWidth;
        }

        public String toString() {
            return convId + ":" + msgId + ":" + maxWidth;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            if (!convId.equals(key.convId)) return false;
            if (msgId != key.msgId) return false;
            if (maxWidth != key.maxWidth) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = convId.hashCode();
            // Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same mixing
            // Long.hashCode uses.
            result = 31 * result + (int) (msgId ^ (msgId >>> 32));
            result = 31 * result + maxWidth;
            return result;
        }
    }

    /**
     * One request's state, shared by the cache and inProgress maps: the paths to load from, the
     * result once loaded and the callbacks waiting for it. An entry moves from inProgress to the
     * cache when its job succeeds, and back when needUpdate asks for a reload.
     */
    class CacheEntry {
        // Currently loaded details
        String previewPath;
        String path;
        AttachmentPreviewImageState loadedState;
        Bitmap bitmap;
        final String mimeType;

        /**
         * Callbacks waiting on the running job. A cached load clears them once delivered, so a
         * reload notifies only callers added after that.
         */
        LinkedList<Callback> callbacks;

        /**
         * loadedState and bitmap stay null until a job stores a result.
         */
        private CacheEntry(String previewPath, String path, String mimeType, Callback cb) {
            this.previewPath = previewPath;
            this.path = path;
            callbacks = new LinkedList<Callback>();
            this.mimeType = mimeType;
            callbacks.add(cb);
        }

        // Some wrappers may modify the path after a preview load, in which case we need to do it again
        // in order to resize to the UI
        public boolean needUpdate(String path, String previewPath) {
            // Called only on entries taken from the cache, so loadedState is already set. Returns
            // true when the new paths call for a fresh load, and stores the new path first so the
            // next job reads it.
            switch (loadedState) {
                case CBREEZE_PREVIEW: {
                    // A JPEG loaded from its preview reloads only if the preview path changed. A
                    // non-JPEG preview was loaded because path was empty, so any non-empty path
                    // now triggers a load of the full file.
                    if (hasCBreezeMidResPreview(mimeType)) {
                        if (!previewPath.equals(this.previewPath)) {
                            this.previewPath = previewPath;
                            return true;
                        }
                        return false;
                    } else {
                        if (!path.isEmpty()) {
                            // Unlikely to happen but should handle just in case
                            this.path = path;
                            return true;
                        }

                        return false;
                    }
                }
                case UI_PREVIEW:
                    return false;	// already loaded, no need to change
                default:
                    this.path = path;
                    this.previewPath = path;
                    return !path.isEmpty() || !previewPath.isEmpty();
            }
        }

        /**
         * Reports the file the current bitmap came from, matching the choice the job made when it
         * set loadedState, or an empty string before any load.
         */
        public String getLoadedPath() {
            switch (loadedState) {
                case CBREEZE_PREVIEW:
                    return previewPath;
                case UI_PREVIEW:
                    return path;
                default:
                    return "";
            }
        }
    };

    /**
     * loadAttachmentOffThread calls onQueued directly on the caller's thread. onLoaded and
     * onFailure arrive through the handler when a job ends, but a cache hit or an early rejection
     * also calls them directly on the caller's thread.
     */
    public interface Callback {
        public void onLoaded(Bitmap image, AttachmentPreviewImageState imageType, String previewPath, String path, int maxWidth);

        public void onQueued(int width, int height, String path, int maxWidth);	// will be called on caller's thread

        public void onFailure(String previewPath, String path, int maxWidth);
    };

    /**
     * Used by loadImageOffThreadMinimal; both methods run on the handler passed with each request.
     */
    public interface MinimalCallback {
        public void onLoaded(Bitmap image, String path);
        public void onFailure(String path);
    }

    /**
     * Lower-case MIME types, matched by isSupportedImageType after any parameters are stripped.
     */
    private static final HashSet<String> supportedMimeTypes = new HashSet<String>();
    private static final String IMAGE_JPEG = "image/jpeg";

    static {
        // Android apparently only supports these 7 image types
        // - we could possibly avoid running this code by having a list of likely extensions and renaming the file
        supportedMimeTypes.add("image/bmp");
        supportedMimeTypes.add("image/gif");
        supportedMimeTypes.add("image/x-ico");
        supportedMimeTypes.add(IMAGE_JPEG);
        supportedMimeTypes.add("image/png");
        supportedMimeTypes.add("image/webp");
        supportedMimeTypes.add("image/vnd.wap.wbmp");
    }

    /**
     * Tracks the sample factor and the bitmap size it should yield. The cropped sizes stay at the
     * cloud-reported dimensions and are what getCropRectangle crops to.
     */
    private class ScalingDimensions {
        int scaleFactor;			// what scale factor to use for first call to sampling
        int croppedWidth;			// what cloud says, i.e. what to crop to
        int croppedHeight;
        int previewBitmapWidth;		// what we expect the bitmap with scaleFactor to be, assuming it exists
        int previewBitmapHeight;

        public ScalingDimensions(int origWidth, int origHeight) {
            croppedWidth = origWidth;
            previewBitmapWidth = origWidth;
            croppedHeight = origHeight;
            previewBitmapHeight = origHeight;
            scaleFactor = 1;
        }

        public void halve() {
            // Halves rounding up, e.g. 1001 becomes 500 + 1 = 501, so odd sizes are not
            // under-estimated; the scale factor stays a power of two.
            previewBitmapWidth = previewBitmapWidth / 2 + (previewBitmapWidth & 0x1);
            previewBitmapHeight = previewBitmapHeight / 2 + (previewBitmapHeight & 0x1);
            scaleFactor *= 2;
        }

        /**
         * True while either side exceeds the limit, so the longer side decides the factor.
         */
        public boolean tooBig(int previewMaxPixels) {
            return previewBitmapWidth > previewMaxPixels
                    || previewBitmapHeight > previewMaxPixels;
        }

        /**
         * Compares the file's real size with the cloud's size, swapped back to file orientation
         * when the image will be rotated, and centres a crop of the cloud's size. Example: cloud
         * 3000x2000, swapped, with a 2100x3000 file gives a 2000x3000 target, left = (2100 - 2000)
         * / 2 = 50, right 2050, top 0, bottom 3000. Returns null when the sizes match and throws
         * when the file is smaller on either side.
         */
        public Rect getCropRectangle(boolean swapDimensions, int origWidth, int origHeight) {
            log(Log.DEBUG, "Orig size " + origWidth + "x" + origHeight + " swapped=" + swapDimensions + " cropped " + croppedWidth + "x" + croppedHeight);

            int origCroppedWidth = swapDimensions ? croppedHeight : croppedWidth;
            int origCroppedHeight = swapDimensions ? croppedWidth : croppedHeight;

            if (origWidth == origCroppedWidth && origHeight == origCroppedHeight) {
                return null;	// no cropping needed
            }

            if (origWidth < origCroppedWidth || origHeight < origCroppedHeight) {
                throw new IllegalArgumentException("Original " + origWidth + "x" + origHeight + " but cloud says cropped " + croppedWidth + "x" + croppedHeight + " rotated dimensions " + origCroppedWidth + "x" + origCroppedHeight + " swapped=" + swapDimensions);
            }

            Rect cropRect = new Rect();
            if (origWidth == origCroppedWidth) {
                cropRect.left = 0;
                cropRect.right = origWidth;
            } else {
                cropRect.left = (origWidth - origCroppedWidth) / 2;
                cropRect.right = cropRect.left + origCroppedWidth;
            }
            if (origHeight == origCroppedHeight) {
                cropRect.top = 0;
                cropRect.bottom = origHeight;
            } else {
                cropRect.top = (origHeight - origCroppedHeight) / 2;
                cropRect.bottom = cropRect.top + origCroppedHeight;
            }
            log(Log.DEBUG, "Crop rectangle: " + cropRect);
            return cropRect;
        }
    }

    // Based on the dimensions provided by the cloud, and the maximum size we would like for UI preview, compute an appropriate downscaling factor
    private ScalingDimensions getDisplayDimensionsScaling(int origWidth, int origHeight, int previewMaxPixels, boolean noCrop) {
        log(Log.DEBUG, "getDisplayDimensionsScaling(" + origWidth + "," + origHeight + "," + previewMaxPixels);
        ScalingDimensions ret = new ScalingDimensions(origWidth, origHeight);
        // Non-positive dimensions mean the cloud gave no image size; the caller treats null as not
        // an image.
        if (origWidth <= 0 || origHeight <= 0) {
            return null;		// probably not an image, assume this by default
        } else {
            // Example: 3000x2000 with a limit of 800 halves to 1500x1000 (factor 2), then to
            // 750x500 (factor 4), and stops there.
            while (ret.tooBig(previewMaxPixels)) {
                ret.halve();
            }
            log(Log.DEBUG, "Dimensions: orig " + ret.croppedWidth + "x" + ret.croppedHeight + " cropped " + ret.croppedWidth + "x" + ret.croppedHeight + " display " + ret.previewBitmapWidth + "x" + ret.previewBitmapHeight + " scale factor " + ret.scaleFactor);
            return ret;
        }
    }

    /**
     * Rejects requests with no size, then requests with neither path. Unless noCache is set, it
     * then serves from the cache, joins a running job or registers a new in-progress entry;
     * otherwise it queues a job that loads the file and, on success, moves the entry into the
     * cache. With caching, convId must be non-empty and msgId positive; noCache skips both maps
     * and does not check the ids.
     */
    public void loadAttachmentOffThread(final int origWidth, final int origHeight, final int previewMaxPixels, final boolean noCrop, String previewPath, String path, final String mimeType, final Callback cb, final boolean noCache, final String convId, final long msgId) {
        log(Log.DEBUG, "Loading " + convId + ":" + msgId + " path=" + Logger.redactHash(path) + " preview=" + Logger.redactHash(previewPath) + " type " + mimeType);

        final ScalingDimensions displayDimensions = getDisplayDimensionsScaling(origWidth, origHeight, previewMaxPixels, noCrop);
        if (displayDimensions == null) {
            log(Log.DEBUG, "Not an image, ignoring...");
            cb.onFailure(path, previewPath, previewMaxPixels);
            return;
        }
        final int sampleSize = displayDimensions.scaleFactor;

        // With no file to read yet, the caller still gets the expected size for a placeholder
        // before the failure.
        if (path.isEmpty() && previewPath.isEmpty()) {
            cb.onQueued(displayDimensions.previewBitmapWidth, displayDimensions.previewBitmapHeight, path, previewMaxPixels);
            cb.onFailure(path, previewPath, previewMaxPixels);
            return;
        }

        // Check for in-progress / cached by conversation and message ID and preferred width
        // We need to convert to bitmap then call from the UI thread to avoid running out of memory
        Bitmap bitmap = null;
        CacheEntry entry;
        final Key key = new Key(convId, msgId, previewMaxPixels);
        if (!noCache) {
            if (convId.isEmpty() || msgId <= 0) {
                throw new IllegalArgumentException("Conversation ID and message ID needed for caching");
            }
            bitmap = null;
            AttachmentPreviewImageState imageType = AttachmentPreviewImageState.NONE;
            // The lookup and the registration in inProgress happen under one lock, so two callers
            // for the same key cannot both start a job.
            synchronized (cache) {
                log(Log.DEBUG, "Checking cache for " + key);
                entry = cache.get(key);
                if (entry != null) {
                    // A cached entry whose paths changed is taken out of the cache and reloaded as
                    // an in-progress job.
                    if (entry.needUpdate(path, previewPath)) {
                        log(Log.DEBUG, "Updating cached image " + key);
                        // This requires reloading, need to move from the cache to the in-progress list
                        cache.remove(key);
                        inProgress.put(key, entry);
                        entry.callbacks.add(cb);
                        // Fall through to the loading code
                        cb.onQueued(displayDimensions.previewBitmapWidth, displayDimensions.previewBitmapHeight, path, previewMaxPixels);
                    } else {
                        bitmap = entry.bitmap;
                        imageType = entry.loadedState;
                    }
                } else if (inProgress.containsKey(key)) {
                    CacheEntry existing = inProgress.get(key);
                    List<Callback> callbacks = existing.callbacks;
                    // A callback that asks twice gets no second onQueued and stays listed once, so
                    // it is notified once.
                    if (callbacks.contains(cb)) {
                        log(Log.DEBUG, "Already in progress for this callback: " + key);
                        return;
                    }
                    log(Log.DEBUG, "Already in progress, adding to queue: " + key);
                    callbacks.add(cb);
                    cb.onQueued(displayDimensions.previewBitmapWidth, displayDimensions.previewBitmapHeight, path, previewMaxPixels);
                    return;
                } else {
                    log(Log.DEBUG, "Running cached request for " + key);
                    entry = new CacheEntry(previewPath, path, mimeType, cb);
                    inProgress.put(key, entry);
                }
            }

            // A cache hit is delivered synchronously on the caller's thread, without onQueued.
            if (bitmap != null) {
                log(Log.DEBUG, "Setting image bitmap to " + bitmap + " on " + cb + " (cached) for " + Logger.redactHash(path));
                cb.onLoaded(bitmap, imageType, previewPath, path, previewMaxPixels);
                return;
            }
        } else {
            // An uncached request gets a private entry that no other caller can join.
            entry = new CacheEntry(previewPath, path, mimeType, cb);
        }

        // Load the image for real in the background
        // May be called again if we find it to be wrong in the process
        cb.onQueued(displayDimensions.previewBitmapWidth, displayDimensions.previewBitmapHeight, path, previewMaxPixels);
        // The job reads its paths from this entry, not from the arguments, so a needUpdate from a
        // later call can change what it loads.
        final CacheEntry cacheRunning = entry;
        // The executor has one thread, so jobs run one at a time in submission order.
        loaderThread.execute(new Runnable() {
            @Override
            public void run() {
                boolean loadAgain;
                do {
                    final String p;
                    final String pp;
                    // Paths are read under the lock because needUpdate may rewrite them from
                    // another thread. The job stops if the key is no longer in progress, which
                    // means a job for it has already succeeded or failed.
                    synchronized (cache) {
                        p = cacheRunning.path;
                        pp = cacheRunning.previewPath;
                        if (!noCache && !inProgress.containsKey(key)) {
                            log(Log.VERBOSE, "Job already completed for " + key);
                            return;
                        }
                    }

                    final Bitmap bitmap;
                    final AttachmentPreviewImageState loadedState;
                    log(Log.DEBUG, "Loading path=\"" + Logger.redactHash(p) + "\" preview=\"" + Logger.redactHash(pp) + "\"...");
                    try {
                        // The preview file is used for JPEGs or when no full path exists yet.
                        // noCrop forces the full-file path with sampling, cropping and rotation
                        // instead.
                        if ((hasCBreezeMidResPreview(mimeType) || p.isEmpty()) && !noCrop) {
                            // cBreeze provided mid-resolution preview - load that
                            bitmap = load(pp);
                            log(Log.DEBUG, "Loaded image for " + key + " : " + bitmap.getWidth() + "x" + bitmap.getHeight() + " from " + Logger.redactHash(pp));
                            loadedState = AttachmentPreviewImageState.CBREEZE_PREVIEW;
                        } else {
                            // client will likely provide high-resolution preview - load that but do scaling
                            bitmap = loadDownscale(p);
                            log(Log.DEBUG, "Loaded downscaled image for " + key + " : " + bitmap.getWidth() + "x" + bitmap.getHeight() + " from " + Logger.redactHash(p));
                            loadedState = AttachmentPreviewImageState.UI_PREVIEW;
                        }
                    } catch(Exception e) {
                        log(Log.DEBUG, "Load failed: " + e);
                        final Callback[] callbacks;
                        if (!noCache) {
                            synchronized (cache) {
                                inProgress.remove(key);
                                callbacks = cacheRunning.callbacks.toArray(new Callback[cacheRunning.callbacks.size()]);
                            }
                        } else {
                            callbacks = cacheRunning.callbacks.toArray(new Callback[cacheRunning.callbacks.size()]);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Callback c : callbacks) {
                                    c.onFailure(pp, p, previewMaxPixels);
                                }
                            }
                        });
                        return;
                    }

                    // Check the current image has not been updated in the background, and add to the cache
                    loadAgain = false;
                    final Callback[] callbacks;
                    if (!noCache) {
                        // The entry must still be the one in progress and the key must be absent
                        // from the cache; otherwise the two maps are out of step and the job
                        // throws instead of overwriting.
                        synchronized (cache) {
                            if (!inProgress.containsKey(key)) {
                                log(Log.VERBOSE, "Deleted from in progress list while running");
                                return;
                            }
                            if (inProgress.get(key) != cacheRunning) {
                                throw new IllegalStateException("Job in progress changed for " + key + ": " + inProgress.get(key) + " new " + cacheRunning);
                            }
                            if (cache.get(key) != null) {
                                throw new IllegalStateException();
                            }
                            cacheRunning.bitmap = bitmap;
                            cacheRunning.loadedState = loadedState;
                            inProgress.remove(key);
                            cache.put(key, cacheRunning);
                            callbacks = cacheRunning.callbacks.toArray(new Callback[cacheRunning.callbacks.size()]);
                            cacheRunning.callbacks.clear();
                            log(Log.DEBUG, "Loaded to cache for " + key + " : " + loadedState + " (" + callbacks.length + " callbacks)");

                            // We've loaded the cached image, but need to run again if we've loaded the preview when there's now a path
                            if (!cacheRunning.path.isEmpty() && p.isEmpty()) {
                                log(Log.DEBUG, "Need to load again from " + Logger.redactHash(cacheRunning.path));
                                loadAgain = true;
                            }
                        }
                    } else {
                        callbacks = cacheRunning.callbacks.toArray(new Callback[cacheRunning.callbacks.size()]);
                    }

                    // Callbacks were copied to an array under the lock, so this delivery on the
                    // handler thread does not see later additions.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (Callback c : callbacks) {
                                c.onLoaded(bitmap, loadedState, pp, p, previewMaxPixels);
                            }
                        }
                    });
                } while (loadAgain);
            }

            // Decodes the preview file at full size. BitmapFactory returns null on failure, which
            // becomes an IOException so the failure path runs.
            Bitmap load(String previewPath) throws IOException {
                Bitmap bitmap = BitmapFactory.decodeFile(previewPath);
                if (bitmap == null) {
                    throw new IOException("Unable to load preview from " + Logger.redactHash(previewPath));
                }
                return bitmap;
            }

            // This mostly works, for some images (at least one colour test image) the BitmapRegionDecoder does not select the correct width, however setting them explicitly does work
            // hopefully it's what whese methods are intended to be used to achieve
            Bitmap loadDownscale(String path) throws IOException {
                // The orientation decides both the rotation applied at the end and whether the
                // cloud's size must be swapped before it is compared with the file.
                int orientation = EXIFUtil.getOrientation(path, mimeType);
                Matrix m = EXIFUtil.getMatrix(orientation);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, and
                // they stay set when the same options are reused below.
                BitmapFactory.decodeFile(path, options);
                log(Log.DEBUG, "Actual size of image is " + options.outWidth + "x" + options.outHeight + " cropped is " + displayDimensions.croppedWidth + "x" + displayDimensions.croppedHeight + " scale factor " + displayDimensions.scaleFactor);

                options.inJustDecodeBounds = false;
                // inSampleSize comes from getDisplayDimensionsScaling, which chose it from the
                // cloud's size, not from the file's.
                options.inSampleSize = sampleSize;

                Bitmap bitmap;
                boolean swapDimensions = EXIFUtil.shouldSwapDimensions(orientation);
                Rect cropRect = displayDimensions.getCropRectangle(swapDimensions, options.outWidth, options.outHeight);
                // Cropping decodes just the centre region, sampled, through BitmapRegionDecoder.
                // try-with-resources closes the file once the region is decoded.
                if (cropRect != null) {
                    log(Log.DEBUG, "Cropping bitmap with BitmapRegionDecoder... swap dimensions = " + swapDimensions);
                    try (RandomAccessFile raf = new RandomAccessFile(path, "r")){

                        log(Log.DEBUG, "Crop rectangle is " + cropRect);
                        BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(raf.getFD(), true);
                        bitmap = regionDecoder.decodeRegion(cropRect, options);
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(path, options);
                    if (bitmap == null) {
                        throw new IOException("Unable to decode " + Logger.redactHash(path));
                    }
                }

                log(Log.DEBUG, "Bitmap dimensions: " + bitmap.getWidth() + " x " + bitmap.getHeight());

                // Rotation builds a new bitmap from the sampled, cropped one, and the source is
                // freed at once so both do not stay in memory.
                if (m != null) {
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    bitmap.recycle();		// Explicitly recycled to avoid OutOfMemory
                    bitmap = rotatedBitmap;

                    log(Log.DEBUG, "Rotated bitmap dimensions: " + bitmap.getWidth() + " x " + bitmap.getHeight());
                }
                return bitmap;
            }
        });
    }

    // Minimal loading of a downscaled bitmap that doesn't update when the path changes
    public void loadImageOffThreadMinimal(final String path, final String mimeType, final int previewMaxPixels, final MinimalCallback cb, final Handler cbHandler) {
        // Runs on the same single thread as cached loads, so it waits behind them. Results go to
        // cbHandler rather than to the loader's handler, and nothing is cached or deduplicated.
        loaderThread.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try {
                    log(Log.DEBUG, "Minimal load of image \"" + Logger.redactHash(path) + "\"");
                    int orientation = EXIFUtil.getOrientation(path, mimeType);
                    Matrix m = EXIFUtil.getMatrix(orientation);

                    /*
           * First decode with inJustDecodeBounds=true to check dimensions
           */

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    log(Log.DEBUG, "Actual size of image is " + options.outWidth + "x" + options.outHeight);
                    int largest = Math.max(options.outWidth, options.outHeight);

                    int sampleSize = 1;
                    // Example: a 4000x3000 file with a limit of 1000 goes 4000 to 2000 (factor 2),
                    // then 1000 (factor 4). If the bounds decode fails, BitmapFactory reports -1
                    // sizes, the factor stays 1 and the full decode below returns null.
                    while (largest > previewMaxPixels) {
                        sampleSize *= 2;
                        largest /= 2;
                    }
                    log(Log.DEBUG, "Scale factor " + sampleSize + " final dimensions will be approximately " + (options.outWidth / sampleSize) + "x" + (options.outHeight / sampleSize));

                    /*
           * Now decode with the correct sample size
           */

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    bitmap = BitmapFactory.decodeFile(path, options);

                    // A null decode is turned into a RuntimeException so the single catch below
                    // reports it.
                    if (bitmap == null) {
                        throw new IllegalArgumentException("Cannot load bitmap, maybe it doesn't exist?");
                    }

                    log(Log.DEBUG, "Bitmap dimensions: " + bitmap.getWidth() + " x " + bitmap.getHeight());

                    if (m != null) {
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                        bitmap.recycle();		// Explicitly recycled to avoid OutOfMemory
                        if (rotatedBitmap == null) {
                            throw new RuntimeException("Cannot rotate bitmap, maybe out of memory?");
                        }
                        bitmap = rotatedBitmap;

                        log(Log.DEBUG, "Rotated bitmap dimensions: " + bitmap.getWidth() + " x " + bitmap.getHeight());
                    }

                    final Bitmap output = bitmap;
                    cbHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onLoaded(output, path);
                        }
                    });
                } catch(RuntimeException e) {
                    Logger.get().log(ImagePreviewLoader.class.getSimpleName(), "Cannot load image", e);
                    // Unhandled RuntimeExceptions can occur not thrown anywhere obvious e.g. in BitmapFactory.decodeFile
                    cbHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure(path);
                        }
                    });
                }
            }
        });

    }

    /**
     * Fills a solid-colour placeholder of the given size. RGB_565 uses two bytes per pixel and has
     * no alpha channel.
     */
    public static void makeTempImage(ImageView attachmentImage, int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.eraseColor(colour);
        attachmentImage.setImageBitmap(bitmap);
    }

    private static void log(int prio, String msg) {
        Logger.get().log(prio, ImagePreviewLoader.class.getName(), msg);
    }

    private static void log(String msg, Exception e) {
        Logger.get().log(ImagePreviewLoader.class.getName(), msg, e);
    }

    public static boolean isSupportedImageType(String mimeType) {
        // Example: "image/JPEG; charset=x" is lower-cased and split to "image/jpeg", which
        // matches. A ';' at index 0 is not split off, and mimeType must be non-null.
        String lmt = mimeType.toLowerCase();
        if (lmt.indexOf(';') > 0)	// Cope with content-type type string variants
            lmt = lmt.split(";")[0];
        return supportedMimeTypes.contains(lmt.toLowerCase());
    }

    /**
     * Exact, case-sensitive match, so only "image/jpeg" counts. This decides both which file a job
     * loads and how needUpdate treats a cached entry.
     */
    private static boolean hasCBreezeMidResPreview(String mimeType) {
        return mimeType.equals(IMAGE_JPEG);
    }
}
