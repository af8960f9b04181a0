/*
 * Decides whether the screen should stay on, turn off or time out, and whether the keyguard should
 * be dismissed. The inputs are call state, app visibility, audio route and the proximity sensor.
 * They arrive through updateCallState, the AppVisibility callbacks, onUnreliableVisible and
 * onProximity; each stores its value and calls updateLockMode, which recomputes both outputs from
 * all stored fields. setLockMode notifies registered callbacks only when either output changes,
 * and a callback gets the current values as soon as it registers.
 */
package com.torretia.breeze2.service;

import com.torretia.breeze2.audio.SpeakerMode;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.uihelpers.AppVisibility;

import java.util.ArrayList;

public class LockModeTracker implements AppVisibility.AppInvisibleCallback
{
    /**
     * Built at class load; the constructor registers with AppVisibility, so the foreground and
     * background callbacks start from then.
     */
    private static final LockModeTracker instance = new LockModeTracker();

    /**
     * Two separate visibility sources: this one comes from the AppVisibility callbacks, the next
     * from onUnreliableVisible. The decisions treat the app as visible when either is true.
     */
    private boolean lifecycleVisible;
    private boolean activitiesVisible;
    /**
     * Recomputed from the latest phone state by updateCallState; ringing and in-call can both be
     * true at once.
     */
    private boolean wasRinging;
    private boolean wasInCall;
    private boolean wasOtherValidCallState;
    /**
     * Only overwritten when updateCallState finds a call, so it keeps its last value otherwise.
     */
    private boolean wasAudioOnlyCall;
    private SpeakerMode speakerMode;

    private boolean proximityDetectedNearObject = false;

    public enum SCREEN_LOCK_MODE
    {
        // Keep the screen on
        ON,
        // Turn off the screen
        OFF,
        // Allow the screen to automatically turn off
        TIMEOUT
    }

    /**
     * Starts at TIMEOUT with no keyguard request, which matches the no-call result, so a first
     * update with no call notifies nobody.
     */
    private SCREEN_LOCK_MODE currentLockMode = SCREEN_LOCK_MODE.TIMEOUT;
    private boolean currentWantKeyguardLock = false;

    public interface LockModeCallback
    {
        void onLockModeChanged(SCREEN_LOCK_MODE lockMode, boolean wantKeyguardLock);
    }

    private ArrayList<LockModeCallback> lockModeCallbacks = new ArrayList<>();

    public static LockModeTracker get()
    {
        return instance;
    }

    private LockModeTracker()
    {
        AppVisibility.getInstance().addCallback(this);
    }

    public void updateDoNotDisturb()
    {
        updateLockMode();
    }

    @Override
    public void onBackground()
    {
        // Repeated callbacks return early, so the lock mode is not recomputed or logged twice.
        if (!lifecycleVisible) {
            return;
        }

        lifecycleVisible = false;

        log("On background, activities visible = " + activitiesVisible);

        updateLockMode();
    }

    @Override
    public void onForeground()
    {
        if (lifecycleVisible) {
            return;
        }

        lifecycleVisible = true;

        log("On foreground, activities visible = " + activitiesVisible);

        updateLockMode();
    }

    public void onUnreliableVisible(boolean visible)
    {
        // Changes are tracked apart from the lifecycle flag; an unchanged value returns without
        // recomputing.
        if (activitiesVisible == visible) {
            return;
        }

        activitiesVisible = visible;

        log("On activities visible = " + activitiesVisible + " lifecycle = " + lifecycleVisible);

        updateLockMode();
    }

    public SCREEN_LOCK_MODE getLockMode()
    {
        return currentLockMode;
    }

    public void updateCallState(StateDecorator phoneState)
    {
        // Flags are cleared before each update, so a call that left the state no longer counts.
        wasInCall = false;
        wasRinging = false;
        wasOtherValidCallState = false;
        ECAPIPhoneState.Calls.Call callWasInCall = updateWasInCall(phoneState);
        if (callWasInCall != null) {
            wasAudioOnlyCall = StateDecorator.isCallAudioOnly(callWasInCall);
        }
        speakerMode = phoneState.getSpeakerMode();

        log("in call = " + wasInCall + " ringing = " + wasRinging + " other = " + wasOtherValidCallState + " audio only = " + wasAudioOnlyCall + " mode = " + speakerMode
                + " lifecycleVisible = " + lifecycleVisible + " activitiesVisible = " + activitiesVisible);

        updateLockMode();
    }

    private void log(String msg)
    {
        Logger.get().log(3, getClass().getName(), msg);
    }

    /**
     * Sets wasRinging and wasInCall independently, then returns one call in the order ongoing,
     * ringing, dialing, ended. Dialing and ended are only reached when nothing is ongoing or
     * ringing, and they set wasOtherValidCallState.
     */
    private ECAPIPhoneState.Calls.Call updateWasInCall(StateDecorator phoneState)
    {
        ECAPIPhoneState.Calls.Call primaryRinging = phoneState.getCallRinging();
        ECAPIPhoneState.Calls.Call primaryOngoing = phoneState.getCallOngoingAny();

        if (primaryRinging != null) {
            wasRinging = true;
        }

        if (primaryOngoing != null) {
            wasInCall = true;
        }

        if (primaryOngoing != null) {
            return primaryOngoing;
        }

        if (primaryRinging != null) {
            return primaryRinging;
        }

        ECAPIPhoneState.Calls.Call primaryDialing = phoneState.getCallDialingAny();
        if (primaryDialing != null) {
            wasOtherValidCallState = true;
            return primaryDialing;
        }

        ECAPIPhoneState.Calls.Call primaryEnded = phoneState.getCallEndedAny();
        if (primaryEnded != null) {
            wasOtherValidCallState = true;
            return primaryEnded;
        }

        return null;
    }

    /**
     * Checks run in order, and ringing wins over everything. For example, in a visible handset
     * call, a near object gives OFF and none gives ON; the same call with neither visibility flag
     * set gives TIMEOUT; on speaker it gives ON.
     */
    private SCREEN_LOCK_MODE shouldDisableScreenLock()
    {
        if (wasRinging) {
            // If anything is ringing at all, keep the screen on.
            return SCREEN_LOCK_MODE.ON;
        }

        if (wasInCall) {
            if (!lifecycleVisible && !activitiesVisible) {
                // If we're not visible at all while in a call, allow the device to do normal timeouts.
                return SCREEN_LOCK_MODE.TIMEOUT;
            }

            if (speakerMode == SpeakerMode.HANDSET) {
                // If we're using the handset, then use the proximity sensor instead.
                if (proximityDetectedNearObject) {
                    return SCREEN_LOCK_MODE.OFF;
                } else {
                    return SCREEN_LOCK_MODE.ON;
                }
            }

            // In any other mode (headphones, speaker, etc) keep the screen on.
            return SCREEN_LOCK_MODE.ON;
        }

        if (wasOtherValidCallState) {
            // If someone has asked us to dial or call, presumably they aren't doing it with the screen off.
            return SCREEN_LOCK_MODE.ON;
        }

        // Not in any call state, so allow normal timeouts.
        return SCREEN_LOCK_MODE.TIMEOUT;
    }

    private void updateLockMode()
    {
        SCREEN_LOCK_MODE mode = shouldDisableScreenLock();
        boolean wantKeyguardLock = shouldDisableKeyguard();

        log("Detected mode is " + mode + " keyguard " + wantKeyguardLock);

        setLockMode(mode, wantKeyguardLock);
    }

    private boolean shouldDisableKeyguard()
    {
        // An ongoing call asks for the keyguard only while visible; ringing, dialing or ended
        // states ask regardless of visibility.
        if (wasInCall && (lifecycleVisible || activitiesVisible)) {
            return true;
        }

        if (wasRinging) {
            return true;
        }

        if (wasOtherValidCallState) {
            return true;
        }

        return false;
    }

    private void setLockMode(SCREEN_LOCK_MODE lockMode, boolean wantKeyguardLock)
    {
        // Callbacks fire only when the screen mode or the keyguard wish actually changes.
        if (currentLockMode != lockMode || wantKeyguardLock != currentWantKeyguardLock) {
            currentLockMode = lockMode;
            currentWantKeyguardLock = wantKeyguardLock;

            log("Lock mode is now " + lockMode + " keyguard " + wantKeyguardLock);

            for (LockModeCallback cb : lockModeCallbacks) {
                cb.onLockModeChanged(currentLockMode, currentWantKeyguardLock);
            }
        }
    }

    public void registerLockModeCallback(LockModeCallback cb)
    {
        lockModeCallbacks.add(cb);

        log("Lock mode callbacks (adding): " + lockModeCallbacks.size());

        // The new callback is told the current values at once rather than waiting for the next
        // change.
        cb.onLockModeChanged(currentLockMode, currentWantKeyguardLock);
    }

    public void unregisterLockModeCallback(LockModeCallback cb)
    {
        lockModeCallbacks.remove(cb);

        log("Lock mode callbacks (removing): " + lockModeCallbacks.size());
    }

    public void onProximity(boolean detected)
    {
        // Only a change recomputes; proximity only affects the result during a handset call while
        // visible.
        if (proximityDetectedNearObject != detected) {
            log(detected ? "Proximity detected" : "Proximity no longer detected");

            proximityDetectedNearObject = detected;
            updateLockMode();
        }
    }
}
