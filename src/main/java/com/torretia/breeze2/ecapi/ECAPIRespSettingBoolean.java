package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

/**
 * Boolean setting that can be delivered either as a number or as a boolean.
 */
public class ECAPIRespSettingBoolean extends ECAPIResponse
{
	public boolean value = false;

	@Override
	public void parse( Long val )
	{
		// Any non-zero number means true, so both 1 and -1 give true.
		value = val != 0;
	}

	@Override
	public void parse( Boolean val )
	{
		value = val;
	}

	@Override
	public void parse( JSONObject jsonRoot )
	{
		super.parse( jsonRoot );
		// Value is set in one of the parse(type) calls
	}
}
