/*
 * Generic base for search responses whose items are ECAPIResponse objects that also implement
 * ECAPIIMSearchResult. parse reads the sequence, badge and paging counters, then fills results
 * with items of the class each subclass returns from getResultClass.
 */
package com.torretia.breeze2.ecapi;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ECAPIRespIMSearch<T extends ECAPIResponse & ECAPIIMSearchResult> extends ECAPIRespContactBase
{
	public long search_sequence = -1;
	public long badge_count;
	public boolean initialised;
	public long local_start;
	public long local_count;
	public ArrayList<T> results = new ArrayList<T>( 20 );

	@Override
	public void parse( JSONObject jsonRoot )
	{
		super.parse( jsonRoot );
		search_sequence = getLong( jsonRoot, "search_sequence" );
		badge_count = getLong( jsonRoot, "badge_count" );
		initialised = getBoolean( jsonRoot, "initialised" );
		local_start = getLong( jsonRoot, "local_start" );
		local_count = getLong( jsonRoot, "local_count" );
		populateList( "results", jsonRoot, results, getResultClass() );
	}

	/**
	 * Supplies the element class that populateList uses for each result; it is called from parse.
	 */
	protected abstract Class<T> getResultClass();

	@Override
	public int getDataSize()
	{
		// Reports the number of parsed results in place of the base class's default of zero.
		return results.size();
	}
}
