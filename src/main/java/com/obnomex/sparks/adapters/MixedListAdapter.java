/*
 * Keeps one list of LinkedHashMap rows that mixes section headers with ordinary entries. Headers
 * are drawn with cell_header and entries with cell_single. addHeader records each header's index
 * in headerPositions as it is appended, and getItemViewType looks positions up there; since rows
 * can only be appended, those indexes stay valid. Neither add method calls notifyDataSetChanged,
 * so callers do that after adding to a list on screen. Both row kinds show "value" as text and an
 * optional Drawable under "image" as a left icon.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.sparks.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeSet;

public class MixedListAdapter extends BaseAdapter {

    private ArrayList<LinkedHashMap<String, Object>> items = new ArrayList<LinkedHashMap<String, Object>>();
    /**
     * Sorted indexes of header rows. For example, addHeader, addItem, addHeader stores {0, 2}.
     */
    private TreeSet<Integer> headerPositions = new TreeSet<Integer>();
    private LayoutInflater inflater;

    public MixedListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public LinkedHashMap<String, Object> getMap(int position) {
        return items.get(position);
    }

    public void addHeader(String headerName) {
        LinkedHashMap<String, Object> header = new LinkedHashMap<String, Object>();
        header.put("value", headerName);
        items.add(header);
        // The header was just appended, so its index is size minus one.
        headerPositions.add(items.size() - 1);
    }

    public void addItem(final LinkedHashMap<String, Object> item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMap(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a header and 0 an entry; both stay below getViewTypeCount's 2, so the ListView
        // recycles the two layouts separately and convertView always matches this type.
        return (headerPositions.contains(position) ? 1 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.cell_single, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.textViewCell);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.cell_header, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.textViewHeaderName);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LinkedHashMap<String, Object> map = items.get(position);
        // A null "value" leaves the row's existing text unchanged.
        if (map.get("value") != null) {
            String value = map.get("value").toString();
            holder.textView.setText(value);
        }

        // The icon is cleared first so that a recycled row does not keep the previous row's image
        // when this map has none.
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (map.get("image") != null && map.get("image") instanceof Drawable) {
            Drawable icon = (Drawable) map.get("image");
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private class ViewHolder {
        public TextView textView;
    }


}
