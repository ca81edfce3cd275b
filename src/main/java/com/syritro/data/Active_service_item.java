/*
 * Holds the data for one active service. Nearly every field is a String, including counts,
 * coordinates and flags; only service_status is an int.
 */
package com.syritro.data;

public class Active_service_item {
	public String order;
	public String service_number;
	public String passanger_number;
	public String details;
	public String reserved;
	public String service_pay;
	public String start_tariff;
	public String start_discount;
	public String start_discount_type;
	public String trip_discount;
	public String trip_discount_type;
	public String time_on_address_timeout;
	public String finish_service_button_visible;
	public String call_clients_from_mobile;
	public String from_address;
	public String from_house_no;
	public String from_zone;
	public String from_lat,from_lng;
	public String to_address;
	public String to_house_no;
	public String to_zone;
	public String to_lat,to_lng;
	public String time_eta;
	public String passanger_name;
	public String from_city;
	public String to_city;
	public String phone_number;
	public String hide_phone_number;
	public String hide_phone_number_prefix;
	public String service_source_id;
	/**
	 * Active_service_adapter compares this with 3 and 5 to choose the green icon set.
	 */
	public int service_status;
	public String price;
}
