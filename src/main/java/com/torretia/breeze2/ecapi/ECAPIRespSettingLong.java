/*
 * Holds a numeric setting that arrives as a bare Long through parse(Long); the JSON overload reads
 * only the base fields.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

public class ECAPIRespSettingLong extends ECAPIResponse
{
	public long value = -1;

	@Override
	public void parse( Long val )
	{
		value = val;
	}

	@Override
	public void parse( JSONObject jsonRoot )
	{
		super.parse( jsonRoot );
		// Value is set in parse(Long)
	}
}
