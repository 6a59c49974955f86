package org.valrimex.library;

import android.text.style.URLSpan;

/**
 * A link made by Linkify or HtmlTools.clickify; the editor's link menu acts on these only.
 */
public class CustomURLSpan extends URLSpan {

    public CustomURLSpan(String url) {
        super(url);
    }
}
