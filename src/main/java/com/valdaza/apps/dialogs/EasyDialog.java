/*
 * Builds and shows an alert dialog from a Builder whose settings stay live. The constructor wraps
 * one vertical body layout in an AlertDialog. rebuild fills that body from the builder's current
 * fields in a fixed order: message, spinner row, HTML web view, the caller's view, item list, then
 * horizontal progress. Because the builder is kept, a caller can change it through getBuilder and
 * then call rebuild. Progress updates are written to the builder first, and to the live bar only
 * when one is shown.
 */
package com.valdaza.apps.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.autostart.manager.R;

import java.util.List;

/**
 * An alert dialog put together from parts: a message, a spinner with a text, a web view, a view
 * of the caller's, a list of items and a horizontal progress bar with a line of text.
 */
public class EasyDialog {

	/**
	 * Passed to AlertDialog.Builder as the theme id. A value of 0 lets the platform pick the
	 * context's default dialog theme.
	 */
	public static final int THEME_DEFAULT = 0;

	/**
	 * Only icon and label are drawn. data rides along for the caller, since the click listener
	 * receives only the position.
	 */
	public static class ListItem {
		public Drawable icon;
		public String label;
		public Object data;
	}

	private Builder mBuilder;
	private AlertDialog mDialog;
	private LinearLayout mBody;
	/**
	 * Point to the live horizontal bar and its text, or stay null when the builder has no progress
	 * line.
	 */
	private ProgressBar mProgressBar;
	private TextView mProgressText;

	/**
	 * Private, so a dialog is made only through Builder.show. The cancel flags and the positive
	 * button are set here once; a later rebuild does not redo them.
	 */
	private EasyDialog(Builder builder) {
		mBuilder = builder;
		mBody = new LinearLayout(builder.mContext);
		mBody.setOrientation(LinearLayout.VERTICAL);
		mBody.setPadding(16, 16, 16, 16);
		AlertDialog.Builder alert = new AlertDialog.Builder(builder.mContext, builder.mThemeId)
				.setView(mBody).setCancelable(builder.mCancelable);
		if (builder.mPositiveText != null)
			alert.setPositiveButton(builder.mPositiveText, builder.mPositiveListener);
		mDialog = alert.create();
		mDialog.setCanceledOnTouchOutside(builder.mCanceledOnTouchOutside);
		rebuild();
		mDialog.show();
	}

	public Builder getBuilder() {
		return mBuilder;
	}

	/**
	 * Lays the dialog out anew from its builder, so that changes made to the builder show.
	 */
	public void rebuild() {
		final Builder b = mBuilder;
		final Context context = b.mContext;
		mDialog.setTitle(b.mTitle);
		mDialog.setIcon(b.mIcon);
		// Clearing first makes rebuild repeatable. Without it, each call would stack another copy
		// of every part.
		mBody.removeAllViews();
		if (b.mMessage != null)
			mBody.addView(text(context, b.mMessage));
		if (b.mSpinnerText != null) {
			LinearLayout row = new LinearLayout(context);
			row.addView(new ProgressBar(context));
			row.addView(text(context, b.mSpinnerText));
			mBody.addView(row);
		}
		if (b.mHtml != null) {
			WebView webView = new WebView(context);
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.loadDataWithBaseURL(null, b.mHtml, "text/html", "utf-8", null);
			mBody.addView(webView);
		}
		if (b.mView != null) {
			// addView throws IllegalStateException for a view that already has a parent, so the
			// caller's view is first detached from wherever it sits.
			if (b.mView.getParent() != null)
				((ViewGroup) b.mView.getParent()).removeView(b.mView);
			mBody.addView(b.mView);
		}
		if (b.mItems != null) {
			ListView listView = new ListView(context);
			listView.setAdapter(new ItemAdapter(context, b.mItems));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Passes the row position as the which argument, so 2 means the third entry of
					// b.mItems. The dialog is not dismissed here.
					b.mItemsListener.onClick(mDialog, position);
				}
			});
			mBody.addView(listView);
		}
		// Reset on every layout so that, once the progress line is gone from the builder,
		// incrementProgressBy stops writing to views no longer in the body.
		mProgressBar = null;
		mProgressText = null;
		if (b.mProgressLine != null) {
			mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			mProgressBar.setIndeterminate(b.mIndeterminate);
			mProgressBar.setMax(b.mMax);
			mProgressBar.setProgress(b.mProgress);
			mProgressText = text(context, b.mProgressLine);
			mBody.addView(mProgressBar);
			mBody.addView(mProgressText);
		}
	}

	public void incrementProgress(String text) {
		incrementProgressBy(1, text);
	}

	/**
	 * Writes the builder first so a later rebuild keeps the new value; for example, progress 6
	 * with diff 3 becomes 9. Nothing checks the sum against max or 0.
	 */
	public void incrementProgressBy(int diff, String text) {
		mBuilder.mProgress += diff;
		mBuilder.mProgressLine = text;
		if (mProgressBar != null) {
			mProgressBar.setProgress(mBuilder.mProgress);
			mProgressText.setText(text);
		}
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	private static TextView text(Context context, CharSequence text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setPadding(8, 8, 8, 8);
		return tv;
	}

	/**
	 * ArrayAdapter first writes each item's toString into R.id.label. getView then has bindItem
	 * overwrite it with the real label and icon, while still reusing convertView.
	 */
	private static class ItemAdapter extends ArrayAdapter<ListItem> {

		public ItemAdapter(Context context, List<ListItem> items) {
			super(context, R.layout.dialog_list_item, R.id.label, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = getItem(position);
			return bindItem(super.getView(position, convertView, parent), item.icon, item.label);
		}
	}

	/**
	 * Fills a dialog_list_item row with an icon, hidden when there is none, and a label alone.
	 */
	public static View bindItem(View row, Drawable icon, CharSequence label) {
		ImageView iconView = (ImageView) row.findViewById(R.id.icon);
		iconView.setImageDrawable(icon);
		iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
		((TextView) row.findViewById(R.id.label)).setText(label);
		row.findViewById(R.id.sublabel).setVisibility(View.GONE);
		row.findViewById(R.id.checkbox).setVisibility(View.GONE);
		row.findViewById(R.id.radiobutton).setVisibility(View.GONE);
		return row;
	}

	/**
	 * Holds settings that EasyDialog reads directly on every layout; setters return this for
	 * chaining. Unset values stay null, false or 0, except mCancelable, which starts true.
	 */
	public static class Builder {

		private Context mContext;
		private int mThemeId;
		private CharSequence mTitle;
		private Drawable mIcon;
		private CharSequence mMessage;
		private CharSequence mSpinnerText;
		private String mHtml;
		private View mView;
		private List<ListItem> mItems;
		private DialogInterface.OnClickListener mItemsListener;
		private CharSequence mPositiveText;
		private DialogInterface.OnClickListener mPositiveListener;
		private boolean mCancelable = true;
		private boolean mCanceledOnTouchOutside;
		private String mProgressLine;
		private boolean mIndeterminate;
		private int mMax;
		private int mProgress;

		public Builder(Context context) {
			this(context, THEME_DEFAULT);
		}

		public Builder(Context context, int themeId) {
			mContext = context;
			mThemeId = themeId;
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		/**
		 * The resource overloads resolve text or drawables at call time through mContext.
		 */
		public Builder setTitle(int titleId) {
			return setTitle(mContext.getText(titleId));
		}

		public Builder setIcon(Drawable icon) {
			mIcon = icon;
			return this;
		}

		public Builder setIcon(int iconId) {
			return setIcon(mContext.getResources().getDrawable(iconId));
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(mContext.getText(messageId));
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		/** Shows the given HTML page in a web view. */
		public Builder setWebViewUrl(String html) {
			mHtml = html;
			return this;
		}

		public Builder setItems(List<ListItem> items, DialogInterface.OnClickListener listener) {
			mItems = items;
			mItemsListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mPositiveText = mContext.getText(textId);
			mPositiveListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean cancel) {
			mCanceledOnTouchOutside = cancel;
			return this;
		}

		/** A spinner beside the text. */
		public Builder setIndeterminateProgress(int textId) {
			mSpinnerText = mContext.getText(textId);
			return this;
		}

		public Builder setIndeterminateHorizontalProgress(String text) {
			mIndeterminate = true;
			mProgressLine = text;
			return this;
		}

		/**
		 * For example, (100, 25, text) gives a determinate bar a quarter full with the text below
		 * it.
		 */
		public Builder setHorizontalProgress(int max, int progress, String text) {
			mIndeterminate = false;
			mMax = max;
			mProgress = progress;
			mProgressLine = text;
			return this;
		}

		/**
		 * Each call creates and shows a new dialog. All dialogs made this way share this builder.
		 */
		public EasyDialog show() {
			return new EasyDialog(this);
		}
	}

}
