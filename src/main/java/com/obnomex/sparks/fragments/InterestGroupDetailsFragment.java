/*
 * Builds a read-only details list from data held by the hosting InterestGroupDetailsActivity, with
 * no network request of its own. onActivityCreated keeps the activity when it has that type.
 * onResume then fills the MixedListAdapter once, as section headers each followed by rows made by
 * createRow. Tapping the row whose value equals the photos label opens the photo gallery with the
 * activity's image URLs, or shows an alert when there are none.
 */
package com.obnomex.sparks.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.InterestGroupDetailsActivity;
import com.obnomex.sparks.activities.PhotoGalleryActivity;
import com.obnomex.sparks.adapters.MixedListAdapter;
import com.obnomex.sparks.generics.BaseFragment;

import java.util.LinkedHashMap;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class InterestGroupDetailsFragment extends BaseFragment {
    @InjectView(R.id.listViewContent)
    private ListView listView;

    @InjectView(R.id.loadingCompoundContents)
    private LoadingCompound loadingView;

    @InjectResource(R.string.sparksNextActivity)
    private String nextActivityLabel;

    @InjectResource(R.string.sparksPlace)
    private String placeLabel;

    @InjectResource(R.string.sparksDateTime)
    private String dateTimeLabel;

    @InjectResource(R.string.sparksGroupOwnership)
    private String ownershipLabel;

    @InjectResource(R.string.sparksPhotos)
    private String photosLabel;

    @InjectResource(R.string.sparksKeywords)
    private String keywordsLabel;

    @InjectResource(R.string.sparksNotes)
    private String notesLabel;

    @InjectResource(R.drawable.ic_place)
    private Drawable placeIcon;

    @InjectResource(R.drawable.ic_calendar)
    private Drawable calendarIcon;

    @InjectResource(R.drawable.ic_time)
    private Drawable timeIcon;

    @InjectResource(R.drawable.ic_photos)
    private Drawable photosIcon;

    @InjectResource(R.string.sparksNoPhoto)
    private String noPhotoMsg;

    @InjectResource(android.R.drawable.divider_horizontal_bright)
    private Drawable divider;

    /**
     * Stays null when the host is another activity; then onResume adds no rows and photo taps do
     * nothing.
     */
    private InterestGroupDetailsActivity detailsActivity;

    private MixedListAdapter adapter;

    /**
     * Each row is a map with "value" and, only when an icon is given, "image"; the click handler
     * matches rows by their "value" text.
     */
    private LinkedHashMap<String, Object> createRow(String label, Drawable image) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("value", label);
        if(image != null){
            map.put("image", image);
        }
        return map;
    }

    private void setupItemClicks() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are identified by their "value" text rather than position, so the photos
                // row is found however many optional sections come before it.
                LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) adapter.getMap(position);
                if(map.get("value") != null && map.get("value").toString().equals(photosLabel)){
                    if(detailsActivity != null){
                        if(!detailsActivity.getImageUrls().isEmpty()){
                            Intent intent = new Intent(getActivity(), PhotoGalleryActivity.class);
                            // The image URLs are passed under the "photo" extra.
                            intent.putExtra("photo", detailsActivity.getImageUrls());
                            startActivity(intent);
                        }
                        else{
                            AppUtils.showAlert(getActivity(), null, noPhotoMsg);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() instanceof InterestGroupDetailsActivity){
            detailsActivity = (InterestGroupDetailsActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_generic_2, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is fetched here, so the loader is hidden straight away.
        AppUtils.hideLoading(loadingView);
        // The empty-adapter check keeps later resumes from adding the rows again; the adapter
        // already exists because onViewCreated runs before onResume.
        if(detailsActivity != null && adapter.getCount() == 0){
            String venue = detailsActivity.getVenue();
            String date = detailsActivity.getDate();
            String time = detailsActivity.getTime();
            String organizer = detailsActivity.getOrganizerFirstName();
            String keywords = detailsActivity.getInterestKeywords();
            String notes = detailsActivity.getNotes();

            // The title row comes first and has no header above it.
            LinkedHashMap<String, Object> map = createRow(nextActivityLabel, null);
            adapter.addItem(map);

            adapter.addHeader(placeLabel);
            map = createRow(venue, placeIcon);
            adapter.addItem(map);

            adapter.addHeader(dateTimeLabel);
            map = createRow(date, calendarIcon);
            adapter.addItem(map);
            // Time, notes and keywords are optional: a null value skips its row, and for notes and
            // keywords also the header.
            if(time != null){
                map = createRow(time, timeIcon);
                adapter.addItem(map);
            }
            if(notes != null){
                map = createRow(notes, null);
                adapter.addHeader(notesLabel);
                adapter.addItem(map);
            }
            if(keywords != null){
                map = createRow(keywords, null);
                adapter.addHeader(keywordsLabel);
                adapter.addItem(map);
            }

            // An empty header separates the photos row from the sections above it.
            adapter.addHeader("");

            map = createRow(photosLabel, photosIcon);
            adapter.addItem(map);

            adapter.addHeader(ownershipLabel);

            // The organizer's first name is shown under the ownership header.
            map = createRow(organizer, null);
            adapter.addItem(map);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.hideLoading(loadingView);
        // The adapter is created here so that onResume and the click handler can use it.
        adapter = new MixedListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setDivider(divider);
        setupItemClicks();
    }
}
