// Stand-in for org.xjson.JSONObject, which no registry serves: Android's org.json.JSONObject with the text
// getter with a default, and getters that hand back org.xjson objects.
package org.xjson;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {

    /** The value as text (numbers too), or fallback when the key is missing. */
    public String getString(String name, String fallback) {
        return optString(name, fallback);
    }

    @Override
    public JSONObject getJSONObject(String name) throws JSONException {
        Object value = get(name);
        if (value instanceof JSONObject) return (JSONObject) value;
        throw new JSONException("Value at " + name + " is not an object");
    }

    @Override
    public JSONArray getJSONArray(String name) throws JSONException {
        Object value = get(name);
        if (value instanceof JSONArray) return (JSONArray) value;
        throw new JSONException("Value at " + name + " is not an array");
    }
}
