/*
 * Activity screen for editing the signed-in user's profile. It fills the form from the "profile"
 * bundle in the launching intent, loads postal codes over HTTP into a spinner, gets interests from
 * PickInterestActivity and an avatar from an image picker, then validates and POSTs the form.
 * postalCodes backs the postal spinner's adapter, so the load task only appends to it and
 * notifies. editKey and interests record whether interests were picked, and both survive
 * instance-state saves. submitProfile sets genderCode and privacyChoice, which SaveProfileTask
 * reads again when it builds the result intent.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.HighlightFirstAdapter;
import com.obnomex.sparks.generics.TrackedActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Option;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ProfileEditActivity extends TrackedActivity 
{	
	/**
	 * First letter, lowercased, of the checked gender radio label; set in submitProfile and reused
	 * when the result intent is built.
	 */
	private char genderCode;
	private ProgressDialog progressDialog;
	/**
	 * Raw text of the checked privacy radio label; only "Friends" and "Private" are mapped to a
	 * privacy value, and any other text sends none.
	 */
	private String privacyChoice;
	
	/**
	 * Starts as "edit" and becomes "interest_list" once the picker returns interests; it is the
	 * extra key sent to the picker and decides whether interests are kept in saved state.
	 */
	private String editKey = "edit";
	private ArrayList<Option> interests = new ArrayList<Option>();
	
	/**
	 * Stays null until an image is picked; only then is a "photo" file part attached to the save
	 * request.
	 */
	private File avatarFile;
	private LoadPostalCodesTask postalTask;
	private SaveProfileTask saveTask;
	private HighlightFirstAdapter postalAdapter;
	/**
	 * Backs postalAdapter; after a successful load, index 0 holds the required-postal-code prompt,
	 * which validateForm rejects.
	 */
	private ArrayList<String> postalCodes = new ArrayList<String>();
	/**
	 * Postal code from the incoming profile, used to preselect the spinner once the list arrives.
	 */
	private String postalCode;

	@InjectView(R.id.buttonInterests) private Button interestsButton;
	@InjectView(R.id.buttonSaveProfile) private Button saveButton;
	@InjectView(R.id.imageButtonUploadAvatar) private ImageButton avatarButton;

	@InjectView(R.id.editTextEmail) private EditText emailField;
	@InjectView(R.id.editTextName) private EditText nameField;
	@InjectView(R.id.editTextMobileNumber) private EditText mobileField;
	@InjectView(R.id.editTextAboutMe) private EditText aboutField;

	@InjectView(R.id.textViewInterests) private TextView interestsText;
	@InjectView(R.id.spinnerYearOfBirth) private Spinner yearSpinner;
	@InjectView(R.id.spinnerPostalCode) private Spinner postalSpinner;

	@InjectView(R.id.radioGroupGender) private RadioGroup genderGroup;
	@InjectView(R.id.radioGroupPrivacy) private RadioGroup privacyGroup;
	@InjectView(R.id.progressBarPostalCode) private ProgressBar postalProgress;
	

	@InjectView(R.id.privacyInfo) private ImageView privacyInfoIcon;
	
	
	@InjectResource(R.string.sparksMandatoryPostalCode) private String postalRequiredMessage;
	
	@InjectResource(R.string.sparksCancelEditing) private String cancelEditingMessage;
	@InjectResource(R.string.sparksProfileUpdated) private String profileUpdatedMessage;
	
	@InjectResource(R.string.sparksLoading) private String loadingMessage;
	@InjectResource(R.string.sparksYOB) private String yearHintMessage;
	
	@InjectResource(R.string.sparksNo) private String noLabel;
	@InjectResource(R.string.sparksYes) private String yesLabel;
	@InjectResource(R.string.sparksCancelHint) private String cancelHintMessage;
	@InjectResource(R.string.sparksEmailAddress) private String emailRequiredMessage;
	@InjectResource(R.string.sparksPostalCode) private String postalCodeHint;
	@InjectResource(R.string.sparksInvalidEmail) private String invalidEmailMessage;
	
	/**
	 * Fills every field from the intent's "profile" bundle, then overlays saved state, then starts
	 * a postal load only if no list was restored. A NullPointerException anywhere, such as a
	 * missing bundle, is caught at the end, so later steps like the postal load are skipped and
	 * the form stays partly filled.
	 */
	private void restoreProfile(Bundle savedState)
	{
		/* Prepare the year spinner and its adapter */
		ArrayList<String> years = AppUtils.buildYearList(yearHintMessage, 70);
		
		HighlightFirstAdapter yearAdapter = new HighlightFirstAdapter(
				this, 
				android.R.layout.simple_spinner_item, 
				years);
		
		yearSpinner.setAdapter( yearAdapter );
		
		/* Set profile information */
		try
		{
			Bundle profileBundle = getIntent().getBundleExtra("profile");
			nameField.setText( profileBundle.getString("name") );
			emailField.setText( profileBundle.getString("email") );
			
			if( profileBundle.getString("gender") != null )
			{
				// Any gender value starting with "m" checks male and any other non-null value
				// checks female; a null value leaves both unchecked, so validation fails until the
				// user picks one.
				if( profileBundle.getString("gender").startsWith("m") )
					genderGroup.check( R.id.radioMale );
				else
					genderGroup.check( R.id.radioFemale );
			}
			
			if( profileBundle.getString("privacy") != null )
			{
				if( profileBundle.getString("privacy").equals("1") )
					privacyGroup.check( R.id.radioPrivate );
				else
					privacyGroup.check( R.id.radioFriends );
			}
			
			
			// Only positive indexes are applied, so a value found at position 0 or a missing value
			// (-1) leaves the spinner on its first entry.
			int yearIndex = years.indexOf( profileBundle.get("date_of_birth") );
			if(yearIndex>0)
				yearSpinner.setSelection( yearIndex );
			
			
			postalCode = profileBundle.getString("postal");
			mobileField.setText( profileBundle.getString("mobile_no") );
			
			/* Would get some " " */
			if(profileBundle.getString("desc").equals(" "))
				aboutField.setText("");
			else
				aboutField.setText( profileBundle.getString("desc") );
			
			/* Prepare postal codes spinner and adapter */
			postalAdapter = new HighlightFirstAdapter(
					this, 
					android.R.layout.simple_spinner_item, 
					postalCodes);
			
			// The adapter wraps the shared postalCodes list itself, so later addAll calls plus
			// notifyDataSetChanged update the spinner without a new adapter.
			postalSpinner.setAdapter(postalAdapter);
			
			
			/* Restore from recent state */
			if(savedState != null)
			{
				//Restore postal codes
				if( savedState.getStringArrayList("postal") != null )
				{
					// A saved list means the codes were already loaded, so they are reused with
					// the old selection and the progress bar is hidden; the non-empty list also
					// stops a reload below.
					postalCodes.addAll( savedState.getStringArrayList("postal") );
					postalAdapter.notifyDataSetChanged();
					postalSpinner.setSelection( savedState.getInt("position") );
					AppUtils.hideView( postalProgress );
				}
				
				//Which is being edited
				if(savedState.getString("key") != null)
				{
					// Interests are taken from saved state only when they had come from the
					// picker, matching what onSaveInstanceState writes.
					editKey = savedState.getString("key");
					if(editKey.equals("interest_list"))
					{
						ArrayList<Option> interestList = savedState.getParcelableArrayList("interest");
						if(interestList != null)
						{
							interests = savedState.getParcelableArrayList("interest");
							updateInterestsText();
						}
					}
				}
				
			}
			
			// Empty only when nothing was restored from saved state, so rotating after a load does
			// not fetch the codes again.
			if( postalCodes.size() == 0 )
			{
				postalTask = new LoadPostalCodesTask();
				postalTask.setUrl( appHelper.getPostalCodesUrl() );
				AppUtils.prepareRequest( postalTask, self(), appInfo );
				postalTask.start2();
			}
			
			// Empty unless restored from the picker. The comma-separated profile string is split
			// and trimmed, so "Music, Art" becomes two checked Options, "Music" and "Art", each
			// with id 0.
			if(interests.size()==0)
			{
				String interestStr = profileBundle.getString("interest");
				interestsText.setText(interestStr);
				for(String s : interestStr.split(","))
					interests.add( new Option(0, s.trim(), true) );
			}
			
		}catch(NullPointerException npe)
		{
			npe.printStackTrace();
		}
	}
	
	
	/**
	 * "No" just closes the dialog; "Yes" finishes the activity without setting a result.
	 */
	private void showCancelDialog()
	{
		AlertDialog.Builder dialogBuilder = AppUtils.createDialogBuilder(
				this, cancelEditingMessage, cancelHintMessage);
		
		dialogBuilder.setNegativeButton(noLabel, null);
		dialogBuilder.setPositiveButton(yesLabel, new DialogInterface.OnClickListener()
		{	
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				finish();
			}
		});
		
		dialogBuilder.show();
	}
	
	
	/**
	 * Does nothing when validateForm fails. Otherwise it reads the radio labels into genderCode
	 * and privacyChoice and starts a multipart-style POST with the form fields.
	 */
	private void submitProfile()
	{
		if(!validateForm())
			return;
		else
		{
			int genderId = genderGroup.getCheckedRadioButtonId();
			RadioButton genderButton = (RadioButton) genderGroup.findViewById(genderId);
			// Takes the label's first letter, so a label "Male" gives 'm'; the value therefore
			// depends on the label text.
			genderCode = genderButton.getText().toString().toLowerCase(Locale.ENGLISH).charAt(0);
			
			int privacyId = privacyGroup.getCheckedRadioButtonId();
			RadioButton privacyButton = (RadioButton) privacyGroup.findViewById(privacyId);
			privacyChoice = privacyButton.getText().toString();
			
			saveTask = new SaveProfileTask();
			// The account id from the session is appended directly to the edit-profile URL.
			saveTask.setUrl( appHelper.getEditProfileUrl() + SessionManager.getInstance(self()).getAccountId() );
			saveTask.setMethod( "POST" );
			
			AppUtils.prepareRequest(saveTask, self(), appInfo);
			saveTask.addPostParam( "source", "Greenway" );
			saveTask.addPostParam( "date_of_birth", yearSpinner.getSelectedItem().toString() );
			saveTask.addPostParam( "gender", Character.toString(genderCode) );
			saveTask.addPostParam( "mobile_no", mobileField.getText().toString() );
			
			// The postal field is sent only when the spinner has a selected item, which is not the
			// case if the list is still empty.
			if(postalSpinner.getSelectedItem()!=null)
				saveTask.addPostParam( "postal", postalSpinner.getSelectedItem().toString() );
			saveTask.addPostParam( "first_name", nameField.getText().toString() );
			// Both first_name and last_name are taken from the single name field.
			saveTask.addPostParam( "last_name", nameField.getText().toString() );
			saveTask.addPostParam( "interest", interestsText.getText().toString() );
			saveTask.addPostParam( "desc", aboutField.getText().toString() );
			
			// Compares against English label text; a label matching neither string adds no privacy
			// parameter.
			if(privacyChoice.equals("Friends"))
				saveTask.addPostParam( "privacy", "0" );
			else if(privacyChoice.equals("Private"))
				saveTask.addPostParam( "privacy", "1" );
			if(avatarFile != null)
				saveTask.addFilePart( "photo", avatarFile.getAbsolutePath() );
			
			saveTask.start2();
		}
		
	}
	
	/**
	 * Checks run in order and only the first failure is reported: empty email, malformed email,
	 * the prompt entry at postal position 0. An unchecked gender or privacy group (id -1) fails
	 * without any message.
	 */
	private boolean validateForm()
	{
		boolean isWellFormed = false;
		
		 if(AppUtils.isEmpty(emailField.getText().toString()))
			AppUtils.showMessage( this, emailRequiredMessage );
		else if(!AppUtils.isValidEmail( emailField.getText().toString() ))
			AppUtils.showAlert( this, null, invalidEmailMessage );
		else if(postalSpinner.getSelectedItemPosition()==0)
			AppUtils.showMessage( this, postalCodeHint );
		else if(genderGroup.getCheckedRadioButtonId()<=0 || 
		 		privacyGroup.getCheckedRadioButtonId()<=0)
			isWellFormed = false;
		else
			isWellFormed = true;
		
		return isWellFormed;
	}
	
	/**
	 * Sends the current interests under editKey, so the picker gets them as "edit" before the
	 * first pick and as "interest_list" after; request code 4112 is matched in onActivityResult.
	 */
	private void setupInterestsButton()
	{
		interestsButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				Intent intent = new Intent(ProfileEditActivity.this, PickInterestActivity.class);
				intent.putParcelableArrayListExtra(editKey, interests);
				startActivityForResult(intent, 4112);
			}
		});
	}
	
	/**
	 * Back goes through the same confirmation dialog as the cancel menu item.
	 */
	@Override
	public void onBackPressed()
	{
		showCancelDialog();
	}
	
	
	/**
	 * restoreProfile must run after setContentView so the injected views exist. The save button is
	 * hidden, so saving is reached through the menu's save item.
	 */
	@Override
	public void onCreate( Bundle savedState )
	{
		super.onCreate( savedState );
		
		setContentView( R.layout.activity_edit_profile );
	
		restoreProfile( savedState );
		
		setupInterestsButton();
		setupSaveButton();
		setupAvatarButton();
		setupPrivacyInfo();
		AppUtils.hideView(saveButton);
	}
	

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate( R.menu.menu_edit, menu );
		return true;
	}
	

	/**
	 * Cancels any pending postal load or save request when the screen is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(postalTask!=null)
			postalTask.cancel( true );
		if(saveTask!=null)
			saveTask.cancel(true);
	}
	
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result = true;

		switch( item.getItemId() ) 
		{
		case R.id.menu_save:
			
			submitProfile();
			
			break;
		case R.id.menu_cancel:
			
			showCancelDialog();
		
			break;
		default:
			result = super.onOptionsItemSelected( item );
		}

		return result;
	}
	

	/**
	 * Saves the loaded postal list and selection so restoreProfile can skip the reload; interests
	 * are saved only after a pick, mirroring the editKey check on restore.
	 */
	@Override
	public void onSaveInstanceState( Bundle bundle )
	{
		super.onSaveInstanceState( bundle );
		
		bundle.putStringArrayList("postal", postalCodes);
		bundle.putInt("position", postalSpinner.getSelectedItemPosition());
		bundle.putString("key", editKey);
		if(editKey.equals("interest_list"))
		{
			bundle.putParcelableArrayList("interest", interests);
		}
	}


	@Override
	public void onStart()
	{
		super.onStart();
		AppUtils.trackScreen(this, "Edit Profile");
	}
	
	
	/**
	 * 4112 is the interests picker and 23123 is treated as an image pick, whose file is loaded
	 * into avatarFile and shown on the avatar button.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		super.onActivityResult( requestCode, resultCode, intent );
		
		if(resultCode == RESULT_OK && requestCode==4112)
		{
			ArrayList<Option> restoredInterests = intent.getParcelableArrayListExtra("interest_list");
			if(restoredInterests != null)
			{
				interests = intent.getParcelableArrayListExtra("interest_list");
				updateInterestsText();
				// Marking interests as picked makes onSaveInstanceState keep them and the next
				// picker launch use the "interest_list" key.
				editKey="interest_list";
			}
		}else if(resultCode == RESULT_OK && requestCode==23123) 
		{
			avatarFile = ImageUtils.getPickedImage(this, avatarButton);
		}	
	}
	
	
	/**
	 * Joins the provideUrl() value of each checked option with ", ", including a trailing one;
	 * checked "Music" and "Art" give "Music, Art, ". This text is what gets sent as "interest".
	 */
	protected void updateInterestsText()
	{
		String compiledInterest = "";
		for(Option opt:interests)
		{
			if(opt.isChecked())
				compiledInterest += opt.provideUrl()+", ";
		}
		interestsText.setText(compiledInterest);
	}

	private void setupAvatarButton()
	{
		avatarButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				AppUtils.openImagePicker( ProfileEditActivity.this );
			}
		});
	}
	
 	/**
 	 * Shows a dialog with the privacy information text and a close button.
 	 */
 	private void setupPrivacyInfo()
 	{
 		privacyInfoIcon.setOnClickListener(new View.OnClickListener() 
 		{
			
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder infoBuilder = AppUtils.createDialogBuilder(
						self(), 
						getString( R.string.sparksDialogInformation ), 
						getString( R.string.sparksPrivacyInformation ) );
				
				infoBuilder.setPositiveButton( 
						getString( R.string.sparksClose ), 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								dialog.dismiss();
							}
						});
				
				infoBuilder.create().show();
			}
		});
	}
	 
	private void setupSaveButton()
	{
		saveButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				submitProfile();
			}
		});
	}
	
	
	/**
	 * Shows the progress bar before the request and hides it on any response. A parsed "results"
	 * array is prefixed with the prompt entry and the profile's code is preselected. A null
	 * response or a JSON error falls back to AppUtils.buildPostalList, and in that case no
	 * preselection is attempted.
	 */
	private class LoadPostalCodesTask extends HttpRequestTask
	{

		@Override
		protected void onPreExecute() 
		{
			AppUtils.showView( postalProgress );
		}

		@Override
		protected void onResponse( ApiResponse response ) 
		{
			AppUtils.hideView( postalProgress );
			if(response != null)
			{
				try 
				{
					JSONObject respBody = response.getBody();
					JSONArray array = respBody.getJSONArray("results");
					
					postalCodes.addAll( JsonParser.parseStringArray(array) );
					// The prompt goes in at index 0 after parsing, which is why the preselect
					// index and validateForm both treat position 0 as no choice.
					postalCodes.add( 0, postalRequiredMessage );
					
					postalAdapter.notifyDataSetChanged();

						
					if(postalCode!=null)
					{
						int postalIndex = postalCodes.indexOf(postalCode);
						if(postalIndex>0)
							postalSpinner.setSelection(postalIndex);
					}
					
					
				} catch (JSONException e) 
				{
					postalCodes.addAll( AppUtils.buildPostalList(
						postalRequiredMessage,
							83));
					postalAdapter.notifyDataSetChanged();
					e.printStackTrace();
				}
			}else
			{
				postalCodes.addAll( AppUtils.buildPostalList(
						postalRequiredMessage,
						83) );
				postalAdapter.notifyDataSetChanged();
			}
			
			
		}

		@Override
		protected void onPostExecute( Object o ) 
		{
			// Casts the task result and passes it to onResponse on completion.
			onResponse( (ApiResponse) o );
		}
	}
	
	
	/**
	 * Shows a cancelable progress dialog while saving; cancelling the dialog cancels this request.
	 * Status 200 shows a success alert whose dismissal returns the edited values; other statuses
	 * show the body's "message" or a server error; a null response shows a network error.
	 */
	private class SaveProfileTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute() 
		{					

			progressDialog = new ProgressDialog( ProfileEditActivity.this );
			progressDialog.setMessage( loadingMessage );
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected void onResponse( ApiResponse response ) 
		{
			progressDialog.dismiss();
			
			if(response != null)
			{
				JSONObject respBody = response.getBody();
				
				if( response.getStatusCode() == 200 ) 
				{
					AppUtils.showAlert(
							(Context) self(), null, profileUpdatedMessage)
						.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{	
						@Override
						public void onDismiss(DialogInterface arg0) 
						{
							// Reuses the launching intent as the result, so its original extras,
							// including the "profile" bundle, go back along with the updated
							// values.
							Intent resultIntent = getIntent();
							resultIntent.putExtra( "date_of_birth",yearSpinner.getSelectedItem().toString() );
							resultIntent.putExtra( "gender",Character.toString(genderCode) );
							resultIntent.putExtra( "mobile_no",mobileField.getText().toString() );
							resultIntent.putExtra( "postal",postalSpinner.getSelectedItem().toString() );
							resultIntent.putExtra( "first_name",nameField.getText().toString() );
							resultIntent.putExtra( "last_name",nameField.getText().toString() );
							resultIntent.putExtra( "interest",interestsText.getText().toString() );
							resultIntent.putExtra( "desc",aboutField.getText().toString() );
							
							if(privacyChoice.equals("Friends"))
								resultIntent.putExtra( "privacy", "0" );
							else if(privacyChoice.equals("Private"))
								resultIntent.putExtra( "privacy", "1" );
							setResult(RESULT_OK, resultIntent);
							finish();
						}
					});
											
					
				} else 
				{
					try 
					{
						String message = respBody.getString("message");
						AppUtils.showAlert(
								(Context) self(), null, message);
					
					}
					catch (JSONException e) 
					{
						AppUtils.showServerError( self() );
						e.printStackTrace();
					}
				}
			} else 
			{
				AppUtils.showNetworkError( self() );
			}
		}

		@Override
		protected void onPostExecute( Object response ) 
		{
			onResponse( (ApiResponse) response );
		}
	}
	
}
