/*
 * Built on SocialShareActivity, it runs ActivityStartTask after super.onStart and ActivityStopTask
 * after super.onStop, each time with this activity.
 */
package com.obnomex.sparks.generics;

import com.obnomex.helpers.ActivityStartTask;
import com.obnomex.helpers.ActivityStopTask;

public class TrackedCompatActivity extends SocialShareActivity
{

	@Override
	public void onStart()
	{
        super.onStart();
        new ActivityStartTask().execute(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		new ActivityStopTask().execute(this);
	}
}
