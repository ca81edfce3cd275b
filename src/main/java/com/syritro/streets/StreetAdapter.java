/*
 * Turns an array of Street objects into two-line rows. getView inflates the row layout only when
 * no recycled view is passed in, then writes the element's street and city fields into their two
 * TextViews. The base ArrayAdapter gets the same array for counting and item lookup.
 */
package com.syritro.streets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syritro.driver_lite.R;

/**
 * Shows each street with its city. context must be an Activity, because getView casts it to get
 * the inflater.
 */
public class StreetAdapter extends ArrayAdapter<Street> {

	Context context;
	int layoutResourceId;
	/**
	 * getView indexes this array by position, so it must cover every row the adapter reports.
	 */
	Street data[] = null;

	public StreetAdapter(Context context, int layoutResourceId, Street[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A recycled row is refilled as it stands, and both TextViews are overwritten below, so no
		// text from its previous street remains.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}

		((TextView) row.findViewById(R.id.street_item_street)).setText(data[position].street);
		((TextView) row.findViewById(R.id.street_item_city)).setText(data[position].city);

		return row;
	}
}
