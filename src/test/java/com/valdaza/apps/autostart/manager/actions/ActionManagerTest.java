/*
 * Checks ActionManager and Receiver against the package manager. setComponentState returns the
 * root shell's result. restoreDefaultStates acts only on receivers whose current state differs
 * from their default, and reports each attempt. Receiver.isComponentEnabled prefers an explicit
 * enabled setting over the default flag it is given.
 */
package com.valdaza.apps.autostart.manager.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.valdaza.apps.autostart.manager.types.ApplicationPackage;
import com.valdaza.apps.autostart.manager.types.Receiver;
import com.valdaza.apps.root.shell.Shell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class ActionManagerTest {

	private static final String BOOT = "com.example.weather/com.example.weather.BootReceiver";

	@Before
	public void setUp() {
		Device.setUp();
	}

	private static Receiver receiver(String clsPath, boolean defaultState, boolean enabled) {
		Receiver receiver = new Receiver();
		receiver.setClsPath(clsPath);
		receiver.setDefaultEnabledState(defaultState);
		receiver.setEnabled(enabled);
		return receiver;
	}

	/**
	 * The disable succeeds and stdout ends with the new state; an unknown class fails with "not
	 * found" on stderr. A nested class name containing $ is passed through unchanged.
	 */
	@Test
	public void setComponentStateReportsWhatTheRootShellSaid() {
		Shell.CommandResult disabled = ActionManager.setComponentState(false, BOOT);
		assertTrue(disabled.success());
		assertTrue(disabled.stdout.endsWith("new state: disabled"));
		Shell.CommandResult unknown = ActionManager.setComponentState(true, "com.example.weather/com.example.weather.Nope");
		assertFalse(unknown.success());
		assertTrue(unknown.stderr.contains("not found"));
		String nested = "com.example.calculator/com.example.calculator.CalculatorActivity$Memory";
		assertEquals("Component {" + nested + "} new state: enabled", ActionManager.setComponentState(true, nested).stdout);
	}

	/**
	 * Of three receivers, "unchanged" already matches its default and is skipped, so only two
	 * results arrive. "changed" (default on, now off) is restored and flips to enabled. "refused"
	 * (default off, now on) fails and stays enabled.
	 */
	@Test
	public void restoreTouchesOnlyReceiversThatDifferFromTheirDefault() throws Exception {
		Receiver changed = receiver(BOOT, true, false);
		Receiver unchanged = receiver("com.example.weather/com.example.weather.Nope", true, true);
		Receiver refused = receiver("com.example.weather/com.example.weather.Gone", false, true);
		ApplicationPackage app = new ApplicationPackage();
		app.setReceivers(List.of(changed, unchanged, refused));
		List<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
		new ActionManager(Device.context()).restoreDefaultStates(app, (a, restored) -> results.addAll(restored));
		Device.waitFor(() -> results.size() == 2);
		assertEquals(changed, results.get(0).get("receiver"));
		assertEquals(true, results.get(0).get("success"));
		assertEquals(false, results.get(1).get("success"));
		assertTrue(changed.isEnabled());
		assertTrue(refused.isEnabled());
	}

	/**
	 * With no setting stored, the result equals the default passed in. An explicit enabled or
	 * disabled setting then wins over either default.
	 */
	@Test
	public void componentStateFollowsTheSettingOrElseTheManifest() {
		PackageManager pm = Device.context().getPackageManager();
		String pkg = "com.example.weather";
		String cls = "com.example.weather.SyncReceiver";
		assertTrue(Receiver.isComponentEnabled(pm, pkg, cls, true));
		assertFalse(Receiver.isComponentEnabled(pm, pkg, cls, false));
		pm.setComponentEnabledSetting(new ComponentName(pkg, cls), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		assertTrue(Receiver.isComponentEnabled(pm, pkg, cls, false));
		pm.setComponentEnabledSetting(new ComponentName(pkg, cls), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		assertFalse(Receiver.isComponentEnabled(pm, pkg, cls, true));
	}

}
