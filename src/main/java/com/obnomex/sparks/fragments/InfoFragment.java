/*
 * Fills the shared reward list from the info endpoint, addressed by the current session's access
 * token, and gives its rows no click handling.
 */
package com.obnomex.sparks.fragments;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.generics.RewardListFragment;

public class InfoFragment extends RewardListFragment {
    @Override
    protected void loadRewards() {
        RewardLoadTask rewardLoadTask = new RewardLoadTask();
        // The access token is joined to the info URL with no separator, so whatever must sit
        // between them has to end the URL from appHelper.
        rewardLoadTask.setUrl(appHelper.getInfoUrl() + SessionManager.getInstance(getActivity()).getAccessToken());
        AppUtils.prepareRequest(rewardLoadTask, getActivity(), appInfo);
        rewardLoadTask.start2();
    }

    /**
     * Left empty, so the rows of this list react to no taps.
     */
    @Override
    protected void loadInitialRewards() {
    }
}
