/*
 * Plain record for one street entry, holding its id, street name, city and zone id as strings; the
 * empty constructor leaves all four fields null.
 */
package com.syritro.streets;

public class Street {
    public String id;
    public String street;
    public String city;
    public String zone_id;
    
    public Street(String id, String street, String city, String zone_id) {
        this.id = id;
        this.street = street;
        this.city = city;
        this.zone_id = zone_id;
    }
    
    public Street() {
        
    }
}
