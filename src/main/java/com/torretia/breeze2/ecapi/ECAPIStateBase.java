/*
 * Parses a JSON response object and gives subclasses lookup helpers that never propagate lookup
 * failures. parse records error_code and error_message when the object carries an error, and
 * otherwise marks the JSON as valid. The plain getters log a failed lookup with the JSON redacted,
 * then return a fallback: -1, 0f, false, "" or null. The NoDebug variants return the same fallback
 * silently, including when the key is absent. populateList creates one child object per array
 * element by reflection and calls its parse, so every element type needs an accessible no-argument
 * constructor.
 */
package com.torretia.breeze2.ecapi;

import com.torretia.breeze2.service.Logger;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class ECAPIStateBase
{
	//ActionError
	public long		error_code = -1;
	public String	error_message = null;
	/**
	 * True only when base is non-null and has no error_code; it stays false for null input and for
	 * error responses.
	 */
	public boolean	parsed_valid_json = false;

	public void parse (JSONObject base)
	{
		// A null base leaves all three fields at their defaults, so hasError() is false and
		// parsed_valid_json is also false.
		if (base != null && base.has("error_code"))
		{
			// A non-numeric error_code makes getLong return -1, so hasError() reports no error
			// even though parsed_valid_json stays false.
			error_code = getLong(base, "error_code");
			error_message = getStr(base, "error_message");
		}
		else if (base != null)
				 {
					 parsed_valid_json = true;
				 }
	}

	public boolean hasError()
	{
		// Any stored value other than the -1 sentinel counts as an error, including 0.
		return error_code != -1;
	}

	protected void loge (String sub, String json_item, JSONObject event_json, Exception cause)
	{
		Logger.get().log(this.getClass().getSimpleName(), "JSON failed " + sub + " can't find " + json_item + " in " + Logger.redact(event_json), cause);
	}

	protected void loge (String sub, String json_item, JSONArray event_arr, Exception cause)
	{
		Logger.get().log(this.getClass().getSimpleName(), "JSON failed " + sub + " can't find " + json_item + " in " + Logger.redact(event_arr), cause);
	}

	/**
	 * Returns false only when the field is missing or is not an array, and that case is logged; it
	 * returns true even if individual elements fail.
	 */
	protected <T extends ECAPIStateBase> boolean populateList(String field, JSONObject event_json, Collection<T> dest, Class<T> clazz)
	{
		JSONArray arr = getArr(event_json, field);
		if (arr == null)
			return false;

		return populateList(arr, dest, clazz);
	}

	/**
	 * Same as populateList, but a missing or non-array field returns false without logging.
	 */
	protected <T extends ECAPIStateBase> boolean populateListNoDebug(String field, JSONObject event_json, Collection<T> dest, Class<T> clazz)
	{
		JSONArray arr = getArrNoDebug(event_json, field);
		if ( arr == null )
			return false;

		return populateList(arr, dest, clazz);
	}

	private <T extends ECAPIStateBase> boolean populateList(JSONArray arr, Collection<T> dest, Class<T> clazz)
	{
		// A failing element is logged and skipped, and the remaining elements are still added. A
		// non-object element reaches parse as null; the base parse accepts null, so whether the
		// object is added depends on the subclass parse.
		for (int i = 0; i < arr.length(); i++)
		{
			try
			{
				T newObj = clazz.newInstance();
				newObj.parse(getArrInd(arr, i));
				dest.add(newObj);
			}
			catch (Exception ee)
			{
				loge("Populate:", clazz.getName(), arr, ee);
			}
		}
		return true;
	}

	/**
	 * An element that cannot be read as a long is logged and skipped.
	 */
	protected boolean populateListLongs(String field, JSONObject event_json, Collection<Long> dest)
	{
		JSONArray arr = getArr(event_json, field);
		if (arr == null)
			return false;

		for (int i = 0; i < arr.length(); i++)
		{
			try
			{
				dest.add(arr.getLong(i));
			}
			catch (Exception ee)
			{
				loge("PopulateListLongs:", "Long", arr, ee);
			}
		}
		return true;
	}

	protected JSONObject getObj(JSONObject json, String _name)
	{
		JSONObject ret;
		try
		{
			ret = json.getJSONObject(_name);
		}
		catch (Exception e)
		{
			loge("Object", _name, json, e);
			ret = null;
		}
		return ret;
	}

	JSONObject getObjNoDebug(JSONObject json, String _name)
	{
		JSONObject ret;
		try
		{
			// The has() check makes an absent key return null without an exception; a key holding
			// a non-object also returns null silently.
			if (!json.has(_name)) return null;
			ret = json.getJSONObject(_name);
		}
		catch (Exception e)
		{
			ret = null;
		}
		return ret;
	}

	JSONArray getArr(JSONObject json, String _name)
	{
		JSONArray ret;
		try
		{
			ret = json.getJSONArray(_name);
		}
		catch (Exception e)
		{
			loge("Array ", _name, json, e);
			ret = null;
		}
		return ret;
	}

	JSONArray getArrNoDebug(JSONObject json, String _name)
	{
		JSONArray ret;
		try
		{
			if (!json.has(_name)) return null;
			ret = json.getJSONArray(_name);
		}
		catch (Exception e)
		{
			ret = null;
		}
		return ret;
	}

	JSONObject getArrInd(JSONArray arr, int _ind)
	{
		JSONObject ret;
		try
		{
			ret = arr.getJSONObject(_ind);
		}
		catch (Exception e)
		{
			loge("Array", "[" + _ind + "]", arr, e);
			ret = null;
		}
		return ret;
	}

	/**
	 * The -1 fallback cannot be told apart from a real value of -1 in the JSON.
	 */
	protected long getLong(JSONObject json, String _name)
	{
		long ret;
		try
		{
			ret = json.getLong(_name);
		}
		catch (Exception e)
		{
			loge("long", _name, json, e);
			ret = -1;
		}
		return ret;
	}

	protected long getLongNoDebug(JSONObject json, String _name)
	{
		long ret;
		try
		{
			if (!json.has(_name)) return -1;
			ret = json.getLong(_name);
		}
		catch (Exception e)
		{
			ret = -1;
		}
		return ret;
	}

	/**
	 * Only JSONException is caught here, and the fallback is 0f.
	 */
	protected float getFloat(JSONObject json, String _name)
	{
		float ret;
		try
		{
			ret = (float)json.getDouble(_name);
		}
		catch (JSONException e)
		{
			loge("float", _name, json, e);
			ret = 0f;
		}
		return ret;
	}

	protected boolean getBoolean(JSONObject json, String _name)
	{
		boolean ret;
		try
		{
			ret = json.getBoolean(_name);
		}
		catch (Exception e)
		{
			loge("boolean", _name, json, e);
			ret = false;
		}
		return ret;
	}

	protected boolean getBooleanNoDebug(JSONObject json, String _name)
	{
		boolean ret;
		try
		{
			if (!json.has(_name)) return false;
			ret = json.getBoolean(_name);
		}
		catch (Exception e)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns "" when the lookup fails, so callers cannot separate a missing key from an empty
	 * string.
	 */
	protected String getStr(JSONObject json, String _name)
	{
		String ret;
		try
		{
			ret = json.getString(_name);
		}
		catch (Exception e)
		{
			loge("String", _name, json, e);
			ret = "";
		}
		return ret;
	}

	protected String getStrNoDebug(JSONObject json, String _name)
	{
		String ret;
		try
		{
			if (!json.has(_name)) return "";
			ret = json.getString(_name);
		}
		catch (Exception e)
		{
			ret = "";
		}
		return ret;
	}
}
