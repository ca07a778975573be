/*
 * Reads the typed message when the button is tapped and either shows the empty-text notice or
 * hands the text to AppUtils.shareText, the only action this screen performs.
 */
package com.obnomex.sparks.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.TrackedActivity;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Broadcast from the own profile: the user writes a message and sends it to friends through any
 * app that shares text (SMS, e-mail, chat). The backend has no broadcast call, so nothing is posted
 * to the server.
 */
public class BroadcastActivity extends TrackedActivity {

    @InjectView(R.id.editTextBroadcast)
    private EditText messageView;
    @InjectView(R.id.buttonBroadcast)
    private Button sendButton;

    @InjectResource(R.string.sparksBroadcastEmpty)
    private String emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);

        // RoboGuice fills the injected views once setContentView has run, so the listener is
        // attached after it.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageView.getText().toString();
                // An empty message never reaches shareText; the user stays on the screen with the
                // notice.
                if (AppUtils.isEmpty(message)) {
                    AppUtils.showMessage(self(), emptyText);
                } else {
                    AppUtils.shareText(self(), message);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tracking in onStart counts every return to the screen, not only its creation.
        AppUtils.trackScreen(this, "Broadcast");
    }
}
