/*
 * Lists Reward items by their provideUrl text and shows a marker image on rows whose position
 * appears in the list given to setSelectedPositions. Each row is inflated afresh, so nothing
 * carries over between binds.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Reward;

import java.util.ArrayList;
import java.util.List;

public class SelectableItemAdapter extends BaseAdapter
{
	public static class ItemViewHolder {
		public TextView text;
		public ImageView image;
	}
	
	
    private Context context;
    private int layoutResId;
    private List<Reward> items = new ArrayList<Reward>();
    private List<Integer> selectedPositions = new ArrayList<Integer>();

    public SelectableItemAdapter(Context context, List<Reward> items, int layoutResId)
    {
		this.context = context;
		this.items=items;
        this.layoutResId = layoutResId;
    
    }

    /**
     * The list is kept by reference and read on every bind; null is accepted and shows no marks.
     */
    public void setSelectedPositions(List<Integer> selectedPositions){
    	this.selectedPositions = selectedPositions;
    }
    public int getCount() { return items.size(); }
    public Object getItem(int position) { return null; }
    public long getItemId(int position) { return 0; }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored and a new row is inflated each call, which is why the holder is
        // never stored in a tag.
        View row = LayoutInflater.from(context).inflate(layoutResId, null);
        ItemViewHolder holder = new ItemViewHolder();
        holder.text = (TextView) row.findViewById(R.id.text);
        holder.image = (ImageView) row.findViewById(R.id.image);

        holder.image.setVisibility(View.GONE);
        if(selectedPositions != null){
        	for(int i =0; i < selectedPositions.size(); i++){
	        	// Integer on one side and int on the other makes the comparison unbox and compare
	        	// values. Duplicates in the list only set the mark again.
	        	if(selectedPositions.get(i) == position){
	        		holder.image.setVisibility(View.VISIBLE);
	            }
	           
	        }
        }
        

        holder.text.setText(items.get(position).provideUrl());

        return row;
    }


}
