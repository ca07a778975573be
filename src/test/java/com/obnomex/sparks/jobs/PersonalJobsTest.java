package com.obnomex.sparks.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.GCMIntentService;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.EventsDetailsActivity;
import com.obnomex.sparks.activities.FirstActivity;
import com.obnomex.sparks.activities.InterestGroupDetailsActivity;
import com.obnomex.sparks.activities.MainActivity;
import com.obnomex.sparks.activities.ParkDetailActivity;
import com.obnomex.sparks.activities.PhotoDetailsActivity;
import com.obnomex.sparks.activities.ProfileActivity;
import com.obnomex.sparks.activities.SParksHelpActivity;
import com.obnomex.sparks.activities.SelectLocationActivity;
import com.obnomex.sparks.activities.TestActivity;
import com.obnomex.sparks.activities.WebActivity;
import com.obnomex.sparks.adapters.StringListAdapter;
import com.obnomex.sparks.generics.ActionableTwoValuesActivity;
import com.obnomex.sparks.models.NotificationItem;

/** J21, J22, J25-J30: notifications, push, profile, settings, web pages, photos, sharing and downloads. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest extends AppTestBase {

    /** Logs in through the backend and saves the session as the sign-in screen does. */
    private static void signIn(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/app-api/index.php/auth/login").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("email=" + email + "&password=" + URLEncoder.encode(password, "UTF-8") + "&fromFB=0").getBytes("UTF-8"));
        out.close();
        JSONObject results = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("results");
        SessionManager.getInstance(app()).saveSession(results.getString("access_token"), results.getString("account_id"), true);
    }

    /** AsyncTasks the app has started and that have not finished yet. */
    private static final AtomicInteger running = new AtomicInteger();

    /** The app's AsyncTasks still run on the platform's pool; they are only counted, for settle(). */
    @Before
    public void countAsyncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                running.incrementAndGet();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            running.decrementAndGet();
                        }
                    }
                });
            }
        });
    }

    /** Runs the main looper until the app's AsyncTasks are done and their results have reached the screen. */
    private static void settle() {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("the app's requests did not finish");
    }

    /** Builds the screen an intent names, as startActivity() does, and lets its loads finish. */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        try {
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            settle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps a view on the screen and opens the screen it starts. */
    private static Activity tap(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        settle();
        return open(shadowOf(screen).getNextStartedActivity());
    }

    private static Activity home() {
        return open(new Intent(app(), MainActivity.class));
    }

    /** Taps a list row and opens the screen it starts. */
    private static Activity tapRow(Activity screen, AdapterView<?> list, int position) {
        list.performItemClick(null, position, 0);
        settle();
        return open(shadowOf(screen).getNextStartedActivity());
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
    }

    private static void clickMenu(Activity screen, int itemId) {
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(screen));
        shadowOf(screen).clickMenuItem(itemId);
        settle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static View tabView(FragmentActivity screen, int pagerId, int position) {
        Fragment tab = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
        return tab.getView();
    }

    private static View tabView(ProfileActivity profile, int position) {
        return tabView(profile, R.id.pager, position);
    }

    private static String nextScreenOfRow(Activity screen, ListView list, int position) {
        list.performItemClick(null, position, 0);
        settle();
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private static int rowOf(ListView list, String text) {
        StringListAdapter adapter = (StringListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getText(i)) && adapter.getItemViewType(i) != adapter.getItemViewType(0)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    @SuppressWarnings("unchecked")
    private static int rowOfKey(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((LinkedHashMap<String, Object>) list.getAdapter().getItem(i)).get("key"))) return i;
        }
        throw new AssertionError("no row " + key);
    }

    /** A GET to the backend's API, as JSON. */
    private static JSONObject backend(String path) throws Exception {
        InputStream in = new URL(server.getUrl() + "/app-api/index.php/" + path).openStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /** Answers the image picker the screen opened: the chosen photo is written where the picker was asked to put it. */
    private static void pickPhoto(Activity screen) throws Exception {
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri output = picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = new FileOutputStream(output.getPath());
        out.write(bytes(server.getUrl() + "/img/avatar.png"));
        out.close();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent());
    }

    private static int notification(ListView list, String message) {
        for (int i = 0; i < rows(list); i++) {
            if (message.equals(((NotificationItem) list.getAdapter().getItem(i)).getMessage())) return i;
        }
        throw new AssertionError("no notification " + message);
    }

    /** Delivers a push of the given category to GCMIntentService and gives the intent its notification opens. */
    private static Intent pushOpens(String category, String tag) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "m")
                .putExtra("aps", "{\"category\":\"" + category + "\",\"tag\":\"" + tag + "\",\"alert\":\"a\"}");
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
    }

    private static void share(Activity screen, int row) {
        clickMenu(screen, R.id.menu_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        settle();
    }

    private static byte[] bytes(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String latestAlertText() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void notificationsMarkReadDeleteAndActivityFeeds() throws Exception {
        signIn("eve@example.com", "Eve#2024");
        int count = backend("notifications?a3_account_id=5").getInt("total");
        Activity home = home();
        Activity screen = tap(home, R.id.SocialFeedsLinearLayout);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals(Math.min(count, 10), rows(list));

        // A tap marks the notification read and opens what it is about.
        Activity event = tapRow(screen, list, notification(list, "Kite Festival starts on Saturday at 10 am."));
        assertTrue(event instanceof EventsDetailsActivity);
        assertEquals("803", event.getIntent().getStringExtra("id"));

        // Edit mode: select the friend request and delete it.
        ((SherlockActivity) screen).getSupportActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        list.performItemClick(null, notification(list, "Ben Lim sent you a friend request."), 0);
        screen.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals(Math.min(count - 1, 10), rows(list));

        // The backend kept both changes.
        ListView reloaded = (ListView) tap(home, R.id.SocialFeedsLinearLayout).findViewById(R.id.listView);
        assertEquals(Math.min(count - 1, 10), rows(reloaded));
        NotificationItem kites = (NotificationItem) reloaded.getAdapter().getItem(notification(reloaded, "Kite Festival starts on Saturday at 10 am."));
        assertEquals("1", kites.getIsRead());

        // Activity feeds: everyone's on the community tab, those of Eve's friends on the friends tab.
        Activity feeds = tap(home, R.id.ActivityLinearLayout);
        ListView feedList = (ListView) feeds.findViewById(R.id.listView);
        assertEquals(Math.min(backend("feeds?a3_account_id=5&category=Community").getInt("total"), 10), rows(feedList));
        feeds.findViewById(R.id.Friends).performClick();
        settle();
        assertEquals(Math.min(backend("feeds?a3_account_id=5&category=Friends").getInt("total"), 10), rows(feedList));
    }

    @Test
    public void pushRegistrationAndMessageNotification() throws Exception {
        SessionManager.getInstance(app()).logout();
        Activity first = open(new Intent(app(), FirstActivity.class).putExtra("isFirst", true));
        ((EditText) first.findViewById(R.id.editTextEmailAddress)).setText("ben@example.com");
        ((EditText) first.findViewById(R.id.editTextPassword)).setText("Ben#2024");
        first.findViewById(R.id.buttonSignIn).performClick();
        settle();
        String token = app().getSharedPreferences(FirstActivity.class.getSimpleName(), Context.MODE_PRIVATE).getString("registration_id", "");
        assertFalse(token.isEmpty());
        assertTrue(server.getDeviceTokens().contains(token));

        // GCM delivers a message to the app's receiver, which hands it to GCMIntentService.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("message", "Kites fill the sky this Saturday.").putExtra("title", "Kite Festival")
                .putExtra("aps", "{\"category\":\"Event\",\"tag\":\"803\",\"alert\":\"Kite Festival this weekend\"}");
        app().sendBroadcast(push);
        settle();
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("Kite Festival", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kite Festival this weekend", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(EventsDetailsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("803", opens.getStringExtra("id"));
    }

    @Test
    public void profileEditWithPhotoChangesTheBackendProfile() throws Exception {
        signIn("eve@example.com", "Eve#2024");
        ProfileActivity profile = (ProfileActivity) tap(home(), R.id.MyProfileLinearLayout);
        assertEquals("Eve Koh", ((TextView) profile.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(4, ((ViewPager) profile.findViewById(R.id.pager)).getAdapter().getCount());

        clickMenu(profile, R.id.menu_edit);
        Activity edit = open(shadowOf(profile).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.editTextAboutMe)).setText("Counts heritage trees on Sundays.");
        edit.findViewById(R.id.imageButtonUploadAvatar).performClick();
        pickPhoto(edit);
        clickMenu(edit, R.id.menu_save);
        assertEquals(edit.getString(R.string.sparksProfileUpdated), latestAlertText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        settle();
        assertTrue(edit.isFinishing());

        JSONObject saved = backend("users/profile/5").getJSONObject("results");
        assertEquals("Counts heritage trees on Sundays.", saved.getString("desc"));
        assertEquals("310123", saved.getString("postal"));
        assertTrue(saved.getJSONObject("photo").getString("m").contains("/uploads/"));
    }

    @Test
    public void profileTabsShowFeedFriendsContentAndBroadcast() throws Exception {
        signIn("eve@example.com", "Eve#2024");
        ProfileActivity profile = (ProfileActivity) tap(home(), R.id.MyProfileLinearLayout);
        ListView feed = (ListView) tabView(profile, 0).findViewById(R.id.listViewContent);
        assertEquals(Math.min(backend("feeds?a3_account_id=5").getInt("total"), 10), rows(feed));
        ListView info = (ListView) tabView(profile, 1).findViewById(R.id.listViewContent);
        assertEquals(5, rows(info));

        // The friends tab lists Eve's friends; a friend's profile opens with all tabs.
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        ListView friends = (ListView) tabView(profile, 2).findViewById(R.id.listViewContent);
        JSONArray backendFriends = backend("friends/5").getJSONArray("results");
        assertEquals(backendFriends.length(), rows(friends));
        ProfileActivity friend = (ProfileActivity) tapRow(profile, friends, 0);
        assertEquals(backendFriends.getJSONObject(0).getString("id"), friend.getAccountId());
        assertEquals(4, ((ViewPager) friend.findViewById(R.id.pager)).getAdapter().getCount());

        // The content tab opens the owner's must-tries, groups and badges.
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(3);
        settle();
        ListView content = (ListView) tabView(profile, 3).findViewById(R.id.listViewContent);
        content.performItemClick(null, 2, 0);
        Intent badges = shadowOf(profile).getNextStartedActivity();
        assertEquals("5", badges.getStringExtra("id"));

        // Broadcast: an empty message is refused, a written one goes to the share sheet.
        clickMenu(profile, R.id.menu_broadcast);
        Activity broadcast = open(shadowOf(profile).getNextStartedActivity());
        broadcast.findViewById(R.id.buttonBroadcast).performClick();
        assertEquals(broadcast.getString(R.string.sparksBroadcastEmpty), ShadowToast.getTextOfLatestToast());
        ((EditText) broadcast.findViewById(R.id.editTextBroadcast)).setText("Picnic at Coastal Park on Sunday!");
        broadcast.findViewById(R.id.buttonBroadcast).performClick();
        assertEquals("Picnic at Coastal Park on Sunday!", shadowOf(broadcast).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsOpenHelpLocationAndProfileEditThenLogOut() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity settings = tap(home(), R.id.SettingsLinearLayout);
        ListView list = (ListView) settings.findViewById(R.id.listViewContent);
        assertEquals(3, rows(list));
        assertEquals(SParksHelpActivity.class.getName(), nextScreenOfRow(settings, list, 0));
        assertEquals(SelectLocationActivity.class.getName(), nextScreenOfRow(settings, list, 2));
        Activity edit = tapRow(settings, list, 1);
        assertEquals("alice@example.com", ((EditText) edit.findViewById(R.id.editTextEmail)).getText().toString());
        assertEquals("Alice Tan", ((EditText) edit.findViewById(R.id.editTextName)).getText().toString());

        clickMenu(settings, R.id.menu_logout);
        confirm();
        assertFalse(SessionManager.getInstance(app()).isLoggedIn());
        assertNull(SessionManager.getInstance(app()).getAccountId());
        assertEquals(FirstActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Signed out, the account row asks to sign in first.
        list.performItemClick(null, 1, 0);
        assertEquals(settings.getString(R.string.sparksNotSignedIn), latestAlertText());
    }

    @Test
    public void helpWebPagesAndKeyValueActions() throws Exception {
        Activity settings = tap(home(), R.id.SettingsLinearLayout);
        Activity help = tapRow(settings, (ListView) settings.findViewById(R.id.listViewContent), 0);
        ListView helpList = (ListView) help.findViewById(R.id.listViewSparksHelp);
        Activity faq = tapRow(help, helpList, rowOf(helpList, help.getString(R.string.sparksFAQ)));
        assertEquals(help.getString(R.string.sparksFAQLink), shadowOf((WebView) faq.findViewById(R.id.webViewMain)).getLastLoadedUrl());
        helpList.performItemClick(null, rowOf(helpList, help.getString(R.string.sparksAboutSparks)), 0);
        assertTrue(latestAlertText().startsWith(help.getString(R.string.aboutSparks)));

        // A PDF opens in the document viewer; an address without scheme gets http://.
        Activity pdf = open(new Intent(app(), WebActivity.class).putExtra("url", "www.example.com/guide.pdf"));
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://www.example.com/guide.pdf",
                shadowOf((WebView) pdf.findViewById(R.id.webViewMain)).getLastLoadedUrl());

        // Key/value list in action mode: phone dials, e-mail composes, website opens in the app.
        Bundle values = new Bundle();
        values.putString(help.getString(R.string.sparksPhone), "61234567");
        values.putString(help.getString(R.string.sparksEmailAddress), "visit@example.com");
        values.putString(help.getString(R.string.sparksWebsite), "www.example.com/riverside");
        Activity keyValues = open(new Intent(app(), ActionableTwoValuesActivity.class)
                .putExtra("extra", values).putExtra("action", true).putExtra("term", "Riverside Park"));
        ListView rows = (ListView) keyValues.findViewById(R.id.listViewGeneric);
        assertEquals(3, rows(rows));
        rows.performItemClick(null, rowOfKey(rows, help.getString(R.string.sparksPhone)), 0);
        Intent call = shadowOf(keyValues).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:61234567", call.getDataString());
        rows.performItemClick(null, rowOfKey(rows, help.getString(R.string.sparksEmailAddress)), 0);
        assertEquals("visit@example.com", shadowOf(keyValues).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Activity site = tapRow(keyValues, rows, rowOfKey(rows, help.getString(R.string.sparksWebsite)));
        assertEquals("http://www.example.com/riverside", shadowOf((WebView) site.findViewById(R.id.webViewMain)).getLastLoadedUrl());
    }

    @Test
    public void photoGalleryAndZoomableDetails() {
        Activity park = open(new Intent(app(), ParkDetailActivity.class).putExtra("id", 101).putExtra("name", "Riverside Park"));
        Activity gallery = tap(park, R.id.textViewNParkPOIPhotos);
        GridView grid = (GridView) gallery.findViewById(R.id.gridViewGallery);
        assertEquals(2, grid.getAdapter().getCount());
        PhotoDetailsActivity details = (PhotoDetailsActivity) tapRow(gallery, grid, 1);
        assertEquals("2 of 2", details.getSupportActionBar().getTitle().toString());
        ViewPager pager = (ViewPager) details.findViewById(R.id.customViewPager);
        assertEquals(1, pager.getCurrentItem());
        clickMenu(details, R.id.menu_prev);
        assertEquals("1 of 2", details.getSupportActionBar().getTitle().toString());
        assertEquals(0, pager.getCurrentItem());
        ImageView photo = (ImageView) tabView(details, R.id.customViewPager, 0).findViewById(R.id.imageViewPhotoDetails);
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void shareOnFacebookAndTwitter() throws Exception {
        ParkDetailActivity park = (ParkDetailActivity) open(new Intent(app(), ParkDetailActivity.class).putExtra("id", 102).putExtra("name", "Central Botanical Gardens"));

        // Facebook: with a Facebook session the real share dialog opens; its result gives the app's message.
        shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", app().getString(R.string.facebook_app_id), "4001", null, null, null, null, null));
        share(park, 0);
        Intent facebook = shadowOf(park).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals("https://www.example.com/parks/102", NativeProtocol.getMethodArgumentsFromIntent(facebook).getBundle("params").getString("link"));
        shadowOf(park).receiveResult(facebook, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(facebook, new Bundle(), null));
        assertEquals(park.getString(R.string.sparksFBSuccesPost), ShadowToast.getTextOfLatestToast());

        // Twitter: the tweet dialog, then OAuth on the Twitter page, then the status reaches Twitter.
        share(park, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent tweetIntent = shadowOf(park).getNextStartedActivityForResult().intent;
        Activity handler = open(tweetIntent);
        Intent authIntent = shadowOf(handler).getNextStartedActivityForResult().intent;
        Activity page = open(authIntent);
        HttpURLConnection authorize = (HttpURLConnection) new URL(authIntent.getStringExtra("twitter_authorization_url")).openConnection();
        authorize.setInstanceFollowRedirects(false);
        WebView webView = (WebView) page.findViewById(R.id.webViewMain);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, authorize.getHeaderField("Location")));
        shadowOf(handler).receiveResult(authIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        for (int i = 0; i < 500 && !handler.isFinishing(); i++) {
            settle();
            Thread.sleep(10);
        }
        assertEquals("#parks Central Botanical Gardens the app", server.getTweets().get(server.getTweets().size() - 1));
        shadowOf(park).receiveResult(tweetIntent, shadowOf(handler).getResultCode(), shadowOf(handler).getResultIntent());
        assertEquals(park.getString(R.string.twitter_okMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareByMailAndSms() throws Exception {
        // E-mail from a park; SMS from an interest group (the other share base).
        Activity park = open(new Intent(app(), ParkDetailActivity.class).putExtra("id", 102).putExtra("name", "Central Botanical Gardens"));
        share(park, 2);
        Intent mail = shadowOf(park).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Central Botanical Gardens"));
        signIn("eve@example.com", "Eve#2024");
        Activity group = open(new Intent(app(), InterestGroupDetailsActivity.class).putExtra("id", 22));
        share(group, 3);
        Intent sms = shadowOf(group).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Macro photography of flowers and insects."));
    }

    @Test
    public void brochureDownloadWeatherIconAndTestParkList() throws Exception {
        Activity park = open(new Intent(app(), ParkDetailActivity.class).putExtra("id", 101).putExtra("name", "Riverside Park"));
        assertNotNull(((ImageView) park.findViewById(R.id.imgWeather)).getDrawable());

        park.findViewById(R.id.textViewNParkPOIBrochure).performClick();
        confirm();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 500 && shadowOf(manager).getNotification(101) == null; i++) {
            settle();
            Thread.sleep(10);
        }
        Notification done = shadowOf(manager).getNotification(101);
        assertEquals("Download Successfully", done.tickerText);
        File brochure = new File(Environment.getExternalStorageDirectory(), "sparks/park101.pdf");
        assertArrayEquals(bytes(server.getUrl() + "/files/park101.pdf"), Files.readAllBytes(brochure.toPath()));
        Intent opens = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("application/pdf", opens.getType());
        assertEquals(Uri.fromFile(brochure), opens.getData());

        // TestActivity's fixed address reaches the backend's nearby-parks list.
        Activity test = open(new Intent(app(), TestActivity.class));
        ListView list = (ListView) test.findViewById(R.id.listViewGenericListing);
        assertEquals(1, rows(list));
        assertEquals(102, tapRow(test, list, 0).getIntent().getIntExtra("id", 0));
    }

    @Test
    public void pushCategoriesChooseWhatTheNotificationOpens() {
        assertEquals(ParkDetailActivity.class.getName(), pushOpens("Proximity Park", "101").getComponent().getClassName());
        assertEquals(101, pushOpens("Proximity Park", "101").getIntExtra("id", 0));
        assertEquals(FirstActivity.class.getName(), pushOpens("Weekly digest", "").getComponent().getClassName());
        // A park push also opens the park at once.
        assertEquals(ParkDetailActivity.class.getName(), pushOpens("Park", "102").getComponent().getClassName());
        assertEquals(102, shadowOf(app()).getNextStartedActivity().getIntExtra("id", 0));
    }
}
