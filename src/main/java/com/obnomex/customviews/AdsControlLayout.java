/*
 * Shows one advertisement at a time in a compound view with left and right arrows, and fetches the
 * list over HTTP. loadAds starts an AdsLoadTask, whose onResponse parses the JSON into Badge
 * objects and passes them to setAdvertisements. That method stores the list, resets the index and
 * renders through showCurrentAd, setTexts and setColors. The arrow handlers, setPosition and the
 * container click share advertisements, currentIndex and currentAd, and once a list is set
 * currentAd is the element at currentIndex. Only the two-argument constructor inflates the views;
 * the other builds just the token helpers.
 */
package com.obnomex.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.CipherHelper;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.SecretValues;
import com.obnomex.helpers.SignatureChecker;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.WebActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Badge;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsControlLayout extends RelativeLayout{

	public interface OnAdsSelectedListener {
		public void onAdsSelected(Badge advertisement);
	}

	/**
	 * Request task that shows the spinner before the call and turns the reply into the ad list;
	 * onPostExecute casts the raw result to ApiResponse and routes it to onResponse.
	 */
	private class AdsLoadTask extends HttpRequestTask {

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			setLoading(true);
		}

		@Override
		protected void onResponse(ApiResponse response) {
			// The spinner is hidden for every outcome, and a null response or any status other
			// than 200 leaves whatever ads were already shown.
			setLoading(false);
			if (response != null) {
				JSONObject jsonRes = response.getBody();
				if (response.getStatusCode() == 200) {
					// A missing or malformed "ads" array is only logged and setAdvertisements is
					// not called, so the view keeps its previous state.
					try {
						LinkedList<Badge> advertisements = new LinkedList<Badge>();
						JSONArray adsArray = jsonRes.getJSONArray("ads");
						for (int i = 0; i < adsArray.length(); i++) {
							JSONObject advertisement = adsArray.getJSONObject(i);
							// Entries that fail to parse come back as null and are skipped, so one
							// bad ad does not drop the rest.
							Badge ad = parseAdvertisement(advertisement);
							if(ad != null){
								advertisements.add(ad);
							}
						}
						// setAdvertisements ignores an empty result, so a reply with zero valid
						// ads keeps the old list.
						setAdvertisements(advertisements);
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				
				}
			}
		}

	}

	/**
	 * Set through setActivityHandler and used only for the web-view branch taken when no listener
	 * is registered.
	 */
	private Activity activity;
	private TextView mainTextView;
	private TextView subTextView;
	private ImageButton rightButton;
	private ImageButton leftButton;
	/**
	 * Null until the first non-empty list arrives; loadAds fetches only while this is null or
	 * empty.
	 */
	private LinkedList<Badge> advertisements;
	/**
	 * Position of currentAd in advertisements; the arrow handlers wrap it around at both ends.
	 */
	private int currentIndex;
	private ProgressBar progressBar;
	private LinearLayout adsContainer;
	private RelativeLayout compoundContainer;
	private CipherHelper appInfo;
	private SecretValues tokenProvider;
	private Badge currentAd;
	private OnAdsSelectedListener onAdsSelectedListener;

	/**
	 * Builds only the helpers that loadAds uses and inflates no layout, so every view field stays
	 * null.
	 */
	public AdsControlLayout(Context context) {
		super(context, null);
		appInfo = new CipherHelper(new SignatureChecker().getSignatureHash(
				context.getPackageManager(), context.getPackageName()));
		tokenProvider = new SecretValues(appInfo);

	}

	public AdsControlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_ads_compound_view, this, true);
		leftButton = (ImageButton) findViewById(R.id.ImageButtonAdsLeft);
		rightButton = (ImageButton) findViewById(R.id.ImageButtonAdsRight);
		mainTextView = (TextView) findViewById(R.id.textViewAdsMainText);
		subTextView = (TextView) findViewById(R.id.textViewAdsSubText);
		adsContainer = (LinearLayout) findViewById(R.id.ads_container);
		compoundContainer = (RelativeLayout) findViewById(R.id.ads_compound_container);
		progressBar = (ProgressBar) findViewById(R.id.progressBarAds);

		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (advertisements != null && !advertisements.isEmpty()) {
					// Stepping back from the first ad wraps to the last: with 3 ads, index 0
					// becomes -1 and then 2.
					currentIndex--;
					if (currentIndex < 0) {
						currentIndex = advertisements.size() - 1;
					}
					currentAd = advertisements.get(currentIndex);
					showCurrentAd();
				}
			}
		});

		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (advertisements != null && !advertisements.isEmpty()) {
					// Stepping forward from the last ad wraps to the first: with 3 ads, index 2
					// becomes 3 and then 0.
					currentIndex++;
					if (currentIndex >= advertisements.size()) {
						currentIndex = 0;
					}
					currentAd = advertisements.get(currentIndex);
					showCurrentAd();
				}
			}
		});
		adsContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a listener set, only ads of type 6 are handed over; without one, the ad's URL opens in a web view
				if (onAdsSelectedListener != null && currentAd != null) {
					if(currentAd.getPoints() == 6){
						onAdsSelectedListener.onAdsSelected(currentAd);
					}
				} else if (activity != null && currentAd != null) {
					Intent webActivity = new Intent(activity, WebActivity.class);
					webActivity.putExtra("url", currentAd.getDescription());
					activity.startActivity(webActivity);
				}
			}
		});
		// Same helper setup as the one-argument constructor; loadAds reads tokenProvider for a
		// query parameter name.
		appInfo = new CipherHelper(new SignatureChecker().getSignatureHash(
				context.getPackageManager(), context.getPackageName()));
		tokenProvider = new SecretValues(appInfo);
	}

	/**
	 * Builds a Badge from one ad object and returns null when any required key is missing or has
	 * the wrong type. Only the first element of the action and color arrays is read, and target_id
	 * becomes the ad type while value becomes its action string.
	 */
	private Badge parseAdvertisement(JSONObject adJSON) {
		Badge ad = null;
		try {
			int id = adJSON.getInt("ad_id");
			String title = adJSON.getString("main_text");
			String description = adJSON.getString("sub_text");

			
			JSONArray actionJSONArray = adJSON.getJSONArray("action");
			JSONObject actionJSON = actionJSONArray.getJSONObject(0);
			int adType = actionJSON.getInt("target_id");
			String url = actionJSON.getString("value");

			JSONArray colorJSONArray = adJSON.getJSONArray("color");
			JSONObject colorJSON = colorJSONArray.getJSONObject(0);
			String hexTextColor = colorJSON.getString("font_color");
			String hexBackground = colorJSON.getString("background_color");
			
			ad = new Badge(id,title,description,hexTextColor,hexBackground,adType,url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ad;
	}

	/**
	 * Trims both strings before display, and does nothing until currentAd is set.
	 */
	private void showCurrentAd() {
		if (currentAd != null) {
			setTexts(currentAd.getTitle().trim(), currentAd.getSubtitle().trim());
			setColors(currentAd.getTextColor(),currentAd.getBackgroundColor());
		}
	}

	private void setColors(int textColor, int backgroundColor) {
		if(mainTextView != null){
			mainTextView.setTextColor(textColor);
		}
		if(subTextView != null){
			subTextView.setTextColor(textColor);
		}
		if(compoundContainer != null){
			compoundContainer.setBackgroundColor(backgroundColor);
		}
		
	}

	private void setTexts(String mainText, String subText) {
		if (mainTextView != null) {
			mainTextView.setText(mainText);
		}
		if (subTextView != null) {
			subTextView.setText(subText);
		}
	}

	/**
	 * Starts a fetch only when no ads are held, so once a load succeeds, further calls do nothing.
	 * The near parameter carries location, and locationId goes under the parameter name returned
	 * by tokenProvider.secretValueOne().
	 */
	public void loadAds(String location, String locationId) {
		if (advertisements == null || advertisements.isEmpty()) {
			AdsLoadTask adsLoadTask = new AdsLoadTask();
			adsLoadTask.setUrl("https://www.api-host.example/mobile-api/index.php/show_nearby/ads/search/?output=json");
			adsLoadTask.addQueryParam("near", location);
			adsLoadTask.addQueryParam(tokenProvider.secretValueOne(), locationId);
			adsLoadTask.setContext(getContext());
			adsLoadTask.start2();
		}
	}

	/**
	 * While a request runs, the progress bar takes the place of the two texts; afterwards the
	 * texts come back.
	 */
	public void setLoading(boolean isLoading) {
		if (isLoading) {
			AppUtils.showView(progressBar);
			AppUtils.concealView(mainTextView);
			AppUtils.concealView(subTextView);
		} else {
			AppUtils.hideView(progressBar);
			AppUtils.showView(mainTextView);
			AppUtils.showView(subTextView);
		}
	}

	public void setActivityHandler(Activity activity) {
		this.activity = activity;
	}

	/**
	 * An empty list is ignored and the previous ads stay. Otherwise the list is kept by reference
	 * and display restarts at its first element. ads must not be null.
	 */
	public void setAdvertisements(LinkedList<Badge> ads) {
		if (!ads.isEmpty()) {
			advertisements = ads;
			currentIndex = 0;
			currentAd = advertisements.getFirst();

			showCurrentAd();
		}

	}

	public void setOnAdsSelectedListener(
			OnAdsSelectedListener onAdsSelectedListener) {
		this.onAdsSelectedListener = onAdsSelectedListener;
	}

	/**
	 * Out-of-range positions fall back to the first ad: with 3 ads, setPosition(5) makes
	 * LinkedList.get throw, so index 0 is shown. Does nothing before any ads are set.
	 */
	public void setPosition(int position) {
		if(advertisements != null && !advertisements.isEmpty()){
			try{
				currentIndex = position;
				currentAd = advertisements.get(position);
				showCurrentAd();
			} catch(IndexOutOfBoundsException e){
				currentIndex = 0;
				currentAd = advertisements.getFirst();
				showCurrentAd();
			}
		}
	}
}
