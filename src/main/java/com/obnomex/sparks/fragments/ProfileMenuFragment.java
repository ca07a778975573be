/*
 * Shows a fixed three-row menu for the profile owner and starts the matching listing screen on a
 * tap. Rows are added in a fixed order, and the click handler maps positions 0, 1 and 2 to
 * must-tries, interest groups, and titles and badges. Each screen gets profileId under the extra
 * keys that screen uses.
 */
package com.obnomex.sparks.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.InterestGroupListingActivity;
import com.obnomex.sparks.activities.MustTryListingActivity;
import com.obnomex.sparks.activities.TitleBadgesActivity;
import com.obnomex.sparks.adapters.StringListAdapter;
import com.obnomex.sparks.generics.ProfileChildFragment;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Content tab: opens the profile owner's must-tries, interest groups, and titles and badges, each
 * screen in its per-user mode.
 */
public class ProfileMenuFragment extends ProfileChildFragment {
    @InjectView(R.id.listViewContent)
    private ListView listView;
    @InjectView(R.id.loadingCompoundContents)
    private LoadingCompound loadingView;

    @InjectResource(R.string.sparksMustTries)
    private String mustTriesLabel;
    @InjectResource(R.string.sparksInterestGroup)
    private String interestGroupsLabel;
    @InjectResource(R.string.sparksBadges)
    private String badgesLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_generic_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu is built locally, so there is nothing to wait for and the loading view is
        // hidden right away.
        AppUtils.hideLoading(loadingView);

        // The row order is the order of the switch below.
        StringListAdapter adapter = new StringListAdapter(getActivity());
        adapter.addText(mustTriesLabel);
        adapter.addText(interestGroupsLabel);
        adapter.addText(badgesLabel);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stays null for any position outside 0 to 2, in which case nothing starts.
                Intent intent = null;
                // A new row needs both an addText call in the right place and a case with its
                // position here; reordering one without the other opens the wrong screen.
                switch (position) {
                    case 0:
                        intent = new Intent(getActivity(), MustTryListingActivity.class);
                        // "profile" true selects the per-user mode, with the owner in "id".
                        intent.putExtra("profile", true);
                        intent.putExtra("id", profileId);
                        break;
                    case 1:
                        intent = new Intent(getActivity(), InterestGroupListingActivity.class);
                        // This screen uses other keys: "account" for the mode and "account_id" for
                        // the owner, plus the row label under "name".
                        intent.putExtra("account", true);
                        intent.putExtra("account_id", profileId);
                        intent.putExtra("name", interestGroupsLabel);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), TitleBadgesActivity.class);
                        // Only the owner's id is passed here, with no mode flag.
                        intent.putExtra("id", profileId);
                        break;
                    default:
                        break;
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
    }
}
