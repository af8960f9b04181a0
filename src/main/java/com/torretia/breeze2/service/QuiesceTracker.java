package com.torretia.breeze2.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.uihelpers.AppVisibility;

/** Tracks whether we want to be in quiesce mode, in one place. That way these edges aren't left to lifecycle methods that _might_ do what you expect
 * Also tracks whether we should be forcing IM_ACTIVE (just so that in case a lifecycle hasn't said we're valid, an incoming call will be accepted) */
public class QuiesceTracker implements AppVisibility.AppInvisibleCallback {
	/**
	 * Eagerly created singleton; nothing is sent until start() has been called.
	 */
	private final static QuiesceTracker instance = new QuiesceTracker();

	private boolean lifecyleSaysVisible;
	private boolean handlingCloudNotification;
	private boolean inCall;
	private boolean unreliableVisible;
	/**
	 * Starts out quiesced and not active, so the first update() only sends commands for states
	 * that differ from these.
	 */
	private boolean quiesced = true;
	private boolean active = false;
	private boolean started = false;
	private boolean askingForPermission;
	private boolean waitingForResumeAfterPermissionDialog;
	private boolean waitingForChooseFile;
	/**
	 * Created on first use and never replaced, so removeCallbacksAndMessages(null) cancels every
	 * pending timeout.
	 */
	private Handler handler; // One main-looper handler shared by all timeouts

	private QuiesceTracker() {}

	/** This starts the quiesce tracker, adding a callback to {@link AppVisibility}.
	 * No update happens before this has been called. */
	public synchronized void start() {
		if(started) return;
		lifecyleSaysVisible = AppVisibility.getInstance().addCallback(this);
		started = true;
		update();
	}
	
	public static QuiesceTracker getInstance() { return instance; }

	@Override public synchronized void onBackground() {
		lifecyleSaysVisible = false;
		update();
	}
	
	@Override public synchronized void onForeground() {
		lifecyleSaysVisible = true;
		update();
	}
	
	public synchronized void setInCall(boolean anyCall) {
		if(inCall == anyCall) return;
		inCall = anyCall;
		update();
	}

	public synchronized void setHandlingCloudNotification(boolean handlingCloudNotification) {
		if(this.handlingCloudNotification==handlingCloudNotification) return;
		this.handlingCloudNotification = handlingCloudNotification;
		update();
	}
	
	/** 
	 * Called when we consider MainActivity "reliably" visible or invisible.
	 * This is true as long as we're on the MainActivity stack, rather than if we can see the UI
	 */
	public void setUnreliableVisible(boolean unreliableVisible) {
		// LockModeTracker is told on every call, even when the value has not changed, and outside
		// this object's lock.
		LockModeTracker.get().onUnreliableVisible(unreliableVisible);
		synchronized(this) {
			if(this.unreliableVisible==unreliableVisible) return;
			this.unreliableVisible=unreliableVisible;

			// Becoming visible again ends the wait after a system permissions dialog
			if(unreliableVisible && waitingForResumeAfterPermissionDialog) {
				log(Log.DEBUG, "No longer waiting for resume after permissions dialog");
				waitingForResumeAfterPermissionDialog=false;
			}
			update();
		}
	}
	
	/**
	 * Sets whether a system permissions prompt is visible.
	 * When it closes while we're not visible, we wait a short time for the activity to resume before allowing quiesce.
	 */
	public synchronized void setWaitingForPermission(boolean askingForPermission) {
		if(this.askingForPermission == askingForPermission) return;
		this.askingForPermission = askingForPermission;

		if(!askingForPermission) { // After system permissions dialog has closed, we expect a resume
			if(!unreliableVisible) {
				log(Log.DEBUG, "Waiting for resume after system permissions dialog...");
				waitingForResumeAfterPermissionDialog=true; // Cleared when the activity becomes visible or the timeout fires
				// Posted every time the dialog closes while we are not visible; the runnable
				// rechecks the flag, so a stale post does nothing.
				warnIfTooLongResumingAfterPermissions();
			}
		}
		update();
	}

	public synchronized void setWaitingForChooseFile(boolean waitingForChooseFile) {
		if(this.waitingForChooseFile == waitingForChooseFile) return;
		this.waitingForChooseFile = waitingForChooseFile;
		if(waitingForChooseFile) {
			quiesceIfTooLongChoosingFile();
		}
		update();
	}

	private void warnIfTooLongResumingAfterPermissions() {
		makeHandler();
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				synchronized(QuiesceTracker.this) {
					if(!waitingForResumeAfterPermissionDialog) return;
					log(Log.VERBOSE, "TIMEOUT: Waited too long for resume after system permissions dialog");
					waitingForResumeAfterPermissionDialog=false;
					update();
				}
			}
		}, 500);
	}

	private void makeHandler() {
		if(handler != null) return;
		handler = new Handler(Looper.getMainLooper());
	}

	private void quiesceIfTooLongChoosingFile() {
		makeHandler();
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				synchronized(QuiesceTracker.this) {
					if(!waitingForChooseFile) return;
					log(Log.DEBUG, "Timeout: User took too long to choose file, allowing quiesce");
					waitingForChooseFile = false;
					update();
				}
			}
		}, (long)(1000*(60*0.5))); /* Wait 30 seconds for user to choose a file → allow quiesce */
	}

	public synchronized void onScreenOff() {
		log(Log.DEBUG, "Screen turned off?");
		if(waitingForResumeAfterPermissionDialog || waitingForChooseFile) {
			log(Log.VERBOSE, "Cancelling timeouts...");
			waitingForResumeAfterPermissionDialog = false;
			waitingForChooseFile = false;
			// This assumes a timeout was posted earlier, which is what created handler. If it is
			// still null here, this line throws.
			handler.removeCallbacksAndMessages(null);
		}
		// Cleared without a timeout, because a permission prompt is treated as gone once the
		// screen is off.
		askingForPermission = false;
		update();
	}

	private synchronized void update() {
		if(!started) return;
		log(Log.DEBUG, "Update: unreliableVisible="+unreliableVisible
				+" lifecycleVisible="+lifecyleSaysVisible
				+" inCall="+inCall
				+" notification="+handlingCloudNotification
				+" permissions="+askingForPermission
				+" waitingAfterPermissions="+waitingForResumeAfterPermissionDialog
				+" choosingFile="+waitingForChooseFile);

		// Quiesce needs every reason to stay awake to be false: visibility, a call, a
		// notification, a permission prompt or its resume wait, or a file chooser.
		boolean wantQuiesced = !unreliableVisible && !lifecyleSaysVisible && !inCall && !handlingCloudNotification && !askingForPermission && !waitingForResumeAfterPermissionDialog && !waitingForChooseFile;
		// Active ignores the cloud notification and file chooser flags. This keeps IM_ACTIVE while
		// visible or in a call, so incoming calls are accepted even before lifecycle reports
		// visible.
		boolean wantActive = unreliableVisible || lifecyleSaysVisible || inCall || askingForPermission || waitingForResumeAfterPermissionDialog; // Deliberately a slightly different condition to quiesce
		// Commands are only sent when the wanted state changes; repeated calls to update() send
		// nothing.
		if(wantQuiesced != quiesced) {
			log(Log.DEBUG, "Set quiesce to " + wantQuiesced);
			ECAPICommands.get().actionProvisioningQuiesce(wantQuiesced);
		}
		quiesced = wantQuiesced;
		if(wantActive != active) {
			log(Log.DEBUG, "Set status to "+wantActive);
			ECAPICommands.get().actionSetStatus(wantActive ? MessageTypes.PhoneStatus.IM_ACTIVE : MessageTypes.PhoneStatus.NORMAL);
		}
		active = wantActive;
	}

	private static void log(int priority, String message) {
		Logger.get().log(priority, QuiesceTracker.class.getSimpleName(), message);
	}
}
