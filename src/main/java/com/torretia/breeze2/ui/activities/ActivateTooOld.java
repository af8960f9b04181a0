/*
 * Screen shown when provisioning reports the app as incompatible. Its button calls linkToAppStore,
 * and Back moves the task to the background instead of returning to an earlier screen. Each state
 * update that arrives while the screen is started runs checkState, which opens the activity for
 * the current provisioning page and stays on this screen while the page is INCOMPATIBLE.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.view.View;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning.ProvisioningPastaNetworkStatus;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning.ProvisioningPastaPage;

public class ActivateTooOld extends ActivateBase implements View.OnClickListener {
  @Override
  protected IECAPIListener.Choice getActivityChoice() {
    return IECAPIListener.Choice.ACTIVATE_TOO_OLD;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_activate_too_old);
    findViewById(R.id.mobile_forcedUpdate_button).setOnClickListener(this);
  }

  @Override
  public void innerBackPressed() {
    // moveTaskToBack(true) sends the whole task to the background, so Back cannot lead to earlier
    // activation screens.
    moveTaskToBack(true);
  }

  @Override
  public void onClick(View v) {
    logClick(v.getId());
    linkToAppStore();
  }

  @Override
  protected ProvisioningPastaPage getPage() {
    return ProvisioningPastaPage.INCOMPATIBLE;
  }

  @Override
  public void updateState(StateDecorator newPhoneState) {
    super.updateState(newPhoneState);
    if (isStarted() && !isFinishing()) {
      checkState();
    }
  }

  /**
   * Returns true when the page was handled and false for EMAIL or an unlisted page. updateState
   * ignores the result.
   */
  private boolean checkState() {
    ECAPIPhoneState.Provisioning provisioningState = phoneState.provisioning;

    ProvisioningPastaPage page = phoneState.getPastaPage();
    ProvisioningPastaNetworkStatus pastaNetworkStatus = phoneState.getProvisioningNetworkStatus();

    log("Provisioning page is " + page + " pasta network activity " + pastaNetworkStatus + " pasta user status " + phoneState.getPastaUserError());

    switch (page) {
      case MOM:
      case MOM_LAUNCHING:
        switchActivity(IECAPIListener.Choice.ACTIVATE_MOM);
        break;
      case ACTIVATION_CODE:
        switchActivity(IECAPIListener.Choice.ACTIVATE);
        break;
      case EMAIL:
        switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
        return false;
      case USER_DETAIL:
        switchActivity(IECAPIListener.Choice.ACTIVATE_NEW_USER);
        break;
      case PHONE_NUMBER:
        switchActivity(IECAPIListener.Choice.ACTIVATE_PHONE_NUMBER);
        break;
      case PERMISSIONS:
        switchActivity(IECAPIListener.Choice.ACTIVATE_PERMISSIONS);
        break;
      case CONFIRM_NEW_ORG:
      case CONFIRM_GUEST:
      case CONFIRM_NEW_USER:
        switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
        break;
      case GUEST_WARNING:
        switchActivity(IECAPIListener.Choice.ACTIVATE_GUEST_WARNING);
        break;
      // This screen already represents INCOMPATIBLE, so nothing is switched.
      case INCOMPATIBLE:
        break;
      case DONE:
        signedIn(false);
        break;
      case WELCOME:
        switchActivity(IECAPIListener.Choice.ACTIVATE_WELCOME_BACK);
        break;
      case ORG_DETAIL:
        switchActivity(IECAPIListener.Choice.ACTIVATE_ORG_NAME);
        break;
      case INVITES:
        switchActivity(IECAPIListener.Choice.ACTIVATE_INVITE);
        break;
      // Catches page values that are not listed above, logs them and leaves the screen unchanged.
      default:
        log("Unknown page " + page);
        return false;
    }

    return true;
  }
}
