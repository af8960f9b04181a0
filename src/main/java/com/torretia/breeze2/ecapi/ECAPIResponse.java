/*
 * Common base for the API response objects. It adds no-op parse hooks for bare Long and Boolean
 * values, logging helpers at levels 1 to 3 tagged with the subclass name, and a mapping from
 * error_code to SLEnums.ACTION_ERROR. Subclasses override parse(JSONObject) and call super first,
 * and they override only the hooks they need.
 */
package com.torretia.breeze2.ecapi;

import com.torretia.breeze2.service.Logger;

import org.json.JSONObject;

public class ECAPIResponse extends ECAPIStateBase
{
	public static final String synthesizedString = "synthesizedString";

	/**
	 * Does nothing by default; setting responses override it to receive a scalar value.
	 */
	public void parse( Long val )
	{
	}

	public void parse( Boolean val )
	{
	}

	@Override
	public void parse( JSONObject jsonRoot )
	{
		super.parse( jsonRoot );
	}

	protected void log( String str )
	{
		Logger.get().log( 3, getClass().getSimpleName(), str );
	}

	protected void logw( String str )
	{
		Logger.get().log( 2, getClass().getSimpleName(), str );
	}

	protected void loge( String str )
	{
		Logger.get().log( 1, getClass().getSimpleName(), str );
	}

	public int getDataSize()
	{
		return 0;
	}

	/**
	 * Returns null both for -1 and for codes past the enum's end; a code at or above the number of
	 * constants is logged with its message before null is returned.
	 */
	public SLEnums.ACTION_ERROR getErrorCode()
	{
		if ( error_code == -1 )
		{
			return null;
		}
		if ( error_code >= SLEnums.ACTION_ERROR.values().length )
		{
			// We got an error code that's not in the
			// list of known error codes.
			log( "Error code unknown: " + error_code + " for " + error_message );
			return null;
		}
		return SLEnums.ACTION_ERROR.values()[( int ) error_code];
	}

	public void addNewData( @SuppressWarnings( "unused" ) ECAPIStateBase newData )
	{
	}

	public boolean canParseError()
	{
		return false;
	}

	public void onAddedToCache()
	{
	}
}
