/*
 * Serves as the fallback for message types that create cannot map to a known kind. It shows a
 * fixed unsupported-message string as a body-only system item and never resolves or requests
 * members. Its type field is left null by create, so msgType cannot identify these items.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessagePreview.ECAPIRespIMPreviewMember;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages.ECAPIRespIMMessage;

import java.util.ArrayList;

class IMMessageUnknown extends IMMessageData {
    protected IMMessageUnknown(ECAPIRespIMMessage ecapi, boolean forPreview) {
        super(ecapi, forPreview);
    }

    @Override
    public boolean evaluateVisibleState(IMMessageData lastItem, long selfID) {
        // The super call still sets the date marker and timeString, so unsupported items keep
        // their date grouping.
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
        return new long[]{};
    }

    @Override
    public String getContent() {
        // Returns the same localized text for every unknown type, whatever the payload holds.
        return ApplicationBreeze2.getStr(R.string.messages_interst_unsupportedMessage);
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
        // Returns 0 as the member of interest, since no sender is known.
        return 0L;
    }
}
