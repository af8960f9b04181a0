/*
 * Adds to the contact detail response a ribbon of integers read from the "ribbon" array.
 */
package com.torretia.breeze2.ecapi;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ECAPIRespSearchDir extends ECAPIRespContactDetail
{
	public Vector<Integer> ribbon = new Vector<Integer>( 27 );

	@Override
	public void parse( JSONObject jsonRoot )
	{
		super.parse( jsonRoot );
		// The list is cleared first so that parsing again replaces the old entries instead of
		// appending to them.
		ribbon.clear();

		JSONArray arr = getArr( jsonRoot, "ribbon" );

		for ( int i = 0; i < arr.length(); ++i )
		{
			try
			{
				ribbon.add( arr.getInt( i ) );
			}
			catch ( Exception e )
			{
				// A non-integer element is logged and skipped, and the loop goes on with the
				// remaining elements.
				loge( "int", getClass().getSimpleName(), jsonRoot, e );
			}
		}
	}
}
