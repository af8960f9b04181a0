/*
 * Prompts for a meeting ID and asks the service to look the meeting up, then dials the meeting it
 * returns. The join button is enabled only while the entry holds at least seven characters and no
 * lookup is pending; tryCall is reached from a button click or a keyboard action, sets waiting and
 * sends requestLookupMeeting with lookupCallback. On success the callback dials the result and
 * finishes. On error it clears waiting, then either marks the field invalid, shows a network
 * dialog or shows a generic error, and refreshes the button afterwards. The fromLoginScreen flag,
 * taken from saved state or intent extras, makes signed-in status irrelevant and sends back
 * presses to the email activation screen.
 */
package com.torretia.breeze2.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPILookupMeetingResponse;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;

/**
 * This activity prompts for a meeting ID to join a meeting. If the
 * bundleFromLoginScreen flag is set, then the value of "isSignedIn" will be
 * ignored.
 */
public class JoinConference extends BaseInner implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher
{
	// Key for the fromLoginScreen flag. It is read from both the saved state and
	// the intent extras in onCreate, and written back in onSaveInstanceState.
	public static String bundleFromLoginScreen = "joinConferenceFromLoginScreen";
	
	/**
	 * This boolean lets us know if we came to this Activity from the login
	 * screen.
	 */

	private boolean fromLoginScreen;
	/**
	 * True from the moment a lookup is sent; while set, setInviteButtonColor keeps the join button
	 * disabled whatever the entry holds.
	 */
	private boolean waiting;
	private MaterialButton button;
	private TextInputEditText number;
	private TextInputLayout numberLayout;
	/**
	 * Mirrors whether the layout currently shows the invalid-ID error, so setInvalidMeetingID can
	 * skip repeated updates.
	 */
	private boolean invalidMeetingID;
	
	private SimpleECAPIResponseHandler.Callback<ECAPILookupMeetingResponse> lookupCallback = new SimpleECAPIResponseHandler.Callback<ECAPILookupMeetingResponse>() {
		@Override
		public void onSuccess(ECAPILookupMeetingResponse response) {
			// The reply can arrive after the activity has begun closing; nothing is dialled then.
			if(isFinishing()) return;
			log("Looked up meeting successfully");
			ECAPIcommands.actionDialLookupMeeting(response.stringValue);
			// Left true after success so the button stays disabled while the activity finishes.
			waiting = true;
			finish();
		}

		@Override
		public void onError(final ECAPILookupMeetingResponse response) {
			log("Error looking up meeting: "+response.error_code+":"+response.error_message);
			// Cleared first so any later setInviteButtonColor call can re-enable the button.
			waiting = false;
			if(isFinishing()) return;
			// Only an invalid-argument code paired with the message "target_not_found" counts as
			// an unknown meeting ID; any other invalid-argument error falls to the generic error
			// branch.
			if (response.error_code == SLEnums.ACTION_ERROR.ACTION_ERROR_INVALID_ARGUMENT.ordinal() &&
					"target_not_found".equals(response.error_message)) {
				log("Invalid meeting ID");
				// Besides showing the field error, this refreshes the button, which re-enables it
				// if the text is still long enough.
				setInvalidMeetingID(true);
			}
			else if (response.error_code == SLEnums.ACTION_ERROR.ACTION_ERROR_NETWORK.ordinal()) {
				// A dialog is shown only while the activity is started; otherwise the network
				// error is only logged.
				if (!isStarted()) return;
				DialogBuilder alertdialog = new DialogBuilder(JoinConference.this, "join_conference_error");
				if (isFlightModeOn()) {
					alertdialog.setTitle(ApplicationBreeze2.getStr(R.string.error_phone_offline_flight_mode_title));
					alertdialog.setMessage(ApplicationBreeze2.getStr(R.string.error_phone_offline_flight_mode));
				}
				else {
					alertdialog.setTitle(ApplicationBreeze2.getStr(R.string.notification_mom_noConnection_title));
					alertdialog.setMessage(ApplicationBreeze2.getStr(R.string.notification_mom_noConnection_text));
				}
				alertdialog.setPositiveButton(ApplicationBreeze2.getStr(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button keeps its disabled look until the user dismisses the dialog
						// with OK.
						setInviteButtonColor();
					}
				});
				alertdialog.show();
			}
			else {
				showError(response, new Runnable() {
					@Override
					public void run() {
						setInviteButtonColor();
					}
				});
			}
		}
	};
	
	@Override
	protected IECAPIListener.Choice getActivityChoice()
	{
		return IECAPIListener.Choice.JOIN_CONFERENCE;
	}

	/**
	 * Saved state is checked before the intent extras; if neither holds a true flag,
	 * fromLoginScreen keeps its default of false.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set the appropriate state based on pre-existing data
		if (savedInstanceState != null && savedInstanceState.getBoolean(bundleFromLoginScreen))
			fromLoginScreen = true;
		else if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean(bundleFromLoginScreen))
			fromLoginScreen = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_conference);
		button = (MaterialButton)findViewById(R.id.meetings_join_button);
		button.setOnClickListener(this);
		number = (TextInputEditText)findViewById(R.id.meetings_join_number);
		numberLayout = (TextInputLayout)findViewById(R.id.meetings_join_number_layout);
		number.requestFocus();
		number.addTextChangedListener(this);
		number.setOnEditorActionListener(this);
		// Keeps the keyboard open so the ID can be typed straight into the focused field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Persist whether we came from the login screen
		outState.putBoolean(bundleFromLoginScreen, fromLoginScreen);
	}

	@Override
	protected boolean isSignedInIrrelevant()
	{
		return fromLoginScreen;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		setInviteButtonColor();
	}
	
	/**
	 * Returns the raw text only when it has at least seven characters, with no check on the
	 * characters themselves: "123456" gives null, "1234567" is returned unchanged.
	 */
	private String getValidNumber() {
		String val = number.getText().toString();
		return (val != null && val.length() >= 7) ? val : null;
	}
	
	/**
	 * Greys out and disables the button when the text is too short or a lookup is pending;
	 * otherwise shows it in the active colours and enables it.
	 */
	private void setInviteButtonColor() {
		if (getValidNumber() == null || waiting) {
			button.setTextColor(getResources().getColor(R.color.black_26));
			button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.black_12));
			button.setEnabled(false);
		} else {
			button.setTextColor(getResources().getColor(R.color.opaque_bright_white));
			button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.starleafblue));
			button.setEnabled(true);
		}
	}

	/**
	 * No-op when the value is unchanged, so the frequent false calls from afterTextChanged don't
	 * touch the layout.
	 */
	private void setInvalidMeetingID(boolean value) {
		if (invalidMeetingID == value) return;
		invalidMeetingID = value;
		if(value) {
			numberLayout.setError(ApplicationBreeze2.getStr(R.string.error_invalidMeetingId));
		} else {
			numberLayout.setError(null);
		}
		setInviteButtonColor();
	}
	
	@Override
	public void onClick(View v) {
		logClick(v.getId());
		tryCall();
	}
	
	/**
	 * Shared by the click and keyboard paths; the button state is updated before the request is
	 * sent so it shows as disabled while the lookup runs.
	 */
	private void tryCall() {
		String escapedNumber = getValidNumber();
		if (escapedNumber == null) {
			log("Not dialing, no valid number");
			return;
		}
		waiting = true;
		setInviteButtonColor();
		ECAPIcommands.requestLookupMeeting(escapedNumber,
				new SimpleECAPIResponseHandler<>(lookupCallback));
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any of these five keyboard actions submits the ID and consumes the event by returning
		// true; other actions return false so default handling continues.
		switch (actionId) {
		case EditorInfo.IME_ACTION_GO:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_SEND:
		case EditorInfo.IME_ACTION_NEXT:
		case EditorInfo.IME_ACTION_DONE:
			Logger.get().logAction(getClass(), Logger.USER_ACTION.ENTERED_TEXT_ON, number.getId(), this, number.getText().toString().length() + " characters");
			tryCall();
			return true;
		}
		return false;
	}
	@Override
	public void afterTextChanged(Editable text) {
		setInviteButtonColor();
		// Any edit clears a shown invalid-ID error, since it applied to the previous text.
		setInvalidMeetingID(false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void innerBackPressed() {
		// Coming from the login screen, back goes to the email activation screen rather than the
		// base behaviour.
		if (fromLoginScreen)
			switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
		else
			super.innerBackPressed();
	}
}
