/*
 * Wraps a ListView with a centred spinner and a full-size empty text in one FrameLayout.
 * showProgress, hideList and showEmptyList switch which of the three is visible. The layout
 * attaches itself to the parent's content view when one is found, else to the parent.
 */
package com.valdaza.apps.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A list with a spinner shown while it loads and a text shown in its place when it is empty. It
 * puts itself into the parent's content area, below the action bar.
 */
public class BaseListView {

	protected Context mContext;
	protected ListView mListView;
	private ProgressBar mProgress;
	private TextView mEmptyText;

	/**
	 * The children are stacked in add order, so the spinner and the empty text draw over the list.
	 * Both start hidden.
	 */
	public BaseListView(Context context, ViewGroup parent) {
		mContext = context;
		FrameLayout layout = new FrameLayout(context);
		mListView = new ListView(context);
		mProgress = new ProgressBar(context);
		mEmptyText = new TextView(context);
		mProgress.setVisibility(View.GONE);
		mEmptyText.setVisibility(View.GONE);
		mEmptyText.setGravity(Gravity.CENTER);
		layout.addView(mListView);
		layout.addView(mProgress, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		layout.addView(mEmptyText, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		ViewGroup content = (ViewGroup) parent.findViewById(android.R.id.content);
		(content != null ? content : parent).addView(layout);
	}

	public Context getContext() {
		return mContext;
	}

	public void setFastScrollEnabled(boolean enabled) {
		mListView.setFastScrollEnabled(enabled);
	}

	public void showProgress() {
		mProgress.setVisibility(View.VISIBLE);
		mEmptyText.setVisibility(View.GONE);
	}

	public void hideList() {
		mListView.setVisibility(View.GONE);
	}

	/**
	 * With empty true, only the text shows. With false, only the list shows, though the text is
	 * still set.
	 */
	public void showEmptyList(boolean empty, String text) {
		mProgress.setVisibility(View.GONE);
		mEmptyText.setText(text);
		mEmptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
		mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
	}

}
