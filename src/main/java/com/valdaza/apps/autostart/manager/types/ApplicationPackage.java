/*
 * Holds one installed app as a row of the app list: its name, icon, package name, receivers,
 * whether it is a system app and whether its row is expanded. Every field is read and set through
 * plain accessors with no checks, so any field may be null until set.
 */
package com.valdaza.apps.autostart.manager.types;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One installed app with its receivers, as one row of the app list.
 */
public class ApplicationPackage {

	private String mAppName;
	private Drawable mAppIcon;
	private String mPackageName;
	private List<Receiver> mReceivers;
	private boolean mSystemApp;
	private boolean mExpandView;

	public ApplicationPackage() {
	}

	/**
	 * Assigns each field directly, so the copy shares the same receiver list and icon with the
	 * source. A receiver changed through either object is seen by both.
	 */
	public ApplicationPackage(ApplicationPackage app) {
		mAppName = app.mAppName;
		mAppIcon = app.mAppIcon;
		mPackageName = app.mPackageName;
		mReceivers = app.mReceivers;
		mSystemApp = app.mSystemApp;
		mExpandView = app.mExpandView;
	}

	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String appName) {
		mAppName = appName;
	}

	public Drawable getAppIcon() {
		return mAppIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		mAppIcon = appIcon;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public List<Receiver> getReceivers() {
		return mReceivers;
	}

	public void setReceivers(List<Receiver> receivers) {
		mReceivers = receivers;
	}

	public boolean isSystemApp() {
		return mSystemApp;
	}

	public void setSystemApp(boolean systemApp) {
		mSystemApp = systemApp;
	}

	public boolean isExpandView() {
		return mExpandView;
	}

	public void setExpandView(boolean expandView) {
		mExpandView = expandView;
	}

}
