/*
 * Shared base for conversation wrappers. It keeps the raw response and, once in the constructor,
 * derives the avatar, the conversation type and the active flag. It also tests member and
 * conversation flag bits. Subclasses pass their response to super and keep a typed reference to
 * the same object.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ecapi.ECAPIRespIMConversationBase;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;

abstract class IMConversationBaseData {
    protected ECAPIRespIMConversationBase ecapiBaseData;
    public AvatarData avatarData = new AvatarData();
    public MessageTypes.ImConversationType convType;
    public boolean isActive;

    IMConversationBaseData(ECAPIRespIMConversationBase baseData) {
        ecapiBaseData = baseData;
        // isActive is fixed at construction, while hasMemberFlag reads member_flags each time it
        // is called.
        isActive = hasMemberFlag(MessageTypes.ImMemberFlags.ACTIVE);
        avatarData.set(baseData.avatar, baseData.title);
        // A negative conversation type (-1) leaves convType null; otherwise it must be a valid ordinal.
        if (baseData.type >= 0) {
            convType = MessageTypes.ImConversationType.values()[(int) baseData.type];
        }
    }

    public boolean hasMemberFlag(MessageTypes.ImMemberFlags flag) {
        // There is no -1 check here, unlike hasConversationFlag, so a member_flags value of -1
        // reports every flag as set.
        return (ecapiBaseData.member_flags & flag.getVal()) == flag.getVal();
    }

    public final boolean hasConversationFlag(MessageTypes.ImConversationFlags flag) {
        // -1 marks the flags as missing. This is logged at level 2 and treated as no flag set, so
        // isMuted then returns false.
        if (ecapiBaseData.flags == -1) {
            Logger.get().log(2, this.getClass().getName(), "Conversation flags not present, old cloud version?");

            return false;
        }

        return (ecapiBaseData.flags & flag.getVal()) == flag.getVal();
    }

    @Override
    public String toString() {
        return Logger.redact(ecapiBaseData.title) + " id:" + ecapiBaseData.conversation_id + "  unread:" +
                ecapiBaseData.unread_messages + "  flags:" + ecapiBaseData.member_flags;
    }

    public boolean isMuted() { return hasConversationFlag(MessageTypes.ImConversationFlags.MUTED); }
}
