/*
 * Builds the subtitle shown under a conversation title from presence, typing and membership data,
 * returning null when none applies. One-to-one conversations prefer a typing notice, then an
 * external display address, then a presence phrase; groups use typing counts or names, or a member
 * list read through ActiveMembersIterator.
 */
package com.torretia.breeze2.ui.helpers;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.exports.Ecapi;

public class ContactStatus {
  public static String generateSubtitleDuologue(IMConversationDetail newData) {
    if (newData.typing.size() > 0) {
      return ApplicationBreeze2.getStr(R.string.presence_typing);
    }
    IMMemberData userData = null;
    // Without a name for the other party no member data is built and the method returns null.
    if (newData.other.name != null) {
      userData = new IMMemberData(newData.other);
    }

    if (userData != null) {
      // A display address is shown only for another-type avatars or for external members of an
      // IM-capable conversation, and only when it is non-empty and differs from the name.
      if(userData.avatarData.isOther()
            || ((userData.ecapiData.from_another_org)
                && newData.isIMCapable())) {
        if(userData.ecapiData.display_address != null
            && !userData.ecapiData.display_address.isEmpty()
              && !userData.ecapiData.display_address.equals(userData.ecapiData.name)) {
            return userData.ecapiData.display_address;
        }
      }
      return ContactStatus.generateSubtitleDuologue(userData.ecapiData.im_presence,
              userData.ecapiData.last_active_im,
              userData.avatarData.isRoom(),
              userData.ecapiData.dnd_end_time);
    }
    return null;
  }

  public static String generateSubtitleDuologue(long im_presence, long last_active, boolean isRoom, long time) {
    if(im_presence == -1) {
      return null;
    }
    // im_presence is used as an ordinal of ECAPIImPresence, so it must be -1 or a valid index into
    // values().
    Ecapi.ECAPIImPresence presence = Ecapi.ECAPIImPresence.values()[(int) im_presence];

    if(presence == Ecapi.ECAPIImPresence.DND){
      // A DND presence without an end time (-1) is not handled here and falls into the switches
      // below.
      if(time > -1)
        return RecentData.getDoNotDisturbFullString(time);
    }

    if (isRoom) {
      switch (presence) {
        case AWAY:
        case ONLINE:
          return ApplicationBreeze2.getStr(R.string.presence_room);
        case INCALL:
          return ApplicationBreeze2.getStr(R.string.presence_room_busy);
        default:
          return ApplicationBreeze2.getStr(R.string.presence_room_offline);
      }
    } else {
      switch (presence) {
        case ONLINE:
          return ApplicationBreeze2.getStr(R.string.presence_online);
        case INCALL:
          return ApplicationBreeze2.getStr(R.string.presence_busy);
        case AWAY: {
          // Both sides are in seconds; e.g. with now at 1000 and last_active 930 the gap 70
          // exceeds 60 and a last-seen text is returned, while 950 gives 50 and ends in null.
          if (last_active != -1 && (System.currentTimeMillis() / 1000) - (last_active) > 60) {
            return RecentData.getLastSeenText(last_active);
          }
        }
      }
      return null;
    }
  }

  public static String generateSubtitleGroupTyping(String typingName, boolean from_another_org) {
    if (typingName == null) {
      return ApplicationBreeze2.getStr(R.string.presence_typing_1);
    } else {
      return ApplicationBreeze2.getStr(R.string.presence_typing_named, from_another_org ? ApplicationBreeze2.getStr(R.string.messages_name_userExternal_append, typingName) : typingName);
    }
  }

  public static String generateSubtitleGroupTyping(int typingCount) {
    if (typingCount == 1) {
      return ApplicationBreeze2.getStr(R.string.presence_typing_1);
    } else {
      // Any count other than 1, including 0, uses the plural string.
      return ApplicationBreeze2.getStr(R.string.presence_typing_n, typingCount);
    }
  }

  public static String generateSubtitleGroup(ActiveMembersIterator it) {
    int activeMembers = it.countActiveMembers();

    boolean gotAllMembers = true;

    if (activeMembers < 0) {
      return null;
    } else if (activeMembers <= 3) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < activeMembers; ++i) {
        if (buf.length() != 0) {
          buf.append(", ");
        }
        String name = it.nextActiveMemberName();
        if (name == null) {
          gotAllMembers = false;
          break;
        }
        buf.append(name);
      }
      if (gotAllMembers) {
        return buf.toString();
      }
      // Fall through
    }    // Just display counts

    if (activeMembers == 1) {
      return ApplicationBreeze2.getStr(R.string.group_members_1);
    } else {
      return ApplicationBreeze2.getStr(R.string.group_members_n, activeMembers);
    }
  }

  /// -----------------------------------------------------------------------------------------------------------------
  ///
  /// Interfaces
  ///
  /// -----------------------------------------------------------------------------------------------------------------

  public interface ActiveMembersIterator {
    int countActiveMembers();

    int countActiveExternalMembers();

    String nextActiveMemberName();
  }
}
