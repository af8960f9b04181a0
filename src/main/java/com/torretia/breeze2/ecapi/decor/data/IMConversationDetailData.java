/*
 * Conversation detail wrapper that adds typed access to the detail response, mainly its draft: the
 * text, whether it replies to a message, and the origin of that reply.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ecapi.ECAPIRespIMConversationDetail;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages;
import com.torretia.breeze2.service.Logger;

public class IMConversationDetailData extends IMConversationBaseData {
    public ECAPIRespIMConversationDetail ecapiData;

    public IMConversationDetailData(ECAPIRespIMConversationDetail ecapi) {
        super(ecapi);
        ecapiData = ecapi;
    }

    @Override
    public String toString() {
        return "convID=" + ecapiData.conversation_id + ":" + Logger.redact(ecapiData.title)
                + ":flags=" + ecapiData.flags + ":mflags=" + ecapiData.member_flags + ":count=" + ecapiData.member_count;
    }

    /**
     * A null draft message becomes "", so callers can test isEmpty directly. The draft object
     * itself must be non-null.
     */
    public String getDraftMessage() { return ecapiData.draft.message != null ? ecapiData.draft.message : ""; }
    /**
     * A reply counts only when it is present with an index above 0; index 0 is treated as no
     * reply. getDraftReplyObject returns the reply without this check.
     */
    public boolean isDraftReply() { return ecapiData.draft.reply != null && ecapiData.draft.reply.index > 0; }
    public ECAPIRespIMMessages.ECAPIRespIMMessage.IMReply getDraftReplyObject() { return ecapiData.draft.reply; }
    // -1 when the draft is not a reply
    public long getDraftReplyOrigin() { return isDraftReply() ? ecapiData.draft.reply.origin : -1; }
}
