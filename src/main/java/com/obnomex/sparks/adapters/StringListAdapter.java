/*
 * Lists plain strings, some of them marked as section headers, drawing headers with cell_header
 * and other rows with cell_single. addHeader stores the header text in the same list and records
 * its index in headerPositions, which getItemViewType checks. Rows are only appended, so those
 * indexes stay valid. Neither add method notifies observers, so callers call notifyDataSetChanged
 * after adding to a list on screen.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.sparks.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class StringListAdapter extends BaseAdapter {
    private ArrayList<String> items = new ArrayList<String>();
    /**
     * Indexes of header rows. For example, addText, addHeader, addText gives {1}.
     */
    private TreeSet<Integer> headerPositions = new TreeSet<Integer>();
    private LayoutInflater inflater;

    public StringListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public String getText(int position) {
        return items.get(position);
    }

    public void addText(String text) {
        items.add(text);
    }

    public void addHeader(String header) {
        items.add(header);
        headerPositions.add(items.size() - 1);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getText(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for a recorded header index and 0 otherwise. With getViewTypeCount returning
        // 2, the ListView recycles header and text rows separately, so convertView always matches
        // the type switched on below.
        return (headerPositions.contains(position) ? 1 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StringHolder holder = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new StringHolder();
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
            holder = (StringHolder) convertView.getTag();
        }

        String text = items.get(position);
        // Text is set on every bind, overwriting whatever a recycled row showed.
        holder.textView.setText(text);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private class StringHolder {
        public TextView textView;
    }
}
