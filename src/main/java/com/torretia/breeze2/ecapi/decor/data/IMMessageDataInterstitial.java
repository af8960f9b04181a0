/*
 * Builds the display text and layout flags for system chat entries (calls, member changes, group
 * creation, renames, privacy and avatar changes) from an interstitial payload. Member names are
 * first filled in, either from the cached members response through resolveData or from a preview
 * member list through resolvePreview. getContent then picks a string resource by message type, by
 * whether the subject and object names are empty, and by whether the short preview form is wanted.
 * Call entries go through getContentCall, which chooses a branch by subject name, then call
 * outcome and media status, and may append a redirect line. Full group-creation text uses founder
 * details gathered during member resolution.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRequestCache;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessagePreview;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.RecentData;

import java.util.ArrayList;

/**
 * Subclass for interstitial payloads; the fields below are filled by resolution and read by
 * getContent, so their values depend on which resolve path ran last.
 */
class IMMessageDataInterstitial extends IMMessageData {
	/**
	 * Name at subject_index, or null until resolved; resolveMemberOfInterest resets it to null
	 * before each lookup. An empty string selects the `_you` resource variants throughout
	 * getContent.
	 */
	private String subjectName;
	/**
	 * Name at object_index; null until resolved, and an empty value selects the object-less
	 * resource variants.
	 */
	private String objectName;
	/**
	 * Set only by resolveMemberOfInterest when the object name resolves; resolvePreview never sets
	 * it. It is read only by the full ALREADY_SIGNED_UP text.
	 */
	private String objectDisplayAddress;

	/**
	 * Cast once in the constructor and read by every content, resolution and member-index method.
	 */
	private ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadInterstitial payloadInterstitial;
	/**
	 * Becomes true the first time a group-creation resolution runs and is never set back to false;
	 * groupCreatedText also requires foundersCount to be non-zero.
	 */
	private boolean haveFounders;
	/**
	 * True when a member carrying the SELF flag was among the first six active-at-commit founders;
	 * it selects formatRsrcArray5.
	 */
	private boolean foundersIncludesYou;
	/**
	 * Copies the SELF flag of the CREATOR-flagged member. If several members carry that flag, the
	 * last one iterated wins.
	 */
	private boolean creatorIsYou;
	/**
	 * Names of up to six non-self founders; reused and cleared on each group-creation resolution.
	 */
	private ArrayList<String> foundersList;
	/**
	 * Counts every active-at-commit non-creator member, including any beyond the six stored in
	 * foundersList.
	 */
	private int foundersCount;

	@Override
	public boolean isVoicemailMessage() {
		// True only for a CALL whose raw outcome equals the VVM_MSG value and whose originName is
		// non-empty. originName is copied from the resolved subject name, so an empty or
		// unresolved subject returns false.
		return msgType == MessageTypes.ImMessageType.CALL
				&& payloadInterstitial.outcome == MessageTypes.ImCallOutcome.VVM_MSG.getVal()
				&& originName != null && !originName.isEmpty();
	}

	@Override
	public boolean isConversationCreationMessage() {
		// Four types count as creation here, but isGroupCreationInterstitial accepts only the two
		// commit types.
		return msgType == MessageTypes.ImMessageType.CONVERSATION_COMMITTED
				|| msgType == MessageTypes.ImMessageType.CONVERSATION_COMMITTED_OLD
				|| msgType == MessageTypes.ImMessageType.DUOLOGUE_START
				|| msgType == MessageTypes.ImMessageType.MEETING_CHAT_COMMITTED;
	}

	@Override
	public boolean showConversationCreationAvatar() {
		// Same set as isConversationCreationMessage minus MEETING_CHAT_COMMITTED, so meeting chats
		// get no creation avatar.
		return msgType == MessageTypes.ImMessageType.CONVERSATION_COMMITTED
				|| msgType == MessageTypes.ImMessageType.CONVERSATION_COMMITTED_OLD
				|| msgType == MessageTypes.ImMessageType.DUOLOGUE_START;
	}

	IMMessageDataInterstitial(ECAPIRespIMMessages.ECAPIRespIMMessage ecapi, boolean forPreview) {
		super(ecapi, forPreview);
		// The constructor assumes the payload is an interstitial; any other payload type makes
		// this cast throw ClassCastException.
		payloadInterstitial = (ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadInterstitial)ecapi.payload;
	}

	@Override
	public boolean showInterstitialTimestamp() {
		// Only these four types return true; every other interstitial type, including
		// DUOLOGUE_START, returns false.
		switch (msgType) {
		case MEET_NOW:
		case CALL:
		case CONVERSATION_COMMITTED:
		case CONVERSATION_COMMITTED_OLD:
			return true;

		default:
			return false;
		}
	}
	@Override
	public boolean hasInterstitialExtraTopPadding() {
		return msgType == MessageTypes.ImMessageType.MEETING_CHAT_COMMITTED;
	}


	@Override
	public String getContent(){
		// The "(null)" substitution lets the isEmpty checks below run before resolution. An
		// unresolved name therefore shows as that literal, and it also takes the non-empty
		// branches.
		String subject = subjectName == null ? "(null)" : subjectName;
		String object = objectName == null ? "(null)" : objectName;

		switch (msgType) {
		case MEET_NOW:
			// An empty subject picks the `_you` variant with no argument; otherwise the subject
			// name is formatted in.
			if( subject.isEmpty() )
				return ApplicationBreeze2.getStr(R.string.messages_interst_meet_you);
			else
				return ApplicationBreeze2.getStr(R.string.messages_interst_meet, subject);

		// getContentCall tests the raw subjectName field for null, so the "(null)" substitution
		// above does not reach it.
		case CALL:
			return getContentCall();

		case DUOLOGUE_START:
			// The preview form omits the object name; only the full form formats it in.
			if( forPreview )
				return ApplicationBreeze2.getStr(R.string.messages_interst_duologue_start_short);
			else
				return ApplicationBreeze2.getStr(R.string.messages_interst_duologue_start, object);

		case CONVERSATION_COMMITTED:
			// Both commit types share groupCreatedText, which reads the founder fields only for
			// the full form.
			return groupCreatedText(subject, forPreview, payloadInterstitial);

		case CONVERSATION_COMMITTED_OLD:
			return groupCreatedText(subject, forPreview, payloadInterstitial);

		case MEETING_CHAT_COMMITTED:
			// The meeting-chat notice is a fixed string with no names and no preview variant.
			return ApplicationBreeze2.getStr(R.string.call_inMeetingChatWarning);

		case MEMBER_ADDED:
			// Four combinations of empty and non-empty subject and object. If both are empty, the
			// result is the empty string rather than a resource.
			if( subject.isEmpty() )
				if( object.isEmpty() )
					return "";
				else
					if( forPreview )
						return ApplicationBreeze2.getStr(R.string.messages_interst_you_added_short, object);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_you_added, object);
			else
				if( object.isEmpty() )
					if( forPreview )
						return ApplicationBreeze2.getStr(R.string.messages_interst_added_you_short, subject);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_added_you, subject);
				else
					if( forPreview )
						return ApplicationBreeze2.getStr(R.string.messages_interst_added_short, subject, object);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_added, subject, object);

		case MEMBER_JOINED:
			// Only the subject matters here; the object name is never used for joins or leaves.
			if( subject.isEmpty() )
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_joined_you_short);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_joined_you);
			else
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_joined_short, subject);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_joined, subject);

		case MEMBER_LEFT:
			if( subject.isEmpty() )
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_left_you_short);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_left_you);
			else
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_left_short, subject);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_left, subject);

		case GUEST_SIGNED_IN:
			// With an empty subject the full text formats the object name, but with a non-empty
			// subject it formats the subject name instead.
			if( subject.isEmpty() )
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_inviteeJoined_short);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_inviteeJoined, object);
			else
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_invited_you_short);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_invited_you, subject);

		case ALREADY_SIGNED_UP:
			// The full form with an empty subject formats two values: objectDisplayAddress, then
			// the object name.
			if( subject.isEmpty() )
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_inviteeExists_short);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_inviteeExists, objectDisplayAddress, object);
			else
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_invitationForExistingInvitee_short);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_invitationForExistingInvitee, subject);

		case MEMBER_REMOVED:
			// A subject equal to the exact text " (External)" is handled the same as an empty one.
			// When the object is also empty, the unknown variant is returned for both preview and
			// full forms.
			if( subject.isEmpty() || subject.equals(" (External)") )
				if( object.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_removed_you_unknown);
				else
					if( forPreview )
						return ApplicationBreeze2.getStr(R.string.messages_interst_you_removed_short, object);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_you_removed, object);
			else
				if( object.isEmpty() )
					if( forPreview )
						return ApplicationBreeze2.getStr(R.string.messages_interst_removed_you_short, subject);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_removed_you, subject);
				else
					if( forPreview )
						return ApplicationBreeze2.getStr(R.string.messages_interst_removed_short, subject, object);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_removed, subject, object);

		case MAKING_PRIVATE:
			// The preview text ignores the subject; for the full form, an empty subject picks the
			// `_you` variant.
			if( forPreview )
				return ApplicationBreeze2.getStr(R.string.messages_interst_madePrivate_short);
			if( subject.isEmpty() )
				return ApplicationBreeze2.getStr(R.string.messages_interst_madePrivate_you);
			else
				return ApplicationBreeze2.getStr(R.string.messages_interst_madePrivate, subject);

		case MAKING_PUBLIC:
			if( forPreview )
				return ApplicationBreeze2.getStr(R.string.messages_interst_madePublic_short);
			if( subject.isEmpty() )
				return ApplicationBreeze2.getStr(R.string.messages_interst_madePublic_you);
			else
				return ApplicationBreeze2.getStr(R.string.messages_interst_madePublic, subject);

		case TITLE_CHANGED:
			// A null or empty title falls back to the `_short` resource variants, which are then
			// used in the full view too.
			String title = payloadInterstitial.title;
			if( title != null && !title.isEmpty() )
				if( subject.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_groupRenamed_you, title);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_groupRenamed, subject, title);
			else
				if( subject.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_groupRenamed_you_short);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_groupRenamed_short, subject);

		case STRING:
		// STRING shares the avatar-changed text with AVATAR_CHANGED.
		case AVATAR_CHANGED:
			if( forPreview ) {
				if( subject.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_group_avatarChanged_you_short);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_group_avatarChanged_short, subject);
			} else {
				if( subject.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_group_avatarChanged_you);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_group_avatarChanged, subject);
			}

		case NEW_USER_JOINED_ORG:
			// An empty subject picks the signed-up variant, which formats the object name in full
			// form. A non-empty subject picks the duologue-created variant with the subject name.
			if( forPreview ) {
				if( subject.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_userSignedUp_short);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_duologueCreatedOnSignUp_short);
			}
			else
				if( subject.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_userSignedUp, object);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_duologueCreatedOnSignUp, subject);

		default:
			// Any other message type yields no text.
			return "";
		}
	}

	/**
	 * Returns "" until the subject name has been resolved. A non-empty subject takes the first
	 * branch, whose number comes from the subject; an empty subject takes the second, whose number
	 * comes from the object.
	 */
	private String getContentCall() {
		if( subjectName == null )
			return "";

		String s = "";
		// Outcome and media status are used as ordinals into the enums, so a value outside either
		// range makes values() indexing throw ArrayIndexOutOfBoundsException.
		MessageTypes.ImCallOutcome imCallOutcome = MessageTypes.ImCallOutcome.values()[(int)payloadInterstitial.outcome];
		MessageTypes.RecentCallMediaStatus media = MessageTypes.RecentCallMediaStatus.values()[(int)payloadInterstitial.media_status];

		// Incoming call
		if( !subjectName.isEmpty() ) {
			// An empty display number selects the plain resource; a non-empty one selects the
			// `_external` variant with the number formatted in.
			String number = payloadInterstitial.subject.display_number;
			switch( imCallOutcome ) {
			// Preview returns a fixed short text before any media or redirect handling.
			case VVM_MSG:
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_vvmMsg_short);

				number = payloadInterstitial.subject.display_number;
				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_vvmMsg_voice);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_vvmMsg_voice_external, number);
					break;

				case VIDEO:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_vvmMsg_video);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_vvmMsg_video_external, number);
					break;

				default:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_vvmMsg);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_vvmMsg_external, number);
					break;
				}

				// A redirect_reason of -1 means no redirect line. Any other value appends
				// getInterstitialRedirectString, which starts with a newline.
				if( payloadInterstitial.redirect_reason != -1 )
					s += getInterstitialRedirectString(payloadInterstitial);

				return s;

			case NOT_CONNECTED:
				// NOT_CONNECTED, UNANSWERED and BUSY share missedCallShort for preview, so their
				// previews differ only by media.
				if( forPreview )
					return missedCallShort(media);

				number = payloadInterstitial.subject.display_number;
				switch( media ) {
				case AUDIO_ONLY:
					if (number.isEmpty())
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_notConnected_voice);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_notConnected_voice_external, number);
					break;

				case VIDEO:
					if (number.isEmpty())
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_notConnected_video);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_notConnected_video_external, number);
					break;

				default:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_notConnected);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_notConnected_external, number);
					break;
				}

				if( payloadInterstitial.redirect_reason != -1 )
					s += getInterstitialRedirectString(payloadInterstitial);

				return s;

			case ANSWERED:
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_answered_short);

				// The duration is clamped to at least 1, so a recorded 0 is formatted as
				// getDurationString(1).
				String duration = RecentData.getDurationString(Math.max(1, payloadInterstitial.duration));
				// This switch has no default, so a media value other than AUDIO_ONLY, UNKNOWN or
				// VIDEO leaves s empty and only a redirect line, if any, is returned.
				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_answered_voice, duration);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_answered_voice_external, number, duration);
					break;

				case UNKNOWN:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_answered, duration);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_answered_external, number, duration);
					break;

				case VIDEO:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_answered_video, duration);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_answered_video_external, number, duration);
				}

				if( payloadInterstitial.redirect_reason != -1 )
					s += getInterstitialRedirectString(payloadInterstitial);

				return s;

			case UNANSWERED:
				if( forPreview )
					return missedCallShort(media);

				number = payloadInterstitial.subject.display_number;
				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_unanswered_voice);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_unanswered_voice_external, number);
					break;

				case VIDEO:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_unanswered_video);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_unanswered_video_external, number);
					break;

				default:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_unanswered);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_unanswered_external, number);
					break;
				}

				if( payloadInterstitial.redirect_reason != -1 )
					s += getInterstitialRedirectString(payloadInterstitial);

				return s;

			case BUSY:
				if( forPreview )
					return missedCallShort(media);

				number = payloadInterstitial.subject.display_number;
				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_busy_voice);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_busy_voice_external, number);
					break;

				case VIDEO:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_busy_video);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_busy_video_external, number);
					break;

				default:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_busy);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_busy_external, number);
					break;
				}

				if( payloadInterstitial.redirect_reason != -1 )
					s += getInterstitialRedirectString(payloadInterstitial);

				return s;

			case REJECTED:
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_rejected_short);

				// A media value other than AUDIO_ONLY, VIDEO or UNKNOWN returns "" immediately,
				// skipping the redirect suffix.
				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_rejected_voice);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_rejected_voice_external, number);
					break;

				case VIDEO:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_rejected_video);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_rejected_video_external, number);
					break;

				case UNKNOWN:
					if( number.isEmpty() )
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_rejected);
					else
						s = ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_rejected_external, number);
					break;

				default:
					return "";
				}

				if( payloadInterstitial.redirect_reason != -1 )
					s += getInterstitialRedirectString(payloadInterstitial);

				return s;

			default:
				// An unhandled outcome leaves the switch and reaches the final return "".
				break;
			}

		}
		// Outgoing call
		else {
			// Every case in this branch returns directly, so no redirect line is ever appended
			// here.
			String number = payloadInterstitial.object.display_number;
			switch( imCallOutcome ) {
			case VVM_MSG:
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_vvmMsg_short);

				// This switch covers every media value with a return, so control never reaches the
				// NOT_CONNECTED label below by falling through.
				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_vvmMsg_voice);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_vvmMsg_voice_external, number);

				case VIDEO:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_vvmMsg_video);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_vvmMsg_video_external, number);

				default:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_vvmMsg);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_vvmMsg_external, number);
				}

			case NOT_CONNECTED:
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_notConnected_short);

				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_notConnected_voice);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_notConnected_voice_external, number);

				case VIDEO:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_notConnected_video);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_notConnected_video_external, number);

				// Any media other than audio or video leaves the switch and gets the generic
				// not-connected text below.
				default:
					// fall-through
				}

				if( number.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_notConnected);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_notConnected_external, number);

			case ANSWERED:
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_answered_short);

				// Clamped the same way as the first branch: a duration of 0 is shown as 1.
				String duration = RecentData.getDurationString(Math.max(1, payloadInterstitial.duration));

				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_answered_voice, duration);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_answered_external_voice, number, duration);

				case VIDEO:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_answered_video, duration);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_answered_external_video, number, duration);

				case UNKNOWN:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_answered, duration);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_answered_external, number, duration);

				// Media other than AUDIO_ONLY, VIDEO or UNKNOWN falls into the REJECTED case, so
				// such a call gets rejected-call text.
				default:
					// fall through to REJECTED
				}

			case REJECTED:
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_rejected_short);

				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_rejected_voice);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_rejected_voice_external, number);

				case VIDEO:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_rejected_video);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_rejected_video_external, number);

				default:
					// fall-through
				}

				// Reached for media other than audio or video; this includes ANSWERED calls that
				// fell through from above.
				if( number.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_rejected);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_rejected_external, number);

			case UNANSWERED:
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_unanswered_short);

				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_unanswered_voice);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_unanswered_voice_external, number);

				case VIDEO:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_unanswered_video);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_unanswered_video_external, number);

				default:
					// fall-through
				}

				if( number.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_unanswered);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_unanswered_external, number);

			case BUSY:
				if( forPreview )
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_busy_short);

				switch( media ) {
				case AUDIO_ONLY:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_busy_voice);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_busy_voice_external, number);

				case VIDEO:
					if( number.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_busy_video);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_busy_video_external, number);

				default:
					// fall-through
				}

				if( number.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_busy);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_outgoingCall_busy_external, number);

			default:
				// Logs at level 2 with the subject name passed through Logger.redact, then returns
				// "".
				Logger.get().log(2, this.getClass().getName(), "Unknown call outcome=" + imCallOutcome + " subject " + Logger.redact(subjectName, true, false));
				break;
			}
		}

		return "";
	}

	private String groupCreatedText(String subject, boolean forPreview,
			ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadInterstitial payloadInterstitial) {
		// Preview text names only the creator, and an empty subject picks the `_you` variant.
		if( forPreview ) {
			if (subject.isEmpty())
				return ApplicationBreeze2.getStr(R.string.messages_interst_groupCreated_you_short);
			else
				return ApplicationBreeze2.getStr(R.string.messages_interst_groupCreated_short, subject);
		} else {
			String title = payloadInterstitial.title;
			// Founder text needs a group-creation resolution that counted at least one founder;
			// otherwise the plain created text with the title is used.
			if( haveFounders && foundersCount != 0 ) {
				final int numItems = 6;

				// Counts 1 to 6 select a resource by index foundersCount-1. Counts above six
				// switch to the count-only `_n` variants.
				if( foundersCount >= 1 && foundersCount <= numItems ) {
					final int formatRsrcArray4[] = {
							R.string.messages_interst_groupCreated_you_added_1,
							R.string.messages_interst_groupCreated_you_added_2,
							R.string.messages_interst_groupCreated_you_added_3,
							R.string.messages_interst_groupCreated_you_added_4,
							R.string.messages_interst_groupCreated_you_added_5,
							R.string.messages_interst_groupCreated_you_added_6
					};

					// Index 0 has no names because the self founder takes a slot but is not stored
					// in foundersList. Example: self, A and B as founders gives count 3, index 2
					// (added_you_2), and arguments subject, title, A, B.
					final int formatRsrcArray5[] = {
							R.string.messages_interst_groupCreated_added_you,
							R.string.messages_interst_groupCreated_added_you_1,
							R.string.messages_interst_groupCreated_added_you_2,
							R.string.messages_interst_groupCreated_added_you_3,
							R.string.messages_interst_groupCreated_added_you_4,
							R.string.messages_interst_groupCreated_added_you_5
					};
					final int formatRsrcArray6[] = {
							R.string.messages_interst_groupCreated_added_1,
							R.string.messages_interst_groupCreated_added_2,
							R.string.messages_interst_groupCreated_added_3,
							R.string.messages_interst_groupCreated_added_4,
							R.string.messages_interst_groupCreated_added_5,
							R.string.messages_interst_groupCreated_added_6
					};

					// When the creator is self, the subject is left out. The arguments are the
					// title followed by the founder names, and the subject's emptiness is not
					// checked.
					if( creatorIsYou ) {
						Object[] formatArgs = new Object[1 + foundersList.size()];
						formatArgs[0] = title;
						System.arraycopy(foundersList.toArray(), 0, formatArgs, 1, foundersList.size());
						return ApplicationBreeze2.getStr(formatRsrcArray4[foundersCount-1], formatArgs);
					}
					else {
						if( foundersIncludesYou ) {
							Object[] formatArgs = new Object[2 + foundersList.size()];
							formatArgs[0] = subject;
							formatArgs[1] = title;
							System.arraycopy(foundersList.toArray(), 0, formatArgs, 2, foundersList.size());
							return ApplicationBreeze2.getStr(formatRsrcArray5[foundersCount-1], formatArgs);
						} else {
							Object[] formatArgs = new Object[2 + foundersList.size()];
							formatArgs[0] = subject;
							formatArgs[1] = title;
							System.arraycopy(foundersList.toArray(), 0, formatArgs, 2, foundersList.size());
							return ApplicationBreeze2.getStr(formatRsrcArray6[foundersCount-1], formatArgs);
						}
					}
				} else {
					// The count-only variants choose by subject emptiness, not by creatorIsYou.
					// Example: 8 founders with an empty subject formats the title and 8.
					if( subject.isEmpty() )
						return ApplicationBreeze2.getStr(R.string.messages_interst_groupCreated_you_added_n, title, foundersCount);
					else
						return ApplicationBreeze2.getStr(R.string.messages_interst_groupCreated_added_n, subject, title, foundersCount);
				}
			}
			else {
				if( subject.isEmpty() )
					return ApplicationBreeze2.getStr(R.string.messages_interst_groupCreated_you, title);
				else
					return ApplicationBreeze2.getStr(R.string.messages_interst_groupCreated, subject, title);
			}
		}
	}

	/**
	 * Called by the incoming NOT_CONNECTED, UNANSWERED and BUSY cases in preview; media other than
	 * audio or video gets the generic text.
	 */
	private String missedCallShort(MessageTypes.RecentCallMediaStatus media) {
		switch( media ) {
			case AUDIO_ONLY:
				return ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_unanswered_voice_short);

			case VIDEO:
				return ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_unanswered_video_short);

			default:
				return ApplicationBreeze2.getStr(R.string.messages_interst_incomingCall_unanswered_short);
		}
	}

	private String getInterstitialRedirectString(ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadInterstitial payloadInterstitial) {
		// redirect_reason is used as a RedirectReason ordinal, so it must be within that enum's
		// range.
		MessageTypes.RedirectReason redirReason = MessageTypes.RedirectReason.values()[(int)payloadInterstitial.redirect_reason];
		// The target's display_name is used when it is not null; otherwise display_number is used.
		String interTarget = payloadInterstitial.original_target.display_name;
		if( interTarget == null )
			interTarget = payloadInterstitial.original_target.display_number;

		switch( redirReason ) {
		case FORWARD:
			// The leading newline puts the redirect text on its own line after the call text.
			return "\n" + ApplicationBreeze2.getStr(R.string.messages_interst_forwarded, interTarget);

		case HUNT_GROUP:
			return "\n" + ApplicationBreeze2.getStr(R.string.messages_interst_hunt, interTarget);

		case TRANSFER:
			return "\n" + ApplicationBreeze2.getStr(R.string.messages_interst_transferred, interTarget);

		case NONE:
		default:
			// NONE and any other reason add nothing.
			return "";
		}
	}


	// ------------------- IMMessageData Interface --------------------------------

	@Override
	public boolean resolveData(String convID) {
		// Names come from the cached members response for the conversation. If the cache has none
		// yet, the method returns false and the names stay as they are.
		ECAPIResponse imMembers = ECAPIRequestCache.get().getData(ECAPIRequestCache.ResponseType.IMMembers, convID);
		if( imMembers == null )
			return false;

		IMMembers respMembers = (IMMembers)imMembers;
		// The render counter identifies the member data version; an unchanged counter means this
		// message was already resolved against it.
		long sq = respMembers.getRenderUpdatedCounter();
		// See if we've already resolved this order
		if( membersResolvedSequenceNumber == sq )
			return true;

		// The counter is recorded only on full success, so a partial resolution is retried on the
		// next call.
		if( resolveMemberOfInterest(respMembers) ) {
			membersResolvedSequenceNumber = sq;
			return true;
		}

		return false;
	}

	@Override
	public boolean evaluateVisibleState(IMMessageData aboveItemData, long myStallID) {
		// The superclass runs first for its own handling; its result is ignored, and the type and
		// state are then forced.
		super.evaluateVisibleState(aboveItemData, myStallID);

		visibleType = VisibleType.SYSTEM;
		visibleState = VisibleState.BODY_ONLY;
		// Returns false regardless of the item above.
		return false;
	}

	@Override
	public long[] getUnresolvedMembers() {
		// A negative index means the payload has no such member. The result holds 0 to 2 indices,
		// subject first; for example, subject 3 and object -1 gives [3].
		boolean needSb = payloadInterstitial.subject_index >= 0;
		boolean needOb = payloadInterstitial.object_index >= 0;

		long[] members = new long[(needSb ? 1 : 0) + (needOb ? 1 : 0)];
		int i = 0;
		if( needSb )
			members[i++] = payloadInterstitial.subject_index;
		if( needOb )
			members[i++] = payloadInterstitial.object_index;

		return members;
	}

	@Override
	public long getMemberOfInterest()
	{
		// Delegates to the public overload with this message's own payload.
		return getMemberOfInterest(payloadInterstitial);
	}

	@Override
	public void resolvePreview(ArrayList<ECAPIRespIMMessagePreview.ECAPIRespIMPreviewMember> member_list) {
		// Only names that are still null are looked up, and originName is set together with
		// subjectName. Founder fields and objectDisplayAddress are not set on this path.
		if( needSubject() )
			subjectName = originName = lookup(member_list, payloadInterstitial.subject_index);

		if( needObject() )
			objectName = lookup(member_list, payloadInterstitial.object_index);
	}

	private boolean resolveMemberOfInterest(IMMembers respMembers) {
		// Both names are cleared first so needSubject and needObject look them up again against
		// the newer member data.
		boolean resolved = true;
		subjectName = null;
		if( needSubject() ) {
			subjectName = lookup(respMembers, payloadInterstitial.subject_index);
			// A failed lookup marks the result unresolved but does not stop the object lookup or
			// the founder pass.
			if (subjectName == null)
				resolved = false;
			else
				originName = subjectName;
		}

		objectName = null;
		if( needObject() ) {
			objectName = lookup(respMembers, payloadInterstitial.object_index);
			if (objectName == null)
				resolved = false;
			else
				objectDisplayAddress = lookupDisplayAddress(respMembers, payloadInterstitial.object_index);
		}

		// The founder pass runs for the two commit types whether or not the names resolved.
		if( isGroupCreationInterstitial() ) {
			foundersIncludesYou = false;
			creatorIsYou = false;
			if( foundersList == null )
				foundersList = new ArrayList<>();
			foundersList.clear();
			foundersCount = 0;
			final int maxFounders = 6;
			// Each member is checked once. Creator-flagged members are never counted as founders,
			// and active-at-commit members add to the count, but only the first six add a name or
			// set foundersIncludesYou.
			for (IMMemberData mem : respMembers.data.values()) {
				if (mem.hasFlag(MessageTypes.ImMemberFlags.CREATOR)) {
					creatorIsYou = mem.hasFlag(MessageTypes.ImMemberFlags.SELF);
				} else if (mem.hasFlag(MessageTypes.ImMemberFlags.ACTIVE_AT_COMMIT)) {
					if( foundersCount < maxFounders ) {
						if( mem.hasFlag(MessageTypes.ImMemberFlags.SELF) ) {
							foundersIncludesYou = true;
						}
						else {
							// Self founders are not stored, so with self among them the list holds
							// one fewer name than foundersCount.
							foundersList.add(mem.ecapiData.name);
						}
					}
					foundersCount++;
				}
			}
			// Set after every pass, even one that found no founders; groupCreatedText then also
			// checks foundersCount.
			haveFounders = true;
		}

		return resolved;
	}

	private boolean needSubject() {
		// A name is needed only while it is still null and the payload has a non-negative index
		// for it.
		return subjectName == null && payloadInterstitial.subject_index >= 0;
	}
	private boolean needObject() {
		return objectName == null && payloadInterstitial.object_index >= 0;
	}

	// --------------------------------------------------------------

	public long getMemberOfInterest(ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadInterstitial payloadInterstitial) {
		// The object index is preferred; otherwise the subject index is returned even when
		// negative, so -1 can come back when neither exists.
		long memberIndex;

		if( payloadInterstitial.object_index >= 0 ) {
			memberIndex = payloadInterstitial.object_index;
		} else {
			memberIndex = payloadInterstitial.subject_index;
		}

		return memberIndex;
	}

	public boolean isGroupCreationInterstitial() {
		// Excludes DUOLOGUE_START and MEETING_CHAT_COMMITTED, unlike
		// isConversationCreationMessage; the founder pass and founder text apply only to these
		// two.
		return (msgType == MessageTypes.ImMessageType.CONVERSATION_COMMITTED
				|| msgType == MessageTypes.ImMessageType.CONVERSATION_COMMITTED_OLD );
	}

	@Override
	public boolean isInterstitialDuologueStart() {
		return msgType == MessageTypes.ImMessageType.DUOLOGUE_START;
	}

	@Override
	public boolean isContact() {
		return false;
	}

	@Override
	public boolean hasSameOrigin(long prevItemOriginID) {
		// Returns false for every previous origin id.
		return false;
	}


	@Override
	public boolean isUnsupportedMessage() {
		return false;
	}
}
