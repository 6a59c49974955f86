package org.valrimex.library;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ParagraphStyle;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Conversions between the HTML of the notes, spans and plain text. A line break is stored as
 * &lt;br&gt;, a bullet list as &lt;ul&gt;&lt;li&gt; (UlSpan/LiSpan), so text and HTML round-trip.
 */
public class HtmlTools {

    // <ul> and <li> are renamed before parsing, so that they reach ListTagHandler instead of
    // the platform's own list handling.
    private static final String UL = "x-ul";
    private static final String LI = "x-li";

    public static Spannable fromHtml(String html) {
        if (html == null)
            html = "";
        // An unknown tag that opens the document would become its root and be closed only at its
        // end, so a known element goes first
        html = "<span></span>" + html.replaceAll("(?i)<(/?)(ul|li)\\b", "<$1x-$2");
        ListTagHandler lists = new ListTagHandler();
        Spannable text = (Spannable) HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, null, lists);
        // Set only now: the converter turns the paragraph spans it finds into whole-paragraph
        // spans, which an item (ending before its line break) is not
        for (int[] range : lists.ranges) {
            if (range[0] == 0)
                text.setSpan(new UlSpan(), range[1], range[2], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            else
                text.setSpan(new LiSpan(), range[1], range[2], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return text;
    }

    /**
     * The editor's own text needs nothing more than fromHtml: it linkifies and clickifies itself.
     */
    public static Spannable fromHtml(String html, TextView view) {
        return fromHtml(html);
    }

    public static String fromHtmlToString(String html) {
        return fromHtml(html).toString();
    }

    /**
     * Escapes plain text for HTML: line breaks become &lt;br&gt; and spaces that HTML would
     * collapse (at a line start or after another space) become &amp;nbsp;.
     */
    public static String stringToHTMLString(String string) {
        StringBuilder sb = new StringBuilder(string.length() + 16);
        char last = '\n';
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case ' ':
                    sb.append(last == ' ' || last == '\n' ? "&nbsp;" : " ");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\n':
                    sb.append("<br>\n");
                    break;
                default:
                    sb.append(c);
            }
            last = c;
        }
        return sb.toString();
    }

    public static String getPreviewString(String text, boolean isHtml, int max) {
        if (text == null)
            return "";
        if (isHtml)
            text = fromHtmlToString(text);
        return text.length() > max ? text.substring(0, max) : text;
    }

    public static String toHtml(Spanned text) {
        StringBuilder out = new StringBuilder();
        int len = text.length();
        int i = 0;
        while (true) {
            boolean itemClosed = appendTags(out, text, i, LiSpan.class, false, "</li>");
            appendTags(out, text, i, UlSpan.class, false, "</ul>");
            appendTags(out, text, i, UlSpan.class, true, "<ul>");
            appendTags(out, text, i, LiSpan.class, true, "<li>");
            if (i >= len)
                break;
            if (text.charAt(i) == '\n') {
                // The line break that ends an item is implied by its </li>
                out.append(itemClosed ? "\n" : "<br>\n");
                i++;
                continue;
            }
            int next = Math.min(text.nextSpanTransition(i, len, UlSpan.class), text.nextSpanTransition(i, len, LiSpan.class));
            int lineEnd = TextUtils.indexOf(text, '\n', i, next);
            if (lineEnd >= 0)
                next = lineEnd;
            appendInline(out, text, i, next);
            i = next;
        }
        return out.toString();
    }

    /**
     * Replaces the plain URL spans with CustomURLSpans, which the editor's link menu acts on.
     */
    public static void clickify(Spannable text, TextView view) {
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span instanceof CustomURLSpan)
                continue;
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new CustomURLSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Appends tag once for each non-empty span of kind that starts (or ends) at pos.
     */
    private static boolean appendTags(StringBuilder out, Spanned text, int pos, Class<?> kind, boolean starts, String tag) {
        boolean found = false;
        for (Object span : text.getSpans(pos, pos, kind)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (start < end && (starts ? start : end) == pos) {
                out.append(tag);
                found = true;
            }
        }
        return found;
    }

    /**
     * Appends the HTML of a piece of one line with its character styles (bold, colour, links...),
     * taken from the platform's converter without the paragraph it wraps around it.
     */
    private static void appendInline(StringBuilder out, Spanned text, int start, int end) {
        SpannableStringBuilder piece = new SpannableStringBuilder(text, start, end);
        for (ParagraphStyle span : piece.getSpans(0, piece.length(), ParagraphStyle.class))
            piece.removeSpan(span);
        String html = HtmlCompat.toHtml(piece, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        // html is <p dir="...">...</p>\n
        out.append(html, html.indexOf('>') + 1, html.lastIndexOf("</p>"));
    }

    /**
     * Collects the ranges of the lists ({0, start, end}) and items ({1, start, end}).
     */
    private static class ListTagHandler implements Html.TagHandler {

        final ArrayList<int[]> ranges = new ArrayList<int[]>();
        private final ArrayDeque<Integer> lists = new ArrayDeque<Integer>();
        private final ArrayDeque<Integer> items = new ArrayDeque<Integer>();

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            boolean list = tag.equalsIgnoreCase(UL);
            if (!list && !tag.equalsIgnoreCase(LI))
                return;
            ArrayDeque<Integer> starts = list ? lists : items;
            int len = output.length();
            if (opening) {
                // A list and each of its items start on a line of their own
                if (len > 0 && output.charAt(len - 1) != '\n')
                    output.append('\n');
                starts.push(output.length());
            } else if (!starts.isEmpty()) {
                ranges.add(new int[] {list ? 0 : 1, starts.pop(), len});
                if (!list)
                    output.append('\n');
            }
        }
    }
}
