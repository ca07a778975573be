/*
 * Lets a download report a failure through one error-message callback.
 */
package com.obnomex.helpers;

public interface DownloadCallback {
	public void onError(String error);
}
