/*
 * Lists the friends of the profile whose id is profileId and opens a tapped friend in
 * ProfileActivity. loadFriends builds a FriendLoadTask against friendUrl plus the id; its
 * onResponse appends parsed friends to the list the adapter shows and switches the loading view
 * between content, message and error states. onResume loads only while the list is empty, retry
 * clears it first, and onDestroy cancels the latest task.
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
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.ProfileActivity;
import com.obnomex.sparks.adapters.FriendListAdapter2;
import com.obnomex.sparks.generics.ProfileChildFragment;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Friends tab: the friends of the profile's owner. A tap opens that friend's profile.
 */
public class ProfileListFragment extends ProfileChildFragment {
    @InjectView(R.id.listViewContent)
    private ListView listView;
    @InjectView(R.id.loadingCompoundContents)
    private LoadingCompound loadingView;

    private ArrayList<InterestGroup> friends = new ArrayList<InterestGroup>();
    private FriendListAdapter2 adapter;
    /**
     * The latest task, kept so onDestroy can cancel it; null until the first load.
     */
    private FriendLoadTask loadTask;

    private void loadFriends() {
        loadTask = new FriendLoadTask();
        // The id is appended with no separator, so friendUrl has to end where the id belongs.
        loadTask.setUrl(appHelper.friendUrl() + profileId);
        AppUtils.prepareRequest(loadTask, getActivity(), appInfo);
        loadTask.start2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_generic_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new FriendListAdapter2(getActivity(), R.id.textViewFName, friends, listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InterestGroup friend = (InterestGroup) adapter.getItem(position);
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                // The friend's numeric id is sent as text.
                intent.putExtra("id", String.valueOf(friend.getId()));
                startActivity(intent);
            }
        });
        loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showRetryView();
                // onResponse appends, so the old rows are cleared first or a retry would list them
                // twice.
                friends.clear();
                loadFriends();
            }
        });
    }

    /**
     * Loads only while the list is empty, so coming back from a friend's profile keeps it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (friends.isEmpty()) {
            loadFriends();
        } else {
            AppUtils.hideLoading(loadingView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if no load was ever started.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    private class FriendLoadTask extends HttpRequestTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onResponse(ApiResponse response) {
            // A null response means no answer came back at all, as when no server is listening.
            if (response == null) {
                loadingView.showNetworkError();
                return;
            }
            JSONObject body = response.getBody();
            try {
                if (response.getStatusCode() == 200) {
                    JSONArray friendArray = body.getJSONArray("results");
                    for (int i = 0; i < friendArray.length(); i++) {
                        // Entries that parseFriend turns into null are skipped rather than failing
                        // the page.
                        InterestGroup friend = JsonParser.parseFriend(friendArray.getJSONObject(i));
                        if (friend != null) {
                            friends.add(friend);
                        }
                    }
                    AppUtils.hideLoading(loadingView);
                    adapter.notifyDataSetChanged();
                } else {
                    // Any other status shows the body's message, e.g. a 403 with message "Wrong
                    // password" shows that text; a body without message ends in the JSONException
                    // branch.
                    loadingView.showMessage(null, body.getString("message"));
                }
            } catch (JSONException e) {
                // Also reached when a 200 body has no results array.
                loadingView.showUnknownError();
                e.printStackTrace();
            }
        }
    }
}
