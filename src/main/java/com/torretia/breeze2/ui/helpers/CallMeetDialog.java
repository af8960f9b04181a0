/*
 * Shows an overlay holding either a call dialog or a meeting-options dialog, and hides them. Each
 * show method sets all three views, so at most one dialog is visible at a time.
 */
package com.torretia.breeze2.ui.helpers;

import android.view.View;

import com.torretia.breeze2.R;

public class CallMeetDialog
{
  private View overlayDialog;
  private View overlayDialogMeeting;
  private View overlayDialogCall;
  
  public CallMeetDialog(View v)
  {
    // All three ids must exist under the passed view, or the field stays null and later visibility
    // calls throw.
    overlayDialog = v.findViewById(R.id.immessages_call_dialog_overlay);
    overlayDialogMeeting = v.findViewById(R.id.immessages_meeting_options_dialog);
    overlayDialogCall = v.findViewById(R.id.immessages_call_dialog);
  }
  
  public void makeDialogsInvisible()
  {
    overlayDialog.setVisibility(View.GONE);
    overlayDialogCall.setVisibility(View.GONE);
    overlayDialogMeeting.setVisibility(View.GONE);
  }

  public void makeCallDialogVisible()
  {
    overlayDialog.setVisibility(View.VISIBLE);
    overlayDialogCall.setVisibility(View.VISIBLE);
    overlayDialogMeeting.setVisibility(View.GONE);
  }

  public void makeMeetingDialogVisible()
  {
    overlayDialog.setVisibility(View.VISIBLE);
    overlayDialogCall.setVisibility(View.GONE);
    overlayDialogMeeting.setVisibility(View.VISIBLE);
  }
  
  
  public boolean onBackPressed()
  {
    // The overlay is visible whenever either dialog is, so it alone decides; true tells the caller
    // the back press was consumed.
    if (overlayDialog.getVisibility() == View.VISIBLE)
    {
      makeDialogsInvisible();
      return true;
    }
    else
    {
      return false;
    }
  }
}
