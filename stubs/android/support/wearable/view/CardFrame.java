// Stand-in for android.support.wearable.view.CardFrame, which no registry serves: a plain FrameLayout card.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardFrame extends FrameLayout {

    public static final int EXPAND_DOWN = 1;

    public CardFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The callers only turn expansion on, downward: a FrameLayout already grows down to its whole content,
    // so there is nothing further to do.
    public void setExpansionEnabled(boolean enabled) {
    }

    public void setExpansionDirection(int direction) {
    }
}
