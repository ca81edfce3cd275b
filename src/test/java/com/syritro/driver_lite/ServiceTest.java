/*
 * Covers the service lifecycle of logged-in drivers against the stub dispatch server: the dispatch
 * queue and taking a service with an ETA, the active and reserved lists, the actions of the
 * service details, cancelling with a reason, and starting a new service. Tests edit the stub's
 * services, drivers and company settings while the app polls it, then wait for the toast or list
 * change that follows. assign only changes server state, so its effect appears at login or at the
 * app's next refresh.
 */
package com.syritro.driver_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.DispatchServer;

/** Dispatch queue, accepted services, service details and new service, logged in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends DriverApp {

	/**
	 * The queue and new service need an active driver, so the test waits until the session reports
	 * active.
	 */
	private void activeDriver(String pin, String password) {
		behindLicence();
		logIn(pin, password);
		click(main.navTabController.buttonActive);
		waitFor(() -> main.navigatorSession.active);
	}

	/**
	 * A driver plus status 1 takes the service out of the dispatch queue and into that driver's
	 * accepted services.
	 */
	private void assign(String number, String pin) {
		DispatchServer.Service service = servers.dispatch.services.get(number);
		service.driver = pin;
		service.status = 1;
	}

	@Test
	public void dispatchQueueListsRefreshesAndTakesAServiceWithAnEta() throws Exception {
		activeDriver("1001", "taxi1");
		ListView queue = main.findViewById(R.id.nav_lv_dispatch_queue);
		click(main.navTabController.buttonDispatchQueue);
		// The stub queue starts with two open services.
		waitFor(() -> queue.getAdapter() != null && queue.getCount() == 2);
		click(main.navTabController.buttonHome);
		// No idle after this tap, so the assertion runs before any queued work.
		main.navTabController.buttonDispatchQueue.performClick();
		assertNotNull("a tap within 5 s keeps the list and asks nothing", queue.getAdapter());
		assertTrue(shows(main.layoutController.layout_navigator_dispatchqueue));

		assign("5002", "1002");
		// The queue refreshes on its own; the service taken by 1002 drops out.
		waitFor(() -> queue.getCount() == 1);
		servers.dispatch.company.put("dispatch_queue_allowed", "0");
		// Both refusal toasts come from the periodic refresh after the company or driver setting
		// changes.
		waitForToast(R.string.hr_dispatch_queue_disabled);
		servers.dispatch.company.put("dispatch_queue_allowed", "1");
		servers.dispatch.drivers.get("1001").active = false;
		waitForToast(R.string.hr_cannot_view_dispatch_queue_inactive);
		servers.dispatch.drivers.get("1001").active = true;

		pick(main, R.id.nav_lv_dispatch_queue, 0);
		// The details offer ETA buttons; eta1 reads 2 and eta6 is hidden.
		Dialog details = waitForDialog(R.id.nav_dq_view_eta1);
		assertEquals(main.getString(R.string.hr_service_details), text(details, R.id.nav_dq_view_title));
		assertEquals("Ilica", text(details, R.id.nav_dq_view_from_address));
		assertEquals("2", text(details, R.id.nav_dq_view_eta1));
		assertFalse(shows(details.findViewById(R.id.nav_dq_view_eta6)));
		// The second ETA button accepts with 5 minutes, the value the server stores below.
		click(details.findViewById(R.id.nav_dq_view_eta2));
		waitForToast(R.string.hr_service_accept_ok);
		assertTrue(shows(main.layoutController.layout_navigator_acceptedServices));
		assertEquals("5001", main.LIST_active_services.get(0).service_number);
		assertEquals("5", servers.dispatch.services.get("5001").d.getString("eta"));
	}

	@Test
	public void aServiceTakenMeanwhileOrOverTheMaximumCountIsRefused() throws Exception {
		activeDriver("1001", "taxi1");
		click(main.navTabController.buttonDispatchQueue);
		ListView queue = main.findViewById(R.id.nav_lv_dispatch_queue);
		waitFor(() -> queue.getAdapter() != null && queue.getCount() == 2);
		pick(main, R.id.nav_lv_dispatch_queue, 0);
		Dialog details = waitForDialog(R.id.nav_dq_view_eta1);
		assign("5001", "1002");
		// 5001 was meanwhile assigned to another driver, so accepting fails with the dispatched
		// toast and the details close.
		click(details.findViewById(R.id.nav_dq_view_eta1));
		waitForToast(R.string.hr_service_dispatched);
		assertFalse(details.isShowing());

		// A maximum count of 0 refuses any acceptance; the queue first refreshes to the one
		// service left.
		servers.dispatch.company.put("max_service_count", 0);
		waitFor(() -> queue.getCount() == 1);
		pick(main, R.id.nav_lv_dispatch_queue, 0);
		click(waitForDialog(R.id.nav_dq_view_eta1).findViewById(R.id.nav_dq_view_eta1));
		waitForToast(R.string.hr_max_service_count_reached);
		// After the refusal the accepted services screen is shown.
		assertTrue(shows(main.layoutController.layout_navigator_acceptedServices));
	}

	@Test
	public void anEmptyDispatchQueueGivesItsToast() {
		// Both stub services are assigned before login, so the queue is empty from the first
		// request.
		assign("5001", "1002");
		assign("5002", "1002");
		activeDriver("1001", "taxi1");
		click(main.navTabController.buttonDispatchQueue);
		waitForToast(R.string.hr_no_dispatch_queue_services);
	}

	@Test
	public void acceptedServicesShowActiveAndReservedWithIconEtaAndPrice() {
		behindLicence();
		logIn("1003", "taxi3");
		assertTrue(shows(main.layoutController.layout_navigator_acceptedServices));
		ListView active = main.findViewById(R.id.nav_lv_accepted_services);
		ListView reserved = main.findViewById(R.id.nav_lv_reserved_services);
		// Driver 1003 starts with one active and one reserved service in the stub.
		assertEquals(1, active.getCount());
		assertEquals(1, reserved.getCount());
		assertTrue(shows(reserved));
		View row = active.getAdapter().getView(0, null, active);
		// The icon is identified by the resource id its drawable was created from.
		assertEquals(R.drawable.source_smartphone, shadowOf(((ImageView) row.findViewById(R.id.activeIcon)).getDrawable()).getCreatedFromResId());
		assertEquals("5", ((TextView) row.findViewById(R.id.activeETA)).getText().toString());
		assertEquals("12.50 EUR", ((TextView) row.findViewById(R.id.as_price)).getText().toString());
		row = reserved.getAdapter().getView(0, null, reserved);
		// Reserved rows hide the price.
		assertFalse(shows(row.findViewById(R.id.as_price)));

		// Status 3 on the server reaches the app at the next refresh and turns the icon green.
		servers.dispatch.services.get("5003").status = 3;
		// two quick taps: each loading dialog closes when its own request ends
		synchronized (servers.dispatch) {
			main.navTabController.buttonAcceptedServices.performClick();
			main.navTabController.buttonAcceptedServices.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> main.LIST_active_services.get(0).service_status == 3
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		row = active.getAdapter().getView(0, null, active);
		assertEquals(R.drawable.source_smartphone_green, shadowOf(((ImageView) row.findViewById(R.id.activeIcon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void serviceDetailsOnAddressCallStartAndChangeDestination() throws Exception {
		behindLicence();
		logIn("1003", "taxi3");
		pick(main, R.id.nav_lv_accepted_services, 0);
		Dialog details = waitForDialog(R.id.nav_service_details_btn_start);
		// From address, passenger and details come from the stub's service 5003.
		assertEquals("Maksimirska", text(details, R.id.nav_service_details_from_address));
		assertEquals("Iva", text(details, R.id.nav_service_details_passenger_name));
		assertEquals("Child seat", text(details, R.id.nav_service_details_details));

		click(details.findViewById(R.id.nav_service_details_btn_on_address_call));
		waitForToast(R.string.hr_passenger_notified);
		// The on-address call sets status 2 both in the app and on the server.
		assertEquals(2, main.LIST_active_services.get(0).service_status);
		assertEquals(2, servers.dispatch.services.get("5003").status);

		// The phone is set on the server after the details opened and is still dialled, so the
		// number is fetched when the button is pressed.
		servers.dispatch.services.get("5003").d.put("phone", "+385 98 765 4321");
		click(details.findViewById(R.id.nav_service_details_call));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("+385 98 765 4321", call.getData().getSchemeSpecificPart());
		// The server also records that the driver called.
		assertEquals("1", servers.dispatch.services.get("5003").d.getString("driver_called"));

		click(details.findViewById(R.id.nav_service_details_btn_start));
		waitForToast(R.string.hr_service_start_ok);
		assertFalse(details.isShowing());
		// Start sets status 3; this service already has a destination, so no zone list opens.
		assertEquals(3, main.LIST_active_services.get(0).service_status);
		assertEquals(null, showing(R.id.nav_lv_zones));

		pick(main, R.id.nav_lv_accepted_services, 0);
		details = waitForDialog(R.id.nav_service_details_btn_start);
		// For a started service the start button becomes change destination, and cancel and call
		// are refused with the started toast.
		assertEquals(main.getString(R.string.hr_btn_service_change_destination), text(details, R.id.nav_service_details_btn_start));
		click(details.findViewById(R.id.nav_service_details_btn_cancel_service));
		assertEquals(main.getString(R.string.hr_service_started), toast());
		click(details.findViewById(R.id.nav_service_details_call));
		assertEquals(main.getString(R.string.hr_service_started), toast());
		click(details.findViewById(R.id.nav_service_details_btn_start));
		// The destination is picked in two lists, macro zone then micro zone; micro row 1 gives
		// Station in Centre.
		pick(waitForList(R.string.hr_macro_zone_set_destination), R.id.nav_lv_zones, 0);
		pick(waitForList(R.string.hr_micro_zone_set_destination), R.id.nav_lv_zones, 1);
		waitFor(() -> "Station".equals(main.LIST_active_services.get(0).to_address));
		assertEquals("Centre", main.LIST_active_services.get(0).to_city);
		assertEquals(null, showing(R.id.nav_lv_zones));
	}

	@Test
	public void startAsksTheDestinationWhenTheServiceHasNoneAndNoPhoneGivesItsToast() {
		// Service 5002 is given to 1001; it has no destination and no phone.
		assign("5002", "1001");
		behindLicence();
		logIn("1001", "taxi1");
		pick(main, R.id.nav_lv_accepted_services, 0);
		Dialog details = waitForDialog(R.id.nav_service_details_btn_start);
		click(details.findViewById(R.id.nav_service_details_call));
		waitForToast(R.string.hr_no_phone_number);
		click(details.findViewById(R.id.nav_service_details_btn_start));
		waitForList(R.string.hr_macro_zone_set_destination);
		// The details close before the zone list opens.
		assertFalse(details.isShowing());
	}

	@Test
	public void reservedServiceShowsOnlyCancelAndCallAndCancelsWithAReason() throws Exception {
		behindLicence();
		logIn("1003", "taxi3");
		pick(main, R.id.nav_lv_reserved_services, 0);
		Dialog details = waitForDialog(R.id.nav_service_details_btn_start);
		// A reserved service hides pickup guidance, on-address call, start and payment.
		for (int hidden : new int[] { R.id.nav_service_details_btn_gps_pickup, R.id.nav_service_details_btn_on_address_call,
				R.id.nav_service_details_btn_start, R.id.nav_service_details_btn_payment })
			assertFalse(shows(details.findViewById(hidden)));
		assertTrue(shows(details.findViewById(R.id.nav_service_details_call)));

		click(details.findViewById(R.id.nav_service_details_btn_cancel_service));
		Dialog confirm = waitForDialog(R.id.nav_btn_confirm_yes);
		assertEquals(main.getString(R.string.hr_cancel_confirm_title), text(confirm, R.id.nav_confirm_dialog_title));
		click(confirm.findViewById(R.id.nav_btn_confirm_yes));
		// The reason comes from the same list dialog used for zones; row 1 is "Passenger
		// cancelled".
		pick(waitForList(R.string.hr_enter_cancelled_reason), R.id.nav_lv_zones, 1);
		waitFor(() -> main.LIST_reserved_services.isEmpty());
		// The server stores the cancellation as status 8 with the chosen reason.
		assertEquals(8, servers.dispatch.services.get("5004").status);
		assertEquals("Passenger cancelled", servers.dispatch.services.get("5004").d.getString("cancel_reason"));
		assertFalse(details.isShowing());
	}

	@Test
	public void newServiceStartsFirstThenAsksTheDestination() {
		activeDriver("1001", "taxi1");
		// With service_start 1 the new service starts at once and the destination is asked
		// afterwards; without it the zones come first, as in the next test.
		main.server.service_start = "1";
		click(main.navTabController.buttonNewService);
		waitForToast(R.string.hr_new_service_start_ok);
		assertEquals(3, main.LIST_active_services.get(0).service_status);
		// A new service with no known street gets "Unknown street" as its pickup.
		assertEquals("Unknown street", main.LIST_active_services.get(0).from_address);
		pick(waitForList(R.string.hr_macro_zone_set_destination), R.id.nav_lv_zones, 0);
		pick(waitForList(R.string.hr_micro_zone_set_destination), R.id.nav_lv_zones, 0);
		waitFor(() -> "Old Town".equals(main.LIST_active_services.get(0).to_address));
	}

	@Test
	public void newServiceWithTheDestinationFirst() {
		activeDriver("1001", "taxi1");
		click(main.navTabController.buttonNewService);
		pick(waitForList(R.string.hr_macro_zone_set_destination), R.id.nav_lv_zones, 1);
		pick(waitForList(R.string.hr_micro_zone_set_destination), R.id.nav_lv_zones, 0);
		waitForToast(R.string.hr_new_service_start_ok);
		assertEquals("Maksimir", main.LIST_active_services.get(0).to_address);
		assertEquals("East", main.LIST_active_services.get(0).to_city);
		// Every zone list is closed once the destination is set.
		assertEquals(null, showing(R.id.nav_lv_zones));
	}

	@Test
	public void newServiceRefusalsGiveTheirToasts() throws Exception {
		behindLicence();
		logIn("1001", "taxi1");
		// The driver is logged in but inactive, so the first press gives the inactive toast.
		main.server.service_start = "1";
		Button newService = main.navTabController.buttonNewService;
		click(newService);
		waitForToast(R.string.hr_inactive);
		servers.dispatch.drivers.get("1001").active = true;
		// Each refusal is fixed before the next one: max_passengers 0 gives too many passengers.
		servers.dispatch.company.put("max_passengers", 0);
		click(newService);
		waitForToast(R.string.hr_to_many_passengers);
		servers.dispatch.company.put("max_passengers", 4).put("max_service_count", 0);
		click(newService);
		waitForToast(R.string.hr_max_service_count_reached);
		// With no device for the driver, the server treats the session as not logged in.
		servers.dispatch.drivers.get("1001").device = null;
		click(newService);
		waitForToast(R.string.hr_not_logedin);
	}
}
