/*
 * Reads the device's suggested output sample rate and frames-per-buffer from the AudioManager and
 * hands them, with performance mode on, to native OpenSL ES setup in the library loaded by the
 * static initializer. One process-wide instance exists; initAudioSupport grabs the system services
 * on the caller's thread and queues init on a static single-thread executor, so the property
 * lookup and native call run off the caller. The doneInit flag makes every init after the first
 * return at once. It also reports whether the phone's manufacturer is Samsung.
 */
package com.torretia.breeze2.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.torretia.breeze2.service.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AudioSupport {
    private static final AudioSupport instance = new AudioSupport();

    private static String TAG = "SL-Audio";

    public static AudioSupport get() {
        return instance;
    }

    private AudioSupport() {
    }

    private void log(int level, String msg) {
        Logger.get().log(level, TAG, msg);
    }

    private boolean doneInit;

    /**
     * audioMgr is assigned before the task is queued, so the queued init finds it set; a repeat
     * call replaces audioMgr, but its queued init returns immediately.
     */
    public void initAudioSupport(Context context) {
        audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final PackageManager pm = context.getPackageManager();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                init(pm);
            }
        });
    }

    private AudioManager audioMgr;

    /**
     * One worker thread runs queued init tasks in submission order, so two of them never test and
     * set doneInit at the same time.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    private void init(PackageManager pm) {
        if (doneInit) {
            return;
        }
        doneInit = true;

        Logger.get().log(Log.DEBUG, TAG, "Setting up audio...");

        String configSampleRate = audioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String configBufferSize = audioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        // getProperty returns null when the device reports no value, and then nothing is passed to
        // native code.
        if (configSampleRate != null && configBufferSize != null) {
            int samplesPerSec = Integer.parseInt(configSampleRate);
            int framesPerBuffer = Integer.parseInt(configBufferSize);
            Logger.get().log(Log.DEBUG, TAG, "Sample rate " + configSampleRate + " hz, " +
                    configBufferSize + " frames");

            // Zero or negative values are skipped; for example "48000" and "192" pass 48000 Hz and
            // 192 frames to the native call.
            if (samplesPerSec > 0 && framesPerBuffer > 0) {
                setOpenSlesSuggestedOutputConfig(samplesPerSec, framesPerBuffer, true);
            }
        } else {
            Logger.get().log(Log.DEBUG, TAG, "Low-latency audio info returned NULL");
        }
    }

    private static native void setOpenSlesSuggestedOutputConfig(int samplesPerSec, int framesPerBuffer, boolean performanceMode);

    public static boolean isBuggySamsungPhone() {
        Logger.get().log(Log.DEBUG, TAG, "Phone manufacturer \"" + Build.MANUFACTURER + "\" model \"" + Build.MODEL + "\"");
        // Matches any model whose manufacturer string is "samsung" in any letter case.
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    static {
        // Runs when the class is first initialized, so the native method is bound before init can
        // call it.
        System.loadLibrary("TorreTiaBreeze");
    }
}
