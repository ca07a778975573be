/*
 * Runs ActivityStartTask with this activity in each onStart and ActivityStopTask in each onStop,
 * in both cases after the superclass call.
 */
package com.obnomex.sparks.generics;

import com.obnomex.helpers.ActivityStartTask;
import com.obnomex.helpers.ActivityStopTask;

public class TrackedActivity extends BitmapCacheActivity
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
