/*
 * Backs a Spinner with LinkedHashMap items, building plain TextViews in code instead of inflating
 * a layout and showing each map's "value" entry. getView draws the closed spinner in 18sp text,
 * coloured PapayaWhip for position 0 and White otherwise. getDropDownView draws black, padded rows
 * of up to three lines that end in an ellipsis. Both methods print and swallow any exception while
 * binding, so a missing "value" leaves the view with its earlier content instead of failing the
 * spinner.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnomex.sparks.R;

import java.util.LinkedHashMap;
import java.util.List;

public class SpinnerMapAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {

    public SpinnerMapAdapter(Context context, int layoutResourceId, List<LinkedHashMap<String, Object>> items) {
        super(context, layoutResourceId, items);
    }

    /**
     * Top and bottom padding come from mainTBMargin as whole pixels; the horizontal padding uses
     * mainLRMargin the same way.
     */
    private int getVerticalPadding() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.mainTBMargin);
    }

    private int getHorizontalPadding() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.mainLRMargin);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new TextView(getContext());
            // Padding is applied only when the TextView is created, because recycled views already
            // carry it.
            convertView.setPadding(getHorizontalPadding(), getVerticalPadding(), getHorizontalPadding(), getVerticalPadding());
        }

        try {
            // setSingleLine(false) together with setMaxLines(3) lets a long label wrap to three
            // lines before it is cut with an ellipsis.
            LinkedHashMap<String, Object> item = getItem(position);
            ((TextView) convertView).setTextColor(Color.BLACK);
            ((TextView) convertView).setEms(10);
            ((TextView) convertView).setTextSize(18);
            ((TextView) convertView).setSingleLine(false);
            ((TextView) convertView).setMaxLines(3);
            ((TextView) convertView).setEllipsize(TextUtils.TruncateAt.END);
            ((TextView) convertView).setText(item.get("value").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new TextView(getContext());
        }

        try {
            // Black is set first and replaced by the position-based colour below once the text has
            // been set.
            LinkedHashMap<String, Object> item = getItem(position);
            ((TextView) convertView).setTextColor(Color.BLACK);
            ((TextView) convertView).setEms(10);
            ((TextView) convertView).setTextSize(18);
            ((TextView) convertView).setText(item.get("value").toString());

            if (position == 0) {
                ((TextView) convertView).setTextColor(getContext().getResources().getColorStateList(R.color.PapayaWhip));
            } else {
                ((TextView) convertView).setTextColor(getContext().getResources().getColorStateList(R.color.White));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

}
