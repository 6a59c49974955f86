// Stand-in for org.xjson.JSONArray, which no registry serves: Android's org.json.JSONArray whose object getter
// hands back org.xjson objects.
package org.xjson;

import org.json.JSONException;

public class JSONArray extends org.json.JSONArray {

    @Override
    public JSONObject getJSONObject(int index) throws JSONException {
        Object value = get(index);
        if (value instanceof JSONObject) return (JSONObject) value;
        throw new JSONException("Value at " + index + " is not an object");
    }
}
