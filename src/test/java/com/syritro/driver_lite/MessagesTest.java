/*
 * Logs driver 1001 in against the stub servers and sends text in two ways: a long press on a
 * predefined message in the messages tab, and a post from the driver board dialog. Each test
 * checks both the toast and what the stub dispatch server recorded.
 */
package com.syritro.driver_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The messages tab and the driver board, logged in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends DriverApp {

	@Test
	public void aLongPressSendsAPredefinedMessage() {
		behindLicence();
		logIn("1001", "taxi1");
		click(main.navTabController.buttonMessages);
		assertTrue(shows(main.layoutController.layout_navigator_messages));
		ListView messages = main.findViewById(R.id.nav_lv_ims);
		// The stub supplies three predefined messages.
		assertEquals(3, messages.getCount());
		// The listener is called directly with a null view, so only position 1 matters.
		messages.getOnItemLongClickListener().onItemLongClick(messages, null, 1, 1);
		waitForToast(R.string.hr_ims_sent_ok);
		// The stub records the sent text with the prefix "Car 7: ".
		assertEquals("Car 7: Passenger is not there", servers.dispatch.sentIMS.get(0));
	}

	@Test
	public void theBoardPostsToTheChosenTopic() {
		behindLicence();
		logIn("1001", "taxi1");
		click(main.navTabController.btnBoardMessages);
		Dialog board = waitForDialog(R.id.nav_board_btn_submit);
		Spinner sections = board.findViewById(R.id.nav_board_spinner_section);
		Spinner topics = board.findViewById(R.id.nav_board_spinner_theme);
		assertEquals(2, sections.getCount());
		// The topic list fills asynchronously, so its count is awaited before a section is chosen.
		waitFor(() -> topics.getCount() == 2);
		sections.setSelection(1);
		// Selecting the second section replaces the topics with that section's single one,
		// Repairs.
		waitFor(() -> topics.getCount() == 1 && topics.getItemAtPosition(0).equals("Repairs"));

		click(board.findViewById(R.id.nav_board_btn_submit));
		// An empty message is refused during the click, so the toast is read without waiting.
		assertEquals(main.getString(R.string.hr_board_no_message_entered), toast());
		((EditText) board.findViewById(R.id.nav_board_et_message)).setText("Brakes fixed at the depot");
		click(board.findViewById(R.id.nav_board_btn_submit));
		waitForToast(R.string.hr_board_message_sent);
		assertFalse(board.isShowing());
		// The stub records the post as topic, colon, message.
		assertEquals("Repairs: Brakes fixed at the depot", servers.dispatch.boardPosts.get(0));
	}
}
