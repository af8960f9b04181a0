/*
 * Shows the closing confirmation for a new organisation, a new user joining one, or a restricted
 * guest. The Mode is derived from the provisioning page in updateState, and it picks the image,
 * title and text. The single button sends "next page" for the page that Mode confirms. Other pages
 * move to the matching activation screen.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;

/** (New Org, New User, Guest) Activation confirmation */
public class ActivateConfirm extends ActivateBase implements View.OnClickListener {

	/**
	 * Stays null until updateState sees one of the three CONFIRM pages; getPage and onClick rely
	 * on it being set by then.
	 */
	private Mode mode = null;

	private ImageView image;
	private TextView headerText;
	private TextView text;

	@Override
	protected EcapiProvisioning.ProvisioningPastaPage getPage() {
		return mode.page;
	}

	@Override
	protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.ACTIVATE_CONFIRM;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_confirm);

		findViewById(R.id.activate_confirm_button).setOnClickListener(this);
		image = (ImageView) findViewById(R.id.activate_confirm_image);
		headerText = (TextView) findViewById(R.id.activate_confirm_header);
		text = (TextView) findViewById(R.id.activate_confirm_text);
	}

	private void updateForMode() {
		int img = 0;
		int title = 0;
		String str = null;
		switch (mode) {
		case NEW_GUEST:
			img = R.drawable.onboarding_done_restricted;
			title = R.string.login_done_restricted_title;
			str = ApplicationBreeze2.getStr(R.string.login_done_restricted_text);
			break;
		case NEW_ORG:
			img = R.drawable.onboarding_done_new_org;
			title = R.string.login_done_newOrganization_title;
			// The organisation name is filled into the text for new organisations and new users,
			// but not for guests.
			str = ApplicationBreeze2.getStr(R.string.login_done_newOrganization_text, getOrganisationName());
			break;
		case NEW_USER:
			img = R.drawable.onboarding_done_joined;
			title = R.string.login_done_joinedOrganization_title;
			str = ApplicationBreeze2.getStr(R.string.login_done_joinedOrganization_text, getOrganisationName());
			break;
		default:
			return;
		}
		image.setImageDrawable(getResources().getDrawable(img));
		headerText.setText(ApplicationBreeze2.getStr(title));
		text.setText(str);
	}

	@Override
	public void onClick(View view) {
		logClick(view.getId());
		ECAPIcommands.actionPastaNextPage(mode.page);
	}
	
	@Override
	public void updateState(StateDecorator newPhoneState) {
		super.updateState(newPhoneState);

		EcapiProvisioning.ProvisioningPastaPage provisioningPage = phoneState.getPastaPage();
		EcapiProvisioning.ProvisioningPastaNetworkStatus provisioningNetworkStatus = phoneState.getProvisioningNetworkStatus();
		log("Provisioning page is " + provisioningPage + " pasta network activity " + provisioningNetworkStatus + " pasta user status " + phoneState.getPastaUserError());

		Mode newMode;
		switch (provisioningPage) {
		case CONFIRM_GUEST: newMode = Mode.NEW_GUEST; break;
		case CONFIRM_NEW_ORG: newMode = Mode.NEW_ORG; break;
		case CONFIRM_NEW_USER: newMode = Mode.NEW_USER; break;
		default:
			newMode = null;
		}
		// The view is redrawn only when the mode changes, and pages other than CONFIRM keep the
		// last mode.
		if (newMode != null && newMode != mode) {
			mode = newMode;
			updateForMode();
		}

		// The mode is updated even when the screen is not started, so it is already correct when
		// shown; switching activities waits until it is started.
		if (!isStarted() || isFinishing())
			return; // not started or already finishing

		switch (provisioningPage) {
		case INCOMPATIBLE:
			switchActivity(IECAPIListener.Choice.ACTIVATE_TOO_OLD);
			return;
		case CONFIRM_GUEST:
		case CONFIRM_NEW_ORG:
		case CONFIRM_NEW_USER:
			// Still on a confirmation page, so this screen stays until the button is pressed.
			return;
		case ACTIVATION_CODE:
			switchActivity(IECAPIListener.Choice.ACTIVATE);
			break;
		case USER_DETAIL:
			switchActivity(IECAPIListener.Choice.ACTIVATE_NEW_USER);
			return;
		case ORG_DETAIL:
			switchActivity(IECAPIListener.Choice.ACTIVATE_ORG_NAME);
			return;
		case EMAIL:
			switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
			break;
		case GUEST_WARNING:
			switchActivity(IECAPIListener.Choice.ACTIVATE_GUEST_WARNING);
			return;
		case PHONE_NUMBER:
			switchActivity(IECAPIListener.Choice.ACTIVATE_PHONE_NUMBER);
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
		case INVITES:
			switchActivity(IECAPIListener.Choice.ACTIVATE_INVITE);
			return;
		}
	}

	enum Mode {
		NEW_ORG(EcapiProvisioning.ProvisioningPastaPage.CONFIRM_NEW_ORG),
		NEW_USER(EcapiProvisioning.ProvisioningPastaPage.CONFIRM_NEW_USER),
		NEW_GUEST(EcapiProvisioning.ProvisioningPastaPage.CONFIRM_GUEST);
		/**
		 * The provisioning page that this mode confirms, reported by getPage and sent by onClick.
		 */
		final EcapiProvisioning.ProvisioningPastaPage page;
		private Mode(final EcapiProvisioning.ProvisioningPastaPage page) {
			this.page = page;
		}
	}

}
