/*
 * Parses a notifications response: a change sequence, missed-call, message and unread-IM counters,
 * plus a results list of ECAPINotification. Each notification reads its type and change sequence,
 * then passes its own JSON object to Attachment. Attachment parses a message and a conversation
 * only when a nested "attachment" object is present.
 */
package com.torretia.breeze2.ecapi;

import java.util.ArrayList;

import org.json.JSONObject;

public class ECAPIRespNotifications extends ECAPIResponse
{
	public static class ECAPINotification extends ECAPIResponse
	{
		public static class Attachment extends ECAPIResponse
		{
			/**
			 * Adds the message index to the IM attachment payload; every other attachment field
			 * comes from the inherited parse.
			 */
			public static class Message extends ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadAttachment
			{
				public long index = -1;

				@Override
				public void parse( JSONObject jsonPayload )
				{
					super.parse( jsonPayload );
					index = getLong( jsonPayload, "index" );
				}
			}

			public Message message = new Message();
			public ECAPIRespIMConversationBase conversation = new ECAPIRespIMConversationBase();

			@Override
			public void parse( JSONObject jsonRoot )
			{
				JSONObject attachment = getObjNoDebug( jsonRoot, "attachment" );
				// With no "attachment" key, the method returns before super.parse, so message and
				// conversation keep their defaults.
				if ( attachment == null )
				{
					return;
				}
				super.parse( jsonRoot );
				message.parse( getObj( attachment, "message" ) );
				conversation.parse( getObj( attachment, "conversation" ) );
			}
		}

		public long type;
		public long change_seq;
		public ECAPINotification.Attachment attachment = new Attachment();

		@Override
		public void parse( JSONObject jsonRoot )
		{
			super.parse( jsonRoot );
			type = getLong( jsonRoot, "type" );
			change_seq = getLong( jsonRoot, "change_seq" );
			// The notification's root object is passed here, not the attachment, because
			// Attachment.parse extracts the "attachment" key itself.
			attachment.parse( jsonRoot );
		}
	}

	public long change_seq = -1;
	public long missed_calls = -1;
	public long message_count = -1;
	public long unread_im = -1;
	public ArrayList<ECAPINotification> results = new ArrayList<ECAPINotification>();

	@Override
	public void parse( JSONObject jsonNotifications )
	{
		super.parse( jsonNotifications );
		change_seq = getLong( jsonNotifications, "change_seq" );
		missed_calls = getLong( jsonNotifications, "missed_calls" );
		message_count = getLong( jsonNotifications, "message_count" );
		unread_im = getLong( jsonNotifications, "unread_im" );
		populateList( "results", jsonNotifications, results, ECAPINotification.class );
	}
}
