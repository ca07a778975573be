/*
 * Shows LinkedHashMap items in cell_single rows. The "value" entry becomes the text, and a
 * Drawable under "photo" becomes the left compound drawable. getView only handles view reuse and
 * delegates all filling to the protected bindView, which subclasses override. setPhoto and
 * CellHolder are protected so that overrides can reuse them.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnomex.sparks.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MapArrayAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {

    private ArrayList<LinkedHashMap<String, Object>> items;
    private Context context;

    public MapArrayAdapter(Context context, int layoutResourceId, ArrayList<LinkedHashMap<String, Object>> items) {
        super(context, layoutResourceId, items);

        this.context = context;
        this.items = items;
    }

    /**
     * Puts the drawable to the left of the text at its intrinsic size and clears the other three
     * sides.
     */
    protected void setPhoto(CellHolder holder, Drawable photo) {
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(photo, null, null, null);
    }

    /**
     * Absent or null keys, and a "photo" that is not a Drawable, are skipped without touching the
     * view. "value" is shown through toString(), so any object type works.
     */
    protected void bindView(CellHolder holder, LinkedHashMap<String, Object> item, int position) {
        if (item != null) {
            if (item.get("value") != null) {
                String value = item.get("value").toString();
                holder.textView.setText(value);
            }

            if (item.get("photo") != null) {
                if (item.get("photo") instanceof Drawable) {
                    Drawable photo = (Drawable) item.get("photo");
                    setPhoto(holder, photo);
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is built on every call, but it is kept only when a new row is inflated;
        // for a recycled row it is replaced by the tag's holder.
        CellHolder holder = new CellHolder();

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.cell_single, null);

            holder.textView = (TextView) convertView.findViewById(R.id.textViewCell);

            convertView.setTag(holder);
        } else {
            holder = (CellHolder) convertView.getTag();
        }

        LinkedHashMap<String, Object> item = getItem(position);
        bindView(holder, item, position);

        return convertView;
    }

    protected class CellHolder {
        TextView textView;
    }
}
