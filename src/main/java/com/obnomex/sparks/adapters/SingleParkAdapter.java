/*
 * Fills grid cells from a list of Reward objects, each showing the image at getLabel() with
 * provideUrl() as its title. Cell and image sizes are computed from the parent's width at bind
 * time, and rows are reused through a holder kept in the view tag.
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

public class SingleParkAdapter extends BaseAdapter {
	
	
	private Context context;
	private ArrayList<Reward> items = new ArrayList<Reward>();
	private ImageLoader imageCache;

	public SingleParkAdapter(Context context, int resource,
			ArrayList<Reward> objects, ConstantGridView listView) {
		super();
		this.context = context;		
		items = objects;
		
		this.imageCache = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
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
	public View getView(int position, View row, ViewGroup parent) {
		
		SingleParkHolder holder = null;
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.cell_single_park, parent, false);
			// Each cell is half the parent's width less one pixel wide and a third of that width
			// tall, so a 720-pixel parent gives 359 by 240. This size is set only when the row is
			// first inflated.
			row.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth()/2 - 1, parent.getWidth()/3));
			holder = new SingleParkHolder();
			holder.titleView = (TextView) row.findViewById(R.id.textViewCell);
			holder.imageView = (ImageView) row.findViewById(R.id.imageViewCell);
			holder.imageOverlay = (ImageView) row.findViewById(R.id.image);
			row.setTag(holder);
		}
		
		else {
			holder = (SingleParkHolder) row.getTag();
		}
		
		Reward n = items.get(position);
		holder.titleView.setText(n.provideUrl());
		// The image size is reset on every bind, so recycled cells follow the parent's current
		// width.
		holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(parent.getWidth()/2 - 1, parent.getWidth()/3));
		// A null or empty label shows the placeholder instead, replacing any image left in the
		// recycled cell.
		if(n.getLabel() != null && !n.getLabel().equals(""))
			imageCache.display(n.getLabel(), holder.imageView);
		else
			holder.imageView.setImageResource(R.drawable.ic_park_list_placeholder);
		
		return row;
	}
	
	private class SingleParkHolder {
		ImageView imageView;
		TextView titleView;
		ImageView imageOverlay;
	}

}
