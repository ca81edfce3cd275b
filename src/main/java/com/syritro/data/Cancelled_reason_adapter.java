/*
 * Turns an array of Cancelled_reason objects into list rows. The base ArrayAdapter is given the
 * same array for its count and item lookup. getView reuses or inflates a row and writes into its
 * single TextView the reason field of the element at that position.
 */
package com.syritro.data;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syritro.driver_lite.R;

/**
 * Shows one cancel reason per row. context must be an Activity, because getView casts it to get
 * the inflater.
 */
public class Cancelled_reason_adapter extends ArrayAdapter<Cancelled_reason> {

	Context context;
	int layoutResourceId;
	/**
	 * getView reads this array by position directly, so it must hold at least as many elements as
	 * the adapter reports rows.
	 */
	Cancelled_reason data[] = null;

	public Cancelled_reason_adapter(Context context, int layoutResourceId, Cancelled_reason[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A recycled convertView already carries the inflated layout, so inflation happens only
		// for new rows; attachToRoot false leaves attaching the row to the list itself.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}

		((TextView) row.findViewById(R.id.cancelled_reason_item_reason)).setText(data[position].reason);

		return row;
	}
}
