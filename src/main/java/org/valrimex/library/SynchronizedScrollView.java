/*
 * Lets each fading edge of the ScrollView be turned off on its own: the strength overrides report
 * 0 for a disabled edge, while vertical fading stays enabled as long as either edge wants it.
 */
package org.valrimex.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView whose top and bottom fading edges can be switched on and off one by one.
 */
public class SynchronizedScrollView extends ScrollView {

    private boolean fadeTop = true;
    private boolean fadeBottom = true;

    public SynchronizedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFadingEdge(boolean top, boolean bottom) {
        fadeTop = top;
        fadeBottom = bottom;
        setVerticalFadingEdgeEnabled(top || bottom);
        // Redraws so that the changed edges show at once.
        invalidate();
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return fadeTop ? super.getTopFadingEdgeStrength() : 0;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return fadeBottom ? super.getBottomFadingEdgeStrength() : 0;
    }
}
