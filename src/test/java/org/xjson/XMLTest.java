package org.xjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The folder export's round trip: written as ExportImportActivity.save builds it, read as load reads it.
@RunWith(RobolectricTestRunner.class)
public class XMLTest {
   private static JSONObject readList(JSONObject items) throws JSONException {
      JSONObject main = new JSONObject();
      main.put("list", items);
      return XML.toJSONObject(XML.toString(main)).getJSONObject("list");
   }

   @Test
   public void exportedItemsReadBack() throws Exception {
      String html = "<b>a & b</b>\r\n  \"quoted\" ";
      JSONObject first = new JSONObject();
      first.put("title", "007");
      first.put("note", html);
      first.put("time", 1700000000123L);
      first.put("tags", "");
      JSONObject second = new JSONObject();
      second.put("title", "second");
      JSONArray array = new JSONArray();
      array.put(first);
      array.put(second);
      JSONObject items = new JSONObject();
      items.put("item", array);

      // Repeated elements come back as an array; text stays text exactly, numbers read as text or as a number.
      JSONArray back = readList(items).getJSONArray("item");
      assertEquals(2, back.length());
      JSONObject one = back.getJSONObject(0);
      assertEquals("007", one.getString("title", ""));
      assertEquals(html, one.getString("note", ""));
      assertEquals("1700000000123", one.getString("time", ""));
      assertEquals(1700000000123L, one.getLong("time"));
      assertEquals("", one.getString("tags", null));
      assertEquals("second", back.getJSONObject(1).getString("title", ""));
      assertNull(back.getJSONObject(1).getString("task", null));

      // A single element comes back as an object, and asking for an array fails, as load's fallback expects.
      items.put("item", second);
      JSONObject single = readList(items);
      assertEquals("second", single.getJSONObject("item").getString("title", ""));
      try {
         single.getJSONArray("item");
         fail();
      } catch (JSONException expected) {
      }
   }
}
