/*
 * Binds the join-form and activation-key inputs from Main's views, checks them on the caller's
 * thread, and then hands the server request to Main.ProgressBar as a Runnable. Result handling is
 * posted back through main.mHandler. Each reply is parsed as JSON and branched on its "response"
 * value: "connectionError" gives a red toast, and the success values switch screens through
 * main.layoutController. A successful activation also copies server-supplied settings from the
 * first "data" entry into main.server before the navigator is shown. The constructor needs Main's
 * views to exist already, and Dispose nulls every field, so later calls fail.
 */
package com.syritro.driver_lite;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syritro.servercomm.ApplicationUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinForm {

	Main main;
	EditText firstName;
	EditText lastName;
	EditText email;
	EditText phoneNumber;
	EditText city;
	TextView findoutMoreURL;
	EditText etAppActiovation_activation_key;
	
	Spinner spinnerCountry;
	
	/**
	 * Nulls every view, JSON and Main reference held here, so any method called afterwards throws
	 * a NullPointerException; call it only once the form is no longer used.
	 */
	public void Dispose(){
		this.firstName = null;
		this.lastName = null;
		this.email = null;
		this.phoneNumber = null;
		this.city = null;
		this.etAppActiovation_activation_key = null;
		this.spinnerCountry = null;
		this.jsonJoinForm = null;
		this.jsonAppActivation = null;
		this.findoutMoreURL = null;
		this.main = null;
	}
	
	/**
	 * Each view is looked up by id in Main, so Main's content view must already contain these ids;
	 * an id that is not found leaves its field null.
	 */
	public JoinForm(Main CallBack){
		this.main = CallBack;
		
		// Join Form
		this.firstName = (EditText) this.main.findViewById(R.id.joinform_et_first_name);
		this.lastName = (EditText) this.main.findViewById(R.id.joinform_et_last_name);
		this.email = (EditText) this.main.findViewById(R.id.joinform_et_email);
		this.phoneNumber = (EditText) this.main.findViewById(R.id.joinform_et_phonenumber);
		this.city = (EditText) this.main.findViewById(R.id.joinform_et_city);
		
		this.findoutMoreURL = (TextView) this.main.findViewById(R.id.franschise_url);
		
		// App Activate
		this.etAppActiovation_activation_key = (EditText) this.main.findViewById(R.id.activateapp_et_activationKey);

		this.findoutMoreURL = (TextView) this.main.findViewById(R.id.franschise_url);
					
		// General
		this.spinnerCountry = (Spinner) this.main.findViewById(R.id.joinForm_spinner_country);
	    // An empty URL resource hides the link entirely; otherwise a click opens the URL with
	    // whatever app handles ACTION_VIEW.
	    if(this.main.getString(R.string.hr_franschise_url).equals("")) {
	    	this.findoutMoreURL.setVisibility(TextView.GONE);
	    }
	    else{
	    	this.findoutMoreURL.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View view) {
	    			try{
	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	    				browserIntent.setData(Uri.parse(JoinForm.this.main.getString(R.string.hr_franschise_url)));
	    				JoinForm.this.main.startActivity(browserIntent);	
	    			}
	    			catch (Exception ex){
	    				// A failure such as no app accepting the intent is logged instead of
	    				// crashing the click handler.
	    				JoinForm.this.main.DebugLog("openURL", ex.toString(), true);
	    			}
	    		}
	    	});
	    }
	}
	
	//--------------------------------------------
	//--- Form Submit
	//--------------------------------------------
	JSONObject jsonJoinForm;
	/**
	 * The first empty trimmed text field stops the submit with a single red toast; the country
	 * spinner is not checked, and the submitted text is sent untrimmed.
	 */
	public void ProcessJoinRequest(){
		
		if(this.firstName.getText().toString().trim().equals("")) this.main.showToast(this.main.getString(R.string.hr_joinForm_allDataMustBeEntered),Color.RED);
		else if(this.lastName.getText().toString().trim().equals("")) this.main.showToast(this.main.getString(R.string.hr_joinForm_allDataMustBeEntered),Color.RED);
		else if(this.email.getText().toString().trim().equals("")) this.main.showToast(this.main.getString(R.string.hr_joinForm_allDataMustBeEntered),Color.RED);
		else if(this.phoneNumber.getText().toString().trim().equals("")) this.main.showToast(this.main.getString(R.string.hr_joinForm_allDataMustBeEntered),Color.RED);
		else if(this.city.getText().toString().trim().equals("")) this.main.showToast(this.main.getString(R.string.hr_joinForm_allDataMustBeEntered),Color.RED);
		else if(this.firstName.getText().toString().trim().equals("")) this.main.showToast(this.main.getString(R.string.hr_joinForm_allDataMustBeEntered),Color.RED);
		else
		{
			// Only the server call runs in the Runnable given to ProgressBar; every view update
			// inside it is posted to mHandler.
			this.main.ProgressBar(new Runnable(){public void run() {
				
				try{
					// The reply is stored in a field so the posted Runnable can read it; a reply
					// that is not valid JSON throws here and is logged as jRE2 with no message to
					// the user.
					JoinForm.this.jsonJoinForm = new JSONObject(JoinForm.this.main.server.SubmitJoinForm(
							JoinForm.this.firstName.getText().toString(),
							JoinForm.this.lastName.getText().toString(),
							JoinForm.this.email.getText().toString(),
							JoinForm.this.phoneNumber.getText().toString(),
							JoinForm.this.city.getText().toString(),
							JoinForm.this.spinnerCountry.getSelectedItem().toString()
					));
					
					JoinForm.this.main.mHandler.post(new Runnable(){public void run() {
						try{
							// "unidentified" does nothing, and any response other than the three
							// named values also ends without feedback.
							if(JoinForm.this.jsonJoinForm.getString("response").equals("unidentified"))
							{
								// Nothing to do for an unidentified response
							}
							else{
								if(JoinForm.this.jsonJoinForm.getString("response").equals("connectionError"))
								{
									JoinForm.this.main.showToast(JoinForm.this.main.getString(R.string.hr_connectionError),Color.RED);
								}
								else{
									if(JoinForm.this.jsonJoinForm.getString("response").equals("joinFormOK"))
									{
										// A successful join moves straight to the activation-key
										// screen and then confirms with the ok-coloured toast.
										JoinForm.this.main.layoutController.viewActivateApp();
										JoinForm.this.main.showToast(JoinForm.this.main.getString(R.string.hr_joinFormSubmitOK),JoinForm.this.main.getResources().getColor(R.color.toast_ok_color));
									}
								}
							}
						}
						catch (Exception ex){
							JoinForm.this.main.DebugLog("jRE1", ex.toString(), true);
						}
				}});
					
				}
				catch (Exception ex){
					JoinForm.this.main.DebugLog("jRE2", ex.toString(), true);
				}
				
		}});
	}

	}
	
	//--------------------------------------------
	//--- App Activation
	//--------------------------------------------
	JSONObject jsonAppActivation;
	/**
	 * Requires a non-empty trimmed key but passes the untrimmed text to ActivateApplication.
	 */
	public void ProcessAppActivation(){
		
		if(this.etAppActiovation_activation_key.getText().toString().trim().equals("")) this.main.showToast(this.main.getString(R.string.hr_joinForm_no_PIN_entered),Color.RED);
		else
		{
			this.main.ProgressBar(new Runnable(){public void run() {
				
				try{
					JoinForm.this.jsonAppActivation = new JSONObject(JoinForm.this.main.server.ActivateApplication(JoinForm.this.etAppActiovation_activation_key.getText().toString()));
					
					JoinForm.this.main.mHandler.post(new Runnable(){public void run() {
						try{
							if(JoinForm.this.jsonAppActivation.getString("response").equals("unidentified"))
							{
								// Nothing to do for an unidentified response
							}
							else{
								if(JoinForm.this.jsonAppActivation.getString("response").equals("connectionError"))
								{
									JoinForm.this.main.showToast(JoinForm.this.main.getString(R.string.hr_connectionError),Color.RED);
								}
								else{
									if(JoinForm.this.jsonAppActivation.getString("response").equals("activated"))
									{
										// For "activated", the first element of "data" picks the
										// screen: an empty array goes to the join form,
										// "activated" equal to "0" goes back to the key screen,
										// and anything else loads the account settings below.
										JSONArray data = JoinForm.this.jsonAppActivation.getJSONArray("data");
										if(data.length() == 0){
											JoinForm.this.main.layoutController.viewJoinForm();
										}
										else{
											if(data.getJSONObject(0).getString("activated").equals("0")){
												JoinForm.this.main.layoutController.viewActivateApp();
											}
											else{
												// Each field is read in turn; a missing key or a
												// non-numeric value for a getInt throws a
												// JSONException, which leaves the earlier fields
												// already set and skips the rest. It is logged as
												// appAc1.
												JoinForm.this.main.server.carname = data.getJSONObject(0).getString("carname");
												JoinForm.this.main.server.group_id = data.getJSONObject(0).getString("group_id");
												JoinForm.this.main.server.serverIP = data.getJSONObject(0).getString("server_ip");
												JoinForm.this.main.server.serverPort = data.getJSONObject(0).getString("server_port");
												JoinForm.this.main.server.currency = data.getJSONObject(0).getString("currency");
												JoinForm.this.main.server.gpsMinDistance = data.getJSONObject(0).getInt("gps_min_distance");
												JoinForm.this.main.server.gps_refresh_time = data.getJSONObject(0).getInt("gps_refresh_time");
												JoinForm.this.main.server.refresh_time = data.getJSONObject(0).getInt("refresh_time");
												JoinForm.this.main.server.lic_refresh_time = data.getJSONObject(0).getInt("lic_refresh_time");
												JoinForm.this.main.server.logo_url = data.getJSONObject(0).getString("logo_url");
												JoinForm.this.main.server.language = data.getJSONObject(0).getString("language");
												// Runs after "language" is stored so the locale
												// update sees the new value.
												JoinForm.this.main.server.updateLocale();
												// Compares versions as numbers: installed "1.2"
												// against server 1.3 gives 1.2 < 1.3 and starts the
												// update from update_url. A non-numeric installed
												// version throws NumberFormatException, which is
												// caught and logged.
												if(Double.parseDouble(JoinForm.this.main.server.version)<data.getJSONObject(0).getDouble("version")){
													ApplicationUpdate appUpdate = new ApplicationUpdate(JoinForm.this.main);
													appUpdate.updateApplication(data.getJSONObject(0).getString("update_url"));
												}
												JoinForm.this.main.layoutController.viewNavigator();
												JoinForm.this.main.navigatorSession.navigatorChangeLoginState(false, false, "");
												if(data.getJSONObject(0).getString("active").equals("0")){
													JoinForm.this.main.showToast(JoinForm.this.main.getString(R.string.hr_account_not_active),Color.RED);
												}
												else{
													JoinForm.this.main.layoutController.viewNavigator();
												}
											}
										}
										// Runs for every "activated" reply that does not throw,
										// including empty data and activated "0", so the ok toast
										// appears and the navigator is the screen left showing.
										JoinForm.this.main.showToast(JoinForm.this.main.getString(R.string.hr_activation_ok),JoinForm.this.main.getResources().getColor(R.color.toast_ok_color));
										JoinForm.this.main.layoutController.viewNavigator();
									}
									else if(JoinForm.this.jsonAppActivation.getString("response").equals("notActivated"))
									{
										JoinForm.this.main.showToast(JoinForm.this.main.getString(R.string.hr_activation_failed),Color.RED);
										JoinForm.this.main.layoutController.viewActivateApp();
									}
									else if(JoinForm.this.jsonAppActivation.getString("response").equals("alreadyRequested"))
									{
										// For "alreadyRequested", "active" is read from the top
										// level of the reply, not from a "data" entry.
										if(JoinForm.this.jsonAppActivation.getString("active").equals("0")){
											JoinForm.this.main.showToast(JoinForm.this.main.getString(R.string.hr_app_not_active),Color.RED);
										}
										else{
											JoinForm.this.main.layoutController.viewNavigator();
										}
									}
								}
							}
						}
						catch (Exception ex){
							JoinForm.this.main.DebugLog("appAc1", ex.toString(), true);
						}
				}});
					
				}
				catch (Exception ex){
					JoinForm.this.main.DebugLog("appAc2", ex.toString(), true);
				}
				
		}});
	}

	}
	
}
