/*
 * Creates a bold white-on-red count badge in code and inserts it into the layout beside a given
 * view when it is constructed. Callers set its text and then toggle it with show and hide. These
 * only switch between VISIBLE and GONE, so the hidden badge takes no space.
 */
package com.obnomex.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A small red rounded badge with white text, placed right after its target view in the
 * target's parent. Hidden until show().
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // Sizes are dp times density: at density 2 the radius is 18 px, half the 36 px minimum
        // width, and the side padding is 10 px.
        background.setCornerRadius(9 * density);
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (18 * density));
        int padding = (int) (5 * density);
        setPadding(padding, 0, padding, 0);
        setVisibility(View.GONE);

        // The target must already sit in a ViewGroup; the badge goes at the next index, so it
        // follows the target in the parent's child order.
        ViewGroup parent = (ViewGroup) target.getParent();
        parent.addView(this, parent.indexOfChild(target) + 1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
