/*
 * Lists any UrlProvider items, one cell_single row each, with the row's text taken from the item's
 * provideUrl() result. Rows are inflated once and reused through a CellHolder kept in the view
 * tag.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnomex.helpers.UrlProvider;
import com.obnomex.sparks.R;

import java.util.List;

public class LabeledItemAdapter<T extends UrlProvider> extends ArrayAdapter<T> {

    public LabeledItemAdapter(Context context, int layoutResourceId, List<T> items) {
        super(context, layoutResourceId, items);
    }

    private class CellHolder {
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellHolder holder = null;

        // The holder is created only for a new row and stored as its tag, so later binds of the
        // recycled view skip findViewById.
        if (convertView == null) {
            holder = new CellHolder();

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.cell_single, null);
            holder.textView = (TextView) convertView.findViewById(R.id.textViewCell);

            convertView.setTag(holder);
        } else {
            holder = (CellHolder) convertView.getTag();
        }

        UrlProvider item = getItem(position);
        // The label is whatever provideUrl returns, so the type parameter only has to supply that
        // one method.
        holder.textView.setText(item.provideUrl());

        return convertView;
    }
}
