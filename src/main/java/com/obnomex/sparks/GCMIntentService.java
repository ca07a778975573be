/*
 * Turns each incoming GCM push message into a system notification; registration, unregistration
 * and errors are only logged. onMessage reads the message body and an optional title from the
 * extras, and an optional JSON "aps" extra whose category, tag and alert fields pick the screen
 * the notification opens, the id handed to that screen and the collapsed text line. Every
 * notification is posted under the same id, so a newer message replaces the one still showing.
 */
package com.obnomex.sparks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.obnomex.sparks.activities.EventsDetailsActivity;
import com.obnomex.sparks.activities.FirstActivity;
import com.obnomex.sparks.activities.FriendsRequestListingActivity;
import com.obnomex.sparks.activities.InterestGroupDetailsActivity;
import com.obnomex.sparks.activities.ParkDetailActivity;
import com.obnomex.sparks.activities.PromotionDetailsActivity;
import com.obnomex.sparks.activities.RewardsActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GCMIntentService extends GCMBaseIntentService{
	private NotificationManager mNotificationManager;
	public static String TAG="GCMIntentService";
	public GCMIntentService(){
		// The string given to the base constructor is the sender id that the base service
		// registers for.
		super("YOUR_GCM_SENDER_ID");
		Log.d("GCMIntentService create", "YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onMessage(Context gcmContext, Intent intent) {

		Log.i(TAG, "Received message");
		// The message becomes the expanded big-text body below, and a missing title falls back to
		// the app name.
		String message = intent.getExtras().getString("message");

		String titleMessage = intent.getExtras().getString("title");
		String notificationAddon = intent.getStringExtra("aps");
		String titleText = null;
		String tag = null;
		String category = null;
		//parse the JSON string
		if(notificationAddon!=null){
			// getString throws when a key is absent, so fields read before the missing one keep
			// their values: a payload with category and tag but no alert leaves category and tag
			// set and titleText null.
			try {
				JSONObject notificationData = new JSONObject(
						new JSONTokener(notificationAddon));

				category = notificationData.getString("category");
				tag = notificationData.getString("tag");
				titleText = notificationData.getString("alert");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}else{
			category = null;
		}
		
		if(titleMessage==null){
			titleMessage = gcmContext.getResources().getString(R.string.app_name);
		}
		mNotificationManager = (NotificationManager)
				gcmContext.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent=null;
		//build the intent based on category
		if(category!=null){	
			Intent notificationIntent = new Intent();
			// Starting an activity from a service context needs a new task.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// "Event" passes tag as a String id. The park, interest group and promotion categories
			// parse tag into an int id. "Friend Request" and "Achievement Awarded" carry no id,
			// and any other category opens FirstActivity.
			if(category.equals("Event")){
				notificationIntent.setClass(gcmContext, EventsDetailsActivity.class);
				notificationIntent.putExtra("id", tag);
			}else if(category.equals("Proximity Park")){
				notificationIntent.setClass(gcmContext, ParkDetailActivity.class);
				notificationIntent.putExtra("id", Integer.parseInt(tag));
			}else if(category.equals("Friend Request")){
				notificationIntent.setClass(gcmContext, FriendsRequestListingActivity.class);
			}else if(category.equals("Achievement Awarded")){
				notificationIntent.setClass(gcmContext, RewardsActivity.class);
			}else if(category.equals("Interest Group New Member")||category.equals("Interest Group Updated")||category.equals("Interest Group New Photo")){
				notificationIntent.setClass(gcmContext, InterestGroupDetailsActivity.class);
				notificationIntent.putExtra("id", Integer.parseInt(tag));
			}else if(category.equals("Promotion")){
				notificationIntent.setClass(gcmContext, PromotionDetailsActivity.class);
				notificationIntent.putExtra("id", Integer.parseInt(tag));
			}else if(category.equals("Park")){
				notificationIntent.setClass(gcmContext, ParkDetailActivity.class);
				notificationIntent.putExtra("id", Integer.parseInt(tag));
			}else{
				notificationIntent.setClass(gcmContext, FirstActivity.class);
			}
			// With request code 0 and FLAG_UPDATE_CURRENT, later notifications that target the
			// same activity reuse one PendingIntent, and its extras are replaced by the latest
			// message's id.
			contentIntent = PendingIntent.getActivity(gcmContext, 0,
					notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		}


		// setDefaults(-1) is DEFAULT_ALL, which turns on the default sound, vibration and lights.
		// The alert text is the collapsed line and the message is the expanded body.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(gcmContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(titleMessage)
                .setDefaults(-1)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(titleText)
                .setAutoCancel(true);

		notificationBuilder.setContentIntent(contentIntent);

		// Fixed id 1 means each new message overwrites the previous notification rather than
		// stacking.
		mNotificationManager.notify(1, notificationBuilder.build());

	}


	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "regId: "+registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, registrationId);
	}

}
