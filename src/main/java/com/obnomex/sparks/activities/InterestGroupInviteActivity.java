/*
 * Lists people who can be invited to one interest group and sends an invitation when one is
 * tapped. The group id comes from the "id" intent extra. While the list is empty, onResume fetches
 * the candidates with InviteListTask, which appends each parsed entry to invitees, the list behind
 * the adapter. Tapping a row starts an InviteRequestTask for that group and user. The task blocks
 * the screen with a progress dialog until the server answers, then reports success, the server's
 * message or a network error in an alert.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.LabeledItemAdapter;
import com.obnomex.sparks.generics.TrackedActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Activity that is used to invite users to an interest group.
 */
public class InterestGroupInviteActivity extends TrackedActivity {
    @InjectView(R.id.loadingCompoundContents) private LoadingCompound loadingCompound;
    @InjectView(R.id.listViewContent) private ListView listView;
    @InjectResource(R.string.sparksLoading) private String loadingMessage;
    @InjectResource(R.string.sparksInviteSuccess) private String inviteSuccessMessage;

    private LabeledItemAdapter<InterestGroup> adapter;
    /**
     * Shared by the adapter and InviteListTask; in onResume, its emptiness decides whether a load
     * is needed.
     */
    private ArrayList<InterestGroup> invitees = new ArrayList<InterestGroup>();
    /**
     * Defaults to 0 when the intent has no "id" extra.
     */
    private int groupId;

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes the adapter's items, which are the invitees in the
                // order they were loaded.
                InterestGroup user = (InterestGroup) adapter.getItem(i);
                InviteRequestTask task = new InviteRequestTask();
                // Both ids go into the URL built by appHelper, and each tap starts its own
                // request.
                task.setUrl(appHelper.getInterestGroupInviteUrl(groupId, user.getId()));
                AppUtils.prepareRequest(task, self(), appInfo);
                task.start2();
            }
        });
    }

    private void loadInvitees() {
        InviteListTask task = new InviteListTask();
        // The signed-in session's account id is concatenated directly onto the invitees URL, with
        // no separator added here.
        task.setUrl(appHelper.getInviteesUrl() + SessionManager.getInstance(this).getAccountId());
        AppUtils.prepareRequest(task, self(), appInfo);
        task.start2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_generic_2);
        // The adapter wraps the invitees list itself, so adding to that list and calling
        // notifyDataSetChanged updates the rows.
        adapter = new LabeledItemAdapter<InterestGroup>(this, R.id.textViewCell, invitees);
        listView.setAdapter(adapter);
        groupId = getIntent().getIntExtra("id", 0);
        setupItemClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume while the list is empty, including after a load that returned no
        // results or failed, but not once any invitee has been added.
        if (invitees.isEmpty()) {
            loadInvitees();
        }
    }

    /**
     * Async task that is used to submit user invitation.
     */
    private class InviteRequestTask extends HttpRequestTask {
        /**
         * Created in onPreExecute and dismissed in onResponse.
         */
        ProgressDialog progressDialog;

        /**
         * With setCancelable(false) the back key cannot close the dialog either, so it stays until
         * onResponse dismisses it.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(InterestGroupInviteActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(loadingMessage);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            // The task result is cast to ApiResponse; a null result reaches onResponse as null and
            // is reported as a network error.
            onResponse((ApiResponse)o);
        }

        @Override
        protected void onResponse(ApiResponse response) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (response != null) {
                // Only status 200 counts as success. Any other status is expected to carry a
                // "message" field in the JSON body, and a body without it falls back to the
                // generic unknown-error alert.
                if (response.getStatusCode() == 200) {
                    AppUtils.showAlert(self(), null, inviteSuccessMessage);
                } else {
                    try {
                        String message = response.getBody().getString("message");
                        AppUtils.showAlert(InterestGroupInviteActivity.this, null, message);
                    } catch (JSONException e) {
                        AppUtils.showUnknownError(InterestGroupInviteActivity.this);
                        e.printStackTrace();
                    }
                }
            } else {
                AppUtils.showNetworkError(InterestGroupInviteActivity.this);
            }
        }
    }

    /**
     * Async task that loads the list of users that can be invited.
     */
    private class InviteListTask extends HttpRequestTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((ApiResponse)o);
        }

        @Override
        protected void onResponse(ApiResponse response) {
            // The loading state is hidden first, whatever the outcome, and each branch below then
            // shows either the rows or a message.
            AppUtils.hideLoading(loadingCompound);
            if (response != null) {
                JSONObject body = response.getBody();
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray results = body.getJSONArray("results");
                        for (int i=0; i<results.length(); i++) {
                            JSONObject resultObject = results.getJSONObject(i);
                            // Entries for which parseFriend returns null are skipped, so the list
                            // can be shorter than the results array.
                            InterestGroup user = JsonParser.parseFriend(resultObject);
                            if (user != null) {
                                invitees.add(user);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // A missing "results" array or a non-object element stops parsing and
                        // shows the unknown-error state.
                        loadingCompound.showUnknownError();
                        e.printStackTrace();
                    }
                } else {
                    try {
                        String message = body.getString("message");
                        loadingCompound.showMessage(null, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingCompound.showUnknownError();
                    }
                }
            } else {
                loadingCompound.showNetworkError();
            }
        }
    }
}
