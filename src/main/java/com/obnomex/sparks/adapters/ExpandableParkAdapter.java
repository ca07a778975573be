/*
 * Shows Event lists grouped under titles in an expandable list. groupTitles supplies one header
 * per group and childItems holds each group's events at the same index, so the two lists must line
 * up. Child rows show a name, a venue, a formatted date range, an optional distance and an image
 * fetched by URL through a shared ImageLoader. Group headers get a title only when their group has
 * events.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Event;

import java.util.ArrayList;
import java.util.List;

public class ExpandableParkAdapter extends BaseExpandableListAdapter {
		
	private Context context;
	private List<String> groupTitles;
	private List<List<Event>> childItems;
	private ImageLoader imageLoader; 
	


	public ExpandableParkAdapter(Context context, int layoutResId, List<String> groupTitles, List<List<Event>> childItems, ListView listview) {
		
			this.groupTitles = new ArrayList<String>();
			this.childItems = new ArrayList<List<Event>>();
			this.context=context;
			// These assignments replace the empty lists made just above, so the caller's lists are
			// kept by reference and read on every later adapter call.
			this.childItems=childItems;
			this.groupTitles=groupTitles;
			// One decoded placeholder bitmap is given to the loader for all child rows.
			imageLoader=new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
			
	}

	private class PoiCellHolder{
		
		TextView name;
		TextView parentName;
		TextView distance;
		ImageView icon;
		TextView date;
		
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return childItems.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids come from Event.getId, although hasStableIds reports false.
		return childItems.get(groupPosition).get(childPosition).getId();
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		PoiCellHolder holder;

        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.cell_npark_poi, null);
            holder = new PoiCellHolder();

            holder.name = (TextView) convertView.findViewById(R.id.textViewPOINameListing);
            holder.parentName = (TextView) convertView.findViewById(R.id.textViewPOIParentName);
            holder.distance = (TextView) convertView.findViewById(R.id.textViewPOIDistanceListing);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageViewParkIcon);
            holder.date=(TextView) convertView.findViewById(R.id.textViewPOIDate);

            convertView.setTag(holder);
        } else
            holder = (PoiCellHolder) convertView.getTag();
          
          // Every field is looked up again from the row, so the holder's references are refreshed
          // on each bind whether the holder is new or recycled.
          holder.name = (TextView) convertView.findViewById(R.id.textViewPOINameListing);
          holder.parentName = (TextView) convertView.findViewById(R.id.textViewPOIParentName);
          holder.distance = (TextView) convertView.findViewById(R.id.textViewPOIDistanceListing);
          holder.icon = (ImageView) convertView.findViewById(R.id.imageViewParkIcon);
          holder.date=(TextView) convertView.findViewById(R.id.textViewPOIDate);
          // The date line is forced visible on every bind, regardless of the layout's initial
          // visibility.
          holder.date.setVisibility(View.VISIBLE);
          
          
           // With no groups at all, the inflated row is returned without content.
           if(childItems.size()>0){
        // Now set the contents of the view
       Event rowItem = childItems.get(groupPosition).get(childPosition);

        // Set the name of the POI
        holder.name.setText(rowItem.getName());
        // Display the parent name for the POI if it is set
        if (rowItem.getVenueName() != null) {
            holder.parentName.setText(rowItem.getVenueName());
            AppUtils.showView(holder.parentName);
        } else
            AppUtils.hideView(holder.parentName);
        
        
        String dateString = "";

        String sDate = AppUtils.formatDate(rowItem.getStartDate(), "dd MMM yyyy");
        String eDate = AppUtils.formatDate(rowItem.getEndDate(), "dd MMM yyyy");

        // With formatted dates A and B: both set and different gives "A - B". If they differ but
        // one is empty, concatenation yields the non-empty one. Equal values give A alone.
        if (!AppUtils.isEmpty(sDate) && !AppUtils.isEmpty(eDate) && !sDate.equals(eDate))
            dateString = sDate + " - " + eDate;
        else {
            if (!sDate.equals(eDate))
                dateString = sDate + eDate;
            else
                dateString = sDate;
        }

        holder.date.setText(dateString);

        // Display the loading image by default
        AppUtils.showView(holder.icon);
        // The placeholder goes in before the load, so a recycled icon does not keep the previous
        // event's image while the new one is fetched.
        holder.icon.setImageResource(R.drawable.ic_park_list_placeholder);

        // getWebsite supplies the image URL handed to the loader; null or blank leaves the
        // placeholder.
        if (rowItem.getWebsite() != null && !rowItem.getWebsite().equals("")) {

            // Load the image from its url into the icon
            imageLoader.display(rowItem.getWebsite(), holder.icon);


        }

        // Distance shows only when a subtitle is present and the distance is above zero; otherwise
        // it is hidden so a recycled row loses its old text.
        if (AppUtils.isEmpty(rowItem.getSubtitle()))
            AppUtils.hideView(holder.distance);
        else {


            if (rowItem.getDistance() > 0) {
                AppUtils.showView(holder.distance);
                holder.distance.setText(rowItem.getDistanceText());
            } else
                AppUtils.hideView(holder.distance);
        }
           }
           
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 when the outer list is empty, which keeps the get call from running on an
		// empty list.
		return childItems.size()>0?childItems.get(groupPosition).size():0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupTitles.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are simply the positions.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    
    	// A new header view is inflated on each call and convertView is not reused.
    	View row = LayoutInflater.from(context).inflate(R.layout.item_textview, null);
    	 TextView field = (TextView) row.findViewById(R.id.text);
        
         // Groups with no events get a header with no title, since text is set only when the group
         // has at least one child.
         if(childItems.size() > 0){
	    	 if(childItems.get(groupPosition).size() > 0){
	    		 String text = groupTitles.get(groupPosition);
	           field.setText(text);
	    	 }
         }
         
    	return row;
    	
	}


	@Override
	public boolean hasStableIds() {

		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}


}
