/*
 * Reuses the friend-list row binding for pending requests, turning the row's email and SMS buttons
 * into confirm and cancel actions that report the row's group to a RequestListener.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.obnomex.sparks.R;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

public class FriendRequestAdapter extends FriendListAdapter{

	public FriendRequestAdapter(Context context, int resource, ArrayList<InterestGroup> groups, ListView list) {
		super(context, resource, groups, list);
	}

	/**
	 * Each bind sets new icons and handlers, replacing whatever a recycled row carried. Clicks do
	 * nothing until setListener has been called with a non-null listener, because the listener
	 * field is read at click time.
	 */
	@Override
	protected void bindFriend(FriendHolder holder, final InterestGroup group)
	{
		holder.emailButton.setImageResource(R.drawable.ic_confirm);
		holder.emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener2 != null)
					listener2.onConfirm(group);
			}
		});

		holder.smsButton.setImageResource(R.drawable.ic_cancel);
		holder.smsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener2 != null)
					listener2.onCancel(group);
			}
		});
	}

	public void setListener(RequestListener listener2) {
		this.listener2 = listener2;
	}

	private RequestListener listener2;

	public interface RequestListener {

		void onCancel(InterestGroup group);
		void onConfirm(InterestGroup group);
	}
}
