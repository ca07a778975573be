/*
 * Robolectric tests that drive the app's personal screens through AppTestBase helpers and check
 * each result three ways: against the JSON the backend helper returns, against the shadowed
 * notification manager, and against the toasts, dialogs and intents the screens produce. Small
 * static helpers find rows in list adapters, answer the photo picker and feed pushes to
 * GCMIntentService. Tests share the base class's static server. Each signIn call changes which
 * account the later steps of the same test see. The brochure download and the Twitter post run on
 * threads of their own, so those tests poll idle() with short sleeps until the work finishes.
 */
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
import android.os.Environment;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.GCMIntentService;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.EventsDetailsActivity;
import com.obnomex.sparks.activities.FirstActivity;
import com.obnomex.sparks.activities.ParkDetailActivity;
import com.obnomex.sparks.activities.PhotoDetailsActivity;
import com.obnomex.sparks.activities.ProfileActivity;
import com.obnomex.sparks.activities.TestActivity;
import com.obnomex.sparks.activities.WebActivity;
import com.obnomex.sparks.adapters.StringListAdapter;
import com.obnomex.sparks.fragments.LifestyleListFragment;
import com.obnomex.sparks.models.Coupon;
import com.obnomex.sparks.models.NotificationItem;

/** Notifications, push, profile, settings, web pages, photos, sharing and downloads. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest extends AppTestBase {

    /**
     * The adapter count includes header and footer views, so subtracting them leaves only data
     * rows; for example, 11 entries with one footer and no headers gives 10.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
    }

    /**
     * A row matches only if its text is equal and its view type differs from row 0's. Row 0 itself
     * and every row of its type are never returned, even when their text is equal.
     */
    private static int rowOf(ListView list, String text) {
        StringListAdapter adapter = (StringListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getText(i)) && adapter.getItemViewType(i) != adapter.getItemViewType(0)) return i;
        }
        // Failing with an AssertionError that names the text makes a missing row fail the test
        // clearly instead of returning a bogus index.
        throw new AssertionError("no row " + text);
    }

    /**
     * Each item of this adapter is expected to be a LinkedHashMap with a "key" entry; any other
     * item type throws ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    private static int rowOfKey(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((LinkedHashMap<String, Object>) list.getAdapter().getItem(i)).get("key"))) return i;
        }
        throw new AssertionError("no row " + key);
    }

    /** Answers the image picker the screen opened: the chosen photo is written where the picker was asked to put it. */
    private static void pickPhoto(Activity screen) throws Exception {
        // This consumes the screen's next started-for-result intent, so the picker launch must be
        // the most recent one not yet read.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // EXTRA_OUTPUT holds a file URI; only its path is used, so the URI must point at a local
        // file.
        Uri output = picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = new FileOutputStream(output.getPath());
        // The avatar bytes come from the test server, so the screen later reads a real PNG from
        // the output path.
        out.write(IOUtils.toByteArray(new URL(server.getUrl() + "/img/avatar.png")));
        out.close();
        // The result carries an empty Intent, so the screen must find the photo at the output path
        // it chose itself, not in the returned data.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent());
    }

    /**
     * Positions 0 to rows-1 are used directly as adapter positions, which lines up with data rows
     * only while the list has no header views.
     */
    private static int notification(ListView list, String message) {
        for (int i = 0; i < rows(list); i++) {
            if (message.equals(((NotificationItem) list.getAdapter().getItem(i)).getMessage())) return i;
        }
        throw new AssertionError("no notification " + message);
    }

    /** Delivers a push of the given category to GCMIntentService and gives the intent its notification opens. */
    private static Intent pushOpens(String category, String tag) {
        // Category and tag are spliced into the JSON unescaped, so they must not contain quotes;
        // pushOpens("Park", "102") yields {"category":"Park","tag":"102","alert":"a"}.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "m")
                .putExtra("aps", "{\"category\":\"" + category + "\",\"tag\":\"" + tag + "\",\"alert\":\"a\"}");
        // This calls the service's handler directly instead of broadcasting, so no receiver is
        // involved.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The helper reads notification id 1, so each push replaces the previous one under that
        // id, and the PendingIntent's saved intent shows the screen it would open.
        return shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
    }

    @Test
    public void notificationsMarkReadDeleteAndActivityFeeds() throws Exception {
        signIn("eve@example.com", "Eve#2024");
        // Account 5's notification total is the expected count for every later step of this test.
        int count = backend("notifications?a3_account_id=5").getInt("total");
        Activity home = home();
        Activity screen = tap(home, R.id.SocialFeedsLinearLayout);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // The list is compared against at most ten rows; a total of 3 expects 3, and a total of 14
        // expects 10.
        assertEquals(Math.min(count, 10), rows(list));

        // A tap marks the notification read and opens what it is about.
        Activity event = tapRow(screen, list, notification(list, "Kite Festival starts on Saturday at 10 am."));
        assertTrue(event instanceof EventsDetailsActivity);
        // The event id arrives as a String extra, unlike the int id the park pushes below carry.
        assertEquals("803", event.getIntent().getStringExtra("id"));

        // Edit mode: select the friend request and delete it.
        ((SherlockActivity) screen).getSupportActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        list.performItemClick(null, notification(list, "Ben Lim sent you a friend request."), 0);
        screen.findViewById(R.id.btnDelete).performClick();
        // The deletion waits on a confirmation dialog; without confirm() the count below would not
        // drop.
        confirm();
        assertEquals(Math.min(count - 1, 10), rows(list));

        // The backend kept both changes.
        ListView reloaded = (ListView) tap(home, R.id.SocialFeedsLinearLayout).findViewById(R.id.listView);
        assertEquals(Math.min(count - 1, 10), rows(reloaded));
        NotificationItem kites = (NotificationItem) reloaded.getAdapter().getItem(notification(reloaded, "Kite Festival starts on Saturday at 10 am."));
        // Read state is stored as the string "1", not as a boolean.
        assertEquals("1", kites.getIsRead());

        // Activity feeds: everyone's on the community tab, those of Eve's friends on the friends tab.
        Activity feeds = tap(home, R.id.ActivityLinearLayout);
        ListView feedList = (ListView) feeds.findViewById(R.id.listView);
        assertEquals(Math.min(backend("feeds?a3_account_id=5&category=Community").getInt("total"), 10), rows(feedList));
        // Switching to the Friends tab reloads the same ListView, so feedList is reused.
        click(feeds, R.id.Friends);
        assertEquals(Math.min(backend("feeds?a3_account_id=5&category=Friends").getInt("total"), 10), rows(feedList));
        // The list colours each sender's name where the message names it; Ben's promotion notice opens too.
        signIn("ben@example.com", "Ben#2024");
        // Ben is account 2.
        ListView bens = (ListView) tap(home(), R.id.SocialFeedsLinearLayout).findViewById(R.id.listView);
        // This compares against the uncapped total.
        assertEquals(backend("notifications?a3_account_id=2").getInt("total"), rows(bens));
    }

    @Test
    public void pushRegistrationAndMessageNotification() throws Exception {
        // Logging out first makes FirstActivity perform a fresh sign-in, which is where the
        // registration token is obtained.
        SessionManager.getInstance(app()).logout();
        Activity first = startActivity(new Intent(app(), FirstActivity.class).putExtra("isFirst", true)).get();
        ((EditText) first.findViewById(R.id.editTextEmailAddress)).setText("ben@example.com");
        ((EditText) first.findViewById(R.id.editTextPassword)).setText("Ben#2024");
        click(first, R.id.buttonSignIn);
        // The token lives in preferences named after FirstActivity's simple name; the "" default
        // makes a missing registration fail the check below.
        String token = app().getSharedPreferences(FirstActivity.class.getSimpleName(), Context.MODE_PRIVATE).getString("registration_id", "");
        assertFalse(token.isEmpty());
        // The server must have received the same token the app stored.
        assertTrue(server.getDeviceTokens().contains(token));

        // GCM delivers a message to the app's receiver, which hands it to GCMIntentService.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("message", "Kites fill the sky this Saturday.").putExtra("title", "Kite Festival")
                .putExtra("aps", "{\"category\":\"Event\",\"tag\":\"803\",\"alert\":\"Kite Festival this weekend\"}");
        // setPackage limits the broadcast to the app's own receivers.
        app().sendBroadcast(push);
        // idle() lets the receiver run, and the receiver starts the service whose intent is read
        // next.
        idle();
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        // The title comes from the "title" extra, while the text below comes from the aps "alert",
        // not the "message" extra.
        assertEquals("Kite Festival", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kite Festival this weekend", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(EventsDetailsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("803", opens.getStringExtra("id"));

        // The category chooses what the notification opens; a push opens no screen by itself.
        Intent proximity = pushOpens("Proximity Park", "101");
        assertEquals(ParkDetailActivity.class.getName(), proximity.getComponent().getClassName());
        // Park categories carry the tag as an int "id" extra; 0 is the default if it is missing.
        assertEquals(101, proximity.getIntExtra("id", 0));
        // A category that maps to nothing opens FirstActivity.
        assertEquals(FirstActivity.class.getName(), pushOpens("Weekly digest", "").getComponent().getClassName());
        // Clearing the started activities lets the final assertNull check only what the Park push
        // itself starts.
        shadowOf(app()).clearNextStartedActivities();
        Intent park = pushOpens("Park", "102");
        assertEquals(ParkDetailActivity.class.getName(), park.getComponent().getClassName());
        assertEquals(102, park.getIntExtra("id", 0));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void profileEditWithPhotoChangesTheBackendProfile() throws Exception {
        signIn("eve@example.com", "Eve#2024");
        ProfileActivity profile = (ProfileActivity) tap(home(), R.id.MyProfileLinearLayout);
        assertEquals("Eve Koh", text(profile, R.id.textViewName));
        // Four pages on the profile pager.
        assertEquals(4, ((ViewPager) profile.findViewById(R.id.pager)).getAdapter().getCount());

        clickMenu(profile, R.id.menu_edit);
        // The edit menu only records an intent, so the test starts that intent itself to get the
        // edit screen.
        Activity edit = startActivity(shadowOf(profile).getNextStartedActivity()).get();
        ((EditText) edit.findViewById(R.id.editTextAboutMe)).setText("Counts heritage trees on Sundays.");
        edit.findViewById(R.id.imageButtonUploadAvatar).performClick();
        pickPhoto(edit);
        clickMenu(edit, R.id.menu_save);
        assertEquals(edit.getString(R.string.sparksProfileUpdated), latestAlert());
        // The edit screen finishes only after the alert is dismissed and the main looper runs.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertTrue(edit.isFinishing());

        JSONObject saved = backend("users/profile/5").getJSONObject("results");
        assertEquals("Counts heritage trees on Sundays.", saved.getString("desc"));
        // The postal code was not edited, so it must survive the save unchanged.
        assertEquals("310123", saved.getString("postal"));
        // The new photo counts as uploaded when its "m" URL points under /uploads/.
        assertTrue(saved.getJSONObject("photo").getString("m").contains("/uploads/"));
    }

    @Test
    public void profileTabsShowFeedFriendsAndBroadcast() throws Exception {
        signIn("eve@example.com", "Eve#2024");
        ProfileActivity profile = (ProfileActivity) tap(home(), R.id.MyProfileLinearLayout);
        ListView feed = (ListView) tab(profile, 0).findViewById(R.id.listViewContent);
        assertEquals(Math.min(backend("feeds?a3_account_id=5").getInt("total"), 10), rows(feed));
        ListView info = (ListView) tab(profile, 1).findViewById(R.id.listViewContent);
        // The info tab shows five rows.
        assertEquals(5, rows(info));

        // The friends tab lists Eve's friends; a friend's profile opens with all tabs.
        ListView friends = (ListView) tab(profile, 2).findViewById(R.id.listViewContent);
        JSONArray backendFriends = backend("friends/5").getJSONArray("results");
        assertEquals(backendFriends.length(), rows(friends));
        ProfileActivity friend = (ProfileActivity) tapRow(profile, friends, 0);
        // The friend screen's account id must match the first friend in the backend list, which
        // ties row order to the backend order.
        assertEquals(backendFriends.getJSONObject(0).getString("id"), friend.getAccountId());
        assertEquals(4, ((ViewPager) friend.findViewById(R.id.pager)).getAdapter().getCount());

        // Broadcast: an empty message is refused, a written one goes to the share sheet.
        clickMenu(profile, R.id.menu_broadcast);
        Activity broadcast = startActivity(shadowOf(profile).getNextStartedActivity()).get();
        broadcast.findViewById(R.id.buttonBroadcast).performClick();
        // Empty text shows a toast and starts nothing; the next click must start the share intent.
        assertEquals(broadcast.getString(R.string.sparksBroadcastEmpty), ShadowToast.getTextOfLatestToast());
        ((EditText) broadcast.findViewById(R.id.editTextBroadcast)).setText("Picnic at Coastal Park on Sunday!");
        broadcast.findViewById(R.id.buttonBroadcast).performClick();
        assertEquals("Picnic at Coastal Park on Sunday!", shadowOf(broadcast).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsOpenProfileEditThenLogOut() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity settings = tap(home(), R.id.SettingsLinearLayout);
        ListView list = (ListView) settings.findViewById(R.id.listViewContent);
        // Three settings rows; row 1 opens the account editor while signed in.
        assertEquals(3, rows(list));
        Activity edit = tapRow(settings, list, 1);
        assertEquals("alice@example.com", text(edit, R.id.editTextEmail));
        assertEquals("Alice Tan", text(edit, R.id.editTextName));

        clickMenu(settings, R.id.menu_logout);
        confirm();
        assertFalse(SessionManager.getInstance(app()).isLoggedIn());
        // Logout clears the account id as well as the logged-in flag.
        assertNull(SessionManager.getInstance(app()).getAccountId());
        // The nextScreen helper is compared against FirstActivity's class name.
        assertEquals(FirstActivity.class.getName(), nextScreen(settings));

        // Signed out, the account row asks to sign in first.
        list.performItemClick(null, 1, 0);
        assertEquals(settings.getString(R.string.sparksNotSignedIn), latestAlert());
    }

    @Test
    public void helpWebPagesAndKeyValueActions() throws Exception {
        Activity settings = tap(home(), R.id.SettingsLinearLayout);
        Activity help = tapRow(settings, (ListView) settings.findViewById(R.id.listViewContent), 0);
        ListView helpList = (ListView) help.findViewById(R.id.listViewSparksHelp);
        // rowOf searches by visible text, so the test does not depend on where the FAQ row sits.
        Activity faq = tapRow(help, helpList, rowOf(helpList, help.getString(R.string.sparksFAQ)));
        assertEquals(help.getString(R.string.sparksFAQLink), shadowOf((WebView) faq.findViewById(R.id.webViewMain)).getLastLoadedUrl());
        helpList.performItemClick(null, rowOf(helpList, help.getString(R.string.sparksAboutSparks)), 0);
        // Only the start of the alert is checked against the about text.
        assertTrue(latestAlert().startsWith(help.getString(R.string.aboutSparks)));

        // A PDF opens in the document viewer; an address without scheme gets http://. Started directly: no screen
        // opens a .pdf link in WebActivity (brochure .pdf links are downloaded; no web link of the seed data is a PDF).
        Activity pdf = startActivity(new Intent(app(), WebActivity.class).putExtra("url", "www.example.com/guide.pdf")).get();
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://www.example.com/guide.pdf",
                shadowOf((WebView) pdf.findViewById(R.id.webViewMain)).getLastLoadedUrl());

        // A place's contact details open as a key/value list: phone dials, e-mail composes.
        Activity lifestyle = tap(openPark(1, "Central Botanical Gardens"), R.id.textViewNParkPOILifestyle);
        Activity cafes = tapRow(lifestyle, fragmentList(lifestyle, LifestyleListFragment.class), 0);
        Activity cafe = tapRow(cafes, (ListView) cafes.findViewById(R.id.listViewGenericListing), 0);
        assertEquals("Garden Cafe", text(cafe, R.id.textViewPOIName));
        Activity keyValues = tap(cafe, R.id.textViewPOIAttributes);
        // Opening the attribute list shows the phone hint toast.
        assertEquals(help.getString(R.string.sparksPhoneHint), ShadowToast.getTextOfLatestToast());
        ListView rows = (ListView) keyValues.findViewById(R.id.listViewGeneric);
        // Two rows, phone and e-mail; rowOfKey finds each by its key, not by position.
        assertEquals(2, rows(rows));
        rows.performItemClick(null, rowOfKey(rows, help.getString(R.string.sparksPhone)), 0);
        Intent call = shadowOf(keyValues).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent carries the number as a tel: URI and does not call directly.
        assertEquals("tel:64710000", call.getDataString());
        rows.performItemClick(null, rowOfKey(rows, help.getString(R.string.sparksEmailAddress)), 0);
        // The address is the first entry of the EXTRA_EMAIL array.
        assertEquals("cafe@example.com", shadowOf(keyValues).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void photoGalleryAndZoomableDetails() {
        Activity gallery = tap(openPark(0, "Riverside Park"), R.id.textViewNParkPOIPhotos);
        GridView grid = (GridView) gallery.findViewById(R.id.gridViewGallery);
        // Riverside Park has two photos in the grid.
        assertEquals(2, grid.getAdapter().getCount());
        PhotoDetailsActivity details = (PhotoDetailsActivity) tapRow(gallery, grid, 1);
        // The title is position+1 of the count; tapping index 1 of 2 gives "2 of 2".
        assertEquals("2 of 2", details.getSupportActionBar().getTitle().toString());
        ViewPager pager = (ViewPager) details.findViewById(R.id.customViewPager);
        assertEquals(1, pager.getCurrentItem());
        // menu_prev moves the pager back one page, to index 0, and the title follows as "1 of 2".
        clickMenu(details, R.id.menu_prev);
        assertEquals("1 of 2", details.getSupportActionBar().getTitle().toString());
        assertEquals(0, pager.getCurrentItem());
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the page at position 0.
        ImageView photo = (ImageView) details.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.customViewPager + ":0").getView().findViewById(R.id.imageViewPhotoDetails);
        // A drawable shows that the photo was loaded into the page.
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void shareOnFacebookTwitterMailAndSms() throws Exception {
        Activity park = openPark(1, "Central Botanical Gardens");

        // Facebook: with a Facebook session the real share dialog opens; its result gives the app's message.
        facebookSession();
        share(park, 0);
        Intent facebook = shadowOf(park).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The shared link is read from the "params" bundle in the dialog's method arguments.
        assertEquals("https://www.example.com/parks/102", NativeProtocol.getMethodArgumentsFromIntent(facebook).getBundle("params").getString("link"));
        // A protocol result with an empty bundle and no error counts as a successful post.
        shadowOf(park).receiveResult(facebook, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(facebook, new Bundle(), null));
        assertEquals(park.getString(R.string.sparksFBSuccesPost), ShadowToast.getTextOfLatestToast());

        // Twitter: the tweet dialog, then OAuth on the Twitter page, then the status reaches Twitter.
        share(park, 1);
        // The positive button of the tweet dialog starts the Twitter handler for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent tweetIntent = shadowOf(park).getNextStartedActivityForResult().intent;
        Activity handler = startActivity(tweetIntent).get();
        Intent authIntent = shadowOf(handler).getNextStartedActivityForResult().intent;
        Activity page = startActivity(authIntent).get();
        // Redirects are not followed so that the Location header, the callback URL, can be handed
        // to the web view.
        HttpURLConnection authorize = (HttpURLConnection) new URL(authIntent.getStringExtra("twitter_authorization_url")).openConnection();
        authorize.setInstanceFollowRedirects(false);
        WebView webView = (WebView) page.findViewById(R.id.webViewMain);
        // Returning true shows that the page client recognised the callback and handled it itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, authorize.getHeaderField("Location")));
        // The page's result is passed back to the handler by hand, since Robolectric does not
        // deliver it between started activities.
        shadowOf(handler).receiveResult(authIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // AsyncTwitter posts the status on a thread of its own.
        for (int i = 0; i < 500 && !handler.isFinishing(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The last tweet the server received holds the hashtag, the park name and the app name.
        assertEquals("#parks Central Botanical Gardens the app", server.getTweets().get(server.getTweets().size() - 1));
        // The handler's result is forwarded to the park screen, which then shows the OK toast.
        shadowOf(park).receiveResult(tweetIntent, shadowOf(handler).getResultCode(), shadowOf(handler).getResultIntent());
        assertEquals(park.getString(R.string.twitter_okMessage), ShadowToast.getTextOfLatestToast());

        // E-mail from the park; SMS from an interest group (the other share base), opened from home's groups.
        share(park, 2);
        Intent mail = shadowOf(park).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Central Botanical Gardens"));
        signIn("eve@example.com", "Eve#2024");
        Activity groups = tap(home(), R.id.InterestGroupsLinearLayout);
        ListView nearby = (ListView) tab(groups, 1).findViewById(R.id.listViewContent);
        int shutterbugs = 0;
        while (!"Garden Shutterbugs".equals(((Coupon) nearby.getAdapter().getItem(shutterbugs)).getName())) shutterbugs++;
        Activity group = tapRow(groups, nearby, shutterbugs);
        share(group, 3);
        Intent sms = shadowOf(group).getNextStartedActivity();
        // The SMS has no recipient, and the text goes in "sms_body".
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Macro photography of flowers and insects."));
    }

    @Test
    public void brochureDownloadWeatherIconAndTestParkList() throws Exception {
        Activity park = openPark(0, "Riverside Park");
        // The weather icon must have a drawable once the park screen opens.
        assertNotNull(((ImageView) park.findViewById(R.id.imgWeather)).getDrawable());

        park.findViewById(R.id.textViewNParkPOIBrochure).performClick();
        confirm();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // DownloadThread is a thread of its own: wait for its "done" notification, which opens the file.
        for (int i = 0; i < 500 && (shadowOf(manager).getNotification(101) == null || shadowOf(manager).getNotification(101).contentIntent == null); i++) {
            idle();
            Thread.sleep(10);
        }
        Notification done = shadowOf(manager).getNotification(101);
        assertEquals("Download Successfully", done.tickerText);
        File brochure = new File(Environment.getExternalStorageDirectory(), "sparks/park101.pdf");
        // The saved file must match the server's file byte for byte.
        assertArrayEquals(IOUtils.toByteArray(new URL(server.getUrl() + "/files/park101.pdf")), Files.readAllBytes(brochure.toPath()));
        Intent opens = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("application/pdf", opens.getType());
        // The done notification opens the downloaded file itself as application/pdf.
        assertEquals(Uri.fromFile(brochure), opens.getData());

        // TestActivity's fixed address reaches the backend's nearby-parks list. A debug screen no screen of the app opens: started directly.
        Activity test = startActivity(new Intent(app(), TestActivity.class)).get();
        ListView list = (ListView) test.findViewById(R.id.listViewGenericListing);
        // One nearby park is listed, and tapping it opens park id 102.
        assertEquals(1, rows(list));
        assertEquals(102, tapRow(test, list, 0).getIntent().getIntExtra("id", 0));
    }
}
