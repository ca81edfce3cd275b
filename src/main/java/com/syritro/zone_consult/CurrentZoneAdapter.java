/*
 * Binds an array of CurrentZone items to list rows. It inflates the given layout only when no
 * recycled row is passed in, and it keeps each row's text views in a holder stored in the view
 * tag.
 */
package com.syritro.zone_consult;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syritro.driver_lite.R;

public class CurrentZoneAdapter extends ArrayAdapter<CurrentZone> {

	Context context;
	int layoutResourceId;
	/**
	 * getView reads this array directly by position, and the superclass gets the same array for
	 * its item count.
	 */
	CurrentZone data[] = null;

	public CurrentZoneAdapter(Context context, int layoutResourceId, CurrentZone[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row 			= convertView;
		macroHolder holder 	= null;

		// A fresh row looks up its text views once and keeps them in the tag, so reused rows skip
		// findViewById.
		if (row == null) {
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new macroHolder();
			holder.carname 		= (TextView) row.findViewById(R.id.nav_current_zone_carname);
			holder.time_entered = (TextView) row.findViewById(R.id.nav_current_zone_time_entered);
			holder.has_service 	= (TextView) row.findViewById(R.id.nav_current_zone_has_service);
			holder.active 		= (TextView) row.findViewById(R.id.nav_current_zone_active);
			
			row.setTag(holder);
		} else
			holder = (macroHolder) row.getTag();

		// Every bind overwrites all four texts, so a recycled row never keeps the previous item's
		// values.
		CurrentZone dataItem = data[position];
		holder.carname.setText(dataItem.carname);
		holder.time_entered.setText(dataItem.time_entered);
		holder.has_service.setText(dataItem.has_service);
		holder.active.setText(dataItem.active);

		return row;
	}

	static class macroHolder {
		TextView carname;
		TextView time_entered;
		TextView has_service;
		TextView active;
	}
}
