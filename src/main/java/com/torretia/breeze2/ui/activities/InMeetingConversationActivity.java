/*
 * Shows the chat that belongs to the ongoing call. The normal conversation header, the call and
 * info buttons and the avatar are hidden, and a dedicated in-call title is shown instead. The
 * conversation ID comes from the phone state's ongoing call, first in onCreate and then on every
 * updateState. The screen closes its task if the call ends, carries no conversation ID, or
 * switches to a different conversation. Telephone links and voicemail are refused here, and start
 * and stop are reported to AppVisibility.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.uihelpers.AppVisibility;

/**
 * Launch this in/over an InMeeting call
 */
public class InMeetingConversationActivity extends BaseConversationActivity {

  @Override
  protected IECAPIListener.Choice getActivityChoice() {
    return IECAPIListener.Choice.IN_MEETING_CHAT;
  }

  private TextView title;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    findViewById(R.id.immessages_header_meet_now).setVisibility(View.GONE);
    findViewById(R.id.immessages_title_layout).setVisibility(View.GONE);
    findViewById(R.id.immessages_toolbar_call).setVisibility(View.GONE);
    findViewById(R.id.immessages_toolbar_info).setVisibility(View.GONE);
    findViewById(R.id.avatar_frame).setVisibility(View.GONE);
    title = findViewById(R.id.immessages_toolbar_title_incall);
    title.setVisibility(View.VISIBLE);
    updateConvID(StateTracker.get().getPhoneState());
  }

  @Override
  public void callVoicemail() {
    log("User tried to call voicemail in in-meeting chat");
  }

  @Override
  public void openLink(String href, String noXMLstuff, boolean noConfirm) {
    log("Open link: " + Logger.redact(href));
    // tel: links are only logged, since dialling is blocked from in-call chat; other links open as
    // web URLs.
    if (href.startsWith("tel:")) {
      log("Cannot dial a telephone number from in-call chat");
    } else {
      super.linkToWebURL(href);
    }
  }

  @Override
  public void updateState(StateDecorator newPhoneState) {
    // Phone state is forwarded to the base class only while the call still matches this chat.
    if (updateConvID(newPhoneState)) {
      super.updateState(newPhoneState);
    }
  }

  private boolean updateConvID(StateDecorator newPhoneState) {
    // Returns true only when the call's conversation is the one this screen shows, binding it on
    // first use. Every false result has already closed the task.
    ECAPIPhoneState.Calls.Call call = newPhoneState.getCallOngoingAny();
    if (call == null) {
      log("No call found, terminating in-call chat");
      finishAndRemoveTask();
      return false;
    }
    String newConvID = call.conversation.conversation_id;
    if (newConvID.isEmpty()) {
      log("No conversation ID found, terminating in-call chat");
      finishAndRemoveTask();
      return false;
    }

    String existingConvID = getConvID();
    if (existingConvID.isEmpty()) {
      log("Found in-call conversation ID \"" + newConvID + "\"");
      // The call's numeric conversation type is used as an index into ImConversationType.values().
      setConvId(newConvID, MessageTypes.ImConversationType.values()[(int) call.conversation.type]);
      return true;
    } else if (existingConvID.equals(newConvID)) {
      return true;
    } else {
      log("In-call conversation ID changed from \"" + existingConvID + "\" to \"" + newConvID + "\" - closing window");
      finishAndRemoveTask();
    }
    return false;
  }

  @Override
  public void onCacheUpdated(IMConversationDetail newData) {
    super.onCacheUpdated(newData);
    // Meeting chats get the meetings title; any other conversation gets the plain messages title.
    if (newData.hasFlag(MessageTypes.ImConversationFlags.MEETING_CHAT)) {
      title.setText(ApplicationBreeze2.getStr(R.string.meetings_messages_title));
    } else {
      title.setText(ApplicationBreeze2.getStr(R.string.messages_title));
    }
  }

  @Override
  public void innerBackPressed() {
    // If the call is still going, the call screen is launched before this task is removed.
    if (phoneState.getCallOngoingAny() != null) {
      launchCall(InMeetingConversationActivity.this);
    }
    finishAndRemoveTask();
  }

  @Override
  protected void onStop() {
    super.onStop();
    AppVisibility.getInstance().setCallChatInvisible();
  }

  @Override
  protected void onStart() {
    super.onStart();
    AppVisibility.getInstance().setCallChatVisible();
  }

  @Override
  protected boolean supportsMOM() {
    return true;
  }

  @Override
  public boolean isProvisionedIgnoreMOM() {
    // Reports not provisioned while no phone state has been received.
    return phoneState != null && phoneState.isProvisioned(true);
  }
}
