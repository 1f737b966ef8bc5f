/*
 * Converts between org.json values and the MRGSMap and MRGSList containers. Parsing turns the
 * string into a JSONObject or JSONArray, then toMap or toList walk it recursively through
 * fromJsonValue. That turns nested objects and arrays into MRGSMap and MRGSList, and
 * JSONObject.NULL into null. Serialising goes through toJsonCompatible, which rebuilds nested
 * containers as JSONObject and JSONArray before toString. The string-based public methods log
 * parse and build errors and return null.
 */
package games.my.mrgs.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRGSJson
{
	/**
	 * MRGSMap is checked before MRGSList. Any other value, whether a scalar or already a JSON
	 * type, is handed to put unchanged, and every map key becomes a string through toString.
	 */
	private static Object toJsonCompatible(final Object value) throws JSONException
	{
		Object result = null;

		if(value instanceof MRGSMap)
		{
			JSONObject oResult = new JSONObject();

			final MRGSMap map = (MRGSMap)value;
			for (final Object key : map.keySet()) {
				final Object oValue = toJsonCompatible(map.get(key));
				final String sKey = key.toString();
				oResult.put(sKey, oValue);
			}

			result = oResult;
		}
		else if(value instanceof MRGSList)
		{
			JSONArray oResult = new JSONArray();

			for(Object oItem: (MRGSList) value) oResult.put(toJsonCompatible(oItem));

			result = oResult;
		}
		else
		{
			result = value;
		}

		return result;
	}

	@Nullable
	public static MRGSList listWithString(final String str)
	{
		MRGSList list = null;

		try
		{
			list = parseList(str);
		}
		catch (IOException exc)
		{
			report("Error create list from json string", exc);
		}

		return list;
	}

	public static MRGSMap mapWithString(final String str)
	{
		MRGSMap dict = null;

		// Null or empty input returns null before any parsing, so nothing is logged for it.
		if(StringUtils.isEmpty(str)) return dict;

		try
		{
			dict = parseMap(str);
		}
		catch (IOException exc)
		{
			report("Error create map from json string", exc);
		}

		return dict;
	}


	public static String stringWithList(final MRGSList list)
	{
		String str = null;

		try
		{
			final Object json = toJsonCompatible(list);
			str = json.toString();
		}
		catch (JSONException exc)
		{
			report("Error create JSON string", exc);
		}

		return str;
	}


	public static String stringWithMap(final MRGSMap dict)
	{
		String str = null;

		try
		{
			final Object json = toJsonCompatible(dict);
			str = json.toString();
		}
		catch (JSONException exc)
		{
			report("Error create JSON string", exc);
		}

		return str;
	}


	@NonNull public static String optString(@NonNull final JSONObject json, @Nullable final String key)
	{
		return optString(json, key, "");
	}

	@NonNull public static String optString(@NonNull final JSONObject json, @Nullable final String key, @NonNull final String fallback)
	{
		// isNull is true both for a missing key and for a JSON null value. Either case gives the
		// fallback rather than a string made from the null.
		return json.isNull(key) ? fallback: json.optString(key, fallback);
	}


	private static MRGSList parseList(String json) throws IOException
	{
		MRGSList list = null;

		try
		{
			JSONArray src = new JSONArray(json);
			list = toList(src);
		}
		catch(JSONException exc)
		{
			Log.e("MRGService", exc.getMessage(), exc);
		}
		return list;
	}

	private static MRGSMap parseMap(String json) throws IOException
	{
		MRGSMap map = null;
		try
		{
			JSONObject src = new JSONObject(json);
			map = toMap(src);
		}
		catch(JSONException exc)
		{
			Log.e("MRGService", exc.getMessage(), exc);
		}
		return map;
	}

	private static Object fromJsonValue(final Object value) throws JSONException {
		// JSONObject.NULL is a single sentinel object, so an identity check is enough to map it to
		// a Java null.
		if (value == JSONObject.NULL) {
			return null;
		} else if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		return value;
	}


	public static MRGSMap getMap(JSONObject json, String name) throws JSONException {
		// getJSONObject throws when the name is missing or does not hold an object, so this fails
		// with an exception instead of returning null like the string parsers.
		return toMap(json.getJSONObject(name));
	}

	public static boolean isEmptyObject(JSONObject json)
	{
		// names() returns null for an object with no keys, and that is the emptiness test.
		return json.names() == null;
	}

	/**
	 * Converts a JSONObject into a HashMap; JSONObject.NULL values become null.
	 */
	public static Map<String, Object> toHashMap(final JSONObject json) throws JSONException
	{
		final Map<String,Object> result = new HashMap<>();
		final Iterator<String> keyIterator = json.keys();
		while (keyIterator.hasNext()) {
			final String key = keyIterator.next();
			result.put(key, fromJsonValue(json.get(key)));
		}

		return result;
	}

	/**
	 * Map keys become strings and map values are converted recursively. Elements of an Iterable
	 * are put into the JSONArray without conversion, and every other value is returned as it is.
	 */
	public static Object toJSON(Object object) throws JSONException {
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			Map<?,?> map = (Map<?,?>) object;
			for (Object key : map.keySet()) {
				json.put(key.toString(), toJSON(map.get(key)));
			}
			return json;
		} else if (object instanceof Iterable) {
			JSONArray json = new JSONArray();
			for (Object value : ((Iterable<?>) object)) {
				json.put(value);
			}
			return json;
		} else {
			return object;
		}
	}

	public static MRGSList toList(JSONArray array) throws JSONException
	{
		MRGSList list = new MRGSList();

		for(int idx = 0, size = array.length(); idx < size; ++idx)
		{
			list.add(fromJsonValue(array.get(idx)));
		}

		return list;
	}

	public static MRGSMap toMap(JSONObject object) throws JSONException {
		MRGSMap map = new MRGSMap();

		Iterator<String> keys = object.keys();
		while(keys.hasNext())
		{
			String key = keys.next();
			Object value = object.get(key);

			map.put(key, fromJsonValue(value));
		}

		return map;
	}

	private static void report(final String msg, final Throwable exc)
	{
		// The short message goes to MRGSLog, and the exception with its stack trace goes to the
		// Android log.
		MRGSLog.error(msg);
		Log.e("MRGService", exc.getMessage(), exc);
	}

}
