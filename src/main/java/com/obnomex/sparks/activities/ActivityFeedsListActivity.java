package com.obnomex.sparks.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.obnomex.sparks.adapters.NotificationListAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.FeedItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedsListActivity extends SensorActivity implements
OnClickListener, OnScrollListener,OnItemClickListener
{
	/**
	 * Shared with the adapter, so any change must be followed by adapter.notifyDataSetChanged.
	 */
	private ArrayList<FeedItem> feeds = new ArrayList<FeedItem>();

	private boolean selectionMode=false;

	private  ProgressDialog progressDialog;
	private int totalCount = 0;
	private LoadFeedsTask feedsTask;
	private MarkAllReadTask markAllTask;
	private MarkSelectedReadTask markSelectedTask;


	private DeleteAllTask     deleteAllTask;
	private DeleteSelectedTask deleteSelectedTask;

	/**
	 * Set after any successful delete or mark, and reported to the caller on back.
	 */
	private  boolean dataChanged;

	private ListView feedList;

	private Button  markButton,
	markAllButton,
	deleteButton,
	deleteAllButton;

	private Button leftButton,
	rightButton;

	private LinearLayout selectLayout;
	private NotificationListAdapter adapter;

	private ShowMoreLayout loadMoreFooter;

	private Button communityTab,friendsTab;

	private String category;

	/**
	 * Read state values sent as "is_have_read" and stored on FeedItem as strings.
	 */
	final int readValue   = 1;
	final int unreadValue = 0;

	/**
	 * Opens the screen for the feed's target, chosen by the feed type string.
	 */
	public void openFeedItem(Context context,FeedItem feed)
	{
		if(feed!=null)
		{
			String feedType = feed.getType();
			String id=feed.getTargetId();

			// An empty target id becomes "0" so the branches that call Integer.parseInt get a
			// number. Any other non-numeric id would still throw NumberFormatException.
			if(id.equals(""))
			{
				id = "0";
			}

			Intent intent = new Intent();
			// Feed types are matched by exact, case-sensitive strings, and a type matching no
			// branch opens nothing. Some targets receive "id" as a String and others as an int, so
			// each receiving screen must read the same extra type.
			if(feedType.equals("Join sParks"))
			{
				intent.setClass(self(), ProfileActivity.class);
				intent.putExtra("id",id);
				startActivity(intent);
			}
			else if(feedType.equals("New Must Try"))
			{
				intent.setClass(self(), MustTryDetailsActivity.class);
				intent.putExtra("id",Integer.parseInt(id));
				startActivity(intent);
			}
			else if(feedType.equals("New Interest Group"))
			{
				intent.setClass(self(), InterestGroupDetailsActivity.class);
				intent.putExtra("id",Integer.parseInt(id));
				startActivity(intent);
			}
			else if(feedType.equals("New LifeStyle"))
			{
				intent.setClass(self(), POIDetailsActivity.class);
				intent.putExtra("id",Integer.parseInt(id));
				startActivity(intent);
			}
			else if(feedType.equals("New Promotion")||feedType.equals("Promotion"))
			{
				intent.setClass(self(), PromotionDetailsActivity.class);
				intent.putExtra("id",Integer.parseInt(id));
				startActivity(intent);
			}
			else if(feedType.equals("Submitted a Photo"))
			{
				intent.setClass(self(), ProfileActivity.class);
				intent.putExtra("id", id);
				startActivity(intent);
			}
			else if(feedType.equals("Check In"))
			{
				intent.setClass(self(), ParkDetailActivity.class);
				intent.putExtra("id",Integer.parseInt(id));
				startActivity(intent);
			}
			else if(feedType.equals("Achievement Awarded"))
			{
				intent.setClass(context, RewardsActivity.class);
			}
			else if(feedType.equals("Event Going"))
			{
				intent.setClass(self(), EventsDetailsActivity.class);
				intent.putExtra("id",id);
				startActivity(intent);
			}
			else if(feedType.equals("Interest Group"))
			{
				intent.setClass(self(), InterestGroupDetailsActivity.class);
				intent.putExtra("id",Integer.parseInt(id));
				startActivity(intent);
			}


		}
	}

	/**
	 * Asks for Read or UnRead, then applies that state to all items or only the selection.
	 */
	void showMarkDialog(final boolean markAll)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Mark");


		final CharSequence[] items = {"Read","UnRead"};

		builder.setItems(items,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int selection) {
				int readState = readValue;
				// The state is chosen by item label, so the labels here and in the comparison must
				// stay identical.
				if(items[selection].equals("UnRead")){
					readState = unreadValue;
				}



				if(markAll)
				{
					markAllAsRead(readState);
				}
				else
				{
					markSelectedAsRead(readState);
				}

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Asks for confirmation before deleting all items or the selected ones.
	 */
	void confirmDelete(final boolean deleteAll)
	{
		// For delete-all the count is the server total, not just the loaded items. A count of zero
		// shows no dialog at all.
		int count = totalCount;
		if(!deleteAll)
		{
			count = adapter.selectedItems.size();
		}

		if(count!=0)
		{

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			TextView titleView = new TextView(this); // Set view to title

			titleView.setText("Delete");
			titleView.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			titleView.setTextSize(22);
			builder.setCustomTitle(titleView);


			if(deleteAll)
			{
				builder.setMessage("Are you sure you want to permanently delete all the messages");
			}
			else
			{
				builder.setMessage("Are you sure you want to permanently delete these "+count + " messages");
			}
			builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(deleteAll)
					{
						deleteAll();
					}
					else
					{
						deleteSelected();
					}

				}
			});
			builder.setNegativeButton("No",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// The message view exists only after the dialog is shown, so its gravity is set after
			// show.
			AlertDialog alert = builder.show();

			TextView messagetext=(TextView)alert.findViewById(android.R.id.message);
			if(messagetext!=null)
			{
				messagetext.setGravity(Gravity.CENTER);
			}
			alert.show();
		}
	}

	void toggleSelectionMode()
	{
		if(adapter!=null)
		{
			// Whether selection mode is on is read from the right button's label. Changing the
			// label text or its string resource changes this toggle.
			if(rightButton.getText().equals(getString(R.string.sparksEdit)))
			{
				rightButton.setText("Cancel");

				AppUtils.showView(selectLayout);
				selectionMode=true;
			}
			else
			{
				rightButton.setText(getString(R.string.sparksEdit));
				AppUtils.hideView(selectLayout);
				selectionMode=false;
			}

			adapter.setSelectionEnabled(selectionMode);
		}
	}

	void markAllAsRead(int state)
	{
		// Each start replaces the stored task reference; the earlier task still delivers its own
		// response.
		markAllTask = new MarkAllReadTask(state);
		markAllTask.setUrl(appHelper.getMarkAllReadUrl());
		markAllTask.setMethod("POST");
		markAllTask.addPostParam("a3_account_id",SessionManager.getInstance(this).getAccountId());
		markAllTask.addPostParam("is_have_read",""+state);
		AppUtils.prepareRequest(markAllTask, self(), appInfo);
		markAllTask.start2();

	}
	void markSelectedAsRead(int state)
	{

		if(adapter.selectedItems.size()!=0)
		{

			markSelectedTask = new MarkSelectedReadTask(state);
			markSelectedTask.setMethod("POST");
			markSelectedTask.setUrl(appHelper.getMarkReadUrl());

			markSelectedTask.addPostParam("id",getSelectedIds());
			markSelectedTask.addPostParam("is_have_read","" + state);
			markSelectedTask.addPostParam("a3_account_id",SessionManager.getInstance(this).getAccountId());
			AppUtils.prepareRequest(markSelectedTask, self(), appInfo);
			markSelectedTask.start2();
		}

	}

	public void markItemAsRead(Context context,FeedItem item)
	{

		if(item.getIsRead()==null)
		{
			item.getIsRead().equals("0");
		}

		// Only unread items ("0") send a request. This reuses MarkSelectedReadTask, whose response
		// updates adapter.selectedItems and not this item; onItemClick updates the row itself
		// through adapter.markRead.
		if(item.getIsRead().equals("0"))
		{
			markSelectedTask = new MarkSelectedReadTask(1);
			markSelectedTask.setMethod("POST");
			markSelectedTask.setUrl(appHelper.getMarkReadUrl());
			markSelectedTask.addPostParam("id",item.getId());
			markSelectedTask.addPostParam("is_have_read","1");
			markSelectedTask.addPostParam("a3_account_id",SessionManager.getInstance(this).getAccountId());
			AppUtils.prepareRequest(markSelectedTask, self(), appInfo);
			markSelectedTask.start2();
		}
	}

	void deleteSelected()
	{
		if(adapter.selectedItems.size()!=0)
		{
			deleteSelectedTask = new DeleteSelectedTask();
			deleteSelectedTask.setUrl(appHelper.getDeleteFeedsUrl());
			deleteSelectedTask.setMethod("POST");
			deleteSelectedTask.addPostParam("id", getSelectedIds());
			deleteSelectedTask.addPostParam("a3_account_id", SessionManager.getInstance(this).getAccountId());

			AppUtils.prepareRequest(deleteSelectedTask, self(), appInfo);
			deleteSelectedTask.start2();
		}
	}



	void deleteAll()
	{
		deleteAllTask = new DeleteAllTask();
		deleteAllTask.setUrl(appHelper.getDeleteAllFeedsUrl());
		deleteAllTask.setMethod("POST");
		deleteAllTask.addPostParam("a3_account_id",SessionManager.getInstance(this).getAccountId());
		AppUtils.prepareRequest(deleteAllTask, self(), appInfo);
		deleteAllTask.start2();
	}

	/**
	 * Joins the selected ids with commas and drops the trailing one. For example, ids 4, 7 and 9
	 * give "4,7,9", and an empty selection gives "".
	 */
	String getSelectedIds()
	{
		String ids="";
		for(int i=0;i<adapter.selectedItems.size();i++)
		{
			ids = ids + adapter.selectedItems.get(i).getId() + ",";
		}
		if(!ids.equals(""))
		{
			ids = ids.substring(0, ids.length() - 1);
		}
		return ids;
	}

	@Override
	public void onClick(View btn)
	{
		if(btn.getId()==R.id.btnMark)
		{
			showMarkDialog(false);
		}
		else if(btn.getId()==R.id.btnMarkAll)
		{
			showMarkDialog(true);
		}
		else if(btn.getId()==R.id.btnDelete)
		{
			confirmDelete(false);
		}
		else if(btn.getId()==R.id.btnDeleteAll)
		{
			confirmDelete(true);
		}

	}

	private void resetList()
	{
		// Resetting to page 1 and reopening the footer lets a category switch start from the first
		// page.
		page=1;
		loadMoreFooter.reset();
		feeds.clear();
		adapter.notifyDataSetChanged();
		if(adapter!=null)
		{
			if(adapter.selectedItems!=null)
			{
				adapter.selectedItems.clear();
			}
		}
	}

	private ActionBar actionBar;

	private void findViews()
	{
		feedList = (ListView)findViewById(R.id.listView);
		markButton = (Button)findViewById(R.id.btnMark);
		markAllButton=(Button)findViewById(R.id.btnMarkAll);
		deleteButton = (Button)findViewById(R.id.btnDelete);
		deleteAllButton = (Button)findViewById(R.id.btnDeleteAll);
		selectLayout = (LinearLayout)findViewById(R.id.llSelect);

		rightButton=(Button)actionBar.getCustomView().findViewById(R.id.right_button);
		leftImage=(ImageView)actionBar.getCustomView().findViewById(R.id.left_imageView);
		rightImage=(ImageView)actionBar.getCustomView().findViewById(R.id.right_imageView);
		titleView=(TextView)actionBar.getCustomView().findViewById(R.id.title);

		communityTab = (Button)findViewById(R.id.Community);
		friendsTab = (Button)findViewById(R.id.Friends);


		AppUtils.hideView(rightButton);
	}
	private TextView titleView;
	private ImageView rightImage, leftImage;
	private void setupViews()
	{
		loadMoreFooter = new ShowMoreLayout(this);
		loadMoreFooter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Ignores taps while a page is loading, so one tap cannot start two requests for
				// the same page.
				if(!loadMoreFooter.isLoading())
				{
					loadMoreFooter.showLoading();
					loadFeeds();
				}


			}
		});

		feedList.setCacheColorHint(0);
		feedList.setSelector(android.R.color.transparent);
		feedList.setDivider(null);
		feedList.addFooterView(loadMoreFooter);


		adapter=new NotificationListAdapter(this, feeds);
		feedList.setAdapter(adapter);
		feedList.setOnItemClickListener(this);


		leftImage.setImageResource(R.drawable.icn_backarrow);
		AppUtils.hideView(rightImage);
		AppUtils.hideView(selectLayout);
		rightButton.setText(getString(R.string.sparksEdit));

		titleView.setText("Activity Feeds");

		communityTab.setBackgroundResource(R.drawable.tab_green);
		communityTab.setTextColor(Color.rgb(255, 255, 255));

		friendsTab.setBackgroundResource(R.drawable.tab_white);
		friendsTab.setTextColor(Color.rgb(0, 0, 0));

	}


	private void setListeners()
	{
		feedList.setOnScrollListener(this);

		markButton.setOnClickListener(this);
		markAllButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		deleteAllButton.setOnClickListener(this);

		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleSelectionMode();
			}
		});

		leftImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		communityTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				communityTab.setBackgroundResource(R.drawable.tab_green);
				communityTab.setTextColor(Color.rgb(255, 255, 255));

				friendsTab.setBackgroundResource(R.drawable.tab_white);
				friendsTab.setTextColor(Color.rgb(0, 0, 0));

				// A reload happens only when the category actually changes; tapping the active tab
				// just restores the tab colours and hides the edit controls.
				if(!category.equals(getString(R.string.ActivityFeedsCommunity)))
				{
					category =getString(R.string.ActivityFeedsCommunity);
					resetList();
					loadFeeds();
				}

				// Community is browsed without edit controls, so the edit button and selection bar
				// are hidden here.
				AppUtils.hideView(rightButton);
				AppUtils.hideView(selectLayout);
				selectionMode=false;
			}
		});

		friendsTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The Friends tab requires a login. Otherwise the first screen opens and the tab
				// and category stay as they were.
				if(SessionManager.getInstance(self()).isLoggedIn())
				{
					friendsTab.setBackgroundResource(R.drawable.tab_green);
					friendsTab.setTextColor(Color.rgb(255, 255, 255));

					communityTab.setBackgroundResource(R.drawable.tab_white);
					communityTab.setTextColor(Color.rgb(0, 0, 0));

					if(!category.equals(getString(R.string.ActivityFeedsFriends)))
					{
						category =getString(R.string.ActivityFeedsFriends);
						resetList();
						loadFeeds();
					}

					AppUtils.showView(rightButton);
				}
				else
				{
					goToFirstScreen();
				}
			}
		});
	}

	protected void goToFirstScreen()
	{
		Intent intent=new Intent(ActivityFeedsListActivity.this,FirstActivity.class);
		startActivity(intent);
	}

	protected int page=1;
	private void loadFeeds()
	{
		feedsTask = new LoadFeedsTask();
		feedsTask.setUrl(appHelper.getActivityFeedsUrl());

		if(category.equals(getString(R.string.ActivityFeedsCommunity)))
		{
			feedsTask.addQueryParam("category", getString(R.string.ActivityFeedsCommunity));
		}
		else if(category.equals(getString(R.string.ActivityFeedsFriends)))
		{
			feedsTask.addQueryParam("category", getString(R.string.ActivityFeedsFriends));
		}




		// Pages hold 10 items and start at 1. For example, with total 25, pages 1, 2 and 3 load
		// 10, 10 and 5 items, and the footer finishes once 25 are held.
		feedsTask.addIntParam("limit", 10);
		feedsTask.addIntParam("page", page);


		feedsTask.addQueryParam("a3_account_id", SessionManager.getInstance(this).getAccountId());
		AppUtils.prepareRequest(feedsTask, self(), appInfo);
		feedsTask.start2();

	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activityfeeds);
		actionBar = getSupportActionBar();
		AppUtils.setCustomActionBar(actionBar, R.layout.actionbar_customview);
		// category must be set before any load, because loadFeeds and the response parser branch
		// on it.
		category =getString(R.string.ActivityFeedsCommunity);

		// Order matters: findViews needs the action bar custom view set up above, setupViews needs
		// those views, and setListeners uses the views and footer created before it.
		findViews();
		setupViews();
		setListeners();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back with changes returns RESULT_OK so the caller can refresh. Without changes the
		// default back handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK&&dataChanged)
		{
			setResult(Activity.RESULT_OK);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}


	protected class LoadFeedsTask extends HttpRequestTask
	{
		@Override
		protected void onResponse(ApiResponse response)
		{

			// Loading state and progress are cleared before the response is checked, so the UI is
			// released on failure too.
			loadMoreFooter.showPrompt();
			hideProgress();
			if(response!=null)
			{
				JSONObject result = response.getBody();

				if(response.getStatusCode()==200)
				{
					try
					{
						JSONArray jsonArray=result.getJSONArray("results");
						totalCount=result.getInt("total");
						for(int i=0;i<jsonArray.length();i++)
						{
							JSONObject item=jsonArray.getJSONObject(i);

							String createdAt="";
							if(item.has("created_at"))
							{
								createdAt=item.getString("created_at");
							}


							if(category.equals(getString(R.string.ActivityFeedsCommunity)))
							{
								// Community items carry no is_have_read, so they are stored with
								// read state "-1" and never match the "0" unread check. A missing
								// key in getString throws JSONException and ends the whole loop.
								FeedItem feedItem=new FeedItem(item.getString("id"),"-1",
										item.getString("image"),
										item.getString("content"),
										item.getString("main_category"),
										item.getString("sub_category"),
										item.getString("tag"),
										item.getString("created_by"),
										item.getString("created_by_id"),
										item.getString("a3_account_id"),
										createdAt,
										item.getString("keywords"),
										item.getString("color_code"));
								feeds.add(feedItem);
							}
							else if(category.equals(getString(R.string.ActivityFeedsFriends)))
							{
								FeedItem feedItem=new FeedItem(item.getString("id"),
										item.getString("is_have_read"),
										item.getString("image"),
										item.getString("content"),
										item.getString("main_category"),
										item.getString("sub_category"),
										item.getString("tag"),
										item.getString("created_by"),
										item.getString("created_by_id"),
										item.getString("a3_account_id"),
										createdAt,
										item.getString("keywords"),
										item.getString("color_code"));
								feeds.add(feedItem);
							}

						}

						// page only advances after a 200 response that parsed fully. A
						// JSONException leaves page unchanged, while the items already added stay
						// in feeds without a notify.
						page++;
						// Compared against the server total, so the footer stops offering more
						// once everything is loaded. It also stops after deletes bring totalCount
						// down.
						if(totalCount<=feeds.size())
						{
							loadMoreFooter.showNoMoreResults();
						}

						adapter.notifyDataSetChanged();
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// A non-200 or null response also finishes the footer, so nothing more loads
					// until resetList reopens it.
					loadMoreFooter.showNoMoreResults();
				}
			}
			else
			{
				loadMoreFooter.showNoMoreResults();
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			// Forwards the result to onResponse, which handles a null response.
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			// The on Pre Execute method is called before the the API is called.
			showProgress("loading...");
		}
	}



	private void showProgress(String msg)
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			// The dialog cannot be cancelled by the user; only hideProgress closes it, which every
			// task's onResponse calls first.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			WindowManager.LayoutParams wmlp = progressDialog.getWindow().getAttributes();
			wmlp.gravity = Gravity.CENTER;
			wmlp.width=LayoutParams.WRAP_CONTENT;
			wmlp.height=LayoutParams.WRAP_CONTENT;
			progressDialog.getWindow().setAttributes(wmlp);
		}

		progressDialog.setMessage(msg);
		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}
	}


	private void hideProgress()
	{
		if(progressDialog!=null)
		{
			if (progressDialog.isShowing())
			{
				try
				{
					progressDialog.dismiss();
				}
				catch (Exception e)
				{
				}
			}
		}

		// The field is cleared every time, so the next showProgress builds a fresh dialog.
		// Exceptions from dismiss are swallowed.
		progressDialog=null;
	}



	protected class DeleteSelectedTask extends HttpRequestTask
	{
		@Override
		protected void onResponse(ApiResponse response)
		{
			hideProgress();
			if(response!=null)
			{
				JSONObject result = response.getBody();
				try
				{
					if(result.getBoolean("results"))
					{
						// totalCount must be reduced before the selection is cleared, since the
						// selection size is the number removed.
						totalCount = totalCount - adapter.selectedItems.size();
						// removeAll works because the selected items are the same instances taken
						// from feeds in onItemClick.
						feeds.removeAll(adapter.selectedItems);
						adapter.selectedItems.clear();
						adapter.notifyDataSetChanged();
						dataChanged=true;
					}
					else
					{
						Toast.makeText(self(), "failed to delete .", Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			// The on Pre Execute method is called before the the API is called.
			showProgress("loading...");
		}
	}
	protected class DeleteAllTask extends HttpRequestTask
	{
		@Override
		protected void onResponse(ApiResponse response)
		{
			hideProgress();
			if(response!=null)
			{
				JSONObject result = response.getBody();
				try
				{
					if(result.getBoolean("results"))
					{
						totalCount = 0;
						feeds.clear();
						adapter.selectedItems.clear();
						adapter.notifyDataSetChanged();
						dataChanged=true;
					}
					else
					{
						Toast.makeText(self(), "failed to delete .", Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			// The on Pre Execute method is called before the the API is called.
			showProgress("loading...");
		}
	}
	protected class MarkAllReadTask extends HttpRequestTask
	{
		private int state;
		public MarkAllReadTask(int state)
		{
			super();
			this.state=state;
		}

		@Override
		protected void onResponse(ApiResponse response)
		{
			hideProgress();
			if(response!=null)
			{
				JSONObject result = response.getBody();
				try {
					if(result.getBoolean("results"))
					{
						// Only loaded items are updated locally; pages not yet loaded take their
						// state from the server when fetched.
						for (int i = 0; i < adapter.getCount(); i++)
						{
							((FeedItem) adapter.getItem(i)).setIsRead("" + state);
						}
						adapter.selectedItems.clear();
						adapter.notifyDataSetChanged();
						dataChanged=true;
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			// The on Pre Execute method is called before the the API is called.
			showProgress("loading...");
		}
	}

	protected class MarkSelectedReadTask extends HttpRequestTask
	{
		private int state;
		public MarkSelectedReadTask(int state)
		{
			super();
			this.state=state;
		}

		@Override
		protected void onResponse(ApiResponse response)
		{
			hideProgress();
			if(response!=null)
			{
				JSONObject result = response.getBody();
				try
				{
					if(result.getBoolean("results"))
					{
						for(int i=0;i<adapter.selectedItems.size();i++)
						{
							adapter.selectedItems.get(i).setIsRead(""+state);
						}

						adapter.selectedItems.clear();
						adapter.notifyDataSetChanged();
						dataChanged=true;
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			// The on Pre Execute method is called before the the API is called.
			showProgress("loading...");
		}
	}


	@Override
	protected void onResume()
	{
		// The first load happens here rather than in onCreate, and only while the list is empty.
		// Returning from a detail screen keeps the loaded pages, while a list emptied by a delete
		// reloads page 1.
		if(feeds.size()==0)
		{
			loadFeeds();
		}
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View positionView, int position, long id)
	{

		// In selection mode a tap toggles the item's membership in the selection instead of
		// opening it.
		if(selectionMode)
		{
			if(adapter.selectedItems.contains(feeds.get(position)))
			{
				adapter.selectedItems.remove(feeds.get(position));
			}
			else
			{
				adapter.selectedItems.add(feeds.get(position));
			}
			adapter.notifyDataSetChanged();
		}
		else
		{
			if(feeds!=null)
			{
				if(!adapter.isSelectionActive())
				{
					markItemAsRead(this, feeds.get(position));
					openFeedItem(this, feeds.get(position));
					adapter.markRead(position);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3)
	{


	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1)
	{


	}

	@Override
	public void onStart()
	{
		super.onStart();

		AppUtils.trackScreen(this, "Activity Feeds");
	}
}
