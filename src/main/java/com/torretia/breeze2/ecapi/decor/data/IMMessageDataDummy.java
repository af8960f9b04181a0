/*
 * Stands for a placeholder message that has no sender, content or members. It always lays out as a
 * body-only system item, reports itself unsupported and completely invisible, and asks for no
 * member lookups. Name resolution calls do nothing and report failure, so no caller-side state
 * changes for it.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ecapi.ECAPIRespIMMessagePreview.ECAPIRespIMPreviewMember;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages.ECAPIRespIMMessage;

import java.util.ArrayList;

class IMMessageDataDummy extends IMMessageData {
    protected IMMessageDataDummy(ECAPIRespIMMessage ecapi, boolean forPreview) {
        super(ecapi, forPreview);
    }

    @Override
    public boolean evaluateVisibleState(IMMessageData lastItem, long selfID) {
        // The super call still computes the date marker and timeString before the visibility
        // fields are forced to the system layout.
        super.evaluateVisibleState(lastItem, selfID);
        visibleType = VisibleType.SYSTEM;
        visibleState = VisibleState.BODY_ONLY;
        return false;
    }

    @Override
    public boolean resolveData(String parameter) {
        return false;
    }

    @Override
    public void resolvePreview(ArrayList<ECAPIRespIMPreviewMember> member_list) {

    }

    @Override
    public boolean hasSameOrigin(long parameter) {
        return false;
    }

    @Override
    public long[] getUnresolvedMembers() {
        // An empty array means no member lookups are ever requested for this item.
        return new long[]{};
    }

    @Override
    public String getContent() {
        return "";
    }

    @Override
    public boolean isContact() {
        return false;
    }

    @Override
    public boolean isVoicemailMessage() {
        return false;
    }
    @Override
    public boolean isUnsupportedMessage() {
        return true;
    }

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
    @Override
    public long getMemberOfInterest() {
        // Returns 0 as the member of interest, since the item refers to no member.
        return 0L;
    }
    @Override
    public boolean isCompletelyInvisible() {
        return true;
    }
}
