package com.syritro.servercomm;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.syritro.driver_lite.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a newer version of the application while Main's update dialog shows the progress in
 * percent, then hands the file to the package installer.
 */
public class ApplicationUpdate {

	Main main;

	public ApplicationUpdate(Main main) {
		this.main = main;
	}

	/**
	 * Called on the UI thread. The download runs on its own thread; progress and the installer are
	 * posted back through main.mHandler.
	 */
	@SuppressWarnings("deprecation")
	public void updateApplication(final String url) {
		main.showDialog(0);
		new Thread(new Runnable() {
			public void run() {
				final File file = new File(Environment.getExternalStorageDirectory(), "driver_update.apk");
				try {
					URLConnection connection = new URL(url).openConnection();
					connection.connect();
					int length = connection.getContentLength();

					InputStream input = connection.getInputStream();
					OutputStream output = new FileOutputStream(file);
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
						if (length > 0) {
							final int percent = (int) (total * 100 / length);
							main.mHandler.post(new Runnable() {
								public void run() {
									main.updateDialog.setProgress(percent);
								}
							});
						}
					}
					output.flush();
					output.close();
					input.close();

					main.mHandler.post(new Runnable() {
						public void run() {
							main.updateDialog.dismiss();
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							main.startActivity(install);
						}
					});
				} catch (Exception ex) {
					main.DebugLog("upd1", ex.toString(), true);
					main.mHandler.post(new Runnable() {
						public void run() {
							main.updateDialog.dismiss();
						}
					});
				}
			}
		}).start();
	}
}
