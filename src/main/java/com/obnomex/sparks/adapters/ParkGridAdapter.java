/*
 * Feeds a grid of park category cells from a list of Reward objects. Each cell shows the item's
 * provideUrl text over a drawable chosen only by position. Cells are recycled through a holder
 * stored in the view's tag. Both the cell and its image are sized from the parent's width: just
 * under half of it wide and a third of it tall.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.customviews.ConstantGridView;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Reward;

import java.util.ArrayList;

public class ParkGridAdapter extends BaseAdapter{

	private Context context;
	private ArrayList<Reward> items=new ArrayList<Reward>();
	private ImageLoader imageLoader;
	public ParkGridAdapter(Context context, int textViewResourceId,ArrayList<Reward> objects,ConstantGridView gridView){
		super();
		this.context = context;
		this.items = objects;
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));

	}
	private class ParkCellHolder
	{
		TextView textView;
		ImageView overlayImage;
		ImageView imageView;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Always returns null, so lookups through the adapter such as getItemAtPosition give null;
		// callers must read the Reward from the list they passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public  View getView(int position, View convertView, ViewGroup parent){
		ParkCellHolder holder;
		View v=convertView;
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent drops the layout params from the XML root, which is why
			// explicit AbsListView.LayoutParams are set next.
			v = inflater.inflate(R.layout.cell_single_park,null);
			holder = new ParkCellHolder();
			holder.textView = (TextView)v.findViewById(R.id.textViewCell);
			holder.imageView = (ImageView)v.findViewById(R.id.imageViewCell);
			holder.overlayImage = (ImageView)v.findViewById(R.id.image);
			// For a parent 720 px wide this gives a 359 x 240 cell, so two cells fit in one row
			// (718 px).
			v.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth()/2-1, parent.getWidth()/3));
			v.setTag(holder);

		}else{
			holder = (ParkCellHolder)v.getTag();
		}

		Reward reward = items.get(position);
		holder.textView.setText(reward.provideUrl());
		// The overlay is hidden on every bind, including recycled cells.
		holder.overlayImage.setVisibility(View.GONE);
		// The image is resized on each bind to the same dimensions as the cell.
		holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(parent.getWidth()/2 - 1, parent.getWidth()/3));
		// Positions 0 to 6 each map to one drawable. From position 7 on no image is set, so a
		// recycled cell keeps the image it last showed.
		if(position==0){
			holder.imageView.setImageResource(R.drawable.arts_heritage);
		}else if(position==1){
			holder.imageView.setImageResource(R.drawable.botanicgardens);
		}else if(position==2){
			holder.imageView.setImageResource(R.drawable.coastal);
		}else if(position==3){
			holder.imageView.setImageResource(R.drawable.community);
		}else if(position==4){
			holder.imageView.setImageResource(R.drawable.hotpark);
		}else if(position==5){
			holder.imageView.setImageResource(R.drawable.nature);
		}else if(position==6){
			holder.imageView.setImageResource(R.drawable.riverine);
		}
		return v;
	}
}
