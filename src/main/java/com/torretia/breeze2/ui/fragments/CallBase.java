package com.torretia.breeze2.ui.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.CallTimeTracker;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.helpers.RecentData;

/**
 * Base of the fragments InCall shows for a call. Each state update finds the fragment's call
 * (getMainCall), parses it and redraws the fragment from it.
 */
public abstract class CallBase extends FragmentBase {
	/** Alpha of a control that cannot be used at the moment. */
	public static final float CONTROL_DISABLED_ALPHA = 0.3f;

	/** The call last parsed, or null when the fragment has none. */
	private ECAPIPhoneState.Calls.Call call;
	/**
	 * Orientation at the last notice, so onLandscape or onPortrait runs only on a real change.
	 */
	private boolean landscape;

	/** The InCall activity this fragment is attached to, or null when detached. */
	InCall getParent() {
		return (InCall) getActivity();
	}

	protected abstract View getFrame();

	/** The call this fragment shows, or null if there is none in this state. */
	protected abstract ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState);

	/** The call to show when getMainCall finds none; none by default. */
	protected ECAPIPhoneState.Calls.Call getFallbackCall(StateDecorator phoneState) {
		return null;
	}

	protected abstract boolean isAudioOnly();

	protected abstract void updateCallUI(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState);

	/** Shows the call's name (or other main status) wherever the fragment puts it. */
	protected abstract void showContactStrings(ECAPIPhoneState.Calls.Call call, String mainStatus);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read at creation; later changes are reported through onConfigurationChanged.
		landscape = isLandscape();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listeners are set in onStart and cleared in onStop, so clicks are taken only while the
		// fragment is started.
		setOnClickListeners();
	}

	@Override
	public void onStop() {
		super.onStop();
		clearOnClickListeners();
	}

	/** Subclasses set their listeners here; called in onStart. */
	protected void setOnClickListeners() {
	}

	/** Subclasses remove their listeners here; called in onStop. */
	protected void clearOnClickListeners() {
	}

	@Override
	public void updateState(StateDecorator newPhoneState) {
		super.updateState(newPhoneState);
		// No redraw before the view exists or while the state is invalid. The last parsed call is
		// kept in that case.
		if (!phoneState.isValid() || getFrame() == null)
			return;
		ECAPIPhoneState.Calls.Call mainCall = getMainCall(phoneState);
		if (mainCall == null)
			mainCall = getFallbackCall(phoneState);
		// With no call at all, the parsed call is dropped and getCallID returns -1. The views keep
		// what they last showed.
		if (mainCall == null) {
			call = null;
			return;
		}
		// Parsed before updateCallUI, so getCall and getCallID already return this call there.
		parseCall(mainCall, phoneState);
		updateCallUI(mainCall, phoneState);
	}

	protected void parseCall(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
		this.call = call;
	}

	protected ECAPIPhoneState.Calls.Call getCall() {
		return call;
	}

	/** The id of the call last parsed, or -1 if there is none. */
	protected long getCallID() {
		// CallEnded checks for -1 before sending a rating.
		return call == null ? -1 : call.id;
	}

	protected void updateContactStrings(StateDecorator phoneState, ECAPIPhoneState.Calls.Call call) {
		showContactStrings(call, phoneState.getLocalizedCallName(call));
		// The timer line also shows the dialling state, so it follows state updates as well as
		// the clock ticks.
		if (this instanceof CallTimeTracker.CallTimeCallback)
			((CallTimeTracker.CallTimeCallback) this).updateCallTimers();
	}

	/** The call timer line: "Calling…" / "Joining…" while dialling, else the elapsed time. */
	protected String generateCallTimeText(long callTimeMS) {
		// Uses the call last parsed. A meeting being dialled shows "Joining…", and any other
		// dialled call shows "Calling…".
		if (call != null && StateDecorator.isDialing(call))
			return ApplicationBreeze2.getStr(StateDecorator.isCallMeeting(call) ? R.string.call_joining : R.string.call_calling);
		return RecentData.getCallShortDuration(callTimeMS);
	}

	/** Opens the keypad for the call. */
	public void showDTMF() {
		// getParent is null once detached, so call this only while attached.
		getParent().showDTMF();
	}

	protected void setVideoVisible(boolean visible) {
		getParent().setVideoVisible(visible);
	}

	protected void setParentBackground(boolean audioOnly) {
		getParent().setAudioOnlyBackground(audioOnly);
	}

	protected boolean hasAudioPermission() {
		return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	protected boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	protected boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean nowLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (nowLandscape == landscape)
			return;
		landscape = nowLandscape;
		if (landscape)
			onLandscape();
		else
			onPortrait();
	}

	protected void onLandscape() {
	}

	protected void onPortrait() {
	}
}
