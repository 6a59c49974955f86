// Stand-in for android.support.wearable.view.CardScrollView, which no registry serves: a plain FrameLayout
// that places its card (its child) with the gravity the caller sets.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardScrollView extends FrameLayout {

    public CardScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCardGravity(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            ((FrameLayout.LayoutParams) getChildAt(i).getLayoutParams()).gravity = gravity;
        }
        requestLayout();
    }
}
