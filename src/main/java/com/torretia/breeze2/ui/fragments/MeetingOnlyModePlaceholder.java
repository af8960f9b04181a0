/*
 * Shows a placeholder layout and reacts to the provisioning launch status on each state update. A
 * failed launch shows either a flight-mode connectivity dialog or an error dialog with retry and
 * cancel, and an active launch dismisses whichever dialog is open. Showing one dialog first
 * dismisses the other. Each button handler clears its field, so the dismiss listener that follows
 * sends no extra command. The listener sends clear-launch-status only when the field is still set.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ui.dialog.DialogBuilder;

public class MeetingOnlyModePlaceholder extends FragmentBase {
  private AlertDialog errorDialog;
  private AlertDialog connectivityDialog;


  @Override
  public View onCreateView(LayoutInflater _inflater, ViewGroup container, Bundle savedInstanceState) {
    return _inflater.inflate(R.layout.fragment_mom_placeholder, container, false);
  }
  @Override
  public void updateState(StateDecorator _phoneState) {
    super.updateState(_phoneState);
    // Counts as offline unless an active network exists and is connected or connecting.
    boolean offline = true;
    ConnectivityManager m = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo n = m.getActiveNetworkInfo();
    if (n != null) {
      if(n.isConnectedOrConnecting()) {
        offline = false;
      }
    }
    //if online then its definitely not in flight mode.
    boolean flightMode = offline
        && Settings.Global.getInt(getActivity().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    switch (phoneState.getProvisioningLaunchStatus()) {
      case PROVISIONING_LAUNCH_STATUS_NONE: //not launching
        log("Not launching");
        break;
      case PROVISIONING_LAUNCH_STATUS_FAILED: //failed to launch us
        if(flightMode) {
          showConnectivityDialog();
        }
        else {
          showErrorDialog();
        }
        break;
      case PROVISIONING_LAUNCH_STATUS_ACTIVE: //launching
        if(errorDialog != null) {
          // The field is nulled before dismiss, so the dismiss listener does not send
          // clear-launch-status while a launch is active.
          AlertDialog localError = errorDialog;
          errorDialog = null;
          localError.dismiss();
        }
        if(connectivityDialog != null) {
          AlertDialog localConnectivity = connectivityDialog;
          connectivityDialog = null;
          localConnectivity.dismiss();
        }
        break;
    }
  }

  private void showErrorDialog() {
    // Repeated FAILED updates reach here while the dialog is open; this guard stops a second
    // dialog stacking.
    if(errorDialog != null) {
      //already displayed
      return;
    }
    if(connectivityDialog != null) {
      connectivityDialog.dismiss();
      connectivityDialog = null;
    }
    DialogBuilder dialogBuilder = new DialogBuilder(getContext(), "launch_error");
    dialogBuilder.setTitle(R.string.error_online_not_connected_title);
    dialogBuilder.setMessage(R.string.error_online_not_connected);
    dialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            ECAPICommands.get().actionPastaClearLaunchStatus();
            // Nulling the field makes the following dismiss listener skip its own clear command,
            // so only one command is sent per click.
            errorDialog = null;
          }
        });
    dialogBuilder.setPositiveButton(R.string.dialog_retry, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            ECAPICommands.get().actionPastaRetryLaunch();
            errorDialog = null;
          }
        });
    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override public void onDismiss(DialogInterface dialogInterface) {
            // The field is still set only when the dialog closed without a button press, such as
            // via back. That case is treated like Cancel.
            if(errorDialog != null) {
              errorDialog = null;
              ECAPICommands.get().actionPastaClearLaunchStatus();
            }
          }
        });
    errorDialog = dialogBuilder.create();
    errorDialog.show();
  }

  private void showConnectivityDialog() {
    if(connectivityDialog != null) {
      //already displayed
      return;
    }
    if(errorDialog != null) {//remove the error dialog if displayed
      errorDialog.dismiss();
      errorDialog = null;
    }

    DialogBuilder dialogBuilder = new DialogBuilder(getContext(), "launch_connectivity");
    dialogBuilder.setTitle(ApplicationBreeze2.getStr(R.string.error_phone_offline_flight_mode_title));
    dialogBuilder.setMessage(ApplicationBreeze2.getStr(R.string.error_phone_offline_flight_mode));
    dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // OK retries the launch, just as Retry does in the error dialog.
            ECAPICommands.get().actionPastaRetryLaunch();
            connectivityDialog = null;
          }
        });
    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override public void onDismiss(DialogInterface dialogInterface) {
            if(connectivityDialog != null) {
              connectivityDialog = null;
              ECAPICommands.get().actionPastaClearLaunchStatus();
            }
          }
        });
    connectivityDialog = dialogBuilder.create();
    connectivityDialog.show();
  }
}
