/*
 * Shows a vertical list of action items in a focusable popup under an anchor view. Items reuse the
 * dialog row layout and are filled by EasyDialog.bindItem. A tap dismisses the popup before
 * calling the listener, if one is set.
 */
package com.valdaza.apps.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.autostart.manager.R;

/**
 * A popup of action items shown at an anchor view. Tapping an item dismisses the popup and tells
 * the listener the item's position.
 */
public class QuickAction {

	private static final int BACKGROUND_COLOR = 0xf0303030;

	private Context mContext;
	private LinearLayout mTrack;
	private PopupWindow mWindow;
	private OnActionItemClickListener mListener;

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	public QuickAction(Context context) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.VERTICAL);
		// The popup is focusable; together with the background drawable and outside-touchable
		// flag, a tap outside closes it.
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(BACKGROUND_COLOR));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		// Captured before the add, so the first item gets 0 and the third gets 2. The same number
		// is reported as both pos and actionId.
		final int pos = mTrack.getChildCount();
		View view = EasyDialog.bindItem(LayoutInflater.from(mContext).inflate(
				R.layout.dialog_list_item, mTrack, false), action.getIcon(), action.getTitle());
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWindow.dismiss();
				if (mListener != null)
					mListener.onItemClick(QuickAction.this, pos, pos);
			}
		});
		mTrack.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

}
