/*
 * Binds a list of Checkable items to checkbox rows, showing each item's provideUrl text and
 * checked state. A tap on a checkbox is written back into the item, so the model keeps the checked
 * state when rows are recycled.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.obnomex.helpers.Checkable;
import com.obnomex.sparks.R;

import java.util.ArrayList;

public class CheckBoxListAdapter<T extends Checkable> extends ArrayAdapter<T> {

    private class CheckBoxCellHolder {
        CheckBox checkBox;
    }

    public CheckBoxListAdapter(Context context, int resource, int textViewResourceId, ArrayList<T> objects) {
        super(context, resource, textViewResourceId, objects);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh holder is built on every call, but on a recycled row it is replaced by the one
        // stored in the view's tag.
        CheckBoxCellHolder holder = new CheckBoxCellHolder();

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.custom_checkbox_layout, null);

            holder.checkBox = ((CheckBox) convertView.findViewById(R.id.checkBoxInterest));
            // This position tag is replaced at bind time by the row item itself, which is what the
            // click handler reads.
            holder.checkBox.setTag(position);
            convertView.setTag(holder);

            // Hook up click handler for the checkbox and attach reference to
            // list item
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    // The tag holds whichever item was last bound to this recycled checkbox, so
                    // the click updates the item now on screen rather than the one the row was
                    // created for.
                    T rowItem = (T) cb.getTag();
                    rowItem.setChecked(cb.isChecked());

                }
            });
        } else {
            holder = (CheckBoxCellHolder) convertView.getTag();

        }

        T rowItem = getItem(position);
        if (rowItem != null) {

            String text = rowItem.provideUrl();
            boolean checked = rowItem.isChecked();

            holder.checkBox.setText(text);
            // Checked state is reapplied on every bind because a recycled checkbox still shows the
            // previous item's state.
            holder.checkBox.setChecked(checked);
            holder.checkBox.setTag(rowItem);
        }

        return convertView;

    }

}
