/*
 * Fragment base that, in onCreate, gets a signature hash for the host app's package from
 * SignatureChecker and builds a CipherHelper from it. SecretValues and SparksUrls are then built
 * around that same CipherHelper, and all three are stored for subclasses.
 */
package com.obnomex.sparks.generics;

import android.os.Bundle;

import com.obnomex.helpers.CipherHelper;
import com.obnomex.helpers.SecretValues;
import com.obnomex.helpers.SignatureChecker;
import com.obnomex.helpers.SparksUrls;

public class BaseFragment extends com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment{
	protected CipherHelper appInfo;
	protected SecretValues appInfoHelper;
	protected SparksUrls appHelper;
	
	/**
	 * True only while the fragment is marked visible to the user, is currently visible and is
	 * attached to an activity.
	 */
	protected boolean isShowingToUser(){
		return getUserVisibleHint() && isVisible() && isAdded();
	}
	
	/**
	 * The three helper fields stay null until this runs, so subclasses must not use them before
	 * calling super.onCreate.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SignatureChecker signatureChecker = new SignatureChecker();
    	String signatureHash = signatureChecker.getSignatureHash(getActivity().getPackageManager(), getActivity().getPackageName());
    	appInfo = new CipherHelper(signatureHash);
    	appInfoHelper = new SecretValues(appInfo);
    	appHelper = new SparksUrls(appInfo);
    }
}
