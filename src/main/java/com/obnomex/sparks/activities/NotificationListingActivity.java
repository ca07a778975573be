/*
 * Shows the user's notifications as a paged list and lets them mark entries read or unread, or
 * delete them, on the server. onCreate installs the custom action bar and binds the views, and
 * onResume starts the first page load while the list is empty. Each page comes back through
 * LoadListRequest, which appends items to the notifications list shown by the adapter and advances
 * page. The edit button toggles a selection mode in which row taps add to or remove from the
 * adapter's selectedItems instead of opening the notification. The mark and delete buttons go
 * through a dialog and then one of four request tasks, whose response handlers update local items,
 * clear the selection and set changed so that the back key finishes with RESULT_OK.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.NotificationAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.NotificationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the four bottom buttons, the list's item click listener and its
 * scroll listener, whose two callbacks are empty.
 */
public class NotificationListingActivity extends SensorActivity implements
        View.OnClickListener,
    AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private LoadListRequest loadListRequest;
    /**
     * Total reported by the server in the last page response; it decides when the footer stops
     * offering more and gates the delete-all dialog, and it is adjusted locally after deletes.
     */
    private int totalCount;
    /**
     * The same list instance is handed to the adapter in setupListView and is only appended to or
     * cleared in place, each time followed by notifyDataSetChanged.
     */
    private ArrayList<NotificationItem> notifications = new ArrayList<NotificationItem>();
    private ListView listView;
    private NotificationAdapter adapter;
    private ShowMoreLayout loadMoreFooter;
    private LinearLayout selectLayout;
    /**
     * Set after any successful mark or delete; onKeyDown then finishes with RESULT_OK so the
     * calling activity can tell the list was modified.
     */
    private boolean changed;
    private MarkSelectedReadRequest markSelectedRequest;
    private MarkAllReadRequest markAllRequest;
    private DeleteSelectedRequest deleteSelectedRequest;
    private DeleteAllRequest deleteAllRequest;
    private ProgressDialog progressDialog;
    private ImageView leftImage;
    private ImageView rightImage;
    private TextView titleView;
    private Button editButton;
    /**
     * Encoding of the is_have_read flag sent to the server: 1 is read and 0 is unread.
     */
    final int readValue = 1, unreadValue = 0;
    /**
     * True while the selection bar is shown; onItemClick uses it to choose between toggling a
     * row's selection and opening the notification.
     */
    private boolean editMode = false;
    private ActionBar actionBar;
    private Button markButton;
    private Button markAllButton;
    private Button deleteButton;
    private Button deleteAllButton;
    /**
     * Next page number to request: it starts at 1, is incremented after each fully parsed page,
     * and is reset to 1 when a selective delete reloads the list.
     */
    protected int page = 1;

    /**
     * Builds the shared progress dialog on first use, centred and wrap-sized, then updates its
     * message and shows it if hidden. hideProgress drops the reference, so the next call builds a
     * fresh dialog.
     */
    private void showProgress(String text){

        if (progressDialog == null) {

            progressDialog = new ProgressDialog(this);
            // The dialog cannot be dismissed by the back key or an outside touch, so the user
            // waits until a request's onResponse calls hideProgress.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            WindowManager.LayoutParams wmlp = progressDialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            progressDialog.getWindow().setAttributes(wmlp);
        }
        progressDialog.setMessage(text);
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }

    }

    /**
     * Needs actionBar to already hold the custom view, which is why onCreate calls
     * setCustomActionBar first. The edit button, back arrow, right image and title come from that
     * view; the list and bottom buttons come from the activity layout.
     */
    private void bindViews() {

        listView = (ListView) findViewById(R.id.listView);
        markButton = (Button) findViewById(R.id.btnMark);
        markAllButton = (Button) findViewById(R.id.btnMarkAll);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        deleteAllButton = (Button) findViewById(R.id.btnDeleteAll);
        selectLayout = (LinearLayout) findViewById(R.id.llSelect);
        editButton = (Button) actionBar.getCustomView().findViewById(R.id.right_button);
        leftImage = (ImageView) actionBar.getCustomView().findViewById(R.id.left_imageView);
        rightImage = (ImageView) actionBar.getCustomView().findViewById(R.id.right_imageView);
        titleView = (TextView) actionBar.getCustomView().findViewById(R.id.title);

    }

    private void setupListView() {

        // The footer is a tap-to-load-more control: a tap while it is idle switches it to loading
        // and requests the next page, and a tap while it is loading is ignored, so the same page
        // is not requested twice.
        loadMoreFooter = new ShowMoreLayout(this);
        loadMoreFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loadMoreFooter.isLoading()) {
                    loadMoreFooter.showLoading();
                    loadList();
                }
            }
        });

        // A zero cache colour hint keeps the list background transparent while scrolling.
        listView.setCacheColorHint(0);
        listView.setSelector(android.R.color.transparent);
        listView.setDivider(null);
        // The footer is added before setAdapter, because older Android versions only accept footer
        // views before the adapter is set.
        listView.addFooterView(loadMoreFooter);
        adapter = new NotificationAdapter(this, notifications);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        leftImage.setImageResource(R.drawable.icn_backarrow);
        AppUtils.showView(editButton);
        AppUtils.hideView(rightImage);
        AppUtils.hideView(selectLayout);
        editButton.setText(getString(R.string.sparksEdit));
        titleView.setText("Notification");

    }

    private void setListeners() {

        listView.setOnScrollListener(this);
        markButton.setOnClickListener(this);
        markAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        deleteAllButton.setOnClickListener(this);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleEditMode();
            }
        });

        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Requests the page numbered by page, 10 items at a time, along with the stored device
     * registration id and the session account id. LoadListRequest.onResponse appends the results
     * and advances page.
     */
    private void loadList() {

        loadListRequest = new LoadListRequest();

        loadListRequest.setUrl(appHelper.getNotifications());
        loadListRequest.addIntParam("limit", 10);
        loadListRequest.addIntParam("page", page);

        // The registration id is read from the preferences file named after FirstActivity; an
        // empty string is sent when none is stored.
        SharedPreferences prefs = getSharedPreferences(FirstActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", "");
        loadListRequest.addQueryParam("device_token", registrationId);

        loadListRequest.addQueryParam("a3_account_id", SessionManager.getInstance(this).getAccountId());
        AppUtils.prepareRequest(loadListRequest, self(), appInfo);
        loadListRequest.start2();

    }

    /**
     * Dismiss failures are swallowed, for example when the window has already gone. The field is
     * nulled in every case so that showProgress recreates the dialog on its next call.
     */
    private void hideProgress() {
        if(progressDialog != null && progressDialog.isShowing()){
            try{
                progressDialog.dismiss();
            }catch(Exception e){
                //DO NOTHING
            }
        }
        progressDialog = null;
    }

    /**
     * Does nothing when nothing is selected. Otherwise it posts the comma-joined selected ids with
     * is_have_read set to readValue. The local items change only after MarkSelectedReadRequest
     * sees a true results flag.
     */
    void markSelected(int readValue){

        if (adapter.selectedItems.size() != 0) {

            markSelectedRequest = new MarkSelectedReadRequest(readValue);

            markSelectedRequest.setMethod("POST");
            markSelectedRequest.setUrl(appHelper.markRead());

            markSelectedRequest.addPostParam("id",getSelectedIds());
            markSelectedRequest.addPostParam("is_have_read", readValue + "");
            markSelectedRequest.addPostParam("a3_account_id", SessionManager.getInstance(this).getAccountId());
            AppUtils.prepareRequest(markSelectedRequest, self(), appInfo);
            markSelectedRequest.start2();

        }

    }

    /**
     * Called when a notification is opened outside edit mode. A missing read flag is treated as
     * "0", and only an unread item triggers a request, which posts that single id with
     * is_have_read 1. The row is shown as read by adapter.markAsRead in onItemClick; this
     * request's response only updates selected items.
     */
    public void markAsRead(Context context,NotificationItem notification){

        if(notification.getIsRead() == null){
            notification.setIsRead("0");
        }

        if(notification.getIsRead().equals("0")){

            markSelectedRequest = new MarkSelectedReadRequest(1);

            markSelectedRequest.setMethod("POST");
            markSelectedRequest.setUrl(appHelper.markRead());

            markSelectedRequest.addPostParam("id",notification.getId());
            markSelectedRequest.addPostParam("is_have_read", "1");
            markSelectedRequest.addPostParam("a3_account_id", SessionManager.getInstance(this).getAccountId());
            AppUtils.prepareRequest(markSelectedRequest, self(), this.appInfo);
            markSelectedRequest.start2();

        }
    }

    /**
     * For delete-all the count that gates the dialog is totalCount; otherwise it is the number of
     * selected items. With zero nothing is shown. For example, three selected items give the
     * message "...delete these 3 messages", and Yes calls deleteSelected.
     */
    void confirmDelete(final boolean all){

        int size = totalCount;
        if(!all) size = adapter.selectedItems.size();

        if (size != 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    NotificationListingActivity.this);

            TextView titleTextView = new TextView(NotificationListingActivity.this);
            titleTextView.setText("Delete");
            titleTextView.setGravity(Gravity.CENTER);
            titleTextView.setTextSize(22);
            builder.setCustomTitle(titleTextView);

            if(all) {
                builder.setMessage("Are you sure you want to permanently delete all the messages") ;
            } else {
                builder.setMessage("Are you sure you want to permanently delete these " + size + " messages") ;
            }

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    arg0.dismiss();
                    if(all){
                        deleteAll();
                    }else{
                        deleteSelected();
                    }
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });

            AlertDialog alert = builder.show();

            // The message view exists only once the dialog has been shown, so it is looked up
            // after show() and centred if found.
            TextView messageText = (TextView)alert.findViewById(android.R.id.message);
            if(messageText != null)messageText.setGravity(Gravity.CENTER);
            alert.show();

        }

    }

    /**
     * The current mode is read from the edit button's label. The sparksEdit text means the screen
     * is not editing, so a tap switches the label to "Cancel", shows the selection bar and turns
     * on selection mode in the adapter. Any other label switches everything back.
     */
    void toggleEditMode(){

        if (adapter != null) {

            if (editButton.getText().equals(getString(R.string.sparksEdit))){
                editButton.setText("Cancel");
                AppUtils.showView(selectLayout);
                editMode=true;

            }else{

                editButton.setText(getString(R.string.sparksEdit));
                AppUtils.hideView(selectLayout);
                editMode=false;
            }

            adapter.setSelectionMode(editMode);
        }
   }

    /**
     * Sends no ids, only the account id and the read flag. On success, MarkAllReadRequest sets the
     * flag on every item the adapter holds.
     */
    void markAllAsRead(int readValue){

        markAllRequest = new MarkAllReadRequest(readValue);

        markAllRequest.setUrl(appHelper.markAllRead());
        markAllRequest.setMethod("POST");
        markAllRequest.addPostParam("a3_account_id", SessionManager.getInstance(this).getAccountId());
        markAllRequest.addPostParam("is_have_read", readValue + "");
        AppUtils.prepareRequest(markAllRequest, self(), appInfo);
        markAllRequest.start2();
    }

    /**
     * Chooses a detail screen from the notification's type string, after an empty contentId is
     * replaced by "0". Event passes the id as a String extra. Proximity Park, Park, the four
     * Interest Group types and Promotion parse it to an int. Friend Request and Achievement
     * Awarded open their screens with no id. Any other type opens nothing.
     */
    public void openNotification(Context context, NotificationItem notification){

        if(notification != null){

            String type = notification.getType();

            String contentId = notification.getContentId();
            if(contentId.equals("")){
                contentId = "0";
            }

            Intent intent = new Intent();

            if(type.equals("Event")){

                intent.setClass(self(), EventsDetailsActivity.class);
                intent.putExtra("id", contentId);
                startActivity(intent);

            } else if(type.equals("Proximity Park")){

                intent.setClass(self(), ParkDetailActivity.class);
                intent.putExtra("id", Integer.parseInt(contentId));
                startActivity(intent);

            }else if(type.equals("Friend Request")){

                intent.setClass(self(), FriendsRequestListingActivity.class);
                startActivity(intent);

            }else if(type.equals("Achievement Awarded")){

                intent.setClass(self(), RewardsActivity.class);
                startActivity(intent);

            }else if(type.equals("Interest Group New Member") ||
                    type.equals("Interest Group Updated") ||
                    type.equals("Interest Group New Photo") ||
                    type.equals("Interest Group")){

                intent.setClass(self(), InterestGroupDetailsActivity.class);
                intent.putExtra("id", Integer.parseInt(contentId));
                startActivity(intent);

            }else if(type.equals("Promotion")){

                intent.setClass(self(), PromotionDetailsActivity.class);
                intent.putExtra("id", Integer.parseInt(contentId));
                startActivity(intent);

            }else if(type.equals("Park")){

                intent.setClass(self(), ParkDetailActivity.class);
                intent.putExtra("id", Integer.parseInt(contentId));
                startActivity(intent);

            }

        }

    }

    void showMarkDialog(final boolean readAllItems){

        AlertDialog.Builder builder = new AlertDialog.Builder(NotificationListingActivity.this);
        builder.setTitle("Mark");

        // The option index maps to the flag: "Read" keeps 1 and "UnRead" gives 0, and readAllItems
        // chooses markAllAsRead over markSelected.
        final CharSequence[] options = {"Read", "UnRead"};

        builder.setItems(options, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                int readValue = 1;
                if(options[which].equals("UnRead")){
                    readValue = 0;
                }

                if(readAllItems){
                    markAllAsRead(readValue);
                }else{
                    markSelected(readValue);
                }

            }
        });

        builder.create().show();

    }

    /**
     * Does nothing with an empty selection. Otherwise it posts the comma-joined ids and the
     * account id, and DeleteSelectedRequest handles the reply.
     */
    void deleteSelected(){

        if (adapter.selectedItems.size() != 0) {

            deleteSelectedRequest = new DeleteSelectedRequest();

            deleteSelectedRequest.setUrl(appHelper.deleteSelected());
            deleteSelectedRequest.setMethod("POST");
            deleteSelectedRequest.addPostParam("id", getSelectedIds()) ;

            deleteSelectedRequest.addPostParam("a3_account_id", SessionManager.
                    getInstance(this).getAccountId());

            AppUtils.prepareRequest(deleteSelectedRequest, self(), appInfo);
            deleteSelectedRequest.start2();

        }

    }

    /**
     * Posts only the account id. It is reached only from the confirmation dialog opened with all
     * set to true.
     */
    void deleteAll(){

        deleteAllRequest = new DeleteAllRequest();

        deleteAllRequest.setUrl(appHelper.deleteAll());
        deleteAllRequest.setMethod("POST");

        deleteAllRequest.addPostParam("a3_account_id", SessionManager.
                getInstance(this).getAccountId());

        AppUtils.prepareRequest(deleteAllRequest, self(), appInfo);
        deleteAllRequest.start2();

    }

    /**
     * Appends "id," for each selected item and then trims the final comma; for example, ids 4 and
     * 9 give "4,9". With nothing selected it returns an empty string.
     */
    String getSelectedIds(){
        String ids = "";
        for (int index = 0; index < adapter.selectedItems.size(); index++) {
            ids = ids + adapter.selectedItems.get(index).getId() + ",";
        }
        if (!ids.equals(""))
            ids = ids.substring(0, ids.length() - 1);

        return ids;
    }

    @Override
    public void onClick(View v) {

        // Both mark buttons open the Read/UnRead chooser, for the selection (false) or for all
        // items (true); both delete buttons open the confirmation dialog.
        if(v.getId() == R.id.btnMark){

            showMarkDialog(false);

        } else if(v.getId() == R.id.btnMarkAll){

            showMarkDialog(true);

        } else if(v.getId() == R.id.btnDelete){

            confirmDelete(false);

        } else if(v.getId() == R.id.btnDeleteAll){

            confirmDelete(true);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationlist);

        // The order is required: the custom action bar must be installed before bindViews reads
        // views from it, and views must be bound before setupListView and setListeners use them.
        actionBar = getSupportActionBar();
        AppUtils.setCustomActionBar(actionBar, R.layout.actionbar_customview);

        bindViews();
        setupListView();
        setListeners();

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

        // In edit mode a tap toggles the tapped item in the adapter's selectedItems and redraws
        // the list. Otherwise, when the adapter is not in selection mode, it sends the read
        // request, opens the target screen and marks the row read locally. position indexes
        // notifications directly.
        if(editMode){

            if (adapter.selectedItems.contains(notifications.get(position))) {
                adapter.selectedItems.remove(notifications.get(position));
            } else {
                adapter.selectedItems.add(notifications.get(position));
            }

            adapter.notifyDataSetChanged();

        } else {

            if(notifications != null){

                if(!adapter.isSelectionEnabled()){

                    markAsRead(this, notifications.get(position));
                    openNotification(this, notifications.get(position));
                    adapter.markAsRead(position);

                }
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports RESULT_OK only after a successful mark or delete; in every other case it
        // gets the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && changed) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Loads the first page only while the list is empty, so returning from a detail screen
        // keeps the pages already loaded.
        if(notifications.size() == 0){
            loadList();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.trackScreen(this, "Notification");
    }

    //region----------------------------------------------------AsyncTasks------------------------------------
    protected class LoadListRequest extends HttpRequestTask {

        @Override
        protected void onPostExecute(Object result) {
            // The background request's result arrives here and is passed on to onResponse as an
            // ApiResponse.
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {

            showProgress("loading...");
        }

        /**
         * Each entry of results becomes a NotificationItem built from twelve string fields and is
         * appended, and total is stored in totalCount. The footer goes back to its prompt first
         * and switches to no-more-results on a null result, a non-200 status, or when the loaded
         * count reaches the total. For example, with a total of 23 and 10 per page, page 3 brings
         * the list to 23 items; since 23 <= 23, the footer stops offering more.
         */
        @Override
        protected void onResponse(ApiResponse result) {

            hideProgress();
            loadMoreFooter.showPrompt();

            if (result != null) {

                JSONObject object = result.getBody();
                if(result.getStatusCode() == 200){

                    try {

                        JSONArray jsonArray = object.getJSONArray("results");
                        totalCount = object.getInt("total");

                        for (int index = 0; index < jsonArray.length(); index++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(index);

                            // A missing key throws JSONException, which stops parsing at that
                            // entry; items already appended stay, while page is not advanced and
                            // the adapter is not notified.
                            NotificationItem item = new NotificationItem(jsonObject.getString("id"),
                                    jsonObject.getString("is_have_read"),
                                    jsonObject.getString("image"),
                                    jsonObject.getString("content"),
                                    jsonObject.getString("category"),
                                    jsonObject.getString("tag"),
                                    jsonObject.getString("created_by"),
                                    jsonObject.getString("created_by_id"),
                                    jsonObject.getString("a3_account_id"),
                                    jsonObject.getString("created_at"),
                                    jsonObject.getString("keywords"),
                                    jsonObject.getString("color_code"));

                            notifications.add(item);

                        }

                        // Advanced only after the whole page parses, so a page that failed is
                        // requested again on the next footer tap.
                        page++;
                        if(totalCount<= notifications.size()){
                            loadMoreFooter.showNoMoreResults();
                        }
                        adapter.notifyDataSetChanged();

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                } else{
                    loadMoreFooter.showNoMoreResults();
                }

            } else{
                loadMoreFooter.showNoMoreResults();
            }
        }
    }

    /**
     * Keeps the read flag chosen when the request was built, so the response applies that same
     * value to the local items.
     */
    protected class MarkSelectedReadRequest extends HttpRequestTask {

        private int readValue;

        public MarkSelectedReadRequest(int readValue) {
            this.readValue = readValue;
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {

            showProgress("loading...");
        }

        /**
         * On a true results flag it writes the flag as "1" or "0" onto each selected item, clears
         * the selection and redraws. A null result or a false flag leaves local state unchanged.
         */
        @Override
        protected void onResponse(ApiResponse result) {

            hideProgress();

            if (result != null) {

                JSONObject object = result.getBody();

                try {

                    if(object.getBoolean("results") == true){

                        for(int i=0;i<adapter.selectedItems.size();i++){
                            adapter.selectedItems.get(i).setIsRead(readValue+"");
                        }

                        adapter.selectedItems.clear();
                        adapter.notifyDataSetChanged();
                        changed = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    protected class MarkAllReadRequest extends HttpRequestTask {

        private int readValue;

        public MarkAllReadRequest(int readValue) {
            this.readValue = readValue;
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {

            showProgress("loading...");
        }

        /**
         * Unlike the selective case, this updates every item returned by adapter.getItem up to
         * adapter.getCount and then clears any selection.
         */
        @Override
        protected void onResponse(ApiResponse result) {

            hideProgress();
            if (result != null) {

                JSONObject object = result.getBody();

                try {

                    if(object.getBoolean("results") == true){

                        for(int i=0;i<adapter.getCount();i++){
                            NotificationItem item = (NotificationItem) adapter.getItem(i);
                            item.setIsRead(readValue+"");
                        }

                        adapter.selectedItems.clear();
                        adapter.notifyDataSetChanged();
                        changed = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    protected class DeleteSelectedRequest extends HttpRequestTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {

            showProgress("loading...");
        }

        @Override
        protected void onResponse(ApiResponse result) {

            hideProgress();

            if (result != null) {

                JSONObject object = result.getBody();

                try {

                    if(object.getBoolean("results") == true){

                        // The count is reduced before the selection is cleared, because the number
                        // removed is taken from selectedItems; for example, a total of 23 with 2
                        // selected leaves 21.
                        totalCount = totalCount - adapter.selectedItems.size();
                        adapter.selectedItems.clear();
                        // The server's pages have shifted, so the list is loaded again from the
                        // first page.
                        notifications.clear();
                        page = 1;
                        adapter.notifyDataSetChanged();
                        changed = true;
                        // The reload shows its own progress dialog through
                        // LoadListRequest.onPreExecute.
                        loadList();

                    }else{

                        Toast.makeText(self(), "failed to delete .", Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    protected class DeleteAllRequest extends HttpRequestTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {

            showProgress("loading...");
        }

        /**
         * On success it empties the list, the selection and the total locally without a reload,
         * since nothing remains. A false flag shows a toast, and a null result does nothing.
         */
        @Override
        protected void onResponse(ApiResponse result) {

            hideProgress();

            if (result != null) {

                JSONObject object = result.getBody();

                try {

                    if(object.getBoolean("results") == true){

                        totalCount = 0;
                        notifications.clear();
                        adapter.selectedItems.clear();
                        adapter.notifyDataSetChanged();
                        changed = true;

                    }else{

                        Toast.makeText(self(), "failed to delete .", Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    //endregion



}
