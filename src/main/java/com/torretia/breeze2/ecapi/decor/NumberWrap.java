/*
 * Wraps a contact Number so it can round-trip through JSON. The copy constructor shares the
 * source's jsonBlob, toJSON returns that stored object, and fromJSONString turns a string back
 * into a NumberWrap through the inherited parse. Malformed JSON, or JSON that is not an object, is
 * logged in redacted form and yields null.
 */
package com.torretia.breeze2.ecapi.decor;

import android.util.Log;

import com.torretia.breeze2.ecapi.ECAPIRespContactBase;
import com.torretia.breeze2.service.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NumberWrap extends ECAPIRespContactBase.Number
{
	private NumberWrap() { }

	public NumberWrap(ECAPIRespContactBase.Number number)
	{
		this.type = number.type;
		this.number = number.number;
		this.display_number = number.display_number;
		this.jsonBlob = number.jsonBlob;
	}
	
	public JSONObject toJSON()
	{
		// Returns the stored JSONObject reference itself, so changes made to it are visible to
		// every holder.
		return jsonBlob;
	}

	public String toJSONString()
	{
		return toJSON().toString();
	}

	@Override
	public String toString() {
		// The number and display number are redacted, so this is suitable for logs.
		return super.toString() + ":" + type + ":" + Logger.redact(number) + ":" + Logger.redact(display_number) + "...";
	}

	public static NumberWrap fromJSONString(String jsonBlob)
	{
		// nextValue reads only the first JSON value in the string.
		JSONTokener tokener = new JSONTokener(jsonBlob);
		JSONObject json = null;
		NumberWrap result = null;
		try {
			Object o = tokener.nextValue();
			// An array or a bare value such as a number is logged, and null is returned.
			if (o instanceof JSONObject)
			{
				json = (JSONObject) o;
				result = new NumberWrap();
				result.parse(json);
			} else {
				Logger.get().log(Log.VERBOSE,
						NumberWrap.class.getName(),
						"JSON is not a JSONObject: " + Logger.redact(jsonBlob, true, true));
			}
		} catch (JSONException exception) {
			Logger.get().log(Log.VERBOSE,
					NumberWrap.class.getName(),
					"Cannot parse JSON: " + Logger.redact(jsonBlob, true, true));
		}
		return result;
	}
}
