/*
 * Shows NotificationItem rows with read-state colors, a message whose user name can be tinted, a
 * relative or formatted time, an optional image and a check mark in selection mode. The adapter
 * holds the caller's list and a public selectedItems list, which getView checks with contains().
 * markAsRead redraws the list by itself. A change made through setSelectionMode shows only after
 * the next redraw.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.NotificationItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotificationAdapter extends BaseAdapter {

	public static class NotificationHolder {
		public TextView messageView;
		public TextView timeView;
		public ImageView checkView;
		public ImageView imageView;
		public RelativeLayout contentLayout;
	}

	private ArrayList<NotificationItem> notifications;
	/**
	 * Public so callers can add and remove selected items directly; membership is decided by
	 * NotificationItem's equals.
	 */
	public ArrayList<NotificationItem> selectedItems;

	private ImageLoader imageCache;
	private Context context;
	private boolean selectionMode = false;
	private boolean selectionEnabled = false;

	public NotificationAdapter(Context context,
			ArrayList<NotificationItem> notifications) {
		this.context = context;
		this.notifications = notifications;
		selectedItems = new ArrayList<NotificationItem>();

		imageCache = new ImageLoader(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_park_list_placeholder));
	}

	/**
	 * Sets the flag to "1", which getView treats as read because only "0" counts as unread, then
	 * redraws the list.
	 */
	public void markAsRead(int pos) {
		notifications.get(pos).setIsRead("1");
		this.notifyDataSetChanged();
	}

	public void setSelectionMode(boolean mode) {
		this.selectionMode = mode;
	}

	public boolean isSelectionEnabled() {
		return selectionEnabled;
	}

	@Override
	public int getCount() {

		// A null list counts as zero rows, and getItem then returns null.
		return notifications != null ? notifications.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return notifications != null ? notifications.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {

		NotificationHolder holder = null;
		if (row == null) {
			holder = new NotificationHolder();
			row = LayoutInflater.from(context).inflate(
					R.layout.item_notificationlist, parent, false);
			holder.messageView = (TextView) row.findViewById(R.id.txtMessage);
			holder.timeView = (TextView) row.findViewById(R.id.txtTime);
			holder.checkView = (ImageView) row.findViewById(R.id.imageView1);
			holder.imageView = (ImageView) row.findViewById(R.id.image);
			holder.contentLayout = (RelativeLayout) row
					.findViewById(R.id.rlcontent);
			row.setTag(holder);
		} else {
			holder = (NotificationHolder) row.getTag();
		}

		NotificationItem notification = notifications
				.get(position);
		String message = "";
		if (notification != null) {
			message = notification.getMessage();

			// Read / unread colors
			if (notifications.get(position).getIsRead().equals(
					"0")) {
				// Unread rows ("0") get white text on a green background; any other value counts
				// as read and gets black on white.
				holder.messageView.setTextColor(Color.rgb(255, 255, 255));
				holder.timeView.setTextColor(Color.rgb(255, 255, 255));
				holder.contentLayout
						.setBackgroundColor(Color.rgb(160, 207, 44));
			} else {
				holder.messageView.setTextColor(Color.rgb(0, 0, 0));
				holder.timeView.setTextColor(Color.rgb(0, 0, 0));
				holder.contentLayout
						.setBackgroundColor(Color.rgb(255, 255, 255));
			}

			// The plain text is set first, so when no usable user name or color is given the
			// message stays untinted.
			holder.messageView.setText(message);
			// Highlight the user name in its color
			if (notification.getUserName() != null
					&& !notification.getUserName().equals("")
					&& !notification.getUserName().equals("null")) {
				if (notification.getColor() != null
						&& !notification.getColor().equals("")
						&& !notification.getColor().equals("null")) {
					SpannableStringBuilder str = new SpannableStringBuilder(
							message);
					// The parsed color is applied to the first occurrence of the user name; for
					// example, "Ann liked your photo" with the name "Ann" spans characters 0 to 3.
					int color = Color.parseColor(notifications
							.get(position).getColor());
					final ForegroundColorSpan fcs = new ForegroundColorSpan(
							color);
					int start = message.indexOf(notifications
							.get(position).getUserName());
					// If the name is not in the message, indexOf gives -1, so no span is added,
					// but the builder is still shown.
					if (start >= 0)
						str.setSpan(fcs, start, start
								+ notifications.get(position)
										.getUserName().length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.messageView.setText(str);
				}
			}
			String time = notification.getTime(); // time as yyyy-MM-dd HH:mm:ss
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date now = null;
			// A ParseException is only logged, which leaves now null for the checks below.
			try {
				now = format.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// The deprecated Date getters compare year, month and day in local time, so "today"
			// means the same calendar day on this device.
			Date currentdate = new Date(System.currentTimeMillis());
			if (now == null) {
				// Unparseable times are shown as received.
			} else if (currentdate.getYear() == now.getYear()
					&& currentdate.getMonth() == now.getMonth()
					&& currentdate.getDate() == now.getDate()) {

				if (((currentdate.getTime() - now.getTime()) / 86400000) <= 1) {
					// Within the same hour the time is given in minutes, so 10:05 to 10:47 gives
					// "42 minutes ago"; otherwise it is given in whole hours, truncated.
					if (currentdate.getHours() == now.getHours()) {
						time = (currentdate.getTime() - now.getTime()) / 60000
								+ " minutes ago";
					} else {
						time = (currentdate.getTime() - now.getTime()) / 3600000
								+ " hours ago";
						// Across an hour boundary the gap can be under an hour: 09:50 to 10:10
						// gives 0 hours, so the text falls back to "20 minutes ago".
						if ((currentdate.getTime() - now.getTime()) / 3600000 == 0) {
							time = (currentdate.getTime() - now.getTime()) / 60000
									+ " minutes ago";
						}
					}

				}
			} else {
				// Any other day shows the day of the month, the abbreviated month and a 12-hour
				// time with AM or PM.
				SimpleDateFormat dateTimeformat = new SimpleDateFormat(
						"dd  MMM 'at' h:mm a"); // with AM | PM
				time = dateTimeformat.format(now);

			}
			holder.timeView.setText(time);
		}

		// In selection mode, unselected rows keep an invisible arrow so they take the same space
		// as checked rows; outside selection mode the view is hidden through AppUtils.
		if (selectionMode) {
			if (selectedItems.contains(notification)) {
				holder.checkView.setImageResource(R.drawable.checkmark);
				AppUtils.showView(holder.checkView);
			} else {
				holder.checkView.setImageResource(R.drawable.ic_right_arrow);
				holder.checkView.setVisibility(View.INVISIBLE);
			}
		} else {
			AppUtils.hideView(holder.checkView);
		}

		// Without a URL the image is cleared, so a recycled row does not keep the previous
		// notification's picture.
		if (notification.getImageUrl() != null && !notification.getImageUrl().equals(""))
			imageCache.display(notification.getImageUrl(), holder.imageView);
		else
			holder.imageView.setImageDrawable(null);
		return row;

	} // end getview

}
