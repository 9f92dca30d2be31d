/*
 * Starts the app's main activity on the installed sample apps and waits for its list. It prints
 * each row and saves the screen, with any open dialog drawn over it, as a PNG.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.autostart.manager.activities.AutoStartManagerActivity;
import com.valdaza.autostart.manager.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for a user who taps the app's launcher icon on the stand-in phone: starts the app,
 * waits for its list, prints the rows it shows and saves the screen to target/start.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Device.setUp();
		Activity activity = Robolectric.buildActivity(AutoStartManagerActivity.class).setup().get();
		ListView list = Device.listView(activity);
		Device.waitFor(() -> Device.loaded(list));
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(text(row, R.id.title) + " | " + text(row, R.id.summary)
					+ (row.findViewById(R.id.running).getVisibility() == View.VISIBLE ? " | running" : ""));
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			dialog.getWindow().getDecorView().draw(canvas);
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}

}
