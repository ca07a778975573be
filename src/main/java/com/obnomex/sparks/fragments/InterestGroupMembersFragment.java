/*
 * Displays the members held by the hosting InterestGroupDetailsActivity and makes no request of
 * its own. On the first resume that finds members, they are copied into the list the adapter
 * shares. Tapping a member opens ProfileActivity with that member's account id passed as a string.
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
import com.obnomex.sparks.activities.InterestGroupDetailsActivity;
import com.obnomex.sparks.activities.ProfileActivity;
import com.obnomex.sparks.adapters.FriendListAdapter2;
import com.obnomex.sparks.generics.BaseFragment;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class InterestGroupMembersFragment extends BaseFragment {
    @InjectView(R.id.listViewContent)
    private ListView listView;

    @InjectView(R.id.loadingCompoundContents)
    private LoadingCompound loadingView;

    private InterestGroupDetailsActivity detailsActivity;
    private FriendListAdapter2 adapter;
    /**
     * The adapter is built over this list, so the copy in onResume shows after
     * notifyDataSetChanged.
     */
    private ArrayList<InterestGroup> members = new ArrayList<>();

    private void setupItemClicks() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no headers or footers, so the tapped position indexes members
                // directly.
                InterestGroup member = members.get(position);
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("id", String.valueOf(member.getAccountId()));
                startActivity(intent);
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
        // Copies only once: a non-empty local list is never refreshed, and if the activity has no
        // members yet, a later resume tries again.
        if(detailsActivity != null && members.isEmpty() && detailsActivity.getMembers().size() > 0){
            members.addAll(detailsActivity.getMembers());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No loading step exists here, so the loader is hidden immediately.
        AppUtils.hideLoading(loadingView);
        adapter = new FriendListAdapter2(getActivity(), R.id.textViewFName, members, listView);
        listView.setAdapter(adapter);
        setupItemClicks();
    }
}
