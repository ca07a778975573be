/*
 * Builds a flat list of Favourite rows interleaved with section headers. Headers are stored as
 * Favourite entries built from the header text, and their indices are recorded in a TreeSet.
 * getItemViewType reports 1 for those indices and 0 otherwise, matching getViewTypeCount of 2, so
 * the list recycles header and normal rows separately and each type inflates its own layout.
 * Callers add entries in display order. add and addHeader do not notify the list of changes; clear
 * does.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Favourite;

import java.util.ArrayList;
import java.util.TreeSet;

public class SectionedListAdapter extends BaseAdapter
{
	private ArrayList<Favourite> items = new ArrayList<Favourite>();
	/**
	 * Holds the indices of header entries; only addHeader adds to it and only clear empties it.
	 */
	private TreeSet<Integer> headerPositions = new TreeSet<Integer>();
	private LayoutInflater inflater;
	public SectionedListAdapter(Context context) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public Favourite getItemAt(int position)
	{
		return items.get(position);
	}

	public void clear()
	{
		items.clear();
		headerPositions.clear();
		this.notifyDataSetChanged();
	}
	public void add(Favourite cat)
	{
		items.add(cat);
	}
	public void addHeader(String header)
	{
		Favourite cat = new Favourite(-1, 0, header);
		items.add(cat);
		// Records the index of the entry just appended; after three entries, for example, the
		// header is recorded at index 3.
		headerPositions.add(items.size()-1);
	}

	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever entries before a row change.
		return position;
	}
	@Override
	public int getItemViewType(int position) {
		return (headerPositions.contains(position) ? 1 : 0);
	}

	
	private class SectionHolder
	{
		TextView label;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SectionHolder holder;
		int type = getItemViewType(position);
		View v = convertView;
		if(v==null)
		{
			holder = new SectionHolder();
			// Because the list hands back only a convertView of the same type, the holder read
			// from its tag fits this type's layout.
			switch (type) {
			case 0:
				v = inflater.inflate(R.layout.cell_single, null);
				holder.label = (TextView)v.findViewById(R.id.textViewCell);
				break;
			case 1:
				v = inflater.inflate(R.layout.cell_header, null);
				holder.label = (TextView)v.findViewById(R.id.textViewHeaderName);
				break;
			default:
				break;
			}
			v.setTag(holder);
		}
		else
		{
			holder = (SectionHolder)v.getTag();
		}
		
		Favourite cat = items.get(position);
		holder.label.setText(cat.getName());

		return v;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
