/*
 * Feeds a GridView with one image cell per string key, loading each one through an ImageLoader
 * built with the park-list placeholder. Cells are recycled through a holder kept in the tag. Each
 * bind clears the image before starting a load, so a reused cell does not keep an earlier picture
 * while the new one arrives.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter
{
	private List<String> images = new ArrayList<String>();
	private Context context;
	private boolean[] checked;
	private Bitmap[] bitmaps;
	private ImageLoader imageLoader;


	/**
	 * The checked and bitmaps arrays are sized from the image count here and keep that length
	 * afterwards.
	 */
	public GalleryAdapter(Context context, int resource, List<String> images, GridView galleryList) {

		checked = new boolean[images.size()];
		bitmaps = new Bitmap[images.size()];
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
		this.images = images;
		this.context = context;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		GalleryHolder holder;
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_gallery, null);
			holder = new GalleryHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewGalleryCell);

			convertView.setTag(holder);
		} else {
			holder = (GalleryHolder) convertView.getTag();
		}

		String key = images.get(position);

		// The null check covers a layout without that image view; a null or empty key leaves the
		// cleared cell blank.
		if(holder.imageView != null){

			holder.imageView.setImageBitmap(null);
			if(key != null && !key.equals(""))
				imageLoader.display(key, holder.imageView);
		}

		return convertView;
	}

	private class GalleryHolder {

		ImageView imageView;
	}
}
