package org.valrimex.library;

import android.text.style.BulletSpan;

/**
 * One item of a bullet list (an HTML &lt;li&gt;): draws the bullet in front of its first line.
 */
public class LiSpan extends BulletSpan {
}
