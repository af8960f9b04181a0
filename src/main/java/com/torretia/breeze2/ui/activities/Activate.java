/*
 * Collects a six-digit activation code through a hidden text field and mirrors its text into six
 * per-digit boxes. Typing, long-press pasting and restored state all land in that hidden field.
 * afterTextChanged strips non-digits and redraws the boxes, and scanForCompletion sends the code
 * once all six digits are present. While the request runs, input is disabled and a spinner shown.
 * updateState then follows the provisioning page and network status to re-enable input, show
 * errors or move to the next activation screen, and partly typed digits survive recreation via the
 * instance bundle or a static bundle written in onPause.
 */
package com.torretia.breeze2.ui.activities;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;
import com.torretia.breeze2.service.Logger;

/** Enter the activation code that was sent via email */
public class Activate extends ActivateBase implements View.OnClickListener, TextWatcher, View.OnLongClickListener {

	private static final String SAVE_DIGITS = "activateSavedDigits";
	/**
	 * Static so that it outlives this instance; onPause writes it and the next onCreate reads it
	 * once and sets it back to null.
	 */
	private static Bundle savedData;

	private TextView cannotFindEmail;
	private View spinner;
	private EditText hiddenContent;

	/**
	 * Holds the provisioning counter value taken when a code was sent; -1 means no activation is
	 * awaited.
	 */
	private long counterLastAwaitingActivationCode = -1;
	private boolean displayedError = false;
	
	/**
	 * One handler per Digit constant, so the number of Digit values fixes the code length at six.
	 */
	private final EditHandler[] editHandlers = new EditHandler[Digit.values().length];

	public Activate() {
		// Handlers are created before any layout exists; claim() binds their views later in
		// onCreate.
		for (int i = 0; i < editHandlers.length; i++) {
			editHandlers[i] = new EditHandler(i);
		}
	}
	
	@Override
	public void onClick(View view) {
		logClick(view.getId());
		switch (view.getId()) {
		case R.id.activate_cannot_find_email_button:
			// While the spinner shows a request is in flight, so the help screen is not opened;
			// taps on any other registered view (the digit frames) open the keyboard.
			if (spinner.getVisibility() != View.VISIBLE)
				switchActivity(IECAPIListener.Choice.ACTIVATE_HELP);
			break;
		default:
			showKeyboard();
		}
	}

	@Override
	protected View getKeyboardView() {
		return hiddenContent;
	}
	
	@Override
	protected EcapiProvisioning.ProvisioningPastaPage getPage() {
		return EcapiProvisioning.ProvisioningPastaPage.ACTIVATION_CODE;
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// The hidden field is the single source of the code; the digit boxes are only redrawn from
		// it.
		log("Text changed to \"" + editable.toString() + "\"");
		if (editable.length() > Digit.values().length) {
			throw new IllegalStateException("maxLength broken???");
		}
		boolean finished = false;
		for (int i = 0; i < editable.length(); i++) {
			char c = editable.charAt(i);
			if (!isDigit(c)) {
				log("Deleting invalid digit \"" + c + "\"");
				// Editing the Editable here makes Android call this listener again with the
				// shortened text. Returning below leaves the parsing to that later call.
				editable.replace(i, i + 1, "");
				finished = true; // Text has been changed, and we don't want to parse yet 
			}
		}
		if (finished)
			return;

		// A code that is still short (e.g. "123") only redraws the boxes; scanForCompletion sends
		// it only at six digits.
		setDigits(editable.toString());
		if (scanForCompletion()) {}
	}

	/** @return true iff we started the activation process */
	private boolean scanForCompletion() {
		// Reads the hidden field rather than the boxes, so it sees whatever text was typed, pasted
		// or restored.
		String code = hiddenContent.getText().toString();
		if (isValidCode(code)) {
			activate(code.toString());
			return true;
		} else
			return false;
	}

	private boolean isValidCode(String code) {
		if (code == null) return false;
		if (code.length() != Digit.values().length) return false;
		for (int i = 0; i < code.length(); i++) {
			if (!isDigit(code.charAt(i)))
				return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate);
		for (int i = 0; i < editHandlers.length; i++) {
			// Must follow setContentView, since claim() looks the digit views up in the inflated
			// layout.
			editHandlers[i].claim();
		}

		cannotFindEmail = (TextView) findViewById(R.id.activate_cannot_find_email_button);
		cannotFindEmail.setOnClickListener(this);

		spinner = findViewById(R.id.activate_loading_spinner);
		hiddenContent = (EditText) findViewById(R.id.activate_textbox_invisible);
		// A system-saved bundle wins over the static one; with neither, all boxes are emptied and
		// the first is selected.
		if (savedInstanceState != null) {
			parseSavedDigits(savedInstanceState);
		} else if (savedData != null) {
			parseSavedDigits(savedData);
			savedData = null;
		} else {
			setDigits("");
		}
		hiddenContent.requestFocus();
		// The listener is attached only after restoring, so restored text does not send a code
		// here; onResume's scan handles that.
		hiddenContent.addTextChangedListener(this);
		setEmail();
	}

	private void parseSavedDigits(Bundle savedInstanceState) {
		String saveDigits = savedInstanceState.getString(SAVE_DIGITS);
		hiddenContent.setText(saveDigits);
		setDigits(saveDigits);
	}

	private void setDigits(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			// Converts an ASCII digit to its value, e.g. '7' - '0' = 7. Callers pass only digit
			// strings of at most six characters.
			int digit = digits.charAt(i) - '0';
			editHandlers[i].setDigit(digit);
		}
		for (int i = digits.length(); i < Digit.values().length; i++) {
			editHandlers[i].clear();
		}
		for (int i = 0; i < Digit.values().length; i++) {
			// Highlights the next empty box. For "123", boxes 0 to 2 show 1, 2, 3, boxes 3 to 5
			// are cleared and box 3 is selected; with six digits none is selected.
			editHandlers[i].setSelected(i == digits.length());
		}
	}

	private void setEmail() {
		String username = getUsername();
		if (username == null)
			return;
		((TextView) findViewById(R.id.activate_header)).setText(getString(R.string.login_enterCode_prompt, username));
	}

	@Override
	public void onResume() {
		super.onResume();
		clearUIBusy(false);
		// A complete code already in the field, e.g. restored after recreation, is sent straight
		// away on resume.
		if (!scanForCompletion())
			// didn't need to reset the UI so enable it
			showKeyboard();
	}

	@Override
	protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.ACTIVATE;
	}

	private void activate(String activationCode) {
		log("Activate with code " + activationCode);
		displayedError = false;
		setUIBusy();
		// The code goes to the service asynchronously; the outcome returns through updateState.
		ECAPIcommands.actionPastaActivate(activationCode);

		counterLastAwaitingActivationCode = phoneState.provisioning.counter;
	}

	private void setUIBusy() {
		for (EditHandler eh : editHandlers) {
			eh.textBox.setEnabled(false);
		}
		spinner.setVisibility(View.VISIBLE);
		cannotFindEmail.setEnabled(false);
		cannotFindEmail.setTextColor(getResources().getColor(R.color.black_26));
		hiddenContent.setEnabled(false);
	}

	private void clearUIBusy(boolean clearDigits) {
		// With clearDigits the boxes are emptied; setting the hidden text to "" below also re-runs
		// afterTextChanged, which selects the first box.
		for (EditHandler eh : editHandlers) {
			if (clearDigits)
				eh.clear();
			else 
				eh.textBox.setEnabled(true);
		}
		hiddenContent.setEnabled(true);
		if (clearDigits)
			hiddenContent.setText("");
		spinner.setVisibility(View.GONE);
		cannotFindEmail.setEnabled(true);
		cannotFindEmail.setTextColor(getResources().getColor(R.color.starleafblue));
		super.clearOfflineError();
		showKeyboard();
	}

	@Override
	public void updateState(StateDecorator newPhoneState) {
		super.updateState(newPhoneState);
		// super.updateState has already refreshed phoneState, but screens that are not started or
		// are finishing must not switch activities or touch input.
		if (!isStarted() || isFinishing())
			return; // not started or already finishing
		
		setEmail();
		
		EcapiProvisioning.ProvisioningPastaPage provisioningPage = phoneState.getPastaPage();
		EcapiProvisioning.ProvisioningPastaNetworkStatus provisioningNetworkStataus = phoneState.getProvisioningNetworkStatus();
		
		log("Provisioning page is " + provisioningPage + " pasta network activity " + provisioningNetworkStataus + " pasta user status " + phoneState.getPastaUserError());
		
		switch (provisioningPage) {
		case ACTIVATION_CODE:
			if (phoneState.hasPastaUserError()) {
				// When the error is handled, the entered code is discarded, so the user starts
				// over; the rescan of the now empty field sends nothing.
				if (handlePastaError()) {
					clearUIBusy(true);
					scanForCompletion();
					return;
				}
			}
			
			// NONE means no request is pending, ACTIVE that one is running, and ERROR that the
			// network failed.
			switch (provisioningNetworkStataus) {
			case NONE:
				clearUIBusy(false);
				break;
			case ACTIVE:
				setUIBusy();
				break;
			case ERROR:
				showOfflineError();
				break;
			}
			return;
		case ORG_DETAIL:
			switchActivity(IECAPIListener.Choice.ACTIVATE_ORG_NAME);
			return;
		case USER_DETAIL:
			switchActivity(IECAPIListener.Choice.ACTIVATE_NEW_USER);
			return;
		case GUEST_WARNING:
			switchActivity(IECAPIListener.Choice.ACTIVATE_GUEST_WARNING);
			return;
		case PHONE_NUMBER:
			switchActivity(IECAPIListener.Choice.ACTIVATE_PHONE_NUMBER);
			return;
		case EMAIL:
			// The typed digits are dropped before going back to the email step, since the code
			// belongs to that address.
			clearUIBusy(true);
			switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
			break;
		case CONFIRM_NEW_ORG:
		case CONFIRM_NEW_USER:
		case CONFIRM_GUEST:
			switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
			return;
		case PERMISSIONS:
			switchPermissions();
			return;
		case DONE:
			clearOfflineError();
			signedIn(true);
			return;
		case WELCOME:
			switchActivity(IECAPIListener.Choice.ACTIVATE_WELCOME_BACK);
			return;
		case INCOMPATIBLE:
			switchActivity(IECAPIListener.Choice.ACTIVATE_TOO_OLD);
			return;
		case MOM:
		case MOM_LAUNCHING:
			switchActivity(IECAPIListener.Choice.ACTIVATE_MOM);
			return;
		}
	}

	@Override
	protected void signedIn(boolean isManual) {
		log("Finished sign-in");
		counterLastAwaitingActivationCode = -1;
		super.signedIn(isManual);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		saveDigits(savedInstanceState);
	}

	private void saveDigits(Bundle savedInstanceState) {
		if (hiddenContent != null) {
			String digits = hiddenContent.getText().toString();
			savedInstanceState.putString(SAVE_DIGITS, digits);
		}
	}
	
	@Override
	protected void onPause() {
		hideKeyboard();
		super.onPause();
		// Digits are not stashed while a request is in flight.
		if (spinner.getVisibility() == View.VISIBLE)
			return;
		savedData = new Bundle(); 
		saveDigits(savedData);
	}

	@Override
	public boolean onLongClick(View view) {
		// Every path returns true, so the long press is always consumed.
		Logger.get().logAction(getClass(), Logger.USER_ACTION.LONG_PRESSED, view.getId(), this, null);
    	ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
    	if (!clipboard.hasPrimaryClip()) {
    		log("Nothing on the clipboard");
    		return true;
    	}

    	// The MIME types are only scanned for plain text; the text is read from the first item.
    	for (int i = 0; i < clipboard.getPrimaryClipDescription().getMimeTypeCount(); i++) {
    		if (clipboard.getPrimaryClipDescription().getMimeType(i).equalsIgnoreCase("text/plain")) {
    			log("Found plain text on clipboard");
    			// cleanCode returns "" unless at least six digits are found, and then nothing is
    			// pasted.
    			String code = cleanCode(clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString());
    			if (code.isEmpty()) return true;
				hiddenContent.setText(code);
				setDigits(code);
    			// setText fires the text listener, which starts activation for a complete code.
    			log("Successfully pasted code");
    			return true;
    		}
    	}
    	log("Could not find a plain text clipboard item");
    	return true;
	}

	private String cleanCode(String code) {
		// Keeps only ASCII digits and truncates to the code length. "Code: 12-34-567" gives
		// "1234567" and then "123456", while "12 34" has four digits and gives "".
		StringBuilder cleaned = new StringBuilder(code.length());
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (isDigit(c))
				cleaned.append(c);
		}
		if (cleaned.length() > Digit.values().length)
			cleaned.setLength(Digit.values().length);
		else if (cleaned.length() < Digit.values().length) {
			log("Tried to paste a code but not enough digits");
			return "";
		}
		return cleaned.toString();
	}

	private boolean isDigit(char c) {
		return '0' <= c && '9' >= c;
	}

	/** Enum that represents an Activation Code digit. */
	private static enum Digit {
		/**
		 * Each constant holds the view IDs for one position: plain text, selected text, plain
		 * frame and selected frame.
		 */
		ONE(R.id.activate_digit1, R.id.activate_selected_digit1, R.id.activate_digit_frame_1, R.id.activate_digit_selected_frame_1),
		TWO(R.id.activate_digit2, R.id.activate_selected_digit2, R.id.activate_digit_frame_2, R.id.activate_digit_selected_frame_2),
		THREE(R.id.activate_digit3, R.id.activate_selected_digit3, R.id.activate_digit_frame_3, R.id.activate_digit_selected_frame_3),
		FOUR(R.id.activate_digit4, R.id.activate_selected_digit4, R.id.activate_digit_frame_4, R.id.activate_digit_selected_frame_4),
		FIVE(R.id.activate_digit5, R.id.activate_selected_digit5, R.id.activate_digit_frame_5, R.id.activate_digit_selected_frame_5),
		SIX(R.id.activate_digit6, R.id.activate_selected_digit6, R.id.activate_digit_frame_6, R.id.activate_digit_selected_frame_6),
		;

		int textID;
		int selectedTextID;
		int frameID;
		int selectedFrameID;

		Digit(int textID, int selectedTextID, int frameID, int selectedFrameID) {
			this.textID = textID;
			this.selectedTextID = selectedTextID;
			this.frameID = frameID;
			this.selectedFrameID = selectedFrameID;
		}
		
		
	}

	private class EditHandler {
		final int digitNumber;
		final Digit digitIDs;
		/**
		 * -1 means the box is empty.
		 */
		int value;
		boolean firstHit;

		TextView textBox;
		TextView selectedTextBox;
		View frame;
		View selectedFrame;

		public EditHandler(int i) {
			this.digitNumber = i;
			this.digitIDs = Digit.values()[i];
			this.value = -1;
			this.firstHit = true;
		}

		public void claim() {
			textBox = (TextView) findViewById(digitIDs.textID);
			selectedTextBox = (TextView) findViewById(digitIDs.selectedTextID);
			frame = findViewById(digitIDs.frameID);
			selectedFrame = findViewById(digitIDs.selectedFrameID);
			// Both frames accept a tap (opens the keyboard) and a long press (pastes), whichever
			// frame is shown.
			selectedFrame.setOnLongClickListener(Activate.this);
			frame.setOnClickListener(Activate.this);
			selectedFrame.setOnClickListener(Activate.this);
			frame.setOnLongClickListener(Activate.this);
		}

		public void clear() {
			textBox.setText("");
			selectedTextBox.setText("");
			value = -1;
		}

		public void setDigit(int digit) {
			value = digit;
			String str = Integer.toString(digit);
			textBox.setText(str);
			selectedTextBox.setText(str);
		}

		public void setSelected(boolean selected) {
			// INVISIBLE rather than GONE keeps both frames' space in the layout, so swapping the
			// highlight does not shift the row.
			frame.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
			selectedFrame.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		}
	}

}
