/*
 * Shows a cancelable dialog with three switchable panels for a driver's shift: a list of services,
 * a block of shift figures, and monthly totals. displayShiftStatistics builds the dialog from one
 * JSON object, fills the service list through ShiftStatsAdapter and the figures into text views,
 * then wires three buttons that choose which panel is visible. The month button fetches monthly
 * data from main.server on each tap and passes the parsing and UI work to main.mHandler, which
 * fills MonthlyStatsAdapter and two summed totals. Dispose cancels the dialog and drops every
 * reference, including main, so it has to be the last call.
 */
package com.syritro.shift_statistics;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShiftStatisticsController {

	Button btnServices, btnShiftStatistics, btnMonth;
	ListView lvServices, lv_stat_month;

	/**
	 * Non-null only while a dialog built by displayShiftStatistics exists; whether it is showing
	 * decides if a new call rebuilds anything.
	 */
	Dialog dialogShiftStatistics;

	TextView nav_shift_stat_time_start;
	TextView nav_shift_stat_services_finished;
	TextView nav_shift_stat_total_confirmations;
	TextView nav_shift_stat_total_ammount_confirmations;
	TextView nav_shift_stat_services_declined;
	TextView nav_shift_stat_services_licitated;
	TextView nav_shift_stat_services_canceled;
	TextView nav_shift_stat_services_found;
	TextView nav_shift_stat_services_accepted;
	TextView nav_shift_stat_total_time_deactivated;
	TextView nav_shift_stat_number_of_activations;
	TextView nav_shift_stat_total_income;
	TextView nav_shift_stat_trip_total;
	TextView nav_shift_stat_trip_occupied;
	TextView nav_shift_stat_trip_free;
	TextView nav_shift_stat_total_late;
	TextView nav_shift_stat_max_speed;
	TextView nav_shift_stat_first_receipt;
	TextView nav_shift_stat_last_receipt;

	ScrollView lay_stat_stats_data;
	LinearLayout lay_stat_month_data;

	TextView nav_shift_stat_last_month;
	TextView nav_shift_stat_current_month;
	
	/**
	 * Running sums of income plus confirmation amounts; they are reset and refilled on each
	 * successful month fetch and only feed the two month labels.
	 */
	double total_last_month = 0;
	double total_current_month = 0;
	
	/**
	 * Reused across calls and cleared before each refill; each adapter gets its own array built
	 * from these lists, so later changes don't reach a list already on screen.
	 */
	List<ShiftStats_item> services = new ArrayList<ShiftStats_item>();
	List<MonthlyStats_item> monthStats = new ArrayList<MonthlyStats_item>();

    /**
     * Serves as the Context for the dialog and adapters, as the source of server, currency and
     * handler, and for logging and toasts.
     */
    Main main;
    
    public ShiftStatisticsController(Main main) {
    	this.main = main;
    }

    /**
     * Cancels the dialog if it is showing and nulls every field. Because main and both lists
     * become null, a later displayShiftStatistics call fails, so this ends the controller's use.
     */
    public void Dispose() {

        if (dialogShiftStatistics != null) {
            if (dialogShiftStatistics.isShowing()) {
                dialogShiftStatistics.cancel();
            }
            dialogShiftStatistics = null;
        }

        btnServices = null;
        btnShiftStatistics = null;
        btnMonth = null;
        lvServices = null;
        lv_stat_month = null;
        nav_shift_stat_time_start = null;
        nav_shift_stat_services_finished = null;
        nav_shift_stat_total_confirmations = null;
        nav_shift_stat_total_ammount_confirmations = null;
        nav_shift_stat_services_declined = null;
        nav_shift_stat_services_licitated = null;
        nav_shift_stat_services_canceled = null;
        nav_shift_stat_services_found = null;
        nav_shift_stat_services_accepted = null;
        nav_shift_stat_total_time_deactivated = null;
        nav_shift_stat_number_of_activations = null;
        nav_shift_stat_total_income = null;
        nav_shift_stat_trip_total = null;
        nav_shift_stat_trip_occupied = null;
        nav_shift_stat_trip_free = null;
        nav_shift_stat_total_late = null;
        nav_shift_stat_max_speed = null;
        nav_shift_stat_first_receipt = null;
        nav_shift_stat_last_receipt = null;
        lay_stat_stats_data = null;
        lay_stat_month_data = null;
        nav_shift_stat_last_month = null;
        nav_shift_stat_current_month = null;
        services = null;
        monthStats = null;

        main = null;
    }


	public void displayShiftStatistics(JSONObject stats){
		
		// If a dialog is already showing, the call does nothing and the new stats are ignored; a
		// dismissed dialog is replaced by a fresh one.
		if(dialogShiftStatistics == null || !dialogShiftStatistics.isShowing()){
			dialogShiftStatistics = new Dialog(main);
			dialogShiftStatistics.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogShiftStatistics.setContentView(R.layout.layout_stats);
			main.setDisplayMetricsWithHeight(dialogShiftStatistics);
			dialogShiftStatistics.setCancelable(true);
			dialogShiftStatistics.show();
			
			btnServices = (Button)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_btn_services);
			btnShiftStatistics = (Button)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_btn_stats);
			btnMonth = (Button)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_btn_month);
			
			lay_stat_stats_data = (ScrollView)dialogShiftStatistics.findViewById(R.id.lay_stat_stats_data);
			lay_stat_month_data = (LinearLayout)dialogShiftStatistics.findViewById(R.id.layout_stat_month_data);
			lvServices = (ListView)dialogShiftStatistics.findViewById(R.id.lv_stat_services);
			lv_stat_month = (ListView)dialogShiftStatistics.findViewById(R.id.lv_stat_month);
			
			// Opens on the services panel; the month panel starts with the visibility from the
			// layout, since only the other two are set here.
			lvServices.setVisibility(View.VISIBLE);
			lay_stat_stats_data.setVisibility(View.GONE);
			
			// A missing key or non-object entry throws into the single catch, so every assignment
			// after the failing one is skipped, including later text views and the two month
			// labels at the end. Those fields then stay null, and a later month result that writes
			// to them fails inside its own catch.
			try{
				
				JSONArray services_json = stats.getJSONArray("services");
				services.clear();
				// The loop runs from 0 to length-1, so an empty array leaves services empty and
				// the list blank.
				for(int i = 0; i <= services_json.length()-1; i++){
					ShiftStats_item item = new ShiftStats_item();
					item.dispatch_name = services_json.getJSONObject(i).getString("dispatch_name");
					item.from_address = services_json.getJSONObject(i).getString("from_address");
					item.from_city = services_json.getJSONObject(i).getString("from_city");
					item.from_house_no = services_json.getJSONObject(i).getString("from_house_no");
					// The currency is appended here, so the adapter shows price as given: "12.50"
					// becomes "12.50 " followed by main.server.currency.
					item.price = services_json.getJSONObject(i).getString("price") + " " + main.server.currency;
					item.to_address = services_json.getJSONObject(i).getString("to_address");
					item.to_city = services_json.getJSONObject(i).getString("to_city");
					item.to_house_no = services_json.getJSONObject(i).getString("to_house_no");
					item.for_payment = services_json.getJSONObject(i).getString("for_payment");
					services.add(item);
				}

                // toArray fills a new array of exactly size elements, so the adapter holds its own
                // snapshot of this call's items.
                ShiftStatsAdapter shiftStatsAdapter = new ShiftStatsAdapter(main, R.layout.layout_shift_stat_item, services.toArray(new ShiftStats_item[services.size()]));
				lvServices.setAdapter(shiftStatsAdapter);
				
				// Only the exact string "1" enables monthly stats; any other value, such as
				// "true", disables the button.
				btnMonth.setEnabled(stats.getJSONObject("stats").getString("can_view_monthly_stats").equals("1"));
				
				nav_shift_stat_time_start = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_time_start);
				// Each figure is copied as text with no formatting, and the "stats" object is
				// looked up again for every field.
				nav_shift_stat_time_start.setText(stats.getJSONObject("stats").getString("time_start"));

				nav_shift_stat_services_finished = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_services_finished);
				nav_shift_stat_services_finished.setText(stats.getJSONObject("stats").getString("services_finished"));

				nav_shift_stat_total_confirmations = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_total_confirmations);
				nav_shift_stat_total_confirmations.setText(stats.getJSONObject("stats").getString("total_confirmations"));

				nav_shift_stat_total_ammount_confirmations = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_total_ammount_confirmations);
				nav_shift_stat_total_ammount_confirmations.setText(stats.getJSONObject("stats").getString("total_ammount_confirmations"));

				nav_shift_stat_services_declined = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_services_declined);
				nav_shift_stat_services_declined.setText(stats.getJSONObject("stats").getString("services_declined"));

				nav_shift_stat_services_licitated = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_services_licitated);
				nav_shift_stat_services_licitated.setText(stats.getJSONObject("stats").getString("services_licitated"));

				nav_shift_stat_services_canceled = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_services_canceled);
				nav_shift_stat_services_canceled.setText(stats.getJSONObject("stats").getString("services_canceled"));

				nav_shift_stat_services_found = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_services_found);
				nav_shift_stat_services_found.setText(stats.getJSONObject("stats").getString("services_found"));

				nav_shift_stat_services_accepted = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_services_accepted);
				nav_shift_stat_services_accepted.setText(stats.getJSONObject("stats").getString("services_accepted"));

				nav_shift_stat_total_time_deactivated = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_total_time_deactivated);
				nav_shift_stat_total_time_deactivated.setText(stats.getJSONObject("stats").getString("total_time_deactivated"));

				nav_shift_stat_number_of_activations = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_number_of_activations);
				nav_shift_stat_number_of_activations.setText(stats.getJSONObject("stats").getString("number_of_activations"));

				nav_shift_stat_total_income = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_total_income);
				nav_shift_stat_total_income.setText(stats.getJSONObject("stats").getString("total_income"));

				nav_shift_stat_trip_total = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_trip_total);
				nav_shift_stat_trip_total.setText(stats.getJSONObject("stats").getString("trip_total"));

				nav_shift_stat_trip_occupied = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_trip_occupied);
				nav_shift_stat_trip_occupied.setText(stats.getJSONObject("stats").getString("trip_occupied"));

				nav_shift_stat_trip_free = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_trip_free);
				nav_shift_stat_trip_free.setText(stats.getJSONObject("stats").getString("trip_free"));

				nav_shift_stat_total_late = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_total_late);
				nav_shift_stat_total_late.setText(stats.getJSONObject("stats").getString("total_late"));

				nav_shift_stat_max_speed = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_max_speed);
				nav_shift_stat_max_speed.setText(stats.getJSONObject("stats").getString("max_speed"));

				nav_shift_stat_first_receipt = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_first_receipt);
				nav_shift_stat_first_receipt.setText(stats.getJSONObject("stats").getString("first_receipt"));

				nav_shift_stat_last_receipt = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_last_receipt);
				nav_shift_stat_last_receipt.setText(stats.getJSONObject("stats").getString("last_receipt"));

				// These two labels are only looked up here, so the month handler can write into
				// them after a fetch.
				nav_shift_stat_last_month = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_last_month);
				nav_shift_stat_current_month = (TextView)dialogShiftStatistics.findViewById(R.id.nav_shift_stat_current_month);
				
			}catch(Exception ex){
				main.DebugLog("sls1", ex.toString(), true);
			}
			
			// Each of the three listeners shows one panel and hides the other two, so exactly one
			// panel is visible after any tap.
			btnServices.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					lvServices.setVisibility(View.VISIBLE);
					lay_stat_stats_data.setVisibility(View.GONE);
					lay_stat_month_data.setVisibility(View.GONE);
					
				}
			});
			
			btnShiftStatistics.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					lvServices.setVisibility(View.GONE);
					lay_stat_stats_data.setVisibility(View.VISIBLE);
					lay_stat_month_data.setVisibility(View.GONE);
					
				}
			});
			
			// Unlike the other two buttons, this one refetches on every tap. The panel is shown
			// first and keeps its old content until a result arrives.
			btnMonth.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					lvServices.setVisibility(View.GONE);
					lay_stat_stats_data.setVisibility(View.GONE);
					lay_stat_month_data.setVisibility(View.VISIBLE);
					
					// The runnable makes the server call and hands the parsed result to
					// main.mHandler; a reply that is not valid JSON ends in the mon1 log with no
					// change on screen.
					main.ProgressBar(new Runnable() {
						
						@Override
						public void run() {
							try{

								final JSONObject jsonShiftData = new JSONObject(main.server.getMonthlyStats());
								
								// UI updates go back to the main thread
								main.mHandler.post(new Runnable() {

									@Override
									public void run() {
										try{

											
											// Response values are matched exactly; an unknown
											// value, or "notLogedIn", changes nothing on screen.
											if(jsonShiftData.getString("response").equals("unidentified")){
												main.layoutController.viewJoinForm();
											}else if(jsonShiftData.getString("response").equals("connectionError")){
												main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
											}else if(jsonShiftData.getString("response").equals("functionDisabled")){
												main.showToast(main.getString(R.string.hr_function_disabled), Color.RED);
												// The button stays disabled for this dialog's life;
												// only a newly built dialog reads
												// can_view_monthly_stats again.
												btnMonth.setEnabled(false);
											}else if(jsonShiftData.getString("response").equals("ok")){
												
												// Reset before summing, so repeated taps don't add
												// onto the previous fetch's totals.
												monthStats.clear();
												total_last_month = 0;
												total_current_month = 0;
												
												JSONArray jData = jsonShiftData.getJSONArray("data");
												for(int i = 0; i <= jData.length()-1; i++){
													MonthlyStats_item it = new MonthlyStats_item();
													it.services_accepted = jData.getJSONObject(i).getString("services_accepted");
													it.services_declined = jData.getJSONObject(i).getString("services_declined");
													it.services_finished = jData.getJSONObject(i).getString("services_finished");
													it.services_found = jData.getJSONObject(i).getString("services_found");
													it.time_finished = jData.getJSONObject(i).getString("time_finished");
													it.time_started = jData.getJSONObject(i).getString("time_started");
													it.total_ammount_confirmations = jData.getJSONObject(i).getString("total_ammount_confirmations");
													it.total_income = jData.getJSONObject(i).getString("total_income");
													it.total_time_deactivated = jData.getJSONObject(i).getString("total_time_deactivated");
													it.trip_free = jData.getJSONObject(i).getString("trip_free");
													it.trip_occupied = jData.getJSONObject(i).getString("trip_occupied");
													it.trip_total = jData.getJSONObject(i).getString("trip_total");
													// Rows flagged "1" count toward the current month
													// and all others toward last month. Each row adds
													// its income plus its confirmation amount:
													// total_income 120.5 and total_ammount_confirmations
													// 30 add 150.5. getDouble also parses numeric
													// strings, but a non-numeric value throws, which
													// stops the loop before the labels and adapter are
													// updated.
													if(jData.getJSONObject(i).getString("current_month").equals("1")){
														total_current_month += jData.getJSONObject(i).getDouble("total_income") + jData.getJSONObject(i).getDouble("total_ammount_confirmations");
													}else{
														total_last_month += jData.getJSONObject(i).getDouble("total_income") + jData.getJSONObject(i).getDouble("total_ammount_confirmations");
													}
													monthStats.add(it);
												}
												// String.valueOf on a double always shows a decimal
												// part, so 150 prints as "150.0" and a month with no
												// rows as "0.0", each followed by the currency.
												nav_shift_stat_current_month.setText(String.valueOf(total_current_month) + " " + main.server.currency);
												nav_shift_stat_last_month.setText(String.valueOf(total_last_month) + " " + main.server.currency);
												

                                                // Uses the same snapshot approach as the services
                                                // list; a new adapter replaces the previous one on
                                                // every successful fetch.
                                                MonthlyStatsAdapter monthlyStatsAdapter= new MonthlyStatsAdapter(main, R.layout.layout_month_stat_item, monthStats.toArray(new MonthlyStats_item[monthStats.size()]));
												lv_stat_month.setAdapter(monthlyStatsAdapter);
												
											}else if(jsonShiftData.getString("response").equals("notLogedIn")){
												
											}
										}catch(Exception ex){
											main.DebugLog("mon2", ex.toString(), true);
										}
									}
								});

							}catch(Exception ex){
								main.DebugLog("mon1", ex.toString(), true);
							}
						}
					});
					
					
					
				}
			});
		}
		
	}
}
