/*
 * Parses the response to a feedback submission, keeping the returned "ocr_id" string after the
 * base fields.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

public class ECAPIRespSendFeedback extends ECAPIResponse
{
	public String ocr_id;

	@Override
	public void parse( JSONObject jsonRoot )
	{
		super.parse( jsonRoot );
		ocr_id = getStr( jsonRoot, "ocr_id" );
	}
}
