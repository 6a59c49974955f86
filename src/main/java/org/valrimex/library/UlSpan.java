package org.valrimex.library;

import android.text.style.ParagraphStyle;

/**
 * The extent of a bullet list (an HTML &lt;ul&gt;); its items carry LiSpans, which draw the bullets.
 */
public class UlSpan implements ParagraphStyle {
}
