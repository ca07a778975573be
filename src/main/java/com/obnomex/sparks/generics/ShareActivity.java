/*
 * Adds Facebook and Twitter sharing for subclasses. A Facebook share first stores its parameters,
 * and without an access token it only starts a login; the login callback set up in initFacebook
 * then calls shareToFacebook again. A Twitter share opens an editable draft limited to 140
 * characters and hands the approved text to TwitterHandler, whose reply returns through
 * onActivityResult. initFacebook runs in onCreate and must come before any share, since it creates
 * callbackManager.
 */
package com.obnomex.sparks.generics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.TwitterHandler;

import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectResource;

@SuppressWarnings("ConstantConditions")
public class ShareActivity extends SensorActivity
{

	/**
	 * The last parameters given to shareToFacebook, kept so a share interrupted by login can
	 * resume; the keys read are name, description, link and picture.
	 */
	private Bundle shareParams;
	private boolean pendingReauthorize = false;

	private @InjectResource(R.string.sparksNetworkError) String networkErrorText;

	private static final List<String> publishPermissions = Arrays.asList("publish_actions");
	private @InjectResource(R.string.sparksFBError) String fbErrorText;
	private @InjectResource(R.string.sparksFBSuccesPost) String fbSuccessText;
	private @InjectResource(R.string.postToTwitter) String twitterTitle;
	private @InjectResource(R.string.twitterHashTag) String twitterHashTag;

	private @InjectResource(R.string.sparksCancel) String cancelLabel;

	private @InjectResource(R.string.tweet) String tweetLabel;

	private @InjectResource(R.string.twitterAppName) String twitterAppName;
	com.facebook.CallbackManager callbackManager;

	protected void shareToFacebook(Bundle params)
	{
		// The latest parameters are kept, so the login callback below can share them.
		shareParams = params;

		// No token means no login yet: only a login starts here, and the share follows in the
		// login onSuccess callback.
		if (com.facebook.AccessToken.getCurrentAccessToken() == null)
		{
			com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(
					this,
					Arrays.asList("email", "user_birthday"));
		}
		else
		{
			ShareDialog dialog = new ShareDialog(this);
			dialog.registerCallback(callbackManager, new com.facebook.FacebookCallback<Sharer.Result>()
			{
				@Override
				public void onCancel()
				{
					Toast.makeText(ShareActivity.this, "Publish cancelled", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onError(FacebookException e)
				{
					Toast.makeText(ShareActivity.this, fbErrorText, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(Sharer.Result result)
				{
					Toast.makeText(ShareActivity.this, fbSuccessText, Toast.LENGTH_SHORT).show();
				}
			});

			// share a link built from the stored name, description, link and picture
			if (ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class))
				dialog.show(new com.facebook.share.model.ShareLinkContent.Builder().setContentTitle(shareParams.getString("name")).setContentDescription(shareParams.getString("description"))
						.setContentUrl(Uri.parse(shareParams.getString("link"))).setImageUrl(Uri.parse(shareParams.getString("picture"))).build());
		}
	}

	/**
	 * The draft is hashtag, space, message, space, app name, with the message cut so the whole
	 * fits 140 characters; the user may edit it before sending.
	 */
	protected void shareToTwitter(String message)
	{
		final EditText tweetInput = new EditText(this);
		tweetInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		tweetInput.setSingleLine(false);
		tweetInput.setMaxLines(Integer.MAX_VALUE);
		tweetInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140) });

		String temp= twitterHashTag + " ";
		String temp2= " " + twitterAppName;

		// Example: a 9-character hashtag part, a 130-character message and a 7-character app part
		// give 146. The overflow is 6, so the message keeps 130 - 6 - 3 = 121 characters plus
		// "...", for 140 in total unless trim drops trailing spaces.
		int before = message.length() + temp.length() + temp2.length();
		if (before > 140)
		{
			before -= 140;

			message = message.substring(0, message.length() - before - 3).trim() + "...";
		}

		tweetInput.setText(temp + message + temp2);
		// The positive button gets a null listener here and its real one in onShow, so a tap no
		// longer dismisses the dialog by itself and a failed length check keeps it open.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(twitterTitle).setView(tweetInput).setPositiveButton(tweetLabel, null).setNegativeButton(cancelLabel, null).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_ic_send_dark, 0);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if(tweetInput.getText().toString().trim().length() > 140)
						{
							Toast.makeText(self(), "no more than 140", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Intent intent = new Intent(ShareActivity.this, TwitterHandler.class);
							intent.putExtra("message", tweetInput.getText().toString());
							// Request code 1231 is the one onActivityResult matches to show
							// TwitterHandler's reply.
							startActivityForResult(intent, 1231);
							dialog.dismiss();
						}
					}
				});
			}
		});

		dialog.show();
	}

	/**
	 * Initializes the SDK and creates callbackManager, which shareToFacebook and onActivityResult
	 * both use. A failed login shows an alert with the SDK's error message, and a cancelled one
	 * does nothing.
	 */
	public void initFacebook()
	{
		com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = com.facebook.CallbackManager.Factory.create();
		com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>()
		{
					@Override
					public void onSuccess(com.facebook.login.LoginResult loginResult)
					{
						// after logging in, continue with the pending share
						shareToFacebook(shareParams);
					}

					@Override
					public void onCancel()
					{
					}

					@Override
					public void onError(FacebookException e)
					{
						AppUtils.showAlert(ShareActivity.this, networkErrorText, e.getMessage());
					}
				});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// For the tweet request, result codes RESULT_FIRST_USER, RESULT_OK (-1) and 2 show the
		// returned message as a toast when there is one. Requests 64206 and 64207 reach
		// callbackManager only with RESULT_OK, so the login and share callbacks run only in that
		// case.
		if (requestCode == 1231)
		{
			if ((resultCode == RESULT_FIRST_USER || resultCode == -1 || resultCode == 2) && data.getStringExtra("message") != null)
			{
				Log.d("result", data.getStringExtra("message"));
				Toast.makeText(self(), data.getStringExtra("message"), Toast.LENGTH_SHORT).show();
			}
		}
		else if ((requestCode == 64206 || requestCode == 64207) && resultCode == -1)
			callbackManager.onActivityResult(requestCode, resultCode, data);

	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// FLAG_SECURE keeps the window out of screenshots and non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		initFacebook();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("pendingPublishReauthorization", pendingReauthorize);
	}
}
