/*
 * Switches the app between welcome, join-form, activation and navigator screens by setting the
 * visibility of layouts looked up from Main. Inside the navigator it moves among four tab panels
 * and restyles the tab buttons on main.navTabController so the selected one stands out. The
 * welcome, activation, join-form and navigator methods each set all eight panels, while the tab
 * methods touch only the navigator and its panels. The welcome screen starts a delayed server
 * preload, the join form prefills the e-mail and builds a country list on main.joinForm, and the
 * navigator creates a fresh ServerCommunication and shows a cached or downloaded logo. A long
 * click on the logo sends a panic broadcast through main.server.
 */
package com.syritro.driver_lite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.syritro.servercomm.ServerCommunication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LayoutController {

	public Main main;
	
	// The layout to be loaded is defined here!
	public RelativeLayout layout_welcome;
	public ScrollView 	 layout_join_form;
	public LinearLayout  layout_activate_app;
	public LinearLayout  layout_navigator;
	public LinearLayout	 layout_navigator_home;
	public LinearLayout  layout_navigator_dispatchqueue;
	public LinearLayout  layout_navigator_acceptedServices;
	public RelativeLayout  layout_navigator_messages;
	public LinearLayout layout_loginFields;
	public TableLayout layout_navHomeControls;
	
	/**
	 * Cached logo file in the external storage root; whether it exists decides between decoding it
	 * and downloading it.
	 */
	File logo_img = new File(Environment.getExternalStorageDirectory() + "/nav_logo.png");
	
	/**
	 * Nulls every field, including the logo view and Main; any view method called afterwards
	 * throws a NullPointerException.
	 */
	public void Dispose(){
		this.layout_welcome = null;
		this.layout_join_form = null;
		this.layout_activate_app = null;
		this.layout_navigator = null;
		this.layout_navigator_acceptedServices = null;
		this.layout_navigator_home = null;
		this.layout_navigator_dispatchqueue = null;
		this.layout_navigator_messages = null;
		this.layout_loginFields = null;
		this.layout_navHomeControls = null;
		this.logo_img = null;
		this.navigatorLogo = null;
		this.main = null;
	}
	
	/**
	 * Ends by calling viewWelcome, so constructing this shows the splash and starts the preload.
	 * viewJoinForm later depends on main.joinForm having been created.
	 */
	public LayoutController(Main caller){
		this.main = caller;
		
		// Find the layouts
		this.layout_welcome = (RelativeLayout) this.main.findViewById(R.id.layout_welcomeSplash);
		this.layout_join_form = (ScrollView) this.main.findViewById(R.id.layout_join_form);
		this.layout_activate_app = (LinearLayout) this.main.findViewById(R.id.layout_activate_app);
		this.layout_navigator = (LinearLayout) this.main.findViewById(R.id.layout_navigator_);
		this.layout_navigator_home = (LinearLayout) this.main.findViewById(R.id.navLayout_home);
		this.layout_navigator_dispatchqueue = (LinearLayout) this.main.findViewById(R.id.navLayout_dispatchqueue);
		this.layout_navigator_acceptedServices = (LinearLayout) this.main.findViewById(R.id.navLayout_acceptedServices);
		this.layout_navigator_messages = (RelativeLayout) this.main.findViewById(R.id.navLayout_messages);
		this.layout_loginFields = (LinearLayout) this.main.findViewById(R.id.login_fields);
		this.layout_navHomeControls = (TableLayout) this.main.findViewById(R.id.nav_home_buttons);
		
		// A long click on the logo broadcasts a panic message
		this.navigatorLogo = (ImageView)this.main.findViewById(R.id.nav_logo);
		// The panic request is passed to ProgressBar like the other server calls, and only the
		// toasts and screen changes are posted to mHandler.
		this.navigatorLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	LayoutController.this.main.ProgressBar(new Runnable(){public void run() {
        			try{
        				// Declared final so the posted Runnable can capture the parsed reply;
        				// invalid JSON is logged as Pan2.
        				final JSONObject jsonPanic = new JSONObject(LayoutController.this.main.server.broadcastPanic());
        				LayoutController.this.main.mHandler.post(new Runnable(){public void run() {
							try{
								if(jsonPanic.getString("response").equals("unidentified"))
								{
									// An "unidentified" panic reply sends the user to the join
									// form.
									LayoutController.this.main.layoutController.viewJoinForm();
								}
								else{
									if(jsonPanic.getString("response").equals("connectionError"))
									{
										LayoutController.this.main.showToast(LayoutController.this.main.getString(R.string.hr_connectionError),Color.RED);
									}
									else{
										if(jsonPanic.getString("response").equals("ok"))
										{
											LayoutController.this.main.showToast(LayoutController.this.main.getString(R.string.hr_panic_ok),LayoutController.this.main.getResources().getColor(R.color.toast_ok_color));
										}
									}
								}
							}
							catch (Exception ex){
								LayoutController.this.main.DebugLog("Pan1", ex.toString(), true);
							}
                		}});
        				
        			}
        			catch (Exception ex){
        				LayoutController.this.main.DebugLog("Pan2", ex.toString(), true);
        			}
                }});
                // Returning false leaves the long click unconsumed, so the view can also deliver a
                // normal click when the press ends.
                return false;
            }
        });
		
		// Start with the welcome view
		viewWelcome();
	}

	// ---------------------------------
	// Layout setup
	// ---------------------------------
	
	public void viewWelcome(){
		this.layout_welcome.setVisibility(RelativeLayout.VISIBLE);
		this.layout_join_form.setVisibility(ScrollView.GONE);
		this.layout_activate_app.setVisibility(LinearLayout.GONE);
		this.layout_navigator.setVisibility(LinearLayout.GONE);
		this.layout_navigator_home.setVisibility(LinearLayout.GONE);
		this.layout_navigator_dispatchqueue.setVisibility(LinearLayout.GONE);
		this.layout_navigator_acceptedServices.setVisibility(LinearLayout.GONE);
		this.layout_navigator_messages.setVisibility(RelativeLayout.GONE);
		
		// A separate thread waits 3000 ms and then calls preLoad. Any exception, including an
		// interruption, is swallowed, and this method itself never leaves the welcome screen.
		Thread t = new Thread(new Runnable(){public void run() {
			try{
				Thread.sleep(3000);
				LayoutController.this.main.server.preLoad();
				
			}
			catch (Exception ex){
				
			}
		}});
		t.start();
	}
	
	public void viewActivateApp(){
		this.layout_welcome.setVisibility(RelativeLayout.GONE);
		this.layout_join_form.setVisibility(ScrollView.GONE);
		this.layout_activate_app.setVisibility(LinearLayout.VISIBLE);
		this.layout_navigator.setVisibility(LinearLayout.GONE);
		this.layout_navigator_home.setVisibility(LinearLayout.GONE);
		this.layout_navigator_dispatchqueue.setVisibility(LinearLayout.GONE);
		this.layout_navigator_acceptedServices.setVisibility(LinearLayout.GONE);
		this.layout_navigator_messages.setVisibility(RelativeLayout.GONE);
	}
	
	public void viewJoinForm(){
		this.layout_welcome.setVisibility(RelativeLayout.GONE);
		this.layout_join_form.setVisibility(ScrollView.VISIBLE);
		this.layout_activate_app.setVisibility(LinearLayout.GONE);
		this.layout_navigator.setVisibility(LinearLayout.GONE);
		this.layout_navigator_home.setVisibility(LinearLayout.GONE);
		this.layout_navigator_dispatchqueue.setVisibility(LinearLayout.GONE);
		this.layout_navigator_acceptedServices.setVisibility(LinearLayout.GONE);
		this.layout_navigator_messages.setVisibility(RelativeLayout.GONE);
		
		// Android's built-in address pattern, used to pick device account names that look like
		// e-mail addresses.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		try{
			// Prefill the e-mail with an account name that looks like an address
			Account[] accounts = AccountManager.get(this.main).getAccounts();
			// Every matching account overwrites the field, so with two matching accounts the
			// second one's name is kept; with none, the field is left unchanged.
			for (Account account : accounts) {
			  if (emailPattern.matcher(account.name).matches()) {
			     String possibleEmail = account.name;
			     this.main.joinForm.email.setText(possibleEmail);
			  }
			}
			
			// Builds the country list from display names of all installed locales, skipping empty
			// names from language-only locales and dropping duplicates.
			Locale locale[] = Locale.getAvailableLocales();
			ArrayList<String> data = new ArrayList<String>();
			for (Locale loc : locale){
			    String country = loc.getDisplayCountry();
			    if (country.length() > 0 && !data.contains(country) )
			        data.add(country);
			} 
			// The sort ignores case so names with different capitalisation stay together.
			Collections.sort(data, String.CASE_INSENSITIVE_ORDER);
			ArrayAdapter<String> adapter= new ArrayAdapter<String>(
					 this.main, android.R.layout.simple_spinner_item,data );
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			this.main.joinForm.spinnerCountry.setAdapter(adapter);
			
			// Selects the entry equal to the default locale's display country; since the list has
			// no duplicates at most one entry matches, and with no match no selection call is
			// made.
			for(int i = 0; i <= this.main.joinForm.spinnerCountry.getCount()-1;i++){
				if (this.main.joinForm.spinnerCountry.getItemAtPosition(i).toString().equals(Locale.getDefault().getDisplayCountry()))
				{
					this.main.joinForm.spinnerCountry.setSelection(i);
				}
			}
		}
		catch (Exception ex){
			// Any failure in the account or country steps logs Account1 and blanks the e-mail
			// field, even if a prefilled address or the adapter had already been set.
			this.main.DebugLog("Account1", ex.toString(), true);
			this.main.joinForm.email.setText("");
		}
	}

	ImageView navigatorLogo;
	
	public void viewNavigator(){
		// Each call replaces main.serverCommunication with a new instance.
		this.main.serverCommunication = new ServerCommunication(this.main);
		
		// Set layout visibility
		this.layout_welcome.setVisibility(RelativeLayout.GONE);
		this.layout_join_form.setVisibility(ScrollView.GONE);
		this.layout_activate_app.setVisibility(LinearLayout.GONE);
		this.layout_navigator.setVisibility(LinearLayout.VISIBLE);
		this.layout_navigator_home.setVisibility(LinearLayout.GONE);
		this.layout_navigator_dispatchqueue.setVisibility(LinearLayout.GONE);
		this.layout_navigator_acceptedServices.setVisibility(LinearLayout.GONE);
		this.layout_navigator_messages.setVisibility(RelativeLayout.GONE);
		
		// The logo is loaded before the home tab is selected; the download path only completes
		// later, through its callback.
		loadAppLogo();
		
		viewNavigatorHome();
	}
	
	/**
	 * Decodes the cached file when it exists; otherwise it asks main.server to download logo_url
	 * as nav_logo.png and passes a callback that runs this method again to decode the new file.
	 */
	public void loadAppLogo(){
		this.main.DebugLog("", "--- LOADING LOGO ---", false);
		// Use the stored logo, otherwise download it and try again
		if(this.logo_img.exists()){
			// BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the
			// logo view empty.
			this.navigatorLogo.setImageBitmap(BitmapFactory.decodeFile(this.logo_img.getAbsolutePath()));
		}
		else{
			this.main.server.downloadImageLogo(this.main.server.logo_url, "nav_logo.png", new Runnable(){public void run() {
				LayoutController.this.loadAppLogo();
			}});
		}
	}
	
	/**
	 * Changes only the navigator container and its four panels, so it relies on viewNavigator
	 * having already hidden the top-level screens. The active tab gets the tab_selected drawable
	 * and the other three get tab_orange.
	 */
	public void viewNavigatorHome(){
		this.layout_navigator.setVisibility(LinearLayout.VISIBLE);
		this.layout_navigator_home.setVisibility(LinearLayout.VISIBLE);
		this.layout_navigator_dispatchqueue.setVisibility(LinearLayout.GONE);
		this.layout_navigator_acceptedServices.setVisibility(LinearLayout.GONE);
		this.layout_navigator_messages.setVisibility(RelativeLayout.GONE);
		this.main.navTabController.buttonHome.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_selected));
		this.main.navTabController.buttonDispatchQueue.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
		this.main.navTabController.buttonAcceptedServices.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
		this.main.navTabController.buttonMessages.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
	}
	
	/**
	 * Same pattern as the home tab, with the dispatch-queue panel and button marked as selected.
	 */
	public void viewNavigatorDispatchQueue(){
		this.layout_navigator.setVisibility(LinearLayout.VISIBLE);
		this.layout_navigator_home.setVisibility(LinearLayout.GONE);
		this.layout_navigator_dispatchqueue.setVisibility(LinearLayout.VISIBLE);
		this.layout_navigator_acceptedServices.setVisibility(LinearLayout.GONE);
		this.layout_navigator_messages.setVisibility(RelativeLayout.GONE);
		this.main.navTabController.buttonDispatchQueue.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_selected));
		this.main.navTabController.buttonHome.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
		this.main.navTabController.buttonAcceptedServices.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
		this.main.navTabController.buttonMessages.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
	}
	
	/**
	 * Same pattern, showing the accepted-services panel and marking its button.
	 */
	public void viewNavigatorAcceptedServices(){
		this.layout_navigator.setVisibility(LinearLayout.VISIBLE);
		this.layout_navigator_home.setVisibility(LinearLayout.GONE);
		this.layout_navigator_dispatchqueue.setVisibility(LinearLayout.GONE);
		this.layout_navigator_acceptedServices.setVisibility(LinearLayout.VISIBLE);
		this.layout_navigator_messages.setVisibility(RelativeLayout.GONE);
		this.main.navTabController.buttonAcceptedServices.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_selected));
		this.main.navTabController.buttonDispatchQueue.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
		this.main.navTabController.buttonHome.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
		this.main.navTabController.buttonMessages.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
	}
	
	/**
	 * Same pattern for the messages panel; it is a RelativeLayout, so its visibility constant
	 * comes from that class.
	 */
	public void viewNavigatorMessages(){
		this.layout_navigator.setVisibility(LinearLayout.VISIBLE);
		this.layout_navigator_home.setVisibility(LinearLayout.GONE);
		this.layout_navigator_dispatchqueue.setVisibility(LinearLayout.GONE);
		this.layout_navigator_acceptedServices.setVisibility(LinearLayout.GONE);
		this.layout_navigator_messages.setVisibility(RelativeLayout.VISIBLE);

		this.main.navTabController.buttonMessages.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_selected));
		this.main.navTabController.buttonHome.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
		this.main.navTabController.buttonDispatchQueue.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
		this.main.navTabController.buttonAcceptedServices.setBackgroundDrawable(this.main.getResources().getDrawable(R.layout.tab_orange));
	}
	

}
