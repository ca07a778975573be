/*
 * Shows strings in cell_single rows, either as plain text or, after setHtmlEnabled(true), parsed
 * through Html.fromHtml. The flag is read at bind time, so changing it affects only rows bound
 * afterwards. Rows already visible keep their old form until the list rebinds them. Items are read
 * through getItem, so they follow ArrayAdapter's own storage.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnomex.sparks.R;

import java.util.ArrayList;

public class HtmlStringAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * Defaults to false, so plain text is shown until setHtmlEnabled is called.
     */
    private boolean htmlEnabled;

    public HtmlStringAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
        this.context = context;
    }

    public void setHtmlEnabled(boolean enabled) {
        htmlEnabled = enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StringHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.cell_single, null);

            holder = new StringHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textViewCell);

            convertView.setTag(holder);
        } else {
            holder = (StringHolder) convertView.getTag();
        }

        String text = getItem(position);
        // If the layout has no textViewCell, this check leaves the row blank instead of throwing.
        if (holder.textView != null) {
            if (htmlEnabled) {
                holder.textView.setText(Html.fromHtml(text));
            } else {
                holder.textView.setText(text);
            }
        }
        return convertView;
    }

    private class StringHolder {
        TextView textView;
    }
}
