// Stand-in for wei.mark.standout.ui.Window, which no registry serves: the frame a StandOutWindow puts on screen
// through the WindowManager. It holds the view createAndAttachView builds, sends clicks to the window's default
// OnClickListener and, with FLAG_BODY_MOVE_ENABLE, moves with a drag.
package wei.mark.standout.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

public class Window extends FrameLayout {

    private final boolean mMovable;
    private final int mSlop;
    private float mDownX, mDownY;
    private int mStartX, mStartY;
    private boolean mDragging;

    public Window(StandOutWindow context, int id) {
        super(context);
        mMovable = (context.getFlags(id) & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0;
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnClickListener(context.getDefaultOnClickListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mMovable) return super.onTouchEvent(event);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartX = params.x;
                mStartY = params.y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - mDownX);
                int dy = (int) (event.getRawY() - mDownY);
                if (!mDragging && Math.hypot(dx, dy) > mSlop) mDragging = true;
                if (mDragging) {
                    params.x = mStartX + dx;
                    params.y = mStartY + dy;
                    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this, params);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A touch that did not move is a click.
                if (!mDragging) performClick();
                break;
        }
        return true;
    }
}
