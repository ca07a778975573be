/*
 * Shows a list of badge entries fetched from the server for one account. onCreate binds the
 * adapter to the shared rewards list and picks the account id. onResume starts a ContentLoadTask
 * only while that list is empty, and the task's response handler parses the results into the same
 * list and tells the adapter to redraw. Tapping any row opens the rewards help screen, and the
 * task is cancelled when the activity is destroyed.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.ImageListAdapter;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.generics.TrackedActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class TitleBadgesActivity extends TrackedActivity {

    @InjectView(R.id.listViewContent)                private ListView listView;
    @InjectView(R.id.loadingCompoundContents)        private LoadingCompound loadingView;

    private ImageListAdapter adapter;
    /**
     * The adapter is given this same list, so it is filled in place and the adapter shows the new
     * rows after notifyDataSetChanged. It is created in the constructor so it exists before
     * onCreate hands it over.
     */
    private ArrayList<LinkedHashMap<String, Object>> rewards;
    private String contentId;
    private ContentLoadTask loadTask;

    public TitleBadgesActivity() {
        super();
        rewards = new ArrayList<>();
    }

    /**
     * Every row leads to the same help screen; the position and id of the tapped row are not used.
     */
    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent next = new Intent(TitleBadgesActivity.this, RewardsHelpActivity.class);
                startActivity(next);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_list_generic_2);
        ((View)listView.getParent()).setBackgroundColor(Color.WHITE);
        adapter = new ImageListAdapter(this, R.layout.cell_value_3, R.id.textViewFieldName,
                rewards, listView);
        listView.setAdapter(adapter);

        // The "id" extra selects whose badges are shown; without it the logged-in account from the
        // session is used.
        if (getIntent().getStringExtra("id") != null) contentId = getIntent().getStringExtra("id");
        else contentId = SessionManager.getInstance(this).getAccountId();

        setupItemClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) loadTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because loading happens only while the list is empty, returning to the screen after a
        // successful load does not fetch again, while a failed or empty result leads to a new
        // request on the next resume.
        if (rewards.isEmpty()) {
            loadTask = new ContentLoadTask();
            loadTask.setUrl(appHelper.getTitleBadgesUrl());
            // The query parameter name comes from the API key helper and its value is the chosen
            // content id.
            loadTask.addQueryParam(appInfoHelper.getApiKey(), contentId);
            AppUtils.prepareRequest(loadTask, self(), appInfo);
            loadTask.start2();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.trackScreen(this, "Reward Info");
    }

    private class ContentLoadTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object response) {
            onResponse((ApiResponse)response);
        }

        @Override
        protected void onResponse(ApiResponse response) {
            // The loading view is hidden before any branch runs; the error branches then use it to
            // show their message.
            AppUtils.hideView(loadingView);
            if (response != null) {
                JSONObject responseBody = response.getBody();

                // On status 200 the body must hold a "results" array; any other status is expected
                // to carry a "message" string instead.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray results = responseBody.getJSONArray("results");
                        for (int i = 0; i < results.length(); i ++) {
                            JSONObject obj = results.getJSONObject(i);
                            // Entries the parser turns into null are skipped, so the list can end
                            // up shorter than the results array.
                            LinkedHashMap<String, Object> item = JsonParser.toBadgeMap(obj);
                            if (item != null) rewards.add(item);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        loadingView.showUnknownError();
                        e.printStackTrace();
                    }
                } else {
                    try {
                        String message = responseBody.getString("message");
                        loadingView.showMessage(null, message);
                    } catch (JSONException e) {
                        loadingView.showUnknownError();
                        e.printStackTrace();
                    }
                }
            } else loadingView.showNetworkError();
        }

    }
}
