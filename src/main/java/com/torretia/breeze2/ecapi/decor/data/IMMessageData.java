/*
 * Wraps one instant-message record with the display state a message list needs: sender name,
 * formatted time, date-marker and visibility flags, and avatar data. The static create method
 * picks a subclass from the record's numeric type. Each subclass supplies content, member lookup
 * and visibility rules through the abstract methods. Names are filled either by resolveData from
 * the cached member list or by resolvePreview from a preview member list. timeString is set only
 * by evaluateVisibleState, so getTimeString returns null until that method has run with the
 * previous list item.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessagePreview;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessagePreview.ECAPIRespIMPreviewMember;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages.ECAPIRespIMMessage;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadAttachment;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages.ECAPIRespIMMessage.IMReply;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ecapi.exports.MessageTypes.ImMemberFlags;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.RecentData;

import java.util.ArrayList;
import java.util.Locale;

public abstract class IMMessageData {
    public ECAPIRespIMMessage ecapiData;
    public String originName;
    public String dateTime;
    public boolean needsDateMarker;
    protected MessageTypes.ImMessageType msgType;
    public AvatarData avatarData = new AvatarData();
    protected boolean hideTime;
    protected String timeString;
    /**
     * -1 marks that members were never resolved. IMMessagePlainBase.resolveData compares this with
     * the member list's render counter so that repeated calls can skip the lookup while the list
     * is unchanged.
     */
    protected long membersResolvedSequenceNumber = -1;
    public VisibleState visibleState = VisibleState.UNSET;
    public VisibleType visibleType = VisibleType.CONTACT;
    /**
     * Fixed at creation. Subclasses use it to switch content to the short preview form, for
     * example a "sender: text" line or an attachment label.
     */
    public final boolean forPreview;

    public boolean isHideTime() {
        return hideTime;
    }

    protected IMMessageData(ECAPIRespIMMessage ecapi, boolean forPreview) {
        ecapiData = ecapi;
        originName = null;
        // Computed once from the record timestamp. evaluateVisibleState copies it into timeString
        // for ordinary messages.
        dateTime = RecentData.getTime(ecapi.timestamp);
        needsDateMarker = false;
        this.forPreview = forPreview;
    }

    public String getTimeString() {
        // hideTime is set by IMMessagePlainBase.evaluateVisibleState when the previous message
        // from the same contact shows the same time.
        if (hideTime) {
            return null;
        }
        return timeString;
    }

    /**
     * If the message is forwarded and its time is "10:05", this returns the forwarded label, two
     * spaces, then "10:05". If the time is hidden or not yet evaluated, it returns the label
     * alone. If the message is not forwarded, it returns only the time, which may be null.
     */
    public String getTimeAndForwardedString() {
        String retVal = getTimeString();

        if (!isForwarded()) {
            return retVal;
        }

        if (retVal == null) {
            return ApplicationBreeze2.getStr(R.string.messages_forwarded_label);
        }

        return ApplicationBreeze2.getStr(R.string.messages_forwarded_label) + "  " + retVal;
    }

    public Ecapi.ECAPIMessageState getState() {
        // The raw state is used as an enum ordinal only when it lies in range. Any other value,
        // such as 99 against a shorter enum, is logged at level 2 and reported as PENDING.
        if (ecapiData.state > -1 && ecapiData.state < Ecapi.ECAPIMessageState.values().length) {
            return Ecapi.ECAPIMessageState.values()[(int) ecapiData.state];
        } else {
            Logger.get().log(2, this.getClass().getName(), "Unknown message state " + ecapiData.state);
            return Ecapi.ECAPIMessageState.PENDING;
        }
    }

    /**
     * A type of -1 yields null, so callers must handle a missing item. Types at or past the end of
     * the enum become IMMessageUnknown without reaching the switch.
     */
    public static IMMessageData create(ECAPIRespIMMessage ecapi, boolean forPreview) {
        if (ecapi.type == -1) {
            return null;
        }

        if (ecapi.type >= MessageTypes.ImMessageType.values().length) {
            return new IMMessageUnknown(ecapi, forPreview);
        }

        MessageTypes.ImMessageType msgType = MessageTypes.ImMessageType.values()[(int) ecapi.type];
        IMMessageData ret;
        switch (msgType) {
            case STRING:
                ret = new IMMessageDataString(ecapi, forPreview);
                break;
            case DUMMY:
                ret = new IMMessageDataDummy(ecapi, forPreview);
                break;
            case ATTACHMENT:
                ret = new IMMessageDataAttachment(ecapi, forPreview);
                break;
            case MEMBER_ADDED:
            case MEMBER_REMOVED:
            case MEMBER_JOINED:
            case MEMBER_LEFT:
            case CONVERSATION_COMMITTED_OLD:
            case CONVERSATION_COMMITTED:
            case MEET_NOW:
            case CALL:
            case MAKING_PRIVATE:
            case MAKING_PUBLIC:
            case TITLE_CHANGED:
            case DUOLOGUE_START:
            case GUEST_SIGNED_IN:
            case ALREADY_SIGNED_UP:
            case AVATAR_CHANGED:
            case NEW_USER_JOINED_ORG:
            case MEETING_CHAT_COMMITTED:
                // Every system-event type listed above shares one interstitial implementation.
                ret = new IMMessageDataInterstitial(ecapi, forPreview);
                break;
            default:
                ret = new IMMessageUnknown(ecapi, forPreview);
                // Unmatched enum values leave msgType null, so that only recognised types carry a
                // type.
                msgType = null;
        }
        // msgType is assigned after construction, so subclass constructors see it as null.
        ret.msgType = msgType;

        return ret;
    }

    public boolean isForwarded() {
        return ecapiData.forwarded;
    }

    public boolean isReply() {
        return false;
    }

    public IMReply getReplyObject() {
        return ecapiData.reply;
    }

    public long getReplyOrigin() {
        // The base isReply is false, so this yields -1 unless a subclass such as
        // IMMessagePlainBase reports a reply.
        return isReply() ? getReplyObject().origin : -1;
    }

    public enum VisibleState {
        UNSET,
        ALL,
        BODY_ONLY;
    }

    /**
     * A date marker is skipped when the previous item falls on the same calendar date, or when
     * this is the conversation-creation message. The && binds before the ||, so a creation message
     * never gets a marker, even when there is no previous item. The base version always returns
     * false; IMMessagePlainBase returns whether the sender is the user.
     */
    public boolean evaluateVisibleState(IMMessageData lastItem, long selfID) {
        if (lastItem != null
                && RecentData.sameDate(lastItem.ecapiData.timestamp, ecapiData.timestamp)
                || this.isConversationCreationMessage()) {
            needsDateMarker = false;
        } else {
            needsDateMarker = true;
        }

        if (isConversationCreationMessage()) {
            // The creation message shows a past-date string instead of the clock time.
            timeString = RecentData.getPastDateString(ecapiData.timestamp);
        } else {
            timeString = String.format(Locale.getDefault(), "%s", dateTime);
        }
        return false;
    }

    public abstract boolean resolveData(String parameter);

    /**
     * Returns null for a negative index or a member not in the list. It returns an empty string
     * for the user's own entry, so callers can tell "self" apart from "unknown". Members from
     * another organisation get their name wrapped in the external-user string resource.
     */
    protected String lookup(IMMembers members, long parameter) {
        if (parameter < 0) {
            return null;
        }
        IMMemberData memberData = members.data.get(parameter);
        if (memberData == null) {
            return null;
        } else if (memberData.hasFlag(ImMemberFlags.SELF)) {
            return "";
        }
        if (memberData.ecapiData.from_another_org) {
            return ApplicationBreeze2.getStr(R.string.messages_name_userExternal_append, memberData.ecapiData.name);
        }
        return memberData.ecapiData.name;
    }

    /**
     * Has the same null rules as lookup, but applies no special handling for self or external
     * members.
     */
    protected String lookupDisplayAddress(IMMembers members, long parameter) {
        if (parameter < 0) {
            return null;
        }
        IMMemberData memberData = members.data.get(parameter);
        if (memberData == null) {
            return null;
        }
        return memberData.ecapiData.display_address;
    }

    public enum VisibleType {
        CONTACT,
        SELF,
        SYSTEM;
    }

    /**
     * Scans the preview list for the matching index. A self-flagged entry gives an empty string.
     * The first matching entry without a first name stops the scan and gives null, even if a later
     * entry has the same index.
     */
    protected String lookup(ArrayList<ECAPIRespIMMessagePreview.ECAPIRespIMPreviewMember> member_list, long idx) {
        for (ECAPIRespIMPreviewMember member : member_list) {
            if (member.index != idx) {
                continue;
            }
            if ((member.flags & ImMemberFlags.SELF.getVal()) != 0) {
                return "";
            } else if (member.first_name != null) {
                return member.first_name;
            } else {
                break;
            }
        }
        return null;
    }

    public abstract void resolvePreview(ArrayList<ECAPIRespIMPreviewMember> member_list);
    public abstract boolean hasSameOrigin(long parameter);
    public abstract long[] getUnresolvedMembers();
    public abstract String getContent();
    public abstract boolean isContact();
    public abstract boolean isVoicemailMessage();
    public abstract boolean isUnsupportedMessage();
    public abstract boolean showInterstitialTimestamp();
    public abstract boolean showConversationCreationAvatar();
    public abstract boolean isConversationCreationMessage();
    public abstract long getMemberOfInterest();

    /**
     * The defaults below describe a non-attachment, visible message. Subclasses override only the
     * ones that differ.
     */
    public boolean isInterstitialDuologueStart() {
        return false;
    }
    public boolean isAttachment() {
        return false;
    }
    public boolean isImageAttachment() {
        return false;
    }
    public IMPayloadAttachment getAttachment() {
        return null;
    }
    public boolean hasInterstitialExtraTopPadding() {
        return false;
    }
    public boolean isCompletelyInvisible() {
        return false;
    }

    public String getPreviewContent() {
        return "";
    }
}
