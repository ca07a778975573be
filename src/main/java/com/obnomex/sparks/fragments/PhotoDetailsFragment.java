/*
 * Shows one photo full-screen in a zoomable view. onViewCreated reads the "photo" URL from the
 * arguments and sizes the view, and onActivityCreated keeps the host only if it is a
 * PhotoDetailsActivity. onResume then loads the photo through an ImageLoader that has a
 * placeholder bitmap. These callbacks run in that order, so the URL and the host are both known by
 * the time loadPhoto runs.
 */
package com.obnomex.sparks.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.PhotoDetailsActivity;
import com.obnomex.sparks.generics.BaseFragment;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import roboguice.inject.InjectView;

public class PhotoDetailsFragment extends BaseFragment implements ImageLoadTask.DialogListener {

    private PhotoDetailsActivity activity;

    @InjectView(R.id.imageViewPhotoDetails)
    private ImageViewTouch photoView;

    private String photoUrl;

    private ImageLoader imageCache;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() instanceof PhotoDetailsActivity)
            activity = (PhotoDetailsActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageCache =
                new ImageLoader(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_park_list_placeholder));
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_details, container, false);
        // Retaining the instance means onCreate does not run again on rotation, so the ImageLoader
        // built there is reused.
        setRetainInstance(true);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Photos load only when the host is a PhotoDetailsActivity; with any other host the view
        // is left as inflated.
        if(activity != null)
            loadPhoto();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            photoUrl = args.getString("photo");
        }

        // The height leaves out the status bar so the view fills exactly the visible area, e.g. a
        // 1920 px screen with a 75 px bar gives 1845 px.
        int screenHeight = ImageUtils.getScreenHeight(getActivity())
                            - ImageUtils.getStatusBarHeight(getActivity());

        int screenWidth = ImageUtils.getScreenWidth(getActivity());

        photoView.getLayoutParams().height = screenHeight;
        photoView.getLayoutParams().width = screenWidth;
        photoView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
    }

    private void loadPhoto() {
        if(photoUrl != null) {
            imageCache.display(photoUrl, photoView);

        } else {
            // With no URL in the arguments, the placeholder drawable is set directly without going
            // through the loader.
            photoView.setImageResource(R.drawable.ic_park_list_placeholder);
        }
    }

    @Override
    public void cacheBitmap(String imageUrl, Bitmap bitmap) {
    }
}
