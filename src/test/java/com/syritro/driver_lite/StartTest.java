/*
 * Covers the first start of devices that the provisioning server has not activated. Each test
 * opens Main for a device id and follows where it lands: the join form for an unknown id, the
 * activation screen for a registered one, or the no-internet dialog when no server runs. The
 * shared state is servers.provisioning.registered. The join form writes to it under the device id,
 * and a test can prefill it to start on the activation screen.
 */
package com.syritro.driver_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.widget.Spinner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;

/** The start: the welcome splash, then provisioning, with the licence refused. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends DriverApp {

	@Test
	public void newDeviceGetsTheJoinFormWithCountryAndEmailFilled() {
		// The Google account is added to the shadow AccountManager before open, so the join form
		// can prefill the email from it.
		Shadows.shadowOf(AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication()))
				.addAccount(new Account("ana@example.com", "com.google"));
		open("111");
		// The welcome screen is asserted straight after open, before any wait, because it gives
		// way to the join form.
		assertTrue(shows(main.layoutController.layout_welcome));
		waitFor(() -> shows(main.layoutController.layout_join_form));
		assertEquals("ana@example.com", main.joinForm.email.getText().toString());
		Spinner country = main.joinForm.spinnerCountry;
		assertTrue(country.getCount() > 10);
		// The country spinner is expected to preselect the display name of the default locale's
		// country.
		assertEquals(Locale.getDefault().getDisplayCountry(), country.getSelectedItem());
		click(main.findViewById(R.id.franschise_url));
		assertEquals(main.getString(R.string.hr_franschise_url), Shadows.shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void joinFormSentShowsActivationAndTheDeviceIsKnownAtTheNextStart() {
		open("222");
		waitFor(() -> shows(main.layoutController.layout_join_form));
		main.joinForm.firstName.setText("Željko");
		main.joinForm.lastName.setText("Horvat");
		main.joinForm.email.setText("ana+cab@example.com");
		main.joinForm.phoneNumber.setText("+385911111111");
		click(main.findViewById(R.id.joinform_btn_submit));
		// The city is still empty, so the submit is refused locally at once. Once the city is
		// filled, the submit goes to the server and is awaited.
		assertEquals(main.getString(R.string.hr_joinForm_allDataMustBeEntered), toast());
		main.joinForm.city.setText("Šibenik");
		click(main.findViewById(R.id.joinform_btn_submit));
		waitForToast(R.string.hr_joinFormSubmitOK);
		assertTrue(shows(main.layoutController.layout_activate_app));
		Map<String, String> form = new HashMap<String, String>();
		// The stored registration is a form-encoded body. It is split on & and then on =, and each
		// value is URL-decoded, which brings back the accented letters and the + in the email.
		for (String field : servers.provisioning.registered.get("222").split("&"))
			form.put(field.split("=")[0], URLDecoder.decode(field.split("=")[1], StandardCharsets.UTF_8));
		assertEquals("Željko", form.get("first_name"));
		assertEquals("ana+cab@example.com", form.get("email"));
		assertEquals("Šibenik", form.get("city"));

		// Destroying the activity and opening the same id again shows that the registration is
		// kept on the server, so the app goes straight to the activation screen.
		controller.pause().stop().destroy();
		open("222");
		waitFor(() -> shows(main.layoutController.layout_activate_app));
	}

	@Test
	public void activationIsRefused() {
		// Prefilling the registry makes 444 a registered but unactivated device. Submitting an
		// empty key is refused locally, and the key 123456 is then refused by the server.
		servers.provisioning.registered.put("444", "first_name=Ivo");
		open("444");
		waitFor(() -> shows(main.layoutController.layout_activate_app));
		click(main.findViewById(R.id.activateapp_btn_activateApp));
		assertEquals(main.getString(R.string.hr_joinForm_no_PIN_entered), toast());
		main.joinForm.etAppActiovation_activation_key.setText("123456");
		click(main.findViewById(R.id.activateapp_btn_activateApp));
		waitForToast(R.string.hr_activation_failed);
		assertTrue(shows(main.layoutController.layout_activate_app));
	}

	@Test
	public void noServerGivesTheNoInternetDialogWhoseOkEndsTheApp() {
		// With the servers stopped before open, the app finds no server at start and shows the
		// no-internet dialog, whose OK ends the process.
		servers.stop();
		servers = null;
		open("333");
		Dialog noInternet = waitForDialog(R.id.nav_new_ims_message);
		assertEquals(main.getString(R.string.hr_no_internet_connection_app_restart), text(noInternet, R.id.nav_new_ims_message));
		click(noInternet.findViewById(R.id.nav_new_ims_btn_ok));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
