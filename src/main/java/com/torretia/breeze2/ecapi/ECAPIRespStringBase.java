/*
 * Base class for responses that carry a single string, read from the "synthesizedString" key into
 * stringValue; the key matches ECAPIResponse.synthesizedString.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

public class ECAPIRespStringBase extends ECAPIResponse
{
	public String stringValue = "";

	@Override
	public void parse( JSONObject jsonRoot )
	{
		super.parse( jsonRoot );
		stringValue = getStr( jsonRoot, "synthesizedString" );
	}
}
