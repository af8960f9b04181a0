/*
 * Shows an ended call by way of CallBase's state updates. On each update, getMainCall picks any
 * ended call from the phone state and updateCallUI writes the call's name into the title line.
 * Below the title it puts either the text for why the call ended or the quality question with the
 * rating bar. The rating listener is attached only between onStart and onStop through the CallBase
 * hooks. A rating the user makes is sent once with the id of the call last parsed, and then the
 * bar is disabled.
 */
package com.torretia.breeze2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;

/**
 * Shown once the call has ended: the call's name and why it ended, or, when the engine asks for
 * it, a rating of the call's quality.
 */
public class CallEnded extends CallBase implements RatingBar.OnRatingBarChangeListener {
	private View frame;
	private TextView titleView;
	private TextView reasonView;
	private RatingBar ratingBar;

	/**
	 * The text saying why a call or meeting ended.
	 */
	public static String getCallEndedReason(Ecapi.ECAPICallEndedReason reason, boolean meeting) {
		// Only NEVER_CONNECTED and the default branch depend on the meeting flag; every other
		// reason has one wording for calls and meetings alike.
		switch (reason) {
			case DENIED:
				return ApplicationBreeze2.getStr(R.string.call_ended_denied);
			case UNAVAILABLE:
				return ApplicationBreeze2.getStr(R.string.call_ended_unavailable);
			case BUSY:
				return ApplicationBreeze2.getStr(R.string.call_ended_busy);
			case REJECTED:
				return ApplicationBreeze2.getStr(R.string.call_ended_rejected);
			case NO_ANSWER:
				return ApplicationBreeze2.getStr(R.string.call_ended_noAnswer);
			case NO_MEDIA:
				return ApplicationBreeze2.getStr(R.string.call_ended_noMedia);
			case NEVER_CONNECTED:
				return ApplicationBreeze2.getStr(meeting ? R.string.call_ended_neverConnected_meeting : R.string.call_ended_neverConnected);
			case LAUNCH_FAILED:
				return ApplicationBreeze2.getStr(R.string.call_ended_launchFailed);
			case MEET_NOW_ERROR:
				return ApplicationBreeze2.getStr(R.string.call_ended_meetNowError);
			case FREEMIUM_TIMEOUT:
				return ApplicationBreeze2.getStr(R.string.call_ended_freemiumTimeout);
			case SHARING_TOKEN_LOST:
				return ApplicationBreeze2.getStr(R.string.call_ended_sharingTokenLost);
			case CANT_START_SHARE:
				return ApplicationBreeze2.getStr(R.string.call_ended_cantStartShare);
			case MEETING_ENDED:
				return ApplicationBreeze2.getStr(R.string.call_ended_meetingEnded);
			case HOST_RECOUPED_LICENCE:
				return ApplicationBreeze2.getStr(R.string.call_ended_hostRecoupedLicence);
			// NONE, the normal endings and any constant not listed above all fall through to the
			// plain "ended" text.
			case NONE:
			case NORMAL:
			case LOCAL_DISCONNECT:
			case REMOTE_DISCONNECT:
			default:
				return ApplicationBreeze2.getStr(meeting ? R.string.call_ended_meeting : R.string.call_ended);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		frame = inflater.inflate(R.layout.fragment_call_ended, container, false);
		titleView = frame.findViewById(R.id.call_ended_title);
		reasonView = frame.findViewById(R.id.call_ended_reason);
		ratingBar = frame.findViewById(R.id.call_ended_rating);
		// Stays hidden until a state update shows the engine asking for feedback.
		ratingBar.setVisibility(View.GONE);
		return frame;
	}

	@Override
	public void onStart() {
		super.onStart();
		// This screen never shows video, so the parent's video area is hidden each time the
		// fragment starts.
		setVideoVisible(false);
	}

	@Override
	protected void setOnClickListeners() {
		super.setOnClickListeners();
		ratingBar.setOnRatingBarChangeListener(this);
	}

	@Override
	protected void clearOnClickListeners() {
		super.clearOnClickListeners();
		ratingBar.setOnRatingBarChangeListener(null);
	}

	@Override
	protected View getFrame() {
		return frame;
	}

	@Override
	protected ECAPIPhoneState.Calls.Call getMainCall(StateDecorator phoneState) {
		// When no ended call is in the state, CallBase clears the stored call and this fragment is
		// not redrawn.
		return phoneState.getCallEndedAny();
	}

	@Override
	protected boolean isAudioOnly() {
		return true;
	}

	@Override
	protected void updateCallUI(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
		updateContactStrings(phoneState, call);
		// The background is always the audio-only one, whatever kind of call ended.
		setParentBackground(true);
		boolean askFeedback = StateDecorator.getCallState(call) == Ecapi.ECAPICallState.FEEDBACK_REQUESTED;
		ratingBar.setVisibility(askFeedback ? View.VISIBLE : View.GONE);
		if (askFeedback) {
			reasonView.setText(ApplicationBreeze2.getStr(R.string.callQuality_question));
		} else {
			// -1 means the engine gave no reason
			Ecapi.ECAPICallEndedReason reason = call.ended_reason < 0 ? Ecapi.ECAPICallEndedReason.NONE :
					Ecapi.ECAPICallEndedReason.values()[(int) call.ended_reason];
			// The reason is looked up by its position in the enum's declared order, so a value of
			// 3 picks the fourth constant.
			reasonView.setText(getCallEndedReason(reason, StateDecorator.isCallMeeting(call)));
		}
	}

	@Override
	protected void showContactStrings(ECAPIPhoneState.Calls.Call call, String mainStatus) {
		titleView.setText(mainStatus);
	}

	@Override
	public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
		// Changes made by code rather than by the user are ignored, as is a rating given before
		// any call was parsed (id -1).
		if (!fromUser || getCallID() == -1)
			return;
		logClick(R.id.call_ended_rating);
		// The star value is rounded to a whole number, so 3.5 stars is sent as 4 and 3.4 as 3.
		getECAPICommands().actionCallQualityFeedback(getCallID(), Math.round(rating));
		// Disabling the bar stops a second rating for the same call; nothing in this class enables
		// it again.
		bar.setEnabled(false);
	}
}
