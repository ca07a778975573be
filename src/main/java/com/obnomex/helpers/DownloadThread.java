/*
 * Downloads one file on its own thread through a FileDownloader and shows progress in a custom
 * notification. The constructor builds the notification and a Handler. run starts a 500 ms timer
 * that posts progress messages, and the handler reads the shared downloader's counters to move the
 * bar. A completion message stops the timer and makes a tap open the saved file as a PDF. An error
 * from the callback stops the timer and removes the notification.
 */
package com.obnomex.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.obnomex.sparks.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadThread extends Thread {
	private NotificationManager notificationManager;
	private String actionCancel = "ACTION_CANCEL";
	private int notificationId = 1;

	private final int msgProgress = 1;
	private final int msgComplete = 2;
	private final int msgCancel = 3;

	Handler handler;
	DownloadCallback callback;
	private RemoteViews remoteViews;
	private Notification notification;

	private File file;
	private String fileName;
	private String url;
	private Context context;

	/**
	 * Written by run on this thread and read by the handler on the Handler's thread to compute
	 * progress.
	 */
	private FileDownloader fileDownloader;

	public DownloadThread(int notificationId, String url, String path, String fileName, Context context) {
		this.notificationId = notificationId;

		this.url = url;
		this.file = new File(path);
		this.context = context;
		this.fileName = fileName;
		this.context = context;

		initNotification();

		// The no-argument Handler binds to the Looper of the thread running this constructor, so
		// that thread needs a Looper, such as the UI thread. Every notification update then runs
		// there, not on the download thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Update progress
				if (msg.what == msgProgress) {
					int contentLen = fileDownloader.getContentLength();
					int bytesDownloaded = fileDownloader.getBytesDownloaded();

					if (bytesDownloaded > 0) {
						// For 1,024 of 4,096 bytes, percent is 25.0, shown as "25.00" with the bar
						// at 25.
						float percent = (bytesDownloaded * 100.0f) / contentLen;
						String md2 = new DecimalFormat("0.00").format(percent);

						remoteViews.setTextViewText(R.id.progressTv, "Downloaded " + md2 + "%");
						remoteViews.setProgressBar(R.id.progressBar, 100, (int) percent, false);
						notification.contentView = remoteViews;
						notificationManager.notify(notificationId, notification);

					}

					// Complete
				} else if (msg.what == msgComplete) {

					remoteViews.setTextViewText(R.id.progressTv, "Download Successfully");
					remoteViews.setProgressBar(R.id.progressBar, 100, 100, false);
					notification.contentView = remoteViews;
					notification.tickerText = "Download Successfully";
					notificationManager.notify(notificationId, notification);

					// Cancel Timer
					if (timer != null && timerTask != null) {
						timer.cancel();
						timerTask.cancel();
						timer = null;
						timerTask = null;
					}

					// Joins the constructor's directory path and the file name, the same place
					// FileDownloader writes to.
					Intent pdfOpenintent = buildOpenPdfIntent(file + "/" + fileName);
					PendingIntent pdfPendingIntent = PendingIntent.getActivity(DownloadThread.this.context, 0,
							pdfOpenintent, 0);
					// Tapping removes the notification and fires the PendingIntent that opens the
					// file.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.contentIntent = pdfPendingIntent;
					notification.contentView.setTextViewText(R.id.progressTv, "Downloading completed. Tap to open.");
					notificationManager.notify(notificationId, notification);
					// Cancel
				} else if (msg.what == msgCancel) {
					// Cancel Timer
					if (timer != null && timerTask != null) {
						timer.cancel();
						timerTask.cancel();
						timer = null;
						timerTask = null;
					}
					notificationManager.cancel(notificationId);
				}

			}
		};

		callback = new DownloadCallback() {
			@Override
			public void onError(String error) {
				// Routes errors through the handler so the timer stop and notification removal
				// happen on the handler's thread.
				handler.sendEmptyMessage(msgCancel);
			}
		};
	}

	private void initNotification() {
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = "start loading..";

		remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.down_notification);

		remoteViews.setImageViewResource(R.id.download_icon, R.drawable.ic_launcher);
		remoteViews.setTextViewText(R.id.tvTitle, "sParks" + " - " + this.fileName);

	}

	private Timer timer = null;
	private TimerTask timerTask = null;

	private void startTimer() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(msgProgress);
			}
		};
		// The first progress tick comes after 500 ms, then one every 500 ms until completion or
		// cancel stops the timer.
		timer.schedule(timerTask, 500, 500);
	}

	public Intent buildOpenPdfIntent(String filepath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(filepath));
		intent.setDataAndType(uri, "application/pdf");
		return intent;
	}

	@Override
	public void run() {
		super.run();

		try {
			startTimer();

			fileDownloader = new FileDownloader();
			int info = fileDownloader.download(url, file, this.fileName, callback);

			// Completion needs the returned byte count to equal the reported length, and a zero
			// count, as after a 404, never counts as complete.
			if (info == fileDownloader.getContentLength() && info != 0) {
				handler.sendEmptyMessage(msgComplete);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
