/*
 * Second sign-up screen, collecting mobile number, description, avatar image and interests, then
 * triggering account creation. onViewCreated attaches SignUpActivity, builds the agreement text
 * with a tappable terms link, and wires the interests, avatar and create-account buttons.
 * onActivityResult receives the interests from PickInterestActivity and shows them as
 * comma-separated text; the picked avatar file also arrives there. Create account copies the
 * fields into the activity with submitForm before calling submitSignUp, so the activity holds data
 * from both steps.
 */
package com.obnomex.sparks.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.PickInterestActivity;
import com.obnomex.sparks.activities.SignUpActivity;
import com.obnomex.sparks.activities.WebActivity;
import com.obnomex.sparks.generics.BaseFragment;
import com.obnomex.sparks.models.Option;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SignUpStep2Fragment extends BaseFragment {
    //views
    @InjectView(R.id.editTextMobileNumber)
    private EditText mobileField;

    @InjectView(R.id.editTextAboutMe)
    private EditText aboutMeField;

    @InjectView(R.id.imageButtonUploadAvatar)
    private ImageButton avatarButton;

    @InjectView(R.id.buttonInterests)
    private Button interestsButton;

    @InjectView(R.id.buttonCreateAccount)
    private Button createAccountButton;

    @InjectView(R.id.textViewAgreement)
    private TextView agreementText;

    @InjectView(R.id.textViewInterests)
    private TextView interestsText;

    //Resources variables
    @InjectResource(R.string.sparksAgreement)
    private String agreementMsg;

    @InjectResource(R.string.sparksUnderlineToS)
    private String tosLinkText;

    @InjectResource(R.string.sparksToSLink)
    private String tosUrl;

    @Inject
    private Resources resources;

    //Other variables
    private File avatarFile;
    /**
     * Interest options exchanged with PickInterestActivity under "interest_list" and kept across
     * state saves under "interest".
     */
    private ArrayList<Option> interests;
    private SignUpActivity activity;

    private void attachActivity() {
        if ((getActivity() != null) && (getActivity() instanceof SignUpActivity)) {
            activity = (SignUpActivity) getActivity();
        }
    }

    private void setupInterestsButton() {
        interestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent interestIntent = new Intent(getActivity(),
                        PickInterestActivity.class);

                //send the pre-existing interests into the next activity
                if (interests != null)
                    interestIntent.putParcelableArrayListExtra("interest_list", interests);

                // Request code 29172 matches the branch in onActivityResult that reads the
                // returned list.
                startActivityForResult(interestIntent, 29172);
            }
        });
    }

    private void setupAvatarButton() {
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openImagePicker(SignUpStep2Fragment.this);
            }
        });
    }

    private void setupAgreement() {
        //underline the stupid to s
        SpannableString spanString = new SpannableString(agreementMsg);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                //link clicked
                Intent tosIntent = new Intent(getActivity(), WebActivity.class);
                tosIntent.putExtra("url", tosUrl);
                startActivity(tosIntent);
            }
        };

        int startIndex = agreementMsg.indexOf(tosLinkText);
        spanString.setSpan(clickableSpan, startIndex, startIndex + tosLinkText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.White)),
                startIndex, startIndex + tosLinkText.length(), 0);
        agreementText.setText(spanString);
        // LinkMovementMethod makes the ClickableSpan respond to taps.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupCreateAccountButton() {
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must run before submitSignUp so the activity already holds this step's values
                // when it submits.
                submitForm();

                //activity now holds all the form data
                if (activity != null) activity.submitSignUp();
            }
        });
    }

    private void submitForm() {
        if (activity != null) {
            // The photo is set only when one was picked; otherwise the activity keeps whatever it
            // already has.
            if (avatarFile != null)
                activity.setPhoto(avatarFile);

            activity.setMobileNumber(mobileField.getText().toString());
            // The interest value sent is the displayed text, not the option list.
            activity.setInterest(interestsText.getText().toString());
            activity.setDescription(aboutMeField.getText().toString());
        }
    }

    protected void refreshInterestsText() {
        if (interests != null) {
            String interests_ = "";
            // Only checked options are joined, each value from provideUrl() followed by ", ", so
            // checked options a and b give "a, b, ".
            for (Option interestOption : interests) {
                if (interestOption.isChecked()) {
                    interests_ += interestOption.provideUrl() + ", ";
                }
            }
            interestsText.setText(interests_);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 29172)) {
            // The list is replaced only when the result carries one; a result without it keeps the
            // previous interests.
            if (data.getParcelableArrayListExtra("interest_list") != null) {
                interests = data.getParcelableArrayListExtra("interest_list");
                refreshInterestsText();
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 23123)) {
            //return file name
            avatarFile = ImageUtils.getPickedImage(getActivity(), avatarButton);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up_step2, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (interests != null) {
            outState.putParcelableArrayList("interest", interests);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachActivity();
        setupAgreement();
        setupInterestsButton();
        setupAvatarButton();
        setupCreateAccountButton();

        // On recreation the saved interest list is restored and the text rebuilt; if none was
        // saved, interests becomes null and refreshInterestsText leaves the text unchanged.
        if (savedInstanceState != null) {
            interests = savedInstanceState.getParcelableArrayList("interest");
            refreshInterestsText();
        }
    }
}
