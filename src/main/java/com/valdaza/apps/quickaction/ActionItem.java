package com.valdaza.apps.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One item of a quick-action popup: an icon and a title.
 */
public class ActionItem {

	/**
	 * Either may be null; the popup row hides a null icon.
	 */
	private Drawable mIcon;
	private String mTitle;

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

}
