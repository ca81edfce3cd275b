/*
 * Counts and lock status for one zone, plus its id, all held as strings.
 */
package com.syritro.zone_consult;

public class Zone {

	public String zone;
	public String free;
	public String occupied;
	public String inactive;
	public String zone_locked;
	public String id;
}
