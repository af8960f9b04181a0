/*
 * Wraps one raw omni-search result and derives display values from its fields. The title is picked
 * from a fallback chain of name, title, number and email, and the constructor passes it to the
 * avatar data. Enum values are decoded by using stored longs as indexes into enum declaration
 * order. Flags are tested against bitmasks. Conversation id and type both depend on the result
 * type, with a non-empty duologue id as the other source.
 */
package com.torretia.breeze2.ecapi.decor.data;

import android.util.Log;

import com.torretia.breeze2.ecapi.ECAPIRespContactBase;
import com.torretia.breeze2.ecapi.ECAPIRespSearchOmni;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;

public class OmniWrapData {
	/**
	 * Raw record that every accessor reads directly, so later changes to its fields show up in
	 * later calls.
	 */
	public ECAPIRespSearchOmni.ECAPIRespOmniWrap ecapiData;
	public boolean requiresHeader = false;
	public AvatarData avatarData;

	public OmniWrapData(ECAPIRespSearchOmni.ECAPIRespOmniWrap _data) {
		ecapiData = _data;
		avatarData = new AvatarData();
		// getTitle reads ecapiData, which is why that field is assigned before this call.
		avatarData.set(_data.avatar, getTitle());
	}

	public Ecapi.ECAPIImPresence getPresence() {
		Logger.get().log(Log.DEBUG, getClass().getName(),
				"im_presence=" + ecapiData.im_presence + " for " + Logger.redact(getTitle()));
		// -1 marks a missing presence; any other value is used as an index into the enum order,
		// and an out-of-range value throws.
		if (ecapiData.im_presence != -1L) {
			return Ecapi.ECAPIImPresence.values()[(int) ecapiData.im_presence];
		} else {
			return null;
		}
	}

	public MessageTypes.ContactType getResultType() {
		// result_type is used directly as an ordinal, so a value outside the enum range throws
		// ArrayIndexOutOfBoundsException.
		return MessageTypes.ContactType.values()[(int) ecapiData.result_type];
	}

	public boolean isActive() {
		return (ecapiData.member_flags & MessageTypes.ImMemberFlags.ACTIVE.getVal()) != 0;
	}

	public boolean hasMessagePreview() {
		// A preview message type of -1 means there is no preview.
		return ecapiData.messagePreview.message.type != -1L;
	}

	/**
	 * can be null if message type not supported!
	 */
	public String getMessagePreview() {
		if (hasMessagePreview()) {
			// create returns null for unsupported message types, so this method can return null
			// even when a preview exists.
			IMMessageData imMsg = IMMessageData.create(ecapiData.messagePreview.message, true);
			if (imMsg == null) {
				return null;
			}
			imMsg.resolvePreview(ecapiData.messagePreview.member_list);
			return imMsg.getContent();
		} else {
			return null;
		}
	}

	public boolean matchesName() {
		return matchMaskIncludes(MessageTypes.CONTACT_MATCH_REASON.NAME) || matchMaskIncludes(MessageTypes.CONTACT_MATCH_REASON.IM_CONVERSATION_TITLE);
	}

	public boolean matchMaskIncludes(MessageTypes.CONTACT_MATCH_REASON reason) {
		// The bit position of each reason is its ordinal; for example, ordinal 3 tests bit value
		// 8. The long shift covers ordinals up to 63.
		return (ecapiData.match_mask & (1l << reason.ordinal())) != 0;
	}

	public ECAPIRespContactBase.Number getNumber(Ecapi.ECAPIContactNumberType type) {
		// Returns the first number whose type equals the ordinal, so later duplicates are ignored;
		// returns null when none match.
		for (ECAPIRespContactBase.Number number : ecapiData.numbers) {
			if (number.type == type.ordinal()) {
				return number;
			}
		}
		return null;
	}

	/**
	 * Fallback order is display_name, then title, then number.display_number, then email, then "".
	 * If both names are empty, ecapiData.number must be non-null.
	 */
	public String getTitle() {
		String retVal;
		if (notEmpty(ecapiData.display_name)) {
			retVal = ecapiData.display_name;
		} else if (notEmpty(ecapiData.title)) {
			retVal = ecapiData.title;
		} else if (notEmpty(ecapiData.number.display_number)) {
			retVal = ecapiData.number.display_number;
		} else if (notEmpty(ecapiData.email)) {
			retVal = ecapiData.email;
		} else {
			retVal = "";
		}
		return retVal;

	}

	private static boolean notEmpty(String s) {
		if(s != null && !s.isEmpty()) {
			return true;
		}
		return false;
	}

	public String getDisplayNumber(Ecapi.ECAPIContactNumberType type) {
		ECAPIRespContactBase.Number number = getNumber(type);
		if (number == null) {
			return null;
		}
		return number.display_number;
	}

	public String getConvID() {
		// A duologue id wins even for non-conversation results; conversation_id is used only for
		// conversation result types.
		if (!ecapiData.duologue_id.isEmpty()) {
			return ecapiData.duologue_id;
		} else if (resultTypeIsConversation()) {
			return ecapiData.conversation_id;
		} else {
			return "";
		}
	}

	public boolean resultTypeIsConversation() {
		switch (getResultType()) {
			case CONTACT_TYPE_IM_CONVERSATION:
			case CONTACT_TYPE_IM_DUOLOGUE:
			case CONTACT_TYPE_IM_GROUP_WITH_ACTIVE_MEMBERSHIP:
			case CONTACT_TYPE_IM_GROUP_WITH_INACTIVE_MEMBERSHIP:
			case CONTACT_TYPE_IM_JOINABLE_GROUP:
			case CONTACT_TYPE_IM_ARCHIVED_CONVERSATION:
			case CONTACT_TYPE_IM_NOT_ARCHIVED_CONVERSATION:
				return true;
		}
		return false;
	}

	public MessageTypes.ImConversationType getConvType() {
		if (resultTypeIsConversation()) {
			// Checks result type before the duologue id, the reverse of getConvID, so a
			// conversation result takes its type from the type field.
			return MessageTypes.ImConversationType.values()[(int) ecapiData.type];
		} else if (!ecapiData.duologue_id.isEmpty()) {
			return MessageTypes.ImConversationType.DUOLOGUE;
		} else {
			return null;
		}
	}

	public boolean hasFlag(MessageTypes.ImConversationFlags flag) {
		// Every bit of the flag must be set; with a flag value of 6 and flags of 2, the result is
		// false.
		return (ecapiData.flags & flag.getVal()) == flag.getVal();
	}

	public boolean hasMemberFlag(MessageTypes.ImMemberFlags memberFlag) {
		return (ecapiData.member_flags & memberFlag.getVal()) == memberFlag.getVal();
	}

	public boolean isArchived() {
		return hasMemberFlag(MessageTypes.ImMemberFlags.ARCHIVED);
	}
}
