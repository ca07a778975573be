/*
 * Base for fragments hosted in a ProfileActivity; it copies that activity's account id into
 * profileId when the fragment is created.
 */
package com.obnomex.sparks.generics;

import android.os.Bundle;

import com.obnomex.sparks.activities.ProfileActivity;

public class ProfileChildFragment extends BaseFragment{
	
protected String profileId;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// profileId stays null under any other host.
		if(getActivity() instanceof ProfileActivity){
			profileId = ((ProfileActivity) getActivity()).getAccountId();
		}
		
	}

}
