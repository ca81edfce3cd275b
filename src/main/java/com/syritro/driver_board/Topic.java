/*
 * Holds one board topic: its id, owning section id and display name.
 */
package com.syritro.driver_board;

/**
 * Lentos tema
 * 
 */

public class Topic {
    public String id;
    public String company_section_id;
    public String section_id;
    public String topic_name;
}
