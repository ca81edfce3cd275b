/*
 * Drives the pickup button in the details of driver 1003's first accepted service and checks which
 * navigation Intent the app starts. guide opens the details and presses the button by click or
 * long press; it returns null when the app-choice dialog appears, otherwise the Intent just
 * started. choose fills in that dialog, so it only works after a guide call that left the dialog
 * open. The update test downloads a file the stub server serves through ApplicationUpdate, and the
 * last test calls DontPanicAPI's static builders and parsers without touching the app.
 */
package com.syritro.driver_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.syritro.GPSguidance.DontPanicAPI;
import com.syritro.servercomm.ApplicationUpdate;

import java.io.File;
import java.time.Duration;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** Guidance to the pickup or destination, the application update, and DontPanicAPI's calls. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest extends DriverApp {

	/**
	 * Returns null when the choice dialog opened, otherwise consumes and returns the started
	 * Intent; the details dialog is cancelled in both cases.
	 */
	private Intent guide(boolean longPress) {
		pick(main, R.id.nav_lv_accepted_services, 0);
		Dialog details = waitForDialog(R.id.nav_service_details_btn_gps_pickup);
		View button = details.findViewById(R.id.nav_service_details_btn_gps_pickup);
		if (longPress) {
			// A finger held past the long press timeout, then lifted.
			long down = SystemClock.uptimeMillis();
			// ACTION_DOWN with equal down and event times at point (1,1), the start of a press
			// held by hand.
			button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			// Advancing the looper clock by one second passes the long-press timeout, so the
			// long-press callback fires before the ACTION_UP below.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
			shadowOf(Looper.getMainLooper()).idle();
		} else
			click(button);
		Dialog choice = showing(R.id.nav_select_gps_submit);
		// Cancelling the details leaves at most the choice dialog on screen, so choose and the
		// next guide find only what this press opened.
		details.cancel();
		if (choice != null) {
			assertNull("the choice alone opens", shadowOf(main).peekNextStartedActivity());
			return null;
		}
		// getNextStartedActivity removes the Intent from the queue, so a later peek in the next
		// guide sees only activities started after this one.
		return shadowOf(main).getNextStartedActivity();
	}

	private Intent choose(int app, boolean remember) {
		Dialog choice = waitForDialog(R.id.nav_select_gps_submit);
		((RadioButton) choice.findViewById(app)).setChecked(true);
		((CheckBox) choice.findViewById(R.id.nav_select_gps_remember)).setChecked(remember);
		click(choice.findViewById(R.id.nav_select_gps_submit));
		// The Intent comes from the submit click itself, which closes the dialog and starts the
		// chosen app.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void theChoiceDialogRemembersTheAppAndEachStartsItsIntent() {
		behindLicence();
		logIn("1003", "taxi3");
		// With nothing stored, the dialog opens and Google Maps is the preselected option.
		assertNull("no stored choice: the dialog asks", guide(false));
		assertTrue(((RadioButton) showing(R.id.nav_select_gps_submit).findViewById(R.id.nav_select_gps_googlemaps)).isChecked());
		Intent maps = choose(R.id.nav_select_gps_mapsme, true);
		assertEquals("com.mapswithme.maps.api.SHOW_POINTS", maps.getAction());
		// The ll parameter carries the pickup coordinates as latitude,longitude with three
		// decimals.
		assertEquals("45.827,16.017", maps.getData().getQueryParameter("ll"));

		Intent again = guide(false);
		assertEquals("the stored choice", "com.mapswithme.maps.api.SHOW_POINTS", again.getAction());

		// Even with Maps.me remembered, a long press reopens the dialog, preselecting the stored
		// app.
		assertNull("a long press always asks", guide(true));
		assertTrue(((RadioButton) showing(R.id.nav_select_gps_submit).findViewById(R.id.nav_select_gps_mapsme)).isChecked());
		Intent mireo = choose(R.id.nav_select_gps_dontpanic, false);
		assertEquals(DontPanicAPI.API_INTENT_ACTION, mireo.getAction());
		// DontPanic's navigate URI puts latitude first, six decimals, joined by '+'.
		assertEquals("dp://navigate?p=45.827000+16.017000", mireo.getDataString());
		assertEquals(1, main.gps.getGpsGuidanceMap());

		guide(true);
		Intent google = choose(R.id.nav_select_gps_googlemaps, false);
		assertEquals("com.google.android.apps.maps", google.getComponent().getPackageName());
		// Google's form uses four decimals and a fixed saddr of 0,0 as the start.
		assertEquals("http://maps.google.com/maps?saddr=0,0&daddr=45.8270,16.0170", google.getDataString());
	}

	@Test
	public void withoutCoordinatesTheAddressIsUsedAndAfterTheStartTheDestination() {
		behindLicence();
		logIn("1003", "taxi3");
		// Storing the map directly bypasses the dialog, so guide returns the started Intent at
		// once.
		main.gps.saveGpsGuidanceMap(GPS.GPS_MIREO);
		assertEquals("dp://search?ct=Zagreb&s=Ilica&hn=200", guideToDestination().getDataString());
		main.gps.saveGpsGuidanceMap(GPS.GPS_GOOGLE);
		assertEquals("http://maps.google.com/maps?saddr=0,0&daddr=Ilica%20200,Zagreb", guideToDestination().getDataString());
	}

	private Intent guideToDestination() {
		// Status 3 is the started state, after which the button guides to the destination; the
		// service has no coordinates there, so the address Ilica 200, Zagreb goes into both URIs.
		main.LIST_active_services.get(0).service_status = 3;
		return guide(false);
	}

	@Test
	public void theUpdateIsDownloadedWithItsProgressAndHandedToTheInstaller() {
		behindLicence();
		// The served logo file is downloaded as the update package.
		new ApplicationUpdate(main).updateApplication("http://127.0.0.1:" + StubServers.DISPATCH_PORT + "/www/logo.png");
		// showDialog runs on this thread before the download thread is started, so the dialog is
		// already up.
		assertTrue(main.updateDialog.isShowing());
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file's length equals the served file's, so every chunk was written.
		assertEquals(new File("stubs/www/logo.png").length(), new File(install.getData().getPath()).length());
		// Progress reaches 100 only because the stub sends a Content-Length; without it the
		// percentage is never posted.
		assertEquals(100, main.updateDialog.getProgress());
		assertTrue(!main.updateDialog.isShowing());
	}

	@Test
	public void dontPanicApiBuildsAndReadsItsMessages() {
		// Arguments after the action: city, postal code, street, POI, house number, longitude,
		// latitude.
		String uri = DontPanicAPI.formatURI(DontPanicAPI.search, "Zagreb", "10000", "Ilica", "Museum", "10", 15.97, 45.81);
		// The URI orders fields ct, pl, s, hn, pn, p independently of the argument order and
		// writes latitude before longitude.
		assertEquals("dp://search?ct=Zagreb&pl=10000&s=Ilica&hn=10&pn=Museum&p=45.810000+15.970000", uri);
		Intent request = DontPanicAPI.createRequest(7, DontPanicAPI.navigate, "", "", "", "", "", 0, 45.81);
		assertEquals(DontPanicAPI.API_INTENT_ACTION, request.getAction());
		// With empty fields and a longitude of 0 the URI has no query at all, although a latitude
		// was given.
		assertEquals("dp://navigate", request.getDataString());
		// The request id travels as the int extra "id".
		assertEquals(7, request.getIntExtra("id", -1));

		Hashtable<String, String> address = DontPanicAPI.parseGeoAddress(uri);
		assertEquals("Zagreb", address.get("city"));
		assertEquals("10000", address.get("postal_code"));
		assertEquals("Ilica", address.get("street"));
		assertEquals("10", address.get("house_number"));
		assertEquals("Museum", address.get("poi"));
		assertEquals("45.810000 15.970000", address.get("coordinate"));
		// A string with no parsable query yields an empty table, not null.
		assertTrue(DontPanicAPI.parseGeoAddress("::").isEmpty());

		DontPanicAPI.Message sent = new DontPanicAPI.Message(3, DontPanicAPI.destination_changed, "dp://show?s=Vlaska");
		// createResponse and parseResponse round-trip the id, action and data unchanged.
		DontPanicAPI.Message read = DontPanicAPI.parseResponse(DontPanicAPI.createResponse(sent));
		assertEquals(3, read.requestId);
		assertEquals(DontPanicAPI.destination_changed, read.action);
		assertEquals("dp://show?s=Vlaska", read.data);
		// An Intent not made by createResponse parses to null.
		assertNull(DontPanicAPI.parseResponse(new Intent(Intent.ACTION_VIEW)));
	}
}
