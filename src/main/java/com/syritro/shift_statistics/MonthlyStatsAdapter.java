/*
 * An ArrayAdapter that turns each MonthlyStats_item into a list row of twelve text labels, with
 * one label per item field. It uses a view holder stored in the row's tag, so a recycled row skips
 * the view lookups and only has its texts replaced.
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

public class MonthlyStatsAdapter extends ArrayAdapter<MonthlyStats_item> {

    Context context;
    int layoutResourceId;
    /**
     * The same array given to super; getView reads rows from it by position.
     */
    MonthlyStats_item[] data = null;

    public MonthlyStatsAdapter(Context context, int layoutResourceId, MonthlyStats_item[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        macroHolder holder = null;

        if (row == null) {
            // The stored context is cast to Activity to reach its inflater, so the adapter must be
            // built with an Activity context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // attachToRoot is false because the list view adds the returned row itself.
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new macroHolder();
            holder.time_started = (TextView) row.findViewById(R.id.nav_month_stat_time_started);
            holder.time_finished = (TextView) row.findViewById(R.id.nav_month_stat_time_finished);
            holder.trip_total = (TextView) row.findViewById(R.id.nav_month_stat_trip_total);
            holder.trip_free = (TextView) row.findViewById(R.id.nav_month_stat_trip_free);
            holder.trip_occupied = (TextView) row.findViewById(R.id.nav_month_stat_trip_occupied);
            holder.services_found = (TextView) row.findViewById(R.id.nav_month_stat_services_found);
            holder.services_accepted = (TextView) row.findViewById(R.id.nav_month_stat_services_accepted);
            holder.services_finished = (TextView) row.findViewById(R.id.nav_month_stat_services_finished);
            holder.total_time_deactivated = (TextView) row.findViewById(R.id.nav_month_stat_total_time_deactivated);
            holder.services_declined = (TextView) row.findViewById(R.id.nav_month_stat_services_declined);
            holder.total_income = (TextView) row.findViewById(R.id.nav_month_stat_total_income);
            holder.total_ammount_confirmations = (TextView) row.findViewById(R.id.nav_month_stat_total_ammount_confirmations);

            // The tag keeps the holder so that later reuse of this row finds its labels without
            // searching the view tree again.
            row.setTag(holder);
        }
        else
        {
            holder = (macroHolder) row.getTag();
        }

        // Every label is set on each call because a recycled row still shows the texts of the item
        // it displayed before.
        MonthlyStats_item item = data[position];

        holder.time_started.setText(item.time_started);
        holder.time_finished.setText(item.time_finished);
        holder.trip_total.setText(item.trip_total);
        holder.trip_free.setText(item.trip_free);
        holder.trip_occupied.setText(item.trip_occupied);
        holder.services_found.setText(item.services_found);
        holder.services_accepted.setText(item.services_accepted);
        holder.services_finished.setText(item.services_finished);
        holder.total_time_deactivated.setText(item.total_time_deactivated);
        holder.services_declined.setText(item.services_declined);
        holder.total_income.setText(item.total_income);
        holder.total_ammount_confirmations.setText(item.total_ammount_confirmations);

        return row;
    }

    /**
     * Caches the twelve label views of one row, matching the twelve fields of MonthlyStats_item
     * one to one.
     */
    static class macroHolder {
        public TextView time_started, time_finished, trip_total, trip_free, trip_occupied, services_found,
                services_accepted, services_finished, total_time_deactivated, services_declined, total_income,
                total_ammount_confirmations;
    }
}
