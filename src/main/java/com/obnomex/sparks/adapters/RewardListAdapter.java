/*
 * Binds Reward2 objects to reward rows showing the name, description, a pluralised point count, an
 * optional voucher id, an icon, and a background image whose alpha marks rewards that have a
 * status. getView recycles rows through a holder, sets the background alpha, then hands text and
 * icon binding to bindView. bindView is protected, so a subclass can change what a row shows while
 * keeping the recycling and the status shading.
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
import com.obnomex.sparks.models.Reward2;

import java.util.ArrayList;
import java.util.List;

public class RewardListAdapter extends BaseAdapter{

	private Context context;
	/**
	 * The constructor replaces this default with a string resource, and bindView overwrites
	 * pointLabel on every row.
	 */
	private String voucherIdLabel = "Voucher ID:";
	private String pointLabel = "Point";
	protected class RewardViewHolder {
		TextView name;
		TextView details;
		TextView voucherId;
		TextView points;
		ImageView icon;
		ImageView backgroundImage;
	}
	
	
	private List<Reward2> items = new ArrayList<Reward2>();
	private ImageLoader imageLoader;
	public RewardListAdapter(Context context,int textViewResourceId,List<Reward2> objects,ListView listView){
		super();
		this.context = context;
		voucherIdLabel = context.getResources().getString(R.string.sparksVoucherId);
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
		this.items = objects;
	}
	
	protected void bindView(RewardViewHolder holder, Reward2 reward, int position) {
		holder.name.setText(reward.getName());
		holder.details.setText(reward.getDescription());
		// getQuantityString picks the plural form from the count (in English, 1 selects the
		// singular form and 5 the plural), so the row text is the count followed by that word.
		pointLabel = context.getResources().getQuantityString(R.plurals.point, reward.getPoints());
		holder.points.setText(reward.getPoints()+" " + pointLabel);
		
		// Show the voucher ID only when the reward has one
		if(reward.hasVoucher()) {
			AppUtils.showView(holder.voucherId);
			holder.voucherId.setText(voucherIdLabel + " " + reward.getVoucherId());
		}
		else {
			AppUtils.hideView(holder.voucherId);
		}
		
		// Resetting to the placeholder keeps a recycled row from showing the previous reward's
		// icon when the new image URL is null or empty.
		holder.icon.setImageResource(R.drawable.ic_park_list_placeholder);
		if(reward.getImageUrl()!=null&&!reward.getImageUrl().equals("")){
			imageLoader.display(reward.getImageUrl(), holder.icon);
		}
	}
	
	
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		// Always returns null, so adapter-level item lookups give nothing; getView reads from the
		// list directly.
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RewardViewHolder holder;
		View v=convertView;
		if(convertView == null)
		{
			holder = new RewardViewHolder();
			 LayoutInflater inflater = (LayoutInflater) this.context
				      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 v = inflater.inflate(R.layout.cell_reward,null);
			 holder.name = (TextView)v.findViewById(R.id.textViewRewardName);
			 holder.details = (TextView)v.findViewById(R.id.textViewRewardDetails);
			 holder.voucherId = (TextView)v.findViewById(R.id.textViewRewardVoucherId);
			 holder.points = (TextView)v.findViewById(R.id.textViewRewardPoints);
			 holder.icon = (ImageView)v.findViewById(R.id.imageViewRewardIcon);
			 holder.backgroundImage = (ImageView) v.findViewById(R.id.imgeView);
			 v.setTag(holder);
		}
		else
		{
			holder = (RewardViewHolder)v.getTag();
		}
		
		Reward2 reward = items.get(position);
		// A null status or the literal text "null" makes the background fully transparent (alpha
		// 0). Any other status shows it at alpha 160 of 255.
		if(reward.getStatus()!=null){
			if(!reward.getStatus().equals("null")){
				holder.backgroundImage.setImageAlpha(160);
			}else{
				holder.backgroundImage.setImageAlpha(0);
			}
		}else{
			holder.backgroundImage.setImageAlpha(0);
		}
	
		// Runs after the alpha is set, so an overriding bindView keeps the status shading.
		bindView(holder, reward, position);
		return v;
	}

}
