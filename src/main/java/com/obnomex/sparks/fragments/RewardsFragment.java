/*
 * Lists rewards from the rewards endpoint under a hint header and lets the user redeem one. A row
 * tap stores the reward in selectedItem, checks its points against the host RewardsActivity and
 * asks for confirmation. On yes, a RedeemTask calls the redeem endpoint behind a blocking progress
 * dialog and, on status 200, deducts the points and refreshes the host's fragments. The host
 * reference is set in onActivityCreated and stays null under any other activity, which skips the
 * balance check, the location parameter and the deduction.
 */
package com.obnomex.sparks.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.RewardsActivity;
import com.obnomex.sparks.generics.RewardListFragment;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Reward2;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RewardsFragment extends RewardListFragment {
    /**
     * The host when it is a RewardsActivity, else null; every use below checks for null first.
     */
    public RewardsActivity activity;
    /**
     * Written on each row tap and read again when the redeem response arrives, so the deduction
     * uses the reward tapped last.
     */
    protected Reward2 selectedItem;
    @InjectView(R.id.fragmentListGenericContainer2)
    private LinearLayout listContainer;
    @InjectResource(R.string.sparksRedeemHint)
    private String redeemHint;
    @InjectResource(R.string.sparksRedeem)
    private String redeemTitle;
    @InjectResource(R.string.sparksWith)
    private String withText;
    @InjectResource(R.string.sparksConfirm)
    private String confirmTitle;
    @InjectResource(R.string.sparksCancel)
    private String cancelText;
    @InjectResource(R.string.sparksYes)
    private String yesText;
    @InjectResource(R.string.sparksLoading)
    private String loadingText;
    @InjectResource(R.string.sparksRedeemSuccess)
    private String successText;
    @InjectResource(R.string.sparksSorry)
    private String sorryText;
    @InjectResource(R.string.sparksNotEnough)
    private String notEnoughText;
    @Inject
    private Resources resources;
    /**
     * Kept so onDestroy can cancel it; each confirmation replaces it, so only the most recent
     * redeem can be cancelled.
     */
    private RedeemTask redeemTask;

    @Override
    protected void loadRewards() {
        RewardLoadTask rewardLoadTask = new RewardLoadTask();
        rewardLoadTask.setUrl(appHelper.getRewardsUrl());
        AppUtils.prepareRequest(rewardLoadTask, getActivity(), appInfo);
        rewardLoadTask.start2();
    }

    @Override
    public void onListReady(ListView listView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerLayout = inflater.inflate(R.layout.cell_header, null);
        TextView title = (TextView) headerLayout.findViewById(R.id.textViewHeaderName);
        title.setText(redeemHint);
        // Inserts the header at child index 1, just after the container's first child; the
        // container needs at least one child already or the index is out of range.
        listContainer.addView(headerLayout, 1);
    }

    @Override
    protected void loadInitialRewards() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes rewards directly, and the cast assumes every loaded item is a
                // Reward2.
                selectedItem = (Reward2) rewards.get(position);
                // The user does not have enough points for this reward
                if ((activity != null) && (selectedItem.getPoints() > activity.getPoints())) {
                    AppUtils.showAlert(getActivity(), sorryText, notEnoughText);
                } else {
                    // Reached when the balance covers the points, equal included (50 needed, 50
                    // held), or when no RewardsActivity host is there to check.
                    String pointsText = resources.getQuantityString(R.plurals.point,
                            selectedItem.getPoints());
                    // The question joins with single spaces redeemTitle, the reward name,
                    // withText, the points and the plural word for that count, then ends with a
                    // question mark.
                    AppUtils.createDialogBuilder(
                            getActivity(), confirmTitle, redeemTitle + " " + selectedItem.getName() +
                                    " " + withText + " " + selectedItem.getPoints() + " " + pointsText + "?")
                            .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Built fresh for each confirmation: the access token is
                                    // appended to the redeem URL and the reward id is sent as
                                    // query parameter i.
                                    redeemTask = new RedeemTask();
                                    redeemTask.setUrl(appHelper.getRedeemUrl() + SessionManager.getInstance(getActivity()).getAccessToken());
                                    redeemTask.addQueryParam("i", String.valueOf(selectedItem.getId()));
                                    AppUtils.prepareRequest(redeemTask, getActivity(), appInfo);
                                    if (activity != null) {
                                        // The host's coordinates go out as near only when a
                                        // RewardsActivity is present.
                                        redeemTask.addQueryParam("near", activity.getCoordinates());
                                    }
                                    redeemTask.start2();
                                }
                            }).setNegativeButton(cancelText, null).show();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof RewardsActivity) {
            // Resolved here, once the activity exists; before this call activity is null.
            activity = (RewardsActivity) getActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (redeemTask != null) {
            // The last redeem started is cancelled together with the fragment.
            redeemTask.cancel(true);
        }
    }

    /**
     * Redeem request whose lifecycle hooks show a blocking progress dialog before the call and
     * dismiss it when the result arrives.
     */
    private class RedeemTask extends HttpRequestTask {
        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(Object response) {
            // Hands the result to onResponse, which expects an ApiResponse or null.
            onResponse((ApiResponse) response);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(loadingText);
            // Not cancelable, so the user cannot leave the dialog while the redeem runs. onResponse
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onResponse(ApiResponse apiResponse) {
            // Dismissed first, so the blocking dialog goes away on every outcome.
            progressDialog.dismiss();
            // A null response is treated as a network failure.
            if (apiResponse != null) {
                JSONObject response = apiResponse.getBody();
                if (apiResponse.getStatusCode() == 200) {
                    Toast.makeText(getActivity(), successText, Toast.LENGTH_SHORT).show();
                    // The local balance drops by the reward's points before the host refreshes its
                    // fragments.
                    if ((activity != null) && (selectedItem != null)) {
                        activity.deductPoints(selectedItem.getPoints());
                        activity.refreshFragments();
                    }
                } else {
                    try {
                        // Any other status shows the body's message field; a body without that
                        // field falls back to the generic error.
                        String message = response.getString("message");
                        AppUtils.showAlert(getActivity(), null, message);
                    } catch (JSONException e) {
                        AppUtils.showUnknownError(getActivity());
                        e.printStackTrace();
                    }
                }
            } else {
                AppUtils.showNetworkError(getActivity());
            }
        }
    }
}
