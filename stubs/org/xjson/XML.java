// Stand-in for org.xjson.XML, which no registry serves: converts XML to org.xjson objects and back. An element
// holding only text becomes that text (kept as text, numbers too), an element with attributes or children
// becomes an object whose keys are their names, repeated names become an array, and text beside children is
// kept under "content". Writing does the reverse, an array becoming repeated elements.
package org.xjson;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XML {

    private static final String CONTENT = "content";

    public static JSONObject toJSONObject(String string) throws JSONException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(string));
            JSONObject root = new JSONObject();
            if (parser.nextTag() == XmlPullParser.START_TAG) add(root, parser.getName(), element(parser));
            return root;
        } catch (XmlPullParserException | IOException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /** Reads the element the parser stands on, up to its end tag. */
    private static Object element(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            add(object, parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                add(object, parser.getName(), element(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (object.length() == 0) return text.toString();
        // Whitespace between child elements is layout, not content.
        if (text.toString().trim().length() > 0) add(object, CONTENT, text.toString());
        return object;
    }

    private static void add(JSONObject object, String name, Object value) throws JSONException {
        Object old = object.opt(name);
        if (old == null) {
            object.put(name, value);
        } else if (old instanceof JSONArray) {
            ((JSONArray) old).put(value);
        } else {
            JSONArray array = new JSONArray();
            array.put(old);
            array.put(value);
            object.put(name, array);
        }
    }

    public static String toString(Object object) throws JSONException {
        StringBuilder sb = new StringBuilder();
        write(sb, null, object);
        return sb.toString();
    }

    private static void write(StringBuilder sb, String tag, Object value) throws JSONException {
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray array = (org.json.JSONArray) value;
            for (int i = 0; i < array.length(); i++) write(sb, tag, array.get(i));
            return;
        }
        if (tag != null) sb.append('<').append(tag).append('>');
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject object = (org.json.JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (CONTENT.equals(key)) {
                    escape(sb, object.get(key).toString());
                } else {
                    write(sb, key, object.get(key));
                }
            }
        } else if (value != null && value != org.json.JSONObject.NULL) {
            escape(sb, value.toString());
        }
        if (tag != null) sb.append("</").append(tag).append('>');
    }

    private static void escape(StringBuilder sb, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\r': sb.append("&#13;"); break; // a raw CR would be read back as a line end
                default: sb.append(c);
            }
        }
    }
}
