/*
 * Rich-text edit field that toggles bold, italic, underline, colour and bullet spans over the
 * current selection, loads and saves content as HTML or plain text, and can turn URLs into
 * clickable links. When the cursor sits inside a CustomURLSpan, the context menu offers link
 * actions, and the menu handler acts on the span list captured when that menu was built. Text
 * longer than maxTextSize is split on load into a shown part and a hidden suffix, and
 * getTextInternal rejoins them so getHtml and getPlain return the full content.
 */
package org.valrimex.library;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Browser;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

public class SmartEditText extends AppCompatEditText {

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Receives every selection change, forwarded from onSelectionChanged with this view and the
     * raw start and end, which may be in either order.
     */
    public interface SelectionListener {
        void onChange(View view, int start, int end);
    }

    private SelectionListener selectionListener = null;

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (selectionListener != null) {
            selectionListener.onChange(this, selStart, selEnd);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception thrown while the base class draws is caught and dropped, so it does not
        // propagate out of the draw pass.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
        }
    }

    /**
     * Codes passed to setTextAttribute to pick which span type to toggle.
     */
    private static int ATTRIBUTE_BOLD = 0;
    private static int ATTRIBUTE_ITALIC = 1;
    private static int ATTRIBUTE_UNDERLINE = 2;

    /**
     * When true, setHtml and setPlain add links and install MyMovementMethod so the links respond
     * to taps.
     */
    private boolean linkify;

    public SmartEditText(Context context) {
        super(context);
        // Field initializers run after super returns, so contextMenuListener is already built when
        // it is registered here; the same holds in all three constructors.
        setOnCreateContextMenuListener(contextMenuListener);
    }

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCreateContextMenuListener(contextMenuListener);
    }

    public SmartEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnCreateContextMenuListener(contextMenuListener);
    }

    /**
     * Link spans found at the selection start when the context menu was last built; the menu item
     * handler reads element 0, so it relies on this having been filled first.
     */
    private CustomURLSpan[] cursorURLSpanList = null;

    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // A zero-length range at the selection start finds only spans covering the cursor
            // position.
            cursorURLSpanList = getText().getSpans(getSelectionStart(), getSelectionStart(), CustomURLSpan.class);

            // Link items are added only when the cursor lies in a link; their ids 0 to 4 match the
            // switch cases in mMenuItemClickListener.
            if (cursorURLSpanList != null && cursorURLSpanList.length > 0) {
                menu.add(Menu.NONE, 0, Menu.NONE, getContext().getResources().getString(R.string.open_link)).setOnMenuItemClickListener(mMenuItemClickListener);
                menu.add(Menu.NONE, 1, Menu.NONE, getContext().getResources().getString(R.string.edit_link)).setOnMenuItemClickListener(mMenuItemClickListener);
                menu.add(Menu.NONE, 2, Menu.NONE, getContext().getResources().getString(R.string.copy_link)).setOnMenuItemClickListener(mMenuItemClickListener);
                menu.add(Menu.NONE, 3, Menu.NONE, getContext().getResources().getString(R.string.remove_link)).setOnMenuItemClickListener(mMenuItemClickListener);
                menu.add(Menu.NONE, 4, Menu.NONE, getContext().getResources().getString(R.string.clear_link)).setOnMenuItemClickListener(mMenuItemClickListener);
            }
        }
    };

    private MenuItem.OnMenuItemClickListener mMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 0:
                    // Opens the URL with a view intent tagged with this app's package name; if no
                    // activity can handle it, the failure is only logged.
                    Uri uri = Uri.parse(cursorURLSpanList[0].getURL());
                    Context context = getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("URLSpan", "Actvity was not found for intent, " + intent.toString());
                    }
                    return true;
                case 1:
                    return true;
                case 2:
                    // Copies the link URL as plain text to the system clipboard.
                    @SuppressWarnings("unused")
                    String url = cursorURLSpanList[0].getURL();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", cursorURLSpanList[0].getURL());
                    clipboard.setPrimaryClip(clip);
                    return true;
                case 3:
                    Editable text = getText();
                    // Deletes the link's characters, which takes the span away with them.
                    int start = text.getSpanStart(cursorURLSpanList[0]);
                    int end = text.getSpanEnd(cursorURLSpanList[0]);
                    text.delete(start, end);
                    return true;
                case 4:
                    text = getText();
                    start = text.getSpanStart(cursorURLSpanList[0]);
                    // Inserting and then deleting a space at the span start leaves the characters
                    // unchanged but registers an edit there; the span is then removed, so the text
                    // stays and only the link goes.
                    text.insert(start, " ");
                    text.delete(start, start + 1);
                    text.removeSpan(cursorURLSpanList[0]);
                    return true;
            }
            return false;
        }
    };

    /**
     * Toggles one style over the selection: if any matching span overlaps it, every such span is
     * removed whole, even parts outside the selection; otherwise a new span is set exactly on the
     * selection. Example: selecting characters 2 to 5 inside a bold span covering 0 to 8 removes
     * all bold from 0 to 8.
     */
    private void setTextAttribute(int attribute) {
        Spannable wordToSpan = getText();

        // Get the selection boundary indices
        int start = getSelectionStart();
        int end = getSelectionEnd();

        // No point continuing if there is no text selected
        if (start == end)
            return;

        // Swap the values if start and end are mixed up
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        // type starts as NORMAL, but one of the two checks below always replaces it, since only
        // bold or italic reach this branch.
        if (attribute == ATTRIBUTE_BOLD || attribute == ATTRIBUTE_ITALIC) {
            int type = Typeface.NORMAL;
            if (attribute == ATTRIBUTE_BOLD)
                type = Typeface.BOLD;
            if (attribute == ATTRIBUTE_ITALIC)
                type = Typeface.ITALIC;
            StyleSpan styleSpans[] = wordToSpan.getSpans(start, end,
                    StyleSpan.class);
            boolean found = false;
            for (int i = 0; i < styleSpans.length; i++) {
                // Only spans with the same style count, so toggling italic leaves bold spans
                // alone.
                if (styleSpans[i].getStyle() == type) {
                    wordToSpan.removeSpan(styleSpans[i]);
                    found = true;
                }
            }
            if (!found)
                wordToSpan.setSpan(new StyleSpan(type), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (attribute == ATTRIBUTE_UNDERLINE) {
            UnderlineSpan underlineSpans[] = wordToSpan.getSpans(start, end,
                    UnderlineSpan.class);
            boolean found = false;
            for (int i = 0; i < underlineSpans.length; i++) {
                // Underline spans carry no style value, so every overlapping one is removed.
                wordToSpan.removeSpan(underlineSpans[i]);
                found = true;
            }
            if (!found) {
                wordToSpan.setSpan(new UnderlineSpan(), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public void setLinkify(boolean linkify) {
        this.linkify = linkify;
    }

    public boolean getLinkify() {
        return this.linkify;
    }

    public void setBold() {
        setTextAttribute(ATTRIBUTE_BOLD);
    }

    public void setItalic() {
        setTextAttribute(ATTRIBUTE_ITALIC);
    }

    public void setUnderline() {
        setTextAttribute(ATTRIBUTE_UNDERLINE);
    }

    /**
     * Returns the colour of the first ForegroundColorSpan overlapping the selection, or the given
     * default when nothing is selected or no colour span overlaps; with several spans, whichever
     * getSpans lists first wins.
     */
    public int getColor(int color) {
        Spannable wordToSpan = getText();

        // Get the selection boundary indices
        int start = getSelectionStart();
        int end = getSelectionEnd();

        // No point continuing if there is no text selected
        if (start == end)
            return color;

        // Swap the values if start and end are mixed up
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        ForegroundColorSpan Spans[] = wordToSpan.getSpans(start, end,
                ForegroundColorSpan.class);

        if (Spans.length > 0) {
            return Spans[0].getForegroundColor();
        } else {
            return color;
        }
    }

    /**
     * Every overlapping colour span is removed whole before one new span is set on exactly the
     * selection, so colour outside the selection that shared a span with it is lost too.
     */
    public void setColor(int color) {
        Spannable wordToSpan = getText();

        // Get the selection boundary indices
        int start = getSelectionStart();
        int end = getSelectionEnd();

        // No point continuing if there is no text selected
        if (start == end)
            return;

        // Swap the values if start and end are mixed up
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        ForegroundColorSpan Spans[] = wordToSpan.getSpans(start, end,
                ForegroundColorSpan.class);

        for (int i = 0; i < Spans.length; i++) {
            wordToSpan.removeSpan(Spans[i]);
        }

        wordToSpan.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    /**
     * Shows a dialog with the HTML rendered in a WebView, followed by its escaped source in a pre
     * block, so the markup and its result can be compared.
     */
    public void debugHtml(String html) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        WebView wv = new WebView(getContext());
        html = html + "<br><pre>" + Html.escapeHtml(html) + "</pre>";
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        builder.setView(wv);
        builder.show();
    }

    /**
     * Parses HTML into spans and, when linkify is on, adds links while keeping any link spans the
     * HTML already had.
     */
    public void setHtml(String html) {
        Spannable text = HtmlTools.fromHtml(html, SmartEditText.this);
        if (linkify) {
            // Remember the existing URL spans so they can be restored after linkifying
            URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);
            ArrayList<SpanHolder> spans = new ArrayList<SpanHolder>();
            // Positions are recorded now because Linkify may remove or replace existing URL spans.
            for (int i = currentSpans.length - 1; i >= 0; i--) {
                SpanHolder holder = new SpanHolder();
                holder.span = currentSpans[i];
                holder.start = text.getSpanStart(holder.span);
                holder.end = text.getSpanEnd(holder.span);
                spans.add(holder);
            }
            try {
                Linkify.addLinks(text, 15, getContext());
            } catch (NoClassDefFoundError e) {
                LogClass.d(getClass(), "", e);
            }
            // Put back remembered spans whose range no longer holds any URL span
            for (int i = spans.size() - 1; i >= 0; i--) {
                SpanHolder holder = spans.get(i);
                // A remembered span is restored only where no URL span now overlaps its old range,
                // so links Linkify created over the same text take precedence.
                URLSpan[] check = text.getSpans(holder.start, holder.end, URLSpan.class);
                if (check.length == 0) {
                    text.setSpan(holder.span, holder.start, holder.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // clickify all urls
            HtmlTools.clickify(text, SmartEditText.this);
            setMovementMethod(MyMovementMethod.getInstance());
        }
        // Goes through setTextInternal so maxTextSize truncation applies.
        setTextInternal(text);
    }

    /**
     * Unlike setHtml, the text is set first and links are then added on the view itself.
     */
    public void setPlain(String text) {
        setTextInternal(text);
        if (linkify) {
            try {
                Linkify.addLinks(SmartEditText.this, 15);
            } catch (NoClassDefFoundError e) {
                LogClass.d(getClass(), "", e);
            }
            setMovementMethod(MyMovementMethod.getInstance());
        }
    }

    /**
     * Toggles a bulleted list, choosing by whether the selection start already lies in an LiSpan.
     * Adding sets one UlSpan and one LiSpan per newline-separated piece; for example, in "ab\ncd"
     * with 0 to 5 selected, the UlSpan covers 0 to 5 and the LiSpans cover 0 to 2 and 3 to 5.
     * Removing drops every UlSpan and LiSpan overlapping the selection.
     */
    public void setBullets() {
        Editable wordToSpan = getText();

        // Get the selection boundary indices
        int start = getSelectionStart();
        int end = getSelectionEnd();

        // Swap the values if start and end are mixed up
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        LiSpan[] liSpans = wordToSpan.getSpans(start, start, LiSpan.class);

        if (liSpans.length == 0) {
            // The UlSpan takes in the one character after the selection when text remains beyond
            // it.
            wordToSpan.setSpan(new UlSpan(), start, (end < wordToSpan.length() ? end + 1 : end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String parts[] = wordToSpan.toString().substring(start, end).split("\n");
            for (int i = 0; i < parts.length; i++) {
                int pos = start + parts[i].length();
                wordToSpan.setSpan(new LiSpan(), start, pos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // Moves past the newline that split consumed.
                start = pos + 1;
            }

        } else {
            UlSpan ulSpans[] = wordToSpan.getSpans(start, end, UlSpan.class);

            for (int i = 0; i < ulSpans.length; i++) {
                wordToSpan.removeSpan(ulSpans[i]);
            }
            LiSpan[] spans = wordToSpan.getSpans(start, end, LiSpan.class);
            for (int i = 0; i < spans.length; i++) {
                wordToSpan.removeSpan(spans[i]);
            }
        }

    }

    /**
     * Largest number of characters placed in the view; zero or less turns truncation off.
     */
    private int maxTextSize;
    /**
     * Characters cut off by setTextInternal, or null when the last text set was not truncated.
     */
    private CharSequence textSuffix;

    public void setTextInternal(CharSequence text) {
        textSuffix = null;
        // With maxTextSize 5, "abcdefgh" shows "abcde" and keeps "fgh" here.
        if (maxTextSize >0 && text != null && text.length() > maxTextSize) {
            textSuffix = text.subSequence(maxTextSize,text.length());
            text = text.subSequence(0,maxTextSize);
        }
        setText(text);
    }

    public boolean isTruncated() {
        return textSuffix != null;
    }

    /**
     * Returns the view's current, possibly edited, text with the hidden suffix appended; without a
     * suffix, the view's own text object is returned rather than a new builder.
     */
    public Spannable getTextInternal() {
        Spannable text = super.getText();
        if (textSuffix != null) {
            SpannableStringBuilder result = new SpannableStringBuilder();
            result.append(text);
            result.append(textSuffix);
            text = result;
        }
        return text;
    }

    public String getHtml() {
        return HtmlTools.toHtml(getTextInternal());
    }

    public String getPlain() {
        return getTextInternal().toString();
    }

    /**
     * Takes effect on the next setTextInternal call; text already shown is not cut again.
     */
    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }
}
