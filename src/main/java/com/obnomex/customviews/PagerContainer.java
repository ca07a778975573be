/*
 * Frame layout that holds a ViewPager as its first child, so pages can be drawn and dragged
 * outside the pager's own bounds. init turns off child clipping, onSizeChanged tracks the
 * container's center, and onTouchEvent forwards the touches the pager did not receive, shifted so
 * they appear to start at that center.
 */
package com.obnomex.customviews;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PagerContainer extends FrameLayout{

	private ViewPager viewPager;
    boolean interceptingTouch = false;
    private Point centerPoint = new Point();
    private Point downPoint = new Point();
	

	public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Without this, neighbouring pages that extend beyond the pager would be cut off at its
        // edges.
        setClipChildren(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onFinishInflate() {
        try {
            viewPager = (ViewPager)getChildAt(0);
        } catch (Exception e) {
            // If the first child is of another type, the cast fails and is reported as this state
            // error.
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerPoint.x = w / 2;
        centerPoint.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = true;
        // The down point is saved once per gesture, so every later event in it gets the same shift
        // and the drag distance is kept. With center (200,100) and a down at (50,80), a move to
        // (30,80) reaches the pager at (180,100), still 20 pixels left.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downPoint.x = (int) ev.getX();
            downPoint.y = (int) ev.getY();
            break;
        }
        // Forward the touch to the pager as if it started at the container's center
        ev.offsetLocation(centerPoint.x - downPoint.x, centerPoint.y - downPoint.y);
        // The pager's own result is returned, so the container claims the gesture only when the
        // pager does.
        handled = viewPager.dispatchTouchEvent(ev);
        return handled;
    }
    
}
