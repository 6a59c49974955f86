/*
 * Checks that the WHERE clause and arguments built by SearchPhraseParser.parseStr pick the
 * expected rows from a small SQLite table. The helper builds a fresh table of three items, runs
 * the query with the parser's output, and joins the matching titles into one comma-separated
 * string that each assertion compares.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchPhraseParserTest {
   /**
    * Each call builds its own in-memory database, so no assertion sees rows or state from another.
    */
   private static String titlesMatching(String search, boolean desc) {
      SQLiteDatabase db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE items (title TEXT, description TEXT, tags TEXT)");
      db.execSQL("INSERT INTO items VALUES ('buy milk', 'at the shop', 'home')");
      db.execSQL("INSERT INTO items VALUES ('call Anna', 'about milk', 'work')");
      db.execSQL("INSERT INTO items VALUES ('pay rent', '', 'home')");
      ArrayList<String> args = new ArrayList<String>();
      // parseStr fills args with the values for the clause's placeholders, and they are bound in
      // that same order below.
      String where = SearchPhraseParser.parseStr(search, desc, args);
      // Ordering by title keeps the joined string stable, e.g. "buy milk,call Anna".
      Cursor c = db.query("items", new String[] {"title"}, where, args.toArray(new String[0]), null, null, "title");
      StringBuilder titles = new StringBuilder();
      while (c.moveToNext())
         titles.append(titles.length() > 0 ? "," : "").append(c.getString(0));
      c.close();
      db.close();
      return titles.toString();
   }

   @Test
   public void searchPhraseFiltersItems() {
      assertEquals("buy milk", titlesMatching("milk", false));
      // With the flag set, "call Anna" also matches because "milk" occurs only in its description.
      assertEquals("buy milk,call Anna", titlesMatching("milk", true));
      assertEquals("buy milk,call Anna,pay rent", titlesMatching("milk or @home", true));
      assertEquals("pay rent", titlesMatching("@home not milk", false));
      // Only "call Anna" holds the quoted phrase, in another letter case, and it is also the only
      // row with milk in its description.
      assertEquals("call Anna", titlesMatching("\"call anna\" %milk", false));
      // an empty phrase matches everything
      assertEquals("buy milk", titlesMatching("milk \"\"", false));
   }
}
