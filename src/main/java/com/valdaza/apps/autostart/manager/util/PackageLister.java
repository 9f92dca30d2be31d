/*
 * Builds lists of broadcast receivers for installed apps, either from the package manager's
 * resolution of an intent or by walking each app's compiled manifest with an XML pull parser.
 * Receivers are grouped into ApplicationPackage entries keyed by package name, and results are
 * sorted case-insensitively by app label. An optional OnLoadListener is driven in the order
 * onBegin, OnStart with the item count, OnProgressUpdate per item with a zero-based index, then
 * OnFinished. Each method uses either the listener passed in or the one stored by
 * setOnLoadListener. The filter methods narrow existing results by action string without querying
 * the system again.
 */
package com.valdaza.apps.autostart.manager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.valdaza.apps.autostart.manager.types.ApplicationPackage;
import com.valdaza.apps.autostart.manager.types.Receiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PackageLister {

	private static final String TAG = "PackageLister";
	private static final String ANDROID_MANIFEST = "AndroidManifest.xml";
	private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
	private static final String NAME_TAG = "name";
	private static final String ENABLED_TAG = "enabled";
	private static final String RECEIVER_TAG = "receiver";
	private static final String ACTION_TAG = "action";
	
	/**
	 * Used both to reach the package manager and to open other apps' package contexts when their
	 * manifests are read.
	 */
	private Context mContext;
	private ActivityManager mAm;
	private PackageManager mPm;
	
	/**
	 * Default listener for the overloads that take none; it may stay null, in which case every
	 * progress callback is skipped.
	 */
	private OnLoadListener mOnLoadListener;
	
	public PackageLister(Context context) {
		mContext = context;
		mPm = mContext.getPackageManager();
		mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoadListener = listener;
	}

	public List<ActivityManager.RunningAppProcessInfo> getRunningApps() {
		return mAm.getRunningAppProcesses();
	}
	
	public List<Receiver> getReceivers(String action) {
		return getReceivers(new Intent(action));
	}
	
	public List<Receiver> getReceivers(Intent intent) {
		return getReceivers(intent, mOnLoadListener);
	}
	
	/**
	 * GET_DISABLED_COMPONENTS makes receivers that are turned off still resolve, so they can be
	 * listed and re-enabled. Each ResolveInfo becomes one Receiver, and progress indexes run from
	 * 0 to size - 1. Sorting happens after OnFinished, so the callbacks report items in resolution
	 * order, not label order.
	 */
	public List<Receiver> getReceivers(Intent intent, OnLoadListener listener) {
		
		if (listener != null)
			listener.onBegin();
		List<ResolveInfo> packageList = mPm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
		if (listener != null)
			listener.OnStart(packageList.size());
		List<Receiver> receivers = new ArrayList<Receiver>();
		for (int i = 0; i < packageList.size(); i++) {

			ResolveInfo ri = packageList.get(i);

			Receiver receiver = new Receiver(mPm, ri);
			receivers.add(receiver);

			if (listener != null)
				listener.OnProgressUpdate(i, receiver.getAppIcon(), receiver.getAppName());
		}
		if (listener != null)
			listener.OnFinished();
		
		Collections.sort(receivers, new ReceiverComparator());
		
		return receivers;
	}
	
	public List<ApplicationPackage> queryBroadcastReceivers(String action) {
		return queryBroadcastReceivers(new Intent(action), mOnLoadListener);
	}
	
	public List<ApplicationPackage> queryBroadcastReceivers(String action, OnLoadListener listener) {
		return queryBroadcastReceivers(new Intent(action), listener);
	}
	
	public List<ApplicationPackage> queryBroadcastReceivers(Intent intent) {
		return queryBroadcastReceivers(intent, mOnLoadListener);
	}
	
	/**
	 * Groups resolved receivers by package with a linear search over the entries built so far, so
	 * r receivers across p packages cost up to r*p comparisons. The first receiver of a package
	 * supplies its name, icon and system flag. Example: receivers A1, B1, A2 from packages A and B
	 * give two entries, A holding [A1, A2] and B holding [B1].
	 */
	public List<ApplicationPackage> queryBroadcastReceivers(Intent intent, OnLoadListener listener) {

		List<ApplicationPackage> packages = new ArrayList<ApplicationPackage>();
		
		List<Receiver> receivers = getReceivers(intent, listener);
		for (Receiver receiver : receivers) {
			
			ApplicationPackage applicationPackage = null;

			for (ApplicationPackage app : packages) {
				if (app.getPackageName().equals(receiver.getPackageName())) {
					applicationPackage = app;
					break;
				}
			}

			if (applicationPackage == null) {

				applicationPackage = new ApplicationPackage();
				List<Receiver> receiverList = new ArrayList<Receiver>();
				receiverList.add(receiver);
				applicationPackage.setAppName(receiver.getAppName());
				applicationPackage.setAppIcon(receiver.getAppIcon());
				applicationPackage.setPackageName(receiver.getPackageName());
				applicationPackage.setReceivers(receiverList);
				applicationPackage.setSystemApp(receiver.isSystemApp());
				packages.add(applicationPackage);

			} else {
				applicationPackage.getReceivers().add(receiver);
			}
		}

		Collections.sort(packages, new PackageComparator());
		
		return packages;
	}
	
	/**
	 * Builds new ApplicationPackage copies that hold only the receivers matching the action, and
	 * drops packages left with no match; setReceivers is called only on the copies, not on the
	 * entries passed in.
	 */
	public List<ApplicationPackage> filterPackagesForBroadcastReceivers(
			List<ApplicationPackage> packageList, String action) {
		List<ApplicationPackage> packages = new ArrayList<ApplicationPackage>();
		for (ApplicationPackage applicationPackage : packageList) {
			List<Receiver> receivers = filterBroadcastReceivers(
					applicationPackage.getReceivers(), action);
			if (!receivers.isEmpty()) {					
				ApplicationPackage app = new ApplicationPackage(applicationPackage);
				app.setReceivers(receivers);
				packages.add(app);
			}
		}
		return packages;
	}
	
	/**
	 * Actions are compared case-insensitively, and the break adds a receiver once even when
	 * several of its filters name the action. A null action matches nothing, since
	 * equalsIgnoreCase returns false for null.
	 */
	public List<Receiver> filterBroadcastReceivers(List<Receiver> receiverList, String action) {
		List<Receiver> receivers = new ArrayList<Receiver>();
		for (Receiver receiver : receiverList) {
			for (String intentFilter : receiver.getIntentFilters()) {
				if (intentFilter.equalsIgnoreCase(action)) {
					receivers.add(receiver);
					break;
				}
			}
		}			
		return receivers;
	}
	
	public List<ApplicationPackage> getBroadcastReceivers(String action) {
		return getBroadcastReceivers(new Intent(action), mOnLoadListener);
	}
	
	public List<ApplicationPackage> getBroadcastReceivers(String action, OnLoadListener listener) {
		return getBroadcastReceivers(new Intent(action), listener);
	}
	
	public List<ApplicationPackage> getBroadcastReceivers(Intent intent) {
		return getBroadcastReceivers(intent, mOnLoadListener);
	}
	
	/**
	 * Unlike queryBroadcastReceivers, only the first ResolveInfo of each package does any work:
	 * its whole manifest is parsed and filtered by the intent's action, which yields all matching
	 * receivers of that package at once, so later entries for the same package are skipped. Name
	 * and icon come from the resolved component rather than from ApplicationInfo. Progress is
	 * still reported for every ResolveInfo, skipped ones included.
	 */
	public List<ApplicationPackage> getBroadcastReceivers(Intent intent, OnLoadListener listener) {
		
		if (listener != null)
			listener.onBegin();
		List<ApplicationPackage> packages = new ArrayList<ApplicationPackage>();
		
		List<ResolveInfo> packageList = mPm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
		if (listener != null)
			listener.OnStart(packageList.size());
		for (int i = 0; i < packageList.size(); i++) {
			
			ResolveInfo resolveInfo = packageList.get(i);
			
			ApplicationInfo appInfo = resolveInfo.activityInfo.applicationInfo;
			String packageName = appInfo.packageName;
			
			Drawable appIcon = resolveInfo.loadIcon(mPm);
			String appName = (resolveInfo.loadLabel(mPm)).toString();

			// Skip packages that were already added
			for (ApplicationPackage applicationPackage : packages) {
				if (applicationPackage.getPackageName().equals(packageName)) {
					// Clearing packageName is the marker that bypasses the block below for a
					// package already collected.
					packageName = null;
					break;
				}
			}
			
			if (packageName != null) {
				boolean isSystemApp = false;
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
					isSystemApp = true;
				List<Receiver> receivers = getReceiversFromAndroidManifest(appInfo);
				// An intent without an action gives null here, so nothing matches and the package
				// is left out.
				receivers = filterBroadcastReceivers(receivers, intent.getAction());
				ApplicationPackage applicationPackage = new ApplicationPackage();
				if (!receivers.isEmpty()) {
					applicationPackage.setAppIcon(appIcon);
					applicationPackage.setAppName(appName);
					applicationPackage.setPackageName(packageName);
					applicationPackage.setSystemApp(isSystemApp);
					applicationPackage.setReceivers(receivers);
					packages.add(applicationPackage);
				}
			}
			
			if (listener != null)
				listener.OnProgressUpdate(i, appIcon, appName);
		}
		
		if (listener != null)
			listener.OnFinished();
		
		Collections.sort(packages, new PackageComparator());
		
		return packages;
	}
	
	public List<ApplicationPackage> getAllReceivers() {
		return getAllReceivers(mOnLoadListener);
	}
	
	/**
	 * Scans every installed package instead of resolving an intent, so receivers for all actions
	 * are returned, and packages whose manifest yields none are omitted. An exception while
	 * handling one package is swallowed, which skips that package and its OnProgressUpdate call,
	 * so the reported indexes can jump.
	 */
	public List<ApplicationPackage> getAllReceivers(OnLoadListener listener) {
		
		if (listener != null)
			listener.onBegin();
		List<ApplicationPackage> packages = new ArrayList<ApplicationPackage>();

		// Flag 0 asks only for basic package data; receivers are taken from the manifest parser,
		// not from PackageInfo.
		List<PackageInfo> installedPackages = mPm.getInstalledPackages(0);
		
		if (listener != null)
			listener.OnStart(installedPackages.size());
		for (int i = 0; i < installedPackages.size(); i++) {
			try {

				PackageInfo pi = installedPackages.get(i);

				ApplicationPackage applicationPackage = new ApplicationPackage();

				ApplicationInfo appInfo = pi.applicationInfo;

				Drawable appIcon = appInfo.loadIcon(mPm);
				String appName = appInfo.loadLabel(mPm).toString();
				String packageName = pi.packageName;
				boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

				List<Receiver> receivers = getReceiversFromAndroidManifest(appInfo);
				if (!receivers.isEmpty()) {
					applicationPackage.setAppIcon(appIcon);
					applicationPackage.setAppName(appName);
					applicationPackage.setPackageName(packageName);
					applicationPackage.setSystemApp(isSystemApp);
					applicationPackage.setReceivers(receivers);
					packages.add(applicationPackage);
				}
				
				if (listener != null)
					listener.OnProgressUpdate(i, appIcon, appName);
				
			} catch (Exception e) {}
		}

		if (listener != null)
			listener.OnFinished();
		
		Collections.sort(packages, new PackageComparator());
		
		return packages;
	}
	
	/**
	 * Returns null, not an empty list, when the package is not found or another exception escapes
	 * the parsing method, so callers must check for null.
	 */
	public List<Receiver> getReceiversFromAndroidManifest(String packageName) {
		List<Receiver> list = null;
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(packageName, 0);
			list = getReceiversFromAndroidManifest(appInfo);
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Failed getting application info for " + packageName, e);
		} catch (Exception e) {
			Log.e(TAG, "Failed getting application info for " + packageName, e);
		}
		return list;
	}
	
	/**
	 * Reads the target app's compiled manifest through its package context. A receiver's data is
	 * gathered on its start tag and turned into a Receiver on the matching end tag, and action
	 * elements are collected only while inside a named receiver. The manifest's android:enabled
	 * value, defaulting to true when absent, is passed with the class name to
	 * Receiver.isComponentEnabled to get the current state. If the context or manifest cannot be
	 * opened the error is logged and an empty list returned; a parse error keeps the receivers
	 * gathered before it.
	 */
	public List<Receiver> getReceiversFromAndroidManifest(ApplicationInfo appInfo) {
		List<Receiver> receivers = new ArrayList<Receiver>();

		boolean isSystemApp = false;
		List<String> intentFilters = new ArrayList<String>();
		boolean defaultEnabledState = false;
		String clsPath = null;
		boolean isEnabled = false;
		boolean isReceiver = false;
		String cls = null;
		
		if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			isSystemApp = true;
		}
		
		String appName = (appInfo.loadLabel(mPm)).toString();
		Drawable appIcon = appInfo.loadIcon(mPm);
		
		String packageName = appInfo.packageName;
		
		try {

			Context context = mContext.createPackageContext(packageName, 0);
			AssetManager am = context.getAssets();
			XmlResourceParser xml = am.openXmlResourceParser(ANDROID_MANIFEST);

			int eventType;

			try {

				eventType = xml.getEventType();

				// nextToken also returns comments, whitespace and other token kinds, which the
				// switch ignores.
				while (eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {

					case XmlPullParser.START_TAG:
						
						if (xml.getName().equalsIgnoreCase(RECEIVER_TAG)) {
							// A new list is made for each receiver so that later actions are not
							// added to the list object already passed to the previous receiver.
							intentFilters = new ArrayList<String>();
							intentFilters.clear();
							cls = xml.getAttributeValue(NAMESPACE, NAME_TAG);
							// Only a named receiver turns on action collection.
							if (cls != null) {
								// Relative class names are resolved against the package name
								if (cls.startsWith("."))
									cls = packageName + cls;
								// Example: package com.example with name .Boot gives cls
								// com.example.Boot and clsPath com.example/com.example.Boot.
								clsPath = packageName + "/" + cls;
								defaultEnabledState = xml.getAttributeBooleanValue(NAMESPACE, ENABLED_TAG, true);
								isEnabled = Receiver.isComponentEnabled(mPm, packageName, cls, defaultEnabledState);
								isReceiver = true;
							}
						} else if (isReceiver
								&& xml.getName().equalsIgnoreCase(ACTION_TAG)) {
							String action = xml.getAttributeValue(NAMESPACE, NAME_TAG);
							intentFilters.add(action);
						}

						break;

					case XmlPullParser.END_TAG:

						// Resetting isReceiver stops action tags outside any receiver from being
						// collected.
						if (xml.getName().equalsIgnoreCase(RECEIVER_TAG)) {
							isReceiver = false;
							Receiver receiver = new Receiver();
							receiver.setAppIcon(appIcon);
							receiver.setAppName(appName);
							receiver.setCls(cls);
							receiver.setClsPath(clsPath);
							receiver.setDefaultEnabledState(defaultEnabledState);
							receiver.setEnabled(isEnabled);
							receiver.setIntentFilters(intentFilters);
							receiver.setPackageName(packageName);
							receiver.setSystemApp(isSystemApp);
							receivers.add(receiver);
						}

						break;

					}

					eventType = xml.nextToken();
				}

			} catch (XmlPullParserException e) {
				Log.e(TAG, "Failed parsing " + ANDROID_MANIFEST + " for " + packageName, e);
			} catch (IOException e) {
				Log.e(TAG, "Failed parsing " + ANDROID_MANIFEST + " for " + packageName, e);
			}

			xml.close();
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Failed getting application info for " + packageName, e);
		} catch (IOException e) {
			Log.e(TAG, "Failed opening " + ANDROID_MANIFEST + " for " + packageName, e);
		}
		
		// Every receiver built here carries the same appName, so the comparator finds them equal;
		// Collections.sort is stable, so manifest order is kept.
		Collections.sort(receivers, new ReceiverComparator());
		
		return receivers;
	}

	/**
	 * Orders by lower-cased app label through String.compareTo, so "alarm" sorts before "Browser"
	 * regardless of case.
	 */
	public static class PackageComparator implements Comparator<ApplicationPackage> {

		@Override
		public int compare(ApplicationPackage app1, ApplicationPackage app2) {
			return app1.getAppName().toLowerCase().compareTo(app2.getAppName().toLowerCase());
		}

	}

	/**
	 * Compares the app label stored on each Receiver, so receivers from apps with the same label
	 * end up next to each other.
	 */
	public static class ReceiverComparator implements Comparator<Receiver> {

		@Override
		public int compare(Receiver receiver1, Receiver receiver2) {
			return receiver1.getAppName().toLowerCase().compareTo(receiver2.getAppName().toLowerCase());
		}

	}
	
	/**
	 * Callbacks are made synchronously on the thread that calls the list methods, before those
	 * methods return.
	 */
	public interface OnLoadListener {
		public void onBegin();
		/**
		 * maxProgress is the number of resolved or installed items; later progress values run from
		 * 0 to maxProgress - 1.
		 */
		public void OnStart(int maxProgress);
		public void OnProgressUpdate(int progress, Drawable Icon, String Name);
		public void OnFinished();
	}

}
