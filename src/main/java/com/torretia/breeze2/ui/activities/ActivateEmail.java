/*
 * Runs the email step of provisioning. The user types an address, and Continue is enabled only
 * while isValidEmail accepts the trimmed text. tryLogin then sends the address, with the device
 * locale, through ECAPIcommands.requestPastaEmail. The success callback does not move the screen
 * on: updateState calls checkState, which reads the pasta page and network status from phoneState
 * and either stays here, toggling the busy and offline-error UI, or switches to the activity for
 * the reported page. The typed text is saved in onStop and restored in onCreate.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.SettingsHelper;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;
import com.torretia.breeze2.ui.helpers.TextWithLinksHelper;

import java.util.Locale;

public class ActivateEmail extends ActivateBase
		implements TextWatcher, View.OnClickListener,
		TextView.OnEditorActionListener, View.OnKeyListener {
	@Override
	protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.ACTIVATE_EMAIL;
	}

	private TextInputEditText email;
	private TextView headerText, leadText;

	private View footerMain, continueButton, moreButton, contentLayout, moreButtonSpacer;
	private TextView disclaimerText;
	private MaterialButton rejoinButton, joinMeetingByIDButton;

	/**
	 * Counts clicks on the start image that each came less than 1000 ms after the previous one;
	 * any slower click resets it to 0.
	 */
	private int easter_egg_counter = 0;
	/**
	 * Uptime of the last start image click; -1 before any click, so the first gap is always large
	 * and resets the counter.
	 */
	private long easter_egg_last_click = -1;

	/**
	 * Set by setUIBusy and cleared by clearUIBusy or some page changes; while set, Continue is
	 * hidden, the field is disabled and back signs out instead of finishing.
	 */
	private boolean tryingLogin;
	/**
	 * Provisioning counter recorded when ACTIVE is first seen during an attempt, or -1 while
	 * unrecorded; checkState ends the attempt once the status is NONE and the counter differs from
	 * this value.
	 */
	private long counterAfterTryingLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_email);
		email = findViewById(R.id.start_edit_email);

		String last_login = Preferences.getSuspendedLogin(this);

		// The provisioning username wins over the locally saved text; the saved text is cleared
		// once used, and onStop writes it again.
		if(phoneState.provisioning.username != null && !phoneState.provisioning.username.isEmpty()) {
			log("Restoring email from Cbreeze");
			email.setText(phoneState.provisioning.username);
		} else if(last_login != null && !last_login.isEmpty()) {
			log("Restoring last email " + redact(last_login));
			email.setText(last_login);
			Preferences.setSuspendedLogin(this, "");
		}

		email.addTextChangedListener(this);
		email.setOnEditorActionListener(this);
		email.clearFocus();
		email.setOnKeyListener(this);

		continueButton = findViewById(R.id.start_continue);
		continueButton.setOnClickListener(this);

		footerMain = findViewById(R.id.start_footer);
		footerMain.setVisibility(View.VISIBLE);

		moreButton = findViewById(R.id.start_more_button);
		moreButton.setOnClickListener(this);
		moreButtonSpacer = findViewById(R.id.start_more_menu_spacer);

		contentLayout = findViewById(R.id.start_content);

		disclaimerText = findViewById(R.id.start_disclaimer);
		TextWithLinksHelper.setupDisclaimerText(disclaimerText);

		rejoinButton = findViewById(R.id.start_rejoin_button);
		rejoinButton.setOnClickListener(this);

		headerText = findViewById(R.id.start_header_text);
		leadText = findViewById(R.id.start_lead_text);

		tryingLogin = false;
		// Starts disabled; afterTextChanged enables it only for a valid address.
		continueButton.setEnabled(false);

		joinMeetingByIDButton = findViewById(R.id.start_join_meeting_button);
		joinMeetingByIDButton.setOnClickListener(this);

		FrameLayout contentFrame = findViewById(R.id.onboarding_start_frame);
		contentFrame.setOnClickListener(this);

		// setText ran before the watcher was added, so afterTextChanged is called by hand to
		// enable Continue and set button visibility for the restored address.
		if(email.getText() != null && email.getText().length() > 0) {
			log("Has last email");
			email.requestFocus();
			afterTextChanged(email.getText());
		} else {
			contentFrame.requestFocus();
		}

		// Read once, so each insets pass adds the top inset to the layout's own margin rather than
		// to a margin raised by an earlier pass.
		final int moreButtonBasePadding = ((FrameLayout.LayoutParams)moreButton.getLayoutParams()).topMargin;
		// Keeps the footer above the bottom system inset and pushes the content, more button and
		// its spacer below the top inset.
		contentFrame.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

				FrameLayout.LayoutParams footerParams = (FrameLayout.LayoutParams) footerMain.getLayoutParams();
				footerParams.bottomMargin = insets.getSystemWindowInsetBottom();
				footerMain.setLayoutParams(footerParams);
				footerMain.requestLayout();

				FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
				contentParams.topMargin = insets.getSystemWindowInsetTop();
				contentLayout.setLayoutParams(contentParams);

				FrameLayout.LayoutParams moreButtonParams = (FrameLayout.LayoutParams) moreButton.getLayoutParams();
				moreButtonParams.topMargin = moreButtonBasePadding + insets.getSystemWindowInsetTop();
				moreButton.setLayoutParams(moreButtonParams);
				// WindowInsets is immutable; the returned object is not kept, so insets still
				// reports the top inset used for the spacer below.
				insets.consumeSystemWindowInsets();

				FrameLayout.LayoutParams moreButtonSpacerParams = (FrameLayout.LayoutParams) moreButtonSpacer.getLayoutParams();
				moreButtonSpacerParams.topMargin = insets.getSystemWindowInsetTop();
				moreButtonSpacer.setLayoutParams(moreButtonSpacerParams);
				insets.consumeSystemWindowInsets();

				return insets;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When checkState returns true it has already switched activity or signed in, so the
		// offline error is left as is.
		if(phoneState != null && phoneState.isValid() && checkState())
			return;
		clearOfflineError();
	}

	@Override
	public void afterTextChanged(Editable s) {
		log("Text changed");
		disclaimerText.setVisibility(View.VISIBLE);
		// Trimmed the same way as in tryLogin, so an enabled Continue always passes tryLogin's own
		// check.
		boolean valid_address = isValidEmail(email.getText().toString().trim());
		continueButton.setEnabled(valid_address);
		updateButtonsVisibility();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		logClick(v.getId());
		switch(v.getId()) {
		case R.id.start_continue:
			tryLogin();
			break;
		case R.id.start_image:
			// Example: clicks at 0, 500 and 900 ms give counters 0, 1 and 2; eleven quick gaps in
			// a row reach 11 and call easter_egg, and a gap of 1000 ms or more drops back to 0.
			long now = SystemClock.uptimeMillis();
			if(now - easter_egg_last_click < 1000) {
				++easter_egg_counter;
			} else {
				easter_egg_counter = 0;
			}
			easter_egg_last_click = now;
			if(easter_egg_counter > 10) {
				easter_egg();
			} else {
				onClickBackground();
			}
			break;
		case R.id.start_join_meeting_button:
			Bundle bundle = new Bundle();
			bundle.putBoolean(JoinConference.bundleFromLoginScreen, true);
			switchActivity(IECAPIListener.Choice.JOIN_CONFERENCE, bundle);
			break;
		case R.id.start_more_button:
			// Anchored to the spacer, which onApplyWindowInsets shifts below the status bar.
			PopupMenu popup = new PopupMenu(this, moreButtonSpacer, Gravity.RIGHT | Gravity.TOP);
			popup.getMenuInflater().inflate(R.menu.start_more_menu, popup.getMenu());
			// The debug entry appears only when the settings allow debug options.
			popup.getMenu().findItem(R.id.menu_action_debug_options).setVisible(
					SettingsHelper.getInstance().getAlwaysShowDebugOptions(null));
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if(item.getItemId() == R.id.menu_action_send_feedback) {
						sendFeedback();
						return true;
					} else if(item.getItemId() == R.id.menu_action_debug_options) {
						switchActivity(IECAPIListener.Choice.DEBUG_OPTIONS);
						return true;
					}
					return false;
				}
			});
			popup.show();
			break;
		case R.id.start_rejoin_button:
			ECAPIcommands.actionPastaRejoinMom();
			break;
		default:
			onClickBackground();
			break;
		}
	}

	/**
	 * Focuses the field, shows the keyboard and keeps the soft input visible for this window.
	 */
	private void onClickBackground() {
		email.requestFocus();
		showKeyboard();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	protected View getKeyboardView() {
		return email;
	}

	/**
	 * Shared by Continue, the IME actions and the Enter key; an invalid address returns with no
	 * feedback.
	 */
	private void tryLogin() {
		final String target = email.getText().toString().trim();
		if(!isValidEmail(target))
			return;
		log("Continuing with email address: " + redact(target));
		setUIBusy();

		ECAPIcommands.requestPastaEmail(target,
				Locale.getDefault().toLanguageTag(),
				new SimpleECAPIResponseHandler<>(new SimpleECAPIResponseHandler.Callback<ECAPIResponse>() {
					@Override
					public void onSuccess(ECAPIResponse data) {
						// Only logs; the busy state ends when checkState sees the provisioning
						// state change.
						log("pasta_email sent successfully...");
					}

					@Override
					public void onError(ECAPIResponse data) {
						// Busy is cleared on any error, but the offline error is shown only when a
						// response object came back.
						clearUIBusy();

						if(data != null) {
							log("Error response from pasta_email: code " + data.error_code + " : \"" + data.error_message + "\"");
							showOfflineError();
						} else {
							log("No object on response to pasta_email");
						}
					}
				}));
	}

	public static boolean isValidEmail(String target) {
		if(target.isEmpty())
			return false;
		// String.split drops trailing empty parts, so a trailing '@' or '.' must be rejected here,
		// before the splits.
		if(target.charAt(target.length() - 1) == '.' || target.charAt(target.length() - 1) == '@')
			return false; // there's got to be more than that.
		String[] split_at = target.split("@");
		if(split_at.length != 2)
			return false; // exactly one @ ...
		if(split_at[1].length() == 0)
			return false; // at least one character after the @...
		String[] domain = split_at[1].split("\\.");
		if(domain.length < 2)
			return false; // at least one domain part, and a TLD
		// Catches empty labels such as "a@b..co" or "a@.b.co".
		for(String d : domain)
			if(d.isEmpty())
				return false;
		if(domain[domain.length - 1].length() < 2)
			return false; // TLD is at least two characters long

		return true;
	}

	@Override
	public void updateState(StateDecorator new_phone_state) {
		super.updateState(new_phone_state);
		// Updates are ignored unless the activity is started and not finishing.
		if(!isStarted() || isFinishing())
			return;
		// true means another activity was started or sign-in was done, so this screen's labels are
		// not updated.
		if(checkState())
			return;

		updateButtonsVisibility();

		// Selects the rejoin variants of the header, lead text and join-meeting label.
		boolean can_rejoin_mom = phoneState.provisioning.pasta.can_rejoin_mom;
		headerText.setText(ApplicationBreeze2.getStr(can_rejoin_mom ? R.string.login_header_mobile_mom : R.string.login_header_mobile));
		leadText.setText(ApplicationBreeze2.getStr(can_rejoin_mom ? R.string.login_lead_text_mom_mobile : R.string.login_lead_text_mobile));

		joinMeetingByIDButton.setText(ApplicationBreeze2.getStr(
		        can_rejoin_mom ? R.string.login_joinMeeting_mom_button : R.string.login_joinMeeting_button));
	}

	private void updateButtonsVisibility() {
		boolean has_email = !email.getText().toString().isEmpty();
		boolean can_rejoin_mom = phoneState.provisioning.pasta.can_rejoin_mom;
		// Rejoin shows only when rejoining is allowed and the field is empty; join-by-ID shows
		// whenever the field is empty.
		rejoinButton.setVisibility((can_rejoin_mom && !has_email) ? View.VISIBLE : View.GONE);
		joinMeetingByIDButton.setVisibility(has_email ? View.GONE : View.VISIBLE);
	}

	private void clearUIBusy() {
		// Returns when no attempt is running; both this and setUIBusy reset the counter to -1 so
		// the next ACTIVE report records a fresh value.
		if(!tryingLogin)
			return;
		tryingLogin = false;
		counterAfterTryingLogin = -1;
		continueButton.setVisibility(View.VISIBLE);
		email.setEnabled(true);
	}

	private void setUIBusy() {
		if(tryingLogin)
			return;
		tryingLogin = true;
		counterAfterTryingLogin = -1;
		continueButton.setVisibility(View.GONE);
		email.setEnabled(false);
	}

	@Override
	protected void showOfflineError() {
		// Also locks input and hides the footer while the error is shown.
		super.showOfflineError();
		continueButton.setVisibility(View.GONE);
		email.setEnabled(false);
		footerMain.setVisibility(View.GONE);
	}

	@Override
	protected void clearOfflineError() {
		super.clearOfflineError();

		// Restores the controls to match whether an attempt is still running.
		if(tryingLogin) {
			continueButton.setVisibility(View.GONE);
			email.setEnabled(false);
		} else {
			continueButton.setVisibility(View.VISIBLE);
			email.setEnabled(true);
		}
		footerMain.setVisibility(View.VISIBLE);
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any of these IME actions submits the address; other actions return false for default
		// handling.
		if(actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_SEND
				|| actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_NEXT) {
			Logger.get().logAction(getClass(), Logger.USER_ACTION.ENTERED_TEXT_ON, v.getId(), this, ((EditText) v).getText().toString().length() + " characters");
			tryLogin();
			return true;
		}

		return false;
	}

	@Override
	public void innerBackPressed() {
		// During an attempt, back sends a sign-out instead of leaving the screen.
		if(tryingLogin)
			ECAPIcommands.actionSignOut();
		else
			finish();

	}

	@Override
	protected void onConnectivityDialogBackPressed() {
		Logger.get().logAction(getClass(), Logger.SIMPLE_USER_ACTION.PRESSED_BACK_BUTTON);
		finish();
	}

	@Override
	protected EcapiProvisioning.ProvisioningPastaPage getPage() {
		return EcapiProvisioning.ProvisioningPastaPage.EMAIL;
	}

	/**
	 * Returns true when it has handed off to another activity or signed in, false when staying on
	 * the email page or when the page is unknown.
	 */
	private boolean checkState() {
		ECAPIPhoneState.Provisioning physical_state = phoneState.provisioning;
		EcapiProvisioning.ProvisioningPastaPage pasta_page = phoneState.getPastaPage();
		EcapiProvisioning.ProvisioningPastaNetworkStatus pasta_activity = phoneState.getProvisioningNetworkStatus();

		log("Provisioning page is " + pasta_page + " pasta network activity " + pasta_activity + " pasta user status " + phoneState.getPastaUserError());

		switch(pasta_page) {
		case EMAIL:
			if (phoneState.hasPastaUserError()) {
				// A user error that handlePastaError reports as handled ends the attempt and skips
				// the network-status handling.
				if(handlePastaError()) {
					clearUIBusy();
					return false;
				}
			}
			switch(pasta_activity) {
			case ERROR:
				clearUIBusy();
				showOfflineError();
				break;
			case ACTIVE:
				// Fills an empty field from the provisioning username.
				if(email.getText().length() == 0 && phoneState.provisioning.username != null && !phoneState.provisioning.username.isEmpty())
					email.setText(phoneState.provisioning.username);

				setUIBusy();
				// Example: if ACTIVE arrives with counter 7, 7 is recorded; a later NONE with
				// counter 8 ends the attempt, while NONE still at 7 keeps it busy.
				if(tryingLogin && counterAfterTryingLogin == -1) {
					counterAfterTryingLogin = physical_state.counter;
				}
				break;
			case NONE:
				clearOfflineError();

				if(counterAfterTryingLogin != -1) {
					if (physical_state.counter != counterAfterTryingLogin) {
						log("Returned to NONE after login attempt");
						clearUIBusy();
					}
				}

				break;
			default:
				break;
			}
			return false;

		case DONE:
			// tryingLogin is cleared only for DONE, ACTIVATION_CODE and GUEST_WARNING; other page
			// switches keep it.
			tryingLogin = false;
			signedIn(false);
			return true;
		case PERMISSIONS:
			switchActivity(IECAPIListener.Choice.ACTIVATE_PERMISSIONS);
			return true;
		case ACTIVATION_CODE:
			tryingLogin = false;
			switchActivity(IECAPIListener.Choice.ACTIVATE);
			return true;
		case ORG_DETAIL:
			switchActivity(IECAPIListener.Choice.ACTIVATE_ORG_NAME);
			return true;
		case CONFIRM_NEW_ORG:
		case CONFIRM_NEW_USER:
		case CONFIRM_GUEST:
			switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
			return true;
		case WELCOME:
			switchActivity(IECAPIListener.Choice.ACTIVATE_WELCOME_BACK);
			return true;
		case GUEST_WARNING:
			tryingLogin = false;
			switchActivity(IECAPIListener.Choice.ACTIVATE_GUEST_WARNING);
			return true;
		case USER_DETAIL:
			switchActivity(IECAPIListener.Choice.ACTIVATE_NEW_USER);
			return true;
		case PHONE_NUMBER:
			switchActivity(IECAPIListener.Choice.ACTIVATE_PHONE_NUMBER);
			return true;
		case INCOMPATIBLE:
			switchActivity(IECAPIListener.Choice.ACTIVATE_TOO_OLD);
			return true;
		case MOM:
		case MOM_LAUNCHING:
			switchActivity(IECAPIListener.Choice.ACTIVATE_MOM);
			return true;
		default:
			log("Unknown page " + pasta_page);
		}
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-up is handled, so each Enter press submits once.
		if(event != null && event.getAction() == KeyEvent.ACTION_UP) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				Logger.get().logAction(getClass(), Logger.USER_ACTION.ENTERED_TEXT_ON, email.getId());
				log("Got enter");
				tryLogin();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Nothing is saved when onCreate has not set the field.
		if(email == null)
			return;
		// Saved here and read back in onCreate, which clears it after restoring.
		Preferences.setSuspendedLogin(this, email.getText().toString());
	}
}
