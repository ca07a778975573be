/*
 * Shows Comment objects as review rows with content, details and an underlined report button,
 * using ArrayAdapter's own storage for the list. Tapping report passes that row's Comment to the
 * ReviewListener given at construction. With a null listener the tap does nothing.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Comment;

import java.util.List;

public class ReviewListAdapter extends ArrayAdapter<Comment>{

	private class ReviewViewHolder {
		TextView contentText;
		TextView detailsText;
		Button reportButton;
	}
	
	/**
	 * Callback the hosting screen implements to act on a reported comment.
	 */
	public interface ReviewListener {
		public void onReport(Comment comment);
	}
	
	private ReviewListener listener;
	
	public ReviewListAdapter(Context context, int resource,
			List<Comment> objects,ReviewListener listener) {
		super(context, resource, objects);
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReviewViewHolder holder;
		View v=convertView;
		if(convertView == null)
		{
			holder = new ReviewViewHolder();
			 LayoutInflater inflater = (LayoutInflater) getContext()
				      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 v = inflater.inflate(R.layout.cell_review,null);
			 holder.contentText = (TextView)v.findViewById(R.id.textViewReviewContent);
			 holder.detailsText = (TextView)v.findViewById(R.id.textViewReviewDetails);
			 holder.reportButton = (Button)v.findViewById(R.id.buttonReportReview);
			v.setTag(holder);
		}
		else
		{
			holder = (ReviewViewHolder)v.getTag();
		}
		
		// Declared final so the click listener created below captures the comment for this bind.
		final Comment comment = getItem(position);
		
		holder.contentText.setText(comment.getContent());
		holder.detailsText.setText(comment.getDetails());
		
		// OR-ing keeps the button's existing paint flags, and rebinding a reused button leaves the
		// underline bit set only once.
		holder.reportButton.setPaintFlags(holder.reportButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// A new listener is attached on each bind, replacing the one from the row's previous
		// position, so a recycled row reports its current comment.
		holder.reportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View button) {
				if(listener != null) {
					listener.onReport(comment);
				}
			}
		});
		return v;
	}

}
