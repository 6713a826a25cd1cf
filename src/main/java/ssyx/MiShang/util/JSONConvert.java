/*
 * Parses JSON text into one HashMap per element of a top-level array, keeping the array's order
 * but not the key order.
 */
package ssyx.MiShang.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONConvert {
	
	private JSONConvert() {}
	
	/**
	 * A JSON array of objects to one map per object. Values keep the types JSONObject gives
	 * (Boolean, Integer, String); nested arrays and objects keep their JSON text through toString,
	 * and JSON null becomes null.
	 */
	public static ArrayList<Map<String, Object>> getList(String json)
	            throws JSONException {
		JSONArray array = new JSONArray(json);
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			// An element that isn't an object, or text that isn't an array, throws JSONException;
			// an empty array gives an empty list.
			JSONObject object = array.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = object.get(key);
				// JSONObject.NULL is a sentinel object, compared here by identity.
				map.put(key, value == JSONObject.NULL ? null : value);
			}
			list.add(map);
		}
		return list;
	}
}
