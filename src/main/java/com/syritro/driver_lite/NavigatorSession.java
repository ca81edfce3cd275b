/*
 * Keeps the driver's login and active state for the navigator screen and runs the login and logout
 * exchanges with the server. Both exchanges make the server call inside the Runnable given to
 * main.ProgressBar, parse the reply as JSON, and post a second Runnable to main.mHandler that
 * updates the views. A logedIn or ok reply ends in navigatorChangeLoginState, which shows the home
 * controls, unlocks the tabs through main.navTabController and then calls changeActiveState to set
 * the active button's label and icon. The public fields driver, active and loged_in are also
 * written through main.navigatorSession during login.
 */
package com.syritro.driver_lite;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigatorSession
{
	/**
	 * Username and password inputs read by logIn; both are cleared after a successful login reply.
	 */
	EditText etUsername;
	EditText etPasword;
	public String driver;
	public boolean active = false;
	/**
	 * Written only by navigatorChangeLoginState.
	 */
	public boolean loged_in = false;
	Main main;
	
	/**
	 * Drops the view references and main; the other methods all reach main or the edit fields, so
	 * none of them may be called after this.
	 */
	public void Dispose()
	{
		driver = null;
		etUsername = null;
		etPasword = null;
		main = null;
	}
	
	/**
	 * Needs main's current layout to contain nav_et_username and nav_et_password, otherwise
	 * findViewById returns null and the listener setup below throws.
	 */
	public NavigatorSession(Main m)
	{
		main = m;
		
		etUsername = (EditText) main.findViewById(R.id.nav_et_username);
		etPasword = (EditText) main.findViewById(R.id.nav_et_password);
		
		
		etPasword.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Done on the password keyboard submits the same way as the login button
				// path, so the empty-field checks in logIn still apply.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					logIn();
				}
				
				// Returning false leaves the action unconsumed, so the keyboard still does its
				// default Done handling.
				return false;
			}
		});
		
	}
	
		/**
		 * Switches to the navigator home view first, then stores the three values and shows either
		 * the home controls with unlocked tabs and a logout label, or the login fields with locked
		 * tabs and a login label. Logout passes (false, false, "").
		 */
		public void navigatorChangeLoginState(final boolean logedIn, final boolean active, final String driver)
		{
			main.layoutController.viewNavigatorHome();
			
			this.driver = driver;
			this.active = active;
			this.loged_in = logedIn;
			
			if(logedIn)
			{
				main.layoutController.layout_navHomeControls.setVisibility(View.VISIBLE);
				main.navTabController.changeLockState(true);
				main.layoutController.layout_loginFields.setVisibility(View.GONE);
				
				
				main.navTabController.buttonLogin.setText(main.getString(R.string.hr_logout));
			}
			else
			{
				main.layoutController.layout_loginFields.setVisibility(View.VISIBLE);
				main.layoutController.layout_navHomeControls.setVisibility(View.GONE);
				main.navTabController.changeLockState(false);
				
				main.navTabController.buttonLogin.setText(main.getString(R.string.hr_login));
				
			}
			
			// The boolean is turned into the string code that changeActiveState expects: true
			// gives "1", false gives "0".
			if(active)
				this.changeActiveState("1");
			else
				this.changeActiveState("0");
			
			
		}
		
		/**
		 * Only the exact string "0" deactivates; any other value, such as "1" or "2", takes the
		 * active branch. The method sets the active field itself as well as the button's label and
		 * icon.
		 */
		public void changeActiveState(String state)
		{
			// 0 - decativate
			// 1 - activate
			
			if(state.equals("0"))
			{
				// The orientation is read on each call, so calling this again after a rotation
				// moves the icon to the matching side.
				active = false;
				
				main.navTabController.buttonActive.setText(main.getString(R.string.hr_activate));
				// In portrait the icon goes above the label; in any other orientation it goes to
				// the left.
				if(main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					main.navTabController.buttonActive.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.inactive, 0, 0);
				}
				else
				{
					main.navTabController.buttonActive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.inactive, 0, 0, 0);
				}
			}
			else
			{
				main.navTabController.buttonActive.setText(main.getString(R.string.hr_deactivate));
				active = true;
				
				if(main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					main.navTabController.buttonActive.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.active, 0, 0);
				}
				else
				{
					main.navTabController.buttonActive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.active, 0, 0, 0);
				}
			}
			
		}
	
		/**
		 * The trimmed username is checked before the password, so with both empty only the
		 * missing-username toast appears and no request is made. The text that is sent is not
		 * trimmed.
		 */
		public void logIn()
		{
			if(etUsername.getText().toString().trim().equals(""))
			{
				main.showToast(main.getString(R.string.hr_no_username_entered), Color.RED);
			}
			else
				if(etPasword.getText().toString().trim().equals(""))
				{
					main.showToast(main.getString(R.string.hr_no_password_entered), Color.RED);
				}
				else
				{
					
					main.ProgressBar(new Runnable()
					{
						@Override
						public void run() 
						{
							try
							{
								
								// A failing server call or a reply that is not valid JSON lands in
								// the outer catch and is only logged; the views are not touched.
								final JSONObject jsonLogIn = new JSONObject(main.server.logIn(etUsername.getText().toString(), etPasword.getText().toString()));
								
								
								// The reply is handled in a posted Runnable so that all view
								// changes happen through main.mHandler.
								main.mHandler.post(new Runnable()
								{
									@Override
									public void run() 
									{
										try
										{
											// The response string picks one branch; a response
											// matching none of the five codes changes nothing.
											if(jsonLogIn.getString("response").equals("connectionError"))
											{
												main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
											}
											else
												if(jsonLogIn.getString("response").equals("unidentified"))
												{
													main.layoutController.viewJoinForm();
												}
												else
													if(jsonLogIn.getString("response").equals("logedIn"))
													{
														// empty fields
														etUsername.setText("");
														// The fields are cleared before the driver data is
														// read, so a missing key below still leaves them
														// empty.
														etPasword.setText("");
														
														JSONArray driver = jsonLogIn.getJSONArray("driver");
														JSONArray active_services = jsonLogIn.getJSONArray("active_services");
														
														
														
														// Only the first element of the driver array is
														// read. active becomes true only for the exact
														// string "1", so "0" or "true" both give false.
														main.navigatorSession.driver = driver.getJSONObject(0).getString("driver");
														main.navigatorSession.active = driver.getJSONObject(0).getString("active").equals("1") ? true : false;
														
														// Passes back the values just stored, which rewrites
														// them unchanged and then refreshes the views and
														// the active button.
														main.navigatorSession.navigatorChangeLoginState(true, main.navigatorSession.active, main.navigatorSession.driver);
														
														// Splits the services into the accepted and reserved
														// lists; an empty array only shows a toast.
														main.navTabController.showActiveServices(active_services);
														main.messageController.loadIMS(jsonLogIn.getJSONArray("ims"));
													
														
													}
													else
														if(jsonLogIn.getString("response").equals("invalidPin"))
														{
															main.showToast(main.getString(R.string.hr_invalid_pin_password), Color.RED);
														}
														else
															if(jsonLogIn.getString("response").equals("ok"))
															{
																main.showToast(main.getString(R.string.hr_login_ok), main.getResources().getColor(R.color.toast_ok_color));
																
																// Unlike logedIn, this branch reads driver as a
																// plain string, forces active to true and loads no
																// service list.
																navigatorChangeLoginState(true, true, jsonLogIn.getString("driver"));
																
																main.messageController.loadIMS(jsonLogIn.getJSONArray("ims"));
																
																// empty fields
																etUsername.setText("");
																etPasword.setText("");
																
															}
										}
										catch(Exception ex)
										{
											// Both catches log under the same tag, so the log
											// entry alone does not show whether parsing or view
											// handling failed.
											main.DebugLog("lin2", ex.toString(), true);
										}
										
									}
								});
								
								
							
							}
							
							catch(Exception ex)
							{
								main.DebugLog("lin2", ex.toString(), true);
							}
						}
					});
				
				}
		}

		
		/**
		 * Only a logOutOK reply resets local state; any other reply leaves the driver shown as
		 * logged in.
		 */
		public void logOut()
		{
			main.ProgressBar(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						
					// Network or parse failures are only logged under lout1, and the screen stays
					// as it was.
					final JSONObject logOutResponse = new JSONObject(main.server.logOut());
						
					main.mHandler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							try
							{
								if(logOutResponse.getString("response").equals("connectionError"))
								{
									main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
								}
								else
									if(logOutResponse.getString("response").equals("unidentified"))
									{
										main.layoutController.viewJoinForm();
									}
									else
										if(logOutResponse.getString("response").equals("logOutOK"))
										{
											// Clears the driver name to an empty string and sets
											// the button through changeActiveState("0").
											navigatorChangeLoginState(false, false, "");
										}
										else
											if(logOutResponse.getString("response").equals("gotService"))
											{
												// The server refuses logout while the driver still
												// holds services, so the accepted services view is
												// opened to show them.
												main.showToast(main.getString(R.string.hr_logout_activeservices), Color.RED);
												main.layoutController.viewNavigatorAcceptedServices();
											}
							}
							
							catch(Exception ex)
							{
								main.DebugLog("lout2", ex.toString(), true);
							}
							
						}	
					});
					
					}
					catch(Exception ex)
					{
						main.DebugLog("lout1", ex.toString(), true);
					}
				}
				});
		}
}
