/*
 * Shows a service's destination as a point in the MapsWithMe app, together with a pending intent
 * that leads back to Main. When coordinates are missing, GeocodeAPI first looks up the address
 * with the Google geocoding web service on a background thread. The lat and lng fields are shared
 * state: GeocodeAPI or OpenAndRoute writes them, and the point shown is built from them right
 * after.
 */
package com.syritro.GPSguidance;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.mapswithme.maps.api.MWMPoint;
import com.mapswithme.maps.api.MapsWithMeApi;
import com.syritro.driver_lite.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsWithMeWrapper {
	
	/**
	 * Set to true on the intent getPendingIntent builds, marking a return to Main from the map
	 * app.
	 */
	public static String EXTRA_FROM_MWM = "from-maps-with-me";
	Main main;
	double lat = 0, lng = 0;
	
	public MapsWithMeWrapper(Main main) {
		this.main = main;
	}

	public static PendingIntent getPendingIntent(Context context) {
		final Intent i = new Intent(context, Main.class);
		i.putExtra(EXTRA_FROM_MWM, true);

		return PendingIntent.getActivity(context, 0, i, 0);
	}

	/**
	 * A latitude of "0" means no stored coordinates. The point's title is "address house_number,
	 * city" and its id is always "1".
	 */
	public void OpenAndRoute(final String address, final String house_number, final String city, final String _lat, final String _lng) {
		if(_lat.equals("0")){
			// No coordinates known: geocode the address off the UI thread first
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Nothing is shown when geocoding fails.
					if(GeocodeAPI(address, house_number, city)){
						final String title = address + " " + house_number + ", " + city;
						final String id = "1";
						MapsWithMeApi.showPointsOnMap(main, title, getPendingIntent(main),
								new MWMPoint(lat, lng, title, id));
					}
				}
			});
			t.start();
			
		}
		else{
			// Commas become dots so that values stored with a comma decimal separator still parse.
			// A non-numeric value throws NumberFormatException to the caller.
			lat = Double.parseDouble(_lat.replace(",", "."));
			lng = Double.parseDouble(_lng.replace(",", "."));
			final String title = address + " " + house_number + ", " + city;
			final String id = "1";
			MapsWithMeApi.showPointsOnMap(main, title, getPendingIntent(main),
					new MWMPoint(lat, lng, title, id));
		}
	}
	
	
	
	/**
	 * Returns true only when the service answers with status "OK", storing the first result's
	 * geometry.location into lat and lng. Any other status, a network failure or malformed JSON
	 * leaves the fields unchanged and returns false.
	 */
	public boolean GeocodeAPI(String address, String house_no, String city){
		boolean ret = false;

		String add = URL_encode(address + " " + house_no + "," + city);
 	
		
		String URL = "https://maps.googleapis.com/maps/api/geocode/json?address=" + add;			
		try {
				JSONObject main_response = new JSONObject(request(URL));
				String status = main_response.getString("status");
				if(status.equals("OK")){
					JSONArray results = main_response.getJSONArray("results");
					JSONObject results_object = results.getJSONObject(0);
					JSONObject geometry_object = results_object.getJSONObject("geometry");
					JSONObject location_object = geometry_object.getJSONObject("location");
					
					Log.i("maps", location_object.toString());
					lat = location_object.getDouble("lat");
					lng = location_object.getDouble("lng");
					
					ret = true;
				}
			    							
		} catch (Exception e) {
			
		}
		return ret;		
		
	}
	
	/**
	 * Returns an empty string instead of throwing if encoding fails.
	 */
	private String URL_encode(String String){
		String encoded = "";
		try{
			encoded = android.net.Uri.encode(String);
		}
		catch(Exception e){}
		return encoded;
		
	}
	
	/**
	 * On any failure this returns a JSON body whose status is "connectionError", so GeocodeAPI
	 * sees a non-OK status rather than an exception. Lines are joined without separators, which
	 * JSON parsing tolerates.
	 */
	private String request(String URL) {
	    String response = "";
	    try {
	      URL url = new URL(URL);
	      URLConnection connection = url.openConnection();
	      // An empty Accept-Encoding asks the server for an uncompressed body, which the plain
	      // InputStreamReader can read directly.
	      connection.setRequestProperty("Accept-Encoding", "");
	      connection.setConnectTimeout(3000);
	      
	      BufferedReader reader = 
	        new BufferedReader(new InputStreamReader(connection.getInputStream()));
	      
	      String line;
	      while((line = reader.readLine()) != null) {
	        response += line;
	      }
	      
	      reader.close();
	      
	    } catch(Exception e) {
	    	response = "{\"status\":\"connectionError\"}";
	    }
	    return response;
	  }
	
	
}
