/*
 * Greets a returning user with their display name and avatar, then asks provisioning to move past
 * the WELCOME page, either after TIMEOUT milliseconds or when the frame is tapped. complete()
 * defers that request through shouldComplete if the activity is not started, and onStart replays
 * it. updateState opens the activity for each new page and does nothing while the page is still
 * WELCOME.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning.ProvisioningPastaNetworkStatus;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning.ProvisioningPastaPage;
import com.torretia.breeze2.ui.helpers.AvatarViews;

public class ActivateWelcomeBack extends ActivateBase implements View.OnClickListener {
  /**
   * Delay in milliseconds before the screen advances by itself; 2000 ms is two seconds.
   */
  static final int TIMEOUT = 2000;

  /**
   * Set when complete() runs while the activity is not started; onStart checks it, and it is never
   * reset.
   */
  private boolean shouldComplete;
  private AvatarViews avatarViews;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_activate_welcome_back);

    (new Handler()).postDelayed(new Runnable() {
      @Override
      public void run() {
        complete();
      }
    }, TIMEOUT);

    View frame = findViewById(R.id.activate_welcome_back_frame);
    frame.setOnClickListener(this);

    TextView nameTextView = findViewById(R.id.activate_welcome_back_name);
    nameTextView.setText(phoneState.account.display_name);

    // The avatar views live inside the tappable frame and are released in onDestroy.
    avatarViews = new AvatarViews(frame, AvatarViews.Size.LARGE);

    avatarViews.set(phoneState.accountAvatar);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Replays a completion that was deferred while stopped, for example when the timer fired while
    // the app was in the background.
    if (shouldComplete) {
      complete();
    }
  }

  private void complete() {
    if (!isStarted()) {
      shouldComplete = true;
      return;
    }

    // Asks for the page after WELCOME; the resulting page arrives later through updateState, which
    // performs the navigation.
    ECAPIcommands.actionPastaNextPage(ProvisioningPastaPage.WELCOME);
  }

  @Override
  protected IECAPIListener.Choice getActivityChoice() {
    return IECAPIListener.Choice.ACTIVATE_WELCOME_BACK;
  }

  @Override
  protected com.torretia.breeze2.ecapi.exports.EcapiProvisioning.ProvisioningPastaPage getPage() {
    return ProvisioningPastaPage.WELCOME;
  }

  @Override
  public void onClick(View v) {
    logClick(v.getId());
    complete();
  }

  @Override
  public void updateState(StateDecorator newPhoneState) {
    super.updateState(newPhoneState);
    if (isStarted() && !isFinishing()) {
      ProvisioningPastaPage page = phoneState.getPastaPage();
      ProvisioningPastaNetworkStatus pastaNetworkStatus = phoneState.getProvisioningNetworkStatus();

      log("Provisioning page is " + page + " pasta network activity " + pastaNetworkStatus + " pasta user status " + phoneState.getPastaUserError());

      switch (page) {
        case MOM:
        case MOM_LAUNCHING:
          switchActivity(IECAPIListener.Choice.ACTIVATE_MOM);
          return;
        case ACTIVATION_CODE:
          switchActivity(IECAPIListener.Choice.ACTIVATE);
          return;
        case EMAIL:
          switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
          break;
        case GUEST_WARNING:
          switchActivity(IECAPIListener.Choice.ACTIVATE_GUEST_WARNING);
          return;
        case CONFIRM_NEW_ORG:
          switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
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
        case DONE:
          // The offline error is cleared before sign-in on the DONE page.
          clearOfflineError();
          signedIn(true);
          return;
        case CONFIRM_GUEST:
          switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
          return;
        case CONFIRM_NEW_USER:
          switchActivity(IECAPIListener.Choice.ACTIVATE_CONFIRM);
          return;
        case PERMISSIONS:
          switchPermissions();
          return;
        case INCOMPATIBLE:
          switchActivity(IECAPIListener.Choice.ACTIVATE_TOO_OLD);
          return;
        case WELCOME:
          // We already know that
          break;
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // avatarViews is assigned in onCreate, so it is expected to be present by the time the
    // activity is destroyed.
    avatarViews.cleanup();
  }
}
