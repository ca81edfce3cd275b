/*
 * Shows a dialog where the user searches for and picks a street, reading streets through
 * main.databaseController. When the local store returns no streets, it downloads them from the
 * server inside main.ProgressBar, saves them, and posts the redraw to main.mHandler. Picking a row
 * either sends a destination change for a service number, or starts a new service with that street
 * when main.server.service_start is "0". The streets field is shared by the search, download and
 * click handlers, so a clicked position indexes whichever list was assigned there last.
 */
package com.syritro.streets;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StreetController {

	Dialog dialog;
	Main main;
	ListView lvStreets;
	EditText etSearch;
	/**
	 * Backs the list view; search, reload and download all replace this list, and click positions
	 * are resolved against it.
	 */
	List<Street> streets;
	StreetAdapter streetsAdapter; 

	public StreetController(Main main) {
		this.main = main;
		this.streets = new ArrayList<Street>();
	}
	
	/**
	 * Cancels a showing dialog and drops every reference; a later showStreetsDialog call rebuilds
	 * the list and the dialog.
	 */
	public void Dispose() {
	    if (dialog != null && dialog.isShowing())
            dialog.cancel();
	    
	    dialog = null;
	    
	    if (streetsAdapter != null)
	        streetsAdapter = null;
	    
	    lvStreets = null;
	    etSearch = null;
	    
	    streets = null;
	    
	    main = null;
	}


	/**
	 * Does nothing while a dialog is already showing. cancelable sets whether the dialog can be
	 * dismissed, and change_service makes a click send a destination change instead of starting a
	 * service.
	 */
	public void showStreetsDialog(final String service_number, boolean cancelable, final boolean change_service) {
		if (dialog == null || !dialog.isShowing()) {
		    // Dispose or a finished pick may have nulled the list.
		    if (streets == null)
		        streets = new ArrayList<Street>();
		    
			dialog = new Dialog(main);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.layout_streets);
			dialog.show();
			dialog.setCancelable(cancelable);
			
			main.setDisplayMetricsWithHeight(dialog);

			lvStreets 	= (ListView) dialog.findViewById(R.id.lay_streets_lvStreets);
			etSearch 	= (EditText) dialog.findViewById(R.id.lay_streets_etSearch);

			etSearch.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				public void afterTextChanged(Editable s) {
					
					// With two or more characters the database query filters the list. With fewer,
					// for example a single letter, displayStreets(true) shows the full list again
					// and queries it a second time.
					if (etSearch.getText().toString().length() >= 2) {
						streets = main.databaseController.getStreets(etSearch.getText().toString());
						displayStreets(false);
					}
					else {
						streets = main.databaseController.getStreets("");
						displayStreets(true);
					}
				}
			});

			lvStreets.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, final int position,long id) {

					if (position < 0)
					    return;
					
					// Without change_service, a pick only starts a service when service_start is
					// "0"; otherwise the click does nothing and the dialog stays open.
					if (change_service) {
					    updateService(position, service_number);
					}
					else if (main.server.service_start.equals("0")) {
						main.newService.startServiceNow(streets.get(position).street, streets.get(position).city, streets.get(position).zone_id);
						
						// Closing the dialog and nulling the list ends this pick, so the next
						// showStreetsDialog call starts fresh.
						if (dialog != null) {
						    dialog.cancel();
		                    streets = null;
		                    dialog = null;
						}
					}
				}
			});

			// An empty filter returns every stored street.
			streets = main.databaseController.getStreets("");

			// An empty local store triggers a download; otherwise the stored list is shown at
			// once.
			if (streets.size() == 0) {
                main.ProgressBar(new Runnable() {

                    public void run() {
                        try {
                            // The server call runs inside main.ProgressBar, and each UI change
                            // below is posted to main.mHandler.
                            final JSONObject jsonStreets = new JSONObject(main.server.downloadStreet());

                            // On a connection error the dialog closes with a red toast instead of
                            // staying empty.
                            if (jsonStreets.getString("response").equals("connectionError")) {
                                main.mHandler.post(new Runnable() {
                                    public void run() {
                                        main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
                                        streets = null;
                                        dialog.cancel();
                                        dialog = null;
                                    }
                                });
                            }
                            else if (jsonStreets.getString("response").equals("ok")) {
                                // The data array is saved before the redraw, so
                                // displayStreets(true) reads back the rows just stored; any
                                // response other than these two changes nothing.
                                main.databaseController.downloadStreets(jsonStreets.getJSONArray("data"));
                                
                                main.mHandler.post(new Runnable() {
                                    public void run() {
                                        displayStreets(true);
                                    }
                                });
                            }
                        } catch (final Exception e2) {
                            // Network or JSON failures are only logged, and the dialog stays open.
                            main.DebugLog("dlStreet2", e2.toString(), true);
                        }
                    }
                });
            }
			else
			    displayStreets(false);
		}
	}
	
	/**
	 * Sends the picked street, city and zone with the service number to the server, then handles
	 * the reply on main.mHandler. The row is read when the runnable runs, so streets must still
	 * hold the list that was clicked.
	 */
	private void updateService(final int position, final String service_number) {
		main.ProgressBar(new Runnable() {
			public void run() {
				try {
					final JSONObject jsonChange = new JSONObject(
							main.server.changeDestination(streets.get(position).street, 
									                      streets.get(position).city, 
									                      streets.get(position).zone_id, 
									                      service_number));

					main.mHandler.post(new Runnable() {
						public void run() {
							try {
								// An unidentified reply switches to the join form and closes the
								// dialog.
								if (jsonChange.getString("response").equals("unidentified")) {
									main.layoutController.viewJoinForm();
									
									if (dialog != null && dialog.isShowing()) {
									    streets.clear();
	                                    streets = null;
	                                    dialog.cancel();
	                                    dialog = null;
	                                }
								}
								else if (jsonChange.getString("response").equals("connectionError"))
									main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
								else if (jsonChange.getString("response").equals("ok")) {
									// On ok the dialog closes and the returned active_services
									// array refreshes the active services tab.
									dialog.cancel();
                                    dialog = null;
                                    
                                    if (dialog != null && dialog.isShowing()) {
                                        streets.clear();
                                        streets = null;
                                        dialog.cancel();
                                        dialog = null;
                                    }
                                    
									main.navTabController.showActiveServices(jsonChange.getJSONArray("active_services"));
								}
							} catch (final Exception e3) {
								// Failures while reading the reply are logged as cDe2, and
								// failures in the request itself as cDe1.
								main.DebugLog("cDe2", e3.toString(), true);
							}
						}
					});
				} catch (final Exception e4) {
					main.DebugLog("cDe1", e4.toString(), true);
				}
			}
		});
	}

	/**
	 * When reload is true, the list is queried again with every street; when false, the current
	 * list is shown. Each call builds a new adapter from an array copy, so a list of 3 streets
	 * gives a 3-element array.
	 */
	private void displayStreets(boolean reload) {		
		if (reload)
		    streets = main.databaseController.getStreets("");
		
        streetsAdapter = new StreetAdapter(main, R.layout.layout_street_item, streets.toArray(new Street[streets.size()]));
		lvStreets.setAdapter(streetsAdapter);
	}
}
