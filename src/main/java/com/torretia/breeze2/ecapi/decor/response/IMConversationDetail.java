/*
 * Adds boolean queries to a parsed conversation detail response, covering its flag fields,
 * permitted-action bitmask, federation state and conversation type. parse builds conversationData
 * only when no error was reported. Until then, or after a failed parse, the queries that go
 * through conversationData return false. Type and presence are decoded from stored longs by enum
 * ordinal.
 */
package com.torretia.breeze2.ecapi.decor.response;

import com.torretia.breeze2.ecapi.ECAPIRespIMConversationDetail;
import com.torretia.breeze2.ecapi.decor.data.IMConversationDetailData;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;

import org.json.JSONObject;

public class IMConversationDetail extends ECAPIRespIMConversationDetail {
	/**
	 * Null until a successful parse; hasFlag, hasSelfMemberFlag and isLeftGroup return false while
	 * it is null.
	 */
	public IMConversationDetailData conversationData;

	public boolean isProvisional() {
		return hasFlag(MessageTypes.ImConversationFlags.PROVISIONAL);
	}

	public boolean isPublic() {
		return hasFlag(MessageTypes.ImConversationFlags.PUBLIC);
	}

	public boolean isFavorite() {
		return hasFlag(MessageTypes.ImConversationFlags.FAVOURITE);
	}

	public boolean isMuted() {
		return hasFlag(MessageTypes.ImConversationFlags.MUTED);
	}

	public boolean isIMCapable() {
		return hasPermittedAction(MessageTypes.IM_PERMITTED_ACTION.IM_PERMITTED_ACTION_SEND_MESSAGE);
	}

	public boolean isJoinConversationCapable() {
		return hasPermittedAction(MessageTypes.IM_PERMITTED_ACTION.IM_PERMITTED_ACTION_JOIN_CONVERSATION);
	}

	public boolean hasFlag(MessageTypes.ImConversationFlags memberFlag) {
		if (conversationData == null) {
			return false;
		} else {
			// Every bit of the flag must be set, not just one.
			return (conversationData.ecapiData.flags & memberFlag.getVal()) == memberFlag.getVal();
		}
	}

	public boolean hasSelfMemberFlag(MessageTypes.ImMemberFlags memberFlag) {
		if (conversationData == null || conversationData.ecapiData.self == null) {
			return false;
		} else {
			return (conversationData.ecapiData.self.flags & memberFlag.getVal()) == memberFlag.getVal();
		}
	}

	public boolean showCrossOrgInvite() {
		return hasPermittedAction(MessageTypes.IM_PERMITTED_ACTION.IM_PERMITTED_ACTION_INVITE);
	}

	public boolean isCrossOrgInviteSent() {
		return hasFlag(MessageTypes.ImConversationFlags.SENT_INVITE);
	}

	@Override
	public void parse(JSONObject data) {
		super.parse(data);
		if (hasError()) {
			return;
		}
		// Built after super.parse so the wrapper sees the parsed fields; skipped when the response
		// carries an error.
		conversationData = new IMConversationDetailData(this);
	}

	@Override
	public String toString() {
		return super.toString() + ":" + conversationData;
	}

	public boolean isDuologue() {
		return type == MessageTypes.ImConversationType.DUOLOGUE.ordinal();
	}

	public boolean showTorreTiaVerifiedBadge() {
		// Needs a duologue whose other member is both from another org and verified.
		return type == MessageTypes.ImConversationType.DUOLOGUE.ordinal() && other.from_another_org && other.is_torretia_verified;
	}

	public boolean isGroup() {
		return type == MessageTypes.ImConversationType.GROUP.ordinal();
	}

	public boolean hasPermittedAction(MessageTypes.IM_PERMITTED_ACTION action) {
		// Any overlapping bit counts, unlike hasFlag, which needs every bit.
		return (permitted_actions & action.getVal()) != 0;
	}

	public boolean isAdminDisabledSend() {
		return hasFlag(MessageTypes.ImConversationFlags.MESSAGING_DISABLED);
	}

	public boolean isLeftPrivateGroup() {
		if (!isLeftGroup()) {
			return false;
		}
		return !hasFlag(MessageTypes.ImConversationFlags.PUBLIC);
	}

	public boolean isLeftGroup() {
		if (conversationData == null) {
			return false;
		}
		// An active membership means the group was not left; otherwise only the GROUP type counts
		// as a left group.
		if (conversationData.isActive) {
			return false;
		}
		return conversationData.convType == MessageTypes.ImConversationType.GROUP;
	}

	public Ecapi.ECAPIImPresence getPresence() {
		long pres = other.im_presence;
		// Out-of-range values, including -1, map to UNKNOWN instead of throwing, unlike
		// getConvType.
		if (pres >= 0 && pres < Ecapi.ECAPIImPresence.values().length) {
			return Ecapi.ECAPIImPresence.values()[((int) pres)];
		}
		return Ecapi.ECAPIImPresence.UNKNOWN;
	}

	public MessageTypes.ImConversationType getConvType() {
		return MessageTypes.ImConversationType.values()[(int) type];
	}

	public boolean isMeetingDuologue() {
		return getConvType() == MessageTypes.ImConversationType.DUOLOGUE && avatar.type == MessageTypes.ContactEntityType.CONFERENCE.getVal();
	}

	public boolean isFederated() {
		// A federation value of 3 or the unavailable value -1 both count as federated.
		return self.federation == 3 || self.federation == -1;
	}

	//see IM_FEDERATION_STATE
	public boolean isMyOrgFederated() {
		if (self.federation == -1) {
			return true;//not available
		}
		// Otherwise the result depends only on the outbound bit of the federation value.
		return (((int) self.federation) & MessageTypes.IM_FEDERATION_STATE.IM_FEDERATION_STATE_OUTBOUND.getVal()) > 0;
	}

	//see IM_FEDERATION_STATE
	public boolean isOtherOrgFederated() {
		if (self.federation == -1) {
			return true;//not available
		}
		// The same as isMyOrgFederated, but tests the inbound bit.
		return (((int) self.federation) & MessageTypes.IM_FEDERATION_STATE.IM_FEDERATION_STATE_INBOUND.getVal()) > 0;
	}

	public boolean isPendingAcceptance() {
		return hasSelfMemberFlag(MessageTypes.ImMemberFlags.PENDING_ACCEPTANCE);
	}

	public Ecapi.ECAPIConversationDisabledReason getDisabledReason() {
		// Reads conversationData without a null check, so it needs a successful parse first,
		// unlike hasFlag.
		return Ecapi.ECAPIConversationDisabledReason.values()[(int) conversationData.ecapiData.disabled_reason];
	}

	public boolean canBlockConv() {
		return hasPermittedAction(MessageTypes.IM_PERMITTED_ACTION.IM_PERMITTED_ACTION_BLOCK_CONVERSATION);
	}
}
