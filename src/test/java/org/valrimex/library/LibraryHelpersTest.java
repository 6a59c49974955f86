package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {

   @Test
   public void serializerRoundTripsAndRejectsGarbage() {
      HashMap<String, Integer> map = new HashMap<String, Integer>();
      map.put("a", 1);
      // an equal object built the same way serializes alike (EditorClass compares recurrences so)
      HashMap<String, Integer> same = new HashMap<String, Integer>();
      same.put("a", 1);
      String text = Serializer.getString(map);
      assertEquals(text, Serializer.getString(same));
      assertTrue(text.matches("[A-Za-z0-9+/=]+"));
      Object back = Serializer.setString(text);
      assertNotSame(map, back);
      assertEquals(map, back);

      assertNull(Serializer.getString(null));
      assertNull(Serializer.setString(null));
      assertNull(Serializer.setString("not base64 at all!"));
      assertNull(Serializer.setString("AAAA"));
   }

   @Test
   public void evalComputesFilterDates() {
      // what Tools.formatCustomFilter leaves of "(%today%-%is_task%*86400000)/2 + -1" for a task
      assertEquals((1700000000000.0 - 86400000) / 2 - 1, EvalClass.eval("(1700000000000-1*86400000)/2 + -1"), 0);
      assertEquals(-6, EvalClass.eval("-(2+4)"), 0);
      for (String bad : new String[] {"%today%+1", "2*(3", "1 2", ""}) {
         try {
            EvalClass.eval(bad);
            fail(bad);
         } catch (IllegalArgumentException expected) {
         }
      }
   }

   @Test
   public void defaultPreferencesAreTheFileTheBackupNames() {
      Context context = RuntimeEnvironment.getApplication();
      PreferenceWrapper.getDefaultSharedPreferences(context).edit().putString("_language", "de").commit();
      File file = new File(PreferenceWrapper.getSharedPreferencesFileName(context, "org.valrimex.inote_preferences"));
      assertTrue(StringClass.fileToString(file.getPath()).contains("_language"));
   }
}
