/*
 * Holds one board section read from the JSON: its id and display name.
 */
package com.syritro.driver_board;

/**
 * Lentos sekcija
 * 
 */

public class Section {
    public String id;
    public String section_name;

}
