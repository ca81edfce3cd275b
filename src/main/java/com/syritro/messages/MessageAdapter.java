/*
 * Turns an array of Message objects into list rows. The base ArrayAdapter receives the same array
 * for counting and item lookup. getView reuses a recycled row when one is given, otherwise
 * inflates the layout, then writes the element's message field into the row's TextView.
 */
package com.syritro.messages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syritro.driver_lite.R;

/**
 * Shows one predefined message per row. context must be an Activity, because getView casts it to
 * get the inflater.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

	Context context;
	int layoutResourceId;
	/**
	 * Indexed by position in getView without a bounds check, so it must be at least as long as the
	 * adapter's row count.
	 */
	Message data[] = null;

	public MessageAdapter(Context context, int layoutResourceId, Message[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Only a missing convertView triggers inflation; with attachToRoot false the list, not
		// this adapter, adds the row to parent.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}

		((TextView) row.findViewById(R.id.ims_item_message)).setText(data[position].message);

		return row;
	}
}
