/*
 * Holds one payment card's details as public strings; id starts as "0" and card_medium as "card"
 * until they are filled.
 */
package com.syritro.payment;

public class Card {
	public String active;
	public String card_number;
	public String card_type_id;
	public String current_value;
	public String discount;
	public String expiration_date;
	public String id = "0";
	public String max_service_ammount;
	public String owner;
	public String card_medium = "card";
	public String pin;
	public String type_name;
}
