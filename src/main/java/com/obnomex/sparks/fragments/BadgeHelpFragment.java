/*
 * Fills in RewardHelpFragment's text hooks with badge strings. getRewardType selects which reward
 * entries are shown.
 */
package com.obnomex.sparks.fragments;

import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.RewardHelpFragment;

import roboguice.inject.InjectResource;

/**
 * Help tab for badges: what they are, how to earn them, and the rewards endpoint's entries of
 * type=badge.
 */
public class BadgeHelpFragment extends RewardHelpFragment {

    @InjectResource(R.string.sparksBadges)
    private String subjectLabel;
    @InjectResource(R.string.sparksBadgeHelpText)
    private String helpText;

    @Override
    protected String getSubjectName() {
        return subjectLabel;
    }

    @Override
    protected String getHelpText() {
        return helpText;
    }

    /**
     * The same label serves as both the subject name and the earn name.
     */
    @Override
    protected String getEarnName() {
        return subjectLabel;
    }

    @Override
    protected String getRewardType() {
        return "badge";
    }
}
