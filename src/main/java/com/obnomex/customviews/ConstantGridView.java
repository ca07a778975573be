/*
 * Grid view that measures its full content height instead of a bounded, scrolling one, so it can
 * sit inside another scrolling container.
 */
package com.obnomex.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ConstantGridView extends GridView {
    
    public ConstantGridView(Context context) {
        this(context, null);
    }

    public ConstantGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConstantGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure-spec sizes use the low 30 bits, so Integer.MAX_VALUE >> 2 is the largest size
        // that fits; with AT_MOST the grid sizes itself to all its rows.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
            MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    

}
