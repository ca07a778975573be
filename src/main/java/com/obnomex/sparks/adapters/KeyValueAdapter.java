/*
 * Displays each map as a two-part row, taking the text for one view from the "key" entry and for
 * the other from the "value" entry, with views cached in a holder kept in the row tag.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnomex.sparks.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class KeyValueAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {

    private class KeyValueCellHolder {

        TextView key;
        TextView value;
    }

    private ArrayList<LinkedHashMap<String, Object>> items;
    private Context context;

    /**
     * items keeps the caller's list reference alongside the one given to ArrayAdapter.
     */
    public KeyValueAdapter(Context context, int textViewResourceId, ArrayList<LinkedHashMap<String, Object>> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        KeyValueCellHolder holder;

        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.cell_value_2, null);

            holder = new KeyValueCellHolder();

            holder.key = (TextView) convertView.findViewById(R.id.textViewFieldName);
            holder.value = (TextView) convertView.findViewById(R.id.textViewFieldValue);

            convertView.setTag(holder);
        } else
            holder = (KeyValueCellHolder) convertView.getTag();

        // Now set the contents of the view
        LinkedHashMap<String, Object> rowItem = getItem(position);

        // The null checks allow a layout missing either TextView and a map missing either entry;
        // in those cases the view keeps whatever text it already had.
        if (holder.key != null && rowItem.get("key") != null)
            holder.key.setText(rowItem.get("key").toString());

        if (holder.value != null && rowItem.get("value") != null)
            holder.value.setText(rowItem.get("value").toString());

        return convertView;
    }

}
