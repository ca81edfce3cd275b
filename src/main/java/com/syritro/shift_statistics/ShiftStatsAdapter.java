/*
 * Renders each ShiftStats_item as one row of the services list, showing the from and to address
 * parts, the dispatcher and the price. getView inflates a row only when the ListView has none to
 * recycle. It caches the row's text views in a ViewHolder stored as the row's tag, then fills them
 * from data by position.
 */
package com.syritro.shift_statistics;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syritro.driver_lite.R;

public class ShiftStatsAdapter extends ArrayAdapter<ShiftStats_item> {

	Context context;
	int layoutResourceId;
	/**
	 * getView indexes this array directly by position, so its length has to match the item count
	 * the superclass reports.
	 */
	ShiftStats_item data[] = null;

	public ShiftStatsAdapter(Context context, int layoutResourceId, ShiftStats_item[] data) {
		super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;


	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row;

		if (convertView == null) {
			// The context is cast to Activity, so passing any other kind of Context throws
			// ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			// attachToRoot is false because the ListView adds the returned row itself.
			row = inflater.inflate(layoutResourceId, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.from_address = (TextView) row.findViewById(R.id.nav_shift_stat_item_from_address);
			holder.from_house_no = (TextView) row.findViewById(R.id.nav_shift_stat_item_from_house_no);
			holder.from_city = (TextView) row.findViewById(R.id.nav_shift_stat_item_from_city);
			holder.to_address = (TextView) row.findViewById(R.id.nav_shift_stat_item_to_address);
			holder.to_house_no = (TextView) row.findViewById(R.id.nav_shift_stat_item_to_house_no);
			holder.to_city = (TextView) row.findViewById(R.id.nav_shift_stat_item_to_city);
			holder.dispatch_name = (TextView) row.findViewById(R.id.nav_shift_stat_item_dispatched_by);
			holder.price = (TextView) row.findViewById(R.id.nav_shift_stat_item_price);

			row.setTag(holder);
		} else {
			row = convertView;
		}

		// A recycled row already carries the holder set when it was inflated, so no view lookups
		// are repeated.
		ViewHolder holder = (ViewHolder) row.getTag();
		ShiftStats_item dataItem = data[position];
		holder.from_address.setText(dataItem.from_address);
		holder.from_house_no.setText(dataItem.from_house_no);
		holder.from_city.setText(dataItem.from_city);
		holder.to_address.setText(dataItem.to_address);
		holder.to_house_no.setText(dataItem.to_house_no);
		holder.to_city.setText(dataItem.to_city);
		holder.dispatch_name.setText(dataItem.dispatch_name);
		holder.price.setText(dataItem.price);
		// Only the exact string "1" changes the price color; other values give it the row's own
		// text color back, as a recycled row may still have the changed one.
		if(dataItem.for_payment.equals("1")){
			holder.price.setTextColor(context.getResources().getColor(R.color.label_color));	
		}
		else{
			// The dispatcher label's colors serve as the row's normal text color.
			holder.price.setTextColor(holder.dispatch_name.getTextColors());
		}


		return row;
	}

	static class ViewHolder {
		TextView from_address,from_house_no,from_city,to_address,to_house_no,to_city,dispatch_name,price;
	}
}
