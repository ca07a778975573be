/*
 * Drives the interest group and friend flows through the app's screens, signed in against the seed
 * backend, and checks both what the screens show and what backend() then reports. Rows are found
 * by text in views that the adapters build afresh. The options menu is built and prepared the way
 * the action bar would do it, and share descriptions are read out of the Facebook intent.
 * AddressBook stands in for the phone's contacts and is registered before each test. Each test's
 * later steps depend on the backend state left by its earlier ones, so the order of steps within a
 * method matters.
 */
package com.obnomex.sparks.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.view.Window;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.internal.NativeProtocol;

import com.obnomex.helpers.ImageUtils;
import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.PhotoGalleryActivity;

/** Interest groups and friends, each from the home screen, against the seed data. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest extends AppTestBase {

    @Before
    public void addressBook() {
        // Registered under the contacts authority, so the app's contact queries reach AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY); // read by the friends screen's contacts tab
    }

    /**
     * Returns member ids in the backend's order, separated by spaces, e.g. "2 1 5" when account 5
     * joined after 2 and 1. Returns "" for no members.
     */
    private static String members(int groupId) throws Exception {
        JSONArray members = backend("groups/" + groupId).getJSONObject("results").getJSONArray("member");
        String ids = "";
        for (int i = 0; i < members.length(); i++) ids += members.getJSONObject(i).getString("user_id") + " ";
        return ids.trim();
    }

    private static ListView tabList(Activity screen, int index) {
        return (ListView) tab(screen, index).findViewById(R.id.listViewContent);
    }

    /**
     * A depth-first search for any TextView whose text contains the given text. This is a
     * substring match, so "Dan" would also match "Dan Wong".
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The position of the row the list's adapter builds showing the text. */
    private static int rowOf(ListView list, String text) {
        // Each row is built with a null convertView, so the list does not need a layout pass. The
        // first matching row wins, and the method throws if no row matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (shows(list.getAdapter().getView(i, null, list), text)) return i;
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Returns a newly built row view rather than the one on screen; clicks on it still reach the
     * listeners the adapter attached.
     */
    private static View row(ListView list, String text) {
        return list.getAdapter().getView(rowOf(list, text), null, list);
    }

    /** The options menu as the action bar shows it. */
    private static RoboMenu menu(Activity screen) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Preparing the menu applies the screen's current state, such as organiser or member items
        // and titles; the assertions on a rebuilt menu after the hand-over rely on this.
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Shares the screen's item on Facebook; returns the description that the share dialog gets. */
    private static String facebookShareDescription(Activity screen) {
        // Row 0 of the share sheet is taken as Facebook; with facebookSession() set, the share
        // goes straight to the share dialog activity.
        share(screen, 0);
        Intent facebook = shadowOf(screen).getNextStartedActivityForResult().intent;
        // NativeProtocol unpacks the method arguments from the intent, and the description sits in
        // the "params" bundle.
        return NativeProtocol.getMethodArgumentsFromIntent(facebook).getBundle("params").getString("description");
    }

    private static void select(Activity screen, int spinnerId, String value) {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        // Spinner items are maps with a "value" key. If nothing matches, the selection silently
        // stays as it was; if several match, the last one wins.
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(((Map<?, ?>) spinner.getItemAtPosition(i)).get("value"))) spinner.setSelection(i);
    }

    // ---- interest groups

    @Test
    public void organiserCreatesEditsInvitesAndDeletesAGroup() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity groupsHome = tap(home(), R.id.InterestGroupsLinearLayout);
        // The add item is clicked on the shadow without building the menu first, and the create
        // screen is then opened from the started intent.
        shadowOf(groupsHome).clickMenuItem(R.id.menu_add);
        Activity create = next(groupsHome);
        ((EditText) create.findViewById(R.id.editTextGroupName)).setText("Mangrove Birders");
        ((EditText) create.findViewById(R.id.editTextDescription)).setText("Dawn walks.");
        select(create, R.id.spinnerCategory, "Birdwatching");
        select(create, R.id.spinnerPark, "Mangrove Park");
        click(create, R.id.buttonSubmit);
        assertEquals(create.getString(R.string.sparksInterestGroupCreateSuccess), latestAlert());

        // The park list tab leads to the park's groups, where the new one is listed.
        ListView parks = tabList(groupsHome, 0);
        Activity listing = tapRow(groupsHome, parks, rowOf(parks, "Mangrove Park"));
        ListView groups = (ListView) listing.findViewById(R.id.listViewGenericListing);
        // The new group plus the footer row, so Mangrove Park had no group in the seed data.
        assertEquals(1 + 1, groups.getAdapter().getCount());
        Activity details = tapRow(listing, groups, rowOf(groups, "Mangrove Birders"));
        // The group id comes from the details intent, with 0 if the extra is missing. It is used
        // for the backend checks that follow.
        int id = details.getIntent().getIntExtra("id", 0);
        facebookSession();
        assertEquals("Dawn walks.", facebookShareDescription(details));

        shadowOf(details).clickMenuItem(R.id.menu_edit); // the organiser's menu
        // The intent is kept so that the edit screen's result can be handed back to details with
        // receiveResult.
        Intent editIntent = shadowOf(details).getNextStartedActivity();
        Activity edit = startActivity(editIntent).get();
        assertEquals("Mangrove Birders", text(edit, R.id.editTextGroupName));
        ((EditText) edit.findViewById(R.id.editTextDescription)).setText("Dawn walks, binoculars lent.");
        click(edit, R.id.buttonSubmit);
        assertEquals(edit.getString(R.string.sparksEditInterestGroupSuccess), latestAlert());
        // The success alert is dismissed and the looper run before the edit screen's result code
        // is read.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        shadowOf(details).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        idle();
        assertEquals("Dawn walks, binoculars lent.", text(details, R.id.textViewSubText1));
        assertEquals("Dawn walks, binoculars lent.", facebookShareDescription(details)); // the group as it is now
        // Editing the description left the category chosen at creation unchanged.
        assertEquals("Birdwatching", backend("groups/" + id).getJSONObject("results").getString("category_name"));

        shadowOf(details).clickMenuItem(R.id.menu_invite);
        Activity invite = next(details);
        ListView friends = (ListView) invite.findViewById(R.id.listViewContent);
        clickRow(friends, rowOf(friends, "Eve Koh"));
        assertEquals(invite.getString(R.string.sparksInviteSuccess), latestAlert());
        // The invite shows up as a pending group request for account 5.
        assertTrue(backend("groups/requests?account_id=5").toString().contains("Mangrove Birders"));

        shadowOf(details).clickMenuItem(R.id.menu_delete);
        confirm();
        assertEquals("Mangrove Birders was deleted.", latestAlert()); // the server's message, then the screen closes
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertTrue(details.isFinishing());
        assertEquals("Group not found.", backend("groups/" + id).getString("message"));
        // Deleting the group also removes the pending invite that was made for it.
        assertFalse(backend("groups/requests?account_id=5").toString().contains("Mangrove Birders"));
    }

    @Test
    public void memberJoinsCommentsModeratesAndOwnerAnswersRequestsAndHandsOver() throws Exception {
        signIn("eve@example.com", "Eve#2024");
        Activity groupsHome = tap(home(), R.id.InterestGroupsLinearLayout);
        ListView nearby = tabList(groupsHome, 1);
        // The nearby tab has three rows before the footer.
        assertEquals(3 + 1, nearby.getAdapter().getCount()); // the seed groups and the "more" footer
        Activity cyclists = tapRow(groupsHome, nearby, rowOf(nearby, "Sea Wall Cyclists"));
        assertEquals("Coastal Connector", text(cyclists, R.id.textViewSubText2));
        shadowOf(cyclists).clickMenuItem(429193); // Join, offered to everyone not in the group
        idle();
        assertEquals(cyclists.getString(R.string.sparksJoinSuccess), latestAlert());
        // Account 5, who just joined, is listed after the existing members 2 and 1.
        assertEquals("2 1 5", members(23));
        shadowOf(cyclists).clickMenuItem(R.id.menu_comment);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Count me in!");
        confirm();
        assertEquals(cyclists.getString(R.string.sparksCommentAdded), latestAlert());
        // Index 0 holds the new comment, so the backend lists it first.
        assertEquals("Count me in!", backend("groups/comments/23").getJSONArray("results").getJSONObject(0).getString("desc"));
        rowOf(tabList(cyclists, 0), "Count me in!"); // the feed tab shows it

        // The singular wording is used for one pending request, here Alice's request to join the
        // group that account 5 owns.
        assertEquals("1 group request", banner(groupsHome).getText().toString());
        banner(groupsHome).performClick();
        Activity requests = next(groupsHome);
        row((ListView) requests.findViewById(R.id.listViewContent), "Alice Tan").findViewById(R.id.imageButtonIGroupConfirm).performClick();
        idle();
        assertEquals(requests.getString(R.string.sparksRequestAccepted), latestAlert());
        // Alice's account 1 is appended after the owner.
        assertEquals("5 1", members(22));

        // Eve hands her group over to Alice, who joined it just now; Eve is then an ordinary member.
        Activity details = tapRow(groupsHome, nearby, rowOf(nearby, "Garden Shutterbugs"));
        shadowOf(details).clickMenuItem(R.id.menu_transfer);
        ListView pick = ShadowAlertDialog.getLatestAlertDialog().getListView();
        clickRow(pick, rowOf(pick, "Alice Tan"));
        // Ownership moved to account 1.
        assertEquals("1", backend("groups/22").getJSONObject("results").getString("owner_id"));
        // The menu is rebuilt after the hand-over; a plain member gets no transfer item.
        assertEquals(null, menu(details).findItem(R.id.menu_transfer));
        assertEquals(details.getString(R.string.sparksLeave), menu(details).findItem(429195).getTitle().toString());
        shadowOf(details).clickMenuItem(429195);
        idle();
        assertEquals(details.getString(R.string.sparksLeaveSuccess), latestAlert());
        // Leaving drops account 5, and only Alice remains.
        assertEquals("1", members(22));
        shadowOf(details).clickMenuItem(R.id.menu_comment); // members only
        assertEquals(details.getString(R.string.sparksNotAMember), latestAlert());

        // Eve's own groups (with the one she joined above), listed from her profile.
        Activity profile = tap(home(), R.id.MyProfileLinearLayout);
        // Tab 3 of the profile; its row 1 opens the listing of the user's interest groups.
        ListView mine = (ListView) tapRow(profile, tabList(profile, 3), 1).findViewById(R.id.listViewGenericListing); // "Interest groups"
        // Two groups plus the footer row.
        assertEquals(2 + 1, mine.getAdapter().getCount());
        rowOf(mine, "Riverside Runners");
        rowOf(mine, "Sea Wall Cyclists");

        // A group's feed, opened from the tab of today's groups: others' comments can be reported, one's own deleted.
        ListView today = tabList(groupsHome, 2);
        // One group meets today, plus the footer row.
        assertEquals(1 + 1, today.getAdapter().getCount());
        Activity runners = tapRow(groupsHome, today, rowOf(today, "Riverside Runners"));
        ListView feed = tabList(runners, 0);
        View bens = row(feed, "See you all at the gate!");
        // The delete button is hidden on another user's comment, which can only be reported.
        assertEquals(View.GONE, bens.findViewById(R.id.buttonDeleteIGroupComment).getVisibility());
        bens.findViewById(R.id.buttonReportIGroupComment).performClick();
        idle();
        assertEquals(runners.getString(R.string.sparksReportReviewSuccess), latestAlert());
        row(feed, "Running late").findViewById(R.id.buttonDeleteIGroupComment).performClick();
        idle();
        assertEquals(1, backend("groups/comments/21").getInt("total"));
        // The feed shrinks with the backend, whose total is now 1.
        assertEquals(1 + 1, feed.getAdapter().getCount());

        // A member adds a photo: picked, previewed, sent; the info tab's photos row opens them.
        shadowOf(runners).clickMenuItem(R.id.menu_add_photo);
        Intent picker = shadowOf(runners).getNextStartedActivityForResult().intent;
        // A few bytes are written where ImageUtils says the picked image goes, before RESULT_OK is
        // delivered; confirm() then taps the preview dialog's positive button to send it.
        FileUtils.writeByteArrayToFile(new File(ImageUtils.getPickedImageUri(runners).getPath()), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        shadowOf(runners).receiveResult(picker, Activity.RESULT_OK, new Intent());
        confirm();
        assertEquals(1, backend("groups/images/21").getJSONObject("results").getJSONArray("images").length());
        ListView info = tabList(runners, 1);
        // nextScreen only reads the started intent's class and does not open the gallery.
        info.performItemClick(null, rowOf(info, runners.getString(R.string.sparksPhotos)), 0);
        assertEquals(PhotoGalleryActivity.class.getName(), nextScreen(runners));

        // Garden Shutterbugs is private: Join, which the screen then takes for membership, makes Eve a member again.
        shadowOf(details).clickMenuItem(429193);
        idle();
        assertEquals(details.getString(R.string.sparksJoinSuccess), latestAlert());
        // Joining again appends account 5 after Alice, who is now the owner.
        assertEquals("1 5", members(22));
        // Alice's notifications of the hand-over and the join, each naming Eve where the list colours her name.
        signIn("alice@example.com", "Alice#2024");
        ListView notes = (ListView) tap(home(), R.id.SocialFeedsLinearLayout).findViewById(R.id.listView);
        rowOf(notes, "Eve Koh made you the organiser of Garden Shutterbugs.");
        rowOf(notes, "Eve Koh joined Garden Shutterbugs.");
    }

    // ---- friends

    /** The phone's address book as ContactsContract serves it: Frank with two numbers and an address, Gina with an address. */
    public static class AddressBook extends ContentProvider {
        /**
         * Each entry is an id, a name, comma-separated phone numbers and comma-separated e-mail
         * addresses. An empty phone string means no phone.
         */
        private static final String[][] PEOPLE = {{"1", "Frank Ong", "91110000,91110001", "frank@example.com"}, {"2", "Gina Tay", "", "gina@example.com"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] p : PEOPLE) {
                // The /contacts path lists everyone. Any other path is a lookup by the id in
                // args[0]: it returns phones when the path ends in "phones" and e-mails otherwise,
                // one row per value in the first projected column.
                if (uri.getPath().equals("/contacts")) {
                    cursor.newRow().add(BaseColumns._ID, p[0]).add(ContactsContract.Contacts.DISPLAY_NAME, p[1])
                            .add(ContactsContract.Contacts.HAS_PHONE_NUMBER, p[2].isEmpty() ? "0" : "1");
                } else if (args[0].equals(p[0])) {
                    // Splitting "" yields one empty string, which is skipped, so Gina's phone
                    // lookup returns no rows.
                    for (String value : (uri.getPath().endsWith("phones") ? p[2] : p[3]).split(",")) if (!value.isEmpty()) cursor.newRow().add(projection[0], value);
                }
            }
            return cursor;
        }

        /**
         * Returning true makes the provider available to queries.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static TextView banner(Activity screen) {
        // The banner is the first child of the tab container; tests read its text and click it.
        return (TextView) ((ViewGroup) screen.findViewById(R.id.tabContainer)).getChildAt(0);
    }

    @Test
    public void requestsAreAcceptedOrDeclinedAndFriendsRemoved() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity friends = tap(home(), R.id.FriendsLinearLayout);
        // Alice starts with two pending friend requests in the seed data.
        assertEquals("You have 2 friend requests", banner(friends).getText().toString());
        banner(friends).performClick();
        Intent requestsIntent = shadowOf(friends).getNextStartedActivity();
        Activity requests = startActivity(requestsIntent).get();
        ListView list = (ListView) requests.findViewById(R.id.listViewContent);
        row(list, "Dan Wong").findViewById(R.id.imageButtonFEmail).performClick(); // confirm
        idle();
        assertEquals(requests.getString(R.string.sparksRequestAccepted), latestAlert());
        row(list, "Chloe Ng").findViewById(R.id.imageButtonFSMS).performClick(); // decline
        idle();
        assertEquals(requests.getString(R.string.sparksRequestDeclined), latestAlert());
        assertEquals(0, backend("friends/requests/1").getInt("total"));
        // After accepting Dan and declining Chloe, no requests remain and Alice has three friends.
        assertEquals(3, backend("friends/1").getInt("total"));

        // With no request left the screen says so and closes, telling the friends list to reload.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        idle();
        assertTrue(requests.isFinishing());
        // The result code and intent are handed back to the friends screen, which reloads its
        // list, so Dan now appears in it.
        shadowOf(friends).receiveResult(requestsIntent, shadowOf(requests).getResultCode(), shadowOf(requests).getResultIntent());
        idle();
        ListView mine = tabList(friends, 0);
        rowOf(mine, "Dan Wong");

        // A long press removes a friend.
        mine.getOnItemLongClickListener().onItemLongClick(mine, null, rowOf(mine, "Ben Lim"), 0);
        confirm();
        assertEquals("Ben Lim " + friends.getString(R.string.sparksIsDeleted), latestAlert());
        assertFalse(backend("friends/1").toString().contains("Ben Lim"));
    }

    @Test
    public void friendSearchSendsARequestAndContactsAndFriendsAreInvited() throws Exception {
        signIn("eve@example.com", "Eve#2024");
        Activity friends = tap(home(), R.id.FriendsLinearLayout);
        // Eve has one pending request.
        assertEquals("You have 1 friend request", banner(friends).getText().toString());
        rowOf(tabList(friends, 0), "Alice Tan"); // Eve's friend

        // search() submits the query from the action bar's search view, which starts the search
        // screen.
        search(friends, "dan");
        Activity search = next(friends);
        ListView found = (ListView) search.findViewById(R.id.listViewContent);
        row(found, "Dan Wong").findViewById(R.id.imageButtonAdd).performClick();
        idle();
        assertEquals(search.getString(R.string.sparksFriendRequestSent), latestAlert());
        // The rebuilt row now shows the sent label in place of the add button's state.
        assertTrue(shows(row(found, "Dan Wong"), search.getString(R.string.sparksSent)));
        // Eve's request shows up among account 4's requests.
        assertTrue(backend("friends/requests/4").toString().contains("Eve Koh"));

        // Contacts of the phone's address book: e-mail from the row, SMS or e-mail to those picked from the invite menu.
        ListView contacts = tabList(friends, 1);
        assertEquals(2, contacts.getAdapter().getCount());
        View frank = row(contacts, "Frank Ong");
        // A contact's phone numbers appear joined with ", ".
        assertTrue(shows(frank, "91110000, 91110001"));
        frank.findViewById(R.id.imageButtonFEmail).performClick();
        assertEquals("frank@example.com", shadowOf(friends).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The SMS intent's data is "smsto:" followed by each picked number and "; ".
        assertEquals("smsto:91110001; ", invite(friends, "SMS contacts", "91110001").getData().toString());
        Intent mail = invite(friends, "E-mail contacts", "gina@example.com");
        assertEquals("gina@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Friends invited to an event from its page (reached from Eve's notification about it).
        Activity notices = tap(home(), R.id.SocialFeedsLinearLayout);
        // Row 0 is Eve's notification about the event, and it opens the event page.
        Activity event = tapRow(notices, (ListView) notices.findViewById(R.id.listView), 0);
        Activity inviteList = tap(event, R.id.InviteButton);
        ListView mine = (ListView) inviteList.findViewById(R.id.listViewContent);
        mine.performItemClick(row(mine, "Alice Tan"), rowOf(mine, "Alice Tan"), 0);
        ((SherlockActivity) inviteList).getSupportActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        idle();
        assertEquals(inviteList.getString(R.string.sparksInviteSuccess), ShadowToast.getTextOfLatestToast());
        // Account 1's notifications now include the event invite.
        assertTrue(backend("notifications?a3_account_id=1").toString().contains("Eve Koh invited you to Kite Festival."));
    }

    /** Invite menu of the contacts tab: picks the option, ticks one entry in the picker and returns what the app sends. */
    private static Intent invite(Activity friends, String option, String entry) {
        // The invite menu item opens an options dialog, and picking an option there starts the
        // picker screen.
        shadowOf(friends).clickMenuItem(R.id.menu_invite);
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        options.performItemClick(null, rowOf(options, option), 0);
        Intent pickerIntent = shadowOf(friends).getNextStartedActivity();
        Activity picker = startActivity(pickerIntent).get();
        ListView entries = (ListView) picker.findViewById(R.id.listViewGeneric);
        row(entries, entry).findViewById(R.id.checkBoxFriend).performClick();
        // Done sets the picker's result, which is then delivered to the friends screen; what the
        // friends screen starts next is the SMS or e-mail intent that is returned.
        shadowOf(picker).clickMenuItem(R.id.menu_done);
        shadowOf(friends).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return shadowOf(friends).getNextStartedActivity();
    }
}
