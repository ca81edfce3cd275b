/*
 * Binds an array of Active_service_item records to list rows. getView inflates the row layout only
 * when no recycled view is given, caches its child views in a VoznjeHolder stored as the row's
 * tag, then fills in the passenger count, pickup and destination address parts, ETA and price. It
 * also picks a source icon from service_source_id, using a green set of drawables when
 * service_status is 3 or 5. The currency passed to the constructor is appended to every non-zero
 * price.
 */
package com.syritro.data;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syritro.driver_lite.R;

public class Active_service_adapter extends ArrayAdapter<Active_service_item> {
	Context context;
	int layoutResourceId;
	/**
	 * getView indexes this array directly with its position argument rather than going through the
	 * ArrayAdapter's item list.
	 */
	Active_service_item data[] = null;
	String currency;

	/**
	 * context must be an Activity, because getView casts it to obtain a LayoutInflater; curr is
	 * the text placed after each price.
	 */
	public Active_service_adapter(Context context,int layoutResourceId, Active_service_item[] data,String curr)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		currency=curr;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a null convertView leads to inflation and the findViewById lookups; a recycled row
		// reuses the views already cached in its holder.
		View row = convertView;
		VoznjeHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			// attachToRoot is false so the parent's layout params are applied without adding the
			// row to it; the list attaches the row itself.
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new VoznjeHolder();
			holder.source_icon = (ImageView) row.findViewById(R.id.activeIcon);
			holder.passenger_count = (TextView) row.findViewById(R.id.activeBrojPutnika);

			holder.from_address = (TextView) row
					.findViewById(R.id.activePolAdresa);
			holder.from_house_no = (TextView) row.findViewById(R.id.activePolKcBroj);
			holder.from_city = (TextView) row.findViewById(R.id.activePolGrad);
			holder.from_zone = (TextView) row.findViewById(R.id.activeZoneStart);

			holder.to_address = (TextView) row.findViewById(R.id.activeDestAdresa);
			holder.to_house_no = (TextView) row.findViewById(R.id.activeDestKcBroj);
			holder.to_city = (TextView) row.findViewById(R.id.activeDestGrad);
			holder.to_zone = (TextView) row.findViewById(R.id.activeZoneEnd);

			holder.ETA = (TextView) row.findViewById(R.id.activeETA);
			holder.price = (TextView) row.findViewById(R.id.as_price);

			// The else branch relies on this tag to recover the cached views from a recycled row.
			row.setTag(holder);
		} else {
			holder = (VoznjeHolder) row.getTag();
		}

		Active_service_item service_item = data[position];

		holder.passenger_count.setText(service_item.passanger_number);

		holder.from_address.setText(service_item.from_address);
		holder.from_house_no.setText(service_item.from_house_no);
		holder.from_city.setText(service_item.from_city);
		holder.from_zone.setText(service_item.from_zone);

		holder.to_address.setText(service_item.to_address);
		holder.to_house_no.setText(service_item.to_house_no);
		holder.to_city.setText(service_item.to_city);
		holder.to_zone.setText(service_item.to_zone);

		// Statuses 3 and 5 choose the green drawables, and any other status uses the plain set.
		// Ids are matched as the strings "0" to "11"; any other id sets no image, so a recycled
		// row keeps the icon it showed last.
		if (service_item.service_status == 3 || service_item.service_status == 5) {
			if (service_item.service_source_id.equals("0"))
				holder.source_icon.setImageResource(R.drawable.preuzet);
			else if (service_item.service_source_id.equals("1"))
				holder.source_icon
						.setImageResource(R.drawable.source_phone_green);
			else if (service_item.service_source_id.equals("2"))
				holder.source_icon
						.setImageResource(R.drawable.source_web_green);
			else if (service_item.service_source_id.equals("3"))
				holder.source_icon
						.setImageResource(R.drawable.source_smartphone_green);
			else if (service_item.service_source_id.equals("4"))
				holder.source_icon
						.setImageResource(R.drawable.source_external_app_green);
			else if (service_item.service_source_id.equals("5"))
				holder.source_icon
						.setImageResource(R.drawable.source_driver_green);
			else if (service_item.service_source_id.equals("6"))
				holder.source_icon
						.setImageResource(R.drawable.source_stop_green);
			else if (service_item.service_source_id.equals("7"))
				holder.source_icon
						.setImageResource(R.drawable.source_fb_green);
			else if (service_item.service_source_id.equals("8"))
				holder.source_icon
						.setImageResource(R.drawable.source_business_green);
			else if (service_item.service_source_id.equals("9"))
				holder.source_icon
						.setImageResource(R.drawable.source_taxi_green);
			else if (service_item.service_source_id.equals("10"))
				holder.source_icon
						.setImageResource(R.drawable.source_viber_green);
			else if (service_item.service_source_id.equals("11"))
				holder.source_icon
						.setImageResource(R.drawable.source_sms_green);
		} else {
			if (service_item.service_source_id.equals("0"))
				holder.source_icon.setImageResource(R.drawable.preuzet_c_);
			else if (service_item.service_source_id.equals("1"))
				holder.source_icon.setImageResource(R.drawable.source_phone);
			else if (service_item.service_source_id.equals("2"))
				holder.source_icon.setImageResource(R.drawable.source_web);
			else if (service_item.service_source_id.equals("3"))
				holder.source_icon
						.setImageResource(R.drawable.source_smartphone);
			else if (service_item.service_source_id.equals("4"))
				holder.source_icon
						.setImageResource(R.drawable.source_external_app);
			else if (service_item.service_source_id.equals("5"))
				holder.source_icon.setImageResource(R.drawable.source_driver);
			else if (service_item.service_source_id.equals("6"))
				holder.source_icon.setImageResource(R.drawable.source_stop);
			else if (service_item.service_source_id.equals("7"))
				holder.source_icon.setImageResource(R.drawable.source_fb);
			else if (service_item.service_source_id.equals("8"))
				holder.source_icon.setImageResource(R.drawable.source_business);
			else if (service_item.service_source_id.equals("9"))
				holder.source_icon.setImageResource(R.drawable.source_taxi);
			else if (service_item.service_source_id.equals("10"))
				holder.source_icon.setImageResource(R.drawable.source_viber);
			else if (service_item.service_source_id.equals("11"))
				holder.source_icon.setImageResource(R.drawable.source_sms);
		}

		holder.ETA.setText(service_item.time_eta);

		// Exactly "0" hides the price and centres the ETA. Any other value, e.g. "12" with
		// currency "EUR", is shown as "12 EUR" with the ETA left-aligned. Both branches set text,
		// visibility and gravity, so a recycled row carries nothing over from its previous item.
		if (service_item.price.equals("0")) {
			holder.price.setText("");
			holder.price.setVisibility(View.GONE);
			holder.ETA.setGravity(Gravity.CENTER);
		} else {
			holder.price.setText(service_item.price + " " + currency);
			holder.price.setVisibility(View.VISIBLE);
			holder.ETA.setGravity(Gravity.LEFT);
		}

		return row;
	}

	/**
	 * Holds the child views of one inflated row, reused through the row's tag.
	 */
	static class VoznjeHolder {
	     TextView passenger_count,from_address,from_house_no,from_city,from_zone,to_address,to_house_no,to_city,to_zone,ETA,price;
	     ImageView source_icon;
	}
}
