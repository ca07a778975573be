/*
 * Shows the host profile's fields as label/value rows without fetching anything itself. The items
 * list is created once and handed to a KeyValueAdapter in onViewCreated. Each onResume clears it,
 * refills it through addRow from the ProfileActivity getters and notifies the adapter, so the rows
 * follow the host's current values.
 */
package com.obnomex.sparks.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.ProfileActivity;
import com.obnomex.sparks.adapters.KeyValueAdapter;
import com.obnomex.sparks.generics.ProfileChildFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Info tab: the fields of the profile ProfileActivity has loaded, one label/value row each. Empty
 * fields get no row. The rows are rebuilt on every resume, so edits returned to the activity show.
 */
public class ProfileInfoFragment extends ProfileChildFragment {
    @InjectView(R.id.listViewContent)
    private ListView listView;
    @InjectView(R.id.loadingCompoundContents)
    private LoadingCompound loadingView;

    @InjectResource(R.string.sparksEmailAddress)
    private String emailLabel;
    @InjectResource(R.string.sparksGender)
    private String genderLabel;
    @InjectResource(R.string.sparksYOB)
    private String yearOfBirthLabel;
    @InjectResource(R.string.sparksPhone)
    private String phoneLabel;
    @InjectResource(R.string.sparksInterests)
    private String interestsLabel;
    @InjectResource(R.string.sparksDescription)
    private String descriptionLabel;
    @InjectResource(R.string.sparksMale)
    private String maleText;
    @InjectResource(R.string.sparksFemale)
    private String femaleText;

    /**
     * The one list the adapter shows; it is refilled in place rather than replaced, since the
     * adapter was given this instance.
     */
    private ArrayList<LinkedHashMap<String, Object>> items = new ArrayList<LinkedHashMap<String, Object>>();
    private KeyValueAdapter adapter;

    /**
     * AppUtils.isEmpty is true for null and for whitespace-only text, so a value such as "  " gets
     * no row either.
     */
    private void addRow(String key, String value) {
        if (!AppUtils.isEmpty(value)) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("key", key);
            row.put("value", value);
            items.add(row);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_generic_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new KeyValueAdapter(getActivity(), R.id.textViewCell, items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is loaded here, so the loading view is hidden at once.
        AppUtils.hideLoading(loadingView);
        // With any other host the rows from the last fill stay as they were.
        if (getActivity() instanceof ProfileActivity) {
            ProfileActivity profile = (ProfileActivity) getActivity();
            // Clearing first keeps repeated resumes from stacking duplicate rows.
            items.clear();
            addRow(emailLabel, profile.getEmail());
            // Gender comes as "m" or "f".
            String gender = profile.getGender();
            // Matching ignores case: "M" shows the male text, "f" the female text, any other value
            // such as "x" shows as is, and null or blank adds no row.
            addRow(genderLabel, "m".equalsIgnoreCase(gender) ? maleText : "f".equalsIgnoreCase(gender) ? femaleText : gender);
            addRow(yearOfBirthLabel, profile.getDateOfBirth());
            addRow(phoneLabel, profile.getMobileNo());
            addRow(interestsLabel, profile.getInterest());
            addRow(descriptionLabel, profile.getDescription());
            adapter.notifyDataSetChanged();
        }
    }
}
