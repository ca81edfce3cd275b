/*
 * Runs the driver app's single screen and acts as the hub that the other controllers reach through
 * its public fields. onCreate inflates the layout, and classInit builds each collaborator, passing
 * this activity to its constructor, so the methods below assume classInit has run. onClick routes
 * button presses by view id. Server calls go through ProgressBar, which shows a blocking loading
 * dialog and runs the request on a new thread; the request then posts its JSON result back to the
 * UI thread through mHandler. onDestroy releases the wake lock, disposes the collaborators and
 * drops the references.
 */
package com.syritro.driver_lite;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syritro.GPSguidance.GPSguidance;
import com.syritro.data.Active_service_item;
import com.syritro.data.ETA;
import com.syritro.database.Database;
import com.syritro.dispatch_queue.DispatchQueue;
import com.syritro.driver_board.DriverBoardController;
import com.syritro.messages.MessageController;
import com.syritro.payment.Payment;
import com.syritro.servercomm.Server;
import com.syritro.servercomm.ServerCommunication;
import com.syritro.shift_statistics.ShiftStatisticsController;
import com.syritro.streets.StreetController;
import com.syritro.zone_consult.ZoneConsultController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Main extends Activity implements View.OnClickListener
{	
	/**
	 * Created in classInit on the UI thread, so Runnables posted to it run there. Every server
	 * result in this class comes back through it before any view or dialog is touched.
	 */
	public Handler mHandler; //UI thread
	public ActivityManager am; //Activity life
	/**
	 * A full wake lock that also turns the screen on when acquired. screenWakeUp takes it and
	 * clearFlags releases it, and each checks isHeld first.
	 */
	public PowerManager.WakeLock wakeLock; //Keep screen alive
	public NavigatorTabController navTabController;
	public DriverBoardController driverBoard;
	public MessageController messageController;
	public LayoutController layoutController; //main app design and UI
	public ProgressDialog updateDialog;
	public Dialog progressDialog;
	public JoinForm joinForm;//driver provisioning
	public Sounds sounds;//all sounds controller
	public NavigatorSession navigatorSession; //session manager
	public Server server;//communication manager
	public ServerCommunication serverCommunication;//communication manager
	public DispatchQueue dispatchQueue; //incoming services listener
	public GPS gps;//GPS auto updates
	public NewService newService;//all operations with new service
	public Service service;//current service driver has started
	public ZoneConsultController zones;//zone consult
	public Payment payment; //payment consult
	public ShiftStatisticsController shiftStats;//shift statistics
	public Dialog_confirm confirmDialog;//confirmation dialogs
	public GPSguidance gpsGuidance;//GPS guidance
	public StreetController streetController; //local Street DB
	public PowerManager pm; //screen operations
	public Database databaseController; //local database management (cache)
	public KeyguardManager keyguardManager; //screen security key guard manager
	
	/**
	 * Filled by applicationIsInBackground with at most one entry. It is cleared and set to null
	 * only when that check finds this app in front or finds no task.
	 */
	List <ActivityManager.RunningTaskInfo> tasks;//RUNNING tasks object for checking the current status of the app
	Intent intent; //intent for bringing the Navigator to front
	LinearLayout background; 
	//Aux services
	public DisplayMetrics displaymetrics;
	
	
	/**
	 * DebugLog writes only while this is true. It starts false and nothing here changes it. The
	 * direct Log.e calls in onDestroy, onConfigurationChanged and applicationIsInBackground do not
	 * depend on it.
	 */
	private static boolean LOG_DISPLAY = false;
	public static String TAG = "CammeoDriver";
	   @Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        // The layout is set before classInit, so the views from activity_main already exist
	        // when the collaborators are constructed.
	        setContentView(R.layout.activity_main);
	        
      		// Kept only so that onDestroy can drop its background drawable.
      		background = (LinearLayout) findViewById(R.id.app_master_layout);
      		
	        classInit();
	              
	    }
	   @Override
	    protected void onDestroy()
	   {
		   super.onDestroy();
		   background.setBackgroundDrawable(null);
		   background = null;
		   Log.e(TAG,"--- ON DESTROY ---");
		   // Releases the wake lock if it is held. clearFlags swallows any exception, including
		   // the one thrown when the lock was never created.
		   this.clearFlags();
		   // The destroyed flag is set only when a communication object exists and its field t is
		   // non-null; otherwise serverCommunication is left as it is.
		   if(this.serverCommunication != null && this.serverCommunication.t != null)
		   {
			   this.serverCommunication.is_destroyed = true;
		   }
		   if(this.mHandler != null)
		   {
			   this.mHandler = null;
		   }
		   if(this.confirmDialog != null)
		   {
			   this.confirmDialog.Dispose();
			   this.confirmDialog = null;
		   }
		   if(this.dispatchQueue != null)
		   {
			   this.dispatchQueue.is_disposed = true;
			   this.dispatchQueue.Dispose();
			   this.dispatchQueue = null;
		   }
		   if(this.gps != null)
		   {
			   this.gps.Dispose();
			   this.gps = null;
		   }
		   if(this.joinForm != null)
		   {
			   this.joinForm.Dispose();
			   this.joinForm = null;
		   }
		   if(this.layoutController != null)
		   {
			   this.layoutController.Dispose();
			   this.layoutController = null;
		   }
		   if(this.navigatorSession != null)
		   {
			   this.navigatorSession.Dispose();
			   this.navigatorSession = null;
		   }
		   if(this.navTabController != null)
		   {
			   this.navTabController.Dispose();
			   this.navTabController = null;
		   }
		   if(this.newService != null)
		   {
			   // newService is only dropped, with no Dispose call, unlike the collaborators around
			   // it.
			   this.newService = null;
		   }
		   if(this.service != null)
		   {
			   this.service.Dispose();
			   this.service = null;
		   }
		   if(this.sounds != null)
		   {
			   this.sounds.Dispose();
			   this.sounds = null;
		   }
		   // eta_definition is created with its field declaration, not in classInit, so it is
		   // normally non-null here.
		   if(this.eta_definition != null)
		   {
			   this.eta_definition.Dispose();
			   this.eta_definition = null;
		   }
		   if(this.payment != null)
		   {
			   this.payment.Dispose();
			   this.payment = null;
		   }
		   if(this.server != null)
		   {
			   this.server.Dispose();
			   this.server = null;
		   }
		   if(this.zones != null)
		   {
			   this.zones.Dispose();
			   this.zones = null;
		   }
		   if(this.shiftStats != null)
		   {
			   this.shiftStats.Dispose();
			   this.shiftStats = null;
		   }
		   if(this.messageController != null)
		   {
			   this.messageController.Dispose();
			   this.messageController = null;
		   }
		   if(this.driverBoard != null)
		   {
			   this.driverBoard.Dispose();
			   this.driverBoard = null;
		   }
		   if(this.gpsGuidance != null)
		   {
			   this.gpsGuidance.Dispose();
			   this.gpsGuidance = null;
		   }
		   this.updateDialog = null;
		   this.am = null;
		   this.keyguardManager= null;
		   this.pm = null;
		   if(this.streetController != null)
		   {
			   this.streetController.Dispose();
			   this.streetController = null;
		   }
		   if(this.databaseController != null)
		   {
			   this.databaseController.Dispose();
			   this.databaseController = null;
		   }
		   if(this.tasks != null)
		   {
			   this.tasks = null;
		   }
		   this.LIST_active_services = null;
		   this.LIST_reserved_services = null;
		   this.displaymetrics = null;
		   this.intent = null;
		   // Only a request to the runtime to collect garbage; collection may happen later or not
		   // at all.
		   System.gc();
	   }
	   /************************************************* MAIN FUNCTIONALITY ***************************************************/
	   @Override
	   public void onConfigurationChanged(Configuration newConfig) 
	   {
			// Android calls this only for the changes the activity declares it handles itself; for
			// other changes the activity is recreated and onCreate runs again. Here the change is
			// only logged and passed to the superclass.
			Log.e(TAG, "CONFIGURATION CHANGED !");
		   super.onConfigurationChanged(newConfig);
	   }
	   
	   @Override
	     protected Dialog onCreateDialog(int id) 
	   {
           // Every dialog id produces the same horizontal update dialog on a 0 to 100 scale. The
           // user cannot cancel it, it is shown before it is returned, and the public updateDialog
           // field keeps a reference to it.
           updateDialog = new ProgressDialog(this);
           updateDialog.setMessage(getString(R.string.hr_updating_app));
           updateDialog.setIndeterminate(false);
           updateDialog.setMax(100);
           updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
           updateDialog.setCancelable(false);
           updateDialog.show();
           return updateDialog;
           
	   } 
		private void classInit()
		{
			// Each collaborator is created only when its field is null, so calling this again
			// fills gaps without replacing live objects.
			if(mHandler == null)
				mHandler = new Handler(); //UI tread handler
   			if(messageController == null)
   				messageController = new MessageController(this);
   			// The server connection is built from the provisioning address and port string
   			// resources.
   			if(server == null)
   				server = new Server(this,getString(R.string.provisioning_IP),getString(R.string.provisioning_PORT)); //Server communication
   			if(navTabController == null)
   				navTabController = new NavigatorTabController(this); //NAVIGATOR TAB
   			if(layoutController == null)
   				layoutController = new LayoutController(this); //layout controller
   			if(navigatorSession == null)
   				navigatorSession = new NavigatorSession(this); 
   			if(dispatchQueue == null)
   				dispatchQueue = new DispatchQueue(this);
   			if(gps == null)
   				gps = new GPS(this);
   			if(newService == null)
   				newService = new NewService(this);
   			if(service == null)
   				service = new Service(this);
   			if(zones == null)
   				zones = new ZoneConsultController(this);
   			if(payment == null)
   				payment = new Payment(this);
   			if(joinForm == null)
   				joinForm = new JoinForm(this);
   			if(sounds == null)
   				sounds = new Sounds(this);
   			if(shiftStats == null)
   				shiftStats = new ShiftStatisticsController(this);
   			if(confirmDialog == null)
   				confirmDialog = new Dialog_confirm(this);
   			if(driverBoard == null)
   				driverBoard = new DriverBoardController(this);
   			if(gpsGuidance == null)
   				gpsGuidance = new GPSguidance(this);
   			if(streetController == null)
   				streetController = new StreetController(this);
   			// pm must be set before the wake lock at the end of this method, because the lock is
   			// created from it.
   			if(pm == null)
   				pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
   			if(databaseController == null)
   				databaseController = new Database(this);
   			if(this.wakeLock == null)
   				this.wakeLock = this.pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		}
		/**
		 * Measures the default display, keeps the result in displaymetrics, and stretches the
		 * dialog window to the full pixel width with a content-sized height. On a 720-pixel-wide
		 * screen, for example, the window becomes 720 wide and wrap-content high.
		 */
		public void setDisplayMetrics(Dialog diag)
		{
			this.displaymetrics = new DisplayMetrics();
	        this.getWindowManager().getDefaultDisplay().getMetrics(this.displaymetrics);
	        diag.getWindow().setLayout(this.displaymetrics.widthPixels,ViewGroup.LayoutParams.WRAP_CONTENT);	        
		}
		/**
		 * Uses the same measurement, but the window takes both the full width and the full height
		 * of the display.
		 */
		public void setDisplayMetricsWithHeight(Dialog diag)
		{
			this.displaymetrics = new DisplayMetrics();
	        this.getWindowManager().getDefaultDisplay().getMetrics(this.displaymetrics);
	        diag.getWindow().setLayout(this.displaymetrics.widthPixels,this.displaymetrics.heightPixels);	        
		}
		@Override
		public void onBackPressed() 
		{
			// A logged-in driver must confirm before the app closes; otherwise it closes at once.
			// navigatorSession must already exist, so this relies on classInit.
			if(this.navigatorSession.loged_in)
			{
				this.confirmDialog.showConfirmDialog(this.getString(R.string.hr_exit_app_title),this.getString(R.string.hr_exit_app_message),new Runnable() 
				{
					@Override
					public void run() 
					{
						closeApplication();
					}
				});
			}
			else
			{
				this.closeApplication();
			}
		}
		public void closeApplication()
		{
			// Kills this app's process directly. Activity lifecycle callbacks, including onDestroy
			// and its cleanup, do not run.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		/*
		 * true = running in background
		 * false = running in foreground
		 * */
		 private boolean applicationIsInBackground()
		 {
			 // result stays false unless an exception occurs. The only other true comes from the
			 // early return below.
			 boolean result = false;
			  try
			  {
				  this.am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);//turn on activity manager && check the task that is currently running
				  this.tasks = am.getRunningTasks(1);
				  if(!tasks.isEmpty())
				  {
					  ComponentName topActivity = tasks.get(0).topActivity;
					  // If the front task's top activity belongs to another package, the app
					  // counts as being in the background. The method then returns without
					  // clearing tasks.
					  if(!topActivity.getPackageName().equals(getPackageName())) 
						  return true;
				  }
				  this.tasks.clear();
				  this.tasks = null;
			  }
			  catch(Exception e)
			  {
				  Log.e(TAG,"APPL2: " + e.toString());
				  // Any failure, such as a null top activity, is reported as background, so
				  // BringToFront will relaunch Main.
				  result = true;
			  }
			  return result;
		 }
		 /**
		  * Relaunches Main only when applicationIsInBackground reports true. Failures are ignored.
		  */
		 public void BringToFront()
		 {
			 try
			 {
				 if(this.applicationIsInBackground())
				 {
					// The explicit component decides which activity starts, so the action string
					// plays no part in resolution. With SINGLE_TOP, if Main is already at the top
					// of its task, the existing instance receives the intent instead of a new one
					// being created.
					this.intent = new Intent("intent.my.action");
					this.intent.setComponent(new ComponentName(this.getPackageName(), Main.class.getName()));
					this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					this.startActivity(this.intent); //Launch MainActivity
				 }	
			 }
			 catch(Exception e)
			 {
			 }
		 }
		public void screenWakeUp()
		{
			try
			{
				// The lock is acquired only when it is not held, which keeps the hold count at one
				// so a single release in clearFlags frees it. Failures, including a null lock
				// before classInit, are ignored.
				if(!this.wakeLock.isHeld())
					this.wakeLock.acquire();
			}
			catch(Exception e){}
		}
		public void clearFlags()
		{
			try
			{
				if(this.wakeLock.isHeld())
					this.wakeLock.release();
			}
			catch(Exception e){}
		}
	/*************************************************** END OF MAIN ******************************************************/
		
	/*************************************************** CLICK LISTENERS **************************************************/	
	@Override
	public void onClick(View btn) 
	{
		// Ids not listed here do nothing. Every branch uses collaborators created in classInit
		// without null checks.
		switch(btn.getId())
		{
			case R.id.nav_tab_home:
				this.layoutController.viewNavigatorHome();
			break;
			case R.id.nav_tab_dispatchqueue:
				this.dispatchQueue.showDispatchQueue();
			break;
			case R.id.nav_tab_acceptedservices:
				this.getAcceptedServices();
			break;
			case R.id.nav_tab_messages:
				this.layoutController.viewNavigatorMessages();
			break;
			case R.id.nav_btn_login:
				// Logging out needs confirmation, and the confirm action closes its own dialog
				// after logOut. Logging in starts immediately.
				if(this.navigatorSession.loged_in)
				{
					this.confirmDialog.showConfirmDialog(this.getString(R.string.hr_confirm_logout_title),this.getString(R.string.hr_confirm_logout_message),new Runnable() 
					{
						@Override
						public void run() 
						{
							navigatorSession.logOut();
							confirmDialog.closeDialog();
						}
					});
				}
				else
				{
					this.navigatorSession.logIn();
				}
			break;
			case R.id.nav_btn_deactivate:
				// Deactivating an active driver first asks for confirmation; activating goes
				// straight to the server. Both paths send the same request,
				// server.changeActiveState(), and the reply decides the new state.
				if(this.navigatorSession.active)
				{
					this.confirmDialog.showConfirmDialog(getString(R.string.hr_confirm_deactivate_title),getString(R.string.hr_confirm_deactivate_message),new Runnable() 
					{
						@Override
						public void run() 
						{
							ProgressBar(new Runnable() 
							{
								@Override
								public void run() 
								{
									try
									{
										// Runs on ProgressBar's worker thread. A reply that is not
										// valid JSON throws here and is only logged, so no toast
										// appears.
										final JSONObject jsonActive = new JSONObject(server.changeActiveState());
										mHandler.post(new Runnable() 
										{
											@Override
											public void run() 
											{
												try
												{
													// The reply is read on the UI thread. A missing
													// "response" key throws and is logged, and any
													// response value not listed below does nothing.
													if(jsonActive.getString("response").equals("connectionError"))//connection error
													{
														showToast(getString(R.string.hr_connectionError), Color.RED);
													}
													else if(jsonActive.getString("response").equals("unidentified"))//unidentified
													{
														confirmDialog.closeDialog();
														layoutController.viewJoinForm();
													}
													else if(jsonActive.getString("response").equals("disabled"))//function disabled on Server
													{
														confirmDialog.closeDialog();
														// When the server reports the function as disabled,
														// the local state is set to "1" rather than taken
														// from the reply.
														navigatorSession.changeActiveState("1");
														showToast(getString(R.string.hr_function_disabled), Color.RED);
														confirmDialog.closeDialog();
													}
													else if(jsonActive.getString("response").equals("activeFail"))//failed, driver has active services
													{
														showToast(getString(R.string.hr_you_have_assigned_services), Color.RED);
														confirmDialog.closeDialog();
													}
													else if(jsonActive.getString("response").equals("ok"))//deactivation successful
													{
														// On success the local state becomes whatever the
														// server returns in "active". For example, a reply
														// of {"response":"ok","active":"0"} stores "0" and
														// shows the deactivation toast.
														navigatorSession.changeActiveState(jsonActive.getString("active"));
														showToast(getString(R.string.hr_session_deactivation_ok), getResources().getColor(R.color.toast_ok_color));
														confirmDialog.closeDialog();
													}
												}
												catch(Exception e)
												{
													DebugLog("act2",e.toString(),true);
												}
											}
										});
									}
									catch(Exception e)
									{
										DebugLog("act1",e.toString(),true);
									}
								}
							});
						}
					});
				}
				else
				{
					// Sends the same request and handles the reply the same way as the confirmed
					// branch, but with no confirmation step and with the activation message on
					// success.
					ProgressBar(new Runnable() 
					{
						@Override
						public void run() 
						{
							try
							{
								final JSONObject jsonActive = new JSONObject(server.changeActiveState());
								mHandler.post(new Runnable() 
								{
									@Override
									public void run() 
									{
										try
										{
											if(jsonActive.getString("response").equals("connectionError"))//connection error
											{
												showToast(getString(R.string.hr_connectionError), Color.RED);
											}
											else if(jsonActive.getString("response").equals("unidentified"))//unidentified
											{
												confirmDialog.closeDialog();
												layoutController.viewJoinForm();
											}
											else if(jsonActive.getString("response").equals("disabled"))//function disabled on Server
											{
												confirmDialog.closeDialog();
												navigatorSession.changeActiveState("1");
												showToast(getString(R.string.hr_function_disabled), Color.RED);
												confirmDialog.closeDialog();
											}
											else if(jsonActive.getString("response").equals("activeFail"))//failed, driver has active services
											{
												showToast(getString(R.string.hr_you_have_assigned_services), Color.RED);
												confirmDialog.closeDialog();
											}
											else if(jsonActive.getString("response").equals("ok"))//activation successful
											{
												navigatorSession.changeActiveState(jsonActive.getString("active"));
												showToast(getString(R.string.hr_session_activation_ok), getResources().getColor(R.color.toast_ok_color));
												confirmDialog.closeDialog();
											}
										}
										catch(Exception e)
										{
											DebugLog("act2",e.toString(),true);
										}
									}
								});
							}
							catch(Exception e)
							{
								DebugLog("act1",e.toString(),true);
							}
						}
					});
				}
			break;
			case R.id.nav_btn_newservice:
				this.newService.startService();
			break;
			case R.id.nav_btn_myservices:
				getShiftStats();
			break;
			case R.id.nav_btn_zoneconsult:
				this.zones.displayMacroZones("0", "1", true);
			break;
			case R.id.joinform_btn_submit:
				this.joinForm.ProcessJoinRequest();
			break;
			case R.id.activateapp_btn_activateApp:
				this.joinForm.ProcessAppActivation();
			break;
		}
	}
	public void getShiftStats()
	{
		// Fetches shift statistics on ProgressBar's worker thread and handles them after posting
		// to mHandler. "unidentified" sends the driver to the join form, "ok" passes the whole
		// object to the statistics controller, and other values are ignored.
		ProgressBar(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{ 
					final JSONObject jsonStats = new JSONObject(server.getShiftStats()); 
					mHandler.post(new Runnable() 
					{

						@Override
						public void run() 
						{
							try
							{
								if(jsonStats.getString("response").equals("unidentified"))
								{
									layoutController.viewJoinForm();
								}
								else if(jsonStats.getString("response").equals("connectionError"))
								{
									showToast(getString(R.string.hr_connectionError), Color.RED);
								}
								else if(jsonStats.getString("response").equals("ok"))
								{
									shiftStats.displayShiftStatistics(jsonStats);
								}
							}
							catch(Exception e)
							{
								DebugLog("SlsG2", e.toString(), true);
							}
						}
					});
				}
				catch(Exception e)
				{
					DebugLog("SlsG", e.toString(), true);
				}
			}
		});
	}
	public void getAcceptedServices()
	{
		ProgressBar(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{ 
					// Follows the same pattern as getShiftStats. On "ok" only the active_services
					// array goes to the navigator tab; if that array is missing, the posted
					// Runnable throws and the error is logged.
					final JSONObject jsonServices = new JSONObject(server.getActiveServices());
					mHandler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							try
							{
								if(jsonServices.getString("response").equals("connectionError"))
								{
									showToast(getString(R.string.hr_connectionError), Color.RED);
								}
								else if(jsonServices.getString("response").equals("unidentified"))
								{
									layoutController.viewJoinForm();
								}
								else if(jsonServices.getString("response").equals("ok"))
								{
									navTabController.showActiveServices(jsonServices.getJSONArray("active_services"));
								}
							}
							catch(Exception e)
							{
								DebugLog("Mas2", e.toString(), true);
							}
						}
					});
				}
				catch(Exception e)
				{
					DebugLog("Mas1", e.toString(), true);
				}
			}
		});
	}
	/**************************************************** END OF NAVIGATOR LISTENERS ****************************************/
	
	/**************************************************** NAVIGATOR TAB *****************************************************/
	public ETA eta_definition = new ETA();
	/**
	 * Field initialisers run before onCreate, so both lists exist from construction until
	 * onDestroy sets them to null.
	 */
	List<Active_service_item> LIST_active_services = new ArrayList<Active_service_item>(); //services that are currently assigned to the driver (accepted services)
	List <Active_service_item> LIST_reserved_services = new ArrayList<Active_service_item>();//same but reserved services
	
	/***************************************************** DEBUG & MEMORY MANAGEMENT*****************************************/
	public void DebugLog(String tag, String msg, boolean is_error)
	{
		// Info and error messages differ only in log level. Both are prefixed with the caller's
		// tag, giving lines such as "act1: " followed by the exception text.
		if(Main.LOG_DISPLAY)
		{
			if(!is_error)
			{
				Log.i(Main.TAG, tag + ": " + msg);
			}
			else
			{
				Log.e(Main.TAG, tag + ": " + msg);
			}
		}
	}
	/****************************************************** AUX FUNCTIONS ***************************************************/
	public void ProgressBar(final Runnable toDo)
	{
		// Posting to mHandler lets callers on any thread use this, but the dialog appears only
		// once the UI thread reaches the posted Runnable. mHandler must exist, so classInit must
		// have run.
		this.mHandler.post(new Runnable() 
		{	
			@Override
			public void run() 
			{
				// Each call keeps its own dialog, so a worker that ends first cannot dismiss another
				// call's dialog.
				final Dialog progressDialog = Main.this.progressDialog = new Dialog(Main.this,android.R.style.Theme_Translucent_NoTitleBar);
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setContentView(R.layout.layout_loading);		    
				progressDialog.setCancelable(false);
				progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ProgressBar spinner = new ProgressBar(Main.this, null, android.R.attr.progressBarStyle);
				spinner.getIndeterminateDrawable().setColorFilter(0xFFFF963D, PorterDuff.Mode.MULTIPLY);
		    	progressDialog.show();
				new Thread(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						try
						{
							toDo.run();
						}
						finally
						{
							progressDialog.dismiss();
							if(Main.this.progressDialog == progressDialog)
								Main.this.progressDialog = null;
						}
						
					}
				}).start();
			}
		});
	}
	public void showToast(String message, int background)
	{
			// Only the exact value Color.RED recolors the toast. Any other value, including the
			// ok colour, leaves the layout's own background.
			LayoutInflater inflater = getLayoutInflater();
	              
				  //Set the layout of the toast
				  View layout = inflater.inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
				  
				  //Check for error background
				  if(background == Color.RED)//ERROR
				  {
					  layout.setBackgroundColor(background);
				  }
				  
				  //Set text
				  TextView text = (TextView) layout.findViewById(R.id.text);
			      text.setText(message);
	              
			      //Builds the toast and adds the TOAST layout
			      Toast toast = new Toast(getApplicationContext());
			     
			      //Set the necessary properties
			      toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM,0,0);
			      // The inflated custom layout replaces the default toast view. The
			      // FILL_HORIZONTAL and BOTTOM gravity above stretches it across the bottom of the
			      // screen with no offset.
			      toast.setDuration(Toast.LENGTH_LONG);
			      toast.setView(layout);
	              
			      //Make Toast visible
			      toast.show();
	}
}
