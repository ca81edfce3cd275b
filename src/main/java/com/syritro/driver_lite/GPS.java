/*
 * Tracks the device position from one location provider and keeps the latest speed, latitude,
 * longitude and accuracy as strings, a gps_status flag and a running driven distance for other
 * code to read. The constructor registers a listener on the provider that best matches
 * createFineCriteria. It uses the refresh time and minimum distance from main.server, so
 * main.server must be set first; Dispose removes the listener. The class also stores the chosen
 * navigation app in shared preferences, offers a dialog that picks one and hands a service to
 * main.gpsGuidance, and reverse-geocodes the current coordinates into a StreetLocation.
 */
package com.syritro.driver_lite;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.syritro.data.Active_service_item;
import com.syritro.data.StreetLocation;

import java.util.List;
import java.util.Locale;

/**
 * GPS handle
 * 
 */
public class GPS {
	Main main;

	private SharedPreferences preferences;

	public LocationManager locationManager;

	Geocoder geocoder;
	List<Address> addresses;

	StreetLocation tempStreetLocation;

	LocationListener locationListener;

	// telephone accuracy
	String accuracy = "0";

	// telephone speed
	public String speed = "0";
	// telephone lat
	public String lat = "0";
	// telephone lng
	public String lng = "0";
	// gps status // taip aptikti ar veikia gps
	public String gps_status = "0";

	/**
	 * Anchor of the last fix counted for distance; 0/0 means no anchor yet, so the next accurate
	 * fix only sets it.
	 */
	double distance_last_lat = 0;

	double distance_last_lng = 0;
	// nuvaziuotas atstumas be sustojimo
	public double distance_distance = 0;

	// distacne recovery distance
	Location last_location = new Location("last_location");// nustatomas pirmam kartui

	/**
	 * Map choice inside the select dialog, one of the GPS_* constants, updated by the radio
	 * buttons.
	 */
	int selected_gps_guidance = 0;

	// map selection
	public static final int GPS_GOOGLE = 0;
	public static final int GPS_MAPSME = 1;
	public static final int GPS_MIREO = 2;
	/**
	 * Preference key holding the saved GPS_* value; when absent, no choice has been saved.
	 */
	private static String KEY_GPS_GUIDANCE = "driver.gps.guidance";

	Dialog dialogSelectGPS;

	public GPS(final Main main) {
		this.main = main;
		preferences = main.getSharedPreferences("com.cammeo.driver", Context.MODE_PRIVATE);
		geocoder = new Geocoder(main, Locale.getDefault());
		locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);

		locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {
				// gps_status changes only in these enable/disable callbacks, as "1" or "0"; it
				// starts at "0" and is not read from the provider at startup.
				gps_status = "1";
			}

			@Override
			public void onProviderDisabled(String provider) {
				gps_status = "0";
			}

			@Override
			public void onLocationChanged(Location location) {
				try {
					if (location != null) {
						// Accuracy is stored for every non-null fix.
						accuracy = String.valueOf(location.getAccuracy());

						// Coordinates and speed are stored only when neither latitude nor
						// longitude is exactly 0. Speed is getSpeed() times 4, rounded, so 2.5
						// becomes "10".
						if (location.getLatitude() != 0 && location.getLongitude() != 0) {
							// speed
							speed = String.valueOf(Math.round(location.getSpeed() * 4));

							lat = String.valueOf(location.getLatitude());
							lng = String.valueOf(location.getLongitude());

							// tikriname ar tikimasi pokycio
							if (distance_last_lat == 0 & distance_last_lng == 0) {
								// Fixes with accuracy of 20 m or worse never move the anchor or
								// add distance.
								if (location.getAccuracy() < 20) {
									// pirmas pokytis, tik apibreziame last_location
									distance_last_lat = location.getLatitude();
									distance_last_lng = location.getLongitude();
								}
							} else {
								if (location.getAccuracy() < 20) {
									// last_location is reused as a scratch Location holding the
									// anchor for distanceTo.
									last_location.setLatitude(distance_last_lat);
									last_location.setLongitude(distance_last_lng);

									// Adds the straight-line metres from the anchor to this fix,
									// then moves the anchor. For example, fixes 15 m and then 10 m
									// apart, both under 20 m accuracy, raise distance_distance by
									// 25.
									distance_distance += location.distanceTo(last_location);

									distance_last_lat = location.getLatitude();
									distance_last_lng = location.getLongitude();
								}
							}
						}

					} else {
						// įvyko kažkas, kas padarė greutą negaunamą, daugiausia čia atsitinka kolkas

						// bandomme priskaityti paskutinę realia padėtį
						if (locationManager != null) {
							// For a null fix, the anchor is reset to the last known GPS position,
							// so the next accurate fix measures from there.
							Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (lastKnown != null) {
								distance_last_lat = lastKnown.getLatitude();
								distance_last_lng = lastKnown.getLongitude();
							}
						}
					}
				} catch (Exception ex) {
					// Any error in the callback is logged with tag GP3 and that fix is skipped.
					GPS.this.main.DebugLog("GP3", ex.toString(), true);
				}

			}
		};
		// gps nustojimų parametrai
		Criteria c1 = createFineCriteria();

		// enabledOnly is false, so the best match is picked even if that provider is currently
		// off.
		LocationProvider high = locationManager.getProvider(locationManager.getBestProvider(c1, false));
		// Refresh time and minimum distance are read from main.server once, at registration.
		locationManager.requestLocationUpdates(high.getName(), main.server.gps_refresh_time,
				main.server.gpsMinDistance, locationListener);
	}

	public void Dispose() {
		if (locationListener != null) {
			// Updates are removed before locationManager is nulled, since removeUpdates is called
			// on the manager.
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
		locationManager = null;

		// The public strings become null, so readers after Dispose get null rather than "0".
		accuracy = null;
		speed = null;
		lat = null;
		lng = null;
		gps_status = null;
		last_location = null;

		preferences = null;

		if (dialogSelectGPS != null && dialogSelectGPS.isShowing()) {
			dialogSelectGPS.cancel();
			dialogSelectGPS = null;
		}
		main = null;
		tempStreetLocation = null;

	}

	/**
	 * @return {@link #GPS_GOOGLE}, {@link #GPS_MAPSME} or {@link #GPS_MIREO}
	 *         <p>
	 *         -1 default, not set
	 */
	public int getGpsGuidanceMap() {
		// Returns -1 when nothing has been saved.
		return preferences.getInt(KEY_GPS_GUIDANCE, -1);
	}

	/**
	 * @param GPS_GUIDANCE {@link #GPS_GOOGLE}, {@link #GPS_MAPSME} or {@link #GPS_MIREO}
	 */
	public int saveGpsGuidanceMap(int GPS_GUIDANCE) {
		// apply writes in the background; the argument is returned unchanged.
		preferences.edit().putInt(KEY_GPS_GUIDANCE, GPS_GUIDANCE).apply();
		return GPS_GUIDANCE;
	}

	public void displaySelectGPSdialog(final Active_service_item service) {
		if (dialogSelectGPS == null || !dialogSelectGPS.isShowing()) {
			dialogSelectGPS = new Dialog(main);
			dialogSelectGPS.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogSelectGPS.setContentView(R.layout.layout_choose_gps);
			main.setDisplayMetrics(dialogSelectGPS);
			dialogSelectGPS.setCancelable(true);
			dialogSelectGPS.show();

			final RadioButton rbGoogleMaps = (RadioButton) dialogSelectGPS.findViewById(R.id.nav_select_gps_googlemaps);
			RadioButton rbMapsMe = (RadioButton) dialogSelectGPS.findViewById(R.id.nav_select_gps_mapsme);
			RadioButton rbDontPanic = (RadioButton) dialogSelectGPS.findViewById(R.id.nav_select_gps_dontpanic);
			final CheckBox chRemember = (CheckBox) dialogSelectGPS.findViewById(R.id.nav_select_gps_remember);
			Button btnSubmit = (Button) dialogSelectGPS.findViewById(R.id.nav_select_gps_submit);

			// load from store
			switch (getGpsGuidanceMap()) {
			case GPS_GOOGLE:
				rbGoogleMaps.setChecked(true);
				selected_gps_guidance = GPS_GOOGLE;
				break;
			case GPS_MAPSME:
				rbMapsMe.setChecked(true);
				selected_gps_guidance = GPS_MAPSME;
				break;
			case GPS_MIREO:
				rbDontPanic.setChecked(true);
				selected_gps_guidance = GPS_MIREO;
				break;
			default: // not set yet - Google Maps
				selected_gps_guidance = GPS_GOOGLE;
				rbGoogleMaps.setChecked(true);
			}

			// Each listener acts only when its button becomes checked, so unchecking the previous
			// button does not overwrite the choice.
			rbGoogleMaps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked == true) {
						selected_gps_guidance = GPS_GOOGLE;

					}
				}
			});

			rbMapsMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked == true) {
						selected_gps_guidance = GPS_MAPSME;

					}
				}
			});

			rbDontPanic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked == true) {
						selected_gps_guidance = GPS_MIREO;

					}
				}
			});

			// SUBMIT
			btnSubmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The choice is saved only when Remember is ticked; otherwise it applies to
					// this service alone.
					if (chRemember.isChecked()) {
						saveGpsGuidanceMap(selected_gps_guidance);
					}
					// Hands the service to the matching main.gpsGuidance method, then closes the
					// dialog.
					if (selected_gps_guidance == GPS_GOOGLE) {
						main.gpsGuidance.guideViaGoogleMaps(service);
					} else if (selected_gps_guidance == GPS_MAPSME) {
						main.gpsGuidance.guideViaMapsWithMe(service);
					} else if (selected_gps_guidance == GPS_MIREO) {
						main.gpsGuidance.guideViaMireo(service);
					}

					dialogSelectGPS.cancel();
					dialogSelectGPS = null;

				}
			});

		}
	}

	// nustatome esamą vietą
	public StreetLocation getCurrentStreetLocation() {
		// A new StreetLocation is made per call. On an empty result or any error, street and city
		// get the fixed Unknown values, and house_no is always empty.
		tempStreetLocation = new StreetLocation();
		try {
			// lat and lng are parsed from the stored strings; before any usable fix they are "0",
			// so the lookup is at 0,0. At most one address is requested.
			addresses = geocoder.getFromLocation(Double.valueOf(lat), Double.valueOf(lng), 1);
			if (addresses.size() != 0) {
				tempStreetLocation.street = addresses.get(0).getAddressLine(0);
				tempStreetLocation.house_no = "";
				tempStreetLocation.city = formatCity(addresses.get(0).getAddressLine(1));

			} else {
				tempStreetLocation.street = "Unknown street";
				tempStreetLocation.house_no = "";
				tempStreetLocation.city = "Unknown";
			}
		} catch (Exception ex) {
			main.DebugLog("StrGPS1", ex.toString(), true);
			tempStreetLocation.street = "Unknown street";
			tempStreetLocation.house_no = "";
			tempStreetLocation.city = "Unknown";
		}
		return tempStreetLocation;
	}

	private String formatCity(String city) {

		try {
			// Takes the text between the first and second comma and drops its first character, so
			// "A, B, C" gives "B". If that part is missing or empty, the exception is logged with
			// tag SF1 and the input is returned unchanged.
			city = city.split(",")[1].substring(1, city.split(",")[1].length());
		} catch (Exception ex) {
			main.DebugLog("SF1", ex.toString(), true);
		}

		return city;
	}

	/**
	 * Asks for fine accuracy and speed, allows cost and high power, and requires no altitude or
	 * bearing; being static, it needs no GPS instance.
	 */
	public static Criteria createFineCriteria() {
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(true);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_HIGH);
		return c;
	}
}
