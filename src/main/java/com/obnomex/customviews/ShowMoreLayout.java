/*
 * Footer cell for paged lists that shows either a spinner or a text prompt. showLoading and
 * showPrompt switch between the two and set the flag that isLoading reads. showNoMoreResults swaps
 * in the end-of-list text and disables the cell, and reset restores the prompt text and re-enables
 * it.
 */
package com.obnomex.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;

public class ShowMoreLayout extends LinearLayout{

	private ProgressBar progressBar;
	private TextView textView;
	private boolean loading;
	/**
	 * Fallbacks kept when the string resources cannot be found.
	 */
	private String noMoreText = "";
	private String showMoreText = "Show More";

	public ShowMoreLayout(Context context) {
		this(context,null);
	}

	public ShowMoreLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cell_showmore, this, true);
		progressBar = (ProgressBar) findViewById(R.id.progressBarShowMore);
		textView = (TextView) findViewById(R.id.textViewShowMore);
		// A missing resource is only logged. Both texts keep their defaults, or the first keeps
		// its resource value if only the second lookup fails.
		try{
			noMoreText = context.getResources().getString(R.string.sparksNoMoreResult);
			showMoreText = context.getResources().getString(R.string.sparksShowMore);
		} catch(Resources.NotFoundException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Only reset enables it again; showPrompt does not.
	 */
	private void disableButton(){
		setEnabled(false);
	}
	
	public void showLoading(){
		loading = true;
		AppUtils.showView(progressBar);
		AppUtils.hideView(textView);
	} 
	
	public void showPrompt(){
		loading = false;
		AppUtils.hideView(progressBar);
		AppUtils.showView(textView);
	}

	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * Leaves the loading flag and the spinner untouched, so the new text is visible only if
	 * showPrompt was the last of the two display calls.
	 */
	public void showNoMoreResults(){
		textView.setText(noMoreText);
		disableButton();
	}

	/**
	 * Back to the first state for a new list: the show-more text, enabled and not loading.
	 */
	public void reset(){
		textView.setText(showMoreText);
		setEnabled(true);
		showPrompt();
	}
}
