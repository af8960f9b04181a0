/*
 * Lets the user email an invite to a guest. The invite button is enabled only while the field
 * holds a valid address and no request is pending. A button click or an editor action sends the
 * request through requestSendInvite. Success hides the field and the invite button, names the
 * address in the description and shows an "another" button that restores the entry form. On error
 * the response goes to showError, and re-enabling is left to the Runnable passed with it.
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
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;

public class InviteGuest extends BaseInner implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

  @Override
  protected IECAPIListener.Choice getActivityChoice() {
    return IECAPIListener.Choice.INVITE_GUEST;
  }

  private TextView description;
  private EditText email;
  private MaterialButton inviteButton;
  /**
   * True from sending a request until its success or error callback clears it; while set, the
   * invite button stays disabled.
   */
  private boolean waiting;
  private MaterialButton anotherButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_invite_guest);

    description = findViewById(R.id.invite_text);
    email = findViewById(R.id.invite_email);
    inviteButton = findViewById(R.id.invite_invite_button);
    anotherButton = findViewById(R.id.invite_another_button);
    anotherButton.setVisibility(View.GONE);
    setInviteButtonColor();

    // Only the email field is watched, and each edit re-evaluates the invite button.
    for (EditText e : new EditText[]{email}) {
      e.addTextChangedListener(this);
    }
    inviteButton.setOnClickListener(this);

    anotherButton.setOnClickListener(this);

    email.setOnEditorActionListener(this);

    email.requestFocus();
    showKeyboard();
  }

  @Override
  protected View getKeyboardView() {
    return email;
  }

  private void setInviteButtonColor() {
    // Disabled means grey text and tint plus setEnabled(false); otherwise the button gets white
    // text on the blue tint.
    if (getValidEmail() == null || waiting) {
      inviteButton.setTextColor(getResources().getColor(R.color.black_26));
      inviteButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.black_12));
      inviteButton.setEnabled(false);
    } else {
      inviteButton.setTextColor(getResources().getColor(R.color.opaque_bright_white));
      inviteButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.starleafblue));
      inviteButton.setEnabled(true);
    }
  }

  /**
   * Returns the raw field text when ActivateEmail.isValidEmail accepts it, otherwise null, which
   * callers treat as "cannot send".
   */
  private String getValidEmail() {
    String e = email.getText().toString();
    if (ActivateEmail.isValidEmail(e)) {
      return e;
    } else {
      return null;
    }
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

  }

  @Override
  public void afterTextChanged(Editable editable) {
    setInviteButtonColor();
  }


  @Override
  public void onClick(View view) {
    logClick(view.getId());
    switch (view.getId()) {
      case R.id.invite_invite_button:
        trySendInvite();
        break;
      case R.id.invite_another_button:
        // Restores the entry form that clearAfterInvite hid, with the default description and the
        // keyboard open.
        anotherButton.setVisibility(View.GONE);
        inviteButton.setVisibility(View.VISIBLE);
        email.setVisibility(View.VISIBLE);
        setInviteButtonColor();
        description.setText(ApplicationBreeze2.getStr(R.string.account_guest_invite_description));
        email.requestFocus();
        showKeyboard();
        break;
    }
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    switch (actionId) {
      case EditorInfo.IME_ACTION_DONE:
      case EditorInfo.IME_ACTION_GO:
      case EditorInfo.IME_ACTION_NEXT:
      case EditorInfo.IME_ACTION_SEARCH:
      case EditorInfo.IME_ACTION_SEND:
        // The log records only the length of the typed text, not the address itself.
        Logger.get().logAction(this.getClass(), Logger.USER_ACTION.ENTERED_TEXT_ON, textView.getId(), this, ((EditText) textView).getText().toString().length() + " characters");
        trySendInvite();
        return true;
    }
    return false;
  }

  private void trySendInvite() {
    String emailAddress = getValidEmail();
    // An invalid or empty address sends nothing.
    if (emailAddress == null) {
      return;
    }
    waiting = true;
    setInviteButtonColor();
    ECAPIcommands.requestSendInvite(emailAddress, new SimpleECAPIResponseHandler<>(new SimpleECAPIResponseHandler.Callback<ECAPIResponse>() {
      @Override
      public void onSuccess(ECAPIResponse r) {
        waiting = false;
        clearAfterInvite(emailAddress);
      }

      @Override
      public void onError(ECAPIResponse r) {
        // waiting is cleared only inside the Runnable given to showError, so the button stays
        // disabled until that Runnable runs.
        showError(r, new Runnable() {
          @Override
          public void run() {
            waiting = false;
            setInviteButtonColor();
          }
        });
      }
    }));
  }

  private void clearAfterInvite(String emailAddress) {
    // waiting is already false here, but the field still holds the address. The later setText("")
    // fires afterTextChanged, which recomputes the button state for the now empty field.
    setInviteButtonColor();
    inviteButton.setVisibility(View.GONE);
    anotherButton.setVisibility(View.VISIBLE);
    email.setVisibility(View.GONE);

    if (emailAddress != null) {
      // The success text names the address just invited.
      description.setText(ApplicationBreeze2.getStr(R.string.account_guest_invite_success_description, emailAddress));
    } else {
      description.setText(ApplicationBreeze2.getStr(R.string.account_guest_invite_description));
    }

    email.setText("");
    hideKeyboard();
    email.clearFocus();
  }
}
