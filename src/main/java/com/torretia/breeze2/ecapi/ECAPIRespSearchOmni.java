/*
 * Parses an omni-search response into a list of mixed results, each parsed as an
 * ECAPIRespOmniWrap. OmniElement reads the index, result_type and match_mask fields.
 * ECAPIRespOmniWrap then reads the contact fields, and it reads the conversation fields and
 * message preview only when result_type is one of the IM contact types. isIM, isGroup and
 * isDialString classify an element by using result_type as an index into MessageTypes.ContactType,
 * so they reflect the parsed type only after parse has run.
 */
package com.torretia.breeze2.ecapi;

import com.torretia.breeze2.ecapi.exports.MessageTypes;

import java.util.ArrayList;

import org.json.JSONObject;

public class ECAPIRespSearchOmni extends ECAPIRespContactBase
{
	public static class OmniElement extends ECAPIResponse
	{
		public long index;
		public long result_type;
		public long match_mask;

		@Override
		public void parse( JSONObject jsonResult )
		{
			super.parse( jsonResult );
			index = getLong( jsonResult, "index" );
			result_type = getLong( jsonResult, "result_type" );
			match_mask = getLong( jsonResult, "match_mask" );
		}
	}

	public static class ECAPIRespOmniWrap extends OmniElement
	{
		public long id;
		public ECAPIRespAvatar avatar;
		public String title;
		public String duologue_id = "";
		public String conversation_id = "";
		public String user_uid;
		public String email;
		public String first_name;
		public String last_name;
		public String display_name;
		public boolean is_member;
		public String org_name;
		public boolean from_another_org;
		public ECAPIRespContactBase.Number number = new ECAPIRespContactBase.Number();
		public long type;
		public long flags;
		public long im_presence = -1;
		public long last_active_im = -1;
		public String description = "";
		public long active_member_count = -1;
		public long member_flags;
		public ECAPIRespIMMessagePreview messagePreview = new ECAPIRespIMMessagePreview();
		public ArrayList<ECAPIRespContactBase.Number> numbers = new ArrayList<ECAPIRespContactBase.Number>( 8 );

		public ECAPIRespOmniWrap()
		{
			avatar = new ECAPIRespAvatar();
		}

		@Override
		public void parse( JSONObject jsonResult )
		{
			// This call must come first: it sets result_type, and isIM reads that value further
			// down.
			super.parse( jsonResult );

			title = getStrNoDebug( jsonResult, "title" );
			display_name = getStrNoDebug( jsonResult, "display_name" );
			first_name = getStrNoDebug( jsonResult, "first_name" );
			last_name = getStrNoDebug( jsonResult, "last_name" );
			user_uid = getStrNoDebug( jsonResult, "user_uid" );
			org_name = getStrNoDebug( jsonResult, "org_name" );
			from_another_org = getBooleanNoDebug( jsonResult, "from_another_org" );

			id = getLongNoDebug( jsonResult, "id" );

			conversation_id = getStrNoDebug( jsonResult, "conversation_id" );

			// The avatar is parsed from the same result object rather than from a nested key.
			avatar.parse( jsonResult );

			im_presence = getLongNoDebug( jsonResult, "im_presence" );
			last_active_im = getLongNoDebug( jsonResult, "last_active_im" );
			email = getStrNoDebug( jsonResult, "email" );
			is_member = getBooleanNoDebug( jsonResult, "is_member" );
			populateListNoDebug( "numbers", jsonResult, numbers, ECAPIRespContactBase.Number.class );
			JSONObject n = getObjNoDebug( jsonResult, "number" );

			duologue_id = getStrNoDebug( jsonResult, "duologue_id" );

			// When the "number" object is absent, number keeps its previous instance; the
			// "numbers" list above is filled separately.
			if ( n != null )
			{
				number.parse( n );
			}

			// For a non-IM result, type, description, the counts, the flags and the preview keep
			// their prior values; on a fresh object these are the field defaults, such as -1 for
			// active_member_count and an empty description.
			if ( !isIM() )
			{
				return;
			}

			type = getLong( jsonResult, "type" );
			description = getStrNoDebug( jsonResult, "description" );
			active_member_count = getLongNoDebug( jsonResult, "active_member_count" );
			flags = getLongNoDebug( jsonResult, "flags" );
			member_flags = getLongNoDebug( jsonResult, "member_flags" );

			messagePreview.parse( jsonResult );
		}

		public boolean isIM()
		{
			// Requires result_type to be a valid ContactType ordinal; a value outside that range
			// throws ArrayIndexOutOfBoundsException.
			MessageTypes.ContactType s = MessageTypes.ContactType.values()[( int ) result_type];
			switch ( s )
			{
				case CONTACT_TYPE_IM_CONVERSATION:
				case CONTACT_TYPE_IM_JOINABLE_GROUP:
				case CONTACT_TYPE_IM_GROUP_WITH_ACTIVE_MEMBERSHIP:
				case CONTACT_TYPE_IM_GROUP_WITH_INACTIVE_MEMBERSHIP:
				case CONTACT_TYPE_IM_DUOLOGUE:
				case CONTACT_TYPE_IM_ARCHIVED_CONVERSATION:
				case CONTACT_TYPE_IM_NOT_ARCHIVED_CONVERSATION:
					return true;
				default:
					return false;
			}
		}

		/**
		 * Matches only a subset of the IM types. For example, CONTACT_TYPE_IM_DUOLOGUE gives true
		 * from isIM but false here, as do the archived and not-archived conversation types.
		 */
		public boolean isGroup()
		{
			MessageTypes.ContactType s = MessageTypes.ContactType.values()[( int ) result_type];
			switch ( s )
			{
				case CONTACT_TYPE_IM_CONVERSATION:
				case CONTACT_TYPE_IM_JOINABLE_GROUP:
				case CONTACT_TYPE_IM_GROUP_WITH_ACTIVE_MEMBERSHIP:
				case CONTACT_TYPE_IM_GROUP_WITH_INACTIVE_MEMBERSHIP:
					return true;
				default:
					return false;
			}
		}

		/**
		 * True only for CONTACT_TYPE_DIALSTRING; it has the same precondition on result_type as
		 * isIM.
		 */
		public boolean isDialString()
		{
			MessageTypes.ContactType s = MessageTypes.ContactType.values()[( int ) result_type];
			switch ( s )
			{
				case CONTACT_TYPE_DIALSTRING:
					return true;
				default:
					return false;
			}
		}
	}

	public ArrayList<ECAPIRespOmniWrap> results = new ArrayList<ECAPIRespOmniWrap>( 20 );

	@Override
	public void parse( JSONObject jsonRoot )
	{
		super.parse( jsonRoot );
		populateList( "results", jsonRoot, results, ECAPIRespOmniWrap.class );
	}
}
