/*
 * Drives the Advanced Freezer screen by package name. It checks that section headers are followed
 * by their components, and that tapping a component toggles it or leaves it unchanged when the
 * change is refused. It also checks that loading twice does not repeat sections, and that an
 * unknown package shows a loading error.
 */
package com.valdaza.apps.autostart.manager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valdaza.apps.autostart.manager.data.AdvancedFreezer;
import com.valdaza.autostart.manager.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.Screen;

/** The Advanced Freezer screen on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedFreezerActivityTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	/**
	 * The wait ends either when the list is filled or when it is hidden, which covers the error
	 * case where no rows come.
	 */
	private Screen start(String packageName) throws Exception {
		Intent intent = new Intent(Device.context(), AdvancedFreezerActivity.class).putExtra("PACKAGE_NAME", packageName);
		Activity activity = Robolectric.buildActivity(AdvancedFreezerActivity.class, intent).setup().get();
		Screen screen = new Screen(activity);
		Device.waitFor(() -> Device.loaded(screen.list()) || !screen.list().isShown());
		return screen;
	}

	private static boolean checked(Screen screen, String label) {
		return ((CheckBox) screen.row(label, R.id.label).findViewById(R.id.checkbox)).isChecked();
	}

	/**
	 * The index among the label rows is used as both the child index and the click position.
	 */
	private static void tap(Screen screen, String label) {
		ListView list = screen.list();
		int i = screen.rows(R.id.label).indexOf(label);
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/**
	 * Labels put the app name in parentheses before the short class name. SyncService starts
	 * checked, and tapping it shows a "disabled" toast and clears its box.
	 */
	@Test
	public void componentsAreListedAndToggledThroughTheRootShell() throws Exception {
		Screen screen = start("com.example.notes");
		screen.assertRows(List.of("Activities", "(Notes).NotesActivity", "(Notes).EditActivity",
				"Receivers", "(Notes).ReminderReceiver", "(Notes).QuietReceiver",
				"Services", "(Notes).SyncService", "(Notes).BackupService"), R.id.label);
		assertTrue(checked(screen, "(Notes).SyncService"));
		assertFalse(checked(screen, "(Notes).BackupService"));

		tap(screen, "(Notes).SyncService");
		Device.waitFor(() -> "(Notes).SyncService disabled".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(checked(screen, "(Notes).SyncService"));
	}

	/**
	 * The copy installed under another package keeps its original class names. Its rows therefore
	 * show full class names, the change fails, and the box stays checked.
	 */
	@Test
	public void aComponentThatPmRefusesKeepsItsState() throws Exception {
		Device.install(new File("target/stubs/notes.apk"), "com.example.copy");
		Screen screen = start("com.example.copy");
		String service = "com.example.notes.SyncService";
		Device.waitFor(() -> screen.rows(R.id.label).contains(service));
		tap(screen, service);
		Device.waitFor(() -> ("Failed to change " + service).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(checked(screen, service));
	}

	/**
	 * Runs the same load twice on a plain activity. Counting OnFinished calls shows when each load
	 * ends, and the rows must still list each section once.
	 */
	@Test
	public void loadingAgainShowsEachSectionOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdvancedFreezer freezer = new AdvancedFreezer(activity);
		AtomicInteger loads = new AtomicInteger();
		freezer.setOnLoadListener(new AdvancedFreezer.OnLoadListener() {
			public void OnStart() {
			}

			public void OnFinished() {
				loads.incrementAndGet();
			}
		});
		freezer.load("com.example.calculator");
		Device.waitFor(() -> loads.get() == 1);
		freezer.load("com.example.calculator");
		Device.waitFor(() -> loads.get() == 2);
		new Screen(activity).assertRows(List.of("Activities", "(Calculator).CalculatorActivity",
				"Services", "(Calculator).CalculatorActivity$Memory"), R.id.label);
	}

	@Test
	public void anUnknownPackageShowsTheLoadingError() throws Exception {
		Screen screen = start("com.example.missing");
		assertNotNull(Screen.findText(screen.list().getRootView(), "Error loading com.example.missing"));
	}

}
