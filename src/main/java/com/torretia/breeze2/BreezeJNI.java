/*
 * Connects Java code with the native library loaded in the static block. phoneLoopInit decides
 * whether this is a first start, moves the two settings files between the files and no-backup
 * directories, and then starts the native loop with both directory paths. The other public methods
 * wrap camera, screen-share, audio, connectivity and action calls. Most of them catch failures:
 * plain exceptions are logged through PrintException, and more serious throwables go to
 * BreezeExceptionHandler. This keeps errors from propagating to whoever invoked the wrapper.
 */
package com.torretia.breeze2;

import android.content.Context;
import android.os.Build;
import android.os.DeadSystemException;

import com.torretia.breeze2.audio.AudioSupportJNI;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.BreezeExceptionHandler;
import com.torretia.breeze2.service.ConnectivityInfo;
import com.torretia.breeze2.service.ConnectivityReceiver;
import com.torretia.breeze2.service.FirstStartTracker;
import com.torretia.breeze2.service.JNIConnectivityInfo;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.PhoneLoopService;
import com.torretia.breeze2.video.AndroidCameraCapture;
import com.torretia.breeze2.video.ScreenShare;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;

public class BreezeJNI {

    private static final String TAG = "TorreTiaJNI";
    /**
     * Action text goes out as UTF-8 bytes in actionStart, and results come back through
     * actionFinish decoded with the same charset.
     */
    private static final Charset utf8 = Charset.forName("UTF-8");

    public static final boolean DEV_BUILD = false;

    static {
        // Runs once, when the class is initialised, so the native methods declared below are bound
        // before any of them can be called.
        System.loadLibrary("TorreTiaBreeze");
    }

    public static void phoneLoopInit() {
        File noBackup = ApplicationBreeze2.getCurrentContext().getNoBackupFilesDir().getAbsoluteFile();
        File files = ApplicationBreeze2.getCurrentContext().getFilesDir().getAbsoluteFile();
        log(3, "Files dir: " + Logger.redact(files));
        log(3, "No backup dir: " + Logger.redact(noBackup));

        File files_settings_dat = new File(new File(new File(files, ".TorreTia"), "Breeze"), "settings.dat");
        File oldInstallSettings = new File(noBackup, "settings.dat");
        File oldInstallDb = new File(noBackup, "settings.db");
        File realInstallSettingsDb = new File(new File(new File(files, ".TorreTia"), "Breeze"), "settings.db");
        // First start is true only when none of the four candidate settings files exist. For
        // example, a leftover settings.db in the no-backup directory alone is enough to make this
        // false.
        boolean isFirstStart = !files_settings_dat.exists() && !oldInstallSettings.exists() && !oldInstallDb.exists() && !realInstallSettingsDb.exists();
        FirstStartTracker.getInstance().set(isFirstStart);
        boolean filesMoved = false;
        // settings.dat goes from the files dir to the no-backup dir
        if (files_settings_dat.exists() && !oldInstallSettings.exists()) {
            log(2, "Moving settings.dat from \"" + Logger.redact(files_settings_dat) + "\" to \"" + Logger.redact(oldInstallSettings) + "\"");
            // If the rename fails, the source is deleted, so settings.dat is not left in the files
            // directory. filesMoved is still set, so the resulting layout gets logged.
            if (!files_settings_dat.renameTo(oldInstallSettings)) {
                log(2, "Moving settings.dat failed!");
                //noinspection ResultOfMethodCallIgnored
                files_settings_dat.delete();
            }
            filesMoved = true;
        }
        // settings.db goes from the no-backup dir to the files dir
        if (oldInstallDb.exists() && !realInstallSettingsDb.exists()) {
            log(2, "Moving settings.db from \"" + Logger.redact(oldInstallDb) + "\" to \"" + Logger.redact(realInstallSettingsDb) + "\"");
            //noinspection ResultOfMethodCallIgnored
            realInstallSettingsDb.getParentFile().mkdirs();
            if (!oldInstallDb.renameTo(realInstallSettingsDb)) {
                log(2, "Moving settings.db failed!");
                //noinspection ResultOfMethodCallIgnored
                oldInstallDb.delete();
            }
            filesMoved = true;
        }
        // The directory trees are dumped only after a migration attempt, to record where the files
        // ended up.
        if (filesMoved) {
            logDir(files);
            logDir(noBackup);
        }

        // The native side receives the paths only after both moves, so it sees the settings files
        // at their post-migration locations.
        JNIphoneLoopStart(files.getPath(), noBackup.getPath());
    }

    /**
     * Recursively logs every file with its size, visiting the entries of each directory in name
     * order. The store directory is summarised by its file count instead of being listed.
     */
    private static void logDir(File dir) {
        log(3, "Directory: " + Logger.redact(dir));
        File[] list = dir.listFiles();
        if (dir.getPath().endsWith(".TorreTia/Breeze/store")) {
            log(3, "Store contains " + list.length + " files");
            return;
        } else if (null == list) {
            log(2, "Not a directory: " + Logger.redact(dir));
            return;
        }
        // File.listFiles gives no ordering guarantee, so sorting by name makes the log output
        // repeatable between runs.
        Arrays.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                String f1n = f1.getName();
                String f2n = f2.getName();
                return f1n.compareTo(f2n);
            }
        });
        for (File f : list) {
            if (f.isDirectory()) {
                logDir(f);
            } else {
                log(3, "File: " + Logger.redact(f) + " size " + f.length());
            }
        }
    }

    public static void generateCrash(String message) { JNIgenerateCrash(message); }

    /**
     * The action string is converted before the native call, so a null action fails here on the
     * Java side.
     */
    public static void actionStart(long instance, String action) { JNIactionStart(instance, action.getBytes(utf8)); }

    public static void connectivityUpdate() { JNIconnectivityUpdate(); }

    //region Camera and screen capture

    public static void cameraEnumerate(long opaque) {
        log(3, "cameraEnumerate " + opaque);
        try {
            AndroidCameraCapture.JNI_enumerateCameras(opaque);
        } catch (Exception e) {
            PrintException(e);
        }
    }

    /**
     * A failure while opening, including any exception from the capture code, is reported to the
     * caller as false after being logged.
     */
    public static boolean cameraOpen(long opaque, int index, long config) {
        log(3, "cameraOpen " + opaque);
        try {
            return AndroidCameraCapture.JNI_cameraOpen(opaque, index, config);
        } catch (Exception e) {
            PrintException(e);
            return false;
        }
    }

    public static void cameraClose(long opaque) {
        log(3, "cameraClose " + opaque);
        try {
            AndroidCameraCapture.JNI_cameraClose(opaque);
        } catch (Exception e) {
            PrintException(e);
        }
    }

    public static void screenCaptureOpen() {
        log(3, "Open screen capture");
        // Start and stop are both handed to ScreenShare's worker thread, while capture runs on the
        // calling thread with the supplied buffers.
        ScreenShare.getInstance().startOnWorkerThread();
    }

    public static void screenCapture(ByteBuffer image, ByteBuffer metadata) {
        ScreenShare.getInstance().capture(image, metadata);
    }

    public static void screenCaptureClose() {
        log(3, "Close screen capture");
        ScreenShare.getInstance().stopOnWorkerThread();
    }

    //endregion

    public static void threadDump() {
        // Requests a dump of thread stacks at priority 1, then blocks the calling thread for one
        // second.
        Logger.get().threadDump(1, "JNI");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            PrintException(e);
        }
    }

    public static void actionFinish(long instance, byte[] result) {
        try {
            // A RuntimeException is passed straight to the uncaught-exception handler instead of
            // propagating out of this method.
            ActionHandler.get().actionFinish(instance, new String(result, utf8));
        } catch (RuntimeException e) {
            new BreezeExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    public static boolean onOpenAudio(boolean routeToEarpiece) {
        try {
            return AudioSupportJNI.getInstance().onOpenAudio(routeToEarpiece);
        } catch (Throwable e) {
            new BreezeExceptionHandler().uncaughtException(Thread.currentThread(), e);
            return false;
        }
    }

    public static void onCloseAudio() {
        try {
            AudioSupportJNI.getInstance().onCloseAudio();
        } catch (Exception e) {
            PrintException(e);
        } catch (Error e) {
            new BreezeExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    public static void onStartPlaybackDevice(int fCriticalError) {
        try {
            AudioSupportJNI.getInstance().onStartPlaybackDevice(fCriticalError);
        } catch (Exception e) {
            PrintException(e);
        } catch (Error e) {
            new BreezeExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    public static JNIConnectivityInfo getConnectivityInfo() {
        try {
            // The running service is preferred as the context, and the application context is used
            // when the service instance is null.
            Context context = PhoneLoopService.getInstance();
            if (context == null) {
                Logger.get().log(3, TAG, "PhoneLoopService is not running, using ApplicationBreeze2 as context...");
                context = ApplicationBreeze2.getCurrentContext();
            }
            ConnectivityInfo connectivityInfo = ConnectivityReceiver.getConnectivityInfo(context);
            log(3, "Reporting connectivity: " + connectivityInfo.hasConnectivity + " " + connectivityInfo.type + " " + connectivityInfo.subtype);
            return connectivityInfo.export();
        } catch (Throwable t) {
            // DeadSystemException exists only from API 24, hence the version check. When it is the
            // cause, a not-available result is returned. Any other throwable goes to the handler,
            // and null is returned.
            if (Build.VERSION.SDK_INT >= 24 && t.getCause() != null && t.getCause() instanceof DeadSystemException) {
                log(3, "Ignoring DeadSystemException in ConnectivityReceiver on shutdown");
                return new JNIConnectivityInfo(false, MessageTypes.PhoneConnectionType.NOT_AVAILABLE, MessageTypes.PhoneConnectionSubType.NOT_AVAILABLE);
            } else
                new BreezeExceptionHandler().uncaughtException(Thread.currentThread(), t);
            return null;
        }
    }

    public static void TestException() {
        try {
            throw new Exception("This is an exceptional test!");
        } catch (Exception e) {
            PrintException(e);
        }
    }

    static void ThrowException() throws Exception {
        throw new Exception("Just For kicks!");
    }

    public static void PrintException(Throwable e) {
        // Builds one log entry from the throwable's toString followed by one line per stack frame,
        // and logs it at priority 1.
        StringBuffer buffer = new StringBuffer(e.toString() + "\n");
        StackTraceElement[] stack = e.getStackTrace();
        for (StackTraceElement element : stack)
            buffer.append(element.toString() + "\n");
        log(1, buffer.toString());
    }

    private static void log(int prio, String msg) {
        Logger.get().log(prio, TAG, msg);
    }

    /**
     * Implemented in the native library loaded by the static block.
     */
    private static native void JNIphoneLoopStart(String files, String noBackup);

    public static native void JNIdebugLog(int prio, String tag, String msg);

    private static native void JNIgenerateCrash(String message);

    private static native void JNIactionStart(long instance, byte[] actionXML);

    private static native void JNIconnectivityUpdate();

}
