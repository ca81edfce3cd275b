/*
 * Keeps street records in the private SQLite database "navigator", opened through the Main
 * instance. downloadStreets fills the streets table from JSON, and getStreets reads it back as
 * Street objects, optionally filtered by name. Each call opens and closes the database on its own,
 * and neither call may follow Dispose.
 */
package com.syritro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syritro.driver_lite.Main;
import com.syritro.streets.Street;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Database {
	private static final String DB_NAME = "navigator";
	
	Main main;
	
	public Database(Main m)
	{
		main=m;
	}
	
	public void Dispose()
	{
		main=null;
	}
	
	/**
	 * Each element needs the keys id, street, city and zone_id. Rows are only appended, so loading
	 * the same list twice duplicates them, and a failure part-way keeps the rows already inserted.
	 */
	public void downloadStreets(final JSONArray json_list)
	{
		try
		{
			SQLiteDatabase db = main.openOrCreateDatabase(DB_NAME,Context.MODE_PRIVATE,null);
			
			db.execSQL("CREATE TABLE IF NOT EXISTS streets (id INTEGER,street VARCHAR,city VARCHAR,zone_id INTEGER);");

			for(int i = 0; i<=json_list.length()-1; i++){
				db.execSQL("INSERT INTO streets VALUES (?,?,?,?);", new Object[]{json_list.getJSONObject(i).getString("id"),json_list.getJSONObject(i).getString("street"),json_list.getJSONObject(i).getString("city"),json_list.getJSONObject(i).getString("zone_id")});
			}

			db.close();
		}
		catch(Exception ex)
		{
			main.DebugLog("saveStreet", ex.toString(), true);
		}
	}
	
	public List<Street> getStreets(String filter)
	{
		List<Street> temp=new ArrayList<Street>();
		
		try
		{
			SQLiteDatabase db = main.openOrCreateDatabase(DB_NAME,Context.MODE_PRIVATE,null);
			
			Cursor c;
			
			// A blank filter returns every street. Any other filter matches anywhere in the name,
			// untrimmed; for example, "oak" matches "Big Oak Road". After an exception, the rows
			// collected so far are returned.
			if(filter.trim().equals(""))
			{
				c=db.rawQuery("SELECT id,street,city,zone_id FROM streets;",null);
			}
			else
			{
				c=db.rawQuery("SELECT id,street,city,zone_id FROM streets WHERE street like ?;",new String[]{"%"+filter+"%"});
			}
				
			c.moveToFirst();
			
			for(int i=0;i<=c.getCount()-1;i++)
	        {
	        	temp.add(new Street(c.getString(c.getColumnIndex("id")),c.getString(c.getColumnIndex("street")),c.getString(c.getColumnIndex("city")),c.getString(c.getColumnIndex("zone_id"))));
	        	
	        	c.moveToNext();
	        }
			
			db.close();
			c.close();
		}
		catch(Exception ex)
		{
			main.DebugLog("loadStr1", ex.toString(), true);
		}
		
		return temp;
	}
}
