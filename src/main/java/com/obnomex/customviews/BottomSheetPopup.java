/*
 * Full-screen popup that inflates a given layout over a dimmed background, slides in with the
 * AnimBottom style, and closes when a touch is released above a chosen anchor view inside that
 * layout.
 */
package com.obnomex.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obnomex.sparks.R;

public class BottomSheetPopup extends PopupWindow {

	private View contentView;

	public BottomSheetPopup(Activity context, View.OnClickListener clickListener,
			int layoutId, final int anchorId) {
		super(context);

		// inflate layout
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		contentView = inflater.inflate(layoutId, null);

		setContentView(contentView);

		// Width and height
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.FILL_PARENT);

		// Make popup focusable
		setFocusable(true);

		// Animation
		setAnimationStyle(R.style.AnimBottom);

		// Set the background to semi-transparent black
		setBackgroundDrawable(new ColorDrawable(0xb0000000));

		// Dismiss the popup window by touching the area above the anchor view
		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Read on every touch so the anchor's current position is used; its top is in the
				// content view's coordinates, the same space as event.getY().
				int infoHeight = contentView.findViewById(anchorId).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < infoHeight) {
						dismiss();
					}
				}

				// Every touch that reaches the content view is consumed, so a release at or below
				// the anchor's top keeps the popup open.
				return true;
			}
		});

	}
}
