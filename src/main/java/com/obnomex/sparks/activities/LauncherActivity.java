/*
 * Picks the first screen and finishes itself, so Back never returns here.
 */
package com.obnomex.sparks.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start: the first run shows the guide (which clears isFirstIn), later runs go home.
 */
public class LauncherActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing key defaults to true, so a fresh install sees the guide; mode 0 is
		// MODE_PRIVATE.
		boolean isFirstIn = getSharedPreferences("first_pref", 0).getBoolean("isFirstIn", true);
		startActivity(new Intent(this, isFirstIn ? GuideActivity.class : MainActivity.class));
		finish();
	}
}
