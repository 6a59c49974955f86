/*
 * Rebuilds the links of a Spannable. addLinks drops every URLSpan it holds, collects candidate
 * LinkSpecs for each kind selected in the mask, sorts them and discards overlaps in pruneOverlaps,
 * then sets a CustomURLSpan for each one left. gatherLinks covers the regex-based kinds and
 * prefixes a scheme through withScheme, while gatherMapLinks finds street addresses through
 * WebView and turns them into geo: queries. The TextView variant runs this on the view's text and
 * installs a movement method so the links respond to taps.
 */
package org.valrimex.library;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds web addresses, e-mail addresses, phone numbers and street addresses in text and turns
 * them into CustomURLSpans.
 */
public class Linkify {

    /**
     * Bit flags combined with |, e.g. WEB_URLS | PHONE_NUMBERS = 5.
     */
    public static final int WEB_URLS = 1;
    public static final int EMAIL_ADDRESSES = 2;
    public static final int PHONE_NUMBERS = 4;
    public static final int MAP_ADDRESSES = 8;

    private static final int PHONE_NUMBER_MINIMUM_DIGITS = 5;

    /**
     * Replaces the URL spans of text by the links found for mask; true when any was found.
     * (The matchers here need nothing of the context.)
     */
    public static boolean addLinks(Spannable text, int mask, Context context) {
        // Existing CustomURLSpans are removed too, so a repeated call does not stack links, and
        // text that no longer matches loses its link.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class))
            text.removeSpan(span);

        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
        if ((mask & WEB_URLS) != 0)
            gatherLinks(links, text, Patterns.WEB_URL, new String[] {"http://", "https://", "rtsp://"});
        if ((mask & EMAIL_ADDRESSES) != 0)
            gatherLinks(links, text, Patterns.EMAIL_ADDRESS, new String[] {"mailto:"});
        if ((mask & PHONE_NUMBERS) != 0)
            gatherLinks(links, text, Patterns.PHONE, new String[] {"tel:"});
        if ((mask & MAP_ADDRESSES) != 0)
            gatherMapLinks(links, text.toString());

        pruneOverlaps(links);
        for (LinkSpec link : links)
            text.setSpan(new CustomURLSpan(link.url), link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return !links.isEmpty();
    }

    public static boolean addLinks(TextView view, int mask) {
        CharSequence text = view.getText();
        // Text without span support is copied into a SpannableString, which is set back on the
        // view only if links were found.
        Spannable spannable = text instanceof Spannable ? (Spannable) text : SpannableString.valueOf(text);
        if (!addLinks(spannable, mask, view.getContext()))
            return false;
        if (spannable != text)
            view.setText(spannable);
        // An editable field keeps its cursor handling and still follows links
        MovementMethod method = view.getMovementMethod();
        if (!(method instanceof LinkMovementMethod) && !(method instanceof MyMovementMethod) && view.getLinksClickable())
            view.setMovementMethod(view instanceof EditText ? MyMovementMethod.getInstance() : LinkMovementMethod.getInstance());
        return true;
    }

    private static void gatherLinks(ArrayList<LinkSpec> links, Spannable text, Pattern pattern, String[] schemes) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            String url = m.group(0);
            if (pattern == Patterns.PHONE) {
                url = Patterns.digitsAndPlusOnly(m);
                // Only the digits count: "+12-34" becomes "+1234", which has 4 digits and is
                // skipped.
                if (url.replace("+", "").length() < PHONE_NUMBER_MINIMUM_DIGITS)
                    continue;
            }
            LinkSpec spec = new LinkSpec();
            spec.url = withScheme(url, schemes);
            spec.start = start;
            spec.end = end;
            links.add(spec);
        }
    }

    /**
     * Gives url the first scheme unless it has one of them (written in lower case then).
     */
    private static String withScheme(String url, String[] schemes) {
        for (String scheme : schemes) {
            if (url.regionMatches(true, 0, scheme, 0, scheme.length()))
                return scheme + url.substring(scheme.length());
        }
        return schemes[0] + url;
    }

    private static void gatherMapLinks(ArrayList<LinkSpec> links, String string) {
        int base = 0;
        try {
            String address;
            // findAddress returns the text of the first address, not its position, so indexOf
            // locates it and the search goes on in the rest after it, with base as the offset of
            // that rest. For example, a match at 3..18 and then one at 2..12 in the remainder give
            // 3..18 and 20..30.
            while ((address = WebView.findAddress(string)) != null) {
                int start = string.indexOf(address);
                if (start < 0)
                    break;
                int end = start + address.length();
                LinkSpec spec = new LinkSpec();
                spec.start = base + start;
                spec.end = base + end;
                spec.url = "geo:0,0?q=" + URLEncoder.encode(address, "UTF-8");
                links.add(spec);
                string = string.substring(end);
                base += end;
            }
        } catch (UnsupportedEncodingException e) {
        } catch (UnsupportedOperationException e) {
            // no WebView on this device
        }
    }

    /**
     * Keeps the first and, of links starting together, the longest of overlapping links (an
     * e-mail address before the web link of its domain).
     */
    private static void pruneOverlaps(ArrayList<LinkSpec> links) {
        Collections.sort(links, new Comparator<LinkSpec>() {
            public int compare(LinkSpec a, LinkSpec b) {
                return a.start != b.start ? Integer.compare(a.start, b.start) : Integer.compare(b.end, a.end);
            }
        });
        // end starts at -1, so the first link is always kept. Of two links both starting at 0 and
        // ending at 11 and 7, the sort puts 11 first and the other is dropped.
        int end = -1;
        for (int i = 0; i < links.size(); i++) {
            LinkSpec link = links.get(i);
            if (link.start < end) {
                // i-- makes the loop look again at the index the next link moved into.
                links.remove(i--);
            } else {
                end = link.end;
            }
        }
    }
}
