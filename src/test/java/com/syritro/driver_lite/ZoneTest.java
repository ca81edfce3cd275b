/*
 * Checks the zone dialogs and the street picker with driver 1001 logged in and placed in Old Town
 * by inOldTown, which each test calls first. Zone counts and car lists come from the dispatch
 * server's data and are read through cell. The street tests switch street destinations on through
 * main.server, then pick a row. The later steps stop the servers to follow the offline paths.
 */
package com.syritro.driver_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zone consult, current zone and the streets picker, logged in at a position in Old Town. */
@RunWith(RobolectricTestRunner.class)
public class ZoneTest extends DriverApp {

	private void inOldTown() {
		behindLicence();
		logIn("1001", "taxi1");
		position(45.8150, 15.9760);
		// Waiting for the zone label to start with Old Town makes sure polling has answered before
		// any zone dialog opens.
		waitFor(() -> main.navTabController.currentZone.getText().toString().startsWith("Old Town"));
	}

	/**
	 * Builds the row view straight from the adapter, with no convert view, so a row can be read
	 * even when the ListView has not laid it out.
	 */
	private static String cell(Dialog dialog, int row, int id) {
		ListView list = dialog.findViewById(R.id.nav_lv_zones);
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void zoneConsultCountsCarsInMacroThenMicroZones() {
		inOldTown();
		click(main.navTabController.buttonZoneConsult);
		// Centre is the first macro row, with 1 free, 0 busy and 1 inactive car, and the second
		// row has 1 locked car.
		Dialog macro = waitForList(R.string.hr_macro_zone_view);
		assertEquals("Centre", cell(macro, 0, R.id.nav_zone_zone));
		assertEquals("1", cell(macro, 0, R.id.nav_zone_free));
		assertEquals("0", cell(macro, 0, R.id.nav_zone_locked_has_service));
		assertEquals("1", cell(macro, 0, R.id.nav_zone_inactive));
		assertEquals("1", cell(macro, 1, R.id.nav_zone_locked));

		// Picking a macro zone opens its micro zones. Picking a micro zone leaves the dialog
		// showing, since that list is for viewing only.
		pick(macro, R.id.nav_lv_zones, 0);
		Dialog micro = waitForList(R.string.hr_micro_zone_view);
		assertEquals("Station", cell(micro, 1, R.id.nav_zone_zone));
		assertEquals("0", cell(micro, 1, R.id.nav_zone_free));
		pick(micro, R.id.nav_lv_zones, 0);
		assertTrue("view only: a tap changes nothing", micro.isShowing());
	}

	@Test
	public void noZonesConfiguredGivesItsToastAndCloses() {
		// Emptying macroZones on the server before login makes the consult end on the
		// not-configured toast, with no zone list left showing.
		while (servers.dispatch.macroZones.length() > 0)
			servers.dispatch.macroZones.remove(0);
		inOldTown();
		click(main.navTabController.buttonZoneConsult);
		waitForToast(R.string.hr_zones_not_configured);
		assertNull(showing(R.id.nav_lv_zones));
	}

	@Test
	public void currentZoneListsItsCars() {
		inOldTown();
		click(main.navTabController.currentZone);
		Dialog cars = waitForList(R.string.hr_current_zone_status);
		// The current-zone dialog reuses the nav_lv_zones list id, here with one row per car: Car
		// 7 inactive, Car 12 free and active.
		assertEquals(2, ((ListView) cars.findViewById(R.id.nav_lv_zones)).getCount());
		assertEquals("Car 7", cell(cars, 0, R.id.nav_current_zone_carname));
		assertEquals(main.getString(R.string.hr_status_inactive), cell(cars, 0, R.id.nav_current_zone_active));
		assertEquals("Car 12", cell(cars, 1, R.id.nav_current_zone_carname));
		assertEquals(main.getString(R.string.hr_status_free), cell(cars, 1, R.id.nav_current_zone_has_service));
		assertEquals(main.getString(R.string.hr_status_active), cell(cars, 1, R.id.nav_current_zone_active));
	}

	@Test
	public void streetsAreDownloadedOnceFilteredAndPickedForANewService() {
		inOldTown();
		click(main.navTabController.buttonActive);
		waitFor(() -> main.navigatorSession.active);
		// Setting use_street_for_destination to 1 makes New service open the street picker. Its
		// list fills once the streets have downloaded, four in all.
		main.server.use_street_for_destination = 1;
		click(main.navTabController.buttonNewService);
		Dialog streets = waitForDialog(R.id.lay_streets_lvStreets);
		ListView list = streets.findViewById(R.id.lay_streets_lvStreets);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 4);
		EditText search = streets.findViewById(R.id.lay_streets_etSearch);
		// Filtering applies as the text changes: "Il" leaves only Ilica, and shortening to "I"
		// brings all four back.
		search.setText("Il");
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ilica", ((TextView) row.findViewById(R.id.street_item_street)).getText().toString());
		assertEquals("Zagreb", ((TextView) row.findViewById(R.id.street_item_city)).getText().toString());
		search.setText("I");
		assertEquals(4, list.getCount());
		search.setText("Il");
		pick(streets, R.id.lay_streets_lvStreets, 0);
		waitForToast(R.string.hr_new_service_start_ok);
		assertEquals("Ilica", main.LIST_active_services.get(0).to_address);
		assertTrue(!streets.isShowing());

		// With service_start set and the servers gone, New service fails with the connection-error
		// toast. Reopening the picker directly still lists four streets, which must come from the
		// locally stored table.
		main.server.service_start = "1";
		servers.stop();
		servers = null;
		click(main.navTabController.buttonNewService);
		waitForToast(R.string.hr_connectionError);
		main.streetController.showStreetsDialog("6001", true, true);
		Dialog again = waitForDialog(R.id.lay_streets_lvStreets);
		assertEquals("read from the local table", 4, ((ListView) again.findViewById(R.id.lay_streets_lvStreets)).getCount());
	}

	@Test
	public void streetPickedAsDestinationOfAStartedService() {
		inOldTown();
		click(main.navTabController.buttonActive);
		waitFor(() -> main.navigatorSession.active);
		main.server.use_street_for_destination = 1;
		// With service_start set to "1", the picked street (row 2, Branimirova) becomes the
		// to_address of the first active service.
		main.server.service_start = "1";
		click(main.navTabController.buttonNewService);
		Dialog streets = waitForDialog(R.id.lay_streets_lvStreets);
		waitFor(() -> ((ListView) streets.findViewById(R.id.lay_streets_lvStreets)).getCount() == 4);
		pick(streets, R.id.lay_streets_lvStreets, 2);
		waitFor(() -> "Branimirova".equals(main.LIST_active_services.get(0).to_address));
		assertTrue(!streets.isShowing());
	}

	@Test
	public void aConnectionErrorWhileDownloadingStreetsClosesThePicker() {
		inOldTown();
		servers.stop();
		servers = null;
		// Without a server, the street download fails, and the picker shows the connection-error
		// toast and leaves no street list showing.
		main.streetController.showStreetsDialog("0", true, false);
		waitForToast(R.string.hr_connectionError);
		assertNull(showing(R.id.lay_streets_lvStreets));
	}
}
