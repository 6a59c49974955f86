/*
 * Tests HtmlTools in both directions. Checklist text is escaped into HTML and read back line by
 * line, previews are cut from HTML, and lists, links and bold text go through spans, to HTML and
 * back.
 */
package org.valrimex.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlToolsTest {

   @Test
   public void checklistTextSurvivesHtml() {
      // built as a checklist stores itself, read back as it splits its lines
      String items = "buy milk\n[X] call  Anna\n a < b & \"c\"\n";
      // Builds the stored layout: the escaped lines, then the marker, then a note after it, joined
      // by <br> lines.
      String html = HtmlTools.stringToHTMLString(items) + "<br>\n[!CheckList!]<br>\n<br>\nnote";
      int id = html.indexOf("[!CheckList!]");
      String[] lines = HtmlTools.fromHtmlToString(html.substring(0, id)).split("\n");
      ArrayList<String> found = new ArrayList<String>();
      for (String line : lines) {
         // Non-breaking spaces may come back from converting runs of spaces, such as the double
         // space in the second line. They become plain spaces before trimming, and blank lines are
         // dropped.
         line = line.replace('\u00A0', ' ').trim();
         if (line.length() > 0)
            found.add(line);
      }
      assertArrayEquals(new String[] {"buy milk", "[X] call  Anna", "a < b & \"c\""}, found.toArray());
      assertEquals("note", HtmlTools.fromHtmlToString(html.substring(id + "[!CheckList!]".length())).trim());
      // A null source gives an empty preview, not null.
      assertEquals("", HtmlTools.getPreviewString(null, true, 10));
      // The entity is decoded before the text is cut to 5 characters, so "&lt;" counts as one
      // character.
      assertEquals("a < b", HtmlTools.getPreviewString("a &lt; b<br>c", true, 5));
   }

   @Test
   public void listsAndLinksBetweenHtmlAndSpans() {
      Spannable text = HtmlTools.fromHtml("<ul><li>milk</li><li>eggs <a href=\"http://x.org\">here</a></li></ul><b>Shop</b> done");
      // Each list item ends with a newline: "milk" is 0–4, "eggs here" is 5–14, and "Shop" starts
      // at 15, which gives the ranges below.
      assertEquals("milk\neggs here\nShop done", text.toString());
      assertSpans(text, UlSpan.class, 0, 15);
      assertSpans(text, LiSpan.class, 0, 4, 5, 14);

      // back to HTML and again to spans: text, lists, style and link stay
      Spannable again = HtmlTools.fromHtml(HtmlTools.toHtml(text));
      assertEquals(text.toString(), again.toString());
      assertSpans(again, UlSpan.class, 0, 15);
      assertSpans(again, LiSpan.class, 0, 4, 5, 14);
      // The bold span covers "Shop", 15–19.
      assertSpans(again, StyleSpan.class, 15, 19);
      assertEquals(Typeface.BOLD, again.getSpans(0, again.length(), StyleSpan.class)[0].getStyle());

      // Replaces the link span with a CustomURLSpan. There is still exactly one, starting at
      // "here", offset 10.
      HtmlTools.clickify(again, null);
      URLSpan[] links = again.getSpans(0, again.length(), URLSpan.class);
      assertEquals(1, links.length);
      assertTrue(links[0] instanceof CustomURLSpan);
      assertEquals("http://x.org", links[0].getURL());
      assertEquals(10, again.getSpanStart(links[0]));
   }

   /**
    * Flattens each span's start and end in the order getSpans returns them and compares them with
    * the expected pairs in that order.
    */
   private static void assertSpans(Spanned text, Class<?> kind, int... ranges) {
      Object[] spans = text.getSpans(0, text.length(), kind);
      int[] found = new int[spans.length * 2];
      for (int i = 0; i < spans.length; i++) {
         found[2 * i] = text.getSpanStart(spans[i]);
         found[2 * i + 1] = text.getSpanEnd(spans[i]);
      }
      assertArrayEquals(ranges, found);
   }
}
