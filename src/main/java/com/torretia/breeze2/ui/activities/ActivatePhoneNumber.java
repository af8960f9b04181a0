/*
 * Collects a phone number during provisioning and sends it with ECAPIcommands.actionSetPhone when
 * the Next button is clicked or the keyboard's Done action fires, provided the text passes
 * getValidPhoneNumber. Each text edit calls afterTextChanged, which re-runs that check and
 * restyles the button. State pushes arrive through updateState, which opens another activity when
 * the provisioning page is not PHONE_NUMBER. On that page it prefills the box once from
 * old_phone_number, then uses the network status and provisioning counter to decide when to leave
 * the busy state that trySend set.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning.ProvisioningPastaNetworkStatus;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning.ProvisioningPastaPage;
import com.torretia.breeze2.service.Logger;

public class ActivatePhoneNumber extends ActivateBase implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
  /**
   * Only digits are counted, so separators do not help: "+44 1234" has six digits and passes,
   * while "12-34-5" has five and fails.
   */
  static final int MIN_PHONE_DIGITS = 6;

  private MaterialButton nextButton;
  private EditText phoneNumberBox;
  private View spinner;
  /**
   * Provisioning counter recorded on an ACTIVE or ERROR update; -1 means nothing is recorded, and
   * in that case a NONE update cannot unlock the busy UI.
   */
  private long lastProvisioningActiveCounter = -1;
  /**
   * Set by the first PHONE_NUMBER update, so the box is prefilled at most once per activity
   * instance.
   */
  private boolean initialised = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_activate_phone_number);

    nextButton = findViewById(R.id.activate_phoneNumber_button);
    phoneNumberBox = findViewById(R.id.activate_phoneNumber_number);
    phoneNumberBox.addTextChangedListener(this);
    spinner = findViewById(R.id.activate_phoneNumber_loading_spinner);

    phoneNumberBox.setOnEditorActionListener(this);
    // With an empty box, the button starts enabled only when the server does not require a phone
    // number.
    setNextEnabled(getValidPhoneNumber() != null);
  }

  @Override
  protected void onResume() {
    super.onResume();

    showKeyboard();
  }

  @Override
  protected View getKeyboardView() {
    return phoneNumberBox;
  }

  @Override
  protected IECAPIListener.Choice getActivityChoice() {
    return IECAPIListener.Choice.ACTIVATE_PHONE_NUMBER;
  }

  @Override
  protected ProvisioningPastaPage getPage() {
    return ProvisioningPastaPage.PHONE_NUMBER;
  }

  @Override
  public void onClick(View v) {
    logClick(v.getId());
    trySend();
  }

  /**
   * Invalid input returns early, so the Done key cannot send text that would leave the Next button
   * disabled.
   */
  private void trySend() {
    String phoneNumber = getValidPhoneNumber();
    if (phoneNumber == null) {
      return;
    }

    // The busy state goes on before the command is sent; updateState later reads a disabled Next
    // button as a request still in flight.
    setUIBusy();
    ECAPIcommands.actionSetPhone(phoneNumber);
  }

  /**
   * Returns "" for blank input when a number is optional, the raw text when it has at least
   * MIN_PHONE_DIGITS digits, and null otherwise. Non-digit characters stay in the returned string.
   */
  private String getValidPhoneNumber() {
    String phoneNumber = phoneNumberBox.getText().toString();

    // Allow blank phone numbers if allowed by server
    if (phoneNumber.length() == 0 && !phoneState.provisioning.pasta.phone_number_required) {
      return "";
    }

    // Blank input reaches this check only when a number is required, and it fails because it has
    // zero digits.
    if (!validPhoneNumberString(phoneNumber)) {
      // Not valid
      return null;
    }

    return phoneNumber;
  }

  private boolean validPhoneNumberString(String phone_number) {
    int length = 0;

    for (char c : phone_number.toCharArray()) {
      if (c >= '0' && c <= '9') {
        length += 1;
      }
    }

    return length >= MIN_PHONE_DIGITS;
  }

  /**
   * Enables Next without re-checking the text; the next edit re-evaluates it through
   * afterTextChanged.
   */
  private void clearUIBusy() {
    spinner.setVisibility(View.GONE);
    phoneNumberBox.setEnabled(true);
    setNextEnabled(true);
    clearOfflineError();
  }

  /**
   * The colours are set by hand, so enabled and disabled buttons differ in text colour and tint as
   * well as clickability: white on the brand blue, or faded black on light grey.
   */
  private void setNextEnabled(boolean enabled) {
    nextButton.setEnabled(enabled);
    int textColour = enabled ? getResources().getColor(R.color.opaque_bright_white) : getResources().getColor(R.color.black_26);
    nextButton.setTextColor(textColour);

    int tintColourResource = enabled ? R.color.starleafblue : R.color.black_12;
    nextButton.setBackgroundTintList(ContextCompat.getColorStateList(this, tintColourResource));
  }

  private void setUIBusy() {
    spinner.setVisibility(View.VISIBLE);
    setNextEnabled(false);
    phoneNumberBox.setEnabled(false);
  }

  @Override
  public void updateState(StateDecorator newPhoneState) {
    super.updateState(newPhoneState);
    // Updates that arrive while the screen is stopped or finishing are only stored by the base
    // class, so they cannot start navigation.
    if (isStarted() && !isFinishing()) {
      ProvisioningPastaPage page = phoneState.getPastaPage();
      ProvisioningPastaNetworkStatus pastaNetworkStatus = phoneState.getProvisioningNetworkStatus();

      log("Provisioning page is " + page + " pasta network activity " + pastaNetworkStatus + " pasta user status " + phoneState.getPastaUserError());

      switch (page) {
        case MOM:
        case MOM_LAUNCHING:
          switchActivity(IECAPIListener.Choice.ACTIVATE_MOM);
          return;
        case ACTIVATION_CODE:
          switchActivity(IECAPIListener.Choice.ACTIVATE);
          return;
        case EMAIL:
          switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
          break;
        case USER_DETAIL:
          switchActivity(IECAPIListener.Choice.ACTIVATE_NEW_USER);
          return;
        case PERMISSIONS:
          switchPermissions();
          return;
        case PHONE_NUMBER:
          if (!initialised) {
            initialised = true;
            if (phoneNumberBox.getText().toString().isEmpty()) {
              // We got empty text. Prepopulate with previous phone number if possible.
              phoneNumberBox.setText(phoneState.provisioning.pasta.old_phone_number);
            }
          }

          switch (pastaNetworkStatus) {
            case ACTIVE:
              clearOfflineError();

              // This counter value is from the activation request in progress. We can wait for it to progress
              // before returning to the unblocked UI
              lastProvisioningActiveCounter = phoneState.provisioning.counter;
              // A disabled Next button is treated as a pending request, so the spinner and locked
              // box are applied again on each ACTIVE update.
              if (!nextButton.isEnabled()) {
                log("Set busy from push");
                setUIBusy();
              }
              break;

            case NONE:
              clearOfflineError();

              // When the base class reports a pasta error, the UI is unlocked and the method
              // returns before the reset below, so the recorded counter is kept.
              if (handlePastaError()) {
                clearUIBusy();
                return;
              }

              // Worked example: ACTIVE at counter 7 records 7, and a later NONE at counter 8
              // unlocks the UI. A NONE still at 7, or one that arrives while the record is -1,
              // leaves the UI busy.
              if (!nextButton.isEnabled()) {
                // This is potentially a response to a stale NONE update
                if (phoneState.provisioning.counter > lastProvisioningActiveCounter && lastProvisioningActiveCounter != -1) {
                  // This is a new counter value (because the originating request put us into ACTIVE) and now it is NONE
                  // The API call has finished and we are not asking for an update on this screen so we can return to an unblocked UI
                  log("Was active but no longer active in ORG_DETAIL, making UI available again");
                  clearUIBusy();
                } else {
                  // Ignore updates to NONE, they are most likely a race condition
                  log("Ignoring update to NONE, probably a race condition: counter " + phoneState.provisioning.counter + " last active " + lastProvisioningActiveCounter);
                }
              }

              // Cleared after every NONE, so a later NONE can only unlock the UI after a fresh
              // ACTIVE or ERROR has recorded a counter.
              lastProvisioningActiveCounter = -1;
              break;

            case ERROR:
              // Recording the counter lets a later NONE with a higher counter unlock the UI, while
              // the offline error is shown in the meantime.
              lastProvisioningActiveCounter = phoneState.provisioning.counter;
              showOfflineError();
              break;
          }

          return;
        case CONFIRM_NEW_ORG:
        case CONFIRM_GUEST:
        case CONFIRM_NEW_USER:
          switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
          return;
        case GUEST_WARNING:
          switchActivity(IECAPIListener.Choice.ACTIVATE_GUEST_WARNING);
          return;
        case INCOMPATIBLE:
          switchActivity(IECAPIListener.Choice.ACTIVATE_TOO_OLD);
          return;
        case DONE:
          signedIn(true, true);
          return;
        case WELCOME:
          switchActivity(IECAPIListener.Choice.ACTIVATE_WELCOME_BACK);
          return;
        case ORG_DETAIL:
          switchActivity(IECAPIListener.Choice.ACTIVATE_ORG_NAME);
          return;
        case INVITES:
          switchActivity(IECAPIListener.Choice.ACTIVATE_INVITE);
          return;
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Also runs after the setText prefill in updateState, so a prefilled number enables the button
    // right away.
    setNextEnabled(getValidPhoneNumber() != null);
  }

  @Override
  public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
    // Only the Done action is consumed; returning false for other actions leaves them to the
    // default handling.
    if (action == EditorInfo.IME_ACTION_DONE) {
      // Logs only the length of the text, not the number itself.
      Logger.get().logAction(getClass(), Logger.USER_ACTION.ENTERED_TEXT_ON, textView.getId(), this, "" + (((EditText)textView).getText().toString().length()) + " characters");
      trySend();
      return true;
    }

    return false;
  }
}
