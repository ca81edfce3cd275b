/*
 * Drives the driver-side dialogs for one service: showing an assigned service's details, accepting
 * or declining an incoming dispatched service, cancelling with a reason, and dialing the
 * passenger. Every server action follows one pattern. The request runs inside a Runnable handed to
 * main.ProgressBar, its JSON reply is handled in a Runnable posted to main.mHandler, and the
 * "response" string picks a branch, with "unidentified" opening the join form and
 * "connectionError" showing a red toast. The details dialog stores its item in `service`, and the
 * button handlers read that field and its service_status at click time, so the allowed actions
 * follow the current status. Dialog fields are mostly set to null after cancel so their guards can
 * build new ones, and Dispose closes whatever is still showing.
 */
package com.syritro.driver_lite;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syritro.data.Active_service_item;
import com.syritro.data.Cancelled_reason;
import com.syritro.data.Cancelled_reason_adapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Service
{
	/**
	 * Views of the details dialog, reassigned each time viewServiceDetails builds a new dialog and
	 * set to null by Dispose.
	 */
	TextView title,from_address,from_city,from_house_no,passenger_count,to_address,to_city,to_house_no,passenger_name,details;
	Button btnGuideToPickupLocation,btnOnAddress,btnCancelService,btnStartService,btnDialService,btnPayment;
	/**
	 * dialogAcceptService is rebuilt for each incoming service and dialogServiceDetails for each
	 * details view that is opened; both are public.
	 */
	public Dialog dialogAcceptService,dialogServiceDetails;
	/**
	 * The cancel confirmation and the reason list. Each is null or the last one built, and a new
	 * one opens only when the current one is not showing.
	 */
	Dialog dialogServiceCancelConfirm,dialogCancelledReasons;
	Cancelled_reason_adapter cancelledAadapter;
	/**
	 * cancelled_reasons is filled by displayCancelledReasons and indexed by its item click
	 * handler. service_number_incoming holds the number of the service in the accept dialog; the
	 * accept and decline handlers read it when pressed, not when they are built.
	 */
	List<Cancelled_reason> cancelled_reasons=new ArrayList<Cancelled_reason>();String service_number_incoming;
	
	Main main;
	/**
	 * The item the details dialog shows. It is set only when viewServiceDetails opens a new
	 * dialog, and every handler reads it at click time.
	 */
	Active_service_item service;
		
	/**
	 * Creates an empty accept dialog at once, so dialogAcceptService is non-null before the first
	 * incoming service arrives.
	 */
	public Service(Main m)
	{
		main=m;	
		dialogAcceptService=new Dialog(main);
	}
	
	/**
	 * Cancels any dialog that is showing and drops all references. It also clears main, which
	 * viewServiceDetails, DialService and displayDispatchServiceDialog all use, so none of those
	 * can run on this object afterwards.
	 */
	public void Dispose()
	{
		title=null;from_address=null;from_house_no=null;from_city=null;passenger_count=null;to_address=null;to_house_no=null;to_city=null;passenger_name=null;details=null;
		btnGuideToPickupLocation=null;btnOnAddress=null;btnCancelService=null;btnStartService=null;btnDialService=null;btnPayment=null;service=null;cancelled_reasons=null;service_number_incoming=null;
		if(cancelledAadapter!=null)cancelledAadapter=null;
		if(dialogAcceptService!=null)if(dialogAcceptService.isShowing())dialogAcceptService.cancel();dialogAcceptService=null;
		if(dialogServiceDetails!=null)if(dialogServiceDetails.isShowing())dialogServiceDetails.cancel();dialogServiceDetails=null;
		if(dialogServiceCancelConfirm!=null)if(dialogServiceCancelConfirm.isShowing())dialogServiceCancelConfirm.cancel();dialogServiceCancelConfirm=null;
		if(dialogCancelledReasons!=null)if(dialogCancelledReasons.isShowing())dialogCancelledReasons.cancel();dialogCancelledReasons=null;	
		main=null;
		
	}
	
	/**
	 * Opens the details dialog for s unless one is already showing; in that case the call does
	 * nothing and `service` keeps its old item. With reserved true, the guide, on-address, start
	 * and payment buttons are hidden, leaving only dial and cancel.
	 */
	public void viewServiceDetails(Active_service_item s,boolean reserved)
	{
		if(dialogServiceDetails==null || !dialogServiceDetails.isShowing())
		{
			service=s;
			dialogServiceDetails=new Dialog(main);
			dialogServiceDetails.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogServiceDetails.setContentView(R.layout.layout_service_details);
			// setCancelable(true) lets the back key close the dialog without clearing
			// dialogServiceDetails; the isShowing half of the guard above covers that case.
			main.setDisplayMetrics(dialogServiceDetails);dialogServiceDetails.setCancelable(true);dialogServiceDetails.show();
			
			title=(TextView)dialogServiceDetails.findViewById(R.id.nav_service_details_title);
			from_address=(TextView  )dialogServiceDetails.findViewById(R.id.nav_service_details_from_address);from_address.setText(service.from_address);		
			from_house_no=(TextView )dialogServiceDetails.findViewById(R.id.nav_service_details_from_house_no);from_house_no.setText(service.from_house_no);
			from_city=(TextView )dialogServiceDetails.findViewById(R.id.nav_service_details_from_city);from_city.setText(service.from_city);
			passenger_count=(TextView)dialogServiceDetails.findViewById(R.id.nav_service_details_passenger_count);passenger_count.setText(service.passanger_number);
			to_address=(TextView )dialogServiceDetails.findViewById(R.id.nav_service_details_to_address);to_address.setText(service.to_address);
			to_house_no=(TextView )dialogServiceDetails.findViewById(R.id.nav_service_details_to_house_no);to_house_no.setText(service.to_house_no);
			to_city=(TextView )dialogServiceDetails.findViewById(R.id.nav_service_details_to_city);to_city.setText(service.to_city);
			passenger_name=(TextView )dialogServiceDetails.findViewById(R.id.nav_service_details_passenger_name);passenger_name.setText(service.passanger_name);
			details=(TextView )dialogServiceDetails.findViewById(R.id.nav_service_details_details);details.setText(service.details);
			
			btnGuideToPickupLocation=(Button)dialogServiceDetails.findViewById(R.id.nav_service_details_btn_gps_pickup);	
			btnOnAddress=(Button)dialogServiceDetails.findViewById(R.id.nav_service_details_btn_on_address_call);
			btnCancelService=(Button)dialogServiceDetails.findViewById(R.id.nav_service_details_btn_cancel_service);
			btnStartService=(Button)dialogServiceDetails.findViewById(R.id.nav_service_details_btn_start);
			btnPayment=(Button)dialogServiceDetails.findViewById(R.id.nav_service_details_btn_payment);
			btnDialService=(Button)dialogServiceDetails.findViewById(R.id.nav_service_details_call);
			
			
			// Statuses 3 and 5 relabel the start button for a destination change. Its click
			// handler checks the same two values to choose that path instead of a server start.
			if(service.service_status==3 || service.service_status==5)btnStartService.setText(main.getString(R.string.hr_btn_service_change_destination));
			else btnStartService.setText(main.getString(R.string.hr_btn_service_start));
			
			// reserved
			if(reserved)
			{
				btnGuideToPickupLocation.setVisibility(View.GONE);
				btnOnAddress.setVisibility(View.GONE);
				btnStartService.setVisibility(View.GONE);
				btnPayment.setVisibility(View.GONE);				
			}
			
			btnPayment.setOnClickListener(new OnClickListener(){public void onClick(View v)
			{
				// Payment opens only from status 3 upward. For example, status 2 shows the
				// not-started toast and status 3 opens main.payment.
				if(service.service_status<3)main.showToast(main.getString(R.string.hr_service_not_started), Color.RED);
				else main.payment.displayPaymentDialog(service);
			}});
			
			// A long click always opens GPS selection. A normal click uses the stored choice: -1
			// opens selection, each GPS constant picks its guide, and any other value does nothing.
			btnGuideToPickupLocation.setOnLongClickListener(new OnLongClickListener(){public boolean onLongClick(View v)
			{							
				main.gps.displaySelectGPSdialog(service);
				return true;
			}});
		
	
			btnGuideToPickupLocation.setOnClickListener(new OnClickListener(){public void onClick(View v)
			{
				if(main.gps.getGpsGuidanceMap()==-1)main.gps.displaySelectGPSdialog(service);
				else if(main.gps.getGpsGuidanceMap()==GPS.GPS_GOOGLE)main.gpsGuidance.guideViaGoogleMaps(service);
				else if(main.gps.getGpsGuidanceMap()==GPS.GPS_MAPSME)main.gpsGuidance.guideViaMapsWithMe(service);
				else if(main.gps.getGpsGuidanceMap()==GPS.GPS_MIREO)main.gpsGuidance.guideViaMireo(service);
			
			}});
			
			btnDialService.setOnClickListener(new OnClickListener(){public void onClick(View v)
			{
				// The passenger can be dialed for a status below 3 or exactly 4; statuses 3, 5 and
				// anything above 5 show the service-started toast. An ok reply passes the reply's
				// phone to DialService, which makes a second server call before dialing.
				if(service.service_status<3 || service.service_status==4)
				{
					main.ProgressBar(new Runnable(){public void run(){try{
					
					// The reply must be JSON. A parse error or a missing key is caught and logged
					// under Call1 here or Call2 below, with no message to the user.
					final JSONObject jsonCall=new JSONObject(main.server.serviceCallPassenger(service.service_number));
					main.mHandler.post(new Runnable(){public void run(){try{
					
					// Response values other than those listed below fall through every branch and
					// change nothing.
					if(jsonCall.getString("response").equals("unidentified"))main.layoutController.viewJoinForm();
					else if(jsonCall.getString("response").equals("connectionError"))main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
					else if(jsonCall.getString("response").equals("unasignedService"))
					{
						main.showToast(main.getString(R.string.hr_service_not_assigned), Color.RED);
						// Closing and nulling the dialog lets the guard in viewServiceDetails open
						// a fresh one next time.
						dialogServiceDetails.cancel();
						dialogServiceDetails=null;
					}
					else if(jsonCall.getString("response").equals("serviceStarted"))
					{
						// serviceStarted closes the details dialog in the same way as
						// unasignedService, so the next view builds it again.
						main.showToast(main.getString(R.string.hr_service_started), Color.RED);
						dialogServiceDetails.cancel();
						dialogServiceDetails=null;						
					}		
					else if(jsonCall.getString("response").equals("functionDisabled"))
					{
						// functionDisabled and phoneNumberNotEntered only show a toast and leave
						// the dialog open.
						main.showToast(main.getString(R.string.hr_function_disabled), Color.RED);
						
					}
					else if (jsonCall.getString("response").equals("phoneNumberNotEntered"))
					{
						main.showToast(main.getString(R.string.hr_no_phone_number), Color.RED);					
					}
					else if (jsonCall.getString("response").equals("ok"))
					{
						// The phone number is URI-encoded before it goes into the "tel:" URI. For
						// example, "+1 555" becomes "%2B1%20555".
						DialService(Uri.encode(jsonCall.getString("phone")),service.service_number);						
					}
										
					}
					catch(Exception ex){main.DebugLog("Call2",ex.toString(), true);}
					}});
					
					
					
					}catch(Exception ex){main.DebugLog("Call1",ex.toString(), true);}}});
				}
				else main.showToast(main.getString(R.string.hr_service_started), Color.RED);
			}});
			
			btnOnAddress.setOnClickListener(new OnClickListener(){public void onClick(View v)
			{
				// Only a status below 3 may report arrival. On ok the local status becomes 2, so a
				// later tap is still allowed because 2 is below 3, and the payment button still
				// refuses.
				if(service.service_status<3)
				{
					main.ProgressBar(new Runnable(){public void run(){try{
					
					final JSONObject jsonService=new JSONObject(main.server.vehicleOnAddress(service.service_number));
					main.mHandler.post(new Runnable(){public void run(){try{
					
					if(jsonService.getString("response").equals("unidentified"))main.layoutController.viewJoinForm();
					else if(jsonService.getString("response").equals("connectionError"))main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
					else if(jsonService.getString("response").equals("unasignedService"))
					{
						main.showToast(main.getString(R.string.hr_service_not_assigned), Color.RED);
						dialogServiceDetails.cancel();
						dialogServiceDetails=null;
					}
					else if(jsonService.getString("response").equals("serviceStarted"))
					{
						main.showToast(main.getString(R.string.hr_service_started), Color.RED);
						dialogServiceDetails.cancel();
						dialogServiceDetails=null;						
					}
					else if (jsonService.getString("response").equals("dispatchNotified"))
					{
						// dispatchNotified only shows a toast; the local status is not changed.
						main.showToast(main.getString(R.string.hr_dispatch_on_address_notified), Color.RED);
					}		
					else if(jsonService.getString("response").equals("ok"))
					{
						main.showToast(main.getString(R.string.hr_passenger_notified), main.getResources().getColor(R.color.toast_ok_color));
						updateServiceStatus(2);	
					}
										
					}
					catch(Exception ex){main.DebugLog("OnAdr2",ex.toString(), true);}
					}});
					
					
					
					}catch(Exception ex){main.DebugLog("OnAdr1",ex.toString(), true);}}});
				}
				else main.showToast(main.getString(R.string.hr_service_started), Color.RED);
			}});
			
			
			
			
			btnStartService.setOnClickListener(new OnClickListener(){public void onClick(View v)
			{
				// Statuses 3 and 5 skip the server: the destination picker opens directly and the
				// details dialog closes. A use_street_for_destination of 0 selects the macro zone
				// list and any other value selects the street dialog; this path passes true where
				// the post-start path passes false.
				if(service.service_status==3 || service.service_status==5)
				{
					// enter destination zone					
					if(main.server.use_street_for_destination==0)main.zones.displayMacroZones(service.service_number, "0",true);
					else main.streetController.showStreetsDialog(service.service_number,true,true);
					dialogServiceDetails.cancel();dialogServiceDetails=null;
					
				}
				else
				{
					// Any other status asks the server to start the service.
					main.ProgressBar(new Runnable(){public void run(){try{
					
					final JSONObject jsonStart=new JSONObject(main.server.serviceStart(service.service_number));
					main.mHandler.post(new Runnable(){public void run(){try{
					
					if(jsonStart.getString("response").equals("unidentified"))main.layoutController.viewJoinForm();
					else if(jsonStart.getString("response").equals("connectionError"))main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
					else if(jsonStart.getString("response").equals("ok"))
					{
						main.showToast(main.getString(R.string.hr_service_start_ok), main.getResources().getColor(R.color.toast_ok_color));
						// Only a "dest" of exactly "1" opens the destination picker after the
						// start. A reply without "dest" throws into the stSer2 catch after the
						// success toast, which leaves the details dialog open.
						if(jsonStart.getString("dest").equals("1"))
						{
							// dest is on
							if(main.server.use_street_for_destination==0)main.zones.displayMacroZones(service.service_number, "0",false);
							else main.streetController.showStreetsDialog(service.service_number,false,true);
						}
						
						dialogServiceDetails.cancel();dialogServiceDetails=null;
						// The reply's active_services array is handed to navTabController to show
						// the driver's active services.
						main.navTabController.showActiveServices(jsonStart.getJSONArray("active_services"));
					}
										
					}
					catch(Exception ex){main.DebugLog("stSer2",ex.toString(), true);}
					}});
					
					
					
					}catch(Exception ex){main.DebugLog("stSer1",ex.toString(), true);}}});
				}
			}});
			
			btnCancelService.setOnClickListener(new OnClickListener(){public void onClick(View v)
			{
				// Statuses 3 and 5 cannot be cancelled from here. Any other status opens a
				// confirmation dialog, one at a time.
				if(service.service_status==3 || service.service_status==5)
				{
					
					main.showToast(main.getString(R.string.hr_service_started), Color.RED);
				}
				else if(dialogServiceCancelConfirm==null || !dialogServiceCancelConfirm.isShowing())
				{
					
					dialogServiceCancelConfirm=new Dialog(main);
					dialogServiceCancelConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogServiceCancelConfirm.setContentView(R.layout.layout_confirm_dialog);
					// Not cancelable, so it closes only through its two buttons or a server reply.
					dialogServiceCancelConfirm.setCancelable(false);main.setDisplayMetrics(dialogServiceCancelConfirm);
					dialogServiceCancelConfirm.show();
					
					Button btnCancel=(Button)dialogServiceCancelConfirm.findViewById(R.id.nav_btn_confirm_cancel);
					Button btnOk=(Button)dialogServiceCancelConfirm.findViewById(R.id.nav_btn_confirm_yes);
					
					TextView title=(TextView)dialogServiceCancelConfirm.findViewById(R.id.nav_confirm_dialog_title);
					TextView message=(TextView)dialogServiceCancelConfirm.findViewById(R.id.nav_confirm_dialog_message);
					
					title.setText(main.getString(R.string.hr_cancel_confirm_title));
					message.setText(main.getString(R.string.hr_cancel_confirm_message));
					
					btnCancel.setOnClickListener(new OnClickListener(){public void onClick(View v)
					{
						// Setting the field to null lets the guard above build a fresh
						// confirmation on the next cancel tap.
						dialogServiceCancelConfirm.cancel();dialogServiceCancelConfirm=null;
					}});
					
					btnOk.setOnClickListener(new OnClickListener(){public void onClick(View v)
					{
						main.ProgressBar(new Runnable(){public void run(){try{
						
						// The cancel request is sent only after the user confirms with Ok.
						final JSONObject jsonCancel=new JSONObject(main.server.cancelService(service.service_number));
						main.mHandler.post(new Runnable(){public void run(){try{
						
						if(jsonCancel.getString("response").equals("unidentified"))main.layoutController.viewJoinForm();
						else if(jsonCancel.getString("response").equals("cancelRequestPending"))
						{
							// cancelRequestPending leaves both the confirmation and the details
							// dialog open.
							main.showToast(main.getString(R.string.hr_service_cancelled_reason_pending),Color.RED);
						}
						else if(jsonCancel.getString("response").equals("serviceStarted"))
						{
							main.showToast(main.getString(R.string.hr_service_started),Color.RED);
							dialogServiceCancelConfirm.cancel();dialogServiceCancelConfirm=null;
						}
						else if(jsonCancel.getString("response").equals("connectionError"))main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
						else if(jsonCancel.getString("response").equals("ok"))
						{
							// On ok both the confirmation and the details dialog close. The
							// reasons array is read before the toast, so an ok reply without it
							// throws into the catch after both dialogs have closed.
							dialogServiceCancelConfirm.cancel();dialogServiceCancelConfirm=null;
							dialogServiceDetails.cancel();dialogServiceDetails=null;	
							
							JSONArray reasons=jsonCancel.getJSONArray("reasons");
							main.showToast(main.getString(R.string.hr_submit_cancel_reason_ok), main.getResources().getColor(R.color.toast_ok_color));
							// The reply's "type" decides what follows the toast: "dc" with at
							// least one reason opens the reason list, "car" refreshes the active
							// services, and any other type does nothing more.
							if(jsonCancel.getString("type").equals("dc") && reasons.length()!=0)
								displayCancelledReasons(reasons);
							if(jsonCancel.getString("type").equals("car"))
							{
								main.navTabController.showActiveServices(jsonCancel.getJSONArray("active_services"));
							}
							
						}
						
						
						}
						catch(Exception ex){main.DebugLog("canSer1",ex.toString(), true);}
						}});
						
						
						}catch(Exception ex){main.DebugLog("canSer1",ex.toString(), true);}}});
						
					}});
					
				}
			}});
		}
	}
	
	/**
	 * Builds the reason list from the server's reasons array and shows it, unless a reason dialog
	 * is already showing. Each entry needs string fields id and reason. The loop stops at the
	 * first entry that lacks one and keeps the entries before it; for example, with three entries
	 * where the second has no reason, only the first is listed. An empty result opens no dialog.
	 */
	private void displayCancelledReasons(JSONArray reasons)
	{
		if(dialogCancelledReasons==null || !dialogCancelledReasons.isShowing())
		{
			
			// Clearing first means the list holds only this reply's reasons and none left from an
			// earlier cancel.
			cancelled_reasons.clear();
			try{for(int i=0;i<=reasons.length()-1;i++)
			{
				Cancelled_reason c=new Cancelled_reason();
				c.id=reasons.getJSONObject(i).getString("id");
				c.reason=reasons.getJSONObject(i).getString("reason");
				
				cancelled_reasons.add(c);
			}}catch(Exception ex){}
			
			if(cancelled_reasons.size()!=0)
			{
				dialogCancelledReasons=new Dialog(main);
				dialogCancelledReasons.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Reuses the zone list layout and its view ids for the reason list.
				dialogCancelledReasons.setContentView(R.layout.layout_zones);
				dialogCancelledReasons.setCancelable(false);main.setDisplayMetrics(dialogCancelledReasons);dialogCancelledReasons.show();
		
				ListView lvCancelledReasons=(ListView)dialogCancelledReasons.findViewById(R.id.nav_lv_zones);
				TextView tvCancelledReasosnTitle=(TextView)dialogCancelledReasons.findViewById(R.id.nav_lv_zones_title);
				tvCancelledReasosnTitle.setText(main.getString(R.string.hr_enter_cancelled_reason));
				
				// The adapter gets an array copy, while the click handler indexes
				// `cancelled_reasons` by position. They stay aligned because the guard at the top
				// of this method stops the list from being cleared while this dialog shows.
				cancelledAadapter=new Cancelled_reason_adapter(main,R.layout.layout_cancelled_reason_item,cancelled_reasons.toArray(new Cancelled_reason[cancelled_reasons.size()]));
				lvCancelledReasons.setAdapter(cancelledAadapter);
			
				lvCancelledReasons.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
				{
					main.ProgressBar(new Runnable(){public void run(){try{
					
					// Sends the text of the tapped reason, not its id, together with the current
					// service number.
					final JSONObject jsonCancelled=new JSONObject(main.server.enterCancelledReason(service.service_number,cancelled_reasons.get(position).reason));
					main.mHandler.post(new Runnable(){public void run(){try{
					
					if(jsonCancelled.getString("response").equals("unidentified"))main.layoutController.viewJoinForm();
					else if(jsonCancelled.getString("response").equals("connectionError"))main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
					else if(jsonCancelled.getString("response").equals("ok"))
					{
						// Only ok closes the reason dialog, so after a connection error the driver
						// can pick a reason again.
						dialogCancelledReasons.cancel();dialogCancelledReasons=null;
						main.navTabController.showActiveServices(jsonCancelled.getJSONArray("active_services"));
					}										
					}
					catch(Exception ex){main.DebugLog("canSer5",ex.toString(), true);}
					}});
					
					
					}catch(Exception ex){main.DebugLog("canSer4",ex.toString(), true);}}});
				}});	
			
				
			}	
		}
	}
	
	
	/**
	 * Writes the new status into the current `service`. The service lists hold that same item
	 * (viewServiceDetails takes it from one of them), so the list that holds it shows the new status.
	 */
	private void updateServiceStatus(int service_status)
	{
		service.service_status=service_status;
	}
	
	/**
	 * Tells the server that the driver is calling this service and, on ok, dials phone_number at
	 * once with ACTION_CALL, which Android allows only with the CALL_PHONE permission.
	 * phone_number goes after "tel:" unchanged, so callers pass it already encoded. Other replies
	 * do not dial.
	 */
	public void DialService(final String phone_number,final String service_number)
	{
		
		main.ProgressBar(new Runnable(){public void run(){try{
		
		final JSONObject jsonCall=new JSONObject(main.server.updateDriverCalled(service_number));
		main.mHandler.post(new Runnable(){public void run(){try{
		
		if(jsonCall.getString("response").equals("unidentified"))main.layoutController.viewJoinForm();
		else if(jsonCall.getString("response").equals("connectionError"))main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
		else if(jsonCall.getString("response").equals("ok"))
		{
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			  callIntent.setData(Uri.parse("tel:" + phone_number));
			  main.startActivity(callIntent);
		}
				
		}catch(Exception ex){main.DebugLog("call1",ex.toString(), true);}}});
		
		
		
		}catch(Exception ex){main.DebugLog("call2",ex.toString(), true);}}});
	}
	
	/**
	 * Shows an incoming service from its JSON: the keys "_0" to "_10" fill the text views and
	 * "_22" becomes service_number_incoming. The driver accepts by long-pressing an ETA button or
	 * refuses by long-pressing decline; a plain tap does nothing. If any of those keys is missing,
	 * getString throws and the catch closes the dialog.
	 */
	public void displayDispatchServiceDialog(JSONObject incoming_service)
	{
		// If an accept dialog is already showing, a new incoming service closes it and is
		// displayed in its place.
		if(dialogAcceptService!=null && dialogAcceptService.isShowing())dialogAcceptService.cancel();
		{
			// Runs before the try, so the app comes to the front and the screen wakes even when
			// the JSON turns out to be incomplete.
			main.BringToFront();main.screenWakeUp();
			try{
				// The sound started here is stopped by a decline ok, an accept ok, acceptTimeout,
				// and notLogedIn on accept.
				main.sounds.playSound(R.raw.incomingservice,true);
				service_number_incoming=incoming_service.getString("_22");
				dialogAcceptService=new Dialog(main);
				dialogAcceptService.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogAcceptService.setContentView(R.layout.layout_service_accept);
				main.setDisplayMetrics(dialogAcceptService);
				dialogAcceptService.setCancelable(true);dialogAcceptService.show();
				
				TextView tvTitle=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_title);tvTitle.setText(main.getString(R.string.hr_dispatch_incoming_service));
				TextView tvFromZone=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_from_zone);tvFromZone.setText(incoming_service.getString("_3"));
				TextView tvFromAddress=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_from_address);tvFromAddress.setText(incoming_service.getString("_0"));
				TextView tvFromHouseNo=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_from_house_no);tvFromHouseNo.setText(incoming_service.getString("_1"));			
				TextView tvFromCity=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_from_city);tvFromCity.setText(incoming_service.getString("_2"));
				
				TextView toToZone=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_to_zone);toToZone.setText(incoming_service.getString("_7"));
				TextView tvToAddress=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_to_address);tvToAddress.setText(incoming_service.getString("_4"));
				TextView tvToHouseNo=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_to_house_no);tvToHouseNo.setText(incoming_service.getString("_5"));			
				TextView tvToCity=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_to_city);	tvToCity.setText(incoming_service.getString("_6"));
				
				TextView tvPassengerCount=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_passanger_number);tvPassengerCount.setText(incoming_service.getString("_9"));
				TextView tvPassengerName=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_passanger_name);tvPassengerName.setText(incoming_service.getString("_10"));
				TextView tvDetails=(TextView)dialogAcceptService.findViewById(R.id.nav_dq_view_details);tvDetails.setText(incoming_service.getString("_8"));
				
				final Button btnEtaOption1=(Button)dialogAcceptService.findViewById(R.id.nav_dq_view_eta1);
				final Button btnEtaOption2=(Button)dialogAcceptService.findViewById(R.id.nav_dq_view_eta2);
				final Button btnEtaOption3=(Button)dialogAcceptService.findViewById(R.id.nav_dq_view_eta3);
				final Button btnEtaOption4=(Button)dialogAcceptService.findViewById(R.id.nav_dq_view_eta4);
				final Button btnEtaOption5=(Button)dialogAcceptService.findViewById(R.id.nav_dq_view_eta5);
				final Button btnEtaOption6=(Button)dialogAcceptService.findViewById(R.id.nav_dq_view_eta6);
				final Button btnEtaOption7=(Button)dialogAcceptService.findViewById(R.id.nav_dq_view_eta7);
				final Button btnDecline=(Button)dialogAcceptService.findViewById(R.id.nav_dq_decline);
				btnDecline.setVisibility(View.VISIBLE);
								
				// eta options
				if(main.eta_definition.eta_option1.equals("0"))btnEtaOption1.setVisibility(View.GONE);
				else btnEtaOption1.setText(main.eta_definition.eta_option1);
				if(main.eta_definition.eta_option2.equals("0"))btnEtaOption2.setVisibility(View.GONE);
				else btnEtaOption2.setText(main.eta_definition.eta_option2);
				if(main.eta_definition.eta_option3.equals("0"))btnEtaOption3.setVisibility(View.GONE);
				else btnEtaOption3.setText(main.eta_definition.eta_option3);
				if(main.eta_definition.eta_option4.equals("0"))btnEtaOption4.setVisibility(View.GONE);
				else btnEtaOption4.setText(main.eta_definition.eta_option4);
				if(main.eta_definition.eta_option5.equals("0"))btnEtaOption5.setVisibility(View.GONE);
				else btnEtaOption5.setText(main.eta_definition.eta_option5);
				if(main.eta_definition.eta_option6.equals("0"))btnEtaOption6.setVisibility(View.GONE);
				else btnEtaOption6.setText(main.eta_definition.eta_option6);
				if(main.eta_definition.eta_option7.equals("0"))btnEtaOption7.setVisibility(View.GONE);
				else btnEtaOption7.setText(main.eta_definition.eta_option7);
				
				btnEtaOption1.setOnLongClickListener(new OnLongClickListener(){public boolean onLongClick(View v)
				{
					// The ETA is read from main.eta_definition at press time, and the button is
					// passed so it can be disabled while the request runs.
					acceptIncomingService(service_number_incoming,main.eta_definition.eta_option1,btnEtaOption1);return false;
					
				}});
				btnEtaOption2.setOnLongClickListener(new OnLongClickListener(){public boolean onLongClick(View v)
				{
					acceptIncomingService(service_number_incoming,main.eta_definition.eta_option2,btnEtaOption2);return false;
					
				}});
				btnEtaOption3.setOnLongClickListener(new OnLongClickListener(){public boolean onLongClick(View v)
				{
					acceptIncomingService(service_number_incoming,main.eta_definition.eta_option3,btnEtaOption3);return false;
					
				}});
				btnEtaOption4.setOnLongClickListener(new OnLongClickListener(){public boolean onLongClick(View v)
				{
					acceptIncomingService(service_number_incoming,main.eta_definition.eta_option4,btnEtaOption4);return false;
					
				}});
				btnEtaOption5.setOnLongClickListener(new OnLongClickListener(){public boolean onLongClick(View v)
				{
					acceptIncomingService(service_number_incoming,main.eta_definition.eta_option5,btnEtaOption5);return false;
					
				}});
				btnEtaOption6.setOnLongClickListener(new OnLongClickListener(){public boolean onLongClick(View v)
				{
					acceptIncomingService(service_number_incoming,main.eta_definition.eta_option6,btnEtaOption6);return false;
					
				}});
				btnEtaOption7.setOnLongClickListener(new OnLongClickListener(){public boolean onLongClick(View v)
				{
					acceptIncomingService(service_number_incoming,main.eta_definition.eta_option7,btnEtaOption7);return false;
					
				}});				
			
				btnDecline.setOnLongClickListener(new OnLongClickListener(){public boolean onLongClick(View v)
				{					
					main.clearFlags();
					// Decline stays disabled from the press until the reply is handled, so
					// repeated long presses during one request do not send more declines.
					btnDecline.setEnabled(false);
						main.ProgressBar(new Runnable(){public void run(){try{
						
						final JSONObject jsonDecline=new JSONObject(main.server.declineService(service_number_incoming));
						main.mHandler.post(new Runnable(){public void run(){try{
						btnDecline.setEnabled(true);	
						if(jsonDecline.getString("response").equals("unidentified"))main.layoutController.viewJoinForm();
						else if(jsonDecline.getString("response").equals("connectionError"))main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
						else if(jsonDecline.getString("response").equals("notLogedIn"))
						{
							// notLogedIn returns to the home layout and logs the driver out,
							// leaving the accept dialog as it is.
							main.showToast(main.getString(R.string.hr_not_logedin), Color.RED);
							main.layoutController.viewNavigatorHome();
							main.navigatorSession.navigatorChangeLoginState(false, false, "");
							main.navigatorSession.logOut();							
						}
						else if(jsonDecline.getString("response").equals("functionDisabled"))
						{
							main.showToast(main.getString(R.string.hr_function_disabled), Color.RED);
						}
						else if (jsonDecline.getString("response").equals("driverDisabled"))
						{
							// driverDisabled shows the same toast as functionDisabled.
							main.showToast(main.getString(R.string.hr_function_disabled), Color.RED);
						}
						else if(jsonDecline.getString("response").equals("ok"))
						{
							// decline ok
							main.sounds.stopSound();						
							// On ok the sound stops and the dialog closes. dialogAcceptService
							// stays set, which the isShowing checks elsewhere allow.
							dialogAcceptService.cancel();
						}
						}catch(Exception ex){}
						}});
						}catch(Exception ex){}
						}});						
					return false;
				}});
				}
			catch(Exception ex){if(dialogAcceptService!=null && dialogAcceptService.isShowing())dialogAcceptService.cancel();}
		}
	}
	
	/**
	 * Sends the chosen ETA for service_number and handles the reply; btn stays disabled until the
	 * reply is handled. acceptTimeout closes the dialog and stops the sound, notLogedIn stops the
	 * sound but keeps the dialog, and ok also refreshes the active services from the reply.
	 */
	private void acceptIncomingService(final String service_number,final String ETA,final Button btn)
	{
	   btn.setEnabled(false);
	   main.clearFlags();
		main.ProgressBar(new Runnable(){public void run(){try{
		
		// acceptServiceWithETA takes the ETA first and the service number second.
		final JSONObject jsonAccept=new JSONObject(main.server.acceptServiceWithETA(ETA,service_number));
		main.mHandler.post(new Runnable(){public void run(){try{
		btn.setEnabled(true);				
		if(jsonAccept.getString("response").equals("unidentified"))main.layoutController.viewJoinForm();
		else if(jsonAccept.getString("response").equals("connectionError"))main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
		else if(jsonAccept.getString("response").equals("acceptTimeout"))
		{
			main.showToast(main.getString(R.string.hr_accept_timeout), Color.RED);
			dialogAcceptService.cancel();	
			main.sounds.stopSound();
		}
		else if(jsonAccept.getString("response").equals("notLogedIn")){main.showToast(main.getString(R.string.hr_no_active_drivers), Color.RED);main.sounds.stopSound();}
		else if(jsonAccept.getString("response").equals("ok"))
		{
			main.sounds.stopSound();
			main.showToast(main.getString(R.string.hr_service_accept_ok), main.getResources().getColor(R.color.toast_ok_color));
			main.navTabController.showActiveServices(jsonAccept.getJSONArray("active_services"));
			dialogAcceptService.cancel();
		}		
		}catch(Exception ex){}
		}});
		}catch(Exception ex){}
		}});
		
	}
	
}
