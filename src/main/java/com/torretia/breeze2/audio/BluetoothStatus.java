/*
 * Keeps the last reported Bluetooth SCO audio state in a static field and turns each report into a
 * SpeakerSwitch callback. CONNECTED becomes a success and DISCONNECTED a failure, while ERROR,
 * CONNECTING and unknown codes are only logged. The setter and getter are static synchronized, so
 * they share the class lock. AudioSupportJNI.onStartPlaybackDevice reads the stored state to
 * decide whether to start SCO.
 */
package com.torretia.breeze2.audio;

import android.media.AudioManager;
import android.util.Log;

import com.torretia.breeze2.service.Logger;

public class BluetoothStatus {
    /**
     * Holds a raw AudioManager SCO state code, and stays at Java's default 0 until the first
     * report.
     */
    private static int bluetoothStatus;
    private static void log(int level, String log) {
        Logger.get().log(level, BluetoothStatus.class.getName(), log);
    }

    synchronized public static void setBluetoothStatus(int bluetoothStatus) {
        // The new state is stored before SpeakerSwitch is notified, so a getBluetoothStatus call
        // made from that callback sees it. The callbacks run while this class's lock is held.
        BluetoothStatus.bluetoothStatus = bluetoothStatus;
        log(Log.DEBUG, "Bluetooth status now " + btStatusString(bluetoothStatus));
        switch (BluetoothStatus.bluetoothStatus) {
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                log(Log.DEBUG, "Error getting bluetooth status, waiting...");
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                log(Log.DEBUG, "Waiting...");
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                SpeakerSwitch.getInstance().onBluetoothSucceeded();
                break;
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                SpeakerSwitch.getInstance().onBluetoothFailed();
                break;
            default:
                log(Log.DEBUG, "Unknown bluetooth status " + bluetoothStatus);
                break;
        }
    }

    private static String btStatusString(int status) {
        switch (status) {
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                return "ERROR";
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                return "CONNECTING";
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                return "CONNECTED";
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                return "DISCONNECTED";
        }
        // Codes outside the four known states are shown with their number, for example 7 becomes
        // "UNKNOWN:7".
        return "UNKNOWN:" + status;
    }

    synchronized public static int getBluetoothStatus() {
        return bluetoothStatus;
    }
}
