/*
 * Lists parks fetched in a single request with "park_term" set to "park", with no paging. Each
 * result becomes a map with "id" and "value" for SingleLineMapAdapter. Tapping a park opens
 * InterestGroupListingActivity with that park's id and name. reload clears the list and fetches
 * again.
 */
package com.obnomex.sparks.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.InterestGroupListingActivity;
import com.obnomex.sparks.adapters.SingleLineMapAdapter;
import com.obnomex.sparks.generics.ContentListFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkListFragment extends ContentListFragment {
    private SingleLineMapAdapter adapter;
    /**
     * Each map holds an Integer "id" and a String "value", both added in handleResponse.
     */
    private ArrayList<LinkedHashMap<String, Object>> items = new ArrayList<>();

    private void setupItemClicks() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    LinkedHashMap<String, Object> map = items.get(position);
                    // The cast works because handleResponse stores the id as an Integer; any
                    // failure in this block is only logged and the tap does nothing.
                    int parkId = (Integer) map.get("id");
                    String name = map.get("value").toString();

                    Intent intent = new Intent(getActivity(), InterestGroupListingActivity.class);
                    intent.putExtra("parkid", parkId);
                    intent.putExtra("name", name);
                    startActivity(intent);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void handleResponse(JSONObject data) {
        try {
            JSONArray jsonArray = data.getJSONArray("results");
            for(int x=0; x < jsonArray.length(); x++){
                JSONObject inner = jsonArray.getJSONObject(x);

                // A result missing "id" or "name" throws here; the loader then shows an unknown
                // error, while maps added before it stay in items.
                int id = inner.getInt("id");
                String name = inner.getString("name");

                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                map.put("id", id);
                map.put("value", name);
                items.add(map);
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            loadingView.showUnknownError();
            e.printStackTrace();
        }
    }

    public void fetchParks(){
        ContentLoadTask loadTask = new ContentLoadTask();
        loadTask.setUrl(appHelper.getParksUrl());
        // Only the "park_term" parameter is sent; there are no page or limit values.
        loadTask.addQueryParam("park_term", "park");
        AppUtils.prepareRequest(loadTask, getActivity(), appInfo);
        loadTask.start2();
    }

    @Override
    public void reload() {
        AppUtils.showLoading(loadingView);
        items.clear();
        fetchParks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only while the list is empty, so returning to the fragment shows the loaded
        // parks again.
        if(items.isEmpty()){
            fetchParks();
        }
        else{
            AppUtils.hideLoading(loadingView);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SingleLineMapAdapter(getActivity(), R.id.textViewCell, items);
        listView.setAdapter(adapter);
        setupItemClicks();
    }
}
