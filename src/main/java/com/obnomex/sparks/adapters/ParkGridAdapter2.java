/*
 * Fills a grid with Reward cells, each showing the reward's provideUrl text over an image chosen
 * by position from a fixed set of drawables. Cell size is recomputed from the parent's width on
 * every bind. getItem and getItemId return fixed values, so rows are bound straight from the items
 * list.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Reward;

import java.util.ArrayList;

public class ParkGridAdapter2 extends BaseAdapter{

	private class ParkCellHolder {
		ImageView image;
		TextView text;
		ImageView overlay;
	}
	
	private Context context;
	private ArrayList<Reward> items = new ArrayList<Reward>();
	 private ImageLoader imageLoader; 
	
	public ParkGridAdapter2(Context context, int layoutResId, ArrayList<Reward> items, GridView gridView)
    {
		this.context = context;
		 imageLoader=new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
		this.items = items;
    
    }
	
	@Override
	public int getCount() {
		return items.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		 ParkCellHolder holder;
		    if (convertView == null) {
		        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = vi.inflate(R.layout.cell_single_park, null);
		        holder = new ParkCellHolder();
		        holder.text = ((TextView) convertView.findViewById(R.id.textViewCell));
		        holder.image = ((ImageView) convertView.findViewById(R.id.imageViewCell));
		        holder.overlay = ((ImageView) convertView.findViewById(R.id.image));
		        // Cells are half the parent's width minus one pixel wide and a third of it tall,
		        // so a 720-pixel parent gives 359 by 240.
		        convertView.setLayoutParams(new GridView.LayoutParams(parent.getWidth()/2-1,parent.getWidth()/3));
		        convertView.setTag(holder);

		      } else {
		    	  holder = (ParkCellHolder) convertView.getTag();
		    	  // Size is reapplied to recycled cells too, so every cell follows the parent's
		    	  // current width.
		    	  convertView.setLayoutParams(new GridView.LayoutParams(parent.getWidth()/2-1,parent.getWidth()/3));
		      }

		    Reward item = items.get(position);
		
		    holder.text.setText(item.provideUrl());
		    // The overlay is hidden on every bind.
		    holder.overlay.setVisibility(View.GONE);
		    	// The image gets the same size as the cell, so it fills it.
		    	holder.image.setLayoutParams(new FrameLayout.LayoutParams(parent.getWidth()/2-1,parent.getWidth()/3));
		    	// Positions 0 to 7 each map to their own drawable, and the branches are not in
		    	// position order. Higher positions set no image, so the cell keeps whatever image
		    	// it already holds.
		    	if(position == 0){
		    		holder.image.setImageResource(R.drawable.event_upcoming_image);
	    		}
		    	else if(position == 1){
		    		holder.image.setImageResource(R.drawable.events_walks_tours);
		    	}else if(position == 6){
		    		holder.image.setImageResource(R.drawable.events_festivals);
	    		}else if(position == 4){
	    			holder.image.setImageResource(R.drawable.events_exhibition_conference);
	    		}else if(position == 5){
	    			holder.image.setImageResource(R.drawable.events_lecture_talk);
	    		}else if(position == 2){
	    			holder.image.setImageResource(R.drawable.events_workshop);
	    		}else if(position == 7){
	    			holder.image.setImageResource(R.drawable.events_competition);
	    		}else if(position == 3){
	    			holder.image.setImageResource(R.drawable.events_performance);
	    		}
		    

		    return convertView;
		
	}

}
