package org.valrimex.library;

import android.text.style.URLSpan;

/**
 * A URL span with the range it covered, kept while the text is linkified again.
 */
class SpanHolder {

    URLSpan span;

    int start;

    int end;

}
