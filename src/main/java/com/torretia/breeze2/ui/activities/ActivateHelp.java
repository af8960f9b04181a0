/*
 * Shows a help screen during activation. If provisioning has a username, it is shown in the "check
 * your address" text. The user can ask for the email to be resent, or sign out to change the
 * address. Each provisioning update refreshes that text and then moves to the activity that
 * matches the reported page. The DONE page signs the user in instead of switching screens. Back
 * always returns to the ACTIVATE screen.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;
import com.torretia.breeze2.ui.helpers.TextWithLinksHelper;

public class ActivateHelp extends ActivateBase implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.activity_activate_help);

		findViewById(R.id.activate_help_request_email).setOnClickListener(this);
		findViewById(R.id.activate_help_change_email).setOnClickListener(this);
		// The helper turns the contact-admin text view into linked, underlined text built from the
		// given string resource.
		TextWithLinksHelper.linkUnderline((TextView)findViewById(R.id.activate_help_contact_admin),R.string.login_missingEmail_mailboxFull_description,"https://support.example",true,false);

		// This runs once here. updateState calls it again, so the text follows later provisioning
		// changes.
		setEmail();
	}

	private void setEmail()
	{
		// phoneState may not be set yet. Returning keeps the layout's default wording until an
		// update arrives.
		if (null == phoneState) return;

		ECAPIPhoneState.Provisioning prov = phoneState.provisioning;

		// A null or empty username keeps the default text, so the format string never gets a blank
		// address.
		if (null == prov.username || prov.username.isEmpty()) return;

		((TextView)findViewById(R.id.activate_help_check_email_text)).setText(getString(R.string.login_missingEmail_checkAddress_text,prov.username));

	}

	@Override
	protected IECAPIListener.Choice getActivityChoice()
	{
		return IECAPIListener.Choice.ACTIVATE_HELP;
	}

	@Override
	public void onClick(View view)
	{
		logClick(view.getId());

		switch (view.getId())
		{
			case R.id.activate_help_request_email:
				// The resend is only queued as a command. The user is sent back to the ACTIVATE
				// screen straight away, without waiting for a result.
				ECAPIcommands.actionPastaResendEmail();
				switchActivity(IECAPIListener.Choice.ACTIVATE);
				break;
			case R.id.activate_help_change_email:
				// Signing out is the way to change the address here. No separate edit screen is
				// opened.
				actionSignOut();
				break;
		}
	}

	@Override
	public void updateState(StateDecorator states)
	{
		super.updateState(states);

		// Updates can arrive before start or while finishing. Touching views or switching activity
		// then is skipped.
		if (!isStarted() || isFinishing()) return;

		setEmail();

		EcapiProvisioning.ProvisioningPastaPage page = phoneState.getPastaPage();
		EcapiProvisioning.ProvisioningPastaNetworkStatus state = phoneState.getProvisioningNetworkStatus();
		log(String.format("Provisioning page is %s pasta network activity %s pasta user status %s", page, state, phoneState.getPastaUserError()));

		// Pages with no case here, such as ACTIVATION_CODE and INVITES, leave this help screen
		// showing.
		switch (page)
		{
			case DONE:
				clearOfflineError();
				signedIn(true);
				return;
			case CONFIRM_GUEST:
			case CONFIRM_NEW_USER:
			case CONFIRM_NEW_ORG:
				switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
				return;
			case INCOMPATIBLE:
				switchActivity(IECAPIListener.Choice.ACTIVATE_TOO_OLD);
				return;
			case WELCOME:
				switchActivity(IECAPIListener.Choice.ACTIVATE_WELCOME_BACK);
				return;
			case EMAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
				return;
			case PHONE_NUMBER:
				switchActivity(IECAPIListener.Choice.ACTIVATE_PHONE_NUMBER);
				return;
			case ORG_DETAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_ORG_NAME);
				return;
			case MOM_LAUNCHING:
			case MOM:
				switchActivity(IECAPIListener.Choice.ACTIVATE_MOM);
				return;
			case USER_DETAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_NEW_USER);
				return;
			case GUEST_WARNING:
				switchActivity(IECAPIListener.Choice.ACTIVATE_GUEST_WARNING);
				return;
			case PERMISSIONS:
				switchPermissions();
				return;
		}
	}

	@Override
	protected void innerBackPressed()
	{
		switchActivity(IECAPIListener.Choice.ACTIVATE);
	}

	@Override
	protected EcapiProvisioning.ProvisioningPastaPage getPage()
	{
		// updateState has no case for this page, so a state that reports ACTIVATION_CODE keeps the
		// help screen up.
		return EcapiProvisioning.ProvisioningPastaPage.ACTIVATION_CODE;
	}
}
