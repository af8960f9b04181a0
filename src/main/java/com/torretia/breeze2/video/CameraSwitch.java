package com.torretia.breeze2.video;

import android.os.Handler;
import android.os.SystemClock;

import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.Logger;

/**
 * Process-wide singleton that tracks whether a camera switch is in progress and whether to show
 * the switching spinner. It is rebuilt from each phone state pushed through updateState.
 */
public class CameraSwitch implements StateListener {
    private final static CameraSwitch instance = new CameraSwitch();
    /**
     * Time after which a spinner is shown on startup if the camera hasn't opened yet.
     */
    static final long SHOW_SPINNER_AFTER = 2000; // Timer is set to fire 1ms after this
    private StateDecorator phoneState;
    private boolean stateSwitchingCameras;
    /** Flag for when we received state with a call, used to clear state on call end */
    private boolean hasCall;
    /** Becomes true when the camera first opens. Cleared when no longer in a call */
    private boolean hasShownVideoFrame;
    /** Time when the camera started opening. Reset to -1 when no longer in a call */
    private long timeStartedOpeningCamera = -1;
    private boolean oneCameraOrLess;

    /**
     * Registers with StateTracker during static initialisation, so the first getInstance call must
     * happen where a Handler can be created on a looper thread.
     */
    private CameraSwitch() {
        StateTracker.get().registerSystem(this);
        this.phoneState = StateTracker.get().getPhoneState();
        handler = new Handler();
    }

    public static CameraSwitch getInstance() {
        return instance;
    }

    /**
     * While switching, the spinner shows at once if video has appeared before in this call. Before
     * the first frame it waits until the camera has been opening for at least SHOW_SPINNER_AFTER ms.
     */
    public boolean shouldShowSpinner() {
        if (!stateSwitchingCameras) {
            return false;
        }
        if (hasShownVideoFrame) {
            return stateSwitchingCameras;
        }
        // -1 means no open attempt has been timed yet, so the spinner is not shown.
        if (timeStartedOpeningCamera <= 0) {
            return false;
        }
        if (SystemClock.elapsedRealtime() - timeStartedOpeningCamera >= SHOW_SPINNER_AFTER) {
            log(3, "Still waiting for camera to open on startup, showing spinner...");
            return true;
        }
        return false;
    }

    /**
     * Asks for the camera after the current one, wrapping round. With 3 cameras and current 2, the
     * next index is 0.
     */
    public void startSwitchCameras() {
        // Ignore rapid switch commands
        if (shouldShowSpinner()) {
            log(3, "Ignoring second click on switch cameras");
            return;
        }
        if (phoneState.device_selection.cameras.devices.isEmpty()) {
            log(3, "Trying to switch cameras with no cameras array!");
            return;
        }
        if (phoneState.device_selection.cameras.devices.size() == 1) {
            log(3, "Trying to switch cameras with only 1 camera");
            return;
        }
        int current = (int) phoneState.device_selection.cameras.current;
        int next = current + 1;
        if (next >= phoneState.device_selection.cameras.devices.size()) {
            next = 0;
        }

        String unique_id = phoneState.device_selection.cameras.devices.elementAt(next).unique_id;
        ECAPICommands.get().actionCameraSwitch(unique_id);
        log(3, "Switching to camera " + next + " ("
                + phoneState.device_selection.cameras.devices.get(next).name
                + ") from " + phoneState.device_selection.cameras.current);
    }

    private void log(int prio, String msg) {
        Logger.get().log(prio, CameraSwitch.class.getSimpleName(), msg);
    }

    /**
     * Order matters here: the call-end reset happens before the camera checks, so a new call
     * starts with a fresh startup timer.
     */
    @Override
    public void updateState(StateDecorator state) {
        phoneState = state;
        ECAPIPhoneState.Calls.Call activeCall = state.getAnyCall();
        boolean isInCall = activeCall != null;
        if (hasCall != isInCall) {
            hasCall = isInCall;
            // Clear state when calling ends
            if (!isInCall) {
                hasShownVideoFrame = false;
                timeStartedOpeningCamera = -1;
                stateSwitchingCameras = false;
            }
        }

        oneCameraOrLess = phoneState.device_selection.cameras.devices.size() < 2;
        log(3, "Cameras: current " + phoneState.device_selection.cameras.current + " active " + phoneState.device_selection.cameras.active + " total " + phoneState.device_selection.cameras.devices.size());
        // With fewer than two cameras there is nothing to switch, so the spinner state is forced
        // off and the open timer is left untouched.
        if (oneCameraOrLess) {
            log(2, "Insufficient cameras (" + phoneState.device_selection.cameras.devices.size() + ")");
            stateSwitchingCameras = false;

            return;
        }
        // Active differing from current means the requested camera has not opened yet.
        boolean switching = phoneState.device_selection.cameras.active != phoneState.device_selection.cameras.current;
        if (stateSwitchingCameras != switching) {
            stateSwitchingCameras = switching;
            if (switching) {
                log(3, "Switching cameras in state");
            } else {
                log(3, "Finished switching cameras in state");
            }
        }

        if (phoneState.device_selection.cameras.active != -1) {
            // camera has opened so no need for a timeout to 'stop' it
            if (!hasShownVideoFrame) {
                log(3, "Camera is now open for the first time, clearing startup spinner if any");
                hasShownVideoFrame = true;
            }
        } else if (isInCall && timeStartedOpeningCamera == -1) {
            log(3, "Started opening camera, will show spinner in " + SHOW_SPINNER_AFTER + " if not open by then...");
            timeStartedOpeningCamera = SystemClock.elapsedRealtime();

            // The delayed update makes shouldShowSpinner run again once the 2000 ms threshold has
            // passed, even if no other state arrives.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeoutSpinner();
                }
            }, SHOW_SPINNER_AFTER + 1);
        }
    }

    private Handler handler;

    /**
     * Runs on the handler thread. It does nothing if the call has already ended.
     */
    private void timeoutSpinner() {
        if (phoneState.getAnyCall() == null) {
            return;
        }

        log(3, "May show spinner...");

        StateTracker.get().forceStateUpdate();
    }

    public boolean oneCameraOrLess() {
        return oneCameraOrLess;
    }
}
