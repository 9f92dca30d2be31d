/*
 * Lists apps with their broadcast receivers and lets the user toggle receivers, search by app
 * name, show or hide system apps, expand rows and restore default states. Loads run on worker
 * threads through PackageLister, and their results reach the nested ListAdapter on the main thread
 * through the shared static Handler. mAllPackages caches every package's receivers, mPackages
 * holds those matching the current action, and the adapter's own list is the visible subset that
 * search and the system-app toggle rebuild in place. A background loop started by the first
 * finished load refreshes a static list of running processes that rows read to show a running
 * marker; onDestroy clears the flag that keeps it going. The last action query and the system-app
 * choice persist in the default SharedPreferences.
 */
package com.valdaza.apps.autostart.manager.data;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.autostart.manager.actions.ActionManager;
import com.valdaza.apps.autostart.manager.types.ApplicationPackage;
import com.valdaza.apps.autostart.manager.types.Receiver;
import com.valdaza.apps.autostart.manager.util.PackageLister;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.views.BaseListView;
import com.valdaza.autostart.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Each construction stores itself in sAppList, so getAppList returns the most recently built list
 * view.
 */
public class AppList extends BaseListView {

	private static final String TAG = "ActionList";

	public static final String PREF_SHOW_SYSTEM_APPS = "asm_show_system_apps";
	public static final String PREF_LAST_QUERY = "asm_last_query";
	/**
	 * Milliseconds passed to Thread.sleep between running-process polls, so 60000 means one poll a
	 * minute.
	 */
	private static final int UPDATE_TASKS_DELAY = 60000;
	/**
	 * Menu item ids, matched by onOptionsItemSelected; the six values 3 to 8 must stay distinct
	 * for the switch to route each item.
	 */
	private static final int MENU_TOGGLE_SYSTEM_APPS = 7;
	private static final int MENU_RESTORE_ALL = 6;
	private static final int MENU_TOGGLE_EXPAND_VIEW = 8;
	private static AppList sAppList;
    private static final int MENU_HELP = 5;
    private static final int MENU_REFRESH = 4;
    private static final int MENU_SEARCH = 3;
	/**
	 * Replaced with an empty list by each constructor, then refilled on the UI thread by the
	 * polling loop and read by ViewHolder.setRunningIndicator.
	 */
	private static List<RunningAppProcessInfo> sRunningApps;
	/**
	 * The no-argument Handler binds to the Looper of the thread that initializes this class; every
	 * view update from the worker threads below is posted here.
	 */
	private final static Handler sHandler = new Handler();

	private Context mContext;
	private ListAdapter mAdapter;
	private SharedPreferences mPrefs;
	private boolean mShowSystemApps;
	private EasyDialog mPbarDialog;
	/**
	 * Packages matching the current action, system apps included; set to null by doRefresh until
	 * the next load fills it.
	 */
	private List<ApplicationPackage> mPackages;
	/**
	 * The broadcast action the list is filtered by; empty or null means every receiver of every
	 * package.
	 */
	private String mAction;

	/**
	 * Keeps the polling loop in updateRunningTasks alive; set by the first finished load and
	 * cleared by onDestroy.
	 */
	private boolean mUpdateRunningApps;

	private ActionManager mCommander;
	private PackageLister mPackageLister;
	/**
	 * Cache of all packages with receivers, reused so a new action can be filtered without
	 * querying again; doRefresh drops it.
	 */
	private List<ApplicationPackage> mAllPackages;

	/**
	 * Uses the root view of the activity's content as the parent view group.
	 */
	public AppList(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView());
	}

	public AppList(Context context, ViewGroup parent) {
		super(context, parent);

		sAppList = this;
		mContext = context;
		mAdapter = new ListAdapter(mContext);
		mPackageLister = new PackageLister(mContext);
		mCommander = new ActionManager(mContext);
		// A fresh empty list means rows bound before the first poll show no running marker.
		sRunningApps = new ArrayList<RunningAppProcessInfo>();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mShowSystemApps = mPrefs.getBoolean(PREF_SHOW_SYSTEM_APPS, false);
		setFastScrollEnabled(true);

		// Registered before any load so progress callbacks from the first load reach the dialog
		// handlers below.
		mPackageLister.setOnLoadListener(mOnLoadListener);

	}

	/**
	 * The loop only checks the flag after its current sleep, so it may run one more minute before
	 * it stops.
	 */
	public void onDestroy() {
		mUpdateRunningApps = false;
	}

	public static AppList getAppList() {
		return sAppList;
	}

	public static List<RunningAppProcessInfo> getRunningApps() {
		return sRunningApps;
	}

	public String getAction() {
		return mAction;
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * Each text change refilters the visible list through searchApps.
	 */
	private TextWatcher mSearchListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
           searchApps(s.toString());
        }
       
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
       
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
	
	/**
	 * Titles of the two toggle items are chosen from the current state when the menu is built,
	 * e.g. a list already showing system apps gets the hide title.
	 */
	public void onCreateOptionsMenu(Menu menu) {
		MenuItem searchBar = menu.add(0, MENU_SEARCH, 0,
				mContext.getString(R.string.tb_search));
		searchBar.setIcon(R.drawable.ic_action_search_dark)
		     .setActionView(R.layout.collapsible_edittext)
		     .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// The cast relies on the root of collapsible_edittext being an EditText.
		final EditText searchText = (EditText) searchBar.getActionView();
		searchText.addTextChangedListener(mSearchListener);
		searchBar.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem item) {
				// Setting empty text fires onTextChanged with an empty query, which puts back
				// every app the system-app setting allows.
				searchText.setText("");
                return true;
            }   
            public boolean onMenuItemActionExpand(MenuItem item) {
            	searchText.requestFocus();
                final InputMethodManager imm = (InputMethodManager) mContext.getSystemService( Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open so the user can type into the expanded search
                // field at once.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return true;
            }
        });

		menu.add(0, MENU_REFRESH, 0, mContext.getString(R.string.a_refresh))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_RESTORE_ALL, 0, mContext.getString(R.string.a_restore_all))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		String sysTitle = mContext
				.getString(isShowingSystemApps() ? R.string.a_hide_system_apps
						: R.string.a_show_system_apps);
		menu.add(0, MENU_TOGGLE_SYSTEM_APPS, 0, sysTitle).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		String exTitle = mContext
				.getString(isMoreExpanded() ? R.string.a_collapse_all
						: R.string.a_expand_all);
		menu.add(0, MENU_TOGGLE_EXPAND_VIEW, 0, exTitle).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		menu.add(0, MENU_HELP, 0, mContext.getString(R.string.a_help))
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	/**
	 * Returns false for ids this list did not add, leaving them to other handlers.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			doRefresh();
			return true;
		case MENU_HELP:
			showHelp();
			return true;
		case MENU_RESTORE_ALL:
			restoreAll();
			return true;
		case MENU_TOGGLE_SYSTEM_APPS:
			toggleSystemApps();
			// Retitles the item after the toggle, so after turning system apps on it offers to
			// hide them.
			String sysTitle = mContext
					.getString(isShowingSystemApps() ? R.string.a_hide_system_apps
							: R.string.a_show_system_apps);
			item.setTitle(sysTitle);
			return true;
		case MENU_TOGGLE_EXPAND_VIEW:
			toggleExpandView();
			String exTitle = mContext
					.getString(isMoreExpanded() ? R.string.a_collapse_all
							: R.string.a_expand_all);
			item.setTitle(exTitle);
			return true;
		}
		return false;
	}

	private static final String HELP_HTML = "<html><body><font color=\"#FFFFFFFF\" size=\"3\"><b>What is a broadcast receiver?<b/><br><br>Android documentation describes a broadcast receiver as follows:<br><br>\"A broadcast receiver is a component that responds to system-wide broadcast announcements. Many broadcasts originate from the system-for example, a broadcast announcing that the screen has turned off, the battery is low, or a picture was captured. Applications can also initiate broadcasts-for example, to let other applications know that some data has been downloaded to the device and is available for them to use. Although broadcast receivers don't display a user interface, they may create a status bar notification to alert the user when a broadcast event occurs. More commonly, though, a broadcast receiver is just a \"gateway\" to other components and is intended to do a very minimal amount of work. For instance, it might initiate a service to perform some work based on the event.<br><br>A broadcast receiver is implemented as a subclass of BroadcastReceiver and each broadcast is delivered as an Intent object. For more information, see the BroadcastReceiver class.\"<br><br><br>How Auto Start Manager works:<br><br>Auto Start Manager enables you, the user, to disable any broadcast receiver for any app. When you click on an application in the list it will display all the broadcast receivers the app has registered. If you click on the checkbox it will either enable or disable that broadcast receiver. Once a broadcast receiver is disabled, the app will no longer receiver the events triggered by Android. Please be careful when disabling receivers, activities or other services for an app. The developer enabled the broadcast receiver for a reason and if you're not exactly sure what it does please disable the receiver with caution.</font></body></html>";
	
	/**
	 * HELP_HTML is passed to setWebViewUrl as the dialog's content; the close button only
	 * dismisses.
	 */
	public void showHelp() {
		new EasyDialog.Builder(mContext)
        .setIcon(R.drawable.ic_launcher_auto_start_manager)
        .setTitle(R.string.a_help)
        .setWebViewUrl(HELP_HTML)
        .setPositiveButton(R.string.db_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        }).show();
	}

	/**
	 * commit writes synchronously; loadReceivers calls this from its worker thread, not the UI
	 * thread.
	 */
	public void saveLastQuery(String action) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(PREF_LAST_QUERY, action);
		editor.commit();
	}

	public void loadLastQuery() {
		// Null when nothing was saved yet, which loadReceivers treats as the unfiltered list.
		String lastQuery = mPrefs.getString(PREF_LAST_QUERY, null);
		loadReceivers(lastQuery);
	}

	/**
	 * Clearing both lists forces loadReceivers to query PackageLister again instead of reusing the
	 * cache.
	 */
	public void doRefresh() {
		mAllPackages = null;
		mPackages = null;
		loadReceivers(mAction);
	}

	public void loadReceivers(final String action) {
		// The field is set on the caller's thread before the worker starts; the worker reads
		// mAction, not the parameter.
		this.mAction = action;
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					saveLastQuery(mAction);
					
					// With no action every package is shown: the cache is filled on first use and
					// then copied.
					if (TextUtils.isEmpty(mAction)) {
						if (mAllPackages == null || mAllPackages.isEmpty())
							mAllPackages = mPackageLister
									.getAllReceivers();
						// A new list keeps later changes to mPackages from reaching the cached
						// mAllPackages.
						mPackages = new ArrayList<ApplicationPackage>();
						mPackages.clear();
						mPackages.addAll(mAllPackages);
					} else {
						// With an action, the cache is filtered when present; otherwise
						// PackageLister queries receivers for that action directly.
						if (mAllPackages != null && !mAllPackages.isEmpty())
							mPackages = mPackageLister
									.filterPackagesForBroadcastReceivers(
											mAllPackages, mAction);
						else
							mPackages = mPackageLister
									.getBroadcastReceivers(mAction);
					}

					// List building and adapter updates are posted to the main thread because this
					// runs on a worker thread and views may only be touched from the UI thread.
					// They use this load's list, as a refresh may have cleared mPackages since.
					final List<ApplicationPackage> packages = mPackages;
					sHandler.post(new Runnable() {
						public void run() {
							// Each load builds a new list that becomes the adapter's list, which
							// searchApps and setShowSystemApps later edit in place.
							List<ApplicationPackage> listItems = new ArrayList<ApplicationPackage>();
							if (mShowSystemApps) {
								listItems.addAll(packages);
							} else {
								for (ApplicationPackage app : packages) {
									if (!app.isSystemApp())
										listItems.add(app);
								}
							}
							// The empty message also appears when matches exist but all are system
							// apps while those are hidden.
							showEmptyList(listItems.isEmpty(),
									mContext.getString(R.string.tv_no_receivers));
							// The list is set before the adapter is attached, since getCount reads
							// it as soon as the ListView uses the adapter.
							mAdapter.setListItems(listItems);
							mAdapter.setOnViewClickListener(mOnViewClickListener);
							mListView.setAdapter(mAdapter);
							// Only the first finished load starts the polling loop; later loads
							// see the flag already set.
							if (!mUpdateRunningApps) {
								mUpdateRunningApps = true;
								updateRunningTasks();
							}
						}
					});
				} catch (final Exception e) {
					Log.e(TAG, "Error loading packages", e);
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							new EasyDialog.Builder(getContext())
									.setTitle("ERROR")
									.setMessage("Error: " + e.getMessage())
									.show();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Filters the adapter's current list in place by case-insensitive substring of the app name,
	 * always starting from mPackages. Hidden system apps stay hidden, so an empty query restores
	 * the list as it was before the search.
	 */
	public void searchApps(String query) {
		List<ApplicationPackage> listItems = mAdapter.getListItems();
		// The adapter has no list until the first load finishes, and mPackages none while a refresh
		// runs; typing then is ignored.
		if (listItems != null && mPackages != null) {
			listItems.clear();
			// Both sides are lower-cased, so the query "Ma" becomes "ma" and matches an app named
			// "Email" through "email".
			query = query.toLowerCase();
			for (ApplicationPackage app : mPackages) {
				if ((mShowSystemApps || !app.isSystemApp())
						&& app.getAppName().toLowerCase().contains(query)) listItems.add(app);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	public boolean isShowingSystemApps() {
		return mShowSystemApps;
	}

	public void toggleSystemApps() {
		setShowSystemApps(!mShowSystemApps);
	}

	/**
	 * Persists the choice, then rebuilds the adapter's list in place from mPackages so the same
	 * list instance stays attached to the adapter. Before the first load or during a refresh only
	 * the choice is kept, and the load shows the list by it.
	 */
	public void setShowSystemApps(boolean show) {
		mShowSystemApps = show;
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(PREF_SHOW_SYSTEM_APPS, show);
		editor.commit();
		// The choice is stored even when no list exists yet, so the next load applies it.
		if (mAdapter != null && mAdapter.getListItems() != null && mPackages != null) {
			if (show) {
				List<ApplicationPackage> listItems = mAdapter
						.getListItems();
				listItems.clear();
				listItems.addAll(mPackages);
			} else {
				List<ApplicationPackage> listItems = mAdapter
						.getListItems();
				listItems.clear();
				for (ApplicationPackage app : mPackages) {
					if (!app.isSystemApp())
						listItems.add(app);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ties count as not more expanded, e.g. two expanded and two collapsed rows give false; an
	 * empty or missing list also gives false.
	 */
	public boolean isMoreExpanded() {
		List<ApplicationPackage> appList = mAdapter.getListItems();
		if (appList != null) {
			ApplicationPackage app;
			int expanded = 0;
			int collapsed = 0;
			for (int i = 0; i < mAdapter.getListItems().size(); i++) {
				app = mAdapter.getListItems().get(i);
				if (app.isExpandView()) {
					expanded++;
				} else {
					collapsed++;
				}
			}
			return (expanded > collapsed);
		}
		return false;
	}

	/**
	 * Returns true for an empty list, since no row is found collapsed.
	 */
	public boolean isAllExpanded() {
		for (ApplicationPackage app : mAdapter.getListItems()) {
			if (!app.isExpandView())
				return false;
		}
		return true;
	}

	/**
	 * Follows the majority: mostly expanded rows are all collapsed, otherwise all are expanded, so
	 * two of five expanded leads to expandAll.
	 */
	public void toggleExpandView() {
		if (isMoreExpanded()) {
			collapseAll();
		} else {
			expandAll();
		}
	}

	public void expandAll() {
		// The adapter has no list until the first load finishes; the load then shows it collapsed.
		if (mAdapter.getListItems() == null)
			return;
		for (ApplicationPackage ap : mAdapter.getListItems())
			ap.setExpandView(true);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears every visible row's expand flag; rebinding then hides each row's receiver list.
	 */
	public void collapseAll() {
		for (ApplicationPackage ap : mAdapter.getListItems())
			ap.setExpandView(false);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Polls once at start and then every UPDATE_TASKS_DELAY milliseconds while mUpdateRunningApps
	 * stays true.
	 */
	private void updateRunningTasks() {
		new Thread() {
			public void run() {
				Looper.prepare();
				while (mUpdateRunningApps) {
					try {
						final List<RunningAppProcessInfo> runningApps = mPackageLister
								.getRunningApps();
						// sRunningApps is shared with the adapter's running indicator; its
						// contents are replaced on the UI thread, which reads them when rows are bound.
						sHandler.post(new Runnable() {
							public void run() {
								sRunningApps.clear();
								sRunningApps.addAll(runningApps);
								mAdapter.notifyDataSetChanged();
							}
						});
						Thread.sleep(UPDATE_TASKS_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}
	
	/**
	 * Changed only inside runnables posted to the UI thread, and read by the summary post after
	 * every count has run.
	 */
	private int mNumRestored;
	
	/**
	 * Restores only the packages now in the adapter's list, so an active search or hidden system
	 * apps narrow what is restored.
	 */
	public void restoreAll() {
		final List<ApplicationPackage> packages = mAdapter.getListItems();
		if (packages != null) {
			// The progress bar's maximum is the number of packages, and each completed package
			// advances it by one.
			final EasyDialog dialog = new EasyDialog.Builder(mContext).setTitle(R.string.please_wait)
					.setMessage(R.string.dm_restoring_receivers).setHorizontalProgress(packages.size(), 0, "")
							.show();
			new Thread() {
				public void run() {
					Looper.prepare();
					mNumRestored = 0;
					// One count per package; with an empty list the latch starts at zero, await
					// returns at once and the toast reports 0.
					final CountDownLatch restored = new CountDownLatch(packages.size());
					for (final ApplicationPackage applicationPackage : packages) {
						try {
							// Pauses 50 ms before starting each package's restore.
							Thread.sleep(50);
						} catch (InterruptedException e) {
							
						}
						ActionManager.OnRestoreDefaultStateListener l =
								new ActionManager.OnRestoreDefaultStateListener() {
							@Override
							public void OnComplete(ApplicationPackage app,
									final List<HashMap<String, Object>> restoredList) {
								sHandler.post(new Runnable() {
									public void run() {
										mAdapter.notifyDataSetChanged();
										dialog.incrementProgress(applicationPackage.getAppName());
										// Counts maps whose "success" value is Boolean true, e.g.
										// maps with true, false and no value add 1.
										for (HashMap map : restoredList) {
											Object success = map.get("success");
											if (success != null && success instanceof Boolean) {
												if ((Boolean) success) mNumRestored++;
											}
										}
										// Counting down inside the UI post means every increment
										// has run before await returns and the summary is posted.
										restored.countDown();
									}
								});
							}
						}; 
						mCommander.restoreDefaultStates(applicationPackage, l);
					}
					// The summary is posted once every package's restore has been counted, since
					// restoreDefaultStates completes asynchronously.
					try {
						restored.await();
					} catch (InterruptedException e) {
					}
					sHandler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							Toast.makeText(
									mContext,
									mContext.getString(R.string.tst_restored_receivers,
											mNumRestored), Toast.LENGTH_LONG)
									.show();
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Routes clicks from list rows to ActionManager and refreshes the adapter where row state
	 * changes.
	 */
	private ListAdapter.OnViewClickListener mOnViewClickListener = new ListAdapter.OnViewClickListener() {
		@Override
		public void OnToggleReceiver(CheckBox checkbox, Receiver receiver) {
			// The checkbox is flipped before the toggle result arrives; on success the receiver's
			// state is inverted, and either way the adapter refresh rebinds the row from
			// receiver.isEnabled().
			checkbox.setChecked(!checkbox.isChecked());
			mCommander.toggleReceiver(receiver, new ActionManager.OnToggleReceiverListener() {
				@Override
				public void OnStart(Receiver receiver) {
				}

				@Override
				public void OnFinished(Receiver receiver, boolean success) {
					if (success) {
						// On success the receiver's stored state is inverted to match the new
						// component state, and the toast names its class.
						boolean enabled = !receiver.isEnabled();
						receiver.setEnabled(enabled);
						mAdapter.notifyDataSetChanged();
						if (enabled)
							Toast.makeText(mContext,
									mContext.getString(R.string.tst_enabled, receiver.getCls()),
									Toast.LENGTH_LONG).show();
						else
							Toast.makeText(mContext,
									mContext.getString(R.string.tst_disabled, receiver.getCls()),
									Toast.LENGTH_LONG).show();
					} else {
						// Rebinding puts the checkbox, flipped before the result, back to the state.
						mAdapter.notifyDataSetChanged();
						Toast.makeText(mContext, R.string.tst_failed_change_receiver,
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		@Override
		public void OnItemClicked(ApplicationPackage applicationPackage) {
			// Flips only this row; the rebind inflates or hides its receiver views.
			applicationPackage.setExpandView(!applicationPackage.isExpandView());
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void OnIconClicked(View anchor, ApplicationPackage applicationPackage) {
			mCommander.showQuickAction(anchor, applicationPackage);
		}

		@Override
		public void OnGetReceiverInfo(Receiver receiver) {
			mCommander.showDetails(receiver);
		}

		@Override
		public void OnLongClick(ApplicationPackage applicationPackage) {
			mCommander.showLongClickOptions(applicationPackage);
		}
	};

	/**
	 * Each callback posts its work to sHandler, so the UI steps run in the order the loader
	 * reports them.
	 */
	private PackageLister.OnLoadListener mOnLoadListener = new PackageLister.OnLoadListener() {
		public void onBegin() {
			sHandler.post(new Runnable() {
				public void run() {
					showProgress();
					hideList();
					// The dialog starts indeterminate, since the number of packages is not known
					// until OnStart.
					mPbarDialog = new EasyDialog.Builder(mContext)
							.setTitle(R.string.please_wait)
							.setIndeterminateProgress(R.string.loading)
							.setIndeterminateHorizontalProgress("").show();
				}
			});
		}

		public void OnStart(final int size) {
			sHandler.post(new Runnable() {
				public void run() {
					if (mPbarDialog != null) {
						// Switches the same dialog to a determinate bar whose maximum is the
						// package count.
						EasyDialog.Builder builder = mPbarDialog.getBuilder();
						builder.setHorizontalProgress(size, 0, "");
						mPbarDialog.rebuild();
					}
				}
			});
		}

		public void OnProgressUpdate(final int index, final Drawable appIcon,
				final String appName) {
			sHandler.post(new Runnable() {
				public void run() {
					// Each loaded app advances the bar by one and shows its name.
					if (mPbarDialog != null)
						mPbarDialog.incrementProgressBy(1, appName);
				}
			});
		}

		// Posted like the other callbacks, so it runs after the posted onBegin has made the dialog.
		public void OnFinished() {
			sHandler.post(new Runnable() {
				public void run() {
					if (mPbarDialog != null)
						mPbarDialog.dismiss();
				}
			});
		}
	};

	/**
	 * Static nested adapter over a list owned by the caller; setListItems must run before the
	 * adapter is attached, as getCount dereferences the list.
	 */
	public static class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<ApplicationPackage> mPackages;
		private Context mContext;
		OnViewClickListener mOnViewClickListener;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		public void setOnViewClickListener(OnViewClickListener listener) {
			mOnViewClickListener = listener;
		}

		public void setListItems(List<ApplicationPackage> packages) {
			mPackages = packages;
		}

		public List<ApplicationPackage> getListItems() {
			return mPackages;
		}

		@Override
		public int getCount() {
			return mPackages.size();
		}

		@Override
		public ApplicationPackage getItem(int position) {
			return mPackages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so ids change whenever search or filtering reorders the
			// list.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.asm_list_item, parent,
						false);
				holder = new ViewHolder();
				holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.mCollapseIcon = (ImageView) convertView
						.findViewById(R.id.collapse_icon);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mSummary = (TextView) convertView
						.findViewById(R.id.summary);
				holder.mRunning = (TextView) convertView
						.findViewById(R.id.running);
				holder.mLayout = (LinearLayout) convertView
						.findViewById(R.id.receivers);
				holder.mIconLayout = (LinearLayout) convertView
						.findViewById(R.id.icon_placeholder);
				holder.mAppLayout = (RelativeLayout) convertView
						.findViewById(R.id.app_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position >= mPackages.size()) {
				Log.i(TAG, "WTF: position out of range in adapter");
				convertView = null;
			} else {
				holder.setItem(mPackages.get(position));
			}
			return convertView;
		}

		/**
		 * Callbacks from row views; the ViewHolder only wires them when a listener has been set.
		 */
		interface OnViewClickListener {
			void OnToggleReceiver(CheckBox ch, Receiver receiver);

			void OnIconClicked(View v, ApplicationPackage app);

			void OnGetReceiverInfo(Receiver receiver);

			void OnItemClicked(ApplicationPackage app);

			void OnLongClick(ApplicationPackage app);
		}

		/**
		 * Inner class, so it uses the adapter's context and click listener; every part is rebound
		 * each time because rows are recycled.
		 */
		class ViewHolder {

			private ImageView mIcon;

			private TextView mTitle;

			private TextView mSummary;

			private TextView mRunning;

			private LinearLayout mLayout;

			private ImageView mCollapseIcon;

			private RelativeLayout mAppLayout;

			LinearLayout mIconLayout;

			public void setItem(final ApplicationPackage applicationPackage) {
				setIcon(applicationPackage.getAppIcon());
				setAppName(applicationPackage.getAppName());
				setSummary(applicationPackage);
				setRunningIndicator(applicationPackage);
				setReceivers(applicationPackage);
				setListeners(applicationPackage);
			}

			public void setIcon(Drawable icon) {
				mIcon.setImageDrawable(icon);
			}

			public void setAppName(String name) {
				mTitle.setText(name);
			}

			/**
			 * New listeners capture the package bound now, so a recycled row never reports the app
			 * it showed before.
			 */
			public void setListeners(final ApplicationPackage applicationPackage) {
				if (mOnViewClickListener != null) {
					mIconLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mOnViewClickListener.OnIconClicked(mIconLayout,
									applicationPackage);
						}
					});
					mAppLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mOnViewClickListener
									.OnItemClicked(applicationPackage);
						}
					});
					mAppLayout.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							mOnViewClickListener
									.OnLongClick(applicationPackage);
							return true;
						}
					});
				}
			}

			public void setReceivers(final ApplicationPackage app) {
				final List<Receiver> receivers = app
						.getReceivers();
				// Expanded rows drop and reinflate one view per receiver on every bind, so
				// receiver views reflect current state.
				if (app.isExpandView()) {
					mCollapseIcon.setImageResource(R.drawable.expanded);
					mLayout.setVisibility(View.VISIBLE);
					mLayout.removeAllViews();
					for (final Receiver receiver : receivers) {

						LayoutInflater inflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View view = inflater.inflate(
								R.layout.asm_receiver_item, mLayout, false);

						final CheckBox checkBox = (CheckBox) view
								.findViewById(R.id.checkbox);
						TextView title = (TextView) view
								.findViewById(R.id.title);
						TextView summary = (TextView) view
								.findViewById(R.id.summary);
						LinearLayout iconPlaceholder = (LinearLayout) view
								.findViewById(R.id.icon_placeholder);

						// The summary shows the receiver's default state, while the checkbox shows
						// its current state.
						String state = mContext
								.getString(receiver.getDefaultEnabledState() ? R.string.enabled
										: R.string.disabled);

						view.setClickable(true);
						title.setSelected(true);
						// The checkbox is set from isEnabled on each bind, which is how an adapter
						// refresh undoes a flip that failed.
						checkBox.setChecked(receiver.isEnabled());
						title.setText(receiver.getReceiverDisplayName());
						summary.setText(mContext
								.getString(R.string.receiver_info, receiver
										.getIntentFilters().size(), state));
						if (mOnViewClickListener != null) {
							view.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									mOnViewClickListener.OnToggleReceiver(
											checkBox, receiver);
								}
							});
							iconPlaceholder
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											mOnViewClickListener
													.OnGetReceiverInfo(receiver);
										}
									});
						}
						mLayout.addView(view);
					}
				} else {
					// A collapsed row hides the receiver layout and swaps the icon only when the
					// layout is not already gone.
					if (mLayout.getVisibility() != View.GONE) {
						mCollapseIcon.setImageResource(R.drawable.collapsed);
						mLayout.setVisibility(View.GONE);
					}
				}
			}

			/**
			 * Counts enabled and disabled receivers, e.g. one disabled and two enabled builds the
			 * one-disabled text, ", ", the enabled count text with 2 and the found text, coloured
			 * yellow; only disabled is red, only enabled green, and none sets no colour.
			 */
			public void setSummary(ApplicationPackage app) {
				final List<Receiver> receivers = app
						.getReceivers();
				StringBuilder sb = new StringBuilder();
				int disabled = 0;
				int enabled = 0;
				for (Receiver receiver : receivers) {
					if (receiver.isEnabled())
						enabled++;
					else
						disabled++;
				}
				if (disabled == 1)
					sb.append(mContext.getString(R.string.one_disabled_receiver_found));
				else if (disabled > 1)
					sb.append(mContext.getString(
							R.string.num_disabled_receivers_found, disabled));

				if (disabled >= 1 && enabled >= 1)
					sb.append(", ");

				if (enabled == 1)
					sb.append(mContext.getString(R.string.one_enabled_receiver_found));
				else if (enabled > 1)
					sb.append(mContext.getString(
							R.string.num_enabled_receivers_found, enabled));
				sb.append(" " + mContext.getString(R.string.found));
				mSummary.setText(sb.toString());
				if (enabled > 0 && disabled > 0)
					mSummary.setTextColor(mContext.getResources().getColor(
							R.color.asm_yellow));
				else if (enabled == 0 && disabled > 0)
					mSummary.setTextColor(mContext.getResources().getColor(
							R.color.asm_red));
				else if (disabled == 0 && enabled > 0)
					mSummary.setTextColor(mContext.getResources().getColor(
							R.color.asm_green));
			}

			/**
			 * An app counts as running only when a process name equals its package name exactly,
			 * so a process whose name adds a suffix does not match.
			 */
			public void setRunningIndicator(ApplicationPackage app) {
				boolean isRunning = false;
				if (sRunningApps != null) {
					for (RunningAppProcessInfo procInfo : sRunningApps) {
						if (procInfo.processName.equals(app.getPackageName())) {
							isRunning = true;
							break;
						}
					}
				}
				mRunning.setVisibility(isRunning ? View.VISIBLE : View.GONE);
			}
		}
	}
}
