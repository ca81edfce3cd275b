/*
 * Holds one finished service's display strings, filled from JSON by the controller and shown by
 * ShiftStatsAdapter.
 */
package com.syritro.shift_statistics;

public class ShiftStats_item {

	public String from_address;
	public String from_house_no;
	public String from_city;
	
	public String to_address;
	public String to_house_no;
	public String to_city;
	
	public String dispatch_name;
	public String price;
	public String for_payment;
	public String time_finished;
	
}
