/*
 * Shows a four-page swipeable introduction and, when the user taps the sign-in button, records in
 * shared preferences that the guide has been seen and opens FirstActivity. onCreate sets the
 * layout, then runs initControls, initHalfWidth, initPages and initIndicators in that order;
 * initIndicators must follow initPages because it sizes its array from the page list. The activity
 * listens to its own ViewPager: each selection moves the indicator state through setPage and shows
 * the sign-in layout only on the last page. lastX, lastOffset and page are zeroed whenever the
 * pager goes idle.
 */
package com.obnomex.sparks.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.ViewListPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener
{

	/** guide pages shown in the viewpager **/
	private List<View> pages;

	/**
	 * One dot per page, taken in order from the children of R.id.ll; the selected page's dot is
	 * disabled and every other dot is enabled.
	 */
	private ImageView[] indicators;

	/** viewpager **/
	private ViewPager viewPager;

	/** index of the currently selected page **/
	private int currentItem;

	/** reset when scrolling stops **/
	private int lastX;

	/** reset when scrolling stops **/
	private int lastOffset;

	/** half of the screen width **/
	private int halfWidth;

	private LinearLayout signLayout;

	/** reset when scrolling stops **/
	private int page = 0;

	private Button signin_textview;

	private ViewListPagerAdapter viewapger_adapter;

	/**
	 * Get the size of the screen
	 **/
	private void initHalfWidth()
	{
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		// Integer division, so a 1080-pixel-wide display gives 540 and a 1081-pixel one also gives
		// 540.
		halfWidth = mDisplayMetrics.widthPixels / 2;
	}

	/**
	 * Set the current page indicator lights
	 *
	 * @param position index of the selected page
	 */
	private void setPage(int position)
	{
		// Without the equality check, reselecting the current page would disable and then
		// re-enable the same dot, leaving no dot marked. For a move from 0 to 2, dot 2 is disabled
		// and dot 0 is re-enabled.
		if (position < 0 || position > pages.size() - 1 || currentItem == position)
		{
			return;
		}

		indicators[position].setEnabled(false);
		indicators[currentItem].setEnabled(true);
		currentItem = position;
	}

	/**
	 * Control initialization
	 */
	private void initControls()
	{
		signin_textview = (Button) findViewById(R.id.sign_in_textview);
		signLayout = (LinearLayout) findViewById(R.id.SignLayout);
		signin_textview.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Mode 0 is MODE_PRIVATE; commit writes isFirstIn=false synchronously, before the
				// next activity is started.
				SharedPreferences settings = getSharedPreferences("first_pref", 0);
				SharedPreferences.Editor editor = settings.edit();
				// to set "isFirstIn"
				editor.putBoolean("isFirstIn", false);
				// submit the modifications value
				editor.commit();
				Intent intent = new Intent(GuideActivity.this, FirstActivity.class);
				intent.putExtra("isFirst", true);
				startActivity(intent);
				// Finishing removes the guide from the back stack, so Back from FirstActivity does
				// not return here.
				finish();
				return;
			}
		});
	}

	/**
	 * initialize sliding control on the page
	 */
	private void initPages()
	{

		LayoutInflater inflater = LayoutInflater.from(this);

		pages = new ArrayList<View>();
		// All four pages inflate the same layout and differ only in their text, background and
		// phone image.
		View page1 = inflater.inflate(R.layout.view_guide_first, null);
		RelativeLayout layout1 = (RelativeLayout) page1.findViewById(R.id.layout);
		TextView textview1 = (TextView) page1.findViewById(R.id.text);
		ImageView image1 = (ImageView) page1.findViewById(R.id.guideImage);
		textview1.setText(getString(R.string.sparkIntro_First));
		layout1.setBackgroundResource(R.drawable.featurehighlight1_bg);
		image1.setImageResource(R.drawable.iphone11);
		pages.add(page1);

		View page2 = inflater.inflate(R.layout.view_guide_first, null);
		RelativeLayout layout2 = (RelativeLayout) page2.findViewById(R.id.layout);
		layout2.setBackgroundResource(R.drawable.featurehighlight2_bg);
		TextView textview2 = (TextView) page2.findViewById(R.id.text);
		ImageView image2 = (ImageView) page2.findViewById(R.id.guideImage);
		textview2.setText(getString(R.string.sparkIntro_Second));
		image2.setImageResource(R.drawable.iphone22);
		pages.add(page2);

		View page3 = inflater.inflate(R.layout.view_guide_first, null);
		RelativeLayout layout3 = (RelativeLayout) page3.findViewById(R.id.layout);
		layout3.setBackgroundResource(R.drawable.featurehighlight3_bg);
		TextView textview3 = (TextView) page3.findViewById(R.id.text);
		ImageView image3 = (ImageView) page3.findViewById(R.id.guideImage);
		textview3.setText(getString(R.string.sparkIntro_Third));
		image3.setImageResource(R.drawable.iphone33);
		pages.add(page3);

		View page4 = inflater.inflate(R.layout.view_guide_first, null);
		RelativeLayout layout4 = (RelativeLayout) page4.findViewById(R.id.layout);
		layout4.setBackgroundResource(R.drawable.featurehighlight4_bg);
		TextView textview4 = (TextView) page4.findViewById(R.id.text);
		ImageView image4 = (ImageView) page4.findViewById(R.id.guideImage);
		textview4.setText(getString(R.string.sparkIntro_Forth));
		image4.setImageResource(R.drawable.iphone44);
		pages.add(page4);

		viewapger_adapter = new ViewListPagerAdapter(pages);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(viewapger_adapter);
		// Routes selection and scroll-state events to this activity's listener methods below.
		viewPager.setOnPageChangeListener(this);
	}

	/**
	 * initialize indicator lights below the page
	 */
	private void initIndicators()
	{
		ImageView imgView;
		LinearLayout ll_parent = (LinearLayout) findViewById(R.id.ll);
		// R.id.ll must hold at least pages.size() ImageView children, in the same order as the
		// pages.
		indicators = new ImageView[pages.size()];
		for (int i = 0; i < pages.size(); i++)
		{
			imgView = (ImageView) ll_parent.getChildAt(i);
			imgView.setEnabled(true);
			indicators[i] = imgView;
		}

		// Page 0 starts selected, so its dot starts disabled, matching the convention setPage
		// relies on.
		currentItem = 0;
		indicators[currentItem].setEnabled(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and display on non-secure screens; requestWindowFeature
		// must come before setContentView or it throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		initControls();
		initHalfWidth();
		initPages();
		initIndicators();

	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// Only the idle state clears the fields; dragging and settling states leave them
		// untouched.
		if (state == ViewPager.SCROLL_STATE_IDLE)
		{
			page = 0;
			lastX = 0;
			lastOffset = 0;
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}

	@Override
	public void onPageSelected(int arg0)
	{
		setPage(arg0);
		// Index 3 is the last of the four pages built in initPages, so this literal must change if
		// pages are added or removed.
		if (arg0 == 3)
		{
			signLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			signLayout.setVisibility(View.INVISIBLE);
		}

	}
}
