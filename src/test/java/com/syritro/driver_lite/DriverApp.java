package com.syritro.driver_lite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/**
 * Base of the tests that run Main as the phone's user does, against the stub servers: a device the
 * dispatch server knows, sounds that play, GPS on.
 */
public abstract class DriverApp {
	public static final String DEVICE = "356938035643809";
	protected StubServers servers;
	protected ActivityController<Main> controller;
	protected Main main;

	@Before
	public void startServers() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		servers = new StubServers();
	}

	@After
	public void closeApp() {
		if (controller != null)
			controller.pause().stop().destroy();
		if (servers != null)
			servers.stop();
	}

	/** Opens the app on a phone whose device id is imei. */
	protected Main open(String imei) {
		controller = Robolectric.buildActivity(Main.class);
		shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		main = controller.setup().get();
		return main;
	}

	/**
	 * Starts the app on the known device and, once the licence was refused, does what a licensed
	 * provisioning answer would: the dispatch server's address and settings, then the navigator.
	 */
	protected Main behindLicence() {
		open(DEVICE);
		waitFor(() -> shows(main.layoutController.layout_join_form));
		main.server.serverIP = "127.0.0.1";
		main.server.serverPort = String.valueOf(StubServers.DISPATCH_PORT);
		main.server.currency = "EUR";
		main.server.refresh_time = 200;
		main.server.lic_refresh_time = 200;
		main.server.logo_url = "http://127.0.0.1:" + StubServers.DISPATCH_PORT + "/www/logo.png";
		main.layoutController.viewNavigator();
		main.navigatorSession.navigatorChangeLoginState(false, false, "");
		return main;
	}

	/** Types the PIN and password and presses the login button. */
	protected void logIn(String pin, String password) {
		main.navigatorSession.etUsername.setText(pin);
		main.navigatorSession.etPasword.setText(password);
		click(main.navTabController.buttonLogin);
		waitFor(() -> main.navigatorSession.loged_in);
	}

	/** The phone's GPS reports this position. */
	protected void position(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread's work until the condition holds, while the worker threads go on. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static boolean shows(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	protected static String toast() {
		return ShadowToast.getLatestToast() == null ? ""
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	protected void waitForToast(int text) {
		waitFor(() -> toast().equals(main.getString(text)));
	}

	/** The newest dialog on screen that holds a view with this id, or null. */
	protected static Dialog showing(int id) {
		Dialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(id) != null)
				found = dialog;
		return found;
	}

	protected Dialog waitForDialog(int id) {
		waitFor(() -> showing(id) != null);
		return showing(id);
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Waits for a list dialog (zones, reasons) with this title and rows in its list. */
	protected Dialog waitForList(int title) {
		waitFor(() -> {
			Dialog list = showing(R.id.nav_lv_zones);
			return list != null && text(list, R.id.nav_lv_zones_title).equals(main.getString(title))
					&& ((ListView) list.findViewById(R.id.nav_lv_zones)).getCount() > 0;
		});
		return showing(R.id.nav_lv_zones);
	}

	/** Taps the row at position of the list with this id. */
	protected void pick(Object screen, int list, int position) {
		ListView view = (ListView) (screen instanceof Dialog ? ((Dialog) screen).findViewById(list) : main.findViewById(list));
		view.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses OK on the confirm dialog once it shows. */
	protected void confirm() {
		click(waitForDialog(R.id.nav_btn_confirm_yes).findViewById(R.id.nav_btn_confirm_yes));
	}

	protected void click(View view) {
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
