/*
 * Turns a JSON response holding a list of instant messages into typed objects. The outer parse
 * lets the base class read its fields, then hands the "results" key, the list and the element
 * class to populateList. Each ECAPIRespIMMessage picks a payload subclass from its numeric "type",
 * parses that payload, then reads the reply block and scalar fields. Every nested class calls
 * super.parse before reading its own keys, so the base fields are filled at each level.
 */
package com.torretia.breeze2.ecapi;

import com.torretia.breeze2.ecapi.exports.MessageTypes;

import java.util.Vector;

import org.json.JSONObject;

public class ECAPIRespIMMessages extends ECAPIResponse
{
	/**
	 * The capacity of 20 only sizes the vector at the start; it does not cap how many messages can
	 * be held.
	 */
	public Vector<ECAPIRespIMMessage> results = new Vector<ECAPIRespIMMessage>( 20 );

	@Override
	public void parse( JSONObject jsonMessages )
	{
		super.parse( jsonMessages );

		populateList( "results", jsonMessages, results, ECAPIRespIMMessage.class );
	}

	public static class ECAPIRespIMMessage extends ECAPIResponse
	{
		/**
		 * Stays -1 until parse runs; any value outside the enum's range falls back to a plain
		 * message payload below.
		 */
		public long type = -1;
		public long index;
		public IMPayload payload = new IMPayloadMessage();
		public IMReply reply = new IMReply();
		public long timestamp;
		public long sequence_number = -1;
		public long state = -1;
		public long origin = -1;
		public boolean forwarded;

		@Override
		public void parse( JSONObject jsonMessage )
		{
			super.parse( jsonMessage );

			type = getLong( jsonMessage, "type" );

			// values()[type] would throw for a negative type or one past the last constant, so
			// both cases fall back here; for example type -1 gives an IMPayloadMessage.
			if ( ( type < 0 ) || ( type >= MessageTypes.ImMessageType.values().length ) )
			{
				payload = new IMPayloadMessage();
			}
			else
			{
				// The int cast cannot truncate here because the range check has already bounded
				// type by the enum's length.
				MessageTypes.ImMessageType messageType = MessageTypes.ImMessageType.values()[( int ) type];
				switch ( messageType )
				{
					case MEMBER_ADDED:
					case MEMBER_REMOVED:
					case MEMBER_JOINED:
					case MEMBER_LEFT:
					case CONVERSATION_COMMITTED:
					case CONVERSATION_COMMITTED_OLD:
					case TITLE_CHANGED:
					case MAKING_PUBLIC:
					case MAKING_PRIVATE:
					case CALL:
					case MEET_NOW:
					case DUOLOGUE_START:
					case GUEST_SIGNED_IN:
					case ALREADY_SIGNED_UP:
					case AVATAR_CHANGED:
					case NEW_USER_JOINED_ORG:
					case MEETING_CHAT_COMMITTED:
						payload = new IMPayloadInterstitial();
						break;
					case ATTACHMENT:
						payload = new IMPayloadAttachment();
						break;
					default:
						payload = new IMPayloadMessage();
						break;
				}
			}
			// The payload is parsed only after its class is chosen, and it is a new object on each
			// parse, so fields from an earlier message of another kind never carry over.
			payload.parse( getObjNoDebug( jsonMessage, "payload" ) );
			// The reply object sits under "metadata", not at the top level. Unlike payload, the
			// same reply instance is reused on every parse.
			reply.parse( getObjNoDebug( getObjNoDebug( jsonMessage, "metadata" ), "reply" ) );
			index = getLongNoDebug( jsonMessage, "index" );
			timestamp = getLongNoDebug( jsonMessage, "timestamp" );
			sequence_number = getLongNoDebug( jsonMessage, "sequence_number" );
			state = getLongNoDebug( jsonMessage, "state" );
			origin = getLongNoDebug( jsonMessage, "origin" );
			// forwarded is also read from the "metadata" object rather than from the message root.
			forwarded = getBooleanNoDebug( getObjNoDebug( jsonMessage, "metadata" ), "forwarded" );
		}

		/**
		 * Common type for the three payload kinds, so the payload field can hold whichever one the
		 * message type selects.
		 */
		public static abstract class IMPayload extends ECAPIResponse
		{
			@Override
			public void parse( JSONObject jsonPayload )
			{
				super.parse( jsonPayload );
			}
		}

		public static class IMPayloadMessage extends IMPayload
		{
			public String string = "";

			@Override
			public void parse( JSONObject jsonPayload )
			{
				super.parse( jsonPayload );
				string = getStrNoDebug( jsonPayload, "string" );
			}
		}

		public static class IMPayloadInterstitial extends IMPayload
		{
			/**
			 * Subject is an inner class, not a static one, and it does not extend ECAPIResponse,
			 * so its getStrNoDebug calls go through the enclosing IMPayloadInterstitial instance.
			 */
			public class Subject
			{
				public String number;
				public String display_number;
				public String display_name;

				public void parse( JSONObject subject )
				{
					number = getStrNoDebug( subject, "number" );
					display_number = getStrNoDebug( subject, "display_number" );
					display_name = getStrNoDebug( subject, "display_name" );
				}
			}

			public long object_index;
			/**
			 * The subject, object and original_target instances are created up front so that parse
			 * can call into them directly.
			 */
			public Subject object = new Subject();
			public long subject_index;
			public Subject subject = new Subject();
			public long media_status;
			public String title;
			public long duration;
			public long redirect_reason;
			public long outcome;
			public Subject original_target = new Subject();

			@Override
			public void parse( JSONObject jsonPayload )
			{
				super.parse( jsonPayload );
				object_index = getLongNoDebug( jsonPayload, "object_index" );
				subject_index = getLongNoDebug( jsonPayload, "subject_index" );
				media_status = getLongNoDebug( jsonPayload, "media_status" );
				outcome = getLongNoDebug( jsonPayload, "outcome" );
				redirect_reason = getLongNoDebug( jsonPayload, "redirect_reason" );
				duration = getLongNoDebug( jsonPayload, "duration" );
				title = getStrNoDebug( jsonPayload, "title" );
				subject.parse( getObjNoDebug( jsonPayload, "subject" ) );
				object.parse( getObjNoDebug( jsonPayload, "object" ) );
				original_target.parse( getObjNoDebug( jsonPayload, "original_target" ) );
			}
		}

		public static class IMPayloadAttachment extends IMPayload
		{
			public static class Metadata extends ECAPIResponse
			{
				public static class Image extends ECAPIResponse
				{
					public long cropped_width = -1;
					public long cropped_height = -1;

					@Override
					public void parse( JSONObject jsonMessage )
					{
						super.parse( jsonMessage );

						cropped_width = getLongNoDebug( jsonMessage, "cropped_width" );
						cropped_height = getLongNoDebug( jsonMessage, "cropped_height" );
					}
				}

				public String mimetype;
				public long filesize;
				public String filename;
				public Image image = new Image();

				@Override
				public void parse( JSONObject jsonMessage )
				{
					super.parse( jsonMessage );

					mimetype = getStr( jsonMessage, "mimetype" );
					filesize = getLong( jsonMessage, "filesize" );
					filename = getStr( jsonMessage, "filename" );
					image.parse( getObjNoDebug( jsonMessage, "image" ) );
				}
			}

			public long state = -1;
			public String string;
			public Metadata metadata = new Metadata();
			public long progress = -1;
			public String path;
			public String preview_path;
			public long max_file_size = -1;

			@Override
			public void parse( JSONObject jsonPayload )
			{
				super.parse( jsonPayload );

				string = getStrNoDebug( jsonPayload, "string" );
				path = getStrNoDebug( jsonPayload, "path" );
				metadata.parse( getObj( jsonPayload, "metadata" ) );
				state = getLongNoDebug( jsonPayload, "state" );
				progress = getLongNoDebug( jsonPayload, "progress" );
				preview_path = getStrNoDebug( jsonPayload, "preview_path" );
				max_file_size = getLongNoDebug( jsonPayload, "max_file_size" );
			}
		}

		/**
		 * Holds the fields read from the "reply" object under the message's "metadata": origin,
		 * index, type, a payload and a timestamp.
		 */
		public static class IMReply extends ECAPIResponse
		{
			/**
			 * The reply payload does no dispatch on type: it always reads string, preview_path and
			 * file metadata, whatever kind the replied message is.
			 */
			public static class IMReplyPayload extends ECAPIResponse
			{
				public static class IMReplyMetadata extends ECAPIResponse
				{
					public String mimetype;
					public long filesize;
					public String filename;

					@Override
					public void parse( JSONObject jsonMessage )
					{
						super.parse( jsonMessage );
						mimetype = getStrNoDebug( jsonMessage, "mimetype" );
						filesize = getLongNoDebug( jsonMessage, "filesize" );
						filename = getStrNoDebug( jsonMessage, "filename" );
					}
				}

				public String string;
				public String preview_path;
				public IMReplyMetadata metadata = new IMReplyMetadata();

				@Override
				public void parse( JSONObject jsonMessage )
				{
					super.parse( jsonMessage );
					string = getStrNoDebug( jsonMessage, "string" );
					preview_path = getStrNoDebug( jsonMessage, "preview_path" );
					metadata.parse( getObjNoDebug( jsonMessage, "metadata" ) );
				}
			}

			public long origin;
			public long index;
			public long type;
			public IMReplyPayload payload = new IMReplyPayload();
			public long timestamp;

			@Override
			public void parse( JSONObject jsonMessage )
			{
				super.parse( jsonMessage );
				origin = getLongNoDebug( jsonMessage, "origin" );
				index = getLongNoDebug( jsonMessage, "index" );
				type = getLongNoDebug( jsonMessage, "type" );
				payload.parse( getObjNoDebug( jsonMessage, "payload" ) );
				timestamp = getLongNoDebug( jsonMessage, "timestamp" );
			}
		}
	}
}
