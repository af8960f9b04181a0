/*
 * Holds the shared behaviour for messages sent by a member. It resolves the sender's name and
 * avatar, groups consecutive messages from one sender, hides repeated times, and formats preview
 * lines. Subclasses supply only origin() and getBaseContent(). The sender's index drives name
 * lookup, grouping, the unresolved-member request and the member of interest.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRequestCache;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessagePreview;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessagePreview.ECAPIRespIMPreviewMember;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages.ECAPIRespIMMessage;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;

import java.util.ArrayList;

abstract class IMMessagePlainBase extends IMMessageData {
    IMMessagePlainBase(ECAPIRespIMMessage ecapi, boolean forPreview) {
        super(ecapi, forPreview);
    }

    @Override
    public void resolvePreview(ArrayList<ECAPIRespIMPreviewMember> member_list) {
        // Takes the first entry whose index equals the sender. A null first name leaves originName
        // unchanged, and the loop still stops at that entry.
        for (ECAPIRespIMMessagePreview.ECAPIRespIMPreviewMember member : member_list) {
            if (member.index != origin()) {
                continue;
            }
            if (member.first_name != null) {
                originName = member.first_name;
            }
            break;
        }
    }

    @Override
    public boolean resolveData(String parameter) {
        // A null response means the member list is not cached for this parameter. Returning false
        // leaves the caller free to try again later.
        IMMembers members = (IMMembers) ECAPIRequestCache.get().getData(ECAPIRequestCache.ResponseType.IMMembers, parameter);
        if (members == null) {
            return false;
        }

        long seqNumber = members.getRenderUpdatedCounter();
        // If the counter still equals the value from the last successful resolve, for example 7
        // and 7, nothing is re-read. A new value such as 8 re-reads the name and avatar.
        if (membersResolvedSequenceNumber == seqNumber) {
            return true;
        }
        if (resolveMemberName(parameter, members)) {
            membersResolvedSequenceNumber = seqNumber;
            return true;
        }

        return false;
    }

    private boolean resolveMemberName(String parameter, IMMembers members) {
        IMMemberData memberData = members.data.get(origin());
        // The sequence number is left unrecorded, so the next call retries the lookup.
        if (memberData == null) {
            return false;
        }

        originName = memberData.ecapiData.name;
        avatarData.set(memberData.ecapiData.ecapiAvatar, originName);

        return true;
    }

    /**
     * The header is shown (ALL) for the user's own messages and for the first message of a date.
     * It is also shown when there is no previous item and the index is above 1. Otherwise the
     * header is dropped (BODY_ONLY) only when the previous item has the same sender. For example,
     * two same-day messages from member 5 give the second one BODY_ONLY.
     */
    public boolean evaluateVisibleState(IMMessageData lastItem, long selfID) {
        super.evaluateVisibleState(lastItem, selfID);
        boolean areSameOrigin = lastItem != null && lastItem.hasSameOrigin(origin());
        boolean isSelfOrigin = selfID == origin();
        visibleType = (isSelfOrigin ? VisibleType.SELF : VisibleType.CONTACT);

        if (visibleType == VisibleType.SELF || needsDateMarker) {
            visibleState = VisibleState.ALL;
        } else if (lastItem == null && ecapiData.index > 1) {
            visibleState = VisibleState.ALL;
        } else {
            visibleState = areSameOrigin ? VisibleState.BODY_ONLY : VisibleState.ALL;
        }

        // The time is hidden when the previous message is from the same contact and shows an
        // identical time string, such as "10:05" twice. The user's own messages keep their time.
        // This method only ever sets hideTime to true and never clears it.
        if (lastItem != null && timeString != null && areSameOrigin && !isSelfOrigin
                && lastItem.timeString != null && timeString.equals(lastItem.timeString)) {
            hideTime = true;
        }
        return isSelfOrigin;
    }

    @Override
    public long[] getUnresolvedMembers() {
        return new long[]{origin()};
    }

    @Override
    public boolean hasSameOrigin(long parameter) {
        return origin() == parameter;
    }

    @Override
    public long getMemberOfInterest() {
        return origin();
    }

    @Override
    public String getContent() {
        // Null base content is treated as an empty string, so preview formatting never receives
        // null.
        String content = getBaseContent();
        if (content == null) {
            content = "";
        }
        if (forPreview) {
            // An empty or null sender name, as for the user's own messages resolved through a
            // preview list, selects the "you" form. Otherwise the sender-and-text form is returned
            // directly.
            if (originName == null || originName.isEmpty()) {
                content = ApplicationBreeze2.getStr(R.string.messages_sent_preview_you, content);
            } else {
                return ApplicationBreeze2.getStr(R.string.messages_sent_preview, originName, content);
            }
        }
        return content;
    }

    @Override
    public boolean isReply() {
        // A reply origin of 0 or more marks a reply, and a negative origin means none.
        return ecapiData.reply.origin >= 0;
    }

    protected abstract long origin();
    protected abstract String getBaseContent();
    @Override
    public boolean isContact() { return true; }
    @Override
    public boolean isVoicemailMessage() { return false; }
    @Override
    public boolean isUnsupportedMessage() { return false; }
    @Override
    public boolean showInterstitialTimestamp() {
        return false;
    }
    @Override
    public boolean showConversationCreationAvatar() {
        return false;
    }
    @Override
    public boolean isConversationCreationMessage() {
        return false;
    }
}
