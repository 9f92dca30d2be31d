/*
 * Builds and runs the per-app and per-receiver actions of the UI: a details dialog listing
 * receivers and their intent filters, root-shell toggling of components, restoring receivers to
 * their default states, killing an app, and opening system screens for app info, uninstall, launch
 * and the store page. getLongClickOptions builds the menu entries and tags each with an action ID
 * in its data field. Both showLongClickOptions and showQuickAction present that list and send the
 * chosen entry back through handleLongClick. Shell work runs on a new thread per call, and results
 * are posted through mHandler to the thread that created this object, where the listeners are
 * called.
 */
package com.valdaza.apps.autostart.manager.actions;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.autostart.manager.activities.AdvancedFreezerActivity;
import com.valdaza.apps.autostart.manager.data.AppList;
import com.valdaza.apps.autostart.manager.types.ApplicationPackage;
import com.valdaza.apps.autostart.manager.types.Receiver;
import com.valdaza.apps.autostart.manager.util.EnabledFeatures;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.quickaction.ActionItem;
import com.valdaza.apps.quickaction.QuickAction;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.autostart.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActionManager {

	private static final String TAG = "ActionManager";

	private Context mContext;
	/**
	 * Theme passed to every EasyDialog.Builder this instance creates.
	 */
	private int mThemeId;
	/**
	 * Bound to the Looper of the thread that constructs this object, so runnables posted from the
	 * worker threads in toggleReceiver and restoreDefaultStates run there; construct on the UI
	 * thread when listeners touch views.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Called once all receivers are processed, with one map per receiver whose state was changed,
	 * keyed "receiver" and "success".
	 */
	public interface OnRestoreDefaultStateListener {
		public void OnComplete(ApplicationPackage app, List<HashMap<String, Object>> restoreList);
	}

	/**
	 * OnStart is called synchronously on the caller's thread before the shell command runs;
	 * OnFinished is delivered through mHandler with the command's success.
	 */
	public interface OnToggleReceiverListener {
		public void OnStart(Receiver receiver);

		public void OnFinished(Receiver receiver, boolean success);
	}

	/**
	 * Action IDs stored in EasyDialog.ListItem.data and matched in handleLongClick, running from 0
	 * (KILL_APP) to 7 (FIND_IN_MARKET). They identify actions, not menu positions, because the
	 * KILL_APP and FIND_IN_MARKET entries may be absent.
	 */
	private static final int KILL_APP = 0;
	private static final int ADVANCED_FREEZER = KILL_APP + 1;
	private static final int RESTORE_RECEIVERS = ADVANCED_FREEZER + 1;
	private static final int APP_DETAILS = RESTORE_RECEIVERS + 1;
	private static final int APP_INFO = APP_DETAILS + 1;
	private static final int UNINSTALL_APP = APP_INFO + 1;
	private static final int LAUNCH_APP = UNINSTALL_APP + 1;
	private static final int FIND_IN_MARKET = LAUNCH_APP + 1;

	public ActionManager(Context context, int themeId) {
		mContext = context;
		mThemeId = themeId;
	}

	public ActionManager(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	/**
	 * Wraps a single receiver in a list so both overloads share one dialog builder.
	 */
	public void showDetails(Receiver receiver) {
		List<Receiver> receivers = new ArrayList<Receiver>();
		receivers.add(receiver);
		showDetails(receivers);
	}

	public void showDetails(List<Receiver> receivers) {

		// Null or empty input shows nothing; the title and icon below come from receivers.get(0),
		// so an empty list must not reach them.
		if (receivers == null || receivers.isEmpty()) {
			return;
		}

		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout innerLayout = new LinearLayout(mContext);
		ScrollView scrollLayout = new ScrollView(mContext);
		scrollLayout.setLayoutParams(params);
		innerLayout.setLayoutParams(params);
		innerLayout.setOrientation(LinearLayout.VERTICAL);

		for (Receiver receiver : receivers) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// With attachToRoot false, the row gets layout params from innerLayout but is not
			// attached; it is added explicitly at the end of the loop.
			View row = inflater.inflate(
					R.layout.asm_receiver_info, innerLayout, false);
			TextView receiverName = (TextView) row.findViewById(R.id.receiver_name);
			TextView defaultState = (TextView) row.findViewById(R.id.default_state);
			TextView intentFiltersTitle = (TextView) row.findViewById(R.id.intents_title);
			LinearLayout intentFiltersLayout = (LinearLayout) row.findViewById(R.id.intent_filters);

			receiverName.setText(receiver.getReceiverDisplayName());
			// Shows the receiver's default state, not its current one.
			defaultState.setText(receiver.getDefaultEnabledState()?
					R.string.enabled : R.string.disabled);

			List<String> intents = receiver.getIntentFilters();

			// A receiver without intent filters hides both the heading and the empty container.
			if (intents == null || intents.isEmpty()) {
				intentFiltersLayout.setVisibility(View.GONE);
				intentFiltersTitle.setVisibility(View.GONE);
			} else {
				for (String action : receiver.getIntentFilters()) {
					TextView tv = new TextView(mContext);
					LayoutParams lp = new LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
					// Converts 16dp to pixels: at 240 dpi, 16 * 240/160 = 24 px. The 2 px top
					// margin is not scaled.
					int left = (int) (16 * (metrics.densityDpi / 160f));
					lp.setMargins(left, 2, 0, 0);
					tv.setLayoutParams(lp);
					tv.setText(action);
					tv.setSingleLine(true);
					tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					// A limit of -1 repeats the marquee indefinitely, and setSelected(true) lets a
					// single-line TextView scroll without having focus.
					tv.setMarqueeRepeatLimit(-1);
					tv.setSelected(true);
					intentFiltersLayout.addView(tv);
				}
			}

			innerLayout.addView(row);
		}

		scrollLayout.addView(innerLayout);

		// The dialog's title and icon come from the first receiver only.
		String title = receivers.get(0).getAppName();
		Drawable icon = receivers.get(0).getAppIcon();

		new EasyDialog.Builder(mContext, mThemeId)
		.setTitle(title).setIcon(icon).setView(scrollLayout)
		.setPositiveButton(R.string.db_close, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Runs "pm enable|disable <clsPath>" through a root shell and blocks until it finishes, so
	 * call it off the UI thread. clsPath is single-quoted, so the shell hands it to pm as one literal
	 * argument, "$" of a nested class included. The result is returned unchanged for the caller to
	 * check success.
	 */
	public static Shell.CommandResult setComponentState(boolean state, String clsPath) {

		String verb = state ? "enable" : "disable";
		// Embedded single quotes are closed, escaped and reopened: a'b becomes 'a'\''b', which the
		// shell joins back into a'b.
		String cmd = "pm " + verb + " '" + clsPath.replace("'", "'\\''") + "'";
		Shell.CommandResult shellRes = Shell.RootShell.execute(cmd);

		// The closing log line is a run of dashes as long as the header. For clsPath a.B the
		// header "--- a.B ---" has 11 characters, so it gets 11 dashes.
		String start = "--- " + clsPath + " ---";
		String end = "";

		for (int i = 0; i < start.length(); i++) {
			end += "-";
		}

		Log.i(TAG, start);
		Log.i(TAG, "cmd:    " + cmd);
		Log.i(TAG, "stdout: " + shellRes.stdout);
		Log.i(TAG, "stderr: " + shellRes.stderr);
		Log.i(TAG, end);

		return shellRes;
	}

	/**
	 * Sets the receiver to the opposite of isEnabled() on a new thread. The receiver object's
	 * enabled flag is not updated here; the listener gets the success value and must act on it.
	 */
	public void toggleReceiver(final Receiver receiver, final OnToggleReceiverListener listener) {

		if (listener != null) {
			listener.OnStart(receiver);
		}

		new Thread() {
			public void run() {

				Looper.prepare();

				final Shell.CommandResult res = setComponentState(
						!receiver.isEnabled(), receiver.getClsPath());

				mHandler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.OnFinished(receiver, res.success());
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Works on a new thread and touches only receivers whose current state differs from their
	 * default; matching receivers are skipped and do not appear in restoreList.
	 */
	public void restoreDefaultStates(
			final ApplicationPackage app, final OnRestoreDefaultStateListener listener) {

		new Thread() {
			public void run() {

				Looper.prepare();

				List<Receiver> receivers = app.getReceivers();
				final List<HashMap<String, Object>> restoreList
				= new ArrayList<HashMap<String, Object>>();

				for (Receiver receiver : receivers) {
					boolean defaultState = receiver.getDefaultEnabledState();
					boolean enabledState = receiver.isEnabled();

					if (defaultState != enabledState) {
						final Shell.CommandResult res = setComponentState(
								defaultState, receiver.getClsPath());

						HashMap<String, Object> hm = new HashMap<String, Object>();
						hm.put("receiver", receiver);
						hm.put("success", res.success());
						restoreList.add(hm);

						// On success the in-memory flag is updated so the object matches the
						// device; on failure it keeps its old value and the entry records success
						// false.
						if (res.success()) {
							receiver.setEnabled(defaultState);
						}
					}
				}

				// The listener gets the whole list after the loop, on mHandler's thread; an app
				// with nothing to restore yields an empty list.
				mHandler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.OnComplete(app, restoreList);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Chooses the intent shape by API level: before Froyo an extra named
	 * com.android.settings.ApplicationPkgName, on Froyo an extra named pkg, and later a pkg:<name>
	 * data URI aimed at the applications subpackage. FLAG_ACTIVITY_NEW_TASK lets a non-Activity
	 * context start it. Any exception from startActivity yields false.
	 */
	public static boolean openAppDetails(Context context, String pkgName) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", pkgName);
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra("pkg", pkgName);
		} else {
			intent.setClassName("com.android.settings",
					"com.android.settings.applications.InstalledAppDetails");
			intent.setData(Uri.fromParts("pkg", pkgName, null));
		}

		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public static final boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		return isPackageInstalled(pm, packageName);
	}

	/**
	 * Flags 0 requests only basic package info; an unknown package throws NameNotFoundException
	 * and yields false.
	 */
	public static final boolean isPackageInstalled(PackageManager pm, String packageName) {
		try {
			if (pm.getPackageInfo(packageName, 0) != null) {
				return true;
			}
		} catch (NameNotFoundException e) {
		}

		return false;
	}
	
	public static final Drawable getAppIcon(Context context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		return getAppIcon(pm, pkgName);
	}

	/**
	 * Returns null instead of throwing when the package is not installed, and getLongClickOptions
	 * uses that null as a presence test for the store entry.
	 */
	public static final Drawable getAppIcon(PackageManager pm, String pkgName) {
		try {
			return pm.getApplicationIcon(pkgName);
		} catch (NameNotFoundException e) {
		}
		return null;
	}
	
	public static void restartPackage(Context context, String pkgName) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Activity.ACTIVITY_SERVICE);
		// When the target is this app and the context is an Activity, the Activity is finished
		// before the package is restarted.
		if (pkgName.equals(context.getPackageName()) && context instanceof Activity) {
			((Activity) context).finish();
		}
		am.restartPackage(pkgName);
	}
	
	/**
	 * Builds entries in a fixed order: kill, advanced freezer, restore receivers, details, app
	 * info, uninstall, launch, find in market. Kill is added only when a running process name
	 * equals the package name. Find in market is added only when the com.android.vending icon
	 * resolves. The app info icon may be null if the settings package is not found.
	 */
	public List<EasyDialog.ListItem> getLongClickOptions(ApplicationPackage applicationPackage) {
		
		List<EasyDialog.ListItem> listItems = new ArrayList<EasyDialog.ListItem>();

		EasyDialog.ListItem listItem;
		Resources res = mContext.getResources();
		
		List<RunningAppProcessInfo> runningApps = AppList.getRunningApps();

		if (runningApps != null) {
			for (RunningAppProcessInfo procInfo : runningApps) {
				if (procInfo.processName.equals(applicationPackage.getPackageName())) {
					listItem = new EasyDialog.ListItem();
					listItem.icon  = res.getDrawable(R.drawable.tb_deselect);
					listItem.label = res.getString(R.string.a_kill);
					listItem.data  = KILL_APP;
					listItems.add(listItem);
				}
			}
		}

		listItem = new EasyDialog.ListItem();
		listItem.icon  = res.getDrawable(R.drawable.tb_prefs);
		listItem.label = res.getString(R.string.a_advanced_freezer);
		listItem.data  = ADVANCED_FREEZER;
		listItems.add(listItem);

		listItem = new EasyDialog.ListItem();
		listItem.icon  = res.getDrawable(R.drawable.tb_refresh);
		listItem.label = res.getString(R.string.a_restore_receivers);
		listItem.data  = RESTORE_RECEIVERS;
		listItems.add(listItem);

		listItem = new EasyDialog.ListItem();
		listItem.icon  = res.getDrawable(R.drawable.info);
		listItem.label = res.getString(R.string.a_details);
		listItem.data  = APP_DETAILS;
		listItems.add(listItem);

		listItem = new EasyDialog.ListItem();
		Drawable settingsIcon = getAppIcon(mContext, "com.android.settings");
		listItem.icon  = settingsIcon;
		listItem.label = res.getString(R.string.a_app_info);
		listItem.data  = APP_INFO;
		listItems.add(listItem);

		listItem = new EasyDialog.ListItem();
		listItem.icon  = res.getDrawable(R.drawable.tb_delete);
		listItem.label = res.getString(R.string.a_uninstall_app);
		listItem.data  = UNINSTALL_APP;
		listItems.add(listItem);

		listItem = new EasyDialog.ListItem();
		listItem.icon  = applicationPackage.getAppIcon();
		listItem.label = res.getString(R.string.a_launch_app);
		listItem.data  = LAUNCH_APP;
		listItems.add(listItem);

		Drawable playIcon = getAppIcon(mContext, "com.android.vending");
		if (playIcon != null) {
			listItem = new EasyDialog.ListItem();
			listItem.icon  = playIcon;
			listItem.label = res.getString(R.string.a_find_in_market);
			listItem.data  = FIND_IN_MARKET;
			listItems.add(listItem);
		}
		
		return listItems;
	}
	
	public void handleLongClick(final ApplicationPackage applicationPackage, int itemId) {

		// Restarts the package, then removes the first matching entry from the list
		// AppList.getRunningApps returns. The adapter then stops showing the app as running
		// without querying the system again.
		if (itemId == KILL_APP) {
			restartPackage(mContext, applicationPackage.getPackageName());
			List<RunningAppProcessInfo> runningApps = AppList.getRunningApps();
			if (runningApps != null) {
				for (Iterator<RunningAppProcessInfo> iter = runningApps.iterator();
						iter.hasNext();) {
					ActivityManager.RunningAppProcessInfo procInfo = iter.next();
					if (procInfo.processName.equals(applicationPackage.getPackageName())) {
						iter.remove();
						break;
					}
				}
				AppList appList = AppList.getAppList();
				if (appList != null && appList.getAdapter() != null) {
					appList.getAdapter().notifyDataSetChanged();
				}
			}
		} else if (itemId == ADVANCED_FREEZER) {
			// When the feature is off, the click goes to the pro-feature listener if one is set;
			// otherwise nothing happens.
			if (!EnabledFeatures.ENABLE_ADVANCED_FREEZER) {
				if (EnabledFeatures.mOnProFeatureClickedListener != null) {
					EnabledFeatures.mOnProFeatureClickedListener.OnProFeatureClicked();
				}
			} else {
				Intent intent = new Intent(mContext, AdvancedFreezerActivity.class);
				intent.putExtra("PACKAGE_NAME", applicationPackage.getPackageName());
				mContext.startActivity(intent);
			}
		} else if (itemId == RESTORE_RECEIVERS) {
			restoreDefaultStates(applicationPackage, new OnRestoreDefaultStateListener() {
				@Override
				public void OnComplete(ApplicationPackage app,
						final List<HashMap<String, Object>> restoreList) {
					AppList appList = AppList.getAppList();
					if (appList != null) {
						appList.getAdapter().notifyDataSetChanged();
					}

					// Counts only entries whose success value is Boolean true. If three receivers
					// differed from their defaults and one command failed, the toast shows 2.
					int num = 0;
					for (HashMap<String, Object> hm : restoreList) {
						Object okay = hm.get("success");
						if (okay != null) {
							if (okay instanceof Boolean && (Boolean) okay) {
								num += 1;
							}
						}
					}

					Toast.makeText(mContext,
							mContext.getString(R.string.tst_restored_receivers, num),
							Toast.LENGTH_LONG).show();
				}
			});
		} else if (itemId == APP_DETAILS) {
			// The details dialog shows nothing when the app has no receivers, because of the
			// empty-list check in showDetails.
			showDetails(applicationPackage.getReceivers());
		} else if (itemId == APP_INFO) {
			openAppDetails(mContext, applicationPackage.getPackageName());
		} else if (itemId == UNINSTALL_APP) {
			// ACTION_DELETE with a package: URI asks the system to uninstall the app; a missing
			// handler is ignored silently.
			Intent uninstall = new Intent(Intent.ACTION_DELETE,
					Uri.parse("package:" + applicationPackage.getPackageName()));
			try {
				mContext.startActivity(uninstall);
			} catch (ActivityNotFoundException e) {

			} catch (NullPointerException e) {

			}
		} else if (itemId == LAUNCH_APP) {
			PackageManager manager = mContext.getPackageManager();
			// getLaunchIntentForPackage returns null for apps with no launcher activity: nothing starts.
			Intent launcher = manager.getLaunchIntentForPackage(applicationPackage.getPackageName());
			try {
				mContext.startActivity(launcher);
			} catch (ActivityNotFoundException e) {

			} catch (NullPointerException e) {

			}
		} else if (itemId == FIND_IN_MARKET) {
			try {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + applicationPackage.getPackageName())));
			} catch (ActivityNotFoundException e) {

			}
		}
	}
	
	public void showLongClickOptions(final ApplicationPackage applicationPackage) {

		final List<EasyDialog.ListItem> listItems = getLongClickOptions(applicationPackage);

		new EasyDialog.Builder(mContext, mThemeId).setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.setIcon(applicationPackage.getAppIcon())
				.setTitle(applicationPackage.getAppName())
				.setItems(listItems, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which is the position in listItems as passed to setItems, and data holds
						// the boxed action ID.
						EasyDialog.ListItem item = listItems.get(which);
						handleLongClick(applicationPackage, (Integer) item.data);
					}

				}).show();
	}
	
	public void showQuickAction(View view, final ApplicationPackage applicationPackage) {
		
		final List<EasyDialog.ListItem> listItems = getLongClickOptions(applicationPackage);

		QuickAction quickAction = new QuickAction(mContext);

		// Action items are added in listItems order, so pos in the click handler indexes the same
		// entry; actionId is not used.
		for (EasyDialog.ListItem item : listItems) {
			Drawable icon = item.icon;
			String label = item.label;

			ActionItem actionItem = new ActionItem();

			actionItem.setIcon(icon);
			actionItem.setTitle(label);

			quickAction.addActionItem(actionItem);
		}

		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						EasyDialog.ListItem item = listItems.get(pos);
						handleLongClick(applicationPackage, (Integer) item.data);
					}
				});

		quickAction.show(view);
	}
}
