/*
 * Shows one non-cancelable dialog at a time: either a generic title, text, OK and Cancel prompt,
 * or a GPS-off notice that sends the user to location settings. Both kinds share the dialogConfirm
 * field, so a new one opens only when none is showing. Construction reads
 * main.gps.locationManager, so main.gps must already exist; if the GPS provider is disabled, the
 * notice is shown at once.
 */
package com.syritro.driver_lite;

import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Confirm dialog, valdantis keletas confirm dialogu (tipu)
 * 
 */

public class Dialog_confirm {

    private Main main;// MAIN PROGRAM

    /**
     * The one dialog shared by both kinds; it is nulled when dismissed through Cancel, closeDialog
     * or Dispose.
     */
    private Dialog dialogConfirm;

    public Dialog_confirm(Main main) {
	this.main = main;
	if (!main.gps.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	    // show window, that gps is off
	    showGPSoff();
	}
    }

    public void Dispose() {
	if (dialogConfirm != null && dialogConfirm.isShowing()) {
	    dialogConfirm.cancel();
	}
	dialogConfirm = null;
	main = null;
    }

    public void closeDialog() {
	// Cancels without checking isShowing and clears the field, so a later show call builds a fresh
	// dialog.
	if (dialogConfirm != null) {
	    dialogConfirm.cancel();
	    dialogConfirm = null;
	}
    }

    public void showConfirmDialog(String title, String text, final Runnable runnable) {
	// Ignored while any dialog of this class is showing, the GPS notice included.
	if (dialogConfirm == null || !dialogConfirm.isShowing()) {
	    dialogConfirm = new Dialog(main);
	    dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialogConfirm.setContentView(R.layout.layout_confirm_dialog);
	    main.setDisplayMetrics(dialogConfirm);
	    // Back presses and outside taps do not dismiss it; only the buttons or closeDialog do.
	    dialogConfirm.setCancelable(false);
	    dialogConfirm.show();

	    Button btnOK = (Button) dialogConfirm.findViewById(R.id.nav_btn_confirm_yes);
	    Button btnCancel = (Button) dialogConfirm.findViewById(R.id.nav_btn_confirm_cancel);
	    TextView tvTitle = (TextView) dialogConfirm.findViewById(R.id.nav_confirm_dialog_title);
	    tvTitle.setText(title);
	    TextView tvMessage = (TextView) dialogConfirm.findViewById(R.id.nav_confirm_dialog_message);
	    tvMessage.setText(text);

	    btnOK.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    // The dialog stays open after OK; the Runnable decides whether to call closeDialog.
		    runnable.run();
		}
	    });

	    btnCancel.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    dialogConfirm.cancel();
		    dialogConfirm = null;
		}
	    });
	}
    }

    // BUTTON ACTION
    public void showGPSsettings() {
	// Opens the system location-source settings screen, then closes the application through main.
	Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	main.startActivity(intent);
	main.closeApplication();
    }

    // WHEN GPS IS OFF - SCREEN
    public void showGPSoff() {
	// With Cancel hidden and cancelable false, OK, which leaves for settings and closes the app,
	// is the only way out.
	if (dialogConfirm == null || !dialogConfirm.isShowing()) {
	    dialogConfirm = new Dialog(main);
	    dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialogConfirm.setContentView(R.layout.layout_confirm_dialog);
	    main.setDisplayMetrics(dialogConfirm);
	    dialogConfirm.setCancelable(false);
	    dialogConfirm.show();

	    Button btnOK = (Button) dialogConfirm.findViewById(R.id.nav_btn_confirm_yes);
	    Button btnCancel = (Button) dialogConfirm.findViewById(R.id.nav_btn_confirm_cancel);
	    // NO cancel button
	    btnCancel.setVisibility(View.GONE);

	    TextView tvTitle = (TextView) dialogConfirm.findViewById(R.id.nav_confirm_dialog_title);
	    tvTitle.setText(main.getString(R.string.gps_off_title));
	    TextView tvMessage = (TextView) dialogConfirm.findViewById(R.id.nav_confirm_dialog_message);
	    tvMessage.setText(main.getString(R.string.gps_off_message));

	    btnOK.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    showGPSsettings();

		}
	    });

	}
    }
}
