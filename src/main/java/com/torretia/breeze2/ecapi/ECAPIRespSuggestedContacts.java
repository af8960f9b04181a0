/*
 * Parses a suggested-contacts response into the "algorithm" string and a "contacts" list, with
 * each Contact holding names, an email address and an avatar.
 */
package com.torretia.breeze2.ecapi;

import java.util.ArrayList;

import org.json.JSONObject;

public class ECAPIRespSuggestedContacts extends ECAPIResponse
{
	public static class Contact extends ECAPIResponse
	{
		public String first_name;
		public String last_name;
		public String email;
		public ECAPIRespAvatar avatar = new ECAPIRespAvatar();

		@Override
		public void parse( JSONObject jsonContact )
		{
			super.parse( jsonContact );
			first_name = getStr( jsonContact, "first_name" );
			last_name = getStr( jsonContact, "last_name" );
			email = getStr( jsonContact, "email" );
			// The whole contact object is passed to the avatar's parse, not a child object.
			avatar.parse( jsonContact );
		}
	}

	public String algorithm;
	/**
	 * The capacity of 5 only sizes the list at the start; populateList can add more contacts than
	 * that.
	 */
	public ArrayList<Contact> contacts = new ArrayList<Contact>( 5 );

	@Override
	public void parse( JSONObject jsonRoot )
	{
		super.parse( jsonRoot );
		algorithm = getStr( jsonRoot, "algorithm" );
		populateList( "contacts", jsonRoot, contacts, Contact.class );
	}
}
