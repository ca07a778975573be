package com.obnomex.sparks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.facebook.FacebookSdk;
import com.obnomex.stubs.backend.BackendServer;

/**
 * Starts the backend replacement once, points the app's server setting at it, and keeps the
 * Facebook SDK off the network. Helpers to run screens as the app joins them.
 */
public abstract class AppTestBase {
    protected static BackendServer server;

    static {
        server = BackendServer.start(0);
        System.setProperty("sparks.server", server.getUrl());
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the app's requests to the backend finish and their results reach the screen. */
    protected static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected static ActivityController<? extends Activity> startActivity(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
