/*
 * Parses an instant message from three levels of nested JSON: the IM_MESSAGE object, its
 * IM_MESSAGE_PAYLOAD object, and a list of attachments. getContent and getAnyContent then choose
 * the text to show, preferring decrypted text, then raw text, then the first attachment's
 * filename.
 */
package com.torretia.breeze2.service.firebase.notifications.types;

import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.service.firebase.notifications.ComponentBase;

import java.util.ArrayList;

import org.json.JSONObject;

public class IMMessage extends ComponentBase
{
	/**
	 * -1 marks a value that has not been set by parse.
	 */
	public long IM_MESSAGE_TYPE = -1;
	public long IM_MESSAGE_ORIGIN = -1;
	public long IM_MESSAGE_INTERSTICE_SUBJECT_INDEX = -1;
	public long IM_MESSAGE_INTERSTICE_OBJECT_INDEX = -1;
	public long IM_MESSAGE_INDEX = -1;
	public IMMessagePayload IM_MESSAGE_PAYLOAD = new IMMessagePayload(); // nb this can be decrypted or not


	@Override public void parse(JSONObject e)
	{
		// All the following fields are read from the nested IM_MESSAGE object, not from e itself.
		JSONObject im = this.getObj(e, this.key(Message.Key.IM_MESSAGE));
		super.parse(im);
		// The payload looks up its own nested IM_MESSAGE_PAYLOAD object inside im.
		this.IM_MESSAGE_PAYLOAD.parse(im);
		this.IM_MESSAGE_ORIGIN = this.getLongNoDebug(im, this.key(Message.Key.IM_MESSAGE_ORIGIN));
		this.IM_MESSAGE_TYPE = this.getLong(im, this.key(Message.Key.IM_MESSAGE_TYPE));
		this.IM_MESSAGE_INTERSTICE_SUBJECT_INDEX = this.getLongNoDebug(im, this.key(Message.Key.IM_MESSAGE_INTERSTICE_SUBJECT_INDEX));
		this.IM_MESSAGE_INTERSTICE_OBJECT_INDEX = this.getLongNoDebug(im, this.key(Message.Key.IM_MESSAGE_INTERSTICE_OBJECT_INDEX));
		this.IM_MESSAGE_INDEX = this.getLongNoDebug(im, this.key(Message.Key.IM_MESSAGE_INDEX));
	}

	/**
	 * Returns "" when neither string has text; if only the raw string is "hi", the result is "hi".
	 */
	public String getContent()
	{
		// Prefer decrypted string if there is one
		if (!this.IM_MESSAGE_PAYLOAD.IM_MESSAGE_STRING_DECRYPTED.isEmpty())
			return this.IM_MESSAGE_PAYLOAD.IM_MESSAGE_STRING_DECRYPTED;
		// Otherwise anything at all
		if (!this.IM_MESSAGE_PAYLOAD.IM_MESSAGE_STRING.isEmpty())
			return this.IM_MESSAGE_PAYLOAD.IM_MESSAGE_STRING;
		return "";
	}

	/**
	 * If there is no text, this falls back to the first attachment's decrypted filename; with two
	 * attachments only the first is used, and its filename may itself be "".
	 */
	public String getAnyContent()
	{
		final String content = this.getContent();
		if (!content.isEmpty())
			return content;
		if (this.IM_MESSAGE_PAYLOAD.IM_MESSAGE_ATTACHMENTS.size() > 0)
		{
			return this.IM_MESSAGE_PAYLOAD.IM_MESSAGE_ATTACHMENTS.get(0).IM_ATTACHMENT_FILENAME_DECRYPTED;
		}
		return "";
	}

	public static class IMMessagePayload extends ComponentBase
	{
		public String IM_MESSAGE_STRING = "";
		public String IM_MESSAGE_STRING_DECRYPTED = "";
		/**
		 * These indices are read from the payload object and are separate from the same-named
		 * fields on the outer message.
		 */
		public long IM_MESSAGE_INTERSTICE_SUBJECT_INDEX;
		public long IM_MESSAGE_INTERSTICE_OBJECT_INDEX;
		public ArrayList<IMMessagePayloadAttachment> IM_MESSAGE_ATTACHMENTS = new ArrayList<IMMessagePayloadAttachment>();

		@Override public void parse(JSONObject e)
		{
			JSONObject imp = this.getObj(e, this.key(Message.Key.IM_MESSAGE_PAYLOAD));
			super.parse(imp);
			this.IM_MESSAGE_STRING = this.getStrNoDebug(imp, this.key(Message.Key.IM_MESSAGE_STRING));
			this.IM_MESSAGE_STRING_DECRYPTED = this.getStrNoDebug(imp, this.key(Message.Key.IM_MESSAGE_STRING_DECRYPTED));
			this.IM_MESSAGE_INTERSTICE_OBJECT_INDEX = this.getLongNoDebug(imp, this.key(Message.Key.IM_MESSAGE_INTERSTICE_OBJECT_INDEX));
			this.IM_MESSAGE_INTERSTICE_SUBJECT_INDEX = this.getLongNoDebug(imp, this.key(Message.Key.IM_MESSAGE_INTERSTICE_SUBJECT_INDEX));
			// Each element under IM_ATTACHMENT becomes an IMMessagePayloadAttachment that is
			// parsed and added to the list.
			this.populateListNoDebug(this.key(Message.Key.IM_ATTACHMENT), imp, this.IM_MESSAGE_ATTACHMENTS, IMMessagePayloadAttachment.class);
		}
	}

	public static class IMMessagePayloadAttachment extends ComponentBase
	{
		public String IM_ATTACHMENT_MIME_TYPE = "";
		public String IM_ATTACHMENT_FILENAME_DECRYPTED = "";
		public long IM_ATTACHMENT_SIZE;

		@Override public void parse(JSONObject e)
		{
			super.parse(e);
			// Fields are read directly from the attachment element, with no further nested object.
			this.IM_ATTACHMENT_MIME_TYPE = this.getStrNoDebug(e, this.key(Message.Key.IM_ATTACHMENT_MIME_TYPE));
			this.IM_ATTACHMENT_FILENAME_DECRYPTED = this.getStrNoDebug(e, this.key(Message.Key.IM_ATTACHMENT_FILENAME_DECRYPTED));
			this.IM_ATTACHMENT_SIZE = this.getLongNoDebug(e, this.key(Message.Key.IM_ATTACHMENT_SIZE));
		}
	}

}
