/*
 * Shows a warning page that names the user's domain and offers two choices. Change email sends a
 * sign-out, and Continue asks ECAPI to move past the GUEST_WARNING page. Neither click changes
 * screens itself; updateState reads the page reported by phoneState and opens the matching
 * activity. It does nothing while the page is still GUEST_WARNING or is not listed.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;

public class ActivateGuestWarning extends ActivateBase implements View.OnClickListener {
	@Override
	protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.ACTIVATE_GUEST_WARNING;
	}

	@Override
	protected EcapiProvisioning.ProvisioningPastaPage getPage() {
		return EcapiProvisioning.ProvisioningPastaPage.GUEST_WARNING;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_guest_warning);

		// The user's domain is passed as the format argument of the warning string.
		String guestAnnoyance = ApplicationBreeze2.getStr(R.string.login_restrictedWarning_text, getUserDomain());
		((TextView) findViewById(R.id.login_restrictedWarning_text)).setText(guestAnnoyance);

		findViewById(R.id.activate_restricted_change_email).setOnClickListener(this);
		findViewById(R.id.activate_restricted_continue).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		logClick(v.getId());
		switch (v.getId()) {
			case R.id.activate_restricted_change_email:
				// The screen change that follows arrives later through updateState.
				ECAPIcommands.actionSignOut();
				break;
			case R.id.activate_restricted_continue:
				ECAPIcommands.actionPastaNextPage(EcapiProvisioning.ProvisioningPastaPage.GUEST_WARNING);
				break;
			default:
				log("Clicked on unknown view " + v);
		}
	}

	@Override
	public void updateState(StateDecorator new_phone_state) {
		super.updateState(new_phone_state);
		// Updates are ignored unless the activity is started and not finishing.
		if (!isStarted() || isFinishing())
			return;

		EcapiProvisioning.ProvisioningPastaPage pasta_page = phoneState.getPastaPage();
		EcapiProvisioning.ProvisioningPastaNetworkStatus pasta_activity = phoneState.getProvisioningNetworkStatus();

		log("Provisioning page is " + pasta_page + " pasta network activity " + pasta_activity + " pasta user status " + phoneState.getPastaUserError());

		switch (pasta_page) {
			// Unlike the other pages, permissions go through switchPermissions rather than
			// switchActivity.
			case PERMISSIONS:
				switchPermissions();
				break;
			case DONE:
				// The offline error is cleared before signedIn(true); the email screen passes
				// false instead.
				clearOfflineError();
				signedIn(true);
				break;
			case PHONE_NUMBER:
				switchActivity(IECAPIListener.Choice.ACTIVATE_PHONE_NUMBER);
				break;
			case ACTIVATION_CODE:
				switchActivity(IECAPIListener.Choice.ACTIVATE);
				break;
			case EMAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
				break;
			case CONFIRM_NEW_ORG:
			case CONFIRM_NEW_USER:
			case CONFIRM_GUEST:
				switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
				break;
			case WELCOME:
				switchActivity(IECAPIListener.Choice.ACTIVATE_WELCOME_BACK);
				break;
			case USER_DETAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_NEW_USER);
				break;
			case ORG_DETAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_ORG_NAME);
				break;
			case INCOMPATIBLE:
				switchActivity(IECAPIListener.Choice.ACTIVATE_TOO_OLD);
				break;
			case MOM:
			case MOM_LAUNCHING:
				switchActivity(IECAPIListener.Choice.ACTIVATE_MOM);
				break;
		}
	}
}
