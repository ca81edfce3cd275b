/*
 * Sends every request from the driver app to two HTTP hosts: the provisioning host passed to the
 * constructor, and an operations server whose address, intervals, currency, language and other
 * settings arrive in the provisioning reply. preLoad drives start-up: it fetches provisioning
 * inside main.ProgressBar, posts the result to main.mHandler, stores the settings, applies the
 * language, routes to the join, activation or navigator screen, then checks for a logged-in
 * driver. Operation calls need serverIP and serverPort, which only preLoad sets. request and
 * post_request return the reply body, or a fixed connectionError JSON on any exception, so callers
 * parse JSON instead of catching errors.
 */
package com.syritro.servercomm;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.syritro.data.StreetLocation;
import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server
{

	/**
	 * Operations-server address and port, filled by preLoad once the first provisioning entry is
	 * activated.
	 */
	public String	serverIP;
	public String	serverPort;
	String	provisioningIP;
	String	provisioningPort;
	public String	carname;
	public String	currency;
	public String	group_id;
	public String	version;
	/**
	 * charger_connected and battery_status are not assigned in this class but are sent by
	 * MakeRequest; a null one is concatenated as the text null.
	 */
	public String	charger_connected;
	public String	battery_status;
	/**
	 * Language code used by updateLocale; en until provisioning supplies one.
	 */
	public String language="en";
	public String logo_url;
	Main				main;

	int					connectionTimeout		= 5000;
	/**
	 * Defaults that preLoad replaces with the provisioning values gps_refresh_time,
	 * gps_min_distance, refresh_time and lic_refresh_time.
	 */
	public int			gps_refresh_time		= 10000;
	public int			gpsMinDistance			= 10;
	public int			refresh_time			= 8000;
	public int			lic_refresh_time		= 5000;
	public int 			use_street_for_destination = 0;
	/**
	 * Sent as the imei header on every request and post_request.
	 */
	String				IMEI;
	String				decode_key				= "DECODE_KEY_PLACEHOLDER";
	public String		service_start			= "0";
	/**
	 * Parsed provisioning reply, written inside the ProgressBar runnable and read inside the
	 * runnable posted to main.mHandler.
	 */
	JSONObject			JSONprovisioning;

	public Server(Main m, String provisioningIP, String provisioningPort)
	{

		// main must be set before getDeviceIMEI, which looks up the telephony service through it.
		this.main = m;
		this.IMEI = getDeviceIMEI();

		this.provisioningIP = provisioningIP;
		this.provisioningPort = provisioningPort;

		// If the package info lookup fails, version stays null.
		try
		{
			this.version = m.getPackageManager().getPackageInfo( m.getPackageName(), 0 ).versionName;
		}
		catch( Exception e )
		{
		}

		main.DebugLog( "NEW INSTANCE !", toString(), true );

	}

	/**
	 * Clears every field including main; request then fails on its first DebugLog call, so the
	 * instance cannot be used afterwards.
	 */
	public void Dispose()
	{
		provisioningIP = null;
		provisioningPort = null;
		serverIP = null;
		serverPort = null;
		carname = null;
		currency = null;
		group_id = null;
		version = null;
		charger_connected = null;
		battery_status = null;
		language = null;
		logo_url = null;
		IMEI = null;
		decode_key = null;
		service_start = null;
		JSONprovisioning = null;
		main = null;		
	}
	
	/**
	 * Runs provisioning and then the login check as two nested ProgressBar tasks, each handing its
	 * parsed reply to main.mHandler for screen changes. The network calls never throw, but a body
	 * that is not JSON makes the JSONObject constructor throw, which is only logged under PROV1
	 * and leaves the screen as it was.
	 */
	public void preLoad()
	{
		main.ProgressBar( new Runnable()
		{
			@Override
			public void run()
			{

				try
				{

					JSONprovisioning = new JSONObject( getProvisionedData() );
					
					main.mHandler.post(new Runnable() {
						@Override
						public void run() {
							try
							{
								// Routing: connectionError shows the restart dialog, unidentified
								// or an ok with an empty data array shows the join form, and any
								// other response value changes nothing.
								if( JSONprovisioning.getString( "response" ).equals( "connectionError" ) )
								{
									DialogNoInternetConnection dialogNoConn = new DialogNoInternetConnection( main );
									dialogNoConn.displayNoInternetConnection();
									
								}
								else if( JSONprovisioning.getString( "response" ).equals( "unidentified" ) )
								{
									main.layoutController.viewJoinForm();
								}
								else if( JSONprovisioning.getString( "response" ).equals( "ok" ) )
								{
									JSONArray data = JSONprovisioning.getJSONArray( "data" );

									if( data.length() == 0 )
									{
										main.layoutController.viewJoinForm();
									}
									else
									{
										// Only the first data entry is used; activated equal to 0
										// goes to the activation screen before any setting is
										// stored.
										if( data.getJSONObject( 0 ).getString( "activated" ).equals( "0" ) )
										{
											main.layoutController.viewActivateApp();
										}
										else
										{

											// getString and getInt throw on a missing key or a
											// non-numeric int, which skips every later step and is
											// logged under PROV2; settings assigned before the
											// failing key stay set.
											carname = data.getJSONObject( 0 ).getString( "carname" );
											group_id = data.getJSONObject( 0 ).getString( "group_id" );
											serverIP = data.getJSONObject( 0 ).getString( "server_ip" );
											serverPort = data.getJSONObject( 0 ).getString( "server_port" );
											currency = data.getJSONObject( 0 ).getString( "currency" );
											gpsMinDistance = data.getJSONObject( 0 ).getInt( "gps_min_distance" );
											gps_refresh_time = data.getJSONObject( 0 ).getInt( "gps_refresh_time" );
											refresh_time = data.getJSONObject( 0 ).getInt( "refresh_time" );
											lic_refresh_time = data.getJSONObject( 0 ).getInt( "lic_refresh_time" );
											logo_url = data.getJSONObject( 0 ).getString( "logo_url" );
											language = data.getJSONObject( 0 ).getString( "language" );
											service_start = data.getJSONObject( 0 ).getString( "service_start" );
											use_street_for_destination = data.getJSONObject( 0 ).getInt( "use_streets_for_destination" );
											
											// Must follow the language assignment, since
											// updateLocale reads the language field.
											updateLocale();
		
											// license is not active !
											if( data.getJSONObject( 0 ).getString( "active" ).equals( "0" ) )
											{
												main.showToast( main.getString( R.string.hr_account_not_active ), Color.RED );
												main.layoutController.viewActivateApp();
											}
											else
											{
												main.DebugLog( "Version", "Now: " + version + "...Server: " + data.getJSONObject( 0 ).getString( "version" ), false );
												
												// Numeric comparison, e.g. local 1.5 against server
												// 1.6 starts an update from update_url; the
												// navigator is still shown afterwards either way.
												if( Double.parseDouble( version ) < data.getJSONObject( 0 ).getDouble( "version" ) )
												{
													ApplicationUpdate appUpdate = new ApplicationUpdate( main );
													appUpdate.updateApplication( data.getJSONObject( 0 ).getString( "update_url" ) );
												}
		
												main.layoutController.viewNavigator();
												main.navigatorSession.navigatorChangeLoginState( false, false, "" );
		
												// Check if we have driver logged in...download it to navigator view
												main.ProgressBar( new Runnable( )
												{
													@Override
													public void run()
													{
														try
														{
															final JSONObject jsonLogedIn = new JSONObject( checkIfLogedIn() );
															
															main.mHandler.post(new Runnable() {
																@Override
																public void run() {
																	try
																	{
																		// unidentified returns to the join form;
																		// connectionError only shows a toast, leaving the
																		// logged-out navigator.
																		if( jsonLogedIn.getString( "response" ).equals( "unidentified" ) )
																		{
																			main.layoutController.viewJoinForm();
																		}
																		else if( jsonLogedIn.getString( "response" ).equals( "connectionError" ) )
																		{
																			main.showToast( main.getString( R.string.hr_connectionError ), Color.RED );
																		}
																		else if( jsonLogedIn.getString( "response" ).equals( "logedIn" ) )
																		{
		
																			// Only the first driver entry is read, and it counts
																			// as active only when its active value is exactly 1.
																			JSONArray driver = jsonLogedIn.getJSONArray( "driver" );
																			JSONArray active_services = jsonLogedIn.getJSONArray( "active_services" );
		
																			main.navigatorSession.driver = driver.getJSONObject( 0 ).getString( "driver" );
																			main.navigatorSession.active = driver.getJSONObject( 0 ).getString( "active" ).equals( "1" );																		
		
																			main.navigatorSession.navigatorChangeLoginState( true, true, main.navigatorSession.driver );
																			// The reply's top-level active value, not the driver
																			// entry's, sets the active state.
																			main.navigatorSession.changeActiveState( jsonLogedIn.getString( "active" ) );
		
																			main.navTabController.showActiveServices( active_services );
																			
																			main.messageController.loadIMS( jsonLogedIn.getJSONArray( "ims" ) );																		
																			
																		}
																		else if( jsonLogedIn.getString( "response" ).equals( "notLogedIn" ) )
																		{
																			// notLogedIn resets login and active state; any
																			// other response value leaves the screen unchanged.
																			main.navigatorSession.navigatorChangeLoginState( false, false, "" );
																			main.navigatorSession.changeActiveState( "0" );
																		}																	
																	}
																	catch( Exception ex )
																	{
																		main.DebugLog( "ChAct1", ex.toString(), true );
																	}																
																}
															}); 
															
														}
														catch( Exception ex )
														{
															main.DebugLog( "ChAct2", ex.toString(), true );
														}

													}
												} );

											}
										}
									}
								}								
							}
							catch( Exception ex )
							{
								main.DebugLog( "PROV2", ex.toString(), true );
							}

						}
					});
					
				}
				catch( Exception ex )
				{
					main.DebugLog( "PROV1", ex.toString(), true );
				}

			}
		} );

	}

	/**
	 * Switches the process default locale and the resources configuration to language, then
	 * reloads the navigator tab labels, since text already set on existing views does not change
	 * when the configuration changes.
	 */
	public void updateLocale()
	{
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		main.getBaseContext().getResources().updateConfiguration(config, main.getBaseContext().getResources().getDisplayMetrics());		
		main.navTabController.buttonMyServices.setText( main.getString( R.string.hr_my_services ) );
		main.navTabController.buttonNewService.setText( main.getString( R.string.hr_new_service ) );
		main.navTabController.buttonZoneConsult.setText( main.getString( R.string.hr_zone_consult ) );		
		main.navTabController.tvDriverPin.setText( main.getString( R.string.hr_user_pin ) );		
		main.navTabController.tvDriverPassword.setText( main.getString( R.string.hr_user_password ) );
		main.navTabController.buttonLogin.setText( main.getString( R.string.hr_login ) );
		
		
		main.DebugLog( "Language applied", language, false );
	}


	/**
	 * Saves the file at _url under file_name in the external storage root on a new thread,
	 * replacing any file of that name. callback is posted to main.mHandler after both success and
	 * failure, so callers always hear back but must check the file themselves.
	 */
	public void downloadImageLogo( final String _url, final String file_name,	final Runnable callback )
	{
		Thread tLogo = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					main.DebugLog( "", "Downloading logo from server from " + _url, false );
					URL url = new URL( _url );
		            URLConnection conection = url.openConnection();
		            
		            conection.connect();
		 
		            // Read image from server 
		           
		            InputStream input = new BufferedInputStream(url.openStream(), 8192);
		 
		            // Output stream write image to file 
		            OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory()+"/"+file_name);
		 
					// Copies in 1 KB chunks, writing only the count bytes each read filled; read
					// returns -1 at end of stream.
					byte data[] = new byte[1024];
					int count;		 
		            while ((count = input.read(data)) != -1) 
		            {
		                output.write(data, 0, count);
		            }
		 
		            output.flush();
		            output.close();		            
		            
		            main.mHandler.post( new Runnable() {
						@Override
						public void run()
						{
							callback.run();
						}
		            });		            
				}
				catch( Exception ex )
				{

					main.DebugLog( "dLogo1", ex.toString(), true );

					// Failure still runs callback, with nothing passed to say an error occurred.
					main.mHandler.post( callback );
				}

			}
		} );

		tLogo.start();
	}


	/**
	 * Operation calls are GETs whose arguments become path segments; free text goes through
	 * URL_encode so a slash or space can't split the path, while ids and numbers are appended as
	 * given.
	 */
	public String insertDriverBoard( String section_id, String topic_id, String message )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/insertTopic/" + section_id + "/" + topic_id + "/" + URL_encode( message ) );
	}


	public String serviceCallPassenger( String phone_number )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/serviceCallPassenger/" + phone_number );
	}


	public String validateCard( String card_number )
	{		
		return request( "http://" + serverIP + ":" + serverPort + "/checkCard/" + card_number );
	}


	public String getCurrentZoneCars()
	{
		return request( "http://" + serverIP + ":" + serverPort + "/getVehiclesInCurrentZone" );
	}


	public String downloadStreet()
	{
		return request( "http://" + serverIP + ":" + serverPort + "/downloadStreet" );
	}


	public String getMonthlyStats()
	{
		return request( "http://" + serverIP + ":" + serverPort + "/getMonthlyStats" );
	}


	public String getDriverBoardTopicsAndSections()
	{
		return request( "http://" + serverIP + ":" + serverPort + "/getBoardTopics" );
	}


	public String broadcastPanic()
	{
		StreetLocation s = main.gps.getCurrentStreetLocation();

		// The current location is joined as street, house number and city, e.g. Elm 12,
		// Springfield, and sent as one encoded segment.
		return request( "http://" + serverIP + ":" + serverPort + "/panic/" + URL_encode( s.street + " " + s.house_no + ", " + s.city ) );
	}


	public String sendIMS( String IMS )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/sendIMS/" + URL_encode( IMS ) );
	}


	public String acceptServiceWithETA( String ETA, String service_number )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/acceptServiceWithETA/" + service_number + "/" + ETA );
	}


	public String changeDestination( String street, String city, String zone_id, String service_number )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/updateDestination/" + service_number + "/" + URL_encode( street ) + "/" + URL_encode( city ) + "/" + zone_id );
	}


	public String MakeRequest()
	{
		// Position, speed, version, GPS status, charger, battery and distance go in this fixed
		// segment order; reordering the concatenation changes what each segment means.
		return request( "http://" + serverIP + ":" + serverPort + "/chck/" + main.gps.lat + "/" + main.gps.lng + "/" + main.gps.speed + 
				"/" + version + 
				"/" + main.gps.gps_status + 
				"/" + charger_connected + "/" + battery_status + "/" + main.gps.distance_distance );
	}


	public String startNewService( StreetLocation street, String passenger_count, String start_with_address, String to_address, String to_city, String to_zone_id )
	{
		// Encodes the caller's StreetLocation in place, so afterwards that object holds
		// percent-encoded text; passing it in again would encode twice, turning %20 into %2520.
		street.street = URL_encode( street.street );
		street.house_no = URL_encode( street.house_no );
		street.city = URL_encode( street.city );

		return request( "http://" + serverIP + ":" + serverPort + "/startNewService/" + street.street + "/" + street.house_no + "/" + street.city + "/" + passenger_count + "/" + start_with_address + "/" + URL_encode( to_address ) + "/" + URL_encode( to_city ) + "/" + to_zone_id );
	}


	public String updateDriverCalled( String service_number )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/updateDriverCalled/" + service_number );
	}


	public String getShiftStats()
	{
		return request( "http://" + serverIP + ":" + serverPort + "/getShiftStats" );
	}


	public String startDispatchQueueService( String service_number, String eta )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/startDispatchQueueService/" + service_number + "/" + eta );
	}


	public String servicePayment( String service_number, String price, String payment_method )
	{
		// Besides service number and price, the URL carries the current coordinates and the
		// payment type and card data from main.payment, so main.payment.card must be non-null
		// here.
		return request( "http://" + serverIP + ":" + serverPort + "/servicePayment/" + service_number + "/" + price + "/" + main.gps.lat + "/" + main.gps.lng + "/" + main.payment.payment_type + "/" + main.payment.card.id + "/" + main.payment.card.card_medium );
	}


	public String serviceStart( String service_number )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/serviceStart/" + service_number );
	}


	public String declineService( String service_number )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/declineService/" + service_number );
	}


	public String cancelService( String service_number )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/cancelService/" + service_number );
	}


	public String enterCancelledReason( String service_number, String cancelled_reason )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/enterCancelledReason/" + service_number + "/" + URL_encode( cancelled_reason ) );
	}


	public String vehicleOnAddress( String service_number )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/vehicleOnAddress/" + service_number );
	}


	public String getMacroZones( String zone_consult )
	{
		return request( "http://" + serverIP + ":" + serverPort + "/getMacroZones/" + zone_consult );
	}


	public String getMicroZones( String service_number, String zone_consult, String macro_zone_id )
	{
		// The path order is zone_consult, macro_zone_id, service_number, unlike the parameter
		// order.
		return request( "http://" + serverIP + ":" + serverPort + "/getMicroZones/" + zone_consult + "/" + macro_zone_id + "/" + service_number );
	}


	public String changeActiveState()
	{
		return request( "http://" + serverIP + ":" + serverPort + "/changeActiveState" );
	}


	public String getDispatchQueue()
	{

		return request( "http://" + serverIP + ":" + serverPort + "/getDispatchQueue" );
	}


	public String getActiveServices()
	{

		return request( "http://" + serverIP + ":" + serverPort + "/getActiveServices" );
	}


	public String checkIfLogedIn()
	{

		return request( "http://" + serverIP + ":" + serverPort + "/checkIfLogedIn" );
	}


	public String logIn( String PIN, String password )
	{

		return request( "http://" + serverIP + ":" + serverPort + "/logIn/" + URL_encode( PIN ) + "/" + URL_encode( password ) );
	}


	public String logOut()
	{

		return request( "http://" + serverIP + ":" + serverPort + "/logOut" );
	}


	public String getProvisionedData()
	{
		// Uses the provisioning host, the only address known before preLoad stores the operations
		// server.
		return request( "http://" + provisioningIP + ":" + provisioningPort + "/downloadProvisioning" );
	}


	public String SubmitJoinForm( String first_name, String last_name, String email, String phone_number, String city, String country )
	{
		// Form body: each value is URL-encoded and joined as key=value pairs separated by &.
		String data = "first_name=" + URL_encode( first_name ) + "&last_name=" + URL_encode( last_name ) + "&email=" + URL_encode( email ) + "&phone_number=" + URL_encode( phone_number ) + "&city=" + URL_encode( city ) + "&country=" + URL_encode( country );
		return post_request( "http://" + provisioningIP + ":" + provisioningPort + "/registerNewDevice", data );
	}


	public String ActivateApplication( String PIN )
	{
		return request( "http://" + provisioningIP + ":" + provisioningPort + "/activateLicence/" + URL_encode( PIN ) );
	}


	/**
	 * Uri.encode keeps letters, digits and a few unreserved marks and percent-encodes the rest as
	 * UTF-8, e.g. a b/c becomes a%20b%2Fc; if it throws, the result is an empty string.
	 */
	private String URL_encode( String input )
	{
		String s = "";

		try
		{
			s = android.net.Uri.encode( input );
		}
		catch( Exception ex )
		{
		}

		return s;
	}


	/**
	 * Strips colons, the text NONE and spaces from the labelled id, e.g. NONE: not available
	 * becomes notavailable and CDMA: MEID/ESN=123 becomes CDMAMEID/ESN=123; a GSM id gets no
	 * label.
	 */
	public String getDeviceIMEI()
	{
		String rzlt = "";
		TelephonyManager telephonyManager = (TelephonyManager) main.getSystemService( Context.TELEPHONY_SERVICE );
		rzlt = getDeviceID( telephonyManager );
		rzlt = rzlt.replace( ":", "" ).replace( "NONE", "" ).replace( " ", "" );

		return rzlt;
	}


	private String getDeviceID( TelephonyManager phonyManager )
	{
		String id = phonyManager.getDeviceId();

		// A null id is replaced with not available, and the phone type then chooses the label put
		// in front of it.
		if( id == null )
		{
			id = "not available";
		}

		int phoneType = phonyManager.getPhoneType();

		switch( phoneType )
		{
		case TelephonyManager.PHONE_TYPE_NONE:
			return "NONE: " + id;

		case TelephonyManager.PHONE_TYPE_GSM:
			return id;

		case TelephonyManager.PHONE_TYPE_CDMA:
			return "CDMA: MEID/ESN=" + id;

		default:
			return "UNKNOWN: ID=" + id;
		}

	}


	/**
	 * Issues a GET with the connect timeout, the imei header and a fixed user agent, and joins the
	 * reply lines without their line breaks. Any exception, including an HTTP error status raised
	 * from getInputStream, yields the fixed connectionError JSON that preLoad tests for.
	 */
	private String request( String url )
	{
		String response = "";

		main.DebugLog( "SrvR", url, false );

		try
		{
			URL urlReq = new URL( url );
			URLConnection conn = urlReq.openConnection();
			// An empty Accept-Encoding asks for the body without compression.
			conn.setRequestProperty( "Accept-Encoding", "" );
			conn.setConnectTimeout( connectionTimeout );
			conn.setRequestProperty( "imei", IMEI );
			conn.setRequestProperty( "user-agent", "navigator" );

			BufferedReader rd = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
			String line;

			while( (line = rd.readLine()) != null )
			{
				response += line;
			}

			rd.close();
		}
		catch( Exception ex )
		{
			response = "{\"response\":\"connectionError\"}";
			main.DebugLog( "Srv2", ex.toString(), true );
		}

		main.DebugLog( "Srv1", response, false );

		return response;
	}


	/**
	 * POSTs data as UTF-8 bytes with the same imei and user-agent headers as request, returning
	 * the reply or the same connectionError JSON on any exception.
	 */
	private String post_request( String url, String data )
	{
		
		String response = "";
		
		
		main.DebugLog( "SrvR", url, false );

		try
		{

			URL obj = new URL( url );
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod( "POST" );
			con.setDoOutput( true );
			con.setRequestProperty( "imei", IMEI );
			con.setRequestProperty( "user-agent", "navigator" );

			// The body is written and closed before getInputStream, which completes the request
			// and reads the reply.
			DataOutputStream wr = new DataOutputStream( con.getOutputStream() );
			wr.write( data.getBytes( "UTF-8" ) );
			wr.flush();
			wr.close();

			BufferedReader in = new BufferedReader( new InputStreamReader( con.getInputStream() ) );
			String inputLine;
			StringBuffer response_b = new StringBuffer();

			while( (inputLine = in.readLine()) != null )
			{
				response_b.append( inputLine );
			}
			in.close();

			main.DebugLog( "SrvR", response_b.toString(), false );

			response = response_b.toString();
		}
		catch( Exception ex )
		{
			response = "{\"response\":\"connectionError\"}";
			main.DebugLog( "Srv4", ex.toString(), true );
		}
		
		return response;
	}
	
}
