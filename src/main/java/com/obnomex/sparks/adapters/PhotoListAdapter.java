/*
 * Extends MapArrayAdapter so that a row whose map has an "icon_url" downloads that image once and
 * then shows it as the left drawable. bindView starts an ImageLoadTask keyed by row position and
 * marks that position in photoRequested. onImageDownloaded stores the bitmap under "photo" in the
 * same map and redraws the row if it is visible. photoRequested is sized to the item count and
 * resized in notifyDataSetChanged, so that method is called after the item list changes.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.ImageLoadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PhotoListAdapter extends MapArrayAdapter implements ImageLoadTask.ImageDownloadListener {

    /**
     * One flag per position, set once a download has started, so rebinding the row never starts a
     * second request.
     */
    private boolean[] photoRequested;
    private Context context;
    private ListView listView;

    public PhotoListAdapter(Context context, int layoutResourceId, ArrayList<LinkedHashMap<String, Object>> items, ListView list) {
        super(context, layoutResourceId, items);

        this.context = context;
        this.listView = list;

        photoRequested = new boolean[items.size()];
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Existing flags are kept by position. Growing from 3 to 5 items copies 3 flags and leaves
        // 2 false; shrinking from 5 to 3 drops the last 2.
        boolean[] newArray = new boolean[this.getCount()];
        System.arraycopy(photoRequested, 0, newArray, 0, Math.min(photoRequested.length, newArray.length));
        photoRequested = newArray;
    }

    /**
     * Finds the visible child showing this map by reference identity and rebinds it in place
     * through the list's adapter. An off-screen item is skipped and picks up its photo the next
     * time it is bound.
     */
    private void refreshRow(int position) {

        int first = listView.getFirstVisiblePosition();
        LinkedHashMap<String, Object> item = (LinkedHashMap<String, Object>) getItem(position);

        for (int i = first, j = listView.getLastVisiblePosition(); i <= j; i++){
            if (item == listView.getItemAtPosition(i)){
                // getChildAt counts from the first visible row. For example, position 12 with
                // first visible 10 is child 2.
                View v = listView.getChildAt(i - first);
                listView.getAdapter().getView(position, v, listView);
                break;
            }
        }
    }

    private void clearDrawables(TextView textView) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    @Override
    public void onImageDownloaded(int requestId, Bitmap bitmap) {
        try {
            LinkedHashMap<String, Object> item = (LinkedHashMap<String, Object>) getItem(requestId);
            item.put("photo", new BitmapDrawable(context.getResources(), bitmap));
            refreshRow(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void bindView(CellHolder holder, LinkedHashMap<String, Object> item, int position) {
        if (item != null) {
            if (item.get("value") != null) {
                String value = item.get("value").toString();
                holder.textView.setText(value);
            }

            // Cleared first so a recycled row never shows another item's image; the photo is
            // restored only if it has already been downloaded.
            clearDrawables(holder.textView);
            if (item.get("icon_url") != null) {
                if (item.get("photo") != null) {
                    if (item.get("photo") instanceof Drawable) {
                        Drawable photo = (Drawable) item.get("photo");
                        setPhoto(holder, photo);
                    }
                } else if (!photoRequested[position]) {
                    ImageLoadTask task = new ImageLoadTask(position);
                    task.setListener(this);
                    task.execute(item.get("icon_url").toString());
                    photoRequested[position] = true;
                }
            }
        }
    }


}
