/*
 * Runs the launcher activity and checks the main list. It covers the per-app receiver counts, the
 * running mark, the saved last query, search, the system-app switch kept in preferences, and loads
 * that are still running. It also covers expanding receivers, refreshing from the package manager,
 * and the help dialog. Each test starts from Device.setUp and a fresh activity that has finished
 * its first load.
 */
package com.valdaza.apps.autostart.manager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valdaza.apps.autostart.manager.data.AppList;
import com.valdaza.autostart.manager.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Device;
import standin.Screen;

/** The main screen's jobs, from the launcher activity on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartManagerActivityTest {

	private static final String BOOT = "android.intent.action.BOOT_COMPLETED";
	private static final List<String> USER_APPS = List.of("Notes", "Weather Now");
	/**
	 * With system apps shown, Clock Service joins the two user apps.
	 */
	private static final List<String> ALL_APPS = List.of("Clock Service", "Notes", "Weather Now");

	private ActivityController<AutoStartManagerActivity> mController;
	private Screen mScreen;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		start();
	}

	private void start() throws Exception {
		mController = Robolectric.buildActivity(AutoStartManagerActivity.class).setup();
		mScreen = new Screen(mController.get());
		Device.waitFor(() -> Device.loaded(mScreen.list()));
	}

	/**
	 * Destroys and rebuilds the activity, so anything asserted afterwards must come from saved
	 * preferences.
	 */
	private void restart() throws Exception {
		mController.pause().stop().destroy();
		start();
	}

	/**
	 * Rows are Notes, then Weather Now. Weather Now's summary mentions a disabled receiver and is
	 * drawn in the yellow colour. The latest dialog must be closed once loading ends.
	 */
	@Test
	public void startListsAppsWithReceiversAndTheirCounts() throws Exception {
		mScreen.assertRows(USER_APPS, R.id.title);
		mScreen.assertRows(List.of("2 enabled receivers found", "1 disabled receiver, 2 enabled receivers found"),
				R.id.summary);
		TextView summary = (TextView) mScreen.row("Weather Now", R.id.title).findViewById(R.id.summary);
		assertEquals(mController.get().getColor(R.color.asm_yellow), summary.getCurrentTextColor());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void runningAppIsMarked() throws Exception {
		assertEquals(View.VISIBLE, mScreen.row("Notes", R.id.title).findViewById(R.id.running).getVisibility());
		assertEquals(View.GONE, mScreen.row("Weather Now", R.id.title).findViewById(R.id.running).getVisibility());
	}

	/**
	 * Only Weather Now has a receiver for BOOT_COMPLETED, and that action is stored under
	 * PREF_LAST_QUERY and reloaded after a restart. An action nobody handles hides the list and
	 * shows "No receivers found".
	 */
	@Test
	public void receiversForOneActionAreSavedAndLoadedAtNextStart() throws Exception {
		AppList.getAppList().loadReceivers(BOOT);
		mScreen.assertRows(List.of("Weather Now"), R.id.title);
		mScreen.assertRows(List.of("1 enabled receiver found"), R.id.summary);
		restart();
		mScreen.assertRows(List.of("Weather Now"), R.id.title);
		assertEquals(BOOT, PreferenceManager.getDefaultSharedPreferences(mController.get())
				.getString(AppList.PREF_LAST_QUERY, null));

		AppList.getAppList().loadReceivers("com.example.NOBODY");
		Device.waitFor(() -> mScreen.list().getVisibility() == View.GONE);
		assertNotNull(Screen.findText(mController.get().getWindow().getDecorView(), "No receivers found"));
	}

	/**
	 * Menu item 3 is the search field; "WEA" matches Weather Now regardless of case. Collapsing
	 * the field brings back both user apps.
	 */
	@Test
	public void searchFiltersByNameAndCollapseBringsTheListBack() throws Exception {
		MenuItem search = mScreen.menu(3);
		search.expandActionView();
		((EditText) search.getActionView()).setText("WEA");
		mScreen.assertRows(List.of("Weather Now"), R.id.title);
		search.collapseActionView();
		mScreen.assertRows(USER_APPS, R.id.title);
	}

	/**
	 * Menu item 7 flips its title between show and hide. The choice survives a restart and ends as
	 * false in PREF_SHOW_SYSTEM_APPS.
	 */
	@Test
	public void systemAppsShowAndHideAndTheChoiceIsKept() throws Exception {
		assertEquals("Show system apps", mScreen.menu(7).getTitle());
		mScreen.select(7);
		mScreen.assertRows(ALL_APPS, R.id.title);
		assertEquals("Hide system apps", mScreen.menu(7).getTitle());
		restart();
		mScreen.assertRows(ALL_APPS, R.id.title);
		mScreen.select(7);
		mScreen.assertRows(USER_APPS, R.id.title);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mController.get())
				.getBoolean(AppList.PREF_SHOW_SYSTEM_APPS, true));
	}

	/**
	 * The expand and system-app switches are flipped after create, before the first load is shown.
	 * The final assertion expects both user apps rather than only Weather Now, which the search
	 * text alone would match.
	 */
	@Test
	public void menuAndSearchLeaveTheListToALoadThatIsRunning() throws Exception {
		mController.pause().stop().destroy();
		mController = Robolectric.buildActivity(AutoStartManagerActivity.class).create();
		AppList.getAppList().toggleExpandView();
		AppList.getAppList().toggleSystemApps();
		mController.start().postCreate(null).resume().visible();
		mScreen = new Screen(mController.get());
		mScreen.assertRows(ALL_APPS, R.id.title);

		mScreen.select(4);
		mScreen.select(7);
		((EditText) mScreen.menu(3).getActionView()).setText("WEA");
		mScreen.assertRows(USER_APPS, R.id.title);
	}

	/**
	 * Weather Now has three receivers; the third is WidgetReceiver, whose manifest default is
	 * disabled, so its box is unchecked. Menu item 8 then expands every row and collapses them
	 * again.
	 */
	@Test
	public void expandAllAndOneAppShowTheirReceivers() throws Exception {
		mScreen.row("Weather Now", R.id.title).findViewById(R.id.app_layout).performClick();
		Device.waitFor(() -> ((ViewGroup) mScreen.row("Weather Now", R.id.title).findViewById(R.id.receivers))
				.getChildCount() == 3);
		View widget = ((ViewGroup) mScreen.row("Weather Now", R.id.title).findViewById(R.id.receivers)).getChildAt(2);
		assertEquals("(Weather Now).WidgetReceiver", Screen.text(widget, R.id.title));
		assertEquals("1 intents, default state: disabled", Screen.text(widget, R.id.summary));
		assertFalse(((CheckBox) widget.findViewById(R.id.checkbox)).isChecked());

		assertEquals("Expand all", mScreen.menu(8).getTitle());
		mScreen.select(8);
		Device.waitFor(() -> mScreen.row("Notes", R.id.title).findViewById(R.id.receivers).isShown());
		assertEquals("Collapse all", mScreen.menu(8).getTitle());
		mScreen.select(8);
		Device.waitFor(() -> !mScreen.row("Weather Now", R.id.title).findViewById(R.id.receivers).isShown());
	}

	/**
	 * Disabling BootReceiver moves Weather Now from 1 disabled and 2 enabled to 2 disabled and 1
	 * enabled once menu item 4 reloads.
	 */
	@Test
	public void refreshReadsThePackageManagerAgain() throws Exception {
		mController.get().getPackageManager().setComponentEnabledSetting(
				new ComponentName("com.example.weather", "com.example.weather.BootReceiver"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		mScreen.select(4);
		mScreen.assertRows(List.of("2 enabled receivers found", "2 disabled receivers, 1 enabled receiver found"),
				R.id.summary);
	}

	/**
	 * Menu item 5 loads help HTML into a web view. Its positive button closes the dialog.
	 */
	@Test
	public void helpShowsTheHtmlWithACloseButton() throws Exception {
		mScreen.select(5);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		WebView web = Device.find(dialog.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("What is a broadcast receiver?"));
		assertEquals("Help", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> !dialog.isShowing());
	}

}
