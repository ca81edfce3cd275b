/*
 * Holds seven ETA option strings that start as built-in defaults. loadETA and loadETAobject
 * replace them from the JSON keys e1 to e7, and Dispose sets them all to null.
 */
package com.syritro.data;

import org.json.JSONArray;
import org.json.JSONObject;

public class ETA {
	public String eta_option1 = "1";
    public String eta_option2 = "3";
    public String eta_option3 = "5";
    public String eta_option4 = "7";
    public String eta_option5 = "10";
    public String eta_option6 = "13";
    public String eta_option7 = "15";
    
    
    public void Dispose()
    {
    	eta_option1 = null;
        eta_option2 = null;
        eta_option3 = null;
        eta_option4 = null;
        eta_option5 = null;
        eta_option6 = null;
        eta_option7 = null;
    }
    
    
    /**
     * Only the first element of the array is read, and an empty array changes nothing. A missing
     * key throws and the exception is swallowed, so options set before the failure keep their new
     * values and later ones keep their old values. For example, a missing "e4" updates options 1
     * to 3 only.
     */
    public void loadETA(JSONArray eta_options)
    {
    	try
        {
            if (eta_options.length() != 0)
            {
                eta_option1 = eta_options.getJSONObject(0).getString("e1");
                eta_option2 = eta_options.getJSONObject(0).getString("e2");
                eta_option3 = eta_options.getJSONObject(0).getString("e3");
                eta_option4 = eta_options.getJSONObject(0).getString("e4");
                eta_option5 = eta_options.getJSONObject(0).getString("e5");
                eta_option6 = eta_options.getJSONObject(0).getString("e6");
                eta_option7 = eta_options.getJSONObject(0).getString("e7");
            }
        }
        catch (Exception err3)
        {
             
        }
    }
    
    /**
     * Same as loadETA, but reads the keys from the object itself; an object with no keys changes
     * nothing.
     */
    public void loadETAobject(JSONObject eta_options)
    {
    	try
        {
            if (eta_options.length() != 0)
            {
                eta_option1 = eta_options.getString("e1");
                eta_option2 = eta_options.getString("e2");
                eta_option3 = eta_options.getString("e3");
                eta_option4 = eta_options.getString("e4");
                eta_option5 = eta_options.getString("e5");
                eta_option6 = eta_options.getString("e6");
                eta_option7 = eta_options.getString("e7");
            }
        }
        catch (Exception err3)
        {
             
        }
    }
}
