package com.torretia.breeze2.ui.helpers;

import android.content.Context;
import android.os.Handler;

import com.torretia.breeze2.service.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TempDirs {
    private static final String TEMP_SHARABLE_DIR = ".TorreTia/Breeze/temp";
    public static final String ATTACHMENTS_TEMP_DIR = ".TorreTia/Breeze/uitemp";
    public static final String ATTACHMENTS_PENDING_DIR = ".TorreTia/Breeze/pending";
    public static final String LOG_DIR = ".TorreTia/Breeze/Logs";

    /**
     * One thread serialises every disk access here, which is what lets tempDir be read and set
     * without a lock.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Only touched on the executor thread.
     */
    private static File tempDir = null; // private as thread safety

    public interface TempFileCallback {
        void onTempFile(File tempFile);
        void onTempFailure(IOException e);
    }

    public static void makeTempFileAsync(final Context context, final String prefix, final String suffix, final TempFileCallback cb, final Handler handler) {
        // Async, as we want to avoid a disk read on the UI thread
        // Call the callback on the handler that was provided
        final File baseDir = context.getFilesDir();
        // Runs after any pending init task on the same executor, so the directory scan happens
        // first.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = makeTempDir(baseDir);
                    final File ret = File.createTempFile(prefix, suffix, dir);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onTempFile(ret);
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The callback always runs on the given handler's thread, never on the
                            // executor.
                            cb.onTempFailure(e);
                        }
                    });
                }
            }
        });
    }

    private static HashSet<File> oldTempFiles;
    private static HashSet<File> reclaimedTempFiles;
    private static boolean hasInitialised = false;
    private static boolean hasScheduledDeleteOldTempFiles = false;
    private static boolean hasDeletedOldTempFiles = false;

    public static void init(final Context context) {
        // Ensure it happens at some point - but do it async so we don't delay startup,
        // and so we can quickly scan and discard a potentially large list of temp files
        // we did not create during this life
        final File baseDir = context.getFilesDir();
        // Early exit avoids queueing redundant work; the flag is checked again inside the task
        // because two calls can both pass here.
        synchronized (TempDirs.class) {
            if (hasInitialised) {
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (TempDirs.class) {
                    if (hasInitialised) {
                        return;
                    }
                    hasInitialised = true;
                }
                makeTempDir(baseDir);
            }
        });
    }

    /**
     * Must run only on the executor; the unlocked check and set of tempDir rely on that.
     */
    private static File makeTempDir(File baseDir) {
        // private as thread safety
        if (tempDir != null) {
            return tempDir;
        }
        // We want a temp dir here which isn't mounted elsewhere so no other apps can access the files
        tempDir = new File(baseDir, TEMP_SHARABLE_DIR);
        //noinspection ResultOfMethodCallIgnored
        tempDir.mkdirs();
        // Also paranoidly remove anything from a previous run
        File[] files = tempDir.listFiles();
        // Files present when the directory is first made came from an earlier process; they are
        // recorded, not deleted, so reclaimTempFile can still rescue one.
        synchronized (TempDirs.class) {
            // Add each file to the set, assuming a later onPostResumeAnyActivity will clean them up
            if (files != null && files.length != 0) {
                oldTempFiles = new HashSet<>();
                for (File f : files) {
                    // Stored canonical so they match paths canonicalised by reclaimTempFile.
                    oldTempFiles.add(canonicalise(f));
                }
            }
        }
        return tempDir;
    }

    private static File canonicalise(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            log("Cannot canonicalise " + Logger.redact(f));
            // Falls back to the absolute path, which may then fail to match a reclaimed file and
            // get deleted.
            return f.getAbsoluteFile();
        }
    }

    public static void onPostResumeAnyActivity(final Context context) {
        // Delay the delete as we want to make sure anything we may be currently pasting
        // has finished, so as not to yank it from under the pasting process
        boolean needsInit;
        synchronized (TempDirs.class) {
            needsInit = !hasInitialised;
            // The delayed deletion is scheduled at most once per process.
            if (hasScheduledDeleteOldTempFiles) {
                return;
            }
            hasScheduledDeleteOldTempFiles = true;
        }
        if (needsInit) {
            init(context);
        }
        log("Will delete temp files...");
        // Handler() binds to the calling thread's looper, so this must be called on a thread with
        // a Looper, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Run async
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        log("Late deletion of old temp files");
                        File[] files;
                        synchronized (TempDirs.class) {
                            if (oldTempFiles == null) {
                                return;
                            }
                            // Files reclaimed before oldTempFiles existed are removed here, so
                            // they survive the deletion.
                            if (reclaimedTempFiles != null) {
                                for (File f : reclaimedTempFiles) {
                                    if (!oldTempFiles.remove(f)) {
                                        log("Temp file reclaimed on startup did not exist on restart: " + f);
                                    }
                                }
                            }
                            files = oldTempFiles.toArray(new File[oldTempFiles.size()]);
                            // Clearing the set sends later reclaims into reclaimedTempFiles, where
                            // they are logged but no longer needed.
                            oldTempFiles = null;
                            reclaimedTempFiles = null;
                            hasDeletedOldTempFiles = true;
                        }
                        if (files == null) {
                            return;
                        }
                        for (File f : files) {
                            log("Deleting old tempfile: " + Logger.redact(f));
                            // Delete result is ignored; a file that cannot be deleted stays until
                            // a later process scans it again.
                            f.delete();
                        }
                    }
                });
            }
        }, 10 * 1000);
    }

    /** Call this when a UI component uses a pre-existing temp file (perhaps one sent as Intent data)
     */
    public static synchronized void reclaimTempFile(File f) {
        f = canonicalise(f);
        // Null means either no scan has finished yet or deletion already ran; the file is noted in
        // either case.
        if (oldTempFiles == null) {
            // Old temp files already deleted, or we have only late-scheduled their deletion - make a note
            // so we can remove later
            log("Will reclaim temp file: " + Logger.redact(f));
            if (reclaimedTempFiles == null) {
                reclaimedTempFiles = new HashSet<>();
            }
            reclaimedTempFiles.add(f);
        } else {
            if (!oldTempFiles.remove(f)) {
                log("Old temp file does not exist: " + Logger.redact(f));
            } else {
                log("Will not delete re-used temp file " + Logger.redact(f));
            }
        }
    }

    private static void log(String str) {
        Logger.get().log(3, TempDirs.class.getSimpleName(), str);
    }
}
