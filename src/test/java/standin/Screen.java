package standin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What a user sees and taps on a screen of the app, for the tests. */
public class Screen {

	private final Activity mActivity;

	public Screen(Activity activity) {
		mActivity = activity;
	}

	public ListView list() {
		return Device.listView(mActivity);
	}

	/** The given text view of each row the list shows. */
	public List<String> rows(int id) {
		List<String> texts = new ArrayList<String>();
		// getChildCount counts only the rows laid out on screen, not every adapter item.
		for (int i = 0; i < list().getChildCount(); i++)
			texts.add(text(list().getChildAt(i), id));
		return texts;
	}

	/** Waits until the list shows these rows, then checks them. */
	public void assertRows(List<String> expected, int id) throws InterruptedException {
		try {
			// waitFor throws AssertionError on timeout. Re-asserting then reports the expected and
			// actual rows instead of "timed out waiting".
			Device.waitFor(() -> Device.loaded(list()) && expected.equals(rows(id)));
		} catch (AssertionError e) {
			assertEquals(expected, rows(id));
		}
	}

	public View row(String title, int id) {
		// A title not shown gives indexOf -1, and getChildAt(-1) returns null.
		return list().getChildAt(rows(id).indexOf(title));
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The shown text view under the root that holds the text, or null. */
	public static TextView findText(View root, String text) {
		// Text views that are not shown are skipped, even when they hold the same text.
		return (TextView) Device.find(root, view -> view instanceof TextView && view.isShown()
				&& text.equals(((TextView) view).getText().toString()));
	}

	/** The options menu that the window's action bar shows. */
	public MenuItem menu(int id) {
		// This reaches non-public window members (getPanelState and the field menu) by name, so it
		// depends on the framework's window class.
		Object panel = ReflectionHelpers.callInstanceMethod(mActivity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
				ClassParameter.from(boolean.class, false));
		return ((Menu) ReflectionHelpers.getField(panel, "menu")).findItem(id);
	}

	/** Taps the options menu item. */
	public void select(int id) {
		mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(id));
	}

}
