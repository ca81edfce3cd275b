/*
 * Holds the navigator's tab buttons, action buttons and service lists, looks them all up from
 * main's layout in the constructor and wires their click handlers. showActiveServices turns a
 * server JSON array into Active_service_item objects, splits them into main.LIST_active_services
 * and main.LIST_reserved_services, and gives each list its own adapter. The list click handlers
 * later index into those same lists by position, so the lists must keep the order the adapters
 * were built from. changeLockState is driven by the session's login state. The board button runs a
 * server request inside main.ProgressBar and posts the reply back through main.mHandler.
 */
package com.syritro.driver_lite;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syritro.data.Active_service_adapter;
import com.syritro.data.Active_service_item;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigatorTabController 
{
	public ImageButton buttonHome;
	public ImageButton buttonDispatchQueue;
	public ImageButton buttonAcceptedServices;
	public ImageButton buttonMessages;
	public Button buttonLogin;
	public Button buttonActive;
	public Button buttonMyServices;
	public Button buttonNewService;
	public Button buttonZoneConsult;
	public ListView lvAcceptedServices;
	public ListView lvReservedServices;
	public TextView currentDispatchQueueCount;
	public TextView currentZone;
	public TextView tvDriverPin;
	public TextView tvDriverPassword;
	public ImageButton btnBoardMessages;
	
	/**
	 * Rebuilt from array copies of the two lists on every successful showActiveServices call.
	 */
	Active_service_adapter activeServiceAdapter;
	Active_service_adapter reservedServiceAdapter;
	
	/**
	 * Only clears references; the listeners set in the constructor stay attached to the views.
	 */
	public void Dispose()
	{
		buttonHome = null;
		buttonDispatchQueue = null;
		buttonAcceptedServices = null;
		buttonMessages = null;
		buttonLogin = null;
		buttonActive = null;
		buttonMyServices = null;
		buttonNewService = null;
		buttonZoneConsult = null;
		lvAcceptedServices = null;
		lvReservedServices = null;
		currentDispatchQueueCount = null;
		currentZone = null;
		tvDriverPin = null;
		tvDriverPassword = null;
		btnBoardMessages = null;
		
		if(activeServiceAdapter != null)
			activeServiceAdapter = null;
		
		if(reservedServiceAdapter != null)
			reservedServiceAdapter = null;
		
		main = null;
	}
	


	/**
	 * Set in the constructor and used by every handler and method here; Dispose sets it to null.
	 */
	private Main main;
	
	/**
	 * Each findViewById must find its view in main's current layout; a missing button or list
	 * gives null and the listener setup below throws.
	 */
	public NavigatorTabController(Main m)
	{
			main = m;
			
			buttonHome = (ImageButton) main.findViewById(R.id.nav_tab_home);
			buttonDispatchQueue = (ImageButton) main.findViewById(R.id.nav_tab_dispatchqueue);
			buttonAcceptedServices = (ImageButton) main.findViewById(R.id.nav_tab_acceptedservices);
			buttonMessages = (ImageButton) main.findViewById(R.id.nav_tab_messages);
			buttonLogin = (Button) main.findViewById(R.id.nav_btn_login);
			buttonActive = (Button) main.findViewById(R.id.nav_btn_deactivate);
			buttonMyServices = (Button) main.findViewById(R.id.nav_btn_myservices);
			buttonNewService = (Button) main.findViewById(R.id.nav_btn_newservice);
			buttonZoneConsult = (Button) main.findViewById(R.id.nav_btn_zoneconsult);
			lvAcceptedServices = (ListView) main.findViewById(R.id.nav_lv_accepted_services);
			lvReservedServices = (ListView) main.findViewById(R.id.nav_lv_reserved_services);
			currentDispatchQueueCount = (TextView) main.findViewById(R.id.nav_current_dq_count);
			currentZone = (TextView) main.findViewById(R.id.nav_current_zone);
			
			tvDriverPin = (TextView) main.findViewById(R.id.textView10);
			tvDriverPassword = (TextView) main.findViewById(R.id.textView11);
			btnBoardMessages = (ImageButton) main.findViewById(R.id.nav_btn_question_board);
			
			btnBoardMessages.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// The board topics are fetched inside the ProgressBar Runnable and the reply
					// is handled in a Runnable posted to main.mHandler.
					main.ProgressBar(new Runnable()
					{

						@Override
						public void run() 
						{
							try
							{
								// A failing call or a reply that is not valid JSON is only logged
								// under DbO8.
								final JSONObject driverBoard = new JSONObject(main.server.getDriverBoardTopicsAndSections());
								
								
								
								main.mHandler.post(new Runnable()
								{									
									@Override
									public void run() 
									{
										try
										{
											// Only three response values are handled; any other
											// reply leaves the screen unchanged.
											if(driverBoard.getString("response").equals("unidentified"))
											{
												main.layoutController.viewJoinForm();
											}
											else
											if(driverBoard.getString("response").equals("connectionError"))
											{
												main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
											}
											else
												if(driverBoard.getString("response").equals("ok"))
												{
													
													// The whole reply object, not just one field, is
													// passed on for display.
													main.driverBoard.displayDriverBoard(driverBoard);
												}
										}
										catch(Exception ex)
										{
											main.DebugLog("DbO8", ex.toString(), true);
										}
									}
								});
							}
							catch(Exception ex)
							{
								main.DebugLog("DbO8", ex.toString(), true);
							}
						}
					});
				}
			});
			
			// position indexes main.LIST_active_services directly. This matches the row shown
			// because the adapter was built from toArray of that list, which keeps the list's
			// order.
			lvAcceptedServices.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
				{
					// Negative positions are ignored, so only real rows open the details.
					if(position >= 0)
					{
						main.service.viewServiceDetails(main.LIST_active_services.get(position), false);
					}
				}
			});
			
			lvReservedServices.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
				{
					if(position >= 0)
					{
						// The second argument is true here and false for the accepted list, which
						// is how the details view is told the service is reserved.
						main.service.viewServiceDetails(main.LIST_reserved_services.get(position), true);
					}
				}
			});
			
			currentZone.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					main.zones.displayCurrentZone();
				}
			});
	}
	

	/**
	 * An empty array only shows a red toast and keeps the current view; a non-empty one switches
	 * to the accepted services view. In both cases the lists are rebuilt, so an empty array leaves
	 * both lists and both adapters empty.
	 */
	public void showActiveServices(JSONArray services)
	{
		if(services.length() == 0)
		{
			main.showToast(main.getString(R.string.hr_no_assigned_services), Color.RED);
		}
		else
		{
			main.layoutController.viewNavigatorAcceptedServices();
		}
		
		// Clearing first means repeated calls replace the services instead of appending
		// duplicates.
		main.LIST_active_services.clear();
		main.LIST_reserved_services.clear();
		
		try
		{	
			// i <= length - 1 walks indices 0 to length - 1, so a three-item array reads 0, 1 and
			// 2.
			for(int i = 0; i <= services.length() - 1; i++)
			{
				// Each item's fields come from the numbered keys _1 to _34. getString throws if a
				// key is missing, which jumps to the catch below, leaves the lists holding only
				// the items read so far and skips the adapter updates.
				final Active_service_item item = new Active_service_item();
				
				
				item.from_address = services.getJSONObject(i).getString("_1");
				item.from_house_no = services.getJSONObject(i).getString("_2");
				item.from_city = services.getJSONObject(i).getString("_3");
				item.from_lat = services.getJSONObject(i).getString("_4");
				item.from_lng = services.getJSONObject(i).getString("_5");
				item.to_lat = services.getJSONObject(i).getString("_6");
				item.to_lng = services.getJSONObject(i).getString("_7");
				item.to_address = services.getJSONObject(i).getString("_8");
				item.to_house_no = services.getJSONObject(i).getString("_9");
				item.to_city = services.getJSONObject(i).getString("_10");
				item.phone_number = services.getJSONObject(i).getString("_11");
				item.passanger_number = services.getJSONObject(i).getString("_12");
				item.time_eta = services.getJSONObject(i).getString("_13");
				item.order = services.getJSONObject(i).getString("_14");
				item.service_number = services.getJSONObject(i).getString("_15");
				// Read with getInt, so the value must be a number or a string that parses as one;
				// anything else throws into the catch.
				item.service_status = services.getJSONObject(i).getInt("_16");
				item.passanger_name = services.getJSONObject(i).getString("_17");
				item.time_on_address_timeout = services.getJSONObject(i).getString("_18");
				item.from_zone = services.getJSONObject(i).getString("_19");
				item.price = services.getJSONObject(i).getString("_20");
				item.reserved = services.getJSONObject(i).getString("_21");
				item.service_source_id= services.getJSONObject(i).getString("_22");
				item.to_zone = services.getJSONObject(i).getString("_23");
				item.details = services.getJSONObject(i).getString("_24");
				item.service_pay = services.getJSONObject(i).getString("_25");
				item.finish_service_button_visible = services.getJSONObject(i).getString("_26");
				item.start_tariff = services.getJSONObject(i).getString("_27");
				item.call_clients_from_mobile = services.getJSONObject(i).getString("_28");
				item.hide_phone_number = services.getJSONObject(i).getString("_29");
				item.hide_phone_number_prefix = services.getJSONObject(i).getString("_30");
				item.start_discount = services.getJSONObject(i).getString("_31");
				item.start_discount_type = services.getJSONObject(i).getString("_32");
				item.trip_discount = services.getJSONObject(i).getString("_33");
				item.trip_discount_type = services.getJSONObject(i).getString("_34");
				
				// The same _21 value stored in item.reserved picks the list: exactly "0" goes to
				// the accepted list, and any other value, such as "1", to the reserved list.
				if(services.getJSONObject(i).getString("_21").equals("0"))
				{
					main.LIST_active_services.add(item);
				}
				else
				{
					main.LIST_reserved_services.add(item);
				}
			}
			
			
			
			// The adapter gets an array copy of the list plus main.server.currency.
			activeServiceAdapter = new Active_service_adapter
					(
								main, 
								R.layout.layout_active_service_item, 
								main.LIST_active_services.toArray(
										new Active_service_item[main.LIST_active_services.size()]),
					
									main.server.currency);
			
			lvAcceptedServices.setAdapter(activeServiceAdapter);
			
			reservedServiceAdapter = new Active_service_adapter
					(
								main, 
								R.layout.layout_active_service_item, 
								main.LIST_reserved_services.toArray(
										new Active_service_item[main.LIST_reserved_services.size()]),
									
									main.server.currency);
			
			lvReservedServices.setAdapter(reservedServiceAdapter);
			
			// The reserved list is hidden when it has no items, so it takes no space in the
			// layout.
			if(main.LIST_reserved_services.size() == 0)
			{
				lvReservedServices.setVisibility(View.GONE);
			}
			else
			{
				lvReservedServices.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception ex)
		{
			main.DebugLog("As1", ex.toString(), true);
		}
	}
	
	
	public void changeLockState(boolean unlocked)
	{
		// Login passes true and logout passes false.
		buttonHome.setEnabled(unlocked);
		// Only the four tab image buttons are toggled; the action buttons keep their enabled
		// state.
		buttonDispatchQueue.setEnabled(unlocked);
		buttonAcceptedServices.setEnabled(unlocked);
		buttonMessages.setEnabled(unlocked);
		
	}
	
	
	
}
