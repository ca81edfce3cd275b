/*
 * Builds Main through create, start and resume only, with no stub servers or device id set, and
 * checks that each controller field listed is non-null and that the welcome layout alone is
 * visible.
 */
package com.syritro.driver_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void opensOnTheWelcomeScreenWithEveryControllerBuilt() {
		// The lifecycle is driven step by step rather than by setup, which would also run
		// postCreate and make the activity visible.
		Main main = Robolectric.buildActivity(Main.class).create().start().resume().get();
		Object[] controllers = {main.mHandler, main.messageController, main.server, main.navTabController,
				main.layoutController, main.navigatorSession, main.dispatchQueue, main.gps, main.newService,
				main.service, main.zones, main.payment, main.joinForm, main.sounds, main.shiftStats,
				main.confirmDialog, main.driverBoard, main.gpsGuidance, main.streetController, main.pm,
				main.databaseController, main.wakeLock};
		for (Object controller : controllers)
			assertNotNull(controller);
		// Join form and navigator start hidden; the other tests wait for the join form to appear
		// after the licence check.
		assertEquals(View.VISIBLE, main.layoutController.layout_welcome.getVisibility());
		assertEquals(View.GONE, main.layoutController.layout_join_form.getVisibility());
		assertEquals(View.GONE, main.layoutController.layout_navigator.getVisibility());
	}
}
