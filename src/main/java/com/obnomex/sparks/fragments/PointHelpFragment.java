/*
 * Supplies RewardHelpFragment with the points wording: the same points label serves as subject and
 * earn name, the help text comes from a string resource, and "point" picks the reward type.
 */
package com.obnomex.sparks.fragments;

import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.RewardHelpFragment;

import roboguice.inject.InjectResource;

/**
 * Help tab for points: what they are, how to earn them, and the rewards endpoint's entries of
 * type=point.
 */
public class PointHelpFragment extends RewardHelpFragment {

    @InjectResource(R.string.sparksPoints)
    private String subjectLabel;
    @InjectResource(R.string.sparksPointHelpText)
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
        return "point";
    }
}
