/*
 * Runs the payment dialog for an active service: the driver enters a price, can check a card
 * number with the server, and submits the payment. displayPaymentDialog builds the dialog and
 * wires its buttons. The card check hands an active card to CardDetails, which fills the shared
 * card field, and processPayment sends the service number, the price and payment_type to
 * main.server. Server calls run in Runnables given to main.ProgressBar, and their results are
 * applied through main.mHandler. The two payment-type setters touch views that exist only after
 * displayPaymentDialog has run, and Dispose clears every reference, after which no method here can
 * be used.
 */
package com.syritro.payment;

import android.app.Dialog;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syritro.data.Active_service_item;
import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

import org.json.JSONObject;

public class Payment {

	Main main;
	/**
	 * Created once per Payment and reused for every card check.
	 */
	CardDetails cardDetails;
	/**
	 * Replaced with a fresh Card whenever the dialog opens and whenever cash is chosen;
	 * CardDetails fills its fields after the PIN check.
	 */
	public Card card = new Card();
	/**
	 * Passed unchanged to servicePayment; every assignment in this class stores "G".
	 */
	public String payment_type = "G";

	Button btnCash, btnCard, btnMakePayment, btnValidateCard;
	EditText etServicePrice, etCardNumber;
	TextView tvTitle;
	Dialog dialogPayment, dialogServiceDiscount;
	LinearLayout layoutCardNumber;
	/**
	 * Set when the dialog opens; processPayment reads its service_number.
	 */
	Active_service_item service;

	public Payment(Main main) {
		this.main = main;
		cardDetails = new CardDetails(main);
	}

	/**
	 * Cancels both dialogs if they are showing, then drops the views, cardDetails, card and main.
	 */
	public void Dispose() {
		if (dialogPayment != null) {
			if (dialogPayment.isShowing()) {
				dialogPayment.cancel();
			}
			dialogPayment = null;
		}

		if (dialogServiceDiscount != null) {
			if (dialogServiceDiscount.isShowing()) {
				dialogServiceDiscount.cancel();
			}
			dialogServiceDiscount = null;
		}

		tvTitle = null;
		btnCash = null;
		btnCard = null;
		btnMakePayment = null;
		btnValidateCard = null;
		etServicePrice = null;
		etCardNumber = null;
		layoutCardNumber = null;
		cardDetails = null;
		card = null;
		main = null;
	}

	/**
	 * Replacing card drops any card accepted in CardDetails, so a later payment carries an empty
	 * Card whose id is "0".
	 */
	public void setPaymentTypeCash() {
		payment_type = "G";
		card = new Card();
		// Focus moves to the price field while the card-number row is hidden.
		etServicePrice.requestFocus();
		layoutCardNumber.setVisibility(View.GONE);

		btnCash.setBackgroundDrawable(main.getResources().getDrawable(
				R.drawable.button_gradient));
		btnCard.setBackgroundDrawable(main.getResources().getDrawable(
				R.drawable.button_gradient_deselected));
	}

	@SuppressWarnings("deprecation")
	public void setPaymentTypeCard() {
		payment_type = "G";
		etCardNumber.setText("");
		etCardNumber.requestFocus();
		layoutCardNumber.setVisibility(View.VISIBLE);

		btnCash.setBackgroundDrawable(main.getResources().getDrawable(
				R.drawable.button_gradient_deselected));
		btnCard.setBackgroundDrawable(main.getResources().getDrawable(
				R.drawable.button_gradient));
	}

	public void displayPaymentDialog(final Active_service_item activeService) {
		// A call while the payment dialog is showing is ignored, so the current service and card
		// stay in place.
		if (dialogPayment == null || !dialogPayment.isShowing()) {
			// Each opening starts from an empty Card, so a card accepted for an earlier service is
			// not carried over.
			card = new Card();
			service = activeService;

			dialogPayment = new Dialog(main);
			dialogPayment.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogPayment.setContentView(R.layout.layout_payment);
			main.setDisplayMetrics(dialogPayment);
			dialogPayment.setCancelable(true);
			// The views are looked up after setContentView, since findViewById searches the
			// dialog's content.
			dialogPayment.show();

			tvTitle = (TextView) dialogPayment
					.findViewById(R.id.nav_payment_tv_title);
			btnCash = (Button) dialogPayment
					.findViewById(R.id.nav_btn_payment_cash);
			btnCard = (Button) dialogPayment
					.findViewById(R.id.nav_btn_payment_card);
			btnMakePayment = (Button) dialogPayment
					.findViewById(R.id.nav_btn_payment_makePayment);
			btnValidateCard = (Button) dialogPayment
					.findViewById(R.id.nav_btn_payment);
			etServicePrice = (EditText) dialogPayment
					.findViewById(R.id.nav_et_payment_price);
			layoutCardNumber = (LinearLayout) dialogPayment.findViewById(R.id.lay_payment_card_number);
			etCardNumber = (EditText) dialogPayment
					.findViewById(R.id.nav_et_payment_card_number);
			
			// The card-number row starts hidden; setPaymentTypeCash below hides it as well.
			layoutCardNumber.setVisibility(View.GONE);

			btnValidateCard.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Blank or whitespace-only input is rejected before any server call, but the
					// number itself is sent untrimmed.
					if (etCardNumber.getText().toString().trim().equals("")) {
						main.showToast(
								main.getString(R.string.hr_card_number_not_entered),
								Color.RED);
					} else {
						// The card number is read again inside the runnable and sent to
						// main.server.validateCard.
						main.ProgressBar(new Runnable() {
							public void run() {
								try {
									final JSONObject jsonValidateCard = new JSONObject(
											main.server.validateCard(etCardNumber
													.getText().toString()));
									main.mHandler.post(new Runnable() {
										public void run() {
											try {
												// A reply of "connectionError" gives a red toast;
												// any response other than that and "ok" shows
												// nothing.
												if (jsonValidateCard
														.getString("response")
														.equals("connectionError")) {
													main.showToast(
															main.getString(R.string.hr_connectionError),
															Color.RED);
												} else if (jsonValidateCard
														.getString("response")
														.equals("ok")) {
													// For "ok", only the first entry of data is used: an
													// empty array means an unknown card, active "0"
													// means an inactive card and resets to cash with the
													// number cleared, and any other active value opens
													// CardDetails with that entry.
													if (jsonValidateCard
															.getJSONArray(
																	"data")
															.length() == 0) {
														main.showToast(
																main.getString(R.string.hr_invalid_card_number),
																Color.RED);
													} else {
														// Card exists, now I
														// must check is it
														// active!
														if (jsonValidateCard
																.getJSONArray(
																		"data")
																.getJSONObject(
																		0)
																.getString(
																		"active")
																.equals("0")) {
															main.showToast(
																	main.getString(R.string.hr_card_not_active),
																	Color.RED);
															// clearing card
															// details!
															setPaymentTypeCash();
															etCardNumber
																	.setText("");
														} else {
															// Card is active
															cardDetails
																	.showDialog(jsonValidateCard
																			.getJSONArray(
																					"data")
																			.getJSONObject(
																					0));
														}
													}
												}
											} catch (Exception ex) {
												// Missing keys in the reply are logged under
												// "ChCard2".
												main.DebugLog("ChCard2",
														ex.toString(), true);
											}
										}
									});
								} catch (Exception ex) {
									// A failure in the server call or in parsing its reply is
									// logged under "ChCard1", and no toast appears.
									main.DebugLog("ChCard1", ex.toString(),
											true);
								}
							}
						});
					}
				}
			});

			// Pressing Done on the price keyboard submits the same way as the pay button;
			// returning false leaves the action unconsumed.
			etServicePrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						processPayment();
					}
					return false;
				}
			});

			// This runs only after the views are found, because it uses them; it also sets cash as
			// the starting type.
			setPaymentTypeCash();

			btnCash.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setPaymentTypeCash();
				}
			});

			btnCard.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setPaymentTypeCard();
				}
			});

			btnMakePayment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					processPayment();
				}
			});
		}
	}

	/**
	 * Shows the discounted price sent back by the server, followed by the currency. The popup
	 * can't be cancelled, so only OK closes it, and a call while it is showing is ignored.
	 */
	private void displayServiceDiscountPrice(String price) {
		if (dialogServiceDiscount == null || !dialogServiceDiscount.isShowing()) {
			dialogServiceDiscount = new Dialog(main);
			dialogServiceDiscount.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogServiceDiscount.setContentView(R.layout.lay_discount_price);
			dialogServiceDiscount.show();
			dialogServiceDiscount.setCancelable(false);

			main.setDisplayMetrics(dialogServiceDiscount);

			Button btnPushOK = (Button) dialogServiceDiscount
					.findViewById(R.id.layPushOK);
			TextView tvPrice = (TextView) dialogServiceDiscount
					.findViewById(R.id.tvDiscountPopUpPrice);

			// A price of "90.00" is shown as "90.00 " followed by main.server.currency.
			tvPrice.setText(price + " " + main.server.currency);

			btnPushOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogServiceDiscount.cancel();
					dialogServiceDiscount = null;
				}
			});

		}
	}

	/**
	 * Only an empty price is rejected here. Limits such as the tariff minimum, the card balance
	 * and the maximum service price come back as server responses instead.
	 */
	private void processPayment() {
		// validate data...
		if (etServicePrice.getText().toString().equals("")) {
			main.showToast(main.getString(R.string.hr_no_service_price_entered),
					Color.RED);
		} else {
			// Sve ok, krecem u pravljenje narudzbine.
			btnMakePayment.setEnabled(false);
			// The pay button stays disabled until the reply is handled, so clicking it again
			// cannot submit a second time.
			main.ProgressBar(new Runnable() {
				public void run() {
					try {
						
						// The service must already be set by displayPaymentDialog; commas in the
						// price turn into dots, so "12,50" is sent as "12.50".
						final JSONObject jsonPayment = new JSONObject(main.server
								.servicePayment(service.service_number,
										etServicePrice.getText().toString()
												.replace(",", "."),
										payment_type));
						
						main.mHandler.post(new Runnable() {
							public void run() {
								try {
									// The button is re-enabled before the reply is examined, so
									// every handled reply, errors included, lets the driver try
									// again.
									btnMakePayment.setEnabled(true);
									// Each error value has its own red toast, and "unidentified"
									// opens the join form; a value not listed here changes nothing
									// apart from re-enabling the button.
									if (jsonPayment.getString("response")
											.equals("unidentified")) {
										main.layoutController
												.viewJoinForm();
									} else if(jsonPayment.getString("response")
											.equals("connectionError")){
										main.showToast(
												main.getString(R.string.hr_connectionError),
												Color.RED);
									} else if(jsonPayment.getString("response")
											.equals("system_error")){
										main.showToast(
												main.getString(R.string.hr_service_system_error),
												Color.RED);
									} else if(jsonPayment.getString("response")
											.equals("priceUnderTariff")){
										main.showToast(
												main.getString(R.string.hr_service_under_limit),
												Color.RED);
									} else if(jsonPayment.getString("response")
											.equals("serviceNotStarted")){
										main.showToast(
												main.getString(R.string.hr_service_not_started),
												Color.RED);
									} else if(jsonPayment.getString("response")
											.equals("not-enough-saldo")){
										main.showToast(
												main.getString(R.string.hr_card_not_enough_saldo),
												Color.RED);
									} else if(jsonPayment.getString("response")
											.equals("not-found")){
										main.showToast(
												main.getString(R.string.hr_invalid_card_number),
												Color.RED);
									} else if(jsonPayment.getString("response")
											.equals("over-max-service-price")){
										main.showToast(
												main.getString(R.string.hr_card_over_max_service_price),
												Color.RED);
									} else if(jsonPayment.getString("response").equals("ok")){
										
										// ako je tu i discount_applied=1 prikazi discount koji je sada napravljen, a ako ne, nemoj ga prikazivati!
										if(jsonPayment.getString("d_applied").equals("1")){
											// The discount popup is a separate dialog, so it stays
											// visible after the payment dialog closes below.
											displayServiceDiscountPrice(jsonPayment.getString("price"));
										}
										// main.service.dialogServiceDetails must be set here; if
										// cancelling it throws, the catch logs "pay2" and the
										// active services are not refreshed.
										dialogPayment.cancel();
										dialogPayment = null;
										main.service.dialogServiceDetails.cancel();
										main.service.dialogServiceDetails = null;
										// The reply's active_services array replaces the list
										// shown by navTabController.
										main.navTabController.showActiveServices(jsonPayment.getJSONArray("active_services"));
									}
								} catch (Exception ex) {
									// Missing keys such as d_applied or price are logged under
									// "pay2".
									main.DebugLog("pay2", ex.toString(), true);
								}
							}
						});
					} catch (Exception ex) {
						// A failure in the server call or in parsing its reply is logged under
						// "pay1"; the reply handler never runs, so btnMakePayment is not
						// re-enabled on this path.
						main.DebugLog("pay1", ex.toString(), true);
					}
				}
			});
		}
	}
}
