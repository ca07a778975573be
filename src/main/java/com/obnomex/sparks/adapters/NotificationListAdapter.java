package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.FeedItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists feed notifications. Unread rows are bold, and an optional substring is drawn in its own
 * colour.
 */
public class NotificationListAdapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<FeedItem> items;
	private boolean selectionEnabled = false;
	private boolean selectionActive = false;
	public ArrayList<FeedItem> selectedItems;
	
	private ImageLoader imageLoader;
	
	public NotificationListAdapter(Context context,ArrayList<FeedItem> items){
		this.context = context;
		this.items = items;
		selectedItems = new ArrayList<FeedItem>();
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
	}
	
	
	
	/**
	 * "1" marks an item read. getView treats "0" as unread.
	 */
	public void markRead(int position){
		items.get(position).setIsRead("1");
		notifyDataSetChanged();
	}
	

	/**
	 * @param selectionEnabled the selectionEnabled to set
	 */
	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}

	/**
	 * @return the selectionActive
	 */
	public boolean isSelectionActive() {
		return selectionActive;
	}



	@Override
	public int getCount() {
		return (items != null) ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (items != null) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static public class NotificationViewHolder{
		public TextView message;
		public TextView time;
		public ImageView icon;
		public ImageView image;
		public RelativeLayout content;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationViewHolder holder;
		View v=convertView;
		if(convertView == null)
        {
        	holder = new NotificationViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.item_notificationlist, parent, false);
            holder.message = (TextView)v.findViewById(R.id.txtMessage);
            holder.time = (TextView)v.findViewById(R.id.txtTime);
            holder.icon = (ImageView)v.findViewById(R.id.imageView1);
            holder.image = (ImageView)v.findViewById(R.id.image);
            holder.content = (RelativeLayout) v.findViewById(R.id.rlcontent);
        	v.setTag(holder);
        }
        else
        {
        	holder = (NotificationViewHolder)v.getTag();
        }
		
		FeedItem item = items.get(position);
		if(item!=null){
			// Null, empty and the literal text "null" all count as no highlight, for both text and
			// colour.
			if(item.getHighlightText()==null||item.getHighlightText().equals("")||item.getHighlightText().equals("null")||item.getHighlightColor()==null||item.getHighlightColor().equals("")||item.getHighlightColor().equals("null")){
				SpannableString s4 = new SpannableString(item.getMessage());
				if(item.getIsRead().equals("0")){
					s4.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s4.length(), 0);
					holder.message.setText(s4);
				}else{
					holder.message.setText(item.getMessage());
				}
				
			}else{
			SpannableStringBuilder text1 = new SpannableStringBuilder(item.getMessage());
	 
	    	// The colour must be in a form Color.parseColor accepts, such as "#FF8800". Otherwise
	    	// it throws IllegalArgumentException.
	    	int color = Color.parseColor(item.getHighlightColor());
	    	ForegroundColorSpan fcs = new ForegroundColorSpan(color);
	    	
	    	// Only the first occurrence is coloured, and the highlight text has to occur in the
	    	// message. For example, in "You joined Hikers" the highlight "Hikers" starts at 11, so
	    	// 11..17 is coloured and an unread row is bold over 0..11.
	    	int substringStart = item.getMessage().indexOf(item.getHighlightText());
	    	
	    	SpannableString s4 = new SpannableString(item.getMessage());
	    	if(item.getIsRead().equals("0")){
	    		// Bold stops where the highlight starts, so the coloured part stays regular
	    		// weight.
	    		s4.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, substringStart, 0);
	    		text1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, substringStart, 1);
	    	}
	    	
	 
	    	text1.setSpan(fcs, substringStart, substringStart + item.getHighlightText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	holder.message.setText(text1);
			}
	    	
		String input = item.getDate();
		// Server dates must match this pattern. They are read in the device's default time zone.
		String pattern = "yyyy-MM-dd HH:mm:ss"; 
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		Date dateInput = null;
		try {
			dateInput = formatter.parse(input);
		} catch (ParseException e1) {
			e1.printStackTrace();
		} 
		
		//initialise current time
		Date dateCurrent = new Date(System.currentTimeMillis());
		
		//compare year month day
		if(dateCurrent.getYear()==dateInput.getYear()){
		if(dateCurrent.getMonth()==dateInput.getMonth()){
		if(dateCurrent.getDate()==dateInput.getDate()){
		// Same hour of the same day: whole minutes only. For example, 10:05 to 10:47 gives "42
		// minutes ago".
		if(dateCurrent.getHours()==dateInput.getHours()){
			
 
			// milliseconds
			long different = dateCurrent.getTime() - dateInput.getTime();
 
			long secondsInMilli = 1000;
			long minutesInMilli = secondsInMilli * 60;
 
			long minutesDifference = different / minutesInMilli;
			
 
			holder.time.setText(minutesDifference + " minutes ago");
			
		}else{
			String date = "";
			// milliseconds
			long different = dateCurrent.getTime() - dateInput.getTime();
 
			long secondsInMilli = 1000;
			long minutesInMilli = secondsInMilli * 60;
			long hoursInMilli = minutesInMilli * 60;
 
			// The division floors. Posted at 10:50 and read at 11:20 gives 0 hours, so the minutes
			// branch below shows "30 minutes ago".
			long hoursDifferent = different / hoursInMilli;
			date = hoursDifferent + " hours ago";
			long minutesDifference = different / minutesInMilli;
			if(hoursDifferent==0){
				date = minutesDifference + " minutes ago";
			}
			
 
			holder.time.setText(date);
		}
		}else{
			// Older than today shows, for example, "05  Mar at 3:07 PM". The pattern has two
			// spaces after the day.
			SimpleDateFormat sdf = new SimpleDateFormat("dd  MMM 'at' h:mm a");
			String finalValue = sdf.format(dateInput);
			holder.time.setText(finalValue);
		}	
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("dd  MMM 'at' h:mm a");
			String finalValue = sdf.format(dateInput);
			holder.time.setText(finalValue);
		}
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("dd  MMM 'at' h:mm a");
			String finalValue = sdf.format(dateInput);
			holder.time.setText(finalValue);
		}
		
		}
		if(selectionEnabled){
			// Selection is matched with FeedItem.equals, so it relies on how FeedItem defines
			// equality.
			if(selectedItems.contains(item)){
				holder.icon.setImageResource(R.drawable.checkmark);
				AppUtils.showView(holder.icon);
			}else{
				holder.icon.setImageResource(R.drawable.ic_right_arrow);
				holder.icon.setVisibility(View.INVISIBLE);
			}
		}
		
		//display image
		if(item.getImageUrl()!=null&&!item.getImageUrl().equals("")){
			imageLoader.display(item.getImageUrl(), holder.image);
		}
		return v;
	}

}
