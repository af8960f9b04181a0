/*
 * Hosts the meeting-only-mode fragment while provisioning is on the MOM or MOM_LAUNCHING page.
 * Provisioning updates either move to another activation screen or record which of those two pages
 * is current, and getPage reports that page back. Back cancels or clears a launch depending on its
 * status, and finishes only when no launch exists. onStart brings the call screen back if a call
 * is running on the MOM page.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;
import com.torretia.breeze2.service.PhoneLoopService;
import com.torretia.breeze2.ui.fragments.MeetingOnlyModePlaceholder;

/**
 * Placeholder activity that hosts the meeting-only-mode placeholder fragment.
 */
public class ActivateMOMPlaceholder extends ActivateBase
{
	private MeetingOnlyModePlaceholder momFragment;
	private boolean launching;

	@Override
	protected EcapiProvisioning.ProvisioningPastaPage getPage()
	{
		// launching is set only in updateState. It stays false, reporting MOM, until a
		// MOM_LAUNCHING update arrives.
		return launching ? EcapiProvisioning.ProvisioningPastaPage.MOM_LAUNCHING : EcapiProvisioning.ProvisioningPastaPage.MOM;
	}

	@Override
	protected IECAPIListener.Choice getActivityChoice()
	{
		return IECAPIListener.Choice.ACTIVATE_MOM;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activate_mom);
		findViewById(R.id.placeholder_activate_mom);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// A new fragment is placed in the container on every onCreate, including after recreation.
		ft.replace(R.id.placeholder_activate_mom, momFragment = new MeetingOnlyModePlaceholder());
		ft.commit();

		setCloseIconInActionBar();
	}

	@Override
	public void updateState(StateDecorator states)
	{
		super.updateState(states);

		if (!isStarted() || isFinishing()) return;

		EcapiProvisioning.ProvisioningPastaPage page = phoneState.getPastaPage();
		EcapiProvisioning.ProvisioningPastaNetworkStatus state = phoneState.getProvisioningNetworkStatus();
		log(String.format("Provisioning page is %s pasta network activity %s pasta user status %s launch status is %s",
			page, state, phoneState.getPastaUserError(), phoneState.getProvisioningLaunchStatus()));

		// Pages with no case, such as INVITES, leave this screen showing.
		switch (page)
		{
			case PERMISSIONS:
				switchPermissions();
				return;
			case EMAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
				return;
			case WELCOME:
				switchActivity(IECAPIListener.Choice.ACTIVATE_WELCOME_BACK);
				return;
			case GUEST_WARNING:
				switchActivity(IECAPIListener.Choice.ACTIVATE_GUEST_WARNING);
				return;
			case ACTIVATION_CODE:
				switchActivity(IECAPIListener.Choice.ACTIVATE);
				return;
			case DONE:
				clearOfflineError();
				signedIn(true);
				return;
			case USER_DETAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_NEW_USER);
				return;
			case PHONE_NUMBER:
				switchActivity(IECAPIListener.Choice.ACTIVATE_PHONE_NUMBER);
				return;
			case ORG_DETAIL:
				switchActivity(IECAPIListener.Choice.ACTIVATE_ORG_NAME);
				return;
			case CONFIRM_GUEST:
			case CONFIRM_NEW_USER:
			case CONFIRM_NEW_ORG:
				switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
				return;
			case INCOMPATIBLE:
				switchActivity(IECAPIListener.Choice.ACTIVATE_TOO_OLD);
				return;
			// Both MOM pages keep this screen. They only change what getPage returns.
			case MOM:
				launching = false;
				return;
			case MOM_LAUNCHING:
				launching = true;
				return;
		}
	}

	@Override
	protected void innerBackPressed()
	{
		// Back finishes the activity only when no launch exists. An active launch is cancelled, a
		// failed one has its status cleared, and any other status is ignored.
		EcapiProvisioning.ProvisioningLaunchStatus status = phoneState.getProvisioningLaunchStatus();

		switch (status)
		{
			case PROVISIONING_LAUNCH_STATUS_ACTIVE:
				ECAPIcommands.actionPastaCancelLaunch();
				break;
			case PROVISIONING_LAUNCH_STATUS_FAILED:
				ECAPIcommands.actionPastaClearLaunchStatus();
				break;
			case PROVISIONING_LAUNCH_STATUS_NONE:
				log("Not launching?!");
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// If a meeting-only-mode call is in progress, bring the call screen back up and hide the
		// main task shortly afterwards.

		if (phoneState.isInAnyCall() && phoneState.getPastaPage() == EcapiProvisioning.ProvisioningPastaPage.MOM)
		{
			log("Switching back to MOM call when opened on main task");

			BaseInner.launchCall(this);
			// The hide is posted with a 1 ms delay so it runs after the call screen launch and
			// this onStart have returned. The service instance may be absent, so it is checked for
			// null.
			getTempHandler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					PhoneLoopService service = PhoneLoopService.getInstance();
					if (null != service) service.forceHideMainTask();
				}
			},1L);
		}
	}
}
