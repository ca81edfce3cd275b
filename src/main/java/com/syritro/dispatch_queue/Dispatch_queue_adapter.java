/*
 * Draws each dispatch queue item as a list row with passenger count, pickup and destination
 * address, house number, city and zone, and the time entered. It uses a view holder: a newly
 * inflated row has its ten TextViews looked up once and stored as the row's tag, and a recycled
 * row takes them back from that tag.
 */
package com.syritro.dispatch_queue;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syritro.driver_lite.R;

public class Dispatch_queue_adapter extends ArrayAdapter<Dispatch_queue_item> {

	Context context;
	int layoutResourceId;
	/**
	 * The array handed over by DispatchQueue; ListView positions index into it.
	 */
	Dispatch_queue_item data[] = null;

	public Dispatch_queue_adapter(Context context, int layoutResourceId,
			Dispatch_queue_item[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		VoznjeHolder holder = null;

		if (row == null) {
			// The context must be an Activity, because the cast fails for any other Context.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new VoznjeHolder();
			holder.voznjeBrojPutnika = (TextView) row
					.findViewById(R.id.dispatchQueuePassangerNumber);
			holder.voznjePolAdresa = (TextView) row
					.findViewById(R.id.dispatchQueueFromAddress);
			holder.voznjePolKcBroj = (TextView) row
					.findViewById(R.id.dispatchQueueFromHouseNo);
			holder.voznjePolGrad = (TextView) row
					.findViewById(R.id.dispatchQueueFromCity);
			holder.voznjePolZone	= (TextView) row
					.findViewById(R.id.dispatchQueueFromZone);
			holder.voznjeTimeEntered = (TextView) row
					.findViewById(R.id.dispatchQueueTimeEntered);
			holder.voznjeDestAdresa = (TextView) row
					.findViewById(R.id.dispatchQueueToAddress);
			holder.voznjeDestKcBroj = (TextView) row
					.findViewById(R.id.dispatchQueueToHouseNo);
			holder.voznjeDestGrad = (TextView) row
					.findViewById(R.id.dispatchQueueToCity);
			holder.voznjeDestZone	= (TextView) row
					.findViewById(R.id.dispatchQueueToZone);
			
			
			

			// The holder is stored on the row so a recycled row skips the findViewById lookups.
			row.setTag(holder);
		} else {
			holder = (VoznjeHolder) row.getTag();
		}

		// position is within data's bounds because the same array was passed to the ArrayAdapter
		// constructor, which sets the row count.
		Dispatch_queue_item voznje = data[position];
		holder.voznjeBrojPutnika.setText(voznje.passanger_number);
		holder.voznjePolAdresa.setText(voznje.from_Address);
		holder.voznjePolKcBroj.setText(voznje.from_house_no);
		holder.voznjePolGrad.setText(voznje.from_city);
		holder.voznjePolZone.setText(voznje.from_zone);
		holder.voznjeTimeEntered.setText(voznje.time_entered);
		holder.voznjeDestAdresa.setText(voznje.to_address);
		holder.voznjeDestKcBroj.setText(voznje.to_house_no);
		holder.voznjeDestGrad.setText(voznje.to_city);
		holder.voznjeDestZone.setText(voznje.to_zone);

		
		
		return row;
	}

	/**
	 * Caches a row's TextViews between uses of that row.
	 */
	static class VoznjeHolder {
		TextView voznjeBrojPutnika;
		TextView voznjePolAdresa;
		TextView voznjePolKcBroj;
		TextView voznjePolGrad;
		TextView voznjePolZone;
		TextView voznjeDestAdresa;
		TextView voznjeDestKcBroj;
		TextView voznjeDestGrad;
		TextView voznjeDestZone;
		TextView voznjeTimeEntered;
	}
}
