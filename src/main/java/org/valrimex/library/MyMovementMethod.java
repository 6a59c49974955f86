package org.valrimex.library;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Keeps the cursor movement and selection of an editable field and follows a link on a short tap.
 */
public class MyMovementMethod extends ArrowKeyMovementMethod {

    private static MyMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new MyMovementMethod();
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        // A long press opens the field's menu, so only a short tap follows the link
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null
                && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            for (ClickableSpan link : buffer.getSpans(offset, offset, ClickableSpan.class)) {
                if (buffer.getSpanStart(link) <= offset && offset < buffer.getSpanEnd(link)) {
                    link.onClick(widget);
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
