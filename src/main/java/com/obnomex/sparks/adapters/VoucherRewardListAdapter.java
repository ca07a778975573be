/*
 * Reuses RewardListAdapter's row recycling and status shading but overrides bindView to show only
 * the name, a grey description and the icon. It keeps its own ImageLoader, built from the same
 * placeholder, for the icons.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;

import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Reward2;

import java.util.List;

public class VoucherRewardListAdapter extends RewardListAdapter {
	private ImageLoader imageLoader2;
	public VoucherRewardListAdapter(Context context, int textViewResourceId,List<Reward2> objects,ListView listView) {
		super(context, textViewResourceId, objects,listView);
		imageLoader2 = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));

	}

	@Override
	protected void bindView(RewardViewHolder holder, Reward2 reward, int i) {
		// Points and voucher id are hidden on every bind, so no recycled row shows them.
		AppUtils.hideView(holder.points);
		AppUtils.hideView(holder.voucherId);
		holder.name.setText(reward.getName());
		holder.details.setText(reward.getDescription());
		// The grey text colour is applied to every row this adapter binds.
		holder.details.setTextColor(Color.GRAY);
		// Resetting to the placeholder before the optional image load keeps a recycled row from
		// showing the previous reward's icon.
		holder.icon.setImageResource(R.drawable.ic_park_list_placeholder);
		if(reward.getImageUrl()!=null&&!reward.getImageUrl().equals("")){
			imageLoader2.display(reward.getImageUrl(), holder.icon);
		}
	}

}
