/*
 * Holds the text fields of one queued service as parsed by DispatchQueue; each starts as an empty
 * string, so a field that is never set shows as blank text rather than null.
 */
package com.syritro.dispatch_queue;

public class Dispatch_queue_item {
	public String from_Address = "";
	public String from_house_no = "";
	public String from_city = "";
	public String from_zone = "";
	public String to_address = "";
	public String to_house_no = "";
	public String to_city = "";
	public String to_zone = "";
	public String time_entered = "";
	public String passanger_number = "";
	public String order = "";
	public String service_number = "";
	public String passanger_name = "";
	public String details = "";
    public int image;
    
}
