/*
 * Shows a modal, untitled dialog saying there is no internet connection and the app must restart;
 * its only button ends the whole process. It reuses the new-message layout, filling the message
 * view and hiding the title view. Dispose cancels a visible dialog and drops both references, so
 * the object cannot show anything afterwards.
 */
package com.syritro.servercomm;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

public class DialogNoInternetConnection {
	
	Dialog dialogNoInternetConnection;
	Main main;
	
	public DialogNoInternetConnection(Main _main)
	{
		this.main = _main;
	}

	public void Dispose()
	{
		if( dialogNoInternetConnection != null )
		{
			if( dialogNoInternetConnection.isShowing() )
			{
				dialogNoInternetConnection.cancel();
			}
		}
		dialogNoInternetConnection = null;	
		main = null;
	}

	public void displayNoInternetConnection() {
			
		// A call while the dialog is already up does nothing, so repeated connection failures
		// don't stack dialogs.
		if( dialogNoInternetConnection != null )
		{
			if( dialogNoInternetConnection.isShowing() )
			{
				//already showing
				return;
			}
		}
		
		//wake screen up
		main.screenWakeUp();
		
		dialogNoInternetConnection = new Dialog( main );
		dialogNoInternetConnection.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialogNoInternetConnection.setContentView( R.layout.layout_new_message );
		main.setDisplayMetrics(dialogNoInternetConnection);
		// Not cancelable, so back presses and outside taps can't dismiss it; the button is the
		// only way out.
		dialogNoInternetConnection.setCancelable( false );
		dialogNoInternetConnection.show();
		
		final Button btnOk = (Button) dialogNoInternetConnection.findViewById(R.id.nav_new_ims_btn_ok);
		TextView tvMessage = (TextView) dialogNoInternetConnection.findViewById(R.id.nav_new_ims_message);
		
		tvMessage.setText( main.getString(R.string.hr_no_internet_connection_app_restart ) );
		TextView tvTitle = (TextView) dialogNoInternetConnection.findViewById(R.id.nav_new_ims_title);
		tvTitle.setVisibility( View.GONE );
				
		btnOk.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//we will lose all data here
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
						
	}

	
}
