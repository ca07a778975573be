/*
 * Renders a list of Coupon objects as request rows that show getName() and getEmail(), with
 * confirm and ignore buttons. The list is passed to the superclass constructor and also kept here,
 * and getView reads it by position. Clicks go to the RequestListener with that row's Coupon.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Coupon;

import java.util.ArrayList;
import java.util.List;

public class InterestGroupRequestAdapter extends InterestGroupAdapter {
	
	private Context context;
	private List<Coupon> requests = new ArrayList<Coupon>();
	/**
	 * Read at click time; with no listener set, confirm and ignore clicks do nothing.
	 */
	private RequestListener listener;

	public InterestGroupRequestAdapter(Context context, int resource,
			List<Coupon> objects, ListView listView) {
		super(context, resource, objects, listView);
		this.context = context;
		// getView reads items from this reference, so the caller must update this same list.
		this.requests = objects;
	}
	
	public interface RequestListener {
		public void onConfirm(Coupon c);
		public void onIgnore(Coupon c);
	}
	
	public void setListener(RequestListener l) {
		listener = l;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		RequestHolder holder = null;
		// Child views are inflated and cached only when there is no recycled row; otherwise the
		// holder comes from the tag.
		if(row == null) {
			holder = new RequestHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.cell_interest_group_request, null);
			holder.nameView = (TextView) row.findViewById(R.id.textViewIGroupNameListing);
			holder.parentView = (TextView) row.findViewById(R.id.textViewIGroupParentName);
			holder.confirmButton = (ImageButton) row.findViewById(R.id.imageButtonIGroupConfirm);
			holder.ignoreButton = (ImageButton) row.findViewById(R.id.imageButtonIGroupIgnore);
			row.setTag(holder);
		}
		
		else {
			holder = (RequestHolder) row.getTag();
		}
		
		final Coupon r = requests.get(position);
		
		holder.nameView.setText(r.getName());
		holder.parentView.setText(r.getEmail());
		// The listeners are reattached on every bind so they capture the Coupon at this position,
		// not the row's earlier item.
		holder.confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null)
					listener.onConfirm(r);
			}
		});
		holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null)
					listener.onIgnore(r);
			}
		});
		
		return row;
	}
	
	private class RequestHolder {
		TextView nameView;
		TextView parentView;
		ImageButton confirmButton;
		ImageButton ignoreButton;
	}

}
