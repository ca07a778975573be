/*
 * Supplies the 26 letters A to Z as list rows, one TextView per letter. Row position, item id and
 * letter index are all the same number. Rows are built in code, so no layout resource is needed.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The A-Z index beside the heritage tree list: one small centred letter per row, in the order of
 * the screen's letters array, so a row position is the letter's index.
 */
public class LetterListAdapter extends BaseAdapter {

    /**
     * The row count is 26, so positions run from 0 to 25.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final Context context;

    public LetterListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return LETTERS.length();
    }

    @Override
    public Object getItem(int position) {
        // Position 2 gives "C". A position outside 0–25 makes charAt throw.
        return String.valueOf(LETTERS.charAt(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast is safe here because this adapter only ever makes plain TextViews as its rows.
        TextView letterView = (TextView) convertView;
        if (letterView == null) {
            letterView = new TextView(context);
            letterView.setGravity(Gravity.CENTER);
            // setTextSize(float) takes scaled pixels, so this is 11sp.
            letterView.setTextSize(11);
        }
        letterView.setText((String) getItem(position));
        return letterView;
    }
}
