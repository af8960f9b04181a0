package com.torretia.breeze2.ui.activities;

import com.torretia.breeze2.ecapi.decor.StateDecorator;

public interface IECAPIListener {

  /**
   * List of possible activities (displayed pages/menus).
   * Choices flagged as "pasta" are the activation screens.
   */
  public enum Choice {
    ABOUT,
    ACTIVATE(true),
    ACTIVATE_CONFIRM(true),
    ACTIVATE_EMAIL(true),
    ACTIVATE_GUEST_WARNING(true),
    ACTIVATE_HELP(true),
    ACTIVATE_INVITE(true),
    ACTIVATE_NEW_USER(true),
    ACTIVATE_PHONE_NUMBER(true),
    ACTIVATE_ORG_NAME(true),
    ACTIVATE_WELCOME_BACK(true),
    ACTIVATE_TOO_OLD(true),
    ACTIVATE_PERMISSIONS(true),
    ACTIVATE_MOM(true),
    ARCHIVED_CHATS,
    ATTACHMENT_POST,
    BLOCKED_CHATS,
    CONNECT_CALENDAR,
    CROP_AVATAR,
    CHAT_WALLPAPER,
    CREATE_IM_CONVERSATION,
    CONTACT,
    DEBUG_OPTIONS,
    DISMISS_KEYGUARD,
    DISPLAY_AVATAR,
    FUTURE_MEETING_DETAILS,
    GROUP_DETAIL,
    /**
     * Each of these doc comments sits after its constant and so documents the next constant, not
     * the one on its own line.
     */
    GROUP_PRIVACY,              /** Public/private */
    GROUP_TITLE,                /** Change group name or picture or description */
    CONVERSATION,
    IN_CALL,
    IN_MEETING_CHAT,
    INVITE_GUEST,               /** Allow a guest to be emailed with an invite. */
    JOIN_CONFERENCE,
    MAIN,
    MEETINGS_DETAILS,
    PLAN,
    SEARCH,
    SET_DND,
    SPEED_TEST,
    START;

    /**
     * True for the activation screens, set through the one-argument constructor; every other
     * choice defaults to false.
     */
    final boolean pasta;
    Choice(boolean b) {
      pasta = b;
    }

    Choice() {
      pasta = false;
    }
  };

  public StateDecorator getPhoneState(); // get the current phone state

  public void updateState(StateDecorator newPhoneState); // let the activity know the new phone state

}
