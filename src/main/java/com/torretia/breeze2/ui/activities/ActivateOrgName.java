/*
 * Collects an organisation name on the ORG_DETAIL provisioning page, submits it with
 * ECAPIcommands.actionPastaNewOrg, and locks the text box behind a spinner until updateState sees
 * the request end. For any other reported page, updateState moves to another screen. On ORG_DETAIL
 * it prefills the name once and sets the busy state from the provisioning network status. busy,
 * nextButtonEnabled and lastProvisioningActiveCounter are shared by the click and Enter path, the
 * text watcher and updateState. setNextButtonState works out the button's enabled state and
 * colours from busy and the text.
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

public class ActivateOrgName extends ActivateBase implements View.OnClickListener, TextWatcher, View.OnKeyListener {
    /**
     * Last enabled value applied to nextButton; it is compared with the computed value so colours
     * are only redone on a change or when forced.
     */
    private boolean nextButtonEnabled;
    private boolean busy;

    private MaterialButton nextButton;
    private View spinner;
    private EditText orgNameTextBox;

    /**
     * Makes the prefill in updateState happen only on the first ORG_DETAIL update this instance
     * handles.
     */
    private boolean initialised = false;
    /**
     * Counter of the latest ACTIVE or ERROR update, or -1 when none is recorded; it is compared
     * with a later NONE to decide whether to unlock.
     */
    private long lastProvisioningActiveCounter = -1;

    @Override
    protected Choice getActivityChoice() {
        return Choice.ACTIVATE_ORG_NAME;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activate_org_name);
        nextButton = findViewById(R.id.activate_orgname_button);
        orgNameTextBox = findViewById(R.id.activate_orgname_name);
        spinner = findViewById(R.id.activate_orgname_loading_spinner);

        spinner.setVisibility(View.GONE);
        orgNameTextBox.addTextChangedListener(this);
        orgNameTextBox.setOnKeyListener(this);
        // clearUIBusy has no busy check, so this enables the box, hides the spinner, recomputes
        // the button and clears the offline error at creation.
        clearUIBusy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forced so the button's look matches the text each time the activity starts, even when
        // nextButtonEnabled already equals the computed value.
        setNextButtonState(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showKeyboard();
    }

    @Override
    protected View getKeyboardView() {
        // The single text box always receives the keyboard.
        return orgNameTextBox;
    }

    @Override
    public void onClick(View v) {
        logClick(v.getId());
        // There is no id check; send validates the text itself.
        send();
    }

    private void send() {
        String name = orgNameTextBox.getText().toString();

        // Whitespace-only names are not sent; a non-empty name is sent untrimmed and logged in
        // full.
        if (name.trim().isEmpty()) {
            return;
        }

        log("Organisation name is " + name);
        ECAPIcommands.actionPastaNewOrg(name);
        setUIBusy();
    }

    /**
     * Runs unconditionally, so it also clears the offline error when called while not busy.
     */
    private void clearUIBusy() {
        busy = false;
        spinner.setVisibility(View.GONE);
        orgNameTextBox.setEnabled(true);
        setNextButtonState(false);
        clearOfflineError();
    }

    private void setUIBusy() {
        busy = true;
        spinner.setVisibility(View.VISIBLE);
        // With busy now true this computes false; the explicit setEnabled below disables the
        // button even when the cached value made this call skip the update.
        setNextButtonState(false);
        nextButton.setEnabled(false);
        orgNameTextBox.setEnabled(false);
    }

    private void setNextButtonState(boolean forceUpdate) {
        // Enabled only when not busy and the trimmed name is non-empty; for example, "  " gives
        // false.
        boolean enabled = !busy && !orgNameTextBox.getText().toString().trim().isEmpty();
        if (nextButtonEnabled != enabled || forceUpdate) {
            nextButtonEnabled = enabled;
            nextButton.setEnabled(enabled);
            int textColour;
            ColorStateList buttonBackground;
            if (enabled) {
                textColour = getResources().getColor(R.color.opaque_bright_white);
                buttonBackground = ContextCompat.getColorStateList(this, R.color.starleafblue);
            } else {
                textColour = getResources().getColor(R.color.black_26);
                buttonBackground = ContextCompat.getColorStateList(this, R.color.black_12);
            }
            nextButton.setTextColor(textColour);
            nextButton.setBackgroundTintList(buttonBackground);
        }
    }

    @Override
    public void updateState(StateDecorator newPhoneState) {
        super.updateState(newPhoneState);
        // Updates that arrive while the activity is not started or is finishing cause no
        // navigation or UI change.
        if (!isStarted() || isFinishing()) {
            return;
        }
        EcapiProvisioning.ProvisioningPastaPage newPage = phoneState.getPastaPage();
        EcapiProvisioning.ProvisioningPastaNetworkStatus networkStatus = phoneState.getProvisioningNetworkStatus();
        log("Provisioning page is " + newPage + " pasta network activity " + networkStatus + " pasta user status " + phoneState.getPastaUserError());
        switch (newPage) {
            case PERMISSIONS:
                switchPermissions();
                break;
            case INVITES:
                switchActivity(Choice.ACTIVATE_INVITE);
                break;
            case USER_DETAIL:
                switchActivity(Choice.ACTIVATE_NEW_USER);
                break;
            case PHONE_NUMBER:
                switchActivity(Choice.ACTIVATE_PHONE_NUMBER);
                break;
            case MOM:
            case MOM_LAUNCHING:
                switchActivity(Choice.ACTIVATE_MOM);
                break;
            case DONE:
                signedIn(true, true);
                break;
            case ORG_DETAIL:
                if (!initialised) {
                    initialised = true;
                    // Prefilled from old_org_name only if the box is empty, so typing is never
                    // overwritten.
                    if (orgNameTextBox.getText().toString().isEmpty()) {
                        orgNameTextBox.setText(phoneState.provisioning.pasta.old_org_name);
                    }
                }
                switch (networkStatus) {
                    case NONE:
                        clearOfflineError();
                        // A true result from handlePastaError unlocks the form for another
                        // attempt.
                        if (handlePastaError()) {
                            clearUIBusy();
                        } else {
                            // Only while the button is disabled. Example: ACTIVE at counter 3
                            // stores 3; a NONE at counter 4 unlocks, while a NONE still at 3, or
                            // with -1 stored, is logged and ignored.
                            if (!nextButton.isEnabled()) {
                                // Because network activity oscillates we can get sent NONE just after being ACTIVE. This
                                // approach detects that case and ignores the NONE.
                                if (phoneState.provisioning.counter > lastProvisioningActiveCounter && lastProvisioningActiveCounter != -1) {
                                    log("Was active but no longer active in ORG_DETAIL, making UI available again");
                                    clearUIBusy();
                                }else{
                                    log("Ignoring update to NONE, probably a race condition: counter " + phoneState.provisioning.counter + " last active " + lastProvisioningActiveCounter);
                                }
                            }
                            // Reset on every NONE without a pasta error, whether or not the button
                            // was disabled, so the next NONE needs a newer ACTIVE or ERROR to
                            // unlock.
                            lastProvisioningActiveCounter = -1;
                        }
                        break;
                    case ACTIVE:
                        clearOfflineError();
                        // Stored for comparison with a later NONE; the form is locked even if this
                        // instance did not send.
                        lastProvisioningActiveCounter = phoneState.provisioning.counter;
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
                        // Shown on every ERROR update; the stored counter lets a later NONE with a
                        // higher counter unlock the form.
                        showOfflineError();
                        break;
                }

                break;

            case EMAIL:
                switchActivity(Choice.ACTIVATE_EMAIL);
                break;
            case ACTIVATION_CODE:
                switchActivity(Choice.ACTIVATE);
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
    protected EcapiProvisioning.ProvisioningPastaPage getPage() {
        return EcapiProvisioning.ProvisioningPastaPage.ORG_DETAIL;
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
        // example going from empty to one character.
        setNextButtonState(false);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event == null) {
            return false;
        }
        // Enter on key-up always calls send, which ignores a blank name; the event is consumed
        // either way, and only the text length is logged.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            Logger.get().logAction(getClass(), Logger.USER_ACTION.ENTERED_TEXT_ON, v.getId(), this, ((EditText)v).getText().toString().length() + " characters");
            log("Got enter");
            send();
            return true;
        }
        return false;
    }
}
