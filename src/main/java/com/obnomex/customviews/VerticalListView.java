/*
 * List view that takes a touch gesture from its children only when the drag is more vertical than
 * horizontal, and leaves sideways drags to them.
 */
package com.obnomex.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class VerticalListView extends ListView {
	private class VerticalListGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// A move of 10 pixels across and 4 down returns false here, so the list does not claim
			// the gesture.
			return Math.abs(distanceY) > Math.abs(distanceX);
		}
	}

	private GestureDetector gestureDetector;
	
	public VerticalListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		gestureDetector = new GestureDetector(context, new VerticalListGestureListener());
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The list intercepts only when both its own check and the direction test agree.
		return super.onInterceptTouchEvent(event) && gestureDetector.onTouchEvent(event);
	}

}
