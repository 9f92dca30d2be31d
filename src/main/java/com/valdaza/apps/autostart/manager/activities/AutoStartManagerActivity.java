/*
 * Hosts the app list. onCreate builds an AppList around this activity and loads the last query.
 * The options menu, item selection and teardown all go to that same AppList, which holds the
 * screen's state for the activity's whole life.
 */
package com.valdaza.apps.autostart.manager.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.autostart.manager.data.AppList;

/**
 * The launcher activity: the list of apps and their receivers, loaded with the last query.
 */
public class AutoStartManagerActivity extends SherlockActivity {

	private AppList mAppList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppList = new AppList(this);
		mAppList.loadLastQuery();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mAppList.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mAppList.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		mAppList.onDestroy();
		super.onDestroy();
	}

}
