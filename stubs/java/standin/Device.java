package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageParser;

/**
 * Stand-in for a phone: installs the sample apps of stubs/apps (which the build turns into apks
 * under target/stubs) into Robolectric's package manager, marks the clock app as a system app
 * and shows the notes app as a running process.
 */
public class Device {

	public static final String SYSTEM_APP = "com.example.clock";
	public static final String RUNNING_APP = "com.example.notes";

	public static void setUp() {
		for (File apk : new File("target/stubs").listFiles()) {
			install(apk, null);
		}
		ActivityManager.RunningAppProcessInfo process =
				new ActivityManager.RunningAppProcessInfo(RUNNING_APP, 4242, new String[] { RUNNING_APP });
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	/** Installs an apk built from a manifest, under its own package name or, when given, another. */
	public static PackageParser.Package install(File apk, String packageName) {
		PackageParser.Package pkg = ShadowPackageParser.callParsePackage(apk.toPath());
		if (packageName != null)
			pkg.setPackageName(packageName);
		pkg.applicationInfo.sourceDir = apk.getAbsolutePath();
		pkg.applicationInfo.publicSourceDir = apk.getAbsolutePath();
		if (SYSTEM_APP.equals(pkg.packageName))
			pkg.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		PackageManager pm = context().getPackageManager();
		shadowOf(pm).addPackageInternal(pkg);
		shadowOf(pm).setApplicationIcon(pkg.packageName, pkg.applicationInfo.loadIcon(pm));
		return pkg;
	}

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The first list view on the activity's screen. */
	public static ListView listView(Activity activity) {
		return find(activity.getWindow().getDecorView(), ListView.class);
	}

	/** The first view of the type under the root, itself included. */
	public static <T extends View> T find(View view, Class<T> type) {
		return type.cast(find(view, type::isInstance));
	}

	/** The first view under the root, itself included, that passes the test. */
	public static View find(View view, Predicate<View> test) {
		if (test.test(view))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** True once the list has its rows and no dialog is left showing over it. */
	public static boolean loaded(ListView list) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount()
				&& (dialog == null || !dialog.isShowing());
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

}
