/*
 * Takes a driver through the payment dialog opened from the first accepted service's details,
 * against the cards and limits of the stub dispatch server. openPayment stores the details dialog
 * in a field so tests can check later that it closed; checkCard only returns the card dialog if it
 * is already showing, so callers wait for it themselves. The card test covers refusals, PIN, the
 * maximum price and the discount; the cash test first ages a service and the shift so the
 * statistics show lateness and deactivated time; the last test has the server disable monthly
 * statistics.
 */
package com.syritro.driver_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer;

/** Payment by cash or card from the service details, and the shift statistics it feeds. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends DriverApp {

	/**
	 * Set by openPayment, or directly in cardWithPinAndDiscount, and checked for being closed
	 * after payment.
	 */
	private Dialog details;

	private Dialog openPayment() {
		pick(main, R.id.nav_lv_accepted_services, 0);
		details = waitForDialog(R.id.nav_service_details_btn_payment);
		click(details.findViewById(R.id.nav_service_details_btn_payment));
		return waitForDialog(R.id.nav_btn_payment_makePayment);
	}

	/**
	 * Clicks check with the given number; most answers come from the server, so callers wait for
	 * the resulting toast or dialog.
	 */
	private Dialog checkCard(Dialog payment, String number) {
		((EditText) payment.findViewById(R.id.nav_et_payment_card_number)).setText(number);
		click(payment.findViewById(R.id.nav_btn_payment));
		// Null while the server's answer is pending; callers use waitForDialog instead of this
		// result.
		return showing(R.id.lay_nav_card_details_confirm);
	}

	@Test
	public void cardWithPinAndDiscount() throws Exception {
		behindLicence();
		logIn("1003", "taxi3");
		pick(main, R.id.nav_lv_accepted_services, 0);
		details = waitForDialog(R.id.nav_service_details_btn_payment);
		click(details.findViewById(R.id.nav_service_details_btn_payment));
		// Paying before the service is started is refused during the click, so the toast is there
		// at once.
		assertEquals(main.getString(R.string.hr_service_not_started), toast());
		click(details.findViewById(R.id.nav_service_details_btn_start));
		waitForToast(R.string.hr_service_start_ok);

		Dialog payment = openPayment();
		click(payment.findViewById(R.id.nav_btn_payment_makePayment));
		// An empty price is rejected before any request.
		assertEquals(main.getString(R.string.hr_no_service_price_entered), toast());
		click(payment.findViewById(R.id.nav_btn_payment_card));
		assertTrue(shows(payment.findViewById(R.id.lay_payment_card_number)));
		click(payment.findViewById(R.id.nav_btn_payment));
		assertEquals(main.getString(R.string.hr_card_number_not_entered), toast());
		checkCard(payment, "1234");
		waitForToast(R.string.hr_invalid_card_number);
		checkCard(payment, "4000777788889999");
		waitForToast(R.string.hr_card_not_active);
		// A refused card hides the number row again, so each new attempt first presses the card
		// button.
		assertFalse(shows(payment.findViewById(R.id.lay_payment_card_number)));

		click(payment.findViewById(R.id.nav_btn_payment_card));
		checkCard(payment, "4000111122223333");
		Dialog card = waitForDialog(R.id.lay_nav_card_details_confirm);
		assertEquals("Acme Ltd", text(card, R.id.lay_nav_card_details_card_owner));
		// Amounts show two decimals and the EUR currency set in behindLicence.
		assertEquals("100.00 EUR", text(card, R.id.lay_nav_card_details_current_saldo));
		assertEquals("50.00 EUR", text(card, R.id.lay_nav_card_details_max_service_price));
		assertEquals("10 %", text(card, R.id.lay_nav_card_details_discount));
		// This card needs a PIN, so its row is shown.
		assertTrue(shows(card.findViewById(R.id.lay_nav_card_pin_row)));
		((EditText) card.findViewById(R.id.lay_nav_card_details_pin)).setText("9999");
		click(card.findViewById(R.id.lay_nav_card_details_confirm));
		// The wrong PIN toast appears during the click, read without waiting.
		assertEquals(main.getString(R.string.hr_card_wrong_pin_entered), toast());
		click(card.findViewById(R.id.lay_nav_card_details_back));
		// Backing out of the card dialog also hides the number row.
		assertFalse(shows(payment.findViewById(R.id.lay_payment_card_number)));

		click(payment.findViewById(R.id.nav_btn_payment_card));
		checkCard(payment, "4000111122223333");
		card = waitForDialog(R.id.lay_nav_card_details_confirm);
		((EditText) card.findViewById(R.id.lay_nav_card_details_pin)).setText("1234");
		click(card.findViewById(R.id.lay_nav_card_details_confirm));
		// The right PIN closes the card dialog and leaves the payment dialog for the price.
		assertFalse(card.isShowing());
		EditText price = payment.findViewById(R.id.nav_et_payment_price);
		price.setText("60");
		click(payment.findViewById(R.id.nav_btn_payment_makePayment));
		// 60 exceeds the card's 50.00 maximum service price.
		waitForToast(R.string.hr_card_over_max_service_price);
		price.setText("20");
		// IME_ACTION_DONE on the price field submits the payment just like the button.
		price.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		Dialog discount = waitForDialog(R.id.tvDiscountPopUpPrice);
		// 20 with the 10 % discount: 20 - 2 = 18.00.
		assertEquals("18.00 EUR", text(discount, R.id.tvDiscountPopUpPrice));
		assertFalse(payment.isShowing());
		assertFalse(details.isShowing());
		// A paid service leaves the active list.
		waitFor(() -> main.LIST_active_services.isEmpty());
		// The card is charged the discounted price: 100.00 - 18.00 = 82.00.
		assertEquals("82.00", servers.dispatch.cards.getJSONObject(0).getString("current_value"));
		click(discount.findViewById(R.id.layPushOK));
		assertFalse(discount.isShowing());

		// a row that showed the card payment, recycled for a cash one, loses the card colour
		List<JSONObject> finished = servers.dispatch.drivers.get("1003").finished;
		// A copy of the first finished service with for_payment 0 gives the list a second row.
		finished.add(new JSONObject(finished.get(0).toString()).put("for_payment", "0"));
		click(main.navTabController.buttonMyServices);
		ListView services = waitForDialog(R.id.lv_stat_services).findViewById(R.id.lv_stat_services);
		// getView is called with no convertView for a fresh row; row 0 is the card payment, whose
		// price shows in label_color.
		View row = services.getAdapter().getView(0, null, services);
		TextView rowPrice = row.findViewById(R.id.nav_shift_stat_item_price);
		assertEquals(main.getColor(R.color.label_color), rowPrice.getCurrentTextColor());
		// Passing row as convertView makes the adapter recycle it; its price must then match the
		// dispatched-by label's colour.
		services.getAdapter().getView(1, row, services);
		assertEquals(((TextView) row.findViewById(R.id.nav_shift_stat_item_dispatched_by)).getCurrentTextColor(), rowPrice.getCurrentTextColor());
	}

	@Test
	public void cashAfterServerRefusalsThenTheShiftStatistics() throws Exception {
		// Service 5001 is given to 1001 before login, accepted 20 minutes ago with an ETA of 5
		// minutes, so it counts once in total_late.
		DispatchServer.Service late = servers.dispatch.services.get("5001");
		late.driver = "1001";
		late.status = 1;
		late.d.put("eta", "5");
		late.accepted -= 20 * 60000;
		behindLicence();
		logIn("1001", "taxi1");
		// With the shift start moved 90 minutes back and the driver never made active, the
		// deactivated time reads 01:30.
		servers.dispatch.drivers.get("1001").shiftStart -= 90 * 60000;
		pick(main, R.id.nav_lv_accepted_services, 0);
		details = waitForDialog(R.id.nav_service_details_btn_start);
		click(details.findViewById(R.id.nav_service_details_btn_on_address_call));
		waitForToast(R.string.hr_passenger_notified);
		click(details.findViewById(R.id.nav_service_details_btn_start));
		waitForToast(R.string.hr_service_start_ok);
		// Two kilometres north with the passenger: a fix every 10 s, the second while the poll sleeps.
		position(45.8131, 15.9700);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The second fix is sent only once the server communication thread is in a timed sleep.
		waitFor(() -> main.serverCommunication.t.getState() == Thread.State.TIMED_WAITING);
		position(45.8311, 15.9700);
		// distance_distance back to 0 marks the second fix processed; 0.018 degrees of latitude is
		// about 2 km, the 2.0 occupied km below.
		waitFor(() -> main.gps.distance_distance == 0);
		Dialog payment = openPayment();
		EditText price = payment.findViewById(R.id.nav_et_payment_price);
		price.setText("2");
		click(payment.findViewById(R.id.nav_btn_payment_makePayment));
		// A price of 2 is refused as under the limit.
		waitForToast(R.string.hr_service_under_limit);

		click(payment.findViewById(R.id.nav_btn_payment_card));
		checkCard(payment, "4000444455556666");
		Dialog card = waitForDialog(R.id.lay_nav_card_details_confirm);
		// This card has no PIN, so confirm works with the row hidden.
		assertFalse(shows(card.findViewById(R.id.lay_nav_card_pin_row)));
		click(card.findViewById(R.id.lay_nav_card_details_confirm));
		price.setText("10");
		click(payment.findViewById(R.id.nav_btn_payment_makePayment));
		// 10 exceeds this card's balance.
		waitForToast(R.string.hr_card_not_enough_saldo);

		click(payment.findViewById(R.id.nav_btn_payment_cash));
		// A comma decimal is accepted and stored on the server as 15.50.
		price.setText("15,5");
		click(payment.findViewById(R.id.nav_btn_payment_makePayment));
		waitFor(() -> !payment.isShowing());
		// Cash payment shows no discount popup.
		assertEquals(null, showing(R.id.tvDiscountPopUpPrice));
		assertEquals("15.50", servers.dispatch.services.get("5001").d.getString("price"));

		click(main.navTabController.buttonMyServices);
		Dialog stats = waitForDialog(R.id.lv_stat_services);
		ListView services = stats.findViewById(R.id.lv_stat_services);
		assertEquals(1, services.getCount());
		android.view.View row = services.getAdapter().getView(0, null, services);
		assertEquals("15.50 EUR", ((android.widget.TextView) row.findViewById(R.id.nav_shift_stat_item_price)).getText().toString());
		assertEquals("15.50", text(stats, R.id.nav_shift_stat_total_income));
		assertEquals("1", text(stats, R.id.nav_shift_stat_services_finished));
		assertEquals("01:30", text(stats, R.id.nav_shift_stat_total_time_deactivated));
		assertEquals("2.0", text(stats, R.id.nav_shift_stat_trip_occupied));
		assertEquals("0.0", text(stats, R.id.nav_shift_stat_trip_free));
		assertEquals("1", text(stats, R.id.nav_shift_stat_total_late));
		click(stats.findViewById(R.id.nav_shift_stat_btn_stats));
		assertTrue(shows(stats.findViewById(R.id.lay_stat_stats_data)));
		// Enabled here; the last test shows that monthly_stats 0 disables it.
		assertTrue(stats.findViewById(R.id.nav_shift_stat_btn_month).isEnabled());
		click(stats.findViewById(R.id.nav_shift_stat_btn_month));
		ListView months = stats.findViewById(R.id.lv_stat_month);
		// The month list fills after a request, so its adapter is awaited.
		waitFor(() -> months.getAdapter() != null);
		assertEquals(3, months.getCount());
		assertEquals("136.0 EUR", text(stats, R.id.nav_shift_stat_current_month));
		// Current and last month come from the stub's monthly figures, written with one decimal.
		assertEquals("150.0 EUR", text(stats, R.id.nav_shift_stat_last_month));
	}

	@Test
	public void monthlyStatisticsThatTheServerDoesNotAllow() throws Exception {
		// Changed before behindLicence, so the app never sees monthly statistics allowed.
		servers.dispatch.company.put("monthly_stats", "0");
		behindLicence();
		logIn("1001", "taxi1");
		click(main.navTabController.buttonMyServices);
		Dialog stats = waitForDialog(R.id.lv_stat_services);
		assertFalse(stats.findViewById(R.id.nav_shift_stat_btn_month).isEnabled());
	}
}
