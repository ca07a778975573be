/*
 * Fetches the body of one HTTP resource as a byte array on a background thread and hands it to a
 * subclass on the UI thread. Call setUrl before execute. doInBackground ignores its parameters and
 * reads from the stored URL. onPostExecute passes the result to onBytesDownloaded, and that result
 * is null after a malformed URL or any I/O failure.
 */
package com.obnomex.helpers;

import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class BytesDownloadTask extends AsyncTask<String, Void, byte[]> {
	private boolean cancelled = false;
	private URL url;

	abstract protected void onBytesDownloaded(byte[] bytes);

	public void setUrl(String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	protected byte[] downloadBytes(String... params) {

		byte[] bytes = null;
		// A malformed URL left url null: there is nothing to download.
		if (url == null)
			return bytes;

		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();
			// Both connecting and reading give up after 60,000 ms (60 seconds) with an
			// IOException, which turns the result into null.
			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);
			InputStream in = con.getInputStream();
			if (in != null)
				bytes = org.apache.commons.io.IOUtils.toByteArray(in);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bytes = null;
		} catch (IOException e) {
			e.printStackTrace();
			bytes = null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return bytes;
	}

	@Override
	protected byte[] doInBackground(String... params) {
		return downloadBytes(params);
	}

	@Override
	protected void onPostExecute(byte[] bytes) {
		onBytesDownloaded(bytes);
	}
}
