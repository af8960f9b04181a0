/*
 * Shared behaviour for the activation screens. Back presses and permission checks are sent to the
 * provisioning service for the page each subclass reports. A screen finishes itself after it hands
 * over to another.
 */
package com.torretia.breeze2.ui.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;

/** Base class for all the activation screens. */
public abstract class ActivateBase extends BaseLauncher {

	@Override
	protected void innerBackPressed() {
		// Back is passed to the provisioning service for this page, not handled locally.
		ECAPIcommands.actionPastaBack(getPage());
	}
	
	protected abstract EcapiProvisioning.ProvisioningPastaPage getPage();
	
	@Override
	protected boolean switchActivityPaused(IECAPIListener.Choice choice, Bundle params){
		if (!super.switchActivityPaused(choice, params))
			return false;
		// Finishing after a successful switch keeps the activation screens from stacking; a switch
		// refused by the superclass leaves this screen open.
		if (!isFinishing())
			finish();
		return true;
	}
	
	protected void switchPermissions() {
		// If call permissions are already granted, the PERMISSIONS page is skipped.
		if (hasCallPermissions())
			ECAPIcommands.actionPastaNextPage(EcapiProvisioning.ProvisioningPastaPage.PERMISSIONS);
		else
			switchActivity(IECAPIListener.Choice.ACTIVATE_PERMISSIONS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
