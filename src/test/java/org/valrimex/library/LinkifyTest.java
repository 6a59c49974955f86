/*
 * Checks that Linkify.addLinks turns a web address and an e-mail address in a TextView's text into
 * CustomURLSpan links, discarding a URLSpan the text already carried.
 */
package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkifyTest {

   @Test
   public void findsWebLinkAndEmail() {
      SpannableString text = new SpannableString("see www.example.com or mail anna@example.org");
      // A link over "see" (0 to 3) that the later count of exactly 2 spans shows addLinks removes.
      text.setSpan(new URLSpan("http://old.org"), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView view = new TextView(RuntimeEnvironment.getApplication());
      view.setText(text);

      // The result must be true when at least one link is found.
      assertTrue(Linkify.addLinks(view, 15));

      Spanned shown = (Spanned) view.getText();
      URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
      // Only the two new links remain: the old span is gone and the address's domain gets no span
      // of its own.
      assertEquals(2, links.length);
      assertTrue(links[0] instanceof CustomURLSpan && links[1] instanceof CustomURLSpan);
      assertEquals("http://www.example.com", links[0].getURL());
      assertEquals("www.example.com", shown.subSequence(shown.getSpanStart(links[0]), shown.getSpanEnd(links[0])).toString());
      // the address's domain is not a second web link
      assertEquals("mailto:anna@example.org", links[1].getURL());
      assertEquals(28, shown.getSpanStart(links[1]));
   }
}
