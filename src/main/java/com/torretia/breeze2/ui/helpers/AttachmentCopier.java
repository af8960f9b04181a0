/*
 * Copies attachments named by a content or file URI into app-private storage on a single
 * background thread and reports the outcome to a weakly held Callback through that callback's
 * handler. create() makes a new job id and starts a copier. register() lets a recreated screen
 * reattach to a job by id: a finished copy is redelivered, a running copier is rewired, or the job
 * is recreated. Each copy is written into a temp directory and renamed into a pending directory
 * once complete, and the resulting CopiedAttachment stays there until it is sent or deleted. Job
 * ids embed the Android task id, so initialise(), onDestroyTask() and clearPullFlowAttachments()
 * can match leftover files and jobs against the tasks still running and drop the rest, with shared
 * maps and flags guarded by the AttachmentCopier class lock.
 */
package com.torretia.breeze2.ui.helpers;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.activities.ResumeDummy;
import com.torretia.breeze2.ui.activities.ShareSearch;
import com.torretia.breeze2.ui.activities.Start;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This is a global structure which copies attachments off the calling thread.
 * Entry points are create() and register().
 */
public class AttachmentCopier {
    /**
     * Persistent ids of tasks whose base activity is ShareSearch, as found by scanIDs();
     * initialise() keeps a leftover PUSH file only if its task id is in this set.
     */
    private static HashSet<Integer> startupPushTasks;
    private static Map<String, AttachmentCopier> copiers = new HashMap<String,AttachmentCopier>();    // Maps from job id to running operation
    private static Map<String, CopiedAttachment> copiedAttachments = new HashMap<String,CopiedAttachment>();  // Maps from job id to complete op
    /**
     * Job ids of files found in the pending directory by initialise() that have no copier yet;
     * register() and cancel() consult it, and copyOffThread() removes an id when it picks up that
     * file.
     */
    private static Set<String> unknownPending = new HashSet<String>();
    /**
     * Supplies the random suffix of pull and avatar job ids, so two jobs made in the same
     * millisecond still get different ids.
     */
    private static final Random random = new Random();
    /**
     * Job id prefixes: a push id for task 42 is "PUSH-2a", a pull id is "PULL-2a-" followed by hex
     * millis, a dash and a hex random number, and an avatar id starts with "PULL-AVATAR-2a-".
     */
    static final String PUSH = "PUSH";
    static final String PULL = "PULL";
    static final String AVATAR = PULL + "-" + "AVATAR";
    /**
     * Task id of the main activity task, -1 until scanIDs() or a pull create() sets it; pull and
     * avatar ids are built from it.
     */
    private static int mainTaskID = -1;
    /**
     * Set once by initialise(); copies are written into tempDir and renamed into pendingDir when
     * complete.
     */
    private static File tempDir, pendingDir;

    /**
     * A single thread, so copies run one after another in submission order, and the initialise()
     * calls queued by onCBreezeReady() and the task hooks run in sequence with them.
     */
    private static final Executor offThreadLoad = Executors.newSingleThreadExecutor();

    private ContentResolver contentResolver;

    /**
     * Taken from the callback at construction; register() swaps the callback but keeps this
     * handler, so results are still posted to the first caller's handler.
     */
    private Handler handler;
    final Uri origURI;
    final String origMIMEType;
    final String origUserFilename;
    /**
     * Written by kill() under the class lock and read on the copy thread without it, hence
     * volatile; the copy checks it before each read and before delivering a result.
     */
    volatile private boolean killed;
    final boolean isImage;
    private WeakReference<Callback> callback;   // Held weakly so we are not the only link to the parent
    private boolean started;   // Set under lock
    final boolean deleteTempFile;   // If this attachment is "share in" then this is true and we might need to delete the file

    final String jobID;

    /**
     * copyOffThread() sets wantRetryPermissions when a read failure might be a storage permission
     * problem; hasRetriedPermissions limits start() to one such restart.
     */
    private boolean wantRetryPermissions, hasRetriedPermissions;    // Set under lock

    /**
     * Implemented by the screen that owns the job; the copier reaches it only through getParent(),
     * so a collected or killed callback simply receives nothing.
     */
    public interface Callback {
        int getTaskId();
        Handler getTempHandler();

        boolean hasExternalStoragePermission(); // Should be reliable, not just a best guess
        void requestExternalStoragePermission();    // May ask the user for permission, or try asking the user, or launch settings for the user to permit it

        void onCopiedAttachment(CopiedAttachment copy);
        void loadError(AttachmentCopier.Failure failure, long size);
        ContentResolver getContentResolver();
    }

    /**
     * Reads the handler and ContentResolver from the callback once, here; only the callback
     * reference itself is held weakly.
     */
    public AttachmentCopier(Uri _uri, String _mimeType, String _userFilename, boolean _deleteTempFile, Callback _callback, String _jobID) {
        origURI = _uri;
        origMIMEType = _mimeType;
        origUserFilename = _userFilename;
        isImage = ImagePreviewLoader.isSupportedImageType(_mimeType);
        callback = new WeakReference<>(_callback);
        handler = _callback.getTempHandler();
        contentResolver = _callback.getContentResolver();
        deleteTempFile = _deleteTempFile;
        jobID = _jobID;
    }

    /**
     * Upper bound on either side of a downscaled JPEG; an image 2049 pixels wide already counts as
     * too big.
     */
    static final int DOWNSCALE_MAX_PIXELS = 2048;
    static final int DOWNSCALE_QUALITY = 50;    // Compression quality, %

    /**
     * Deterministic for a task, so a second push job from the same task gets the same id, and
     * createInner() replaces the earlier copier under that key.
     */
    private static String generateJobIDPush(int taskId) {
        return PUSH + "-" + Long.toHexString(taskId);
    }

    /**
     * Synchronized so mainTaskID and the shared Random are read consistently with setMainTaskID().
     */
    private static synchronized String generateJobIDPull() {
        return getPullPrefix(mainTaskID) + Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(random.nextLong());
    }

    private static synchronized String generateJobIDAvatar() {
        return getAvatarPrefix(mainTaskID) + Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(random.nextLong());
    }

    private static String getPullPrefix(int taskId) {
        return PULL + "-" + Long.toHexString(taskId) + "-";
    }

    private static String getAvatarPrefix(int taskId) {
        return AVATAR + "-" + Long.toHexString(taskId) + "-";
    }

    /**
     * Matches the "PULL-AVATAR-" prefix; avatar jobs skip JPEG downscaling in copyOffThread().
     */
    private boolean isAvatarJob(String jobID) {
        return jobID.startsWith(AVATAR + "-");
    }

    /**
     * Avatar takes precedence over push, and only the pull branch updates mainTaskID from the
     * callback's task. initialiseIDs() runs first, so mainTaskID reflects the running tasks before
     * an id is built from it. The returned job id is what the caller passes to register(),
     * lateStart() or cancel().
     */
    public static synchronized String create(Uri _uri, String _mimeType, String _userFilename, boolean _deleteTempFile, boolean isPush, boolean isAvatar, Callback _callback) {
        String newJobID;
        initialiseIDs();
        if(isAvatar) {
            newJobID = generateJobIDAvatar();
        } else if(isPush) {
            newJobID = generateJobIDPush(_callback.getTaskId());
        } else {
            // Pull
            setMainTaskID(_callback.getTaskId());
            newJobID = generateJobIDPull();
        }
        return createInner(_uri, _mimeType, _userFilename, _deleteTempFile, _callback, newJobID);
    }

    /**
     * Registers the copier in copiers before starting it, so a register() or cancel() made while
     * the copy is still queued already finds it.
     */
    private static synchronized String createInner(Uri _uri, String _mimeType, String _userFilename, boolean _deleteTempFile, final Callback _callback, String newJobID) {
        AttachmentCopier copier = new AttachmentCopier(_uri, _mimeType, _userFilename, _deleteTempFile, _callback, newJobID);
        copiers.put(copier.jobID, copier);
        copier.start();
        return copier.jobID;
    }

    private static boolean needStoragePermission(Uri uri) {
        if(uri == null) return false;
        if(uri.getScheme().equalsIgnoreCase("file")) {
            return true;
        } else if(uri.getScheme().equalsIgnoreCase("content") && "media".equalsIgnoreCase(uri.getAuthority()) && uri.getPath() != null && uri.getPath().startsWith("/external/")) {
            // MediaProvider content on external storage
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only logs when the id moves from one known task to another; the first known id is taken
     * silently.
     */
    private static synchronized void setMainTaskID(int taskId) {
        if(mainTaskID == taskId) return;
        if(mainTaskID == -1) {
            mainTaskID = taskId;
        } else {
            log("Main task ID changed from " + mainTaskID + " to " + taskId);
            mainTaskID = taskId;
        }
    }

    /**
     * Looks, in order, for a finished copy, a running copier and a leftover pending file; only the
     * first two return early, otherwise the job is recreated under the given id. A finished copy
     * is delivered again through the new callback's handler, not on the calling thread.
     */
    public static synchronized void register(String _jobID, Uri _uri, String _mimeType, String _userFilename, boolean _deleteTempFile, final Callback _callback) {
        log("Registering job \"" + _jobID + "\"");
        initialiseIDs();
        // initialised is set only by initialise() on the copy thread, so before that nothing can
        // be found and the job is simply recreated; copyOffThread() may then find a pending file
        // under this id itself.
        if (initialised) {
            // Check if we can find it in existing jobs
            CopiedAttachment copied = copiedAttachments.get(_jobID);
            if (copied != null) {
                log("Found copied attachment");
                _callback.getTempHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        log("Updating caller");
                        _callback.onCopiedAttachment(copied);
                    }
                });
                return;
            }
            AttachmentCopier copier = copiers.get(_jobID);
            if (copier != null) {
                // Already in progress
                log("Registered " + _callback + " with running job id \"" + _jobID + "\"");
                // getParent() reads this reference under the same class lock, so the running copy
                // reports to this callback instead of the old one.
                copier.callback = new WeakReference<Callback>(_callback);
                return;
            }
            if(unknownPending.contains(_jobID)) {
                log("Found pending file for \"" + _jobID + "\"");
            } else {
                log("No pending file for copy job \"" + _jobID + "\", will try to start again but expect permissions problems...");
            }
        }
        log("Recreating job \"" + _jobID + "\" (possibly after startup)");
        // Reuses the same id, so copyOffThread() can find a file in pendingDir named by it and
        // skip the copy.
        createInner(_uri, _mimeType, _userFilename, _deleteTempFile, _callback, _jobID);
    }

    /**
     * Doesn't call the callback on this thread.
     */
    public static synchronized boolean lateStart(String _jobID, Callback _callback) {
        // Used to restart a job after the user answered a storage permission request; returns
        // false for an unknown id, and start() itself refuses unless a permission retry was
        // flagged and not yet used.
        log("lateStart(" + _jobID + "," + _callback + ")");
        AttachmentCopier copier = copiers.get(_jobID);
        if(copier == null) {
            return false;
        }
        return copier.start();
    }

    /**
     * Tries running, completed, then leftover pending jobs, stopping at the first that holds the
     * id; returns false only if none does.
     */
    public static synchronized boolean cancel(String _jobID) {
        AttachmentCopier copier = copiers.get(_jobID);
        if(copier != null) {
            // Kill
            copier.kill();
            return true;
        }
        CopiedAttachment copied = copiedAttachments.get(_jobID);
        if(copied != null) {
            // Terminate
            log("Removing completed attachment copy \"" + _jobID + "\"");
            // Dropped from the map before the file is deleted, and stays dropped even if deletion
            // fails.
            copiedAttachments.remove(_jobID);
            if(!copied.delete()) {
                log("Failed to remove \"" + Logger.redact(copied.getPath()) + "\" for \"" + _jobID + "\"");
            }
            return true;
        }
        if(unknownPending.contains(_jobID)) {
            log("Removing job for unknown pending file " + _jobID);
            unknownPending.remove(_jobID);
            // A leftover pending file is named by its job id, which is why cancel can find it
            // without a CopiedAttachment.
            File f = new File(pendingDir, _jobID);
            if(!f.delete()) {
                log("Failed to remove \"" + Logger.redact(f) + "\" for \"" + _jobID + "\"");
            }
            return true;
        }
        log("Could not cancel job \"" + _jobID + "\" (does not exist)");
        return false;
    }

    /**
     * The started check runs under the class lock, so two callers cannot both queue the copy; a
     * second start gets through only once, and only after copyOffThread() set
     * wantRetryPermissions.
     */
    private boolean start() {
        synchronized (AttachmentCopier.class) {
            if(started) {
                // Allowed to start more than once if we needed permission to access the files, but we
                // don't want to do it automatically
                if(!wantRetryPermissions) {
                    log("Already started");
                    return false;
                }
                if(hasRetriedPermissions) {
                    log("Already started and retried");
                    return false;
                }
                hasRetriedPermissions = true;
                log("Restarting job...");
            }
            started = true;
        }

        log("Started " + this);

        // The copy runs on offThreadLoad, so it waits behind any copy or initialise() already
        // queued.
        offThreadLoad.execute(new Runnable() {
            @Override
            public void run() {
                copyOffThread();
            }
        });
        return true;
    }

    /**
     * Drops the report when the callback was collected or cleared by kill().
     */
    private void callLoadError(Failure reason, long size) {
        Callback _parent = getParent();
        if(_parent != null) _parent.loadError(reason, size);
    }

    // Call back on the thread the parent requested
    private void callLoadErrorOnHandler(final Failure reason, final long size) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callLoadError(reason, size);
            }
        });
    }

    /**
     * Moves the job from copiers to copiedAttachments before posting, so a register() arriving
     * before or after the handler runs finds the finished copy and can redeliver it.
     */
    private void callOnCopiedAttachmentOnHandler(final CopiedAttachment copy) {
        log("Calling copied attachment for " + copy.jobID);
        moveToCopied(this, copy);

        handler.post(new Runnable() {
            @Override
            public void run() {
                callOnCopiedAttachment(copy);
            }
        });
    }

    /**
     * If the callback is gone, the CopiedAttachment stays in copiedAttachments and its file stays
     * in pendingDir, waiting for register() or cancel().
     */
    private void callOnCopiedAttachment(CopiedAttachment copy) {
        try {
            Callback _parent = getParent();
            if(_parent != null) _parent.onCopiedAttachment(copy);
            else log("Copied \"" + copy.jobID + "\" successfully but CopiedAttachment has gone away, keeping file for now...");
        } finally {
            remove(this);
        }
    }

    private static synchronized void moveToCopied(AttachmentCopier self, CopiedAttachment out) {
        // We keep the out of thread version in case we want to redeliver it if the parent vanishes temporarily
        // But drop the copier so it can be GCed
        copiers.remove(self.jobID);
        copiedAttachments.put(self.jobID, out);
    }

    private static synchronized void remove(AttachmentCopier self) {
        copiers.remove(self.jobID);
    }

    private static synchronized void remove(CopiedAttachment self) {
        copiedAttachments.remove(self.jobID);
    }

    /**
     * Reads under the class lock because register() and kill() replace callback from other
     * threads.
     */
    private Callback getParent() {
        synchronized (AttachmentCopier.class) {
            if (callback != null) return callback.get();
            return null;
        }
    }

    /**
     * Runs on offThreadLoad. failure starts as INTERNAL so that an unexpected exception still
     * leads to a report in the finally block; reported is set when the permission path will report
     * instead.
     */
    private void copyOffThread() {
        initialise();
        log("Copy off thread: \"" + jobID + "\"");
        Failure failure = Failure.INTERNAL;
        boolean reported = false;
        File tempFile = null;
        long copiedSize = 0;
        try {
            // Temp and pending files are both named by the job id, so a job maps to one file in
            // each directory.
            tempFile = new File(tempDir, jobID);
            if(tempFile.exists()) {
                throw new AttachmentCopyException(Failure.INTERNAL, new RuntimeException("Temp file for copy job already exists, did we start the same job twice?"));
            }
            // A file here means an earlier run already finished this copy, for example before the
            // process restarted, so it is delivered without reading the original URI.
            File pendingTempFile = new File(pendingDir, jobID);
            if(pendingTempFile.exists()) {
                log("Found copied data in the pending directory: " + Logger.redact(pendingTempFile));
                int width = 0, height = 0;
                synchronized (AttachmentCopier.class) {
                    // From now on the id is tracked by this copier, and later by
                    // copiedAttachments, rather than as an unknown pending file.
                    unknownPending.remove(jobID);
                }
                try {
                    copiedSize = pendingTempFile.length();
                    if(isImage) {
                        // For images the size is measured from the pending copy, not from the
                        // original URI, which may no longer be readable.
                        Dimensions dimensions = new Dimensions(Uri.fromFile(pendingTempFile));
                        width = dimensions.width;
                        height = dimensions.height;
                    }
                } catch (FileNotFoundException e) {
                    throw new AttachmentCopyException(Failure.URI_NOT_FOUND, e);
                } catch (IOException e) {
                    throw new AttachmentCopyException(Failure.URI_NOT_READABLE, e);
                } catch (SecurityException e) {
                    throw new AttachmentCopyException(Failure.URI_PERMISSIONS, e);
                }
                log("Calling copied callback after finding already copied data for " + Logger.redact(pendingTempFile) + " : " + width + "x" + height + " (" + copiedSize + " bytes)");
                callOnCopiedAttachmentOnHandler(new CopiedAttachment(origUserFilename, origMIMEType, pendingTempFile.toString(), copiedSize, width, height, jobID));
                failure = Failure.SUCCESS;
                return;
            }
            // A null URI here means the job was recreated without a source and no pending copy
            // exists, so there is nothing to restore.
            if(origURI == null) {
                throw new AttachmentCopyException(Failure.RESTORE_FAILED, new RuntimeException());
            }
            Dimensions dimensions = null;
            try {
                // Dimensions opens the URI twice, so missing file and permission errors usually
                // surface here before any byte is copied.
                if (isImage) dimensions = new Dimensions(origURI);
            } catch (FileNotFoundException e) {
                throw new AttachmentCopyException(Failure.URI_NOT_FOUND, e);
            } catch (IOException e) {
                throw new AttachmentCopyException(Failure.URI_NOT_READABLE, e);
            } catch (SecurityException e) {
                throw new AttachmentCopyException(Failure.URI_PERMISSIONS, e);
            }
            log("Copying attachment to: " + Logger.redact(tempFile));
            //noinspection ConstantConditions
            if (isJPEG(origMIMEType) && dimensions.tooBig() && !isAvatarJob(jobID)) {
                // Taken only for JPEGs larger than 2048 pixels on some side, for example
                // 4000x3000, and never for avatar jobs.
                copiedSize = shrinkImage(origURI, tempFile, dimensions);
                // -1 means the re-encoded file was not smaller than the original; copyAttachment()
                // then overwrites tempFile with the original bytes.
                if (copiedSize == -1) {
                    log("Using original image instead...");
                    copiedSize = copyAttachment(origURI, tempFile);
                }
            } else {
                copiedSize = copyAttachment(origURI, tempFile);
            }
            log("Successfully copied the attachment from URL " + Logger.redact(origURI) + " to " + Logger.redact(tempFile) + " size " + copiedSize);

            // The source file is deleted only for share-in jobs whose URI is a plain file, and
            // only after the copy succeeded; a failed deletion is just logged.
            boolean wasTempfile = deleteTempFile && origURI.getScheme().equalsIgnoreCase("file");
            if (wasTempfile) {
                boolean deletedTemp = new File(origURI.getPath()).delete();
                if (!deletedTemp) {
                    log("Unable to delete temp file " + Logger.redact(origURI.getPath()) + " from " + Logger.redact(origURI));
                } else {
                    log("Deleted temp file " + Logger.redact(origURI));
                }
            }

            // Copy complete, rename
            if(!tempFile.renameTo(pendingTempFile)) {
                // Reached when the rename into pendingDir fails; the rename is what marks a copy
                // complete, so the temp copy is deleted and the copied size travels in the
                // exception. A crash before the rename leaves only a temp file, which initialise()
                // clears on the next run.
                String errString = "Failed to rename from " + Logger.redact(tempFile) + " to " + Logger.redact(pendingTempFile) + " after copying attachment!";
                log(errString);
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
                throw new AttachmentCopyException(Failure.INTERNAL, new Exception(errString), copiedSize);
            }

            // If we got here then we copied and renamed the file, we will report success.
            // The CopiedAttachment is held until the user sends or removes it.
            failure = Failure.SUCCESS;
            // For shrunk JPEGs these are the output size, because shrinkImage() updated dimensions
            // in place.
            int width = isImage ? dimensions.width : 0;
            int height = isImage ? dimensions.height : 0;
            String filename = pendingTempFile.toString();

            // A KILLED result reaches no callback; the finally block skips it.
            if(killed) throw new AttachmentCopyException(Failure.KILLED, new Exception(), copiedSize);
            callOnCopiedAttachmentOnHandler(new CopiedAttachment(origUserFilename, origMIMEType, filename, copiedSize, width, height, jobID));
        } catch (AttachmentCopyException ace) {
            log("Got exception: " + ace);

            // Only read-side failures on file or external media URIs qualify, only while no
            // permission retry has been used, and never for share-in copies.
            if ((ace.mode == Failure.URI_PERMISSIONS || ace.mode == Failure.URI_NOT_FOUND || ace.mode == Failure.URI_NOT_READABLE)
                && !hasRetriedPermissions && !deleteTempFile && needStoragePermission(origURI)) {
                log("Copy failed, maybe we need READ_EXTERNAL_STORAGE...");
                // Failure is reported from the permission check if it's still needed
                reported = true;
                // Lets a later lateStart() run this job once more through start().
                wantRetryPermissions = true; // Flag that we can retry
                final AttachmentCopyException finalAce = ace;
                final long finalCopiedSize = copiedSize;
                // Permission state is checked on the main looper: if it is still missing, the user
                // is asked and the job waits for lateStart(); otherwise the original failure is
                // reported from the copy thread through fail().
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // getParent() can return null here if the callback was collected or
                        // killed; the job then fails, so it is dropped and register() can redo it.
                        Callback _parent = getParent();
                        if(_parent != null && !_parent.hasExternalStoragePermission()) {
                            log("Requesting READ_EXTERNAL_STORAGE from user...");
                            _parent.requestExternalStoragePermission();
                        } else {
                            log("User has already granted external storage, failing anyway...");
                            offThreadLoad.execute(new Runnable() {
                                @Override
                                public void run() {
                                    fail(finalAce.mode, finalCopiedSize);
                                }
                            });
                        }
                    }
                });
            }

            // Deletes any partial copy; after a successful or failed rename the temp path no
            // longer exists, and deleting it does nothing.
            if (tempFile != null) //noinspection ResultOfMethodCallIgnored
                tempFile.delete();

            // ace.size is -1 when the thrower did not know a size, and that value is what
            // loadError receives.
            failure = ace.mode;
            copiedSize = ace.size;
        } finally {
            // Also reached by unexpected exceptions, which are reported as failures too
            if(failure != Failure.SUCCESS && failure != Failure.KILLED && !reported) {
                // SUCCESS and KILLED reach no callback here, and a failure taken up by the
                // permission path is not reported a second time.
                fail(failure, copiedSize);
            }
        }
    }

    /**
     * Drops the copier from copiers before posting the error, so a later register() with this id
     * recreates the job rather than attaching to a finished one.
     */
    private void fail(Failure failure, long size) {
        remove(this);
        callLoadErrorOnHandler(failure, size);
    }

    /**
     * initialised means the directories are set up and pendingDir is sorted; initialisedIDs means
     * scanIDs() has run once; cbreezeReady is set by onCBreezeReady(), which initialise() waits
     * for.
     */
    private static boolean initialised;
    private static boolean initialisedIDs;
    private static boolean cbreezeReady;

    /**
     * Blocks the calling thread, normally offThreadLoad, until onCBreezeReady() has run; then, on
     * the first call only, creates both directories, empties tempDir and sorts pendingDir. Because
     * copies run on that same thread, this cleanup cannot overlap a copy.
     */
    private static void initialise() {
        File baseDir = ApplicationBreeze2.getCurrentContext().getNoBackupFilesDir();
        synchronized(AttachmentCopier.class) {
            while(!cbreezeReady) {
                log("Waiting for CBreeze to finish copying old files...");
                try {
                    // wait() releases the class lock, letting onCBreezeReady() take it and call
                    // notifyAll().
                    AttachmentCopier.class.wait();
                } catch (InterruptedException e) {
                    // Returns with initialised still false, so a later call repeats the wait and
                    // the setup.
                    return;
                }
            }
            if(initialised) return;
            initialised = true;
            tempDir = new File(baseDir, ".TorreTia/Breeze/uitemp");
            pendingDir = new File(baseDir, ".TorreTia/Breeze/pending");
        }
        //noinspection ResultOfMethodCallIgnored
        tempDir.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        pendingDir.mkdirs();
        log("Attachments temp dir: " + Logger.redact(tempDir));
        log("Attachments pending dir: " + Logger.redact(pendingDir));
        // Any file in tempDir is an unfinished copy from an earlier run, since completed ones are
        // renamed into pendingDir.
        for(File f : tempDir.listFiles()) {
            log("Deleting old tempfile " + Logger.redact(f));
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
        for(File f : pendingDir.listFiles()) {
            String name = f.getName();
            // A push name such as "PUSH-2a" splits into two parts, and a pull name such as
            // "PULL-2a-18c3-5f" splits into four.
            String[] splits = name.split("-");
            if(splits.length == 2 && splits[0].equals(PUSH)) {
                try {
                    // Parsed back as hex, the base the id was written in by Long.toHexString.
                    int taskID = Integer.parseInt(splits[1], 16);
                    synchronized(AttachmentCopier.class) {
                        // startupPushTasks comes from scanIDs(), which initialiseIDs() runs before
                        // create(), register(), onCBreezeReady() and the task hooks queue any work
                        // on this thread.
                        if(startupPushTasks.contains(taskID)) {
                            log("Found a push task which is still visible: " + taskID + " for " + name);
                            unknownPending.add(name);
                        } else {
                            log("Found an orphaned push task, deleting: " + taskID + " for " + name);
                            //noinspection ResultOfMethodCallIgnored
                            f.delete();
                        }
                    }
                    continue;
                } catch(NumberFormatException e) {
                    // Invalid number, fall-through to deletion
                    log("Cannot parse: \"" + Logger.redact(name) + "\" : " + e);
                }
            } else if((splits.length == 4 && splits[0].equals(PULL)) || splits[0].equals(AVATAR)) {
                try {
                    // The file is kept and listed in unknownPending only when its task id matches
                    // mainTaskID, so register() can claim it; otherwise it is deleted.
                    long taskID = Integer.parseInt(splits[1], 16);
                    if(taskID == mainTaskID) {
                        log("Found a pull task which might still be visible with id " + taskID + " : " + name);
                        synchronized (AttachmentCopier.class) {
                            unknownPending.add(name);
                        }
                    } else {
                        log("Found an orphaned pull task with main task id " + taskID + " : " + name);
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    }
                    continue;
                } catch(NumberFormatException e) {
                    // Invalid number, fall-through to deletion
                    log("Cannot parse: \"" + Logger.redact(name) + "\" : " + e);
                }
            }
            // Unknown type
            log("Deleting weird filename in pending: \"" + Logger.redact(name) + "\"");
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    /**
     * Acts only on the first call: wakes any copy thread blocked in initialise(), then queues
     * initialise() so cleanup happens even if no copy is ever started.
     */
    public static void onCBreezeReady() {
        synchronized (AttachmentCopier.class) {
            if(cbreezeReady) return;
            cbreezeReady = true;
            AttachmentCopier.class.notifyAll();
        }
        initialiseIDs();
        offThreadLoad.execute(new Runnable() {
            @Override
            public void run() {
                initialise();
            }
        });
    }

    /**
     * Runs scanIDs() at most once per process; onDestroyTask() calls scanIDs() directly when it
     * needs a rescan.
     */
    private static synchronized void initialiseIDs() {
        if(initialisedIDs) return;
        initialisedIDs = true;
        scanIDs();
    }

    @SuppressWarnings("OverlyBroadCatchBlock")
    private static synchronized void scanIDs() {
        startupPushTasks = new HashSet<Integer>();
        ActivityManager am = ((ActivityManager) ApplicationBreeze2.getCurrentContext().getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.AppTask> tasks;
        try {
            tasks = am.getAppTasks();
        } catch (RuntimeException e) {
            Logger.get().log(AttachmentCopier.class.getSimpleName(), "Cannot get app task list, old share into app activities may break", e);
            return;
        }
        log(tasks.size() + " tasks running");
        for (ActivityManager.AppTask task : tasks) {
            ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
            log("Task: " + taskInfo);
            if (taskInfo.baseIntent == null) {
                log("Task has null base intent");
            } else if (taskInfo.baseIntent.getComponent().getClassName().equals(Start.class.getCanonicalName()) || taskInfo.baseIntent.getComponent().getClassName().equalsIgnoreCase(ResumeDummy.class.getCanonicalName())) {
                // If several tasks qualify, the last one in the list wins.
                mainTaskID = taskInfo.persistentId;
                log("Found main task ID " + mainTaskID);
            } else if (taskInfo.baseIntent.getComponent().getClassName().equals(ShareSearch.class.getCanonicalName())) {
                log("Found push task ID " + taskInfo.persistentId);
                startupPushTasks.add(taskInfo.persistentId);
            } else {
                log("Task not recognised: " + taskInfo.baseIntent.getComponent());
            }
        }
    }

    /**
     * Runs on the copy thread: it rescans the tasks, cancels the push job of each push task that
     * disappeared, and cancels the old main task's pull jobs if the main task id changed from a
     * known value.
     */
    public static void onDestroyTask() {
        initialiseIDs();
        offThreadLoad.execute(new Runnable() {
            @Override
            public void run() {
                initialise();
                synchronized (AttachmentCopier.class) {
                    HashSet<Integer> oldPushes = startupPushTasks;
                    int oldMain = mainTaskID;
                    // Reset so scanIDs() fills both from scratch; without this, a vanished main
                    // task would keep its id and its pull jobs would survive.
                    startupPushTasks = null;
                    mainTaskID = -1;
                    scanIDs();
                    for(int push : oldPushes) {
                        if(!startupPushTasks.contains(push)) {
                            log("Push task " + push + " destroyed");
                            // The push id is rebuilt from the task id alone, so no stored id is
                            // needed to cancel it.
                            cancel(generateJobIDPush(push));
                        }
                    }
                    if(mainTaskID != oldMain && oldMain != -1) {
                        log("Main task ID changed from " + oldMain + " to " + mainTaskID);
                        cancelPullJobs(oldMain);
                    }
                }
            }
        });
    }

    /**
     * Runs on the copy thread after any queued work, then cancels every pull job of the current
     * main task: leftover files, running copiers and finished copies.
     */
    public static void clearPullFlowAttachments() {
        initialiseIDs();
        offThreadLoad.execute(new Runnable() {
            @Override
            public void run() {
                initialise();
                log("Clearing all pull flow attachments because MainView was visible");
                synchronized (AttachmentCopier.class) {
                    cancelPullJobs(mainTaskID);
                }
            }
        });
    }

    /**
     * Matches on the "PULL-<task>-" prefix, so for task 42 it hits ids beginning "PULL-2a-".
     * Killed copiers are not removed from copiers here, while leftover and finished files are
     * deleted from pendingDir.
     */
    private static synchronized void cancelPullJobs(int taskId) {
        // Iterate over copies so we don't mess with the collections
        final String pullPrefixA = getPullPrefix(taskId);
        log("Terminating all pull jobs with id " + taskId + " prefix " + pullPrefixA);
        for(String u : unknownPending.toArray(new String[0])) {
            if(u.startsWith(pullPrefixA)) {
                unknownPending.remove(u);
                log("Deleting unknown pull request file " + u);
                File f = new File(pendingDir, u);
                if(!f.delete()) {
                    log("Failed to delete \"" + Logger.redact(f) + "\" for main task id " + taskId);
                }
            }
        }
        for(AttachmentCopier copier : copiers.values().toArray(new AttachmentCopier[0])) {
            if(copier.jobID.startsWith(pullPrefixA)) {
                log("Killing copier for " + copier.jobID);
                copier.kill();
            }
        }
        // Deletes by rebuilding the path from pendingDir and the job id rather than calling
        // copied.delete(), so the finished flag of that CopiedAttachment is left unset.
        for(CopiedAttachment copied : copiedAttachments.values().toArray(new CopiedAttachment[0])) {
            if(copied.jobID.startsWith(pullPrefixA)) {
                copiedAttachments.remove(copied.jobID);
                log("Removing copied file " + copied.jobID);
                File f = new File(pendingDir, copied.jobID);
                if(!f.delete()) {
                    log("Failed to delete \"" + Logger.redact(f) + "\" for job ID \"" + copied.jobID + "\" for main task id " + taskId);
                }
            }
        }
    }

    /**
     * An exact, case-insensitive comparison; other JPEG labels such as "image/jpg" do not take the
     * shrink path.
     */
    static boolean isJPEG(String mimeType) {
        return mimeType.equalsIgnoreCase("image/jpeg");
    }

    /**
     * Shrinks large images to no bigger than DOWNSCALE_MAX_PIXELS in either dimension.
     * Re-encodes as JPEG with compression quality DOWNSCALE_QUALITY.
     * @return The new file's length, or -1 to use the original image
     */
    @SuppressWarnings("ForLoopReplaceableByForEach")
    private long shrinkImage(Uri _src, File _dst, Dimensions _dimensions) throws AttachmentCopyException {
        // Halves until both sides fit: 5000x3000 becomes 2500x1500 with divisor 2, then 1250x750
        // with divisor 4. The divisor stays a power of two, matching how inSampleSize subsamples.
        // This changes the caller's Dimensions, which copyOffThread() reads afterwards.
        int divisor = 1;
        while (_dimensions.tooBig()) {
            divisor *= 2;
            _dimensions.shrink();
        }
        log("Will shrink image by factor " + divisor);

        // Matrix from the EXIF orientation; null means no rotation is applied.
        Matrix matrix = EXIFUtil.getMatrix(_dimensions.exifOrientation);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = divisor;
        CountingInputStream stream;
        Bitmap unscaled;
        try (InputStream rawStream = contentResolver.openInputStream(_src)) {
            stream = new CountingInputStream(rawStream);
            unscaled = BitmapFactory.decodeStream(stream, null, options);
            // Read the rest so the count is the full file size
            while (stream.read(new byte[1024]) > 0)
                ;
        } catch (FileNotFoundException e) {
            throw new AttachmentCopyException(Failure.URI_NOT_FOUND, e);
        } catch (IOException e) {
            throw new AttachmentCopyException(Failure.URI_NOT_READABLE, e);
        } catch (SecurityException e) {
            throw new AttachmentCopyException(Failure.URI_PERMISSIONS, e);
        }
        // The whole source length, because the loop above read the stream to its end after
        // decoding.
        long size = stream.count();
        log("Read image at size " + unscaled.getWidth() + " x " + unscaled.getHeight() + " expected " + _dimensions.width + " x " + _dimensions.height);
        // The bitmap is rotated so the stored JPEG is upright; Dimensions already swapped width
        // and height for the same orientation.
        if (matrix != null) {
            Bitmap rotated = Bitmap.createBitmap(unscaled, 0, 0, unscaled.getWidth(), unscaled.getHeight(), matrix, true);
            unscaled.recycle();
            unscaled = rotated;
            log("Rotated bitmap dimensions: " + rotated.getWidth() + " x " + rotated.getHeight());
        }
        // Sampling can round differently from shrink(), for example by a pixel on odd sizes, so
        // the real bitmap size wins.
        if (_dimensions.width != unscaled.getWidth() || _dimensions.height != unscaled.getHeight()) {
            log("Correcting rounding error: " + _dimensions.width + "x" + _dimensions.height + " -> " + unscaled.getWidth() + "x" + unscaled.getHeight());
            _dimensions.width = unscaled.getWidth();
            _dimensions.height = unscaled.getHeight();
        }
        // Checked once, after the decode and before writing the output.
        if (killed) throw new AttachmentCopyException(Failure.KILLED, new Exception());

        try (OutputStream tgt = new FileOutputStream(_dst)) {
            if (!unscaled.compress(Bitmap.CompressFormat.JPEG, DOWNSCALE_QUALITY, tgt)) {
                throw new AttachmentCopyException(Failure.FILE_NOT_WRITABLE, new IOException("Compression failed"));
            }
        } catch (IOException e) {
            throw new AttachmentCopyException(Failure.FILE_NOT_WRITABLE, e);
        }
        unscaled.recycle();

        long newSize = _dst.length();
        log("Shrunk image to " + _dimensions.width + " x " + _dimensions.height);
        // Keeps the downscaled copy only when it is strictly smaller: a 3000000-byte original
        // shrunk to 900000 bytes returns 900000, while an equal or larger result returns -1.
        if (size > newSize) {
            //noinspection IntegerDivisionInFloatingPointContext
            log("Shrunk image by a factor of " + ((double)size)/newSize + " : " + size + " -> " + newSize);
            return newSize;
        }
        log("Original file is smaller: " + size + " -> " + newSize);
        return -1;  // Create another copy of the original file
    }


    /**
     * Streams the URI into tgt in 64 KiB chunks and returns the byte count. Each
     * AttachmentCopyException carries the bytes read so far, and since it is not an IOException it
     * passes the outer catch clauses unchanged.
     */
    private long copyAttachment(Uri src, File tgt) throws AttachmentCopyException {
        long size = 0;
        try (InputStream is = contentResolver.openInputStream(src)) {
            log("Copying from " + is + " markSupported = " + is.markSupported());
            try (OutputStream os = new FileOutputStream(tgt)) {
                byte[] buffer = new byte[65536];
                int read;
                while (true) {
                    try {
                        if (killed) {
                            log("Killed");
                            throw new AttachmentCopyException(Failure.KILLED, new Exception(), size);
                        }
                        read = is.read(buffer);
                    } catch (IOException e) {
                        log("Unable to read from attachment URI " + Logger.redact(src) + " : " + e);
                        throw new AttachmentCopyException(Failure.URI_NOT_READABLE, e, size);
                    } catch (SecurityException e) {
                        throw new AttachmentCopyException(Failure.URI_PERMISSIONS, e, size);
                    }
                    if (read == -1) break;
                    try {
                        os.write(buffer, 0, read);
                    } catch (IOException e) {
                        log("Unable to write to path allocated for attachment: " + e);
                        size += sizeToError(is);
                        throw new AttachmentCopyException(Failure.FILE_NOT_WRITABLE, e, size);
                    }
                    size += read;
                    // 1 << 30 is 1073741824 bytes; the check follows the write, so up to one
                    // buffer past the limit can be written before stopping.
                    if (size >= 1 << 30) {  // Hard limit of 1 GB
                        log("Attachment too big!!");
                        // Drains the rest of the input so the reported size is the source's full
                        // length rather than the point where copying stopped.
                        size += sizeToError(is);
                        throw new AttachmentCopyException(Failure.TOO_BIG, null, size);
                    }
                }
            } catch (FileNotFoundException e) {
                log("Internal error: Cbreeze claimed to create " + Logger.redact(tgt) + " for attachment but not found: " + e);
                throw new AttachmentCopyException(Failure.FILE_NOT_WRITABLE, e, size);
            } catch (IOException e) {
                log("Internal error: Cbreeze claimed to create " + Logger.redact(tgt) + " for attachment but cannot be opened: " + e);
                throw new AttachmentCopyException(Failure.FILE_NOT_WRITABLE, e, size);
            }
        } catch (FileNotFoundException e) {
            log("Unable to open URI for attachment from other app: " + Logger.redact(src) + " : " + e);
            throw new AttachmentCopyException(Failure.URI_NOT_FOUND, e, size);
        } catch (IOException e) {
            log("Unable to open URI for attachment from other app: " + Logger.redact(src) + " : " + e);
            throw new AttachmentCopyException(Failure.URI_NOT_READABLE, e, size);
        } catch (SecurityException e) {
            log("Unable to open URI for attachment from other app: " + Logger.redact(src) + " : " + e);
            throw new AttachmentCopyException(Failure.URI_PERMISSIONS, e, size);
        }
        // Copy succeeded
        return size;
    }

    /**
     * Reads the remaining input only to count it, discarding the data; stops at end of stream or
     * on any error and returns what it counted.
     */
    private long sizeToError(InputStream is) {
        long size = 0;
        try {
            byte[] buffer = new byte[65536];
            int read;
            do {
                read = is.read(buffer, 0, buffer.length);
                if(read <= 0) return size;
                size += read;
            } while(true);
        } catch (Throwable th) {
            // Unable to copy entire file to determine size
            // We don't call GUI from here, leave that to the caller when they propagate the exception
        }
        return size;
    }

    /**
     * Clearing the callback makes getParent() return null, so no result reaches the old caller;
     * the copy thread notices killed at its next check. kill() itself leaves the copier in
     * copiers.
     */
    private void kill() {
        killed = true;
        callback = null;
    }

    /**
     * Passed to Callback.loadError(); copyOffThread() does not report SUCCESS or KILLED through
     * it.
     */
    public static enum Failure {
        SUCCESS,
        INTERNAL,
        URI_NOT_FOUND,
        URI_PERMISSIONS,
        URI_NOT_READABLE,
        FILE_NOT_WRITABLE,
        TOO_BIG,
        KILLED,
        RESTORE_FAILED
    }

    /**
     * A finished copy in pendingDir, waiting for the user to send or remove it. finished is
     * guarded by the class lock, so only one of send() and delete() goes ahead, and only once.
     */
    public static class CopiedAttachment {

        public final String userFilename;
        public final String mimeType;
        private final String path;
        public final long size;
        public final int width;
        public final int height;
        public final String jobID;

        private boolean finished;   // Set when it's deleted or attached to a message

        public CopiedAttachment(String _userFilename, String _mimeType, String _path, long _size, int _width, int _height, String _jobID) {
            userFilename = _userFilename;
            mimeType = _mimeType;
            path = _path;
            size = _size;
            width = _width;
            height = _height;
            jobID = _jobID;
        }

        /**
         * Rejects text longer than 4000 code points before claiming the attachment, so the caller
         * can shorten the text and try again; a surrogate pair counts as one. It then drops the
         * attachment from copiedAttachments, so cancel() no longer deletes the file handed to
         * actionCopySendIMAttachment.
         */
        public boolean send(String messageText, long replyToIndex, String imID, ECAPICommands apiCommands) {
            int strSize = messageText.codePointCount(0, messageText.length());
            if(strSize > 4000) {
                return false;
            }
            synchronized (AttachmentCopier.class) {
                if (finished) return false;
                finished = true;
            }
            log("Attachment copied to Cbreeze-managed storage: " + Logger.redact(userFilename) + " type " + mimeType + " at " + Logger.redact(path));
            remove(this);
            apiCommands.actionCopySendIMAttachment(imID, path, userFilename, mimeType, size, width, height, messageText, replyToIndex);
            return true;
        }

        public String getPath() {
            return path;
        }

        /**
         * Returns false when already sent or deleted; the map entry is left for the caller to
         * remove, as cancel() does.
         */
        public boolean delete() {
            synchronized (AttachmentCopier.class) {
                if(finished) return false;
                finished = true;
            }
            return new File(path).delete();
        }
    }

    /**
     * Registers a restored CopiedAttachment under its job id; a job id that is already present
     * raises a RuntimeException instead of being replaced.
     */
    private static synchronized CopiedAttachment addCopied(String userFilename, String mimeType, String filename, long size, int width, int height, String jobID) {
        CopiedAttachment copied = new CopiedAttachment(userFilename, mimeType, filename, size, width, height, jobID);
        if(copiedAttachments.containsKey(jobID)) throw new RuntimeException("Job ID \"" + jobID + "\" already in use while restoring");
        copiedAttachments.put(jobID, copied);
        return copied;
    }

    // Adds an extension derived from the MIME type to filenames that have none
    public static String getPreferredStoreFilename(String userFilename, String _mimeType) {
        // Returns null for a null or empty name, and returns any name containing a dot unchanged,
        // for example "report.v2".
        if(userFilename == null || userFilename.isEmpty()) return null;
        if(userFilename.indexOf('.') != -1) return userFilename;
        // We have to guess the extension from the MIME type
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String extension = map.getExtensionFromMimeType(_mimeType);
        if(extension != null) {
            // For example, "photo" with "image/png" gives "photo.png", and a type the map does not
            // know gives "photo.dat".
            return userFilename + "." + extension;
        } else {
            return userFilename + ".dat";
        }
    }

    /**
     * Carries the Failure mode and the byte count known at the time; the two-argument form records
     * -1 for an unknown size. The cause is kept in its own field and shown by toString(), not
     * passed to Exception.
     */
    private static class AttachmentCopyException extends Exception {
        AttachmentCopyException(Failure mode, Exception cause) {
            this(mode, cause, -1);
        }

        AttachmentCopyException(Failure mode, Exception cause, long size) {
            this.mode = mode;
            this.cause = cause;
            this.size = size;
        }

        @Override
        public String toString() {
            return super.toString() + ":" + mode + ":" + size + ":" + cause;
        }

        Failure mode;
        Exception cause;
        long size;
    }

    /**
     * An inner class because it uses the copier's contentResolver and origMIMEType; width and
     * height describe the image as displayed, after EXIF orientation.
     */
    private class Dimensions {
        int width, height, exifOrientation;

        Dimensions(Uri _uri) throws FileNotFoundException, IOException {
            BitmapFactory.Options opts;
            try (InputStream stream = contentResolver.openInputStream(_uri)) {
                opts = new BitmapFactory.Options();
                // Reads only the header, filling outWidth and outHeight without allocating pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, opts);
                width = opts.outWidth;
                height = opts.outHeight;
            }
            // Reopen because the first decode consumed the stream
            try (InputStream stream = contentResolver.openInputStream(_uri)) {
                exifOrientation = EXIFUtil.getOrientation(stream, origMIMEType);
                // When EXIFUtil reports that the orientation swaps the axes, width and height are
                // exchanged so that tooBig() and shrink() see the upright size.
                if(EXIFUtil.shouldSwapDimensions(exifOrientation)) {
                    int t = height; height = width; width = t;
                    log("Swapped image dimensions: " + width + " x " + height);
                }
            }
            log("Dimensions for " + Logger.redact(_uri) + " : " + this);
        }

        @Override
        public String toString() {
            return width + "x" + height + ":" + exifOrientation;
        }

        public boolean tooBig() {
            return width > DOWNSCALE_MAX_PIXELS || height > DOWNSCALE_MAX_PIXELS;
        }

        /**
         * Halves each side, rounding up: 4097 becomes 2049, and 2049 becomes 1025, following a
         * decode with inSampleSize doubled.
         */
        public void shrink() {
            width += width&1;   // So that we round up
            width /= 2;
            height += height&1;
            height /= 2;
        }
    }

    /**
     * Debug-level log under this class's name through the app Logger; callers pass paths and URIs
     * through Logger.redact first.
     */
    private static void log(String msg) {
        Logger.get().log(Log.DEBUG, AttachmentCopier.class.getName(), msg);
    }


}
