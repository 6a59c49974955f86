/*
 * Adds two things to SmartEditText: a two-finger pinch that resizes the text, and splitting of
 * LiSpan spans where the user types a newline. At the second pointer down, the touch listener
 * records the finger distance and the current size in sp. Later two-finger events set the size
 * from the change in distance, clamped to 6–40 sp. setText raises mSettingText so that
 * programmatic text changes skip the span splitting in onTextChanged.
 */
package org.valrimex.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class LinedEditText extends SmartEditText {

	boolean			mSettingText	= false;
	int	mBaseDist;
	float				mFontSize;
	float  mDensity;
	static final float	STEP			= 50;
	
	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinedEditText);
			a.getColor(R.styleable.LinedEditText_line_color, 0);

			a.recycle();
		}
		
		 // scaledDensity converts getTextSize's pixel value back to sp for the pinch arithmetic.
		 mDensity = getResources().getDisplayMetrics().scaledDensity;
		 this.setOnTouchListener(new OnTouchListener() {
			 
	            @Override
	            public boolean onTouch(View v, MotionEvent e) {
	            	WrapMotionEvent event = WrapMotionEvent.wrap(e);
	    	    	int pCount = event.getPointerCount();
	    			if (pCount == 2) {
	    				switch (event.getAction() & MotionEvent.ACTION_MASK)
	    				{
	    					case MotionEvent.ACTION_POINTER_DOWN:
	    						mBaseDist = getDistance(event);
	    						mFontSize = getTextSize() / mDensity;
	    					break;
	    					
	    					default:
	    					    // STEP is pixels of finger travel per sp. For example, from 10 sp
	    					    // with fingers 100 px further apart, the size becomes 10 + 100/50
	    					    // = 12 sp.
	    					    float newFont = mFontSize + (getDistance(event) - mBaseDist) / STEP;
	    				    	newFont = Math.min(40, Math.max(6, newFont));
	    						setTextSize(TypedValue.COMPLEX_UNIT_SP, newFont);
	    					break;
	    				}
	    			}             		
	    			// Returning false leaves the event to the normal EditText handling, such as
	    			// cursor placement and scrolling.
	    			return false;
	            }
	        });
	}

	private int getDistance(WrapMotionEvent event)
    {
          // dx and dy are truncated to int before the distance, e.g. offsets 3 and 4 give 5.
          int dx = (int) (event.getX(0) - event.getX(1));
		  int dy = (int) (event.getY(0) - event.getY(1));
		  return (int) (Math.sqrt((dx * dx) + (dy * dy)));
    } 
	
	@Override
	public void setText(CharSequence text, BufferType type) {

		// The flag stays raised only for the duration of super.setText, so onTextChanged ignores
		// only programmatic changes.
		mSettingText = true;

		super.setText(text, type);

		mSettingText = false;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		if (!mSettingText) {
			int inserted = lengthAfter - lengthBefore;

			// Only a net insertion of exactly one character is handled; a multi-character paste
			// leaves spans untouched.
			if (inserted == 1) {
				int insertSpot = start + lengthBefore;

				// The new character sits at start plus lengthBefore, which is just start for a
				// pure insertion.
				if (text.charAt(insertSpot) == '\n') {
					Spannable str = getText();

					LiSpan[] spans = str.getSpans(insertSpot, insertSpot,
							LiSpan.class);

					for (LiSpan existingSpan : spans) {
						int spanStart = str.getSpanStart(existingSpan);
						int spanEnd = str.getSpanEnd(existingSpan);

						// A newline at the very start of a span removes that span.
						if (spanStart == insertSpot) {
							str.removeSpan(existingSpan);
						} else {
							// Otherwise the span is cut to end before the newline, and a new
							// LiSpan starts after it. The new span reaches the old end, or at
							// least one character further when text follows.
							str.setSpan(existingSpan, spanStart, insertSpot,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							int endSpot = insertSpot + 1;

							if (endSpot < text.length()) {
								++endSpot;
							}

							str.setSpan(new LiSpan(), insertSpot + 1, Math.max(endSpot, spanEnd),
									Spanned.SPAN_POINT_POINT);
						}
					}
				}
			}
		}
	}
}
