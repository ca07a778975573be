/*
 * Full-screen popup that inflates a given layout over a dimmed background with the menu_list_popup
 * animation. It closes when a touch is released below a chosen anchor view, the mirror of the rule
 * in BottomSheetPopup.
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

public class MenuListPopup extends PopupWindow {

	private View contentView;

	public MenuListPopup(Activity context, View.OnClickListener clickListener,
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
		setAnimationStyle(R.style.menu_list_popup);

		// Set the background to semi-transparent black
		setBackgroundDrawable(new ColorDrawable(0xb0000000));

		// Dismiss the popup window by touching the area below the anchor view
		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taken on every touch. The anchor's bottom is in content-view coordinates,
				// matching event.getY(), and both values are printed to standard output.
				int height = contentView.findViewById(anchorId).getBottom();
				System.out.println("height---------------->" + height);
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					System.out.println("y----------------->" + y);
					// The test is strictly greater, so a release exactly on the anchor's bottom
					// edge keeps the popup open.
					if (y > height) {
						dismiss();
					}
				}

				return true;
			}
		});

	}
}
