/*
 * Binds a list of Offer objects to comment rows that show a name, time, text and picture, with
 * report and delete buttons. Rows are recycled through a holder kept in the view tag, so every
 * bind must reset anything the previous item set. Button clicks go to the registered
 * CommentListener with that row's Offer. The delete button appears only when the Offer's
 * getTitle() equals the session's account id.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Offer;

import java.util.ArrayList;
import java.util.List;

public class InterestGroupCommentAdapter extends BaseAdapter {
	
	private Context context;
	private List<Offer> comments = new ArrayList<Offer>();
	private ImageLoader imageCache;
	/**
	 * Read when a button is clicked, not when the row is bound, so it can be set or replaced after
	 * rows exist; while it is null, clicks do nothing.
	 */
	private CommentListener listener;
	
	public interface CommentListener {
		public void onReport(Offer r);
		public void onDelete(Offer r);
	}
	
	public void setListener(CommentListener l) {
		this.listener = l;
	}
	
	public InterestGroupCommentAdapter(Context context, int resource,
			List<Offer> objects, ListView listView) {
		super();
		this.imageCache = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
		// The caller's list is held by reference, so changes the caller makes to it show up once
		// the adapter is notified.
		comments = objects;
		this.context = context;
	}
	
	

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		CommentHolder holder = null;
		
		// A null row means there is no view to recycle, so a new cell is inflated and its child
		// views are looked up once and cached in a holder stored as the tag.
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.cell_interest_group_feed, null);
			holder = new CommentHolder();
			holder.nameView = (TextView) row.findViewById(R.id.textViewIGroupCommentName);
			holder.timeView = (TextView) row.findViewById(R.id.textViewIGroupCommentTime);
			holder.valueView = (TextView) row.findViewById(R.id.textViewIGroupCommentValue);
			holder.reportButton = (Button) row.findViewById(R.id.buttonReportIGroupComment);
			holder.deleteButton = (Button) row.findViewById(R.id.buttonDeleteIGroupComment);
			holder.imageView = (ImageView) row.findViewById(R.id.imageViewIGroupCommentPic);
			row.setTag(holder);
		}
		else{
			holder = (CommentHolder) row.getTag();
		}
		
		final Offer comment = comments.get(position);
		
		holder.nameView.setText(comment.getCode());
		holder.timeView.setText(comment.getExpiryText());
		holder.valueView.setText(comment.toString());		
		// OR-ing in the underline flag keeps the button's other paint flags.
		holder.reportButton.setPaintFlags(holder.reportButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		//apply delete option to own posts
		if(comment.getTitle().equals(SessionManager.getInstance(context).getAccountId())) {
			holder.deleteButton.setPaintFlags(holder.reportButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			AppUtils.showView(holder.deleteButton);	
		}
		else {
			// Hidden for other users' posts; this runs on every bind because a recycled row may
			// have shown the button.
			AppUtils.hideView(holder.deleteButton);
		}
		
		// The placeholder is set first so a recycled row never keeps the previous item's picture,
		// whether the new one is still loading or getOfferText() is null or empty.
		holder.imageView.setImageResource(R.drawable.ic_park_list_placeholder);
		if(comment.getOfferText() != null && !comment.getOfferText().equals(""))
			imageCache.display(comment.getOfferText(), holder.imageView);
		
		// The listeners are replaced on every bind and capture this position's Offer, so a
		// recycled row reports the item it now shows.
		holder.reportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null)
					listener.onReport(comment);				
			}
		});
		
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null)
					listener.onDelete(comment);
			}
		});
		
		return row;
	}
	
	
	private class CommentHolder {
		TextView nameView;
		TextView timeView;
		TextView valueView;
		Button reportButton;
		Button deleteButton;
		ImageView imageView;
	}

}
