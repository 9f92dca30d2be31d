/*
 * Holds one receiver's details for display, filled from a ResolveInfo by the two-argument
 * constructor. Also supplies the static check that turns PackageManager's enabled setting for a
 * component into a plain boolean, which AdvancedFreezer uses too. The constructor sets the names,
 * "package/class" path, icon, enabled state and system flag. defaultEnabledState and intentFilters
 * are filled only through their setters.
 */
package com.valdaza.apps.autostart.manager.types;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class Receiver {

	private String appName;
	private String packageName;
	private String cls;
	private String clsPath;
	private Drawable appIcon;
	private boolean isSystemApp;
	private boolean isEnabled;
	private boolean defaultEnabledState;
	private List<String> intentFilters;

	public Receiver() {
	}

	/**
	 * Reads info.activityInfo, so info is expected to come from a query that resolves to
	 * components with ActivityInfo, such as receivers.
	 */
	public Receiver(PackageManager pm, ResolveInfo info) {

		final ActivityInfo aInfo = info.activityInfo;

		appName = info.loadLabel(pm).toString();
		packageName = aInfo.packageName;
		cls = aInfo.name;
		clsPath = packageName + "/" + cls;
		appIcon = info.loadIcon(pm);
		isEnabled = isComponentEnabled(pm, packageName, cls, aInfo.enabled);
		// Marks the app as a system app when FLAG_SYSTEM is set in its application flags.
		isSystemApp = (aInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
	
	/**
	 * Convenience overload that fetches the PackageManager from the context and delegates.
	 */
	public static final boolean isComponentEnabled(Context context, String packageName, String cls, boolean defaultState) {
		return isComponentEnabled(context.getPackageManager(), packageName, cls, defaultState);
	}

	/**
	 * defaultState stands for the manifest flag. Example: a DEFAULT setting returns defaultState,
	 * DISABLED returns false, and every other setting, such as explicitly ENABLED, returns true.
	 */
	public static final boolean isComponentEnabled(PackageManager pm, String packageName, String cls, boolean defaultState) {
		boolean componentState = defaultState;
		final ComponentName cn = new ComponentName(packageName, cls);
		int componentEnabledSetting = pm.getComponentEnabledSetting(cn);
		switch (componentEnabledSetting) {
			case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
				componentState = defaultState;
				break;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
				componentState = false;
				break;
			default:
				componentState = true;
				break;
		}
		return componentState;
	}

	/**
	 * Same rule as the rows in AdvancedFreezer: "(App Name)" replaces a leading package prefix.
	 * Any exception, such as from a null field, leaves displayName as cls.
	 */
	public String getReceiverDisplayName() {
		String displayName = cls;
		
		try {
			if (cls.startsWith(packageName))
				displayName = "(" + appName + ")" + cls.substring(packageName.length(), cls.length());
		} catch (Exception e) {}
		
		return displayName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getCls() {
		return cls;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}

	public String getClsPath() {
		return clsPath;
	}

	public void setClsPath(String clsPath) {
		this.clsPath = clsPath;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public boolean isSystemApp() {
		return isSystemApp;
	}

	public void setSystemApp(boolean isSystemApp) {
		this.isSystemApp = isSystemApp;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean getDefaultEnabledState() {
		return defaultEnabledState;
	}

	public void setDefaultEnabledState(boolean defaultEnabledState) {
		this.defaultEnabledState = defaultEnabledState;
	}

	public List<String> getIntentFilters() {
		return intentFilters;
	}

	public void setIntentFilters(List<String> intentFilters) {
		this.intentFilters = intentFilters;
	}

}
