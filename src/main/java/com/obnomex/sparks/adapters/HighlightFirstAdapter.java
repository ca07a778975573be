/*
 * Shows strings with ArrayAdapter's default row and recolours the text so that the first row uses
 * PapayaWhip and every other row uses White.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnomex.sparks.R;

import java.util.List;

/**
 * Adapter to make the first item a different color
 *
 */
public class HighlightFirstAdapter extends ArrayAdapter<String> {

    public HighlightFirstAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the row being a TextView, as ArrayAdapter's resource-id constructor
        // also requires. Both colour branches are needed because a recycled view may previously
        // have shown position 0.
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view;
        if (position == 0) {
            textView.setTextColor(getContext().getResources().getColorStateList(R.color.PapayaWhip));
        } else {
            textView.setTextColor(getContext().getResources().getColorStateList(R.color.White));
        }

        return view;
    }

}
