/*
 * Chooses and tracks the audio output route for calls through one shared instance. Requests go
 * through set, which replaces handset with a plugged-in wired device, remembers the non-Bluetooth
 * mode to fall back to and hands the mode to switchNow, which sends the matching device's
 * unique_id through ECAPICommands. updateState takes the selection actually reported by
 * StateTracker and clears the pending target once that target is reached. Available outputs are
 * read from AudioManager into lastAvailableModes on init, on foreground and on wired plug changes.
 * set and setForCall read lastAvailableModes, so init or onForeground must run before them.
 */
package com.torretia.breeze2.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.uihelpers.AppVisibility;

public class SpeakerSwitch implements StateListener, AppVisibility.AppInvisibleCallback {
    /**
     * Built eagerly when the class loads, and the constructor reads
     * ApplicationBreeze2.getCurrentContext(), so that context must already exist the first time
     * getInstance is called.
     */
    private static final SpeakerSwitch instance = new SpeakerSwitch();
    private AudioManager audioManager;
    /**
     * Last mode reported through updateState; stays null until the first valid report.
     */
    private SpeakerMode currentMode;
    /**
     * Mode requested but not yet confirmed; null when nothing is pending.
     */
    private SpeakerMode targetMode;
    private ECAPIPhoneState.DeviceSelection.DeviceSet speakerSet;
    /**
     * Last non-Bluetooth mode requested; set returns to it when Bluetooth fails or no headset is
     * found.
     */
    private SpeakerMode modeBeforeBluetooth = SpeakerMode.DEFAULT_MODE;
    /**
     * Last wired plug state seen, kept so that repeated plug broadcasts with the same state are
     * ignored.
     */
    private boolean hadWiredHeadphones;
    private boolean hadWiredHeadset;
    private boolean lastSwitchWasOnStartCall;
    /**
     * Remembered so that a wired plug change can run setForCall again with the same call type.
     */
    private boolean callWasAudioOnly;
    private Handler handler;
    private AvailableModes lastAvailableModes;

    private SpeakerSwitch() {
        this.audioManager = (AudioManager) ApplicationBreeze2.getCurrentContext().getSystemService(Context.AUDIO_SERVICE);
    }
    @Override
    public void onForeground() {
        updateAvailableModes();
    }

    public void toggle() {
        AvailableModes availableModes = this.getAvailableModes();
        // A pending request takes precedence over the reported mode, so repeated taps before
        // confirmation cycle on from the requested mode. For example, from SPEAKERPHONE it goes to
        // Bluetooth if SCO is available, otherwise to handset, which set may turn into a wired
        // device.
        switch (this.getTargetMode() == null ? this.getCurrentMode() : this.getTargetMode()) {
            case HANDSET:
            case WIRED_HEADPHONES:
            case WIRED_HEADSET:
            case BLUETOOTH_ENABLED:
            case BLUETOOTH_PENDING: {
                this.set(SpeakerMode.SPEAKERPHONE, false);
                break;
            }
            case SPEAKERPHONE: {
                if (availableModes.bluetooth) {
                    this.set(SpeakerMode.BLUETOOTH_PENDING, false);
                    break;
                }
                this.set(SpeakerMode.HANDSET, false);
                break;
            }

            default: {
                this.log(2, "In unknown/bluetooth mode " + this.getTargetMode());
                this.set(SpeakerMode.SPEAKERPHONE, false);
            }
        }
    }

    public void init() {
        StateTracker.get().registerSystem(this);
        AppVisibility.getInstance().addCallback(this);
        try {
            // Ends any SCO link left over from before; a failure is only logged so that init still
            // completes.
            this.audioManager.stopBluetoothSco();

        } catch (RuntimeException e) {
            Logger.get().log(this.getClass().getName(), "Precautionary stopBluetoothSco() failed: " + e, e);
        }
        // Created on the thread that calls init; onNoBluetoothHeadset posts to it, so it must not
        // be called before init.
        this.handler = new Handler();
        this.updateAvailableModes();
    }

    public static SpeakerSwitch getInstance() {
        return instance;
    }

    public SpeakerMode getCurrentMode() {
        return this.currentMode == null ? SpeakerMode.DEFAULT_MODE : this.currentMode;
    }

    /**
     * A pending Bluetooth mode, whether current or requested, is reported as BLUETOOTH_ENABLED.
     * Otherwise it returns the requested mode, or the current mode when nothing is pending, which
     * can be null before the first state report.
     */
    public SpeakerMode getTargetMode() {
        if (this.currentMode == SpeakerMode.BLUETOOTH_PENDING) {
            return SpeakerMode.BLUETOOTH_ENABLED;
        }
        if (this.targetMode == SpeakerMode.BLUETOOTH_PENDING) {
            return SpeakerMode.BLUETOOTH_ENABLED;
        }
        return this.targetMode == null ? this.currentMode : this.targetMode;
    }

    private boolean isBluetooth(SpeakerMode mode) {
        return mode == SpeakerMode.BLUETOOTH_ENABLED || mode == SpeakerMode.BLUETOOTH_PENDING;
    }

    /**
     * Returns false only when a Bluetooth request is rejected; an unchanged target also returns
     * true.
     */
    public boolean set(SpeakerMode mode, boolean onStartCall) {
        this.log(3, "Set mode to " + mode);
        // Read before mode is rewritten, for the already-connected check below.
        SpeakerMode target = this.getTargetMode();
        // A wired headset with a microphone is preferred over the handset, then any wired output.
        if (mode == SpeakerMode.HANDSET && this.lastAvailableModes.wiredHeadset) {
            this.log(3, "Handset request, using wired headset instead");
            mode = SpeakerMode.WIRED_HEADSET;
        } else if (mode == SpeakerMode.HANDSET && this.lastAvailableModes.wiredHeadphonesOrHeadset) {
            this.log(3, "Handset request, using wired headphones instead");
            mode = SpeakerMode.WIRED_HEADPHONES;
        }
        // Compares with the raw targetMode, so the check matches only while a request is pending.
        // Once a request is confirmed targetMode is null, and asking for the current mode again
        // resends it.
        if (mode == this.targetMode) {
            return true;
        }
        // BLUETOOTH_ENABLED is reached only through onBluetoothSucceeded, which calls switchNow
        // directly.
        if (mode == SpeakerMode.BLUETOOTH_ENABLED) {
            throw new IllegalArgumentException("Cannot set BLUETOOTH_ENABLED directly");
        }
        if (mode == SpeakerMode.BLUETOOTH_PENDING && !this.audioManager.isBluetoothScoAvailableOffCall()) {
            this.log(2, "Bluetooth not available");
            return false;
        }
        if (mode == SpeakerMode.BLUETOOTH_PENDING && target == SpeakerMode.BLUETOOTH_ENABLED && BluetoothStatus.getBluetoothStatus() == 1) {
            this.log(3, "Bluetooth is already connected");
            return false;
        }
        this.lastSwitchWasOnStartCall = onStartCall;
        // Bluetooth modes are not stored, so falling back from Bluetooth never leads back to
        // Bluetooth.
        if (!this.isBluetooth(mode)) {
            this.modeBeforeBluetooth = mode;
        }
        this.switchNow(mode);
        return true;
    }

    private boolean waitingForBluetooth() {
        return this.currentMode == SpeakerMode.BLUETOOTH_PENDING || this.targetMode == SpeakerMode.BLUETOOTH_PENDING;
    }

    public void onNoBluetoothHeadset() {
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                // Runs on the handler's thread, so the caller can be on any thread.
                SpeakerSwitch.this.log(3, "No Bluetooth headset available");
                SpeakerSwitch.this.set(SpeakerSwitch.this.modeBeforeBluetooth, false);
            }
        });
    }

    void switchOnBluetoothFailed() {
        this.log(3, "Bluetooth connection failed, switching to " + this.modeBeforeBluetooth);
        this.set(this.modeBeforeBluetooth, false);
    }

    void switchNow(SpeakerMode mode) {
        this.targetMode = mode;
        if (this.speakerSet != null) {
            // The device list is indexed by SpeakerMode ordinal, so its order must match the
            // enum's order.
            String unique_id = this.speakerSet.devices.get(mode.ordinal()).unique_id;
            this.log(3, "Switching to \"" + unique_id + "\" for " + mode);
            ECAPICommands.get().actionDSSpeakerSelect(unique_id);
        }
    }

    @Override
    public void updateState(StateDecorator state) {
        if (!state.isValid()) {
            return;
        }
        long speaker = state.device_selection.speakers.current;
        // A value of -1 means no selection has been reported, and it leaves the state unchanged.
        if (speaker == -1) {
            return;
        }
        // Keeps the ordinal lookup in bounds. With N modes only 0 to N-1 are accepted, and any
        // other value is logged and dropped.
        if (speaker > (long) (SpeakerMode.values().length - 1) || speaker < 0) {
            this.log(2, "Unknown device selection " + speaker);
            return;
        }
        SpeakerMode oldMode = this.currentMode;
        this.currentMode = SpeakerMode.values()[(int) speaker];
        // Reaching the requested mode clears the request, and getTargetMode then falls back to
        // currentMode.
        if (this.targetMode == this.currentMode) {
            this.targetMode = null;
            this.log(3, "Successfully switched to " + this.currentMode);
        } else if (oldMode == null) {
            this.log(3, "Initialised mode to " + this.currentMode);
        } else if (oldMode != this.currentMode) {
            this.log(2, "Current mode mysteriously switched from " + oldMode + " to " + this.currentMode);
        }
        // A switch requested before the device set was known is applied now
        if (this.speakerSet == null) {
            // Captured only once, from the first valid state that carries a selection.
            this.speakerSet = state.device_selection.speakers;
            if (this.targetMode != null) {
                this.log(3, "Late switch");
                this.switchNow(this.targetMode);
            }
        }
    }

    private void log(int prio, String msg) {
        Logger.get().log(prio, this.getClass().getName(), msg);
    }

    /**
     * Acts only while Bluetooth is pending. It calls switchNow directly because set rejects
     * BLUETOOTH_ENABLED.
     */
    public void onBluetoothSucceeded() {
        if (this.waitingForBluetooth()) {
            this.switchNow(SpeakerMode.BLUETOOTH_ENABLED);
        }
    }

    public void onBluetoothFailed() {
        // Also falls back when Bluetooth was already active, not only when it was pending.
        if (this.waitingForBluetooth() || this.currentMode == SpeakerMode.BLUETOOTH_ENABLED) {
            this.switchOnBluetoothFailed();
        }
    }

    @Override
    public void onBackground() {
    }

    /**
     * A2DP and SCO are tracked separately. In AvailableModes, SCO alone marks Bluetooth as usable
     * for calls, and A2DP alone turns off handset.
     */
    private AvailableModes generateAvailableModes() {
        boolean hasA2DP = false;
        boolean hasSCO = false;
        boolean hasWiredHeadphones = false;
        boolean hasWiredHeadset = false;
        AudioDeviceInfo[] audioDeviceInfo = this.audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : audioDeviceInfo) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) hasA2DP = true;
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) hasSCO = true;
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) hasWiredHeadphones = true;
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) hasWiredHeadset = true;
        }
        this.log(3, "hasA2DP = " + hasA2DP + " hasSCO = " + hasSCO);
        return new AvailableModes(hasA2DP, hasSCO, hasWiredHeadphones, hasWiredHeadset);
    }

    public void setForCall(boolean audioOnly, boolean isOnStartCall) {
        this.callWasAudioOnly = audioOnly;
        this.log(3, "Set for call (audioOnly=" + audioOnly + ")");
        // Set before choosing a route, so a failed Bluetooth attempt returns to handset for
        // audio-only calls and to speakerphone otherwise.
        this.modeBeforeBluetooth = audioOnly ? SpeakerMode.HANDSET : SpeakerMode.SPEAKERPHONE;
        // Priority order: wired headset, then any wired output, then Bluetooth when both A2DP and
        // SCO are present, then handset when only A2DP is present, then the fallback above.
        if (lastAvailableModes.wiredHeadset) {
            this.log(3, "Using wired headset");
            this.set(SpeakerMode.WIRED_HEADSET, isOnStartCall);
        } else if (lastAvailableModes.wiredHeadphonesOrHeadset) {
            this.log(3, "Using wired headphones");
            this.set(SpeakerMode.WIRED_HEADPHONES, isOnStartCall);
        } else if (this.lastAvailableModes.a2dp && this.lastAvailableModes.sco) {
            this.log(3, "Using Bluetooth by default...");
            this.set(SpeakerMode.BLUETOOTH_PENDING, isOnStartCall);
        } else if (this.lastAvailableModes.a2dp){
            this.log(3, "Using handset with A2DP mode only Bluetooth headset");
            this.set(SpeakerMode.HANDSET, isOnStartCall);
        } else {
            this.set(this.modeBeforeBluetooth, isOnStartCall);
        }
    }

    public void onWiredHeadsetPlugged(int state, String name, int microphone) {

        // A state or microphone of -1 carries no information and is ignored. For example, state 1
        // with microphone 0 gives headphones but no headset, and state 0 clears both.
        if (state == -1) return;
        if (microphone == -1) return;
        boolean headset = state == 1 && microphone == 1;
        boolean headphones = state == 1;
        this.log(3, "Wired " + (microphone == 1 ? "headset" : "headphones") + " " + (state == 1 ? "plugged in" : "unplugged (" + name + ")"));

        // Only a real change reads the devices again and re-routes the call. The re-route is
        // marked as not being on call start.
        if (headphones == this.hadWiredHeadphones && headset == this.hadWiredHeadset) return;

        this.hadWiredHeadphones = headphones;
        this.hadWiredHeadset = headset;
        updateAvailableModes();
        this.setForCall(this.callWasAudioOnly, false);
    }

    public boolean getLastSwitchWasOnStartCall() {
        return this.lastSwitchWasOnStartCall;
    }

    public AvailableModes getAvailableModes() {
        return this.lastAvailableModes;
    }

    public AvailableModes updateAvailableModes() {
        this.lastAvailableModes = this.generateAvailableModes();
        return this.lastAvailableModes;
    }

    /**
     * Snapshot of outputs taken when it is built. bluetooth follows SCO, handset is false when
     * A2DP is present, and speaker is always true.
     */
    public class AvailableModes {
        public final boolean wiredHeadphonesOrHeadset;
        public final boolean wiredHeadset;
        public final boolean speaker;
        public final boolean bluetooth;
        public final boolean handset;
        private final boolean a2dp;
        private final boolean sco;

        AvailableModes(boolean a2dp, boolean sco, boolean wiredHeadphones, boolean wiredHeadset) {
            this.a2dp = a2dp;
            this.sco = sco;
            this.bluetooth = sco;
            this.wiredHeadphonesOrHeadset = wiredHeadphones || wiredHeadset;
            this.wiredHeadset = wiredHeadset;
            this.handset = !a2dp;
            this.speaker = true;
        }
    }

}
