/*
 * Stand-in for MapsWithMe's API library, which is not served here: MapsWithMe is another app on
 * the phone. It builds the intent that asks the maps app to show points, and starts it.
 */
package com.mapswithme.maps.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

public class MapsWithMeApi {
	public static final String ACTION_SHOW_POINTS = "com.mapswithme.maps.api.SHOW_POINTS";

	public static void showPointsOnMap(Activity caller, String title, PendingIntent pendingIntent, MWMPoint... points) {
		Uri.Builder uri = new Uri.Builder().scheme("mapswithme").authority("map");
		for (MWMPoint point : points) {
			uri.appendQueryParameter("ll", point.lat + "," + point.lon)
					.appendQueryParameter("n", point.name)
					.appendQueryParameter("id", point.id);
		}
		Intent intent = new Intent(ACTION_SHOW_POINTS, uri.build());
		intent.putExtra("title", title);
		intent.putExtra("pending_intent", pendingIntent);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		caller.startActivity(intent);
	}
}
