/*
 * Collects a first and last name on the USER_DETAIL provisioning page and submits them with
 * ECAPIcommands.actionPastaNewUser, along with the default time zone ID and locale language tag,
 * then locks the form behind a spinner. Provisioning updates reach updateState. For any other
 * reported page it moves to another screen. On USER_DETAIL it prefills the names once and sets the
 * busy state from the network status. The busy flag, buttonWasEnabled and
 * lastProvisioningActiveCounter are shared by the click and Enter path, the text watcher and
 * updateState. setNextButtonEnabled works out the button's enabled state and colours from busy and
 * both fields.
 */
package com.torretia.breeze2.ui.activities;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;
import com.torretia.breeze2.service.Logger;

import java.util.Locale;
import java.util.TimeZone;

public class ActivateNewUser extends ActivateBase implements View.OnClickListener, View.OnKeyListener, TextWatcher {
    /**
     * True from setUIBusy until forceClearUIBusy runs; while it is set, both fields are disabled
     * and the button is computed as disabled.
     */
    private boolean busy;
    /**
     * Last enabled value pushed to nextButton, so colours are only reapplied when the computed
     * value changes, unless a caller forces it.
     */
    private boolean buttonWasEnabled;
    private MaterialButton nextButton;
    private EditText firstName;
    private EditText lastName;
    private View spinner;

    /**
     * Makes the name prefill in updateState run only on the first USER_DETAIL update this instance
     * handles.
     */
    private boolean initialised = false;
    /**
     * Counter of the latest ACTIVE or ERROR update, or -1 when none is recorded; a later NONE
     * clears busy only if its counter is higher.
     */
    private long lastProvisioningActiveCounter = -1;

    @Override
    protected Choice getActivityChoice() {
        return Choice.ACTIVATE_NEW_USER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activate_new_user);
        nextButton = findViewById(R.id.activate_new_user_button);
        nextButton.setOnClickListener(this);

        firstName = findViewById(R.id.activate_new_user_firstname);
        lastName = findViewById(R.id.activate_new_user_lastname);
        firstName.setOnKeyListener(this);
        lastName.setOnKeyListener(this);
        firstName.addTextChangedListener(this);
        lastName.addTextChangedListener(this);
        spinner = findViewById(R.id.activate_new_user_loading_spinner);
        // Forced because buttonWasEnabled starts false, so an unforced call that computes false
        // would leave the button's colours untouched.
        setNextButtonEnabled(true);
        // The forced variant is needed because clearUIBusy returns at once while busy is still
        // false.
        forceClearUIBusy();

        setCloseIconInActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forced so the button's state and colours match the field contents each time the activity
        // starts.
        setNextButtonEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showKeyboard();
    }

    @Override
    protected View getKeyboardView() {
        // Returns lastName only when the first name is non-empty and lastName already has focus;
        // an empty first name always sends the keyboard to firstName.
        if (!firstName.getText().toString().isEmpty() && lastName.hasFocus()) {
            return lastName;
        } else {
            return firstName;
        }
    }

    @Override
    public void onClick(View v) {
        logClick(v.getId());
        // There is no id check, so a click from any view registered with this listener submits;
        // send does its own validation.
        send();
    }

    private void send() {
        String first = firstName.getText().toString();
        String last = lastName.getText().toString();
        // Whitespace-only input such as "  " counts as empty and nothing is sent, but non-empty
        // values are sent untrimmed, so " Ann " stays " Ann ".
        if (first.trim().isEmpty() || last.trim().isEmpty()) {
            return;
        }

        TimeZone tz = TimeZone.getDefault();
        String lang = Locale.getDefault().toLanguageTag();

        // Names go through Logger.redact before logging; the time zone and locale are logged as
        // they are.
        log("Register with first name \"" + Logger.redact(first) + "\" last name \"" + Logger.redact(last) + "\": tz=\"" + tz.getID() + "\" locale=" + lang);
        ECAPIcommands.actionPastaNewUser(first, last, tz.getID(), lang);
        // Set after the command is issued; only updateState clears it, on a pasta error or a
        // qualifying NONE status.
        setUIBusy();
    }

    private void clearUIBusy() {
        // Returns early when not busy, so only a busy form is reset and has its offline error
        // cleared.
        if (!busy) {
            return;
        }
        forceClearUIBusy();
        clearOfflineError();
    }

    /**
     * Resets unconditionally, unlike clearUIBusy, and leaves the offline error as it is.
     */
    private void forceClearUIBusy() {
        busy = false;
        lastName.setEnabled(true);
        firstName.setEnabled(true);
        spinner.setVisibility(View.GONE);
        setNextButtonEnabled(false);
    }

    private void setNextButtonEnabled(boolean force) {
        // Enabled only when not busy and both trimmed fields are non-empty; for example, first
        // "Ann" with last " " gives false.
        boolean enabled = !busy && !firstName.getText().toString().trim().isEmpty() && !lastName.getText().toString().trim().isEmpty();
        // With force false and the value unchanged, neither the enabled state nor the colours are
        // touched.
        if (enabled != buttonWasEnabled || force) {
            buttonWasEnabled = enabled;
            nextButton.setEnabled(enabled);
            ColorStateList buttonBackground;
            int textColour;
            if (enabled) {
                buttonBackground = ContextCompat.getColorStateList(this, R.color.starleafblue);
                textColour = getResources().getColor(R.color.opaque_bright_white);
            } else {
                buttonBackground = ContextCompat.getColorStateList(this, R.color.black_12);
                textColour = getResources().getColor(R.color.black_26);
            }
            nextButton.setBackgroundTintList(buttonBackground);
            nextButton.setTextColor(textColour);
        }
    }

    private void setUIBusy() {
        // A second call while busy, for example from an ACTIVE push after send, changes nothing.
        if (busy) {
            return;
        }
        busy = true;
        lastName.setEnabled(false);
        firstName.setEnabled(false);
        spinner.setVisibility(View.VISIBLE);
        // busy is already true here, so this computes false and greys the button.
        setNextButtonEnabled(false);
    }

    @Override
    public void updateState(StateDecorator newPhoneState) {
        super.updateState(newPhoneState);
        // State is read from phoneState after super.updateState; updates that arrive while the
        // activity is not started or is finishing cause no navigation or UI change.
        if (!isStarted() || isFinishing()) {
            return;
        }
        EcapiProvisioning.ProvisioningPastaPage newPage = phoneState.getPastaPage();
        EcapiProvisioning.ProvisioningPastaNetworkStatus networkStatus = phoneState.getProvisioningNetworkStatus();
        log("Provisioning page is " + newPage + " pasta network activity " + networkStatus + " pasta user status " + phoneState.getPastaUserError());
        // A page without a case here, such as INVITES, leaves this screen as it is.
        switch (newPage) {
            case PERMISSIONS:
                switchPermissions();
                break;
            case MOM:
            case MOM_LAUNCHING:
                switchActivity(Choice.ACTIVATE_MOM);
                break;
            case DONE:
                signedIn(true, true);
                break;
            case USER_DETAIL:
                // Prefill happens once, and only when both fields are empty, so it never
                // overwrites typing, and clearing the fields later does not bring the old names
                // back.
                if (!initialised) {
                    initialised = true;
                    if (firstName.getText().toString().isEmpty() && lastName.getText().toString().isEmpty()) {
                        firstName.setText(phoneState.provisioning.pasta.old_first_name);
                        lastName.setText(phoneState.provisioning.pasta.old_second_name);
                    }
                }
                switch (networkStatus) {
                    case NONE:
                        clearOfflineError();
                        // When handlePastaError returns true, the form is unlocked for another
                        // attempt.
                        if (handlePastaError()) {
                            clearUIBusy();
                        } else {
                            // Only reached while the button is disabled, meaning busy or a field
                            // empty. Example: ACTIVE at counter 7 stores 7; a NONE at counter 8
                            // clears busy, while a NONE still at 7, or one with -1 stored, is
                            // logged and ignored.
                            if (!nextButton.isEnabled()) {
                                // Because network activity oscillates we can get sent NONE just after being ACTIVE. This
                                // approach detects that case and ignores the NONE.
                                if (phoneState.provisioning.counter > lastProvisioningActiveCounter && lastProvisioningActiveCounter != -1) {
                                    log("Was active but no longer active in USER_DETAIL, making UI available again");
                                    clearUIBusy();
                                }else{
                                    log("Ignoring update to NONE, probably a race condition: counter " + phoneState.provisioning.counter + " last active " + lastProvisioningActiveCounter);
                                }
                                // Reset so each further NONE needs a newer ACTIVE or ERROR before
                                // it can clear busy; while the button is enabled, the stored
                                // counter is kept.
                                lastProvisioningActiveCounter = -1;
                            }
                        }
                        break;
                    case ACTIVE:
                        clearOfflineError();
                        // Recorded so a later NONE can be compared against it.
                        lastProvisioningActiveCounter = phoneState.provisioning.counter;
                        // Locks the form even for ACTIVE updates that did not follow a send in
                        // this instance.
                        if (!busy) {
                            log("Set busy from push");
                            setUIBusy();
                        }
                        break;
                    case ERROR:
                        // Whenever we get an update to the ERROR state we should show the error message:
                        // it doesn't mean there isn't a communications problem client side that's been fixed
                        // since last time it was displayed.
                        lastProvisioningActiveCounter = phoneState.provisioning.counter;
                        // Shown on every ERROR update; the counter recorded above lets a later
                        // NONE with a higher counter unlock the form.
                        showOfflineError();
                        break;
                }
                break;

            case ACTIVATION_CODE:
                switchActivity(Choice.ACTIVATE);
                break;
            case EMAIL:
                switchActivity(Choice.ACTIVATE_EMAIL);
                break;
            case ORG_DETAIL:
                switchActivity(Choice.ACTIVATE_ORG_NAME);
                break;
            case PHONE_NUMBER:
                switchActivity(Choice.ACTIVATE_PHONE_NUMBER);
                break;
            case WELCOME:
                switchActivity(Choice.ACTIVATE_WELCOME_BACK);
                break;
            case GUEST_WARNING:
                switchActivity(Choice.ACTIVATE_GUEST_WARNING);
                break;
            case CONFIRM_GUEST:
            case CONFIRM_NEW_USER:
            case CONFIRM_NEW_ORG:
                switchActivity(Choice.ACTIVATE_CONFIRM);
                break;
            case INCOMPATIBLE:
                switchActivity(Choice.ACTIVATE_TOO_OLD);
                break;

        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event == null) {
            return false;
        }
        // Only Enter on key-up is handled; other keys and actions return false so default handling
        // continues. The log records the text length, never the text.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            Logger.get().logAction(getClass(), Logger.USER_ACTION.ENTERED_TEXT_ON, v.getId(), this, ((EditText)v).getText().toString().length() + " characters");
            log("Got enter");
            // Enter on firstName moves focus to lastName only when firstName is non-empty; Enter
            // on lastName calls send, which still rejects whitespace-only names. In both cases
            // returning true consumes the Enter.
            if (v == firstName) {
                if (!firstName.getText().toString().isEmpty()) {
                    log("Switching to last name");
                    lastName.requestFocus();
                }
                return true;
            } else if (v == lastName) {
                // Last name is the last field on the page, so don't do anything if this is empty, but otherwise try and continue
                if (!lastName.getText().toString().isEmpty()) {
                    log("Finishing after last name");
                    send();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected EcapiProvisioning.ProvisioningPastaPage getPage() {
        return EcapiProvisioning.ProvisioningPastaPage.USER_DETAIL;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Unforced, so the button is only restyled when an edit flips its computed state, for
        // example typing the first character into the last empty field.
        setNextButtonEnabled(false);
    }
}
