/*
 * Runs a background polling loop, started from the constructor, that keeps asking the server for
 * the driver's state until is_destroyed is set. Each pass warns through the UI handler if GPS is
 * off. When the driver is logged in, it fills a missing position from the last known fix and sends
 * a request through main.server. It then acts on the JSON answer: "unidentified" opens the join
 * form, while "ok" refreshes the queue and zone labels, offers a dispatch, shows messages and may
 * play a sound. All UI work is posted to main.mHandler, and once the loop ends the thread clears
 * its reference and Dispose drops the shared fields.
 */
package com.syritro.servercomm;

import android.location.Location;
import android.location.LocationManager;

import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerCommunication {

	/**
	 * Set to null by Dispose when the loop exits, so nothing may use it after the thread has
	 * finished.
	 */
	Main					main;
	public Thread			t;
	/**
	 * Read only at the top of each pass, so setting it lets the current pass, including its sleep,
	 * finish before the loop stops.
	 */
	public boolean			is_destroyed = false;
	JSONObject 				jsonRequest;
	/**
	 * Overwritten on every pass, which is why the posted runnables capture final local copies
	 * instead of reading these fields later.
	 */
	JSONArray				services, messages;
	Location				location;
	
	public ServerCommunication(Main mainActivity) {
		this.main = mainActivity;	
		
		// Server Thread
		if (t == null) {
 			t = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!is_destroyed) {
						try {
							// Posted on every pass while the provider is disabled, and before the
							// login check, so it also happens when nobody is logged in.
							if (!main.gps.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								main.mHandler.post(new Runnable() {
									@Override
									public void run() {
										main.confirmDialog.showGPSoff();
									}
								});
							}
							
							if (main.navigatorSession.loged_in) {
								
								if (main.gps.locationManager != null) {
									
									// The last known fix replaces the position only while latitude
									// is still the string "0", and a fix without accuracy is
									// skipped; speed is scaled by four and rounded, so 2.5 becomes
									// 10.
									if (main.gps.lat.equals("0")) {
										
										location = main.gps.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
										if (location != null) {
											if (location.hasAccuracy()) {
												main.gps.lat = String.valueOf(location.getLatitude());
												main.gps.lng = String.valueOf(location.getLongitude());												
												main.gps.speed = String.valueOf(Math.round(location.getSpeed() * 4));
												main.DebugLog("", "Last GPS position used !", false);
											}			
										}				
									}							
								}
								
								// A reply that is not JSON or lacks "response" throws, and the
								// catch below logs it and waits one refresh period.
								jsonRequest = new JSONObject(main.server.MakeRequest());
								
								if (jsonRequest.getString("response").equals("unidentified")) {
									
									main.mHandler.post(new Runnable() {
										@Override
										public void run() {
											main.layoutController.viewJoinForm();
										}
									});
									
								} else if (jsonRequest.getString("response").equals("ok")) {

									// reset trip distance
									main.gps.distance_distance = 0;
									
									// the count shown before this answer's update is posted
									int shownQueueCount = tryParseInt(main.navTabController.currentDispatchQueueCount.getText().toString());
									
									// update queue and zone info
									updateZoneStats(jsonRequest.getString("q"), jsonRequest.getString("z"),
											jsonRequest.getString("c"));
									
									// get service list
									services = jsonRequest.getJSONArray("s");
									
									// get messages list
									messages = jsonRequest.getJSONArray("i");
									
									// Only the first service is offered, and only when the session
									// is active and no accept dialog is open; otherwise this
									// answer's list is ignored.
									if (!(services.length() == 0)) {
					
										if (main.navigatorSession.active && !main.service.dialogAcceptService.isShowing()) {
											// Dialogs are shown through the handler rather than
											// from this thread, with this answer's list, which
											// the next pass does not replace.
											final JSONArray services = ServerCommunication.this.services;
											main.mHandler.post(new Runnable() {
												@Override
												public void run() {
													try {	
														main.service.displayDispatchServiceDialog(services.getJSONObject(0));
													} catch (Exception ex) {}
												}
											});
											
										}
										
									} else if (services.length() == 0) {
										
										// An empty list means nothing is pending, so an open
										// accept dialog is cancelled and its sound stopped.
										if (main.service.dialogAcceptService.isShowing()) {
											main.service.dialogAcceptService.cancel();
											main.sounds.stopSound();
										}
									}
									
									if (!(messages.length() ==0)) {
										final JSONArray messages = ServerCommunication.this.messages;

										main.mHandler.post(new Runnable() {
											@Override
											public void run() {
												try {													
													// Messages are handled in order by their "_2" type;
													// both IMS and SCAL show "_1", SCAL also refreshes
													// accepted services and closes any open details
													// dialog, other types are skipped, and an exception
													// stops the remaining messages.
													for (int i=0;i <= messages.length()-1; i++) {
														// Display incoming message
														if (messages.getJSONObject(i).getString("_2").equals("IMS")) {
															main.messageController.displayIncomingMessage(
																messages.getJSONObject(i).getString("_1"));
															
														} else if (messages.getJSONObject(i).getString("_2").equals("SCAL")) {															
															main.messageController.displayIncomingMessage(
																messages.getJSONObject(i).getString("_1"));
			
															// Update Accepted Services
															main.getAcceptedServices();
															
															if (main.service.dialogServiceDetails != null) {
																if (main.service.dialogServiceDetails.isShowing()) {
																	main.service.dialogServiceDetails.cancel();
																}
															}
														}	
													}
												} catch (Exception ex) {}
											}
										});
									}
									
									// play notification sound if dispatch queue is higher than it was
									if (jsonRequest.getInt("q") > shownQueueCount) 
									{
										// Example: a label showing "3" and a reply with q of 5
										// plays the sound; a blank label parses to 0, so any
										// positive q sounds.
										main.sounds.playSound(R.raw.newdispatchqueueservice, false);										
									}
									
								}								
							}
							// The same pause is taken in the catch, so a failing request is
							// retried once per refresh period rather than in a tight loop.
							Thread.sleep(main.server.refresh_time);
						} catch (Exception e) {
							if (main != null  && main.server != null) {
								main.DebugLog("---SRV1", e.toString(), true);								
							}
							try {
								Thread.sleep(main.server.refresh_time);
							} catch (Exception ex) {}
						}
					}
					// Reached only after is_destroyed is set; Dispose runs last because it nulls
					// main, which the lines before still use.
					main.DebugLog("", "--- SERVER THREAD TRASHED ---", true);
					t.interrupt();
					t = null;
					Dispose();
				}
			});
			
			// The thread is started right away, so polling begins as soon as the object is built.
			if (t != null) {
				if (!t.isAlive()) {
					t.start();
				}
			}
		}		
	}
	
	/**
	 * Drops every held reference; it is called by the polling thread itself after the loop ends.
	 */
	public void Dispose() {
		jsonRequest = null;
		services = null;
		messages = null;
		location = null;
		main = null;
	}
	
	
	/**
	 * Returns the parsed value, or 0 for blank or unparsable text, with a parse failure logged;
	 * "abc" gives 0.
	 */
	private int tryParseInt(String value) {  
	    try {  
	    	if (!value.trim().equals("")) 
	    		return Integer.parseInt(value);
	    } catch(Exception e) {
	    	main.DebugLog("iParse", e.toString(), true);
	    }  
	    return 0;  
	}
	
	/**
	 * Called with q, z and c in that order, so the label reads c followed by z in brackets; z "4"
	 * and c "A" give "A [ 4 ]".
	 */
	private void updateZoneStats(final String queueCount, final String cureent_position, final String zone) {
		main.mHandler.post(new Runnable() {
			@Override
			public void run() {
                // Checked inside the runnable because it runs later on the UI thread, when the
                // controller may not be set.
                if (main.navTabController != null) {
                    main.navTabController.currentDispatchQueueCount.setText(queueCount);
                    main.navTabController.currentZone.setText(zone + " [ " + cureent_position + " ]");
                }
			}
		});
	}
}
