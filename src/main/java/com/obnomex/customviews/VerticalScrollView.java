/*
 * Scroll view that takes a drag from its children only when the drag is mainly vertical, so
 * horizontal gestures inside it still reach the child.
 */
package com.obnomex.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {
    private class VerticalScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            // Ties count as horizontal: equal distances of 5 and 5 return false.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }

    private GestureDetector gestureDetector;
    
    public VerticalScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        gestureDetector = new GestureDetector(context, new VerticalScrollGestureListener());
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // super is evaluated first, so the gesture detector sees only the events that ScrollView
        // already wants to intercept.
        return super.onInterceptTouchEvent(event) && gestureDetector.onTouchEvent(event);
    }
}
