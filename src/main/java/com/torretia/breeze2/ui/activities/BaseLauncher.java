/*
 * Connects sign-in state to the launcher screens built on it. Phone-state updates and onStart both
 * run checkState, which restarts the phone loop service and moves any startup or quiesced app
 * state to SIGNED_OUT. Subclasses call signedIn once sign-in finishes, which records SIGNED_IN,
 * hands off login completion and switches to the main screen with this activity's intent extras.
 * Two dialogs are kept here: a PASTA error dialog that is shown once per error counter value, and
 * one reused connectivity dialog that is updated in place until clearOfflineError dismisses it.
 */
package com.torretia.breeze2.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.PhoneLoopService;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.ui.dialog.DialogBuilder;

public abstract class BaseLauncher extends BaseActivity
{
	/**
	 * Counter value of the last PASTA error that got a dialog; -1 until then, so the first error
	 * is always treated as new.
	 */
	private long              pastaUserErrorCounter = -1L;
	private AlertDialog       connectivityDialog;
	/**
	 * True from when a PASTA dialog is shown until a button handler or the dismiss listener clears
	 * it, so the dismiss listener can tell whether a button already sent the clear command.
	 */
	private boolean           displayedErrorDialog;

	@Override
	public void updateState (StateDecorator newPhoneState)
	{
		super.updateState (newPhoneState);

		// A state is re-checked only when the phone's quiesced flag disagrees with the app state,
		// e.g. the phone reports quiesced while the app state is not QUIESCED.
		if (phoneState.isValid() && isStarted())
		{
			ApplicationBreeze2.AppState appState = ApplicationBreeze2.getAppState();
			if (phoneState.isQuiesced() != appState.is (ApplicationBreeze2.PassedSignIn.QUIESCED))
				checkState();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Any connectivity dialog left from before the activity stopped is removed before the
		// state is checked again.
		clearOfflineError();
		checkState();
	}

	private void checkState()
	{
		log ("start PhoneLoopService");
		// Both callers reach this point only with the activity started, except updateState before
		// isStarted is true, where this check skips the service start.
		if (isStarted())
			PhoneLoopService.forceStart (this);

		ApplicationBreeze2.AppState appState = ApplicationBreeze2.getAppState();
		// Any of these three states means sign-in has not finished, so the app is moved back to
		// SIGNED_OUT; SIGNED_IN and other states are left as they are.
		if (appState.is (ApplicationBreeze2.PassedSignIn.QUIESCED) ||
			appState.is (ApplicationBreeze2.PassedSignIn.CLIB_INIT) ||
			appState.is (ApplicationBreeze2.PassedSignIn.JUST_STARTED))
		{
			appState.set (ApplicationBreeze2.PassedSignIn.SIGNED_OUT);
		}
	}

	protected void signedIn (boolean newLogin)
	{
		signedIn (newLogin, false);
	}

	protected void signedIn (boolean newLogin, boolean newUser)
	{
		log ("Signed in " + (newLogin ? "(new login)" : "(with cached credentials)") + " with counter " + phoneState.counter);
		ApplicationBreeze2.getAppState().set (ApplicationBreeze2.PassedSignIn.SIGNED_IN);

		// The last argument tells the login hand-off whether a call is ringing at the moment of
		// sign-in.
		MessagingService.finishLoginOffThread (ApplicationBreeze2.getCurrentContext(), newLogin, getUsername(), getDisplayName(), phoneState.getCallRinging() != null);

		switchAfterLogin();
	}

	protected void switchAfterLogin()
	{
		// Extras from the intent that launched this activity are passed on to the main screen;
		// only a redacted form is logged.
		Intent intent = getIntent();
		Bundle extras = null;
		if (intent != null)
		{
			extras = intent.getExtras();
			if (extras != null)
				log ("Extras were: " + dumpBundleRedacted (extras));
		}
		switchActivity (IECAPIListener.Choice.MAIN, extras);
	}

	protected String getUsername()
	{
		if (phoneState == null)
			return null;
		return phoneState.provisioning.username;
	}

	protected String getDisplayName()
	{
		if (phoneState == null)
			return null;
		return phoneState.account.display_name;
	}

	protected String getOrganisationName()
	{
		if (phoneState == null)
		{
			// With no phone state, getUserDomain also finds no username and returns "(error)".
			log ("Phone state is null");
			return getUserDomain();
		}

		ECAPIPhoneState.Provisioning provisioning = phoneState.provisioning;
		if (provisioning == null)
		{
			log ("Provisioning state is null");
			return getUserDomain();
		}

		log ("Org name is \"" + provisioning.org_name + "\"");
		// An empty org name falls back to the domain part of the username.
		if (provisioning.org_name.isEmpty())
			return getUserDomain();

		return provisioning.org_name;
	}

	protected String getUserDomain()
	{
		String username = getUsername();
		if (username == null || username.isEmpty())
			return "(error)";
		// Returns the text after the first '@', up to any second '@'.
		return (username.split("@")[1]);
	}

	protected boolean handlePastaError()
	{
		EcapiProvisioning.ProvisioningPastaError pastaError = phoneState.getPastaUserError();
		long counter = phoneState.getPastaUserErrorCounter();

		// The counter check comes before the null check, so an error whose counter already
		// produced a dialog is ignored even if the error value changed.
		if (counter == pastaUserErrorCounter)
		{
			log ("PASTA error " + pastaError + " repeated, ignoring");
			return false;
		}
		if (pastaError == null)
			return false;
		log ("Pasta error: " + pastaError);

		// title stays null for INTERNAL and DUPLICATE_ORG_NAME, so those dialogs show only a
		// message; okText changes only for AUTH_TIMEOUT.
		String  title          = null;
		String  okText         = getString (R.string.dialog_ok);
		String  msg;
		boolean authKeepTrying = false;
		switch (pastaError)
		{
		case SUCCESS:
			log ("pasta_error should not be SUCCESS");
			return false;

		case INCORRECT_CODE:
			title = getString (R.string.login_error_incorrect_code_title);
			msg = getString (R.string.login_error_incorrect_code_text);
			break;

		case AUTH_TIMEOUT:
			title = getString (R.string.login_error_auth_timeout_title);
			msg = getString (R.string.login_error_auth_timeout_text);
			okText = getString (R.string.login_error_requestCode_button);
			authKeepTrying = true;
			break;

		case INTERNAL:
			msg = getString (R.string.login_error_internal_error_text);
			log ("PASTA returned internal error!");
			break;

		case DUPLICATE_ORG_NAME:
			msg = getString (R.string.login_error_duplicate_org_name_text);
			break;

		case BREEZE_DISABLED:
			title = getString (R.string.login_error_breeze_disabled_title);
			msg = getString (R.string.login_error_breeze_disabled_text);
			break;

		case INVALID_USER_DETAILS:
			title = getString (R.string.login_error_invalid_user_details_title);
			msg = getString (R.string.login_error_invalid_user_details_text);
			break;

		case INVALID_EMAIL:
			title = getString (R.string.login_invalid_email_title);
			msg = getString (R.string.login_invalid_email_text);
			break;

		default:
			log ("Unknown pasta_error " + pastaError);
			return false;
		}
		// The counter is recorded only once a dialog is certain, so SUCCESS or unknown errors do
		// not block a later real error with the same counter.
		pastaUserErrorCounter = phoneState.getPastaUserErrorCounter();
		final DialogBuilder dialogBuilder = new DialogBuilder (this, "pasta_error");
		if (title != null)
			dialogBuilder.setTitle (title);
		dialogBuilder.setMessage (msg);
		dialogBuilder.setPositiveButton (okText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				displayedErrorDialog = false;
				// The OK button clears the error with true; for AUTH_TIMEOUT its label asks for a
				// new code.
				ECAPIcommands.actionPastaClearError (phoneState.getPastaPage(), phoneState.getPastaUserError(), true);
			}
		});
		// Only AUTH_TIMEOUT gets a Cancel button, which clears the error with false.
		if (authKeepTrying)
		{
			dialogBuilder.setNegativeButton (getString (R.string.dialog_cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					log ("Auth timeout resend code dialog cancelled");
					displayedErrorDialog = false;
					ECAPIcommands.actionPastaClearError (phoneState.getPastaPage(), phoneState.getPastaUserError(), false);
				}
			});
		}
		dialogBuilder.setOnDismissListener (new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss (DialogInterface dialog)
			{
				// The flag is still true only when the dialog closed without a button, so that
				// path sends the clear command with false; after a button it has already been sent
				// and is not repeated.
				boolean dismissedByButton = displayedErrorDialog;
				displayedErrorDialog = false;
				if (dismissedByButton)
					ECAPIcommands.actionPastaClearError (phoneState.getPastaPage(), phoneState.getPastaUserError(), false);
				showKeyboard();
			}
		});

		displayedErrorDialog = true;
		dialogBuilder.show();
		return true;
	}

	protected void showOfflineError()
	{
		ErrorText errorText = getErrorTextDisconnected();
		log ("Showing error: title=" + errorText.title + " text=" + errorText.message);
		// An existing dialog is updated in place, so repeated calls never stack a second dialog.
		if (connectivityDialog != null)
		{
			connectivityDialog.setTitle (errorText.title);
			connectivityDialog.setMessage (errorText.message);
		}
		else
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this);
			alertDialogBuilder.setMessage (errorText.message);
			if (errorText.title != null)
				alertDialogBuilder.setTitle (errorText.title);
			// Not cancelable, so the dialog stays until clearOfflineError; Back is handled by the
			// key listener.
			alertDialogBuilder.setCancelable (false);
			alertDialogBuilder.setOnKeyListener (new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey (DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
				{
					// Back is consumed on both down and up, but only the up event acts, so one
					// press signs out once.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						if (keyEvent.getAction() == KeyEvent.ACTION_UP)
							onConnectivityDialogBackPressed();
						return true;
					}
					return false;
				}
			});

			connectivityDialog = alertDialogBuilder.create();
			connectivityDialog.show();
		}
	}

	protected void onConnectivityDialogBackPressed()
	{
		Logger.get().logAction (getClass(), Logger.SIMPLE_USER_ACTION.PRESSED_BACK_BUTTON);
		ECAPIcommands.actionSignOut();
	}

	protected void clearOfflineError()
	{
		log ("Clearing error");
		if (connectivityDialog != null)
		{
			connectivityDialog.dismiss();
			// Cleared so the next showOfflineError builds a fresh dialog.
			connectivityDialog = null;
		}
	}

}
