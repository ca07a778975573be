/*
 * Streams an HTTP resource into a file and keeps two counters, the server's reported length and
 * the bytes written so far, that another thread can poll while download runs. Request and write
 * failures go to the DownloadCallback instead of being thrown. Only closing the streams can throw
 * to the caller.
 */
package com.obnomex.helpers;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the file specified in the url
 */
public class FileDownloader {
	private int bytesDownloaded = 0;
	private int contentLength = 0;

	public int getBytesDownloaded() {
		return bytesDownloaded;
	}

	public int download(String url, File outputFile, String outputFileName, DownloadCallback callback) throws IOException {
		HttpURLConnection c = null;
		InputStream in = null;
		FileOutputStream out = null;

		try {
			URL u = new URL(url);
			c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			// A 404 reports an error and returns 0 before any file is touched.
			if (c.getResponseCode() == 404) {
				c.disconnect();
				callback.onError("");
				return 0;
			}
			this.contentLength = c.getContentLength();
			in = c.getInputStream();

			// Any existing file of that name is deleted and missing parent directories are created
			// before writing starts.
			File f = new File(outputFile, outputFileName);
			if (f.exists()) {
				f.delete();
			}
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			out = new FileOutputStream(f, false);

			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			// read returns -1 at end of stream, and the loop also ends on a 0-byte read.
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
				// The count is never reset, so a second download on the same instance adds to the
				// first total.
				this.bytesDownloaded += bytesRead;
			}

		} catch (Exception ex) {
			Log.e("", "");
			callback.onError("");
		} finally {
			if (c != null) {
				c.disconnect();
			}
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
		return this.bytesDownloaded;
	}

	public int getContentLength() {
		return this.contentLength;
	}
}
