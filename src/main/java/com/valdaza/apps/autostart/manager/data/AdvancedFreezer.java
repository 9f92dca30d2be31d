/*
 * Lists one package's activities, receivers and services as rows under section titles, and lets a
 * tap switch a component between enabled and disabled. load builds the rows on a worker thread
 * from PackageInfo, reading each component's current state through Receiver.isComponentEnabled. It
 * then posts back through mHandler to swap in the new list, hand it to ListAdapter and attach the
 * click listener. A tap updates its row at once and runs ActionManager.setComponentState on
 * another worker thread. If the shell result reports failure, the old state is put back.
 * OnLoadListener hears when a load starts and when its rows are shown.
 */
package com.valdaza.apps.autostart.manager.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.autostart.manager.actions.ActionManager;
import com.valdaza.apps.autostart.manager.types.Receiver;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.views.BaseListView;
import com.valdaza.autostart.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvancedFreezer extends BaseListView {
	
	private static final String TAG = "AdvancedFreezer";
	
	/**
	 * Keys of each row map; KEY_TYPE holds one of the three component strings below, and KEY_INFO
	 * holds the ActivityInfo or ServiceInfo the row came from.
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_CLASS = "cls";
	private static final String KEY_CLASS_PATH = "cls_path";
	private static final String KEY_DISPLAY_NAME = "display_name";
	private static final String KEY_INFO = "info";
	private static final String KEY_TYPE = "type";
	private static final String ACTIVITY = "activity";
	private static final String RECEIVER = "receiver";
	private static final String SERVICE = "service";
	
	private OnLoadListener mOnLoadListener;
	/**
	 * Rows are maps; a title row holds only KEY_TITLE, and a component row holds the other keys.
	 * Each load collects its rows into a new list, which replaces this one when it is shown.
	 */
	private List<HashMap<String, Object>> mListItems;
	
	private ListAdapter mAdapter;
	private PackageManager mPm;
	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs this object;
	 * worker threads post through it so the list and views change only on that thread.
	 */
	private Handler mHandler = new Handler();
	
	public AdvancedFreezer(Context context, ViewGroup rootView) {
		super(context, rootView);
		
		mContext = context;
		mAdapter = new ListAdapter(context);
		mPm = context.getPackageManager();
		mListItems = new ArrayList<HashMap<String, Object>>();
		
		mListView.setFastScrollEnabled(true);
		
	}
	
	/**
	 * Uses the root of the activity's content view as the parent for this list.
	 */
	public AdvancedFreezer(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}
	
	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoadListener = listener;
	}
	
	/**
	 * A null component array leaves out that whole section, title included. A package with none of
	 * the three therefore yields an empty list, which is passed to showEmptyList along with the
	 * loading-error string.
	 */
	public void load(final PackageInfo packageInfo) {
		
		showProgress();
		
		if (mOnLoadListener != null) {
			mOnLoadListener.OnStart();
		}
		
		new Thread() {
			public void run() {
				
				Looper.prepare();
				
				final String appName = packageInfo.applicationInfo.loadLabel(mPm).toString();
				final ActivityInfo[] activities = packageInfo.activities;
				final ActivityInfo[] receivers = packageInfo.receivers;
				final ServiceInfo[] services = packageInfo.services;
				final String packageName = packageInfo.packageName;
				final List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
				
				if (activities != null) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(KEY_TITLE, "Activities");
					listItems.add(item);
					for (ActivityInfo ai : activities) {
						item = new HashMap<String, Object>();
						
						final String cls = ai.name;
						// The "package/class" form is what a tap later hands to
						// ActionManager.setComponentState.
						final String clsPath = packageName + "/" + cls;
						// ai.enabled is the manifest default, used when PackageManager holds no
						// explicit setting for the component.
						final boolean state = Receiver.isComponentEnabled(mPm, packageName, cls, ai.enabled);
						String displayName = cls;
						
						// Example: package "com.example.app", class "com.example.app.ui.Main",
						// label "Example" gives "(Example).ui.Main". A class outside the package
						// keeps its full name.
						if (cls.startsWith(packageName)) {
							displayName = "(" + appName + ")" + cls.substring(packageName.length(), cls.length());
						}
						
						item.put(KEY_TYPE, ACTIVITY);
						item.put(KEY_INFO, ai);
						item.put(KEY_ENABLED, state);
						item.put(KEY_CLASS, cls);
						item.put(KEY_CLASS_PATH, clsPath);
						item.put(KEY_DISPLAY_NAME, displayName);
						
						listItems.add(item);
					}
				}
				
				if (receivers != null) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(KEY_TITLE, "Receivers");
					listItems.add(item);
					for (ActivityInfo ai : receivers) {
						item = new HashMap<String, Object>();
						
						final String cls = ai.name;
						final String clsPath = packageName + "/" + cls;
						final boolean state = Receiver.isComponentEnabled(mPm, packageName, cls, ai.enabled);
						String displayName = cls;
						
						if (cls.startsWith(packageName)) {
							displayName = "(" + appName + ")" + cls.substring(packageName.length(), cls.length());
						}
						
						item.put(KEY_TYPE, RECEIVER);
						item.put(KEY_INFO, ai);
						item.put(KEY_ENABLED, state);
						item.put(KEY_CLASS, cls);
						item.put(KEY_CLASS_PATH, clsPath);
						item.put(KEY_DISPLAY_NAME, displayName);
						
						listItems.add(item);
					}
				}
				
				if (services != null) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(KEY_TITLE, "Services");
					listItems.add(item);
					for (ServiceInfo si : services) {
						item = new HashMap<String, Object>();
						
						final String cls = si.name;
						final String clsPath = packageName + "/" + cls;
						final boolean state = Receiver.isComponentEnabled(mPm, packageName, cls, si.enabled);
						String displayName = cls;
						
						if (cls.startsWith(packageName)) {
							displayName = "(" + appName + ")" + cls.substring(packageName.length(), cls.length());
						}
						
						item.put(KEY_TYPE, SERVICE);
						item.put(KEY_INFO, si);
						item.put(KEY_ENABLED, state);
						item.put(KEY_CLASS, cls);
						item.put(KEY_CLASS_PATH, clsPath);
						item.put(KEY_DISPLAY_NAME, displayName);
						
						listItems.add(item);
					}
				}
				
				// Runs on mHandler's thread. OnFinished fires before the new rows are attached.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mOnLoadListener != null) {
							mOnLoadListener.OnFinished();
						}
						// The shared field is replaced only here, so the adapter is never handed a
						// list still being filled by the worker.
						mListItems = listItems;
						showEmptyList(mListItems.isEmpty(),
								mContext.getString(R.string.tv_error_loading, appName));
						mAdapter.setListItems(mListItems);
						mListView.setAdapter(mAdapter);
						
						// Taps are handled only once a load has finished, because the listener is
						// attached here.
						mListView.setOnItemClickListener(mOnItemClickListener);
						
					}
				});
			};
		}.start();
		
	};
	
	public void load(String packageName) {
		try {
			// GET_DISABLED_COMPONENTS keeps components that are currently disabled in the arrays,
			// so they can be switched back on.
			PackageInfo pi = mPm.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
							| PackageManager.GET_DISABLED_COMPONENTS);
			if (pi != null) {
				load(pi);
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {};
		// Reached when the package lookup fails. No worker thread runs and neither OnLoadListener
		// callback fires, and the package name fills the error string.
		showEmptyList(mListItems.isEmpty(),
				mContext.getString(R.string.tv_error_loading, packageName));
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			final HashMap<String, Object> item = mAdapter.getItem(position);
			final Object obj = item.get(KEY_TITLE);
			// Title rows are ignored; any row without a String title is treated as a component
			// row.
			if (obj == null || !(obj instanceof String)) {
				final boolean state = (Boolean) item.get(KEY_ENABLED);
				final boolean newState = !state;
				final String clsPath = (String) item.get(KEY_CLASS_PATH);
				final String name =   (String) item.get(KEY_DISPLAY_NAME);
				
				// The row map is the same object held in the adapter's list, so this put and the
				// notify show the new state before the shell command runs.
				item.put(KEY_ENABLED, newState);
				mAdapter.notifyDataSetChanged();
				
				new Thread() {
					public void run() {
						
						Looper.prepare();
						
						// Runs on a worker thread so the UI is not blocked while the command
						// executes.
						final Shell.CommandResult result =
							ActionManager.setComponentState(newState, clsPath);
						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if (result.success()) {
									if (newState) {
										Toast.makeText(mContext, mContext.getString(R.string.tst_enabled, name), Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(mContext, mContext.getString(R.string.tst_disabled, name), Toast.LENGTH_LONG).show();
									}
								} else {
									// On failure the captured old state is written back and the
									// row redrawn, so the checkbox again matches the component.
									item.put(KEY_ENABLED, state);
									mAdapter.notifyDataSetChanged();
									Toast.makeText(mContext, mContext.getString(R.string.tst_failed_to_change, name), Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}.start();
			}
		}
		
	};
	
	/**
	 * getCount reads the list passed to setListItems, so setListItems must be called before the
	 * adapter is attached, as load's posted runnable does.
	 */
	private static class ListAdapter extends BaseAdapter {
		
		private static final int TITLE_COLOR = 0xff404040;
		
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> mListItems;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public void setListItems(List<HashMap<String, Object>> listItems) {
			mListItems = listItems;
		}
		
		@Override
		public int getCount() {
			return mListItems.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int position) {
			return mListItems.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are just positions; no stable ids are kept.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;

			// The first use of a row view looks up its children once and stores them in a
			// ViewHolder tag. Recycled views then reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dialog_list_item, null);
				holder = new ViewHolder();
				holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.mLabel = (TextView) convertView.findViewById(R.id.label);
				holder.mSubLabel = (TextView) convertView.findViewById(R.id.sublabel);
				holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				holder.mRadioButton = (RadioButton) convertView.findViewById(R.id.radiobutton);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Guards against a position beyond the list; returning null here is left to the caller.
			if (position >= mListItems.size()) {
				Log.i(TAG, "WTF: position out of range in adapter");
				convertView = null;
			} else {

				final HashMap<String, Object> item = getItem(position);
				
				// The background is set on every bind, because a recycled view may last have shown
				// the other kind of row.
				if (holder.isTitle(item)) {
					convertView.setBackgroundColor(TITLE_COLOR);
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
				holder.setItem(item);
			}
			return convertView;
		}
		
		class ViewHolder {

			private ImageView mIcon;
			private TextView mLabel;
			private TextView mSubLabel;
			private CheckBox mCheckBox;
			private RadioButton mRadioButton;
			
			/**
			 * A row counts as a title only when KEY_TITLE holds a String; component rows never set
			 * that key.
			 */
			public boolean isTitle(HashMap<String, Object> item) {
				final Object obj = item.get(KEY_TITLE);
				return obj != null && obj instanceof String;
			}
			
			public void setItem(HashMap<String, Object> item) {
				
				// Icon, sublabel and radio button are hidden for every row; only the label and,
				// for component rows, the checkbox are shown.
				mIcon.setVisibility(View.GONE);
				mSubLabel.setVisibility(View.GONE);
				mRadioButton.setVisibility(View.GONE);
				
				if (isTitle(item)) {
					mCheckBox.setVisibility(View.GONE);
					final String title = (String) item.get(KEY_TITLE);
					mLabel.setText(title);
				} else {
					final String displayName = (String) item.get(KEY_DISPLAY_NAME);
					
					mCheckBox.setVisibility(View.VISIBLE);
					mLabel.setText(displayName);
					// The checkbox mirrors KEY_ENABLED, which a tap flips and a failed command
					// restores.
					mCheckBox.setChecked((Boolean) item.get(KEY_ENABLED));
				}
			}
		}
	}

	/**
	 * OnStart runs on the caller's thread before the worker starts. OnFinished runs on mHandler's
	 * thread before the rows are attached.
	 */
	public interface OnLoadListener {
		public void OnStart();
		public void OnFinished();
	}

}
