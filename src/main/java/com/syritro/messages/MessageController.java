/*
 * Fills a list with messages taken from a JSON array, sends the text of a long-pressed entry to
 * the server, and shows incoming messages in a popup. loadIMS rebuilds the backing list and the
 * adapter. The long-click listener set up in the constructor reads that same list by position, so
 * it always sends from what loadIMS loaded last. The server call runs in a Runnable handed to
 * main.ProgressBar, and the reply is handled in a second Runnable posted through main.mHandler.
 * Dispose must be the last call, because loadIMS and displayIncomingMessage use the fields it
 * nulls.
 */
package com.syritro.messages;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageController {
	Main main;
	MessageAdapter imsAdapter;
	/**
	 * Backing list for the adapter; row n of the list view shows messages.get(n).
	 */
	List<Message> messages = new ArrayList<Message>();
	Dialog dialogIncomingMessage;
	ListView lvMessages;
	TextView tvLastMessage;

	public MessageController(Main main) {
		this.main = main;

		// Both views come from main's content, so main's layout must already be set when this
		// controller is built.
		lvMessages = (ListView) main.findViewById(R.id.nav_lv_ims);
		tvLastMessage = (TextView) main.findViewById(R.id.nav_tv_last_ims);

		lvMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				if (position >= 0) {
					// The message text is read from the list by the clicked position when the
					// runnable runs.
					MessageController.this.main.ProgressBar(new Runnable() {
						public void run() {
							try {
								final JSONObject jsonIMS = new JSONObject(
										MessageController.this.main.server
												.sendIMS(messages.get(position).message));

								// A reply of "unidentified" opens the join form, "connectionError"
								// shows a red toast, and "ok" a green one; any other value changes
								// nothing.
								MessageController.this.main.mHandler.post(new Runnable() {
									public void run() {
										try {
								if (jsonIMS.getString("response").equals(
										"unidentified")) {
									MessageController.this.main.layoutController
											.viewJoinForm();
								} else if (jsonIMS.getString("response").equals(
										"connectionError")) {
									MessageController.this.main
											.showToast(
													MessageController.this.main
															.getString(R.string.hr_connectionError),
													Color.RED);
								} else if (jsonIMS.getString("response").equals(
										"ok")) {
									MessageController.this.main
											.showToast(
													MessageController.this.main
															.getString(R.string.hr_ims_sent_ok),
													Color.GREEN);
								}
										} catch (Exception ex) {}
									}
								});
							} catch (Exception ex) {}
						}
					});
				}
				// Returning false reports the long click as not consumed.
				return false;
			}
		});
	}
	
	/**
	 * Cancels a showing incoming-message popup and drops every reference this controller holds.
	 */
	public void Dispose(){
		if(dialogIncomingMessage!=null){
			if(dialogIncomingMessage.isShowing()){
				dialogIncomingMessage.cancel();
			}
			dialogIncomingMessage = null;
		}
		if(imsAdapter!=null){
			imsAdapter = null;
		}
		messages = null;
		main = null;
		lvMessages = null;
		tvLastMessage = null;
	}

	public void loadIMS(JSONArray messages) {
		// Clearing first makes a reload replace the list: loading 3 messages after 5 leaves 3.
		this.messages.clear();
		// If an entry has no message key, the catch skips the adapter update, so the old adapter
		// stays while the list holds only the entries read so far.
		try {
			// The index runs from 0 to length-1; an empty array adds nothing and still installs an
			// empty adapter.
			for (int i = 0; i <= messages.length() - 1; i++) {
				Message item = new Message();
				item.message = messages.getJSONObject(i).getString("message");
				this.messages.add(item);
			}
			
			// The adapter gets an array copy of the list in the same order, which keeps positions
			// in step with messages.
			imsAdapter = new MessageAdapter(main, R.layout.layout_ims_item, this.messages.toArray(new Message[this.messages.size()]));
			lvMessages.setAdapter(imsAdapter);
		} catch (Exception ex) {
		}
	}

	public void displayIncomingMessage(String message) {
		// The last-message text is updated on every call, even while a popup is already open.
		tvLastMessage.setText(message);
		
		// Only one popup exists at a time; while it is showing, new messages only update
		// tvLastMessage.
		if (dialogIncomingMessage == null
				|| !dialogIncomingMessage.isShowing()) {

			main.screenWakeUp();
			main.BringToFront();
			main.sounds.playSound(R.raw.ims, false);

			dialogIncomingMessage = new Dialog(main);
			dialogIncomingMessage.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogIncomingMessage.setContentView(R.layout.layout_new_message);
			main.setDisplayMetrics(dialogIncomingMessage);
			// The popup can't be dismissed by back or an outside touch, so only the OK button
			// closes it.
			dialogIncomingMessage.setCancelable(false);
			dialogIncomingMessage.show();

			Button btnOk = (Button) dialogIncomingMessage
					.findViewById(R.id.nav_new_ims_btn_ok);
			TextView tvMessage = (TextView) dialogIncomingMessage
					.findViewById(R.id.nav_new_ims_message);
			tvMessage.setText(message);
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MessageController.this.main.clearFlags();
					dialogIncomingMessage.cancel();
					// Clearing the field lets the next incoming message build a fresh popup.
					dialogIncomingMessage = null;
				}
			});
		}
	}

}
