/*
 * Shows the names of Store items in a list, one row per item, using a row layout chosen by the
 * caller. Rows are recycled through convertView, and only the TextView with id "text" is filled
 * in.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Store;

import java.util.List;

/**
 * Rows of a place/location search: each row shows the place name. The list is the caller's own,
 * so callers change it and call notifyDataSetChanged.
 */
public class MapSearchAdapter extends ArrayAdapter<Store> {

    /**
     * This layout must contain a TextView with id R.id.text, or the cast or the setText call below
     * fails.
     */
    private final int layoutRes;
    private final LayoutInflater inflater;

    public MapSearchAdapter(Context context, List<Store> places, int layoutRes) {
        super(context, layoutRes, places);
        this.layoutRes = layoutRes;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false, so the row takes the parent's layout params but the list adds
            // the row itself.
            convertView = inflater.inflate(layoutRes, parent, false);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.text);
        nameView.setText(getItem(position).getName());
        return convertView;
    }
}
