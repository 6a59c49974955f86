/*
 * Shows the app icon as a small floating window through the StandOut library, and tapping it opens
 * NoteList. The window can be dragged, takes no focus and posts no notification. updateService
 * switches it on or off and uses the static IS_RUNNING flag so that a repeated request to show or
 * close does nothing.
 */
package org.valrimex.inote;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class FloatingIcon extends StandOutWindow {

    /**
     * Changed only by updateService; it records whether that method last showed or closed the
     * window.
     */
    private static boolean IS_RUNNING = false;
	
	@Override
	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}

	@Override
	public int getAppIcon() {
		return R.drawable.icon;
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		ImageView mIv = new ImageView(this);
		mIv.setImageResource(R.drawable.icon);
		frame.addView(mIv);
	}

	/**
	 * Opens the note list when the icon is clicked.
	 */
	@Override
	public View.OnClickListener getDefaultOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FloatingIcon.this, NoteList.class);
				// NEW_TASK is required because startActivity is called from a service context
				// rather than from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		};
	}
	
	/**
	 * Movable, not focusable window without notification.
	 */
	@Override
	public int getFlags(int id) {
	    return super.getFlags(id) |
			StandOutFlags.FLAG_BODY_MOVE_ENABLE |
			StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE |
			StandOutFlags.FLAG_NOTIFICATION_DISABLE;
	}

	/**
	 * Square size by screen density: low 36, medium 48, high 72. Extra-high and any other density
	 * value fall to 96.
	 */
	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		// icon size depends on the screen density
		int size;
		switch(getResources().getDisplayMetrics().densityDpi) {
		    case DisplayMetrics.DENSITY_LOW:
		        size = 36;
		        break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		        size = 48;
		        break;
		    case DisplayMetrics.DENSITY_HIGH:
		        size = 72;
		        break;
		    case DisplayMetrics.DENSITY_XHIGH:
			default:
		        size = 96;
		        break;
		}
		return new StandOutLayoutParams(id,size,size,Integer.MIN_VALUE,Integer.MIN_VALUE);
	}
	
	/**
	 * Acts only when the requested state differs from IS_RUNNING; the window is always shown with
	 * id 0.
	 */
	public static void updateService(Context context,boolean active) {
		if (active && !IS_RUNNING) {
			FloatingIcon.show(context, FloatingIcon.class, 0);
			IS_RUNNING = true;	
		} else 
		if (!active && IS_RUNNING) {
			FloatingIcon.closeAll(context, FloatingIcon.class);
			IS_RUNNING = false;	
		}
	}    	
}
