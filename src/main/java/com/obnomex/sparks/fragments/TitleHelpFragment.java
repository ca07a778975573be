/*
 * Supplies RewardHelpFragment with the titles wording: the titles label is both subject and earn
 * name, the help text comes from a string resource, and "title" selects the reward type, so it
 * differs from PointHelpFragment only in these values.
 */
package com.obnomex.sparks.fragments;

import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.RewardHelpFragment;

import roboguice.inject.InjectResource;

/**
 * Help tab for titles: what they are, how to earn them, and the rewards endpoint's entries of
 * type=title.
 */
public class TitleHelpFragment extends RewardHelpFragment {

    @InjectResource(R.string.sparksTitles)
    private String subjectLabel;
    @InjectResource(R.string.sparksTitleHelpText)
    private String helpText;

    @Override
    protected String getSubjectName() {
        return subjectLabel;
    }

    @Override
    protected String getHelpText() {
        return helpText;
    }

    @Override
    protected String getEarnName() {
        return subjectLabel;
    }

    @Override
    protected String getRewardType() {
        return "title";
    }
}
