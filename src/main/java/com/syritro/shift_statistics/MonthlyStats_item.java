/*
 * Holds one statistics row for MonthlyStatsAdapter, with all twelve values kept as strings placed
 * straight onto labels.
 */
package com.syritro.shift_statistics;

public class MonthlyStats_item {

    public String time_started, time_finished, trip_total, trip_free, trip_occupied, services_found,
            services_accepted, services_finished, total_time_deactivated, services_declined, total_income,
            total_ammount_confirmations;

}
