/*
 * An expandable list that keeps its own record of checked positions and a delayed long-press drag
 * trigger. A touch down records the start coordinates and cancels any pending drag, and a touch up
 * cancels it too. setItemChecked updates a sparse array by choice mode, and the checked queries,
 * count and clearing all use that array instead of the base class state.
 */
package org.valrimex.inote;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

public class CustomListView extends ExpandableListView {
	/**
	 * Milliseconds between setDragStartEvent and the drag callback.
	 */
	private static int LONG_DRAG_TIME = 1000;
	private CustomListView.OnDragListener mDragListener;
	private boolean mDragEvent;
	private SparseBooleanArray checkedPositions = new SparseBooleanArray();
	private float mScrollStartX, mScrollStartY;
	private View mEmptyView;

	public CustomListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setEmptyView(View emptyView) {
		// The view is only stored, so the base class never shows or hides it; the caller must.
		mEmptyView = emptyView;
	}

	@Override
	public View getEmptyView() {
		return (mEmptyView);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mScrollStartY = ev.getY();
				mScrollStartX = ev.getX();
				mDragEvent = false;
				break;

			case MotionEvent.ACTION_UP:
				mDragEvent = false;
				break;
		}
		return super.onTouchEvent(ev);
	}

	public interface OnDragListener {
		void onDrag(View view, int position);
	}

	public void setOnDragListener(OnDragListener l) {
		mDragListener = l;
	}

	public void setDragStartEvent(final View view, final int position) {
		mDragEvent = true;
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mDragEvent) {
					try {
						Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(50);
					} catch (Exception e) { }
					// setOnDragListener must be called before a drag can fire.
					mDragListener.onDrag(view, position);
				}
			}
		}, LONG_DRAG_TIME);
	}

	//region Choice
	@Override
	public void setChoiceMode(int mode) {
		super.setChoiceMode(mode);
		// Needed because the superclass constructor can call setChoiceMode before this field is
		// initialized.
		if (checkedPositions != null)
			checkedPositions.clear();
	}
	@Override	
	public void setItemChecked(int position, boolean value) {
		super.setItemChecked(position, value);
		// None keeps nothing, single keeps at most the last checked position (checking 2 then 5
		// leaves only 5), and multiple adds or removes each position.
		switch (getChoiceMode())
		{
		case CHOICE_MODE_NONE :
			checkedPositions.clear();
			break;
		case CHOICE_MODE_SINGLE :
			checkedPositions.clear();
			if (value)
				checkedPositions.put(position, value);
			break;
		case CHOICE_MODE_MULTIPLE :
			if (value)
				checkedPositions.put(position, value);
			else
				checkedPositions.delete(position);
		}
	}

	public float getScrollStartY() {
		return mScrollStartY;
	}
	public float getScrollStartX() {
		return mScrollStartX;
	}

	public void setItemToggle(int position) {
		setItemChecked(position, !isItemChecked(position));
	}
	@Override	
	public boolean isItemChecked(int position) {
		// Positions never recorded read as false.
		return (checkedPositions.get(position));		
	}
	/**
	 * Returns the live array, so callers see later changes.
	 */
	public SparseBooleanArray getCheckedItems() {
		return (checkedPositions);
	}
	@Override	
	public int getCheckedItemCount() {
		return (checkedPositions.size());
	}
	@Override	
	public void clearChoices() {
		super.clearChoices();
		checkedPositions.clear();
	}
	//endregion
}
