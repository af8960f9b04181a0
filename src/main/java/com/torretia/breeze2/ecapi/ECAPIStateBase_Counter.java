/*
 * Extends base parsing with a counter read from "counter", which stays -1 when that key is
 * missing.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

abstract public class ECAPIStateBase_Counter extends ECAPIStateBase
{
	public long counter = -1;
	public void parse (JSONObject base)
	{
		super.parse(base);
		counter = getLong(base, "counter");
	}
}
