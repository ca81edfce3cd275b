/*
 * Shows the details of a validated card in a dialog, taking them from a server JSON object, and
 * when accepted copies them into main.payment.card. Both button handlers capture the JSON object
 * passed to showDialog, so the values that are checked and copied are the ones shown. A pin value
 * of "0" hides the PIN row and lets Accept pass with no input; otherwise the typed text must equal
 * the pin. Back switches main.payment to cash and blanks its card-number field. Dispose cancels
 * the dialog and drops the view references.
 */
package com.syritro.payment;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

import org.json.JSONObject;

public class CardDetails {

	/**
	 * Built by showDialog when no dialog is showing; set to null by Back, by a successful Accept
	 * and by Dispose.
	 */
	Dialog dialog;
	TextView tvCardOwner, tvExpirationDate, tvCurrentSaldo,
			tvMaxServicePrice, tvDiscount;
	LinearLayout lay_pin;
	EditText etPin;
	Button btnBack, btnAccept;
	Main main;
	
	/**
	 * After this call main is null, so showDialog can no longer be used.
	 */
	public void Dispose() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.cancel();
			}
			dialog = null;
		}
		
		tvCardOwner = null;
		tvExpirationDate = null;
		tvCurrentSaldo = null; 
		tvMaxServicePrice = null;
		tvDiscount = null;
		
		lay_pin = null;
		
		main = null;
	}

	public CardDetails(Main main) {
		this.main = main;		
	}

	public void showDialog(final JSONObject data) {

		// A call while the dialog is showing does nothing, so a second validation neither stacks
		// another dialog nor replaces the captured data.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new Dialog(main);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.layout_card_information);
			main.setDisplayMetrics(dialog);
			dialog.setCancelable(true);
			dialog.show();

			// Pristupam na poljima
			tvCardOwner = (TextView) dialog
					.findViewById(R.id.lay_nav_card_details_card_owner);
			tvExpirationDate = (TextView) dialog
					.findViewById(R.id.lay_nav_card_details_exp_date);
			tvCurrentSaldo = (TextView) dialog
					.findViewById(R.id.lay_nav_card_details_current_saldo);
			tvMaxServicePrice = (TextView) dialog
					.findViewById(R.id.lay_nav_card_details_max_service_price);
			tvDiscount = (TextView) dialog
					.findViewById(R.id.lay_nav_card_details_discount);
			lay_pin = (LinearLayout) dialog
					.findViewById(R.id.lay_nav_card_pin_row);
			
			// Napunjam polja
			try {
				// The same "0" value that hides the PIN row lets the Accept handler pass without a
				// PIN.
				if (data.getString("pin").equals("0")) {
					lay_pin.setVisibility(View.GONE);					
				}
				tvCardOwner.setText(data.getString("owner"));
				tvExpirationDate.setText(data.getString("exp_date"));
				// Money fields get main.server.currency appended, so a current_value of "150"
				// reads "150 " followed by the currency text.
				tvCurrentSaldo.setText(data.getString("current_value") + " "
						+ main.server.currency);
				tvMaxServicePrice.setText(data
						.getString("max_service_ammount")
						+ " " + main.server.currency);
				// A discount of "10" is shown as "10 %".
				tvDiscount.setText(data.getString("discount") + " %");

			} catch (Exception ex) {
				// A missing key stops the filling at that field and is logged; the dialog stays
				// open with the remaining fields blank.
				main.DebugLog("cardDetails1", ex.toString(), true);
			}

			// Pristup polju za unos PIN-a!
			etPin = (EditText) dialog
					.findViewById(R.id.lay_nav_card_details_pin);

			// Pristup dugmicima u dijalogu
			btnBack = (Button) dialog
					.findViewById(R.id.lay_nav_card_details_back);
			btnAccept = (Button) dialog
					.findViewById(R.id.lay_nav_card_details_confirm);

			// Pritisak na dugme BACK
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Back copies nothing; setPaymentTypeCash also replaces main.payment.card with
					// a new empty Card.
					dialog.cancel();
					dialog = null;
					main.payment.setPaymentTypeCash();
					main.payment.etCardNumber.setText("");
				}
			});

			// Pritisak na dugme Accept
			btnAccept.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Accept passes when no PIN is needed or when the typed text equals pin
						// exactly, with no trimming.
						if (data.getString("pin").equals("0")
								|| data.getString("pin").equals(
										etPin.getText().toString())) {

							// Popunjavam Card objekat!
							main.payment.card.active = data.getString("active");
							// Each value overwrites a field of the shared card held by
							// main.payment; exp_date goes into expiration_date, and card_medium
							// keeps its default.
							main.payment.card.card_number = data
									.getString("card_number");
							main.payment.card.card_type_id = data
									.getString("card_type_id");
							main.payment.card.current_value = data
									.getString("current_value");
							main.payment.card.discount = data
									.getString("discount");
							main.payment.card.expiration_date = data
									.getString("exp_date");
							main.payment.card.id = data.getString("id");
							main.payment.card.max_service_ammount = data
									.getString("max_service_ammount");
							main.payment.card.owner = data.getString("owner");
							main.payment.card.pin = data.getString("pin");
							main.payment.card.type_name = data
									.getString("type_name");

							// Cancelling CardDetails form
							dialog.cancel();
							// The dialog closes only after a match, so a wrong PIN leaves it open
							// for another try.
							dialog = null;
						} else {
							main.showToast(
									main.getString(R.string.hr_card_wrong_pin_entered),
									Color.RED);
							// After a wrong PIN the input is cleared and the card object is left
							// unchanged.
							etPin.setText("");
						}
					} catch (Exception ex) {
						// Errors from missing keys are logged under "cardAccept1", and the dialog
						// stays as it was.
						main.DebugLog("cardAccept1", ex.toString(), true);
					}
				}
			});
		}
	}

}
