/*
 * Shows rows built from string-keyed maps, using "main_text" and "sub_text" for two text fields
 * and "icon_url" for an image. When a row has a URL but no Bitmap under "image", getView starts an
 * ImageLoadTask for that position. The task's callback stores the Bitmap in the map under "image"
 * and redraws the row if it is on screen. The requested array, indexed by position, keeps a
 * position from being fetched again while its flag is set.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.sparks.R;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A class that provides item views for an array adapter. This class handles
 * image views asynchronously such that the UI does not wait for the image to be
 * downloaded from the remote server before displaying the text view.
 *
 */
public class ImageListAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> implements ImageLoadTask.ImageDownloadListener {

    // Attributes
    private ListView listView;
    /**
     * One flag per adapter position, set when a download starts and never cleared. It is sized
     * from the initial list and resized in notifyDataSetChanged.
     */
    private boolean[] requested;

    // CTOR
    public ImageListAdapter(Context context, int resource, int textViewResourceId, List<LinkedHashMap<String, Object>> objects, ListView view) {
        super(context, resource, textViewResourceId, objects);

        this.listView = view;
        requested = new boolean[objects.size()];

    }

    private class ImageCellHolder {

        ImageView image;
        TextView fieldValue;
        TextView fieldName;

    }

    /**
     * Re-binds one row in place if it is visible; rows off screen are left for their next normal
     * bind, which finds the stored Bitmap.
     */
    private void updateRowView(int itemPosition) {

        // First we obtain the position of the first visible list item
        int firstListItemPosition = listView.getFirstVisiblePosition();

        // Then the position of the last visible list item
        int index = listView.getLastVisiblePosition();

        LinkedHashMap<String, Object> rowItem = getItem(itemPosition);
        Object visibe_rowItem;

        for (int i = firstListItemPosition; i <= index; i++) {

            visibe_rowItem = listView.getItemAtPosition(i);
            // Identity comparison finds the same map instance. The child index is offset from the
            // first visible row, so a match at adapter row 12 with row 10 first visible updates
            // child 2.
            if (rowItem == visibe_rowItem) {

                // Finally we get view from the layout and update it
                View view = listView.getChildAt(i
                        - firstListItemPosition);
                listView.getAdapter().getView(itemPosition, view, listView);
                break;
            }

        }

    }

    @Override
    public void onImageDownloaded(int position, Bitmap decodedBitmap) {

        try {

            LinkedHashMap<String, Object> rowItem = getItem(position);
            // Mutates the shared map, so later binds show the image without downloading again.
            rowItem.put("image", decodedBitmap);
            updateRowView(position);

        } catch (Exception e) {
            // Failures here, such as an IndexOutOfBoundsException for a position no longer in the
            // adapter, are only logged.
            e.printStackTrace();
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageCellHolder holder = new ImageCellHolder();

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.cell_value_3, null);

            holder.image = (ImageView) convertView.findViewById(R.id.imageViewCell3);
            holder.fieldName = (TextView) convertView.findViewById(R.id.textViewFieldName);
            holder.fieldValue = (TextView) convertView.findViewById(R.id.textViewFieldValue);

            convertView.setTag(holder);
        } else {
            holder = (ImageCellHolder) convertView.getTag();
        }

        LinkedHashMap<String, Object> rowItem = getItem(position);

        if (rowItem.get("main_text") != null) {
            holder.fieldName.setText(rowItem.get("main_text").toString());
        }

        if (rowItem.get("sub_text") != null) {
            holder.fieldValue.setText(rowItem.get("sub_text").toString());
        }

        // The image is hidden by default, so a recycled row shows nothing until this item's Bitmap
        // exists.
        AppUtils.concealView(holder.image);
        if (rowItem.get("icon_url") != null) {

            // Only a Bitmap is displayed; any other object under "image" counts as not loaded.
            if (rowItem.get("image") != null && rowItem.get("image") instanceof Bitmap) {
                holder.image.setImageBitmap((Bitmap) rowItem.get("image"));
                AppUtils.showView(holder.image);
            } else if (!requested[position]) {

                // The flag is set before the task runs, so binds of this position during the
                // download do not start another task.
                requested[position] = true;

                ImageLoadTask taskLoadImage = new ImageLoadTask(position);
                taskLoadImage.setListener(this);
                // The task reports back through onImageDownloaded with the position given to its
                // constructor.
                taskLoadImage.execute(rowItem.get("icon_url").toString());

            }

        }

        return convertView;

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Keeps flags for surviving positions and adds false ones for new positions. Growing from
        // 3 to 5 items copies the first 3 flags; shrinking from 5 to 3 drops the last 2. Flags
        // follow positions, not items.
        boolean[] newArray = new boolean[this.getCount()];
        System.arraycopy(requested, 0, newArray, 0, Math.min(requested.length, newArray.length));
        requested = newArray;

    }

}
