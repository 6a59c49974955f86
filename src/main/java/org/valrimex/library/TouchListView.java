package org.valrimex.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging their handle (the view R.id.grab). While a
 * row is dragged it follows the finger and the rows it passes move aside; on release the
 * DropListener gets the row's old position and the position it was dropped on. A tap on a
 * handle goes to the grabber click listener. Rows without a visible handle, and a list without
 * a DropListener, behave as a plain ListView.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private View.OnClickListener grabberOnClick;
    private int itemHeightNormal;
    private int itemHeightExpanded;
    private int dragndropBackgroundColor;

    private final int touchSlop;
    // The row whose handle is held, INVALID_POSITION when none
    private int srcPos = INVALID_POSITION;
    // The row the dragged one would be dropped on
    private int dragPos;
    private View grab;
    private int downY;
    private int dragY;
    // Distance from the top of the held row to the finger
    private int grabOffset;
    private int dragLeft;
    // The picture of the held row, set once the finger has moved: the drag is on
    private Bitmap dragBitmap;
    private int gap;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setGrabberOnClick(View.OnClickListener grabberOnClick) {
        this.grabberOnClick = grabberOnClick;
    }

    public void setItemHeightNormal(int itemHeightNormal) {
        this.itemHeightNormal = itemHeightNormal;
    }

    public void setItemHeightExpanded(int itemHeightExpanded) {
        this.itemHeightExpanded = itemHeightExpanded;
    }

    public void setDragndropBackgroundColor(int color) {
        this.dragndropBackgroundColor = color;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && dropListener != null && holdHandle((int) ev.getX(), (int) ev.getY()))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Holds the row when (x, y) is on its visible handle.
     */
    private boolean holdHandle(int x, int y) {
        int pos = pointToPosition(x, y);
        if (pos == INVALID_POSITION)
            return false;
        View row = getChildAt(pos - getFirstVisiblePosition());
        View handle = row.findViewById(R.id.grab);
        if (handle == null || handle.getVisibility() != VISIBLE)
            return false;
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(handle, rect);
        if (!rect.contains(x, y))
            return false;
        srcPos = dragPos = pos;
        grab = handle;
        downY = dragY = y;
        grabOffset = y - row.getTop();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (srcPos == INVALID_POSITION)
            return super.onTouchEvent(ev);
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragBitmap == null && Math.abs(y - downY) > touchSlop)
                    beginDrag();
                if (dragBitmap != null) {
                    dragY = y;
                    // Near the top or bottom edge the list scrolls along
                    int edge = getHeight() / 6;
                    if (y < edge)
                        scrollListBy(-touchSlop);
                    else if (y > getHeight() - edge)
                        scrollListBy(touchSlop);
                    dragPos = positionAt(y - grabOffset + dragBitmap.getHeight() / 2);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                int from = srcPos;
                int to = dragPos;
                boolean dragged = dragBitmap != null;
                View handle = grab;
                endDrag();
                if (!dragged) {
                    if (grabberOnClick != null)
                        grabberOnClick.onClick(handle);
                } else if (from != to) {
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    private void beginDrag() {
        View row = getChildAt(srcPos - getFirstVisiblePosition());
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dragBitmap);
        canvas.drawColor(dragndropBackgroundColor);
        row.draw(canvas);
        dragLeft = row.getLeft();
        // The gap opened at the target: what an expanded row adds, else the dragged row's height
        gap = itemHeightExpanded > itemHeightNormal ? itemHeightExpanded - itemHeightNormal : row.getHeight();
    }

    private void endDrag() {
        srcPos = INVALID_POSITION;
        grab = null;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    /**
     * The position of the visible row at y, the first or last one above or below them.
     */
    private int positionAt(int y) {
        int last = getChildCount() - 1;
        int i = 0;
        while (i < last && y >= getChildAt(i).getBottom())
            i++;
        return getFirstVisiblePosition() + i;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (dragBitmap == null)
            return super.drawChild(canvas, child, drawingTime);
        int pos = getFirstVisiblePosition() + indexOfChild(child);
        // The held row is drawn under the finger instead
        if (pos == srcPos)
            return false;
        // The rows between the held row and its target move over, opening a gap at the target
        int shift = 0;
        if (srcPos < pos && pos <= dragPos)
            shift = -gap;
        else if (dragPos <= pos && pos < srcPos)
            shift = gap;
        canvas.save();
        canvas.translate(0, shift);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null)
            canvas.drawBitmap(dragBitmap, dragLeft, dragY - grabOffset, null);
    }
}
