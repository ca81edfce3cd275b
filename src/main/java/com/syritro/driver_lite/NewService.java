/*
 * Starts a new service for the driver from the current GPS street location. startService either
 * sends the request at once or shows a destination picker, either macro zones or a street dialog
 * chosen by main.server.use_street_for_destination. startServiceNow sends the request inside
 * main.ProgressBar and handles the reply in a Runnable posted to main.mHandler. After an ok reply,
 * when main.server.service_start is "1", the same destination picker opens with the returned
 * service number.
 */
package com.syritro.driver_lite;

import android.graphics.Color;

import com.syritro.data.StreetLocation;

import org.json.JSONObject;

public class NewService 
{
	Main main;
	
	public NewService(Main m)
	{
		main = m;
	}
	
	/**
	 * With service_start "1" the request goes out at once with an empty destination and zone "0".
	 * Any other value shows a picker with service number "0" and makes no request here.
	 */
	public void startService()
	{
		if(main.server.service_start.equals("1"))
		{
			if(main.server.use_street_for_destination == 0)
			{
				startServiceNow("", "", "0");
			}
			else
			{
				startServiceNow("", "", "0");
			}
		}
		else
		{
			if(main.server.use_street_for_destination == 0)
			{
				// The trailing true marks this as the picker shown before the service exists;
				// after a successful start the same call is made with false and the real service
				// number.
				main.zones.displayMacroZones("0", "0", true);
			}
			else
			{
				main.streetController.showStreetsDialog("0", true, false);
			}
			
		}
	}
	
	/**
	 * The destination arguments are sent unchanged; startService passes "", "" and "0" when no
	 * destination is known yet.
	 */
	public void startServiceNow(final String to_address, final String to_city, final String to_zone_id)
	{
		main.ProgressBar(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					// The location is read inside the ProgressBar Runnable, just before the
					// request; a failure here is logged under nSer1 and no request is sent.
					StreetLocation street = main.gps.getCurrentStreetLocation();
					
					final JSONObject jsonNewService = new JSONObject(main.server.startNewService(street, "1", main.server.service_start, to_address, to_city, to_zone_id));
					
					main.mHandler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							try
							{
								// Each known error code maps to a red toast; a reply matching none
								// of the codes changes nothing.
								if(jsonNewService.getString("response").equals("unidentified"))
								{
									main.layoutController.viewJoinForm();
								}
								else
								if(jsonNewService.getString("response").equals("connectionError"))
								{
									main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
								}					
								else
									if(jsonNewService.getString("response").equals("notLogedIn"))
									{
										main.showToast(main.getString(R.string.hr_not_logedin), Color.RED);
									}
									else
										if(jsonNewService.getString("response").equals("max_service_count_reached"))
										{
											main.showToast(main.getString(R.string.hr_max_service_count_reached), Color.RED);
										}
										else
											if(jsonNewService.getString("response").equals("notActive"))
											{
												main.showToast(main.getString(R.string.hr_inactive), Color.RED);
											}
											else
												if(jsonNewService.getString("response").equals("passangerNumberMustBeEntered"))
												{
													main.showToast(main.getString(R.string.hr_no_passanger_count_entered), Color.RED);
												}
												else
													if(jsonNewService.getString("response").equals("toManyPassangers"))
													{
														main.showToast(main.getString(R.string.hr_to_many_passengers), Color.RED);
													}
													else
														if(jsonNewService.getString("response").equals("ok"))
														{
															// The service lists are refreshed first; with
															// services present this also switches to the
															// accepted services view before the success toast.
															main.navTabController.showActiveServices(jsonNewService.getJSONArray("active_services"));
															main.showToast(main.getString(R.string.hr_new_service_start_ok), main.getResources().getColor(R.color.toast_ok_color));
															
															// Only when service_start is "1" is the destination
															// asked for after the start, bound to the
															// service_number from the reply.
															if(main.server.service_start.equals("1"))
															{
																if(main.server.use_street_for_destination == 0)
																{
																	main.zones.displayMacroZones(jsonNewService.getString("service_number"), "0", false);
																}
																else
																{
																	main.streetController.showStreetsDialog(jsonNewService.getString("service_number"), false, true);
																}
															}
														}
								
							}
							catch(Exception ex)
							{
								main.DebugLog("nSer2", ex.toString(), true);
							}
						}
					});
				}
				catch(Exception ex)
				{
					main.DebugLog("nSer1", ex.toString(), true);
				}
				
			}
		});
	}

}
