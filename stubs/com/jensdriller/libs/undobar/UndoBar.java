// Stand-in for com.jensdriller.libs.undobar.UndoBar, which no registry serves: a bar with a message and an
// "Undo" button at the bottom (or top) of the activity's content, hidden after a duration. Only the members
// the app calls, written from its callers.
package com.jensdriller.libs.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class UndoBar {

    public enum Style {
        LOLLIPOP
    }

    public interface Listener {
        /** The bar hid itself after its duration without an undo. */
        void onHide();

        /** Undo was pressed; the token is null as none is set. */
        void onUndo(Parcelable token);
    }

    private final Activity mActivity;
    private final LinearLayout mView;
    private final TextView mMessage;
    private final int mGravity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mDuration;
    private Listener mListener;

    private final Runnable mTimeout = new Runnable() {
        public void run() {
            hide();
            if (mListener != null) mListener.onHide();
        }
    };

    private UndoBar(Builder builder) {
        mActivity = builder.activity;
        mDuration = builder.duration;
        mGravity = builder.alignParentBottom ? Gravity.BOTTOM : Gravity.TOP;
        float dp = mActivity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * dp);

        mView = new LinearLayout(mActivity);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setBackgroundColor(0xFF323232);
        mView.setPadding(pad, 0, 0, 0);
        mView.setClickable(true);

        mMessage = new TextView(mActivity);
        mMessage.setTextColor(Color.WHITE);
        mMessage.setPadding(0, pad, pad, pad);
        mView.addView(mMessage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView undo = new TextView(mActivity);
        undo.setText("UNDO");
        undo.setPadding(pad, pad, pad, pad);
        undo.setTextColor(builder.undoColorResId != 0
                ? ContextCompat.getColor(mActivity, builder.undoColorResId) : Color.WHITE);
        undo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide();
                if (mListener != null) mListener.onUndo(null);
            }
        });
        mView.addView(undo);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /** Shows the bar (or keeps it shown with the new message) and restarts its timeout. */
    public void show() {
        if (mView.getParent() == null) {
            ViewGroup content = mActivity.findViewById(android.R.id.content);
            content.addView(mView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mGravity));
        }
        mView.bringToFront();
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, mDuration);
    }

    /** Hides the bar without calling the listener; the listener stays set for the next show(). */
    public void hide() {
        mHandler.removeCallbacks(mTimeout);
        if (mView.getParent() != null) ((ViewGroup) mView.getParent()).removeView(mView);
    }

    public static class Builder {
        private final Activity activity;
        private boolean alignParentBottom;
        private int undoColorResId;
        private long duration = 5000;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Only the flat dark bar of the LOLLIPOP style is drawn. */
        public Builder setStyle(Style style) {
            return this;
        }

        public Builder setAlignParentBottom(boolean alignParentBottom) {
            this.alignParentBottom = alignParentBottom;
            return this;
        }

        public Builder setUndoColorResId(int resId) {
            this.undoColorResId = resId;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public UndoBar create() {
            return new UndoBar(this);
        }
    }
}
