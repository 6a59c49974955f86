/*
 * Turns horizontal drags on the rows of an AbsListView into swipe-to-dismiss gestures with a
 * pending undo. The constructor installs the instance as the list's touch listener, and also
 * installs a scroll listener that pauses it during touch scrolling. onTouch finds the touched row
 * on ACTION_DOWN and tracks translation and velocity on ACTION_MOVE. On ACTION_UP it either
 * animates the row off-screen, ending in performDismiss, or animates it back. performDismiss asks
 * the OnDismissCallback for an Undoable, queues it in mDiscardList and shows an UndoBar, whose
 * undo or hide event flushes every queued item through performUndoDiscard; stopSwipe resets the
 * per-gesture fields.
 */
package org.valrimex.library;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.jensdriller.libs.undobar.UndoBar;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public final class SwipeDismissList implements View.OnTouchListener {

    /**
     * Chooses which horizontal drags may start a swipe; isDirectionValid maps START and END onto
     * the sign of the drag, flipped for right-to-left layouts.
     */
    public enum SwipeDirection {
        BOTH,
        START,
        END;
    }

    /**
     * Background view looked up inside the touched row; it is made visible once swiping starts,
     * and stopSwipe hides it and drops the reference.
     */
    private View mBackView;
    /**
     * Temporary pause, toggled by the scroll listener while the user scrolls the list; mDisabled
     * is the lasting switch set by setEnabled.
     */
    private boolean mPaused;
    /**
     * True while mDownView carries the temporary ColorDrawable, so stopSwipe knows it must restore
     * mDownBackground.
     */
    private boolean mBackgroundColored;
    private Drawable mDownBackground;
    private boolean mDisabled;
    /**
     * When set, onTouch returns false before doing anything else, so even the event offset and
     * width lookup are skipped.
     */
    private boolean mSwipeDisabled;
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * Touch slop carrying the sign of the initial drag, subtracted from the translation so the row
     * starts moving from where the threshold was crossed instead of jumping; with mSlop 32 and a
     * drag of +40 the row is shifted by 8.
     */
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    /**
     * Last horizontal drag distance applied; onTouch shifts every incoming event by it.
     */
    private float mTranslationX;
    private View mDownView;
    /**
     * Result of the OnDismissValid check for the row touched on ACTION_DOWN; while false, no swipe
     * can start.
     */
    private boolean mIsValid;
    private OnDismissCallback mCallback;
    private OnDismissValid mValid;
    private OnSwipingStatus mSwipingStatus;
    private AbsListView mListView;
    private UndoBar undoBar;
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero
    private Activity mActivity;
    private int mSwipeSubViewId;
    private int mSwipeBackgroundId;
    private int mSwipeColor;
    private boolean mUseAlpha = false;
    /**
     * Undoables dismissed but not yet confirmed; several accumulate when rows are dismissed before
     * the undo bar hides, and all are flushed together.
     */
    private ArrayList<Undoable> mDiscardList = new ArrayList<Undoable>();
    private SwipeDirection mSwipeDirection = SwipeDirection.BOTH;
    /**
     * Rewritten on every isDirectionValid call and read by callers through getLastSwipeDirection.
     */
    private SwipeDirection mLastSwipeDirection = SwipeDirection.END;
    /**
     * Milliseconds before the undo bar hides itself; passed to the bar when showUndoBar builds it.
     */
    private int mAutoHideDelay = 5000;

    /**
     * Both bar events flush the whole pending list: hiding discards every queued item, and
     * pressing undo restores every one, not only the last.
     */
    UndoBar.Listener undoListener = new UndoBar.Listener() {
        public void onHide() {
            performUndoDiscard(false);
        }

        public void onUndo(Parcelable parcelable) {
            // Perform the undo
            performUndoDiscard(true);
        }
    };

    /**
     * Touch slop is four times the system value, so a swipe needs a clearly horizontal drag. The
     * sub-view and background ids are resolved by resource name; getIdentifier yields 0 when no
     * such id exists, and onTouch then swipes the whole row. Any touch or scroll listener already
     * set on the list is replaced.
     */
    public SwipeDismissList(
            Activity activity,
            AbsListView listView,
            OnDismissCallback callback,
            OnDismissValid valid,
            OnSwipingStatus swipingStatus,
            int swipeColor) {

        if (listView == null) {
            throw new IllegalArgumentException("listview must not be null.");
        }

        mActivity = activity;
        mListView = listView;
        mCallback = callback;
        mValid = valid;
        mSwipingStatus = swipingStatus;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop() * 4;
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        mAnimationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        mSwipeSubViewId = mActivity.getResources().getIdentifier(
                "swipe_subview", "id", mActivity.getPackageName());
        mSwipeBackgroundId = mActivity.getResources().getIdentifier(
                "swipe_background", "id", mActivity.getPackageName());

        mSwipeColor = swipeColor;

        listView.setOnTouchListener(this);
        listView.setOnScrollListener(makeScrollListener());
    }

    public SwipeDismissList(
            Activity activity,
            AbsListView listView,
            OnDismissCallback callback) {

        // No item validator, no swiping-status listener and swipe colour 0, which means the row
        // background is never recoloured.
        this(activity, listView, callback, null, null, 0);
    }

    /**
     * Stores the negation, so the argument reads as "may handle touches": setActive(true) clears
     * mPaused and setActive(false) sets it.
     */
    private void setActive(boolean active) {
        mPaused = !active;
    }

    /**
     * Disabling also stops the scroll listener from clearing mPaused, so new gestures stay ignored
     * until re-enabled.
     */
    public void setEnabled(boolean enabled) {
        setActive(enabled);
        mDisabled = !enabled;
    }

    public boolean isEnabled() {
        return !mDisabled;
    }

    /**
     * The time for the undo bar to be auto hidden
     * @param delay time in ms
     */
    public void setAutoHideDelay(int delay) {
        mAutoHideDelay = delay;
        // An undo bar that already exists is updated directly; otherwise the value is used when
        // showUndoBar first builds it.
        if (undoBar != null) {
            undoBar.setDuration(delay);
        }
    }

    public void setSwipeDirection(SwipeDirection direction) {
        mSwipeDirection = direction;
    }

    public SwipeDirection getLastSwipeDirection() {
        return mLastSwipeDirection;
    }

    /**
     * Pauses gesture handling while the finger drags the list and resumes it when the list flings
     * or goes idle; a disabled instance is left untouched.
     */
    private AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (mDisabled == false) {
                    setActive(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        };
    }

    /**
     * Make a view to be at the back of the siblings.
     * Used for swiping background to avoid hiding views.
     * @param view to send at the back
     */
    public static void sendViewToBack(final View view) {
        // Index 0 is drawn first, so every other child of the same parent paints over the view; a
        // view with no parent is left as is.
        final ViewGroup parent = (ViewGroup)view.getParent();
        if (null != parent) {
            parent.removeView(view);
            parent.addView(view, 0);
        }
    }

    /**
     * Ends the gesture. The caller must have a live velocity tracker, which every caller checks
     * first. The row's position is restored by the animation the caller has just started, not
     * here.
     */
    private void stopSwipe() {
        if (mBackView != null) {
            mBackView.setVisibility(View.GONE);
            mBackView = null;
        }

        if (mBackgroundColored) {
            mDownView.setBackground(mDownBackground);
            mBackgroundColored = false;
        }

        // Recycle the velocity tracker
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;

        // Move the view back to its original position
        mTranslationX = 0;

        // These fields are cleared before setSwiping(false), so the OnSwipingStatus listener
        // receives null views for the stop notification.
        mDownView = null;
        mDownPosition = AbsListView.INVALID_POSITION;

        // No more swiping
        setSwiping(false);
    }

    /**
     * Called on every setSwiping call, including repeated true calls on each ACTION_MOVE of an
     * active swipe.
     */
    public interface OnSwipingStatus {
        void isSwiping(boolean swipping, View dismissView, View backgroundView);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (mSwipeDisabled) {
            return false;
        }

        // Offset because the view is translated during swipe
        event.offsetLocation(mTranslationX, 0);

        // The list may have width 0 before layout, so the width is read again on each event until
        // it is at least 2.
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        // Delta between the down x and current x
        float deltaX;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {

                if (mPaused) {
                    return false;
                }

                // Find the child view that was touched (perform a hit test)
                Rect rect = new Rect();
                // Raw screen coordinates minus the list's screen position give list-local
                // coordinates, which are compared with each child's hit rectangle; the first child
                // containing the point wins.
                int childCount = mListView.getChildCount();
                int[] listViewCoordinates = new int[2];
                mListView.getLocationOnScreen(listViewCoordinates);
                int x = (int) event.getRawX() - listViewCoordinates[0];
                int y = (int) event.getRawY() - listViewCoordinates[1];
                View child = null;

                for (int i = 0; i < childCount; i++) {

                    child = mListView.getChildAt(i);
                    child.getHitRect(rect);

                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }

                }

                // If no child was hit, no velocity tracker is obtained, so the MOVE, UP and CANCEL
                // branches all bail out on their null-tracker check.
                if (mDownView != null) {

                    // When the row contains the swipe sub-view, only that view moves and the
                    // background view inside the same row is revealed behind it.
                    if (mSwipeSubViewId != 0) {
                        final View swipeView = mDownView.findViewById(mSwipeSubViewId);
                        if (swipeView != null) {
                            // if our view has a special view for swipe purpose
                            // use it and the view sibling as background
                            mBackView = mDownView.findViewById(mSwipeBackgroundId);
                            mDownView = swipeView;
                        }
                    }

                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    try {
                        mDownPosition = mListView.getPositionForView(mDownView);
                        mIsValid = isItemValid(mDownPosition);
                    } catch (Exception e) {
                        // position lookup failed, keep the previous state
                    }

                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }

                // Returning false lets the list handle the down event normally, so taps and
                // highlighting still work.
                return false;
            }

            case MotionEvent.ACTION_UP: {

                if (mVelocityTracker == null) {
                    break;
                }

                // Velocity is in pixels per second because of computeCurrentVelocity(1000).
                deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;

                // A drag past half the width dismisses. With width 1080, mViewWidth / 2 is 540 by
                // integer division, so a delta of -600 dismisses to the left. Otherwise a fling
                // counts if its speed lies within the system limits, it is more horizontal than
                // vertical, and it points the same way as the drag.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX
                        && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX
                        && absVelocityY < absVelocityX
                        && mSwiping) {

                    // Dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // For a fling, the exit side follows the sign of the velocity rather than of
                    // the distance.
                    dismissRight = mVelocityTracker.getXVelocity() > 0;
                }

                if (dismiss) {
                    // Dismiss
                    final View downView = mDownView;  // mDownView gets null'd before animation ends
                    // Position is captured for the same reason as the view, since stopSwipe resets
                    // mDownPosition straight away.
                    final int downPosition = mDownPosition;
                    // The row slides a full list width toward the dismiss side while fading out,
                    // and only then is performDismiss called with the captured view and position.
                    ViewPropertyAnimator.animate(mDownView)
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition);
                                }
                            });

                } else if (mSwiping) {
                    // Cancel
                    ViewPropertyAnimator.animate(mDownView)
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }

                // Runs immediately after the animation starts, so the next gesture does not wait
                // for it to finish.
                stopSwipe();

                break;
            }

            case MotionEvent.ACTION_CANCEL: {

                if (mVelocityTracker == null) {
                    break;
                }

                // A cancelled gesture always animates the row back to rest, whether or not it was
                // swiping.
                ViewPropertyAnimator.animate(mDownView)
                        .translationX(0)
                        .alpha(1)
                        .setDuration(mAnimationTime)
                        .setListener(null);

                stopSwipe();

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(event);
                deltaX = event.getRawX() - mDownX;

                float deltaY = event.getRawY() - mDownY;

                // A swipe starts only on a valid item when the horizontal distance exceeds mSlop
                // and the vertical distance is under half of it. With mSlop 32, a move of (40, 15)
                // starts one because 15 < 20; a move of (40, 25) does not. Once swiping, the
                // direction check runs on every move.
                if ( mIsValid && ( (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) || mSwiping) ) {
                    if (isDirectionValid(deltaX)) {
                        if (!mSwiping) {
                            // The signed slop is fixed at the first move of a swipe and kept for
                            // the rest of it.
                            mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                        }
                        setSwiping(true);
                        // Stops parent views from stealing the rest of the gesture, for example a
                        // scrolling container.
                        mListView.getParent().requestDisallowInterceptTouchEvent(true);

                        // Cancel ListView's touch (un-highlighting the item)
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                (event.getActionIndex()
                                        << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        mListView.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                }

                if (mSwiping) {
                    // The background is revealed once per gesture, and the row is recoloured only
                    // when a non-zero swipe colour was given.
                    if (mBackView != null && !mBackgroundColored) {
                        mBackView.setVisibility(View.VISIBLE);
                        if (mSwipeColor != 0) {
                            // a new drawable, as setBackgroundColor would recolour a colour background in place
                            mDownBackground = mDownView.getBackground();
                            mDownView.setBackground(new ColorDrawable(mSwipeColor));
                            mBackgroundColored = true;
                        }
                    }
                    mTranslationX = deltaX;

                    // Subtracting the signed slop makes the row follow the finger from the point
                    // where the swipe began.
                    ViewHelper.setTranslationX(mDownView, deltaX - mSwipingSlop);

                    if (mUseAlpha) {
                        float alpha = Math.max(0.4f,
                                Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth));
                        ViewHelper.setAlpha(mDownView, alpha);
                    }

                    // Consuming the move keeps the list from scrolling while a row is being
                    // dragged.
                    return true;
                }

                break;

            }

        }
        return false;
    }

    private void setSwiping(boolean swiping) {
        mSwiping = swiping;
        if (mSwipingStatus != null) {
            mSwipingStatus.isSwiping(swiping, mDownView, mBackView);
        }
    }

    private boolean isDirectionValid(final float deltaX) {
        // Right-to-left layouts flip the sign, so START always means toward the leading edge.
        // While swiping, the check uses the row's real offset (deltaX minus the signed slop), so
        // dragging back across the start point changes direction; a zero offset counts as END. In
        // a left-to-right list restricted to END, a drag of -50 gives START and returns false.
        final int direction = (mListView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ? -1 : 1;
        float check = mSwiping ? deltaX - mSwipingSlop : deltaX;
        SwipeDirection currenSwipeDirection = mLastSwipeDirection;
        if ((direction * check) < 0) {
            mLastSwipeDirection = SwipeDirection.START;
        } else {
            mLastSwipeDirection = SwipeDirection.END;
        }
        // After a reversal mid-swipe, the velocity tracker is cleared so a later fling is measured
        // only from the reversal on.
        if (mSwiping && (mLastSwipeDirection != currenSwipeDirection)) {
            mVelocityTracker.clear();
        }
        // As a side effect, mLastSwipeDirection is updated even when this returns false; the dismiss
        // callback reads it through getLastSwipeDirection.
        switch (mSwipeDirection) {
            case BOTH:
                return true;
            case START:
                return mLastSwipeDirection == SwipeDirection.START;
            case END:
                return mLastSwipeDirection == SwipeDirection.END;
        }
        return true;
    }

    private boolean isItemValid(int position) {
        // Without a validator, every position may be swiped.
        if (mValid != null) {
            return mValid.isValid(position);
        } else {
            return true;
        }
    }

    /**
     * Discards all pending dismissed items.
     */
    private void discardPending() {

        performUndoDiscard(false);

    }

    /**
     * Returned by OnDismissCallback for each dismissed row; its title becomes the undo bar
     * message. discard does nothing by default, while undo must be supplied.
     */
    public static abstract class Undoable {
        private String title;

        public Undoable(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void discard() {
        }

        public abstract void undo();
    }

    private void showUndoBar(Undoable undoable) {
        // The bar is built once and reused. Each dismissal only replaces the message and shows the
        // bar again, while earlier items stay queued.
        if (undoBar == null) {

            undoBar = new UndoBar.Builder(this.mActivity)
                    .setStyle(UndoBar.Style.LOLLIPOP)
                    .setAlignParentBottom(true)
                    .setUndoColorResId(R.color.popup_button_color)
                    .setDuration(mAutoHideDelay)
                    .create();
            undoBar.setListener(undoListener);

        }

        undoBar.setMessage(undoable.getTitle());
        undoBar.show();
    }

    public interface OnDismissCallback {
        /**
         * Returning null skips the queue and the undo bar, but the row view is still reset.
         */
        Undoable onDismiss(AbsListView listView, int position);
    }

    public interface OnDismissValid {
        boolean isValid(int position);
    }

    /**
     * Perform dismiss action on an object.
     *
     * @param dismissView     View
     * @param dismissPosition Position of the object
     */
    public void performDismiss(final View dismissView, final int dismissPosition) {

        try {
            Undoable undoable = mCallback.onDismiss(mListView, dismissPosition);

            if (undoable == null) {
                return;
            }

            mDiscardList.add(undoable);
            ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();

            showUndoBar(undoable);
        } finally {
            if (dismissView != null) {
                ViewHelper.setAlpha(dismissView, 1f);
                ViewHelper.setTranslationX(dismissView, 0);
            }
        }

    }

    /**
     * Discards everything pending first; if hiding the bar fires onHide, performUndoDiscard finds
     * the list already empty and returns.
     */
    public void discardUndo() {
        discardPending();
        if (undoBar != null) {
            undoBar.hide();
        }
    }

    /**
     * Undoes or discards all pending dismissed items and refreshes the adapter.
     */
    private void performUndoDiscard(boolean undo) {

        // With nothing pending, the adapter is not notified.
        if (mDiscardList.size() == 0) {
            return;
        }

        // The list is copied and cleared before any callback runs, so an undo or discard that
        // triggers another dismissal or flush cannot see the same items twice.
        ArrayList<Undoable> tmpList = new ArrayList<Undoable>();
        tmpList.addAll(mDiscardList);
        mDiscardList.clear();

        // Fire the undo or discard action that has been
        // passed in.
        for (int i = 0; i < tmpList.size(); i++) {
            Undoable undoable = tmpList.get(i);
            if (undo) {
                undoable.undo();
            } else {
                undoable.discard();
            }
        }

        // Notify the adapter
        ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();

    }

    /**
     * Unlike setEnabled, this makes onTouch ignore every event, including the ending of a gesture
     * already in progress.
     */
    public void setSwipeDisabled(boolean swipeDisabled) {
        mSwipeDisabled = swipeDisabled;
    }
}
