/*
 * Exercises the jobs that pass through the root shell and the dialogs, starting from the launcher
 * activity. These include restoring every changed receiver, toggling one receiver, the receiver
 * details dialog, each entry of the long-press options dialog, and the quick-action popup. Copies
 * of sample apps are installed under other package names so that their components can be refused.
 * Each test sets package-manager state before calling start, so the first load sees it.
 */
package com.valdaza.apps.autostart.manager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdaza.autostart.manager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.Screen;

/** The jobs that go through the root shell and the dialogs, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class RootShellJobsTest {

	/**
	 * Notes is the running app, so its list starts with "Kill app". Apps that are not running get
	 * the same list without that entry.
	 */
	private static final List<String> OPTIONS = List.of("Kill app", "Advanced freezer", "Restore receivers",
			"Details", "App info", "Uninstall", "Launch app");

	private Activity mActivity;
	private Screen mScreen;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	private void start() throws Exception {
		mActivity = Robolectric.buildActivity(AutoStartManagerActivity.class).setup().get();
		mScreen = new Screen(mActivity);
		Device.waitFor(() -> Device.loaded(mScreen.list()));
	}

	/** Installs a sample app again under another package name, which no sample manifest declares. */
	private static PackageParser.Package installCopy(String app, String packageName) {
		return Device.install(new File("target/stubs/" + app + ".apk"), packageName);
	}

	/**
	 * cls is appended to pkg, so ".BootReceiver" becomes "com.example.weather.BootReceiver".
	 */
	private void setState(String pkg, String cls, int state) {
		Device.context().getPackageManager().setComponentEnabledSetting(
				new ComponentName(pkg, pkg + cls), state, 0);
	}

	/**
	 * Expands the app row first when its receivers are hidden, then returns the receiver view at
	 * that index.
	 */
	private View receiver(String app, int index) throws Exception {
		View row = mScreen.row(app, R.id.title);
		if (!row.findViewById(R.id.receivers).isShown()) {
			row.findViewById(R.id.app_layout).performClick();
			Device.waitFor(() -> mScreen.row(app, R.id.title).findViewById(R.id.receivers).isShown());
		}
		return ((ViewGroup) mScreen.row(app, R.id.title).findViewById(R.id.receivers)).getChildAt(index);
	}

	private static void waitForToast(String text) throws Exception {
		Device.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private AlertDialog longPress(String app) {
		mScreen.row(app, R.id.title).findViewById(R.id.app_layout).performLongClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Waits until every adapter row has a child view, so the label count matches the adapter's
	 * count.
	 */
	private static List<String> labels(View root) throws Exception {
		ListView list = Device.find(root, ListView.class);
		Device.waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			labels.add(Screen.text(list.getChildAt(i), R.id.label));
		return labels;
	}

	private static void tap(View root, String label) throws Exception {
		ListView list = Device.find(root, ListView.class);
		int i = labels(root).indexOf(label);
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/**
	 * Notes loses ReminderReceiver, giving 1 disabled and 1 enabled. Weather Now loses Boot and
	 * Sync, and with Widget already off by default it has 3 disabled. Menu item 6 puts back these
	 * 3, leaving only Widget off.
	 */
	@Test
	public void restoreAllPutsEveryChangedReceiverBack() throws Exception {
		setState("com.example.weather", ".BootReceiver", PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		setState("com.example.weather", ".SyncReceiver", PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		setState("com.example.notes", ".ReminderReceiver", PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		start();
		mScreen.assertRows(List.of("1 disabled receiver, 1 enabled receiver found", "3 disabled receivers found"),
				R.id.summary);
		mScreen.select(6);
		waitForToast("3 receivers restored");
		mScreen.assertRows(List.of("2 enabled receivers found", "1 disabled receiver, 2 enabled receivers found"),
				R.id.summary);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Rows sort as Notes, Weather Copy, Weather Now. After BootReceiver is turned off, only
	 * Weather Now's summary becomes 2 disabled and 1 enabled. The copy's receiver cannot be
	 * changed, so a failure toast shows and its box stays checked.
	 */
	@Test
	public void togglingAReceiverRunsPmAndFollowsItsResult() throws Exception {
		installCopy("weather", "com.example.copy").applicationInfo.nonLocalizedLabel = "Weather Copy";
		start();

		receiver("Weather Now", 0).performClick();
		waitForToast("com.example.weather.BootReceiver disabled");
		assertFalse(((CheckBox) receiver("Weather Now", 0).findViewById(R.id.checkbox)).isChecked());
		mScreen.assertRows(List.of("2 enabled receivers found", "1 disabled receiver, 2 enabled receivers found",
				"2 disabled receivers, 1 enabled receiver found"), R.id.summary);
		receiver("Weather Now", 0).performClick();
		waitForToast("com.example.weather.BootReceiver enabled");
		assertTrue(((CheckBox) receiver("Weather Now", 0).findViewById(R.id.checkbox)).isChecked());

		receiver("Weather Copy", 0).performClick();
		waitForToast("Failed to change the receiver");
		assertTrue(((CheckBox) receiver("Weather Copy", 0).findViewById(R.id.checkbox)).isChecked());
	}

	/**
	 * Tapping the info mark on SyncReceiver opens its details: name, default state and the first
	 * intent filter's action.
	 */
	@Test
	public void infoMarkShowsTheReceiverDetails() throws Exception {
		start();
		receiver("Weather Now", 1).findViewById(R.id.icon_placeholder).performClick();
		View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("(Weather Now).SyncReceiver", Screen.text(details, R.id.receiver_name));
		assertEquals("enabled", Screen.text(details, R.id.default_state));
		ViewGroup filters = (ViewGroup) details.findViewById(R.id.intent_filters);
		assertEquals("android.net.conn.CONNECTIVITY_CHANGE", ((TextView) filters.getChildAt(0)).getText().toString());
	}

	/**
	 * Details hide the intents title for QuietReceiver, which has no intents. Restoring Notes
	 * reports 0 because nothing differs from its defaults. For the system app Clock Service,
	 * "Launch app" starts nothing and the list stays shown.
	 */
	@Test
	public void optionsDialogItemsDoTheirJobs() throws Exception {
		start();
		assertEquals(OPTIONS.subList(1, OPTIONS.size()), labels(longPress("Weather Now").getWindow().getDecorView()));

		AlertDialog options = longPress("Notes");
		assertEquals(OPTIONS, labels(options.getWindow().getDecorView()));
		tap(options.getWindow().getDecorView(), "Details");
		View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(Screen.findText(details, "(Notes).ReminderReceiver"));
		assertNotNull(Screen.findText(details, "com.example.notes.REMINDER"));
		View quiet = (View) Screen.findText(details, "(Notes).QuietReceiver").getParent();
		assertEquals(View.GONE, quiet.findViewById(R.id.intents_title).getVisibility());

		tap(longPress("Notes").getWindow().getDecorView(), "Advanced freezer");
		Intent freezer = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(AdvancedFreezerActivity.class.getName(), freezer.getComponent().getClassName());
		assertEquals("com.example.notes", freezer.getStringExtra("PACKAGE_NAME"));
		tap(longPress("Notes").getWindow().getDecorView(), "App info");
		assertEquals("pkg:com.example.notes", shadowOf(mActivity).getNextStartedActivity().getDataString());
		tap(longPress("Notes").getWindow().getDecorView(), "Uninstall");
		Intent uninstall = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.notes", uninstall.getDataString());
		tap(longPress("Notes").getWindow().getDecorView(), "Launch app");
		assertEquals("com.example.notes.NotesActivity",
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		tap(longPress("Notes").getWindow().getDecorView(), "Restore receivers");
		waitForToast("0 receivers restored");

		mScreen.select(7);
		Device.waitFor(() -> mScreen.rows(R.id.title).contains("Clock Service"));
		tap(longPress("Clock Service").getWindow().getDecorView(), "Launch app");
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		assertTrue(mScreen.list().isShown());
	}

	/**
	 * Installing a copy under that package name adds "Find in market" as item 7. Tapping it opens
	 * the market details URI and closes the popup. Item 0 kills Notes, after which its running
	 * mark hides and its options drop "Kill app".
	 */
	@Test
	public void quickActionOffersTheSameItemsAndKillsTheApp() throws Exception {
		installCopy("calculator", "com.android.vending");
		start();
		mScreen.row("Notes", R.id.title).findViewById(R.id.icon_placeholder).performClick();
		PopupWindow popup = shadowOf(Device.context()).getLatestPopupWindow();
		List<String> items = new ArrayList<String>(OPTIONS);
		items.add("Find in market");
		ViewGroup track = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.size(); i++)
			assertEquals(items.get(i), Screen.text(track.getChildAt(i), R.id.label));

		track.getChildAt(7).performClick();
		assertEquals("market://details?id=com.example.notes",
				shadowOf(mActivity).getNextStartedActivity().getDataString());
		assertFalse(popup.isShowing());

		mScreen.row("Notes", R.id.title).findViewById(R.id.icon_placeholder).performClick();
		((ViewGroup) shadowOf(Device.context()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		Device.waitFor(() -> !mScreen.row("Notes", R.id.title).findViewById(R.id.running).isShown());
		assertNull(Screen.findText(longPress("Notes").getWindow().getDecorView(), "Kill app"));
	}

}
