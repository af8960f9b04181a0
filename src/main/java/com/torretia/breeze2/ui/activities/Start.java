package com.torretia.breeze2.ui.activities;

import android.os.Bundle;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;

/**
 * The launcher activity. It shows a plain splash until the engine reports a valid state with a
 * provisioning page, then opens the screen for that page: MainView when signed in, otherwise the
 * sign-in screen the page belongs to. It finishes once it has opened the next screen.
 */
public class Start extends BaseLauncher {

	@Override
	protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.START;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
	}

	@Override
	public void updateState(StateDecorator newPhoneState) {
		super.updateState(newPhoneState);
		// Updates before onStart only store the state; onStart schedules another one.
		if (!isStarted() || isFinishing())
			return;

		// An invalid state is ignored. A later update triggers the switch.
		if (!phoneState.isValid()) {
			log("Waiting for a valid phone state");
			return;
		}

		EcapiProvisioning.ProvisioningPastaPage page = phoneState.getPastaPage();
		log("Provisioning page is " + page + " with counter " + phoneState.counter);
		if (page == null) {
			log("Waiting for a provisioning page");
			return;
		}

		switch (page) {
		// STARTING is not a screen. The splash stays until the next page arrives.
		case STARTING:
			log("Waiting for the first provisioning page");
			break;
		case DONE:
			signedIn(false);
			break;
		case EMAIL:
			switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
			break;
		case PERMISSIONS:
			switchActivity(IECAPIListener.Choice.ACTIVATE_PERMISSIONS);
			break;
		case ACTIVATION_CODE:
			switchActivity(IECAPIListener.Choice.ACTIVATE);
			break;
		case ORG_DETAIL:
			switchActivity(IECAPIListener.Choice.ACTIVATE_ORG_NAME);
			break;
		case CONFIRM_NEW_ORG:
		case CONFIRM_NEW_USER:
		case CONFIRM_GUEST:
			switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
			break;
		case WELCOME:
			switchActivity(IECAPIListener.Choice.ACTIVATE_WELCOME_BACK);
			break;
		case GUEST_WARNING:
			switchActivity(IECAPIListener.Choice.ACTIVATE_GUEST_WARNING);
			break;
		case USER_DETAIL:
			switchActivity(IECAPIListener.Choice.ACTIVATE_NEW_USER);
			break;
		case PHONE_NUMBER:
			switchActivity(IECAPIListener.Choice.ACTIVATE_PHONE_NUMBER);
			break;
		case INVITES:
			switchActivity(IECAPIListener.Choice.ACTIVATE_INVITE);
			break;
		case INCOMPATIBLE:
			switchActivity(IECAPIListener.Choice.ACTIVATE_TOO_OLD);
			break;
		case MOM:
		case MOM_LAUNCHING:
			switchActivity(IECAPIListener.Choice.ACTIVATE_MOM);
			break;
		// An unknown page leaves the splash up and waits for another update.
		default:
			log("Unknown page " + page);
			break;
		}
	}

	@Override
	protected boolean switchActivityPaused(IECAPIListener.Choice choice, Bundle params) {
		// As on the activation screens, a switch that went ahead finishes this screen, so going
		// back never returns to the splash.
		if (!super.switchActivityPaused(choice, params))
			return false;
		// The guard avoids calling finish() twice when the switch has already finished this
		// screen.
		if (!isFinishing())
			finish();
		return true;
	}
}
