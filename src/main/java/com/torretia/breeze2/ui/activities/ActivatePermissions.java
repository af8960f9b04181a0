/*
 * Handles the call-permissions step of provisioning. It calls ECAPIcommands.actionPastaNextPage
 * with PERMISSIONS once call permissions are already held, when the button's permission check
 * passes, or when the permission callback arrives. Provisioning updates reach updateState, which
 * switches to the screen for the reported page or signs in on DONE.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.view.View;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;

public class ActivatePermissions extends ActivateBase implements View.OnClickListener {
    @Override
    protected EcapiProvisioning.ProvisioningPastaPage getPage() {
        return EcapiProvisioning.ProvisioningPastaPage.PERMISSIONS;
    }

    @Override
    protected Choice getActivityChoice() {
        return Choice.ACTIVATE_PERMISSIONS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activate_permissions);
        findViewById(R.id.activate_permissions_button).setOnClickListener(this);

        // Advances at once when call permissions are already held, so the button is not needed in
        // that case.
        if (hasCallPermissions()) {
            complete();
        }
    }

    @Override
    public void onClick(View v) {
        logClick(v.getId());
        if (v.getId() == R.id.activate_permissions_button) {
            // complete runs here only when checkCallPermissions returns true; otherwise advancing
            // is left to onCallPermissions.
            if (checkCallPermissions(true, true, false)) {
                complete();
            }
        }
    }

    @Override
    public void updateState(StateDecorator newPhoneState) {
        super.updateState(newPhoneState);
        // There is no started or finishing check here, and the PERMISSIONS page has no case, so an
        // update that is still on this page does nothing.
        EcapiProvisioning.ProvisioningPastaPage newPage = phoneState.getPastaPage();
        EcapiProvisioning.ProvisioningPastaNetworkStatus networkStatus = phoneState.getProvisioningNetworkStatus();
        log("Provisioning page is " + newPage + " pasta network activity " + networkStatus + " pasta user status " + phoneState.getPastaUserError());
        switch (newPage) {
            case DONE:
                clearOfflineError();
                signedIn(true);
                break;
            case USER_DETAIL:
                switchActivity(Choice.ACTIVATE_NEW_USER);
                break;
            case PHONE_NUMBER:
                switchActivity(Choice.ACTIVATE_PHONE_NUMBER);
                break;
            case ORG_DETAIL:
                switchActivity(Choice.ACTIVATE_ORG_NAME);
                break;
            case INVITES:
                switchActivity(Choice.ACTIVATE_INVITE);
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
            case MOM:
            case MOM_LAUNCHING:
                switchActivity(Choice.ACTIVATE_MOM);
                break;

        }
    }

    @Override
    protected void onCallPermissions(Boolean cameraPermissionGranted, Boolean micPermissionGranted) {
        super.onCallPermissions(cameraPermissionGranted, micPermissionGranted);
        // complete runs whatever the granted flags are, so the flow advances even when camera or
        // microphone access was refused.
        complete();
    }

    private void complete() {
        // Names PERMISSIONS as the page being left, whichever of the three paths called it.
        ECAPIcommands.actionPastaNextPage(EcapiProvisioning.ProvisioningPastaPage.PERMISSIONS);
    }
}
