/*
 * Binds a list of Campaign objects to promotion rows showing the title, the campaign's url text,
 * distance text, days-left text and an icon. Rows are reused through a holder kept in the view's
 * tag. Each bind first resets the icon to the placeholder and then hands the campaign's website
 * string to the ImageLoader when that string is non-empty.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Campaign;

import java.util.ArrayList;
import java.util.List;

public class PromotionListAdapter extends BaseAdapter{

	private Context context;

	private List<Campaign> items = new ArrayList<Campaign>();
	private ImageLoader imageLoader;

	public PromotionListAdapter(Context context, int textViewResourceId, List<Campaign> objects,ListView gridView)
	{
		super();
		// The placeholder bitmap is decoded once per adapter and given to the ImageLoader.
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
		this.items = objects;
		this.context = context;
	}
	private class PromotionViewHolder
	{
		TextView mainText;
		TextView subText;
		TextView distance;
		TextView daysLeft;
		ImageView icon;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns the Campaign itself, while getItemId is always 0.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PromotionViewHolder holder;
		View v=convertView;
		if(convertView == null)
		{
			holder = new PromotionViewHolder();
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.cell_promotion,null);
			holder.mainText = (TextView)v.findViewById(R.id.textViewPromotionMainText);
			holder.subText = (TextView)v.findViewById(R.id.textViewPromotionSubText);
			holder.distance = (TextView)v.findViewById(R.id.textViewPromotionDistance);
			holder.daysLeft = (TextView)v.findViewById(R.id.textViewPromotionDaysLeft);
			holder.icon = (ImageView)v.findViewById(R.id.imageViewPromotionIcon);
			v.setTag(holder);
		}
		else
		{
			holder = (PromotionViewHolder)v.getTag();
		}

		Campaign item = items.get(position);

		holder.mainText.setText(item.getTitle());
		holder.subText.setText(item.getUrl());
		// The icon is made visible on every bind, so a recycled row shows it again.
		AppUtils.showView(holder.icon);
		// Resetting to the placeholder first keeps a recycled row from showing the previous
		// campaign's icon when the new website string is null or empty.
		holder.icon.setImageResource(R.drawable.ic_park_list_placeholder);
		if(item.getWebsite()!=null&&!item.getWebsite().equals("")){
			imageLoader.display(item.getWebsite(), holder.icon);
		}
		holder.distance.setText(item.getDistanceText());
		holder.daysLeft.setText(item.getDaysLeftText());

		return v;
	}

}
