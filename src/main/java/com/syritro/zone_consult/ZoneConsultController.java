/*
 * Shows zone data from the server in three dialogs that share one layout: the car status of the
 * current zone, the list of macro zones, and the micro zones inside a chosen macro zone, where a
 * row can also set a service destination. Each display method builds its dialog, runs the server
 * call inside main.ProgressBar, and posts the parsing back through main.mHandler, where the
 * "response" field picks between the join form, an error toast and filling the list. A click in
 * the macro dialog opens the micro dialog with the clicked row's position, and micro clicks use
 * that position to read macroZones, so that list must still hold the rows that were shown. lvZones
 * and nav_zones_title always point at the views of the dialog opened last.
 */
package com.syritro.zone_consult;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZoneConsultController {


	Main main;
	/**
	 * The code sets each reference to null when it closes that dialog, and the null-or-not-showing
	 * check in each display method relies on this to decide whether to build a new dialog.
	 */
	Dialog dialogMacroZones, dialogMicroZones, dialogCurrentZone;
	TextView nav_zones_title;
	/**
	 * The display methods reassign this field, and the posted callbacks read it when they run, not
	 * when their request started.
	 */
	ListView lvZones;
	/**
	 * Row positions from the list views index these lists directly, so their order must match the
	 * array that was handed to the adapter.
	 */
	List<Zone> macroZones = new ArrayList<Zone>();
	List<Zone> microZones = new ArrayList<Zone>();
	List<CurrentZone> currentZones = new ArrayList<CurrentZone>();
	ZoneAdapter zoneAdapter;
	CurrentZoneAdapter currentZoneAdapter;
	
	/**
	 * Cancels only the dialogs still showing, then drops every reference, including main and the
	 * three lists, so no display method can run on this instance afterwards.
	 */
	public void Dispose() {
		macroZones = null;
		microZones = null;
		currentZones =  null;
		if (dialogMacroZones !=null)
			if (dialogMacroZones.isShowing())
				dialogMacroZones.cancel();
		dialogMacroZones = null;
		if (dialogMicroZones !=null)
			if (dialogMicroZones.isShowing())
				dialogMicroZones.cancel();
		dialogMicroZones = null;
		if (dialogCurrentZone !=null)
			if (dialogCurrentZone.isShowing())
				dialogCurrentZone.cancel();
		dialogCurrentZone = null;
		if (zoneAdapter!=null)
			zoneAdapter=null;
		if (currentZoneAdapter!=null)
			currentZoneAdapter=null;
		nav_zones_title=null;
		lvZones=null;
		main = null;		
	}

	public ZoneConsultController(Main m) {
		this.main = m;
	}

	/**
	 * Does nothing while the current-zone dialog is showing, so repeated calls do not stack
	 * dialogs.
	 */
	public void displayCurrentZone() {
		if (dialogCurrentZone == null || !dialogCurrentZone.isShowing()) {
			dialogCurrentZone = new Dialog(main);
			dialogCurrentZone.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogCurrentZone.setContentView(R.layout.layout_zones);
			dialogCurrentZone.show();
			dialogCurrentZone.setCancelable(true);
			main.setDisplayMetricsWithHeight(dialogCurrentZone);
			lvZones = (ListView) dialogCurrentZone.findViewById(R.id.nav_lv_zones);
			nav_zones_title = (TextView) dialogCurrentZone.findViewById(R.id.nav_lv_zones_title);
			nav_zones_title.setText(main.getString(R.string.hr_current_zone_status));
			// The server call and the JSON parse run inside the Runnable given to ProgressBar,
			// while all view changes are posted through main.mHandler.
			main.ProgressBar(new Runnable() {
				public void run() {
					try {
						final JSONObject zones = new JSONObject(main.server.getCurrentZoneCars());

						main.mHandler.post(new Runnable() {
							public void run() {
								try {
									// "unidentified" opens the join form, and the dialog is closed
									// because no list will be shown.
									if (zones.getString("response").equals("unidentified")) {
										main.layoutController.viewJoinForm();
										dialogCurrentZone.cancel();
										dialogCurrentZone=null;
									}
									else if (zones.getString("response").equals(
											"connectionError")) {
										main.showToast(
												main.getString(R.string.hr_connectionError),
												Color.RED);
										dialogCurrentZone.cancel();
										dialogCurrentZone=null;
									}
									else if (zones.getString("response").equals("functionDisabled")) {
										main.showToast(
												main.getString(R.string.hr_function_disabled),
												Color.RED);
										dialogCurrentZone.cancel();
										dialogCurrentZone=null;
									}
									else if (zones.getString("response").equals("ok")) {
										JSONArray datos;
										
										currentZones.clear();
										datos = zones.getJSONArray("data");

										// has_service "1" maps to occupied and any other value to
										// free, while active "0" maps to inactive and any other
										// value to active; for example
										// {"has_service":"0","active":"2"} gives free and active.
										for (int i = 0; i <= datos.length() - 1; i++) {
											CurrentZone z = new CurrentZone();
											z.carname = datos.getJSONObject(i).getString("carname");
											z.time_entered = datos.getJSONObject(i).getString("time_entered");
											if (datos.getJSONObject(i).getString("has_service").equals("1")) 
												z.has_service = main.getString(R.string.hr_status_occupied);
											else
												z.has_service = main.getString(R.string.hr_status_free);
											if (datos.getJSONObject(i).getString("active").equals("0"))
												z.active = main.getString(R.string.hr_status_inactive);
											else
												z.active = main.getString(R.string.hr_status_active);
											currentZones.add(z);
										}
										// The adapter gets a new array built from the list, so
										// later changes to currentZones do not reach it.
										currentZoneAdapter = new CurrentZoneAdapter(main, R.layout.layout_current_zone_item, currentZones.toArray(new CurrentZone[currentZones.size()]));
										lvZones.setAdapter(currentZoneAdapter);
										
										// The empty adapter is set first, then the toast is shown
										// and the dialog is closed.
										if (currentZones.size() == 0) {
											main.showToast(
													main.getString(R.string.hr_zones_not_configured),
													Color.GREEN);
											dialogCurrentZone.cancel();
											dialogCurrentZone=null;
										}
									}

								} catch (Exception ex) {
									main.DebugLog("macz2", ex.toString(), true);
								}
							}
						});
					} catch (Exception ex) {
						// A failed request or an answer that is not JSON is only logged here, and
						// the dialog stays open with an empty list.
						main.DebugLog("macz1", ex.toString(), true);
					}
				}
			});
		}
		
	}

	/**
	 * zone_consult "0" selects the set-destination title and is passed on to the server call and
	 * the micro dialog; service_number is only passed through to the micro dialog, and canceble
	 * decides whether the driver can dismiss this dialog.
	 */
	public void displayMacroZones(final String service_number, final String zone_consult, final boolean canceble) {

		if (dialogMacroZones == null || !dialogMacroZones.isShowing()) {
			dialogMacroZones = new Dialog(main);
			dialogMacroZones.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogMacroZones.setContentView(R.layout.layout_zones);
			dialogMacroZones.show();
			lvZones = (ListView) dialogMacroZones.findViewById(R.id.nav_lv_zones);
			nav_zones_title = (TextView) dialogMacroZones.findViewById(R.id.nav_lv_zones_title);
			main.setDisplayMetrics(dialogMacroZones);
			dialogMacroZones.setCancelable(canceble);

			// The click sends the row's zone id for the server request and its position, which the
			// micro dialog later uses to read this row's zone name from macroZones.
			lvZones.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
					if (position >= 0) 
						displayMicroZones(service_number, zone_consult , macroZones.get(position).id, position);
				}
			});

			if (zone_consult.equals("0")) 
				nav_zones_title.setText(main.getString(R.string.hr_macro_zone_set_destination));
			else
				nav_zones_title.setText(main.getString(R.string.hr_macro_zone_view));

			main.ProgressBar(new Runnable() {
				public void run() {
					try {
						// The server gets zone_consult, so the same dialog can list zones for
						// viewing or for picking a destination.
						final JSONObject zones = new JSONObject(main.server.getMacroZones(zone_consult));

						main.mHandler.post(new Runnable() {
							public void run() {
								try {
									if (zones.getString("response").equals("unidentified")) {
										main.layoutController.viewJoinForm();
										dialogMacroZones.cancel();
										dialogMacroZones=null;
									}
									else if (zones.getString("response").equals("connectionError")) {
										main.showToast(
												main.getString(R.string.hr_connectionError),
												Color.RED);
										dialogMacroZones.cancel();
										dialogMacroZones=null;
									}
									else if (zones.getString("response").equals("functionDisabled")) {
										main.showToast(
												main.getString(R.string.hr_function_disabled),
												Color.RED);
										dialogMacroZones.cancel();
										dialogMacroZones=null;
									}
									else if (zones.getString("response").equals("ok")) {

										JSONArray datos;

										macroZones.clear();
										datos = zones.getJSONArray("data");

										for (int i = 0; i <= datos.length() - 1; i++) {
											Zone z = new Zone();
											z.id = datos.getJSONObject(i).getString("id");
											z.zone = datos.getJSONObject(i).getString("zone");
											z.free = datos.getJSONObject(i).getString("free");
											z.occupied = datos.getJSONObject(i).getString("occupied");
											z.inactive = datos.getJSONObject(i).getString("inactive");
											z.zone_locked = datos.getJSONObject(i).getString("zone_locked");
											macroZones.add(z);
										}
										// Both macro and micro lists share the single zoneAdapter
										// field, so it holds whichever list was filled last.
										zoneAdapter = new ZoneAdapter(main, R.layout.layout_zone_item, macroZones.toArray(new Zone[macroZones.size()]));
										lvZones.setAdapter(zoneAdapter);
										if (macroZones.size() == 0) {
											main.showToast(
													main.getString(R.string.hr_zones_not_configured),
													Color.GREEN);
											dialogMacroZones.cancel();
											dialogMacroZones=null;
										}
									}
								} catch (Exception ex) {
									main.DebugLog("macz2", ex.toString(), true);
									// An answer that can't be read closes the dialog, which may
									// not be cancelable.
									if (dialogMacroZones != null) {
										dialogMacroZones.cancel();
										dialogMacroZones=null;
									}
								}
							}
						});
					} catch (Exception ex) {
						// The close is posted through main.mHandler like the success path, and it
						// is needed because a dialog built with canceble false could not be
						// dismissed otherwise.
						main.DebugLog("macz1", ex.toString(), true);
						main.mHandler.post(new Runnable() {
							public void run() {
								if (dialogMacroZones != null) {
									dialogMacroZones.cancel();
									dialogMacroZones=null;
								}
							}
						});
					}
				}
			});

		}
	}

	/**
	 * Sends the micro zone name, the macro zone name at macro_list_id, the micro zone id and
	 * service_number to changeDestination; both list lookups happen inside the ProgressBar
	 * Runnable, so they read the lists as they are at that moment.
	 */
	private void updateService(final int position, final String service_number, final int macro_list_id) {
		main.ProgressBar(new Runnable() {
			public void run() {
				try {
					final JSONObject jsonChange = new JSONObject(main.server.changeDestination(
							microZones.get(position).zone,
							macroZones.get(macro_list_id).zone,
							microZones.get(position).id,
							service_number));

					main.mHandler.post(new Runnable() {
						public void run() {
							try {
								// "unidentified" closes both dialogs, while "connectionError"
								// below closes only the micro dialog, leaving the macro list open
								// for another pick; any other response leaves both dialogs open.
								if (jsonChange.getString("response").equals("unidentified")) {
									main.layoutController.viewJoinForm();
									dialogMicroZones.cancel();
									dialogMicroZones=null;
									if (dialogMacroZones!=null)
										if (dialogMacroZones.isShowing()){
											dialogMacroZones.cancel();
											dialogMacroZones=null;
										}
								}
								else if (jsonChange.getString("response").equals("connectionError")) {
									main.showToast(
											main.getString(R.string.hr_connectionError),
											Color.RED);
									dialogMicroZones.cancel();
									dialogMicroZones=null;
								}
								else if (jsonChange.getString("response").equals("ok")) {
									dialogMicroZones.cancel();
									dialogMicroZones=null;
									if (dialogMacroZones!=null)
										if (dialogMacroZones.isShowing()){
											dialogMacroZones.cancel();
											dialogMacroZones=null;
										}
									// After both dialogs close, the "active_services" array from
									// the same answer goes to navTabController to refresh the list
									// of active services.
									main.navTabController.showActiveServices(jsonChange.getJSONArray("active_services"));

								}
							} catch (Exception ex) {
								main.DebugLog("cDe2", ex.toString(), true);
							}
						}
					});
				} catch (Exception ex) {
					main.DebugLog("cDe1", ex.toString(), true);
				}
			}
		});

	}

	/**
	 * macro_list_id is the row position in macroZones of the macro zone the micro list belongs to,
	 * and it is used to look up that zone's name.
	 */
	public void displayMicroZones(final String service_number, final String zone_consult, final String macro_zone_id, final int macro_list_id) {
		if (dialogMicroZones == null || !dialogMicroZones.isShowing()) {
			dialogMicroZones = new Dialog(main);
			dialogMicroZones.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogMicroZones.setContentView(R.layout.layout_zones);
			main.setDisplayMetricsWithHeight(dialogMicroZones);
			dialogMicroZones.show();			
			
			lvZones = (ListView) dialogMicroZones.findViewById(R.id.nav_lv_zones);
			nav_zones_title = (TextView) dialogMicroZones.findViewById(R.id.nav_lv_zones_title);

			// Only in set-destination mode do rows react to clicks; in view mode the list is
			// display only.
			if (zone_consult.equals("0")) {
				nav_zones_title.setText(main.getString(R.string.hr_micro_zone_set_destination));
				dialogMicroZones.setCancelable(true);
				lvZones.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
						if (position >= 0) { 
							// service_start "1" always updates the service; otherwise a
							// service_number other than "0" updates it, and "0" starts a new
							// service instead, e.g. service_start "0" with service_number "0"
							// calls startServiceNow and closes both dialogs.
							if (main.server.service_start.equals("1")) 
								updateService(position, service_number, macro_list_id);
							else {
								if (!service_number.equals("0"))
									updateService(position, service_number, macro_list_id);
								else {
									main.newService.startServiceNow(microZones.get(position).zone,
											macroZones.get(macro_list_id).zone,
											microZones.get(position).id);
									if (dialogMicroZones!=null){
										dialogMicroZones.cancel();
										dialogMicroZones=null;
									}
									if (dialogMacroZones!=null){
										dialogMacroZones.cancel();
										dialogMacroZones=null;
									}
								}
							}
						}
					}
				});
			}
			else {
				dialogMicroZones.setCancelable(true);
				nav_zones_title.setText(main.getString(R.string.hr_micro_zone_view));
			}

			main.ProgressBar(new Runnable() {
				public void run() {
					try {
						// The request carries the service number, the mode and the macro zone id
						// from the clicked macro row.
						final JSONObject zones = new JSONObject(main.server.getMicroZones(service_number, zone_consult,macro_zone_id));

						main.mHandler.post(new Runnable() {
							public void run() {
								try {
									// Unlike the other responses, "unidentified" here opens the
									// join form without closing the micro dialog.
									if (zones.getString("response").equals("unidentified"))
										main.layoutController.viewJoinForm();
									else if (zones.getString("response").equals("connectionError")) {
										main.showToast(
												main.getString(R.string.hr_connectionError),
												Color.RED);
										dialogMicroZones.cancel();
										dialogMicroZones=null;
									}
									else if (zones.getString("response").equals("functionDisabled")) {
										main.showToast(
												main.getString(R.string.hr_function_disabled),
												Color.RED);
										dialogMicroZones.cancel();
										dialogMicroZones=null;
									}
									else if (zones.getString("response").equals("ok")) {

										JSONArray datos;

										microZones.clear();
										datos = zones.getJSONArray("data");

										for (int i = 0; i <= datos.length() - 1; i++) {
											Zone z = new Zone();
											z.id = datos.getJSONObject(i).getString("id");
											z.zone = datos.getJSONObject(i).getString("zone");
											z.free = datos.getJSONObject(i).getString("free");
											z.occupied = datos.getJSONObject(i).getString("occupied");
											z.inactive = datos.getJSONObject(i).getString("inactive");
											z.zone_locked = datos.getJSONObject(i).getString("zone_locked");
											microZones.add(z);
										}
										// An empty micro list shows no toast, and the dialog stays
										// open with no rows.
										zoneAdapter = new ZoneAdapter(main, R.layout.layout_zone_item, microZones.toArray(new Zone[microZones.size()]));
										lvZones.setAdapter(zoneAdapter);
									}
								} catch (Exception ex) {
									main.DebugLog("micz2", ex.toString(), true);
								}
							}
						});
					} catch (Exception ex) {
						// Request failures are only logged, and the micro dialog stays open.
						main.DebugLog("micz1", ex.toString(), true);
					}
				}
			});
		}
	}


}
