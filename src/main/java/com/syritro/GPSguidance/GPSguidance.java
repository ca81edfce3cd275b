/*
 * Starts guidance for an active service in one of three external apps: a map app via
 * MapsWithMeWrapper, Google Maps, or the navigation app behind DontPanicAPI. Each guideVia method
 * picks the pickup or drop-off point from the service status. Throughout, a latitude of "0" means
 * no coordinates are stored, so the address is used instead.
 */
package com.syritro.GPSguidance;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.syritro.data.Active_service_item;
import com.syritro.driver_lite.Main;

public class GPSguidance {
MapsWithMeWrapper mapsWithMe;
Main main;

public GPSguidance(Main m)
{
	main = m;
	mapsWithMe = new MapsWithMeWrapper(m);
}

/**
 * Drops both references, so any guide call after this fails on the null fields.
 */
public void Dispose()
{
	mapsWithMe = null;
	main = null;
}

/**
 * Statuses below 3 route to the "from" point and every other status routes to the "to" point. The
 * same test appears in all three guideVia methods.
 */
public void guideViaMapsWithMe(Active_service_item service){
	if(service.service_status < 3 && service.service_status != 5) 
	{
		mapsWithMe.OpenAndRoute(service.from_address, service.from_house_no, service.from_city, service.from_lat, service.from_lng);
	}
	else
	{
		mapsWithMe.OpenAndRoute(service.to_address, service.to_house_no, service.to_city, service.to_lat, service.to_lng);
	}
}

public void guideViaGoogleMaps(Active_service_item service){
	if(service.service_status < 3 && service.service_status != 5) 
	{
		GMAPgpsGuidance(service.from_lat, service.from_lng, service.from_address, service.from_house_no, service.from_city);
	}
	else
	{
		GMAPgpsGuidance(service.to_lat, service.to_lng, service.to_address, service.to_house_no, service.to_city);
	}
}

public void guideViaMireo(Active_service_item service){
	if(service.service_status < 3 && service.service_status != 5) 
	{
		dontPanicAPI(service.from_address, service.from_house_no, service.from_city, service.from_lat, service.from_lng);
	}
	else
	{
		dontPanicAPI(service.to_address, service.to_house_no, service.to_city, service.to_lat, service.to_lng);
	}
}

public void dontPanicAPI(String address, String house_number, String city, String lat, String lng) {
    try {
    	// With no coordinates the app is asked to search for the address; otherwise it navigates
    	// straight to the position. Any failure, such as a non-numeric coordinate or no app
    	// handling the intent, is swallowed silently.
    	if(lat.equals("0")){
	        Intent intent = DontPanicAPI.createRequest(-1, DontPanicAPI.search, city, "", address, "", house_number, 0.0, 0.0);
	        main.startActivity(intent);
    	}
    	else{
    		// Commas are turned into dots so decimals stored with a comma separator still parse.
    		// createRequest takes the longitude before the latitude.
    		Intent intent = DontPanicAPI.createRequest(-1, DontPanicAPI.navigate, "", "", "", "", "", Double.valueOf(lng.replace(",", ".")), Double.valueOf(lat.replace(",", ".")));
	        main.startActivity(intent);
    	}
       	 
    } catch (Exception e) {
        // Ignore
    }
}

/**
 * The trip starts at the device's current position from main.gps. The destination is the
 * URI-encoded address with commas left intact, replaced by "lat,lng" whenever coordinates exist.
 */
public void GMAPgpsGuidance(String lat, String lng, String _address, String _house_no, String _city){
	try {
		main.DebugLog("gps", lat + "..." + lng, false);
		String address = Uri.encode(_address + " " + _house_no + "," + _city, ",");
		if(!lat.equals("0")){
			address = lat + "," + lng;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+main.gps.lat+","+main.gps.lng+"&daddr="+address));
		// Pinning the activity class sends the intent only to the Google Maps app. If that launch
		// throws, the catch opens a store listing instead, first through the market: scheme and,
		// when no app handles that, through the web address.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		main.startActivity(intent);

	}
	catch (Exception e) {
		try {
			main.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("market://details?id=com.ultimarom.launchnavigation")));
		} catch (ActivityNotFoundException anfe) {
			main.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("https://play.google.com/store/apps/details?id=com.ultimarom.launchnavigation")));
		}
	}
}

}
