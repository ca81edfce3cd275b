/*
 * Drives the app's logged-in shift under Robolectric, and every test first gets past the licence
 * with behindLicence(). The tests also play the dispatcher's side by changing servers.dispatch
 * directly. Results are checked through widgets, toasts, dialogs, sounds and the shadowed process.
 * The pattern is to change state or click, then wait with waitFor, waitForToast or waitForDialog,
 * because login, activation, polling and offers answer after the click rather than on it. Only the
 * empty-field checks are read straight away with toast().
 */
package com.syritro.driver_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

/** The shift behind the licence: log in and out, active state, polling, panic, logo, back. */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest extends DriverApp {

	/** The dispatcher's side: driver 1003's two services are done. */
	private void finishServicesOf1003() {
		// Setting both of driver 1003's services to status 9 is what lets the later logout and
		// deactivation go through, where the server refused them while the services were assigned.
		servers.dispatch.services.get("5003").status = 9;
		servers.dispatch.services.get("5004").status = 9;
	}

	@Test
	public void logInChecksTheFieldsThenShowsTheHomeControls() {
		behindLicence();
		// Pressing Login with both fields empty is refused locally, in order: the username is
		// checked first, then the password, each with its own toast.
		click(main.navTabController.buttonLogin);
		assertEquals(main.getString(R.string.hr_no_username_entered), toast());
		main.navigatorSession.etUsername.setText("1001");
		click(main.navTabController.buttonLogin);
		assertEquals(main.getString(R.string.hr_no_password_entered), toast());
		main.navigatorSession.etPasword.setText("wrong");
		click(main.navTabController.buttonLogin);
		// A wrong password has to go to the server, so its toast is awaited, and the session stays
		// logged out with the queue button disabled.
		waitForToast(R.string.hr_invalid_pin_password);
		assertFalse(main.navigatorSession.loged_in);
		assertFalse(main.navTabController.buttonDispatchQueue.isEnabled());

		// The new password is set on the server side and holds a '#' and a space, so a successful
		// login shows such characters reach the server unchanged.
		servers.dispatch.drivers.get("1001").password = "Zg#2024 x";
		main.navigatorSession.etPasword.setText("Zg#2024 x");
		// This login comes from the keyboard's Done action instead of the button, so both routes
		// into login are covered.
		main.navigatorSession.etPasword.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> main.navigatorSession.loged_in);
		assertEquals("Ana", main.navigatorSession.driver);
		assertTrue(shows(main.layoutController.layout_navHomeControls));
		assertFalse(shows(main.layoutController.layout_loginFields));
		assertTrue(main.navTabController.buttonDispatchQueue.isEnabled());
		assertEquals(main.getString(R.string.hr_logout), main.navTabController.buttonLogin.getText().toString());
		assertEquals(main.getString(R.string.hr_activate), main.navTabController.buttonActive.getText().toString());
		// Driver 1001 has no service, so login ends on this toast, and the messages list is
		// expected to hold three rows.
		assertEquals(main.getString(R.string.hr_no_assigned_services), toast());
		assertEquals(3, ((android.widget.ListView) main.findViewById(R.id.nav_lv_ims)).getAdapter().getCount());
	}

	@Test
	public void logOutAfterConfirmingUnlessServicesAreAssigned() {
		behindLicence();
		// Driver 1003 already has services assigned, which is why the accepted-services layout
		// shows straight after login.
		logIn("1003", "taxi3");
		assertTrue(shows(main.layoutController.layout_navigator_acceptedServices));
		click(main.navTabController.buttonLogin);
		// Logout asks for confirmation first. After confirming, the server refuses while services
		// are assigned and the session stays logged in.
		confirm();
		waitForToast(R.string.hr_logout_activeservices);
		assertTrue(main.navigatorSession.loged_in);

		finishServicesOf1003();
		click(main.navTabController.buttonLogin);
		confirm();
		waitFor(() -> !main.navigatorSession.loged_in);
		assertTrue(shows(main.layoutController.layout_loginFields));
		assertEquals(main.getString(R.string.hr_login), main.navTabController.buttonLogin.getText().toString());
	}

	@Test
	public void activateAndDeactivateFollowTheServer() {
		behindLicence();
		logIn("1003", "taxi3");
		click(main.navTabController.buttonActive);
		waitForToast(R.string.hr_session_activation_ok);
		assertEquals(main.getString(R.string.hr_deactivate), main.navTabController.buttonActive.getText().toString());
		// The top compound drawable (index 1) is the state icon, and the shadow reports which
		// drawable resource it was made from.
		Drawable icon = main.navTabController.buttonActive.getCompoundDrawables()[1];
		assertEquals(R.drawable.active, shadowOf(icon).getCreatedFromResId());

		click(main.navTabController.buttonActive);
		// Unlike activation, deactivation asks for confirmation, and like logout it is refused
		// while 1003 still has assigned services.
		confirm();
		waitForToast(R.string.hr_you_have_assigned_services);
		assertTrue(main.navigatorSession.active);

		finishServicesOf1003();
		click(main.navTabController.buttonActive);
		confirm();
		waitForToast(R.string.hr_session_deactivation_ok);
		assertEquals(main.getString(R.string.hr_activate), main.navTabController.buttonActive.getText().toString());
		icon = main.navTabController.buttonActive.getCompoundDrawables()[1];
		assertEquals(R.drawable.inactive, shadowOf(icon).getCreatedFromResId());
	}

	@Test
	public void pollingShowsZoneQueueOffersAndMessages() throws Exception {
		behindLicence();
		logIn("1001", "taxi1");
		// Placing the car in Old Town lets polling fill the zone label with the queue count in
		// brackets and the queue counter. It also plays the new-queue sound.
		position(45.8150, 15.9760);
		waitFor(() -> main.navTabController.currentZone.getText().toString().equals("Old Town [ 2 ]"));
		assertEquals("2", main.navTabController.currentDispatchQueueCount.getText().toString());
		assertEquals(R.raw.newdispatchqueueservice, shadowOf(main.sounds.mp).getSourceResId());

		click(main.navTabController.buttonActive);
		waitFor(() -> main.navigatorSession.active);
		// Offers reach the driver only once the session is active. A long click on the first
		// arrival-time button accepts, closes the dialog and puts 5001 first in
		// LIST_active_services.
		servers.dispatch.offer("5001", "1001");
		Dialog offer = waitForDialog(R.id.nav_dq_view_eta1);
		assertEquals(main.getString(R.string.hr_dispatch_incoming_service), text(offer, R.id.nav_dq_view_title));
		assertEquals("Ilica", text(offer, R.id.nav_dq_view_from_address));
		assertEquals(R.raw.incomingservice, shadowOf(main.sounds.mp).getSourceResId());
		offer.findViewById(R.id.nav_dq_view_eta1).performLongClick();
		waitForToast(R.string.hr_service_accept_ok);
		assertFalse(offer.isShowing());
		assertEquals("5001", main.LIST_active_services.get(0).service_number);
		assertTrue(shows(main.layoutController.layout_navigator_acceptedServices));

		servers.dispatch.offer("5002", "1001");
		offer = waitForDialog(R.id.nav_dq_decline);
		// Declining by long click clears offeredTo for 5002 on the server, which is why the same
		// service can be offered again below.
		offer.findViewById(R.id.nav_dq_decline).performLongClick();
		Dialog declined = offer;
		waitFor(() -> !declined.isShowing());
		assertEquals(null, servers.dispatch.services.get("5002").offeredTo);

		servers.dispatch.offer("5002", "1001");
		Dialog first = waitForDialog(R.id.nav_dq_decline);
		// The first offer's player is kept so the test can check that it has reached END once the
		// second dialog replaces the first.
		MediaPlayer firstSound = main.sounds.mp;
		// a second offer that reaches the dialog while the first still shows takes its place
		JSONObject second = new JSONObject().put("_22", "5002");
		for (int key = 0; key <= 10; key++)
			second.put("_" + key, "Second " + key);
		main.service.displayDispatchServiceDialog(second);
		Dialog withdrawn = waitForDialog(R.id.nav_dq_decline);
		assertFalse(first.isShowing());
		assertEquals("Second 0", text(withdrawn, R.id.nav_dq_view_from_address));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstSound).getState());
		servers.dispatch.withdraw("5002");
		waitFor(() -> !withdrawn.isShowing());

		// A dispatcher message opens its own dialog and also updates the last-message text on the
		// main screen.
		servers.dispatch.sendMessage("1001", "Come to the station");
		Dialog message = waitForDialog(R.id.nav_new_ims_btn_ok);
		assertEquals("Come to the station", text(message, R.id.nav_new_ims_message));
		assertEquals("Come to the station", ((android.widget.TextView) main.findViewById(R.id.nav_tv_last_ims)).getText().toString());
		click(message.findViewById(R.id.nav_new_ims_btn_ok));

		// A cancel from the dispatcher brings a message that starts with the service number, and
		// 5001 then drops out of the active services.
		servers.dispatch.cancelByDispatcher("5001");
		message = waitForDialog(R.id.nav_new_ims_btn_ok);
		assertTrue(text(message, R.id.nav_new_ims_message).startsWith("Service 5001"));
		waitFor(() -> main.LIST_active_services.isEmpty());
	}

	@Test
	public void gpsTurnedOffShowsItsScreenAndUnknownDeviceTheJoinForm() {
		behindLicence();
		logIn("1001", "taxi1");
		// Switching the GPS provider off makes the app show its GPS-off confirmation, and Yes
		// starts the location settings screen.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Dialog gpsOff = waitForDialog(R.id.nav_btn_confirm_yes);
		assertEquals(main.getString(R.string.gps_off_title), text(gpsOff, R.id.nav_confirm_dialog_title));
		click(gpsOff.findViewById(R.id.nav_btn_confirm_yes));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		// Dropping DEVICE from the server's devices sends the running app back to the join form,
		// as for a device the server does not know.
		servers.dispatch.devices.remove(DEVICE);
		waitFor(() -> shows(main.layoutController.layout_join_form));
	}

	@Test
	public void panicSendsTheAddressAndTheLogoIsDownloadedOnce() {
		behindLicence();
		logIn("1001", "taxi1");
		// A long click on the logo sends a panic. The server receives the car name followed by the
		// address part, which is unknown here.
		main.layoutController.navigatorLogo.performLongClick();
		waitForToast(R.string.hr_panic_ok);
		assertEquals("Car 7: Unknown street , Unknown", servers.dispatch.panics.get(0));

		// The logo arrives in the background, so the test waits for the view to get a drawable
		// before checking that the file at logo_img is non-empty.
		waitFor(() -> main.layoutController.navigatorLogo.getDrawable() != null);
		assertTrue(new File(main.layoutController.logo_img.getAbsolutePath()).length() > 0);
	}

	@Test
	public void backAsksWhenLoggedInAndClosesWhenNot() {
		behindLicence();
		// Before login, Back ends the process without asking. clearKilledProcesses resets the
		// shadow so the second half can show that Back alone no longer kills it.
		main.onBackPressed();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		ShadowProcess.clearKilledProcesses();

		logIn("1001", "taxi1");
		main.onBackPressed();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		Dialog confirm = waitForDialog(R.id.nav_btn_confirm_yes);
		assertEquals(main.getString(R.string.hr_exit_app_title), text(confirm, R.id.nav_confirm_dialog_title));
		click(confirm.findViewById(R.id.nav_btn_confirm_yes));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
