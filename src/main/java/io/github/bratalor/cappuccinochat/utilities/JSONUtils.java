/*
 * Converts org.json values into plain Java collections recursively: arrays become ArrayLists,
 * objects become HashMaps, JSONObject.NULL becomes null, and all other values pass through
 * unchanged. The two public methods and convert call one another once for each nested level.
 */
package io.github.bratalor.cappuccinochat.utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns Graph API JSON into lists and maps that can be stored in a Firestore document. Nested
 * objects and arrays are converted too.
 */
public class JSONUtils {

    public static List<Object> toMap(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(convert(array.get(i)));
        }
        return list;
    }

    public static Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, convert(object.get(key)));
        }
        return map;
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return toMap((JSONArray) value);
        }
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        // Example: {"a":[1,{"b":null}]} becomes a map whose "a" holds a list of 1 and a map with
        // "b" mapped to null. HashMap keeps no key order.
        return value == JSONObject.NULL ? null : value;
    }
}
