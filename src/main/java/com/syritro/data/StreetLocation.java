/*
 * Holds one address as street name, house number and city.
 */
package com.syritro.data;

public class StreetLocation {
	public String street;
	public String city;
	public String house_no;
}
