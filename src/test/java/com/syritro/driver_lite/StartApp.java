/*
 * Opens Main as a manual run rather than a check. It grants the app's permissions, opens the
 * activity for DEVICE, sets a GPS position and lets the app run for start.seconds seconds. It then
 * prints the visible view tree of the screen, and of each dialog still showing, to standard
 * output. Finally it saves the screen as target/screen.png, and native graphics mode is what makes
 * draw() produce real pixels.
 */
package com.syritro.driver_lite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: opens Main under Robolectric as the phone's user does (permissions
 * granted, GPS on at a position), with the stub servers, for start.seconds seconds; then prints
 * what the screen shows and writes target/screen.png.
 *
 *   mvn -B test -Dtest=StartApp [-Dstart.seconds=15]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends DriverApp {

	@Test
	public void start() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE, Manifest.permission.WAKE_LOCK, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_TASKS);
		open(DEVICE);
		position(45.8150, 15.9760);
		// Integer.getInteger reads a system property, so -Dstart.seconds on the command line sets
		// the run length, with 15 when it is absent. For example, 20 gives an end 20000 ms after
		// now.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 15);
		waitFor(() -> System.currentTimeMillis() > end);

		View screen = main.getWindow().getDecorView();
		System.out.println("--- screen ---");
		print(screen, "");
		// getShownDialogs also keeps dialogs that were shown and since dismissed, hence the
		// isShowing filter.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) {
				System.out.println("--- dialog ---");
				print(dialog.getWindow().getDecorView(), "");
			}
		// The bitmap takes the decor view's current size. PNG is lossless, so the quality value of
		// 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("--- screenshot: target/screen.png ---");
	}

	/**
	 * Walks visible views depth first, and a hidden view is skipped with its whole subtree. A text
	 * view prints its text, or its hint when the text is empty. Other views print only if they
	 * have an id, and children are indented two more spaces only under a parent with an id.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only assigned ids are positive; NO_ID is -1, and asking for its entry name would throw.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView)
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": "
					+ (((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint()));
		else if (!id.isEmpty())
			System.out.println(indent + view.getClass().getSimpleName() + " " + id);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
	}
}
