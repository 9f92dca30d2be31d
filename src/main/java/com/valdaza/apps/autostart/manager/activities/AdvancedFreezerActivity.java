package com.valdaza.apps.autostart.manager.activities;

import android.app.Activity;
import android.os.Bundle;

import com.valdaza.apps.autostart.manager.data.AdvancedFreezer;

/**
 * Lists the activities, receivers and services of the package named by the PACKAGE_NAME extra.
 */
public class AdvancedFreezerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the PACKAGE_NAME extra, getStringExtra gives null and that null reaches load.
		new AdvancedFreezer(this).load(getIntent().getStringExtra("PACKAGE_NAME"));
	}

}
