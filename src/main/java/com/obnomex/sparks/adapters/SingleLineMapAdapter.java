/*
 * Shows each LinkedHashMap item as one line of text in a cell_single row, using the map's "value"
 * entry converted with toString(). Rows are inflated once and reused through a CellHolder kept as
 * the view's tag.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnomex.sparks.R;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Single line list adapter, using hashmap as items
 *
 */
public class SingleLineMapAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {

    public SingleLineMapAdapter(Context context, int layoutResourceId, List<LinkedHashMap<String, Object>> items) {
        super(context, layoutResourceId, items);
    }

    private class CellHolder {
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.cell_single, null);

            // The holder is made only for a new row; recycled rows fetch it from the tag and skip
            // findViewById.
            holder = new CellHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textViewCell);

            convertView.setTag(holder);
        } else {
            holder = (CellHolder) convertView.getTag();
        }

        LinkedHashMap<String, Object> item = getItem(position);
        // Binding is skipped when the layout lacks textViewCell or the map has no "value"; the
        // view then keeps whatever text it showed before.
        if (holder.textView != null && item.get("value") != null) {
            holder.textView.setText(item.get("value").toString());
        }

        return convertView;
    }
}
