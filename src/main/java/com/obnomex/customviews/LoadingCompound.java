/*
 * Compound view that switches between a loading panel and a retry panel that shows a title and a
 * message. showMessage and the two error helpers bring up the retry panel. The retry button goes
 * back to the loading panel and notifies whichever of the two listeners are set. Only the
 * two-argument constructor inflates the layout and finds the child views that the display methods
 * use.
 */
package com.obnomex.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;

public class LoadingCompound extends LinearLayout {

	public interface OnRetryListener {
		public void onRetry();
	}

	public interface OnStartLoadingListener {
		public void onStartLoading();
	}

	private LinearLayout loadingContainer;
	private LinearLayout retryContainer;
	private TextView titleView;
	private TextView messageView;
	private Button retryButton;
	/**
	 * Called on each retry click before startLoadingListener; both may be set, and then both fire.
	 */
	private OnRetryListener retryListener;
	private OnStartLoadingListener startLoadingListener;

	public LoadingCompound(Context context) {
		super(context, null);
	}

	public LoadingCompound(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_loading_compound, this, true);
		loadingContainer = (LinearLayout) findViewById(R.id.loadingContainer);
		retryContainer = (LinearLayout) findViewById(R.id.retryContainer);
		titleView = (TextView) findViewById(R.id.textViewLoadingTitle);
		messageView = (TextView) findViewById(R.id.textViewLoadingMessage);
		retryButton = (Button) findViewById(R.id.buttonRetry);

		// The panels switch before any listener runs, so listeners start from the loading state.
		retryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.showView(loadingContainer);
				AppUtils.hideView(retryContainer);
				if (retryListener != null) {
					retryListener.onRetry();
				}
				if (startLoadingListener != null) {
					// showRetryView repeats the swap just made: it hides the retry panel and shows
					// the loading one.
					showRetryView();
					startLoadingListener.onStartLoading();
				}
			}
		});
	}

	public void showRetryView() {
		AppUtils.hideView(retryContainer);
		AppUtils.showView(loadingContainer);
	}

	/**
	 * Also makes the whole compound visible. A null title or message leaves that view's previous
	 * text and visibility unchanged.
	 */
	public void showMessage(String title, String message) {
		AppUtils.showView(this);
		AppUtils.showView(retryContainer);
		AppUtils.hideView(loadingContainer);
		if (title != null) {
			titleView.setText(title);
			AppUtils.showView(titleView);
		}
		if (message != null) {
			messageView.setText(message);
			AppUtils.showView(messageView);
		}
	}

	/**
	 * The two error helpers share the sparksNetworkError title and differ only in the message
	 * string.
	 */
	public void showNetworkError() {
		showMessage(
				getContext().getResources().getString(
						R.string.sparksNetworkError),
				getContext().getResources().getString(R.string.sparksNoInternet));
	}

	public void showUnknownError() {
		showMessage(getContext().getResources().getString(R.string.sparksNetworkError), getContext().getResources().getString(R.string.sparksUnknownResponse));
	}

	public void setOnRetryListener(OnRetryListener listener) {
		this.retryListener = listener;
	}

	public void setOnStartLoadingListener(OnStartLoadingListener listener) {
		this.startLoadingListener = listener;
	}

	/**
	 * Hides or shows only the button; the retry panel and its texts stay as they are.
	 */
	public void setRetryEnabled(boolean isEnabled) {
		if (isEnabled) {
			AppUtils.showView(retryButton);
		} else {
			AppUtils.hideView(retryButton);
		}
	}

}
