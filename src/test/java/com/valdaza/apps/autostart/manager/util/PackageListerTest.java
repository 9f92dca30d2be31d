/*
 * Tests PackageLister against the sample apps that Device.setUp installs into Robolectric's
 * package manager. The tests cover reading one package's declared receivers, listing every app
 * that has receivers sorted by label, and filtering that list by broadcast action. Each test
 * builds its lister from the application context only after setup has installed the apps.
 */
package com.valdaza.apps.autostart.manager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdaza.apps.autostart.manager.types.ApplicationPackage;
import com.valdaza.apps.autostart.manager.types.Receiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class PackageListerTest {

	private PackageLister mLister;

	@Before
	public void setUp() {
		Device.setUp();
		mLister = new PackageLister(Device.context());
	}

	/**
	 * Flattens each package to "label receiverCount", such as "Notes 2", so one list comparison
	 * checks both the order and how many receivers each app kept.
	 */
	private static List<String> names(List<ApplicationPackage> packages) {
		List<String> names = new ArrayList<String>();
		for (ApplicationPackage app : packages)
			names.add(app.getAppName() + " " + app.getReceivers().size());
		return names;
	}

	@Test
	public void manifestGivesEachReceiverWithItsNameStateAndActions() {
		List<Receiver> receivers = mLister.getReceiversFromAndroidManifest("com.example.weather");
		assertEquals(3, receivers.size());
		Receiver boot = receivers.get(0);
		assertEquals("com.example.weather.BootReceiver", boot.getCls());
		assertEquals("com.example.weather/com.example.weather.BootReceiver", boot.getClsPath());
		assertTrue(boot.getDefaultEnabledState() && boot.isEnabled());
		assertEquals(List.of("android.net.conn.CONNECTIVITY_CHANGE", "android.intent.action.TIME_SET"),
				receivers.get(1).getIntentFilters());
		Receiver widget = receivers.get(2);
		assertEquals("com.example.weather/com.example.weather.WidgetReceiver", widget.getClsPath());
		assertFalse(widget.getDefaultEnabledState() || widget.isEnabled());

		// An installed app that declares no receivers gives an empty list, while a package that is
		// not installed gives null.
		assertTrue(mLister.getReceiversFromAndroidManifest("com.example.calculator").isEmpty());
		assertNull(mLister.getReceiversFromAndroidManifest("com.example.missing"));
	}

	@Test
	public void appsAreSortedByNameIgnoringCaseAndThoseWithoutReceiversLeftOut() {
		// Installs the weather apk a second time under another package name with a lowercase
		// label; "alarm copy" then sorts ahead of "Clock Service", which shows the sort ignores
		// case.
		Device.install(new File("target/stubs/weather.apk"), "com.example.zzz").applicationInfo.nonLocalizedLabel = "alarm copy";
		// The calculator app is absent because it declares no receivers.
		assertEquals(List.of("alarm copy 3", "Clock Service 1", "Notes 2", "Weather Now 3"),
				names(mLister.getAllReceivers()));
	}

	@Test
	public void filteringByActionIgnoresCaseAndKeepsTheFullList() {
		List<ApplicationPackage> all = mLister.getAllReceivers();
		// The action is given in mixed case and still matches receivers declaring the lowercase
		// action.
		List<ApplicationPackage> boot = mLister.filterPackagesForBroadcastReceivers(all, "ANDROID.intent.action.boot_completed");
		assertEquals(List.of("Clock Service 1", "Weather Now 1"), names(boot));
		// Of the weather app's three receivers, only BootReceiver is kept after filtering.
		assertEquals("com.example.weather.BootReceiver", boot.get(1).getReceivers().get(0).getCls());
		// Filtering leaves the input list and its packages with every receiver they had.
		assertEquals(List.of("Clock Service 1", "Notes 2", "Weather Now 3"), names(all));
		// getBroadcastReceivers does the listing and the filtering in one call.
		assertEquals(List.of("Clock Service 1", "Weather Now 1"),
				names(mLister.getBroadcastReceivers("android.intent.action.TIME_SET")));
	}

}
