/*
 * Polls a server for queued ride services, shows them in a list, and lets the driver accept one
 * with a chosen ETA. The constructor starts a background thread that fetches the queue every
 * main.server.lic_refresh_time milliseconds while the queue layout is visible, and
 * showDispatchQueue fetches it on demand through main.ProgressBar. Both paths post the JSON to the
 * UI thread through main.mHandler. There they check response, allowed and active, load the ETA
 * options into main.eta_definition and rebuild the list with dispatchQueueShow. Tapping a row
 * opens a details dialog whose ETA buttons call acceptService, which reports the server's answer
 * and closes the dialog.
 */
package com.syritro.dispatch_queue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DispatchQueue {
	
	/**
	 * Host activity that supplies the server connection, UI handler, layout controller, toasts and
	 * ETA definition; Dispose sets it to null, after which no other method here can run.
	 */
	Main main;
	/**
	 * Null, or not showing, means viewDetails builds a fresh dialog; acceptService sets it to null
	 * after cancelling it.
	 */
	Dialog dialogDispatchQueueDetails;
	/**
	 * Service last passed to viewDetails; acceptService sends its service_number to the server.
	 */
	Dispatch_queue_item selected_dq_service;
	/**
	 * Time in milliseconds of the last manual fetch; starting at 0 lets the first
	 * showDispatchQueue call pass the 5-second check.
	 */
	long last_dispatch_queue_refresh_time = 0;
	Calendar calendar;
	/**
	 * Rows behind the list view, rebuilt by dispatchQueueShow; click positions index into it
	 * because the adapter gets an array built from this list.
	 */
	List<Dispatch_queue_item> LIST_dispatch_queue = new ArrayList<Dispatch_queue_item>();
	ListView lvDispatchQueue;
    Dispatch_queue_adapter dispatchQueueAdapter;
    Thread reloadThread;
    /**
     * Read once per pass of the polling loop; once it is true the thread ends after its current
     * sleep.
     */
    public boolean is_disposed = false;
	
    TextView tvTitle;
	TextView tvFromZone;
	TextView tvFromAddress;
	TextView tvFromHouseNo;
	TextView tvFromCity;
	TextView toToZone;
	TextView tvToAddress;
	TextView tvToHouseNo;
	TextView tvToCity;
	TextView tvPassengerCount;
	TextView tvPassengerName;
	TextView tvDetails;
	Button btnEtaOption1;
	Button btnEtaOption2;
	Button btnEtaOption3;
	Button btnEtaOption4;
	Button btnEtaOption5;
	Button btnEtaOption6;
	Button btnEtaOption7;
	
	
	/**
	 * Needs main's current layout to contain nav_lv_dispatch_queue, because the lookup result is
	 * used without a null check.
	 */
	public DispatchQueue(Main mainActivity) {
		
		main = mainActivity;
		calendar = Calendar.getInstance();
		
		lvDispatchQueue = (ListView)main.findViewById(R.id.nav_lv_dispatch_queue);
		lvDispatchQueue.setOnItemClickListener(new OnItemClickListener() {
    		
    	    @Override
    	    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    	    		
    	    		// Looks the row up by position in LIST_dispatch_queue, so the list must still
    	    		// match the rows the adapter shows.
    	    		if(position>=0)
    	    			viewDetails(LIST_dispatch_queue.get(position));
    	    	}
    	    });
		
		if(reloadThread==null)
		{
        reloadThread = new Thread(new Runnable(){

		public void run() {
			
			// The flag is checked only here, so stopping can take up to one full lic_refresh_time
			// after is_disposed becomes true.
			while(is_disposed==false)
			{
				try {
			
					// A hidden queue panel causes no network calls; the thread only sleeps and
					// checks again.
					if(main.layoutController.layout_navigator_dispatchqueue.getVisibility()==View.VISIBLE)
					{
						// The blocking network call and JSON parsing run on this background
						// thread, and only the parsed object is handed to the UI thread.
						final JSONObject jsonDispatchQueue = new JSONObject(
								main.server.getDispatchQueue());
						
						// Views may only be changed on the UI thread, so all handling of the
						// response is posted to main.mHandler.
						main.mHandler.post(new Runnable(){
							public void run()
							{
								try
								{
									if (jsonDispatchQueue.getString("response").equals(
									"unidentified")) {
								// driver account unidentified
										main.layoutController.viewJoinForm();
								}
								else if (jsonDispatchQueue.getString("response").equals(
									"connectionError")) {
								// connection error
								main.showToast(main.getString(R.string.hr_connectionError),
										Color.RED);
								} else if (jsonDispatchQueue.getString("response").equals(
										"ok")) {
									
									// The checks run in order: allowed "0" wins over active "0",
									// and the list is loaded only when neither is "0".
									if(jsonDispatchQueue.getString("allowed").equals("0")){
										main.showToast(main.getString(R.string.hr_dispatch_queue_disabled),
												Color.RED);
										}
									else if(jsonDispatchQueue.getString("active").equals("0")){
											main.showToast(main.getString(R.string.hr_cannot_view_dispatch_queue_inactive),
													Color.RED);
										}
										
									else
									{
										// ETA options are loaded before the list is rebuilt, so a
										// details dialog opened afterwards shows the current
										// options.
										main.eta_definition.loadETA(jsonDispatchQueue.getJSONArray("eta"));
										
									// Passing true marks an automatic refresh, which keeps an
									// empty queue from raising a toast on every poll.
									dispatchQueueShow(
											jsonDispatchQueue.getJSONArray("services"),true);
									}
									}
									
							}
							catch (Exception ex) {
								main.DebugLog("DQ1",ex.toString(),true);
							}
							}
						});
							
						// Logged right after posting, before the posted Runnable has necessarily
						// run.
						main.DebugLog("", "Dispatch queue refreshed !", false);
					}
					
					
					Thread.sleep(main.server.lic_refresh_time);
					
				} 
				catch(Exception ex)
				{
					// Any failure, such as a network error or bad JSON, is logged and followed by
					// the same wait, so a lasting error repeats once per interval instead of
					// looping without pause.
					try
					{
						main.DebugLog("licRef1",ex.toString(),true);
						Thread.sleep(main.server.lic_refresh_time);
					}catch(Exception e){}
				}
			}
			
			// disposed: release the refresh thread
			reloadThread.interrupt();
			reloadThread = null;
			
			// main is null after Dispose, so the log call is skipped in that case.
			if(main!=null)
				main.DebugLog("DISPATCH-QUEUE", "--- THREAD TRASHED ---", true);
			
		}});
		
		// The thread is started only if it is not already running.
		if(reloadThread!=null)
			if(!reloadThread.isAlive())
				reloadThread.start();
		}
			
	}
	
	/**
	 * Releases the list, dialog, views and main; it does not change is_disposed, so the polling
	 * loop stops only when that flag is set.
	 */
	public void Dispose(){
		
		lvDispatchQueue = null;
		LIST_dispatch_queue = null;
		selected_dq_service = null;
		if(dialogDispatchQueueDetails != null){
			// An open dialog is cancelled before its reference is dropped.
			if(dialogDispatchQueueDetails.isShowing())
				dialogDispatchQueueDetails.cancel();
			dialogDispatchQueueDetails = null;
		}
		if(dispatchQueueAdapter != null)
			dispatchQueueAdapter = null;
		tvTitle = null;
		tvFromZone = null;
		tvFromAddress = null;
		tvFromHouseNo = null;
		tvFromCity = null;
		toToZone = null;
		tvToAddress = null;
		tvToHouseNo = null;
		tvToCity = null;
		tvPassengerCount = null;
		tvPassengerName = null;
		tvDetails = null;
		btnEtaOption1 = null;
		btnEtaOption2 = null;
		btnEtaOption3 = null;
		btnEtaOption4 = null;
		btnEtaOption5 = null;
		btnEtaOption6 = null;
		btnEtaOption7 = null;
		calendar = null;
		main = null;
	}
	
	/**
	 * Shows the given service in a dialog with up to seven ETA buttons; an option equal to "0"
	 * hides its button, otherwise the option text becomes the label, e.g. eta_option3 "0" removes
	 * the third button.
	 */
	public void viewDetails(Dispatch_queue_item service){
		
		
		selected_dq_service = service;
		// selected_dq_service is replaced even when a dialog is already showing; in that case no
		// new dialog is built, but acceptService will read the new value.
		if(dialogDispatchQueueDetails == null || dialogDispatchQueueDetails.isShowing()==false){
	    	
			dialogDispatchQueueDetails = new Dialog(main);
			dialogDispatchQueueDetails
					.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogDispatchQueueDetails
					.setContentView(R.layout.layout_service_accept);
			main.setDisplayMetrics(dialogDispatchQueueDetails);
			dialogDispatchQueueDetails.setCancelable(true);
			// The views looked up below exist as soon as setContentView has run, so the dialog can
			// be shown first.
			dialogDispatchQueueDetails.show();
			
			tvTitle = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_title);
			tvTitle.setText(main.getString(R.string.hr_service_details));
			
			tvFromZone = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_from_zone);
			tvFromZone.setText(selected_dq_service.from_zone);
			tvFromAddress = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_from_address);
			tvFromAddress.setText(selected_dq_service.from_Address);
			tvFromHouseNo = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_from_house_no);
			tvFromHouseNo.setText(selected_dq_service.from_house_no);
			tvFromCity = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_from_city);
			tvFromCity.setText(selected_dq_service.from_city);
			
			toToZone = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_to_zone);
			toToZone.setText(selected_dq_service.to_zone);
			tvToAddress = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_to_address);
			tvToAddress.setText(selected_dq_service.to_address);
			tvToHouseNo = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_to_house_no);
			tvToHouseNo.setText(selected_dq_service.to_house_no);
			tvToCity = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_to_city);
			tvToCity.setText(selected_dq_service.to_city);
			
			tvPassengerCount = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_passanger_number);
			tvPassengerCount.setText(selected_dq_service.passanger_number);
			tvPassengerName = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_passanger_name);
			tvPassengerName.setText(selected_dq_service.passanger_name);
			tvDetails = (TextView) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_details);
			tvDetails.setText(selected_dq_service.details);
			
			btnEtaOption1 = (Button) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_eta1);
			btnEtaOption2 = (Button) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_eta2);
			btnEtaOption3 = (Button) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_eta3);
			btnEtaOption4 = (Button) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_eta4);
			btnEtaOption5 = (Button) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_eta5);
			btnEtaOption6 = (Button) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_eta6);
			btnEtaOption7 = (Button) dialogDispatchQueueDetails.findViewById(R.id.nav_dq_view_eta7);
			
			// "0" is the marker for an unused ETA slot.
			if(main.eta_definition.eta_option1.equals("0"))
				btnEtaOption1.setVisibility(Button.GONE);
			else
				btnEtaOption1.setText(main.eta_definition.eta_option1);
			
			if(main.eta_definition.eta_option2.equals("0"))
				btnEtaOption2.setVisibility(Button.GONE);	
			else
				btnEtaOption2.setText(main.eta_definition.eta_option2);
			
			if(main.eta_definition.eta_option3.equals("0"))
				btnEtaOption3.setVisibility(Button.GONE);
			else
				btnEtaOption3.setText(main.eta_definition.eta_option3);
			
			if(main.eta_definition.eta_option4.equals("0"))
				btnEtaOption4.setVisibility(Button.GONE);
			else
				btnEtaOption4.setText(main.eta_definition.eta_option4);
			
			if(main.eta_definition.eta_option5.equals("0"))
				btnEtaOption5.setVisibility(Button.GONE);
			else
				btnEtaOption5.setText(main.eta_definition.eta_option5);
			
			if(main.eta_definition.eta_option6.equals("0"))
				btnEtaOption6.setVisibility(Button.GONE);
			else
				btnEtaOption6.setText(main.eta_definition.eta_option6);
			
			if(main.eta_definition.eta_option7.equals("0"))
				btnEtaOption7.setVisibility(Button.GONE);
			else
				btnEtaOption7.setText(main.eta_definition.eta_option7);
			
			// Each button passes its own option text and itself, so acceptService sends that ETA
			// and disables only the pressed button.
			btnEtaOption1.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v){
					
					acceptService(main.eta_definition.eta_option1, btnEtaOption1);
					
				}
			});
			
			btnEtaOption2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					
					acceptService(main.eta_definition.eta_option2, btnEtaOption2);
				}
			});
			
			btnEtaOption3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					
					acceptService(main.eta_definition.eta_option3, btnEtaOption3);
				}
			});
			
			btnEtaOption4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					
					acceptService(main.eta_definition.eta_option4, btnEtaOption4);
				}
			});
			
			btnEtaOption5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					
					acceptService(main.eta_definition.eta_option5, btnEtaOption5);
				}
			});
			
			btnEtaOption6.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					
					acceptService(main.eta_definition.eta_option6, btnEtaOption6);
				}
			});
			
			btnEtaOption7.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					
					acceptService(main.eta_definition.eta_option7, btnEtaOption7);
				}
			});
	    }
	}
	
	/**
	 * Runs startDispatchQueueService for selected_dq_service with the given ETA inside
	 * main.ProgressBar, then on the UI thread turns the button back on and acts on the server's
	 * response.
	 */
	private void acceptService(final String ETA, final Button btn){
		
		// Blocks repeat taps during the request; the button is turned back on only once a response
		// is parsed and posted, so if the request throws, it stays disabled.
		btn.setEnabled(false);
		
		main.ProgressBar(new Runnable(){

			public void run() {
				
				try
				{
					final JSONObject jsonAccept = new JSONObject(
							main.server.startDispatchQueueService(selected_dq_service.service_number,ETA));
							
					main.mHandler.post(new Runnable(){
						public void run()
						{
							try
							{
								// The button is turned back on before the response is checked, so
								// an unrecognised response still leaves it usable.
								btn.setEnabled(true);
								
								if (jsonAccept.getString("response").equals(
					    		"unidentified")) {
								// driver account unidentified
								main.layoutController.viewJoinForm();
								}
								else if (jsonAccept.getString("response").equals(
					    		"connectionError")) {
							// connection error
							main.showToast(main.getString(R.string.hr_connectionError),
									Color.RED);
							} else if (jsonAccept.getString("response").equals(
					    		"maxServiceCountReached")) {
							// The driver already has the most services the server allows, so the
							// dialog closes and the accepted-services view opens.
							main.showToast(main.getString(R.string.hr_max_service_count_reached),
									Color.RED);
							//ZATVORI DATA PRIHVATA I OTVORI PROZOR ZA AKTIVNE VOŽNJE
							dialogDispatchQueueDetails.cancel();
							dialogDispatchQueueDetails = null;
							main.layoutController.viewNavigatorAcceptedServices();
							
							} else if (jsonAccept.getString("response").equals(
					    		"serviceDispatched"))
							{
								// The service has already been dispatched; only the dialog is
								// closed.
								main.showToast(main.getString(R.string.hr_service_dispatched),
										Color.RED);
								
								//ZATVORI DATA PRIHVATA
								dialogDispatchQueueDetails.cancel();
								dialogDispatchQueueDetails = null;
								}
							else if (jsonAccept.getString("response").equals(
					    		"ok"))
							{
								main.showToast(main.getString(R.string.hr_service_accept_ok),
										Color.RED);
								
								//ZATVORI DATA PRIHVATA USPJEŠNO I PRIKAŽI NAJNOVIJU AKTIVNU VOŽNJU
								dialogDispatchQueueDetails.cancel();
								dialogDispatchQueueDetails = null;
								// The returned active_services array is handed to the tab
								// controller to show.
								main.navTabController.showActiveServices(jsonAccept.getJSONArray("active_services"));
								
								}
							}
							catch(Exception ex) {
								main.DebugLog("dqa1",ex.toString(),true);
							}
							
						}});
				}
				catch(Exception ex) {
					main.DebugLog("dqa1",ex.toString(),true);
				}
				
			}});
	}
	
    /**
     * Always switches to the queue layout, then fetches only if at least 5000 ms have passed since
     * the last manual fetch.
     */
    public void showDispatchQueue(){
    	main.layoutController.viewNavigatorDispatchQueue();
    	calendar = Calendar.getInstance();
    	//REFRESH DISPATCH QUEUE MAX 1x IN 5 seconds
    	if((calendar.getTimeInMillis() - last_dispatch_queue_refresh_time) < 5000)
    		return;
    	
    	// Example: a last fetch at 10,000 ms and a call at 13,000 ms gives 3,000 < 5000, so it
    	// returns and keeps the old rows. The time is stored before the request, so a failed fetch
    	// still blocks retries for 5 seconds.
    	last_dispatch_queue_refresh_time = calendar.getTimeInMillis();
    	// Old rows are removed and the adapter detached, so the list is empty while the request
    	// runs.
    	LIST_dispatch_queue.clear();
    	lvDispatchQueue.setAdapter(null);

    	main.ProgressBar(new Runnable() {
    		
 			public void run() {
 					try
			{
		    	// DEMAND FOR DISPATCH QUEUE
			 	final JSONObject jsonDispatchQueue = new JSONObject(
			 			main.server.getDispatchQueue());
			 	
			 	main.mHandler.post(new Runnable(){
					public void run(){
	    						try
							{
			 				if (jsonDispatchQueue.getString("response").equals(
									"unidentified")) {
								// driver account unidentified
									main.layoutController.viewJoinForm();
							}
							else if (jsonDispatchQueue.getString("response").equals(
								"connectionError")) {
							// connection error
							main.showToast(main.getString(R.string.hr_connectionError),
									Color.RED);
							} else if (jsonDispatchQueue.getString("response").equals(
									"ok")) {
								
								if(jsonDispatchQueue.getString("allowed").equals("0")){
									main.showToast(main.getString(R.string.hr_dispatch_queue_disabled),
											Color.RED);
									}
								else if(jsonDispatchQueue.getString("active").equals("0")){
										main.showToast(main.getString(R.string.hr_cannot_view_dispatch_queue_inactive),
												Color.RED);
									}
									
								else
								{
									main.eta_definition.loadETA(jsonDispatchQueue.getJSONArray("eta"));
								
									// Passing false lets an empty queue raise a toast, since the
									// driver asked for this fetch.
									dispatchQueueShow(
										jsonDispatchQueue.getJSONArray("services"),false);
								}
								}
								
						}
						catch (Exception ex) {
							main.DebugLog("DQ1",ex.toString(),true);
						}
					}
					});
    		}
    	 catch (Exception ex) {
			// Covers failures of the network call or of parsing on the worker thread; no toast is
			// shown for these.
			main.DebugLog("DQ2",ex.toString(),true);
		}
    			
         }
    	
    	});

    }
    

    
    /**
     * Turns each element of services into a Dispatch_queue_item and sets a new adapter on the list
     * view; it touches views, so it must run on the UI thread.
     */
    private void dispatchQueueShow(final JSONArray services,boolean auto_refresh){
   	 
		 try
		 {
	    	main.dispatchQueue.LIST_dispatch_queue.clear();
	    	
	    	for (int i = 0; i <= services.length() - 1; i++)
	    	{
	    	Dispatch_queue_item item = new Dispatch_queue_item();
	    	// Each element must carry every numbered key read below; getString throws on a missing
	    	// key, which stops the rebuild with the list partly filled and the previous adapter
	    	// still in place.
	    	item.from_Address = services.getJSONObject(i).getString("_1");
			item.from_house_no = services.getJSONObject(i).getString("_2");
			item.from_city = services.getJSONObject(i).getString("_3");
			item.from_zone = services.getJSONObject(i).getString("_4");
			item.to_address = services.getJSONObject(i).getString("_5");
			item.to_house_no = services.getJSONObject(i).getString("_6");
			item.to_city = services.getJSONObject(i).getString("_7");
			item.to_zone = services.getJSONObject(i).getString("_8");
			item.passanger_number = services.getJSONObject(i).getString("_16");
			item.order = services.getJSONObject(i).getString("_20");
			item.service_number = services.getJSONObject(i).getString("_18");
			item.passanger_name = services.getJSONObject(i).getString("_15");
			item.details = services.getJSONObject(i).getString("_17");
			item.time_entered = services.getJSONObject(i).getString("_10");
				
			LIST_dispatch_queue.add(item);
			}
	    	
	    	
	    	// The adapter gets an array built from the list at this moment, so later changes to
	    	// the list do not reach the shown rows until the next rebuild.
	    	dispatchQueueAdapter = new Dispatch_queue_adapter(main,
                    R.layout.layout_dispatch_queue,
                    LIST_dispatch_queue.toArray(new Dispatch_queue_item[LIST_dispatch_queue.size()]));
	    	
	    	lvDispatchQueue.setAdapter(dispatchQueueAdapter);
	    	
	    	// The empty-queue toast is only for manual fetches; automatic refreshes stay silent.
	    	if (services.length()==0 && auto_refresh==false)
	    		main.showToast(main.getString(R.string.hr_no_dispatch_queue_services),
		    	                 Color.RED);
	    	return;
		 }
		 catch (Exception ex) {
				main.DebugLog("DQ3",ex.toString(),true);
		 }

		 }
}
