/*
 * Requests the rewards for this tab: one request to the rewards URL goes through
 * AppUtils.prepareRequest for the client secret and any saved session token, then gets the host's
 * coordinates as near when the host is a LocationActivity, and start2 sends it.
 */
package com.obnomex.sparks.fragments;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.generics.LocationActivity;
import com.obnomex.sparks.generics.RewardListFragment;

/**
 * First rewards tab: the rewards offered around the user's position. Rows only show; redeeming
 * happens in the redeem tab (RewardsFragment), so loadInitialRewards binds no clicks.
 */
public class NearbyFeedFragment extends RewardListFragment {
    @Override
    protected void loadRewards() {
        RewardLoadTask rewardLoadTask = new RewardLoadTask();
        rewardLoadTask.setUrl(appHelper.getRewardsUrl());
        AppUtils.prepareRequest(rewardLoadTask, getActivity(), appInfo);
        // Any other host gets the list without a near parameter.
        if (getActivity() instanceof LocationActivity) {
            rewardLoadTask.addQueryParam("near", ((LocationActivity) getActivity()).getCoordinates());
        }
        rewardLoadTask.start2();
    }

    @Override
    protected void loadInitialRewards() {
    }
}
