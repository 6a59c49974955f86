/*
 * Thin wrapper that forwards each call to the MotionEvent it holds, keeping a reference rather
 * than a copy.
 */
package org.valrimex.library;

import android.view.MotionEvent;

/**
 * Gives the pointer-indexed calls of a MotionEvent to the pinch-zoom code.
 */
public class WrapMotionEvent {

    private final MotionEvent event;

    private WrapMotionEvent(MotionEvent event) {
        this.event = event;
    }

    public static WrapMotionEvent wrap(MotionEvent event) {
        return new WrapMotionEvent(event);
    }

    /**
     * Returns the raw action, so pointer-down and pointer-up events carry the pointer index in
     * their upper bits and need masking with ACTION_MASK.
     */
    public int getAction() {
        return event.getAction();
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }

    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
