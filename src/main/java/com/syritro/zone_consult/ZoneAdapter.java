/*
 * Binds an array of Zone items to list rows, showing each zone's name, free, occupied and inactive
 * counts and its lock status. Rows handed back by the list are reused, with their text views kept
 * in a holder in the view tag.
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

public class ZoneAdapter extends ArrayAdapter<Zone> {

	Context context;
	int layoutResourceId;
	/**
	 * getView reads this array directly by position, and the superclass gets the same array for
	 * its count.
	 */
	Zone data[] = null;

	public ZoneAdapter(Context context, int layoutResourceId, Zone[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row 			= convertView;
		macroHolder holder 	= null;

		// Only a missing row is inflated and has its five views looked up, and the holder in its
		// tag serves every later reuse.
		if (row == null) {
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new macroHolder();
			holder.zone 		= (TextView) row.findViewById(R.id.nav_zone_zone);
			// The occupied count is written to the view whose id is nav_zone_locked_has_service.
			holder.occupied 	= (TextView) row.findViewById(R.id.nav_zone_locked_has_service);
			holder.free 		= (TextView) row.findViewById(R.id.nav_zone_free);
			holder.inactive 	= (TextView) row.findViewById(R.id.nav_zone_inactive);
			holder.zone_locked 	= (TextView) row.findViewById(R.id.nav_zone_locked);

			row.setTag(holder);
		} else
			holder = (macroHolder) row.getTag();

		// All five texts are overwritten on each bind, so a recycled row never shows the previous
		// zone's values.
		Zone dataItem = data[position];
		holder.zone.setText(dataItem.zone);
		holder.free.setText(dataItem.free);
		holder.occupied.setText(dataItem.occupied);
		holder.inactive.setText(dataItem.inactive);
		holder.zone_locked.setText(dataItem.zone_locked);

		return row;
	}

	static class macroHolder {
		TextView zone;
		TextView free;
		TextView occupied;
		TextView inactive;
		TextView zone_locked;
	}
}
