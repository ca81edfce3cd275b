/*
 * Status of one car in a zone, all held as strings.
 */
package com.syritro.zone_consult;

public class CurrentZone {

	public String carname;
	public String time_entered;
	public String has_service;
	public String active;
	public String occupied;
}
