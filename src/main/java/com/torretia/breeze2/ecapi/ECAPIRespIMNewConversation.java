/*
 * Parses the response to a new-conversation request, storing its "synthesizedString" value in
 * convID after the base fields are read.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

public class ECAPIRespIMNewConversation extends ECAPIResponse
{
	public String convID = "";

	@Override
	public void parse( JSONObject response )
	{
		super.parse( response );

		convID = getStr( response, "synthesizedString" );
	}
}
