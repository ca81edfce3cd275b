/*
 * Shows a dialog where the user picks a section and a topic from server JSON, types a message and
 * sends it through main.server. displayDriverBoard stores the JSON, builds the dialog and fills
 * the section spinner through loadSections. Choosing a section refills the topic spinner through
 * loadTopics, which keeps only topics whose section_id matches that section. The two selected
 * positions are shared between the spinner listeners and the submit handler. The submit handler
 * sends the message and acts on the server's response string inside a Runnable posted to
 * main.mHandler.
 */
package com.syritro.driver_board;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.syritro.driver_lite.Main;
import com.syritro.driver_lite.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Modulas, galintis irasyti zinute/ skelbima frim
 * 
 */

public class DriverBoardController {
    Main main = null;
    Dialog dialogDriverBoard = null;
    /**
     * sections and sectionsString are parallel lists: the name at each index belongs to the
     * Section at the same index, so one spinner position indexes both.
     */
    List<Section> sections = new ArrayList<Section>();
    List<String> sectionsString = new ArrayList<String>();
    /**
     * topics and topicsString are kept parallel the same way, holding only the topics of the
     * currently selected section.
     */
    List<Topic> topics = new ArrayList<Topic>();
    List<String> topicsString = new ArrayList<String>();

    Spinner spinnerSections = null;
    Spinner spinnerTopic = null;

    Button btnSubmit = null;

    EditText etMessage = null;

    /**
     * Expected to hold a "sections" array (id, section_name) and a "topics" array (id, section_id,
     * topic_name); it is set when the dialog is opened.
     */
    JSONObject json_data = null;

    /**
     * Spinner positions, used as indexes into topics and sections when the message is submitted.
     */
    int selected_topic_position = 0;
    int selected_section_position = 0;

    public DriverBoardController(Main main) {
	this.main = main;
    }

    public void Dispose() {
	// Only a showing dialog is cancelled; every field, the lists included, is then set to null.
	if (dialogDriverBoard != null && dialogDriverBoard.isShowing()) {
	    dialogDriverBoard.cancel();
	    dialogDriverBoard = null;
	}
	sections = null;
	sectionsString = null;
	topics = null;
	topicsString = null;
	spinnerSections = null;
	spinnerTopic = null;
	btnSubmit = null;
	etMessage = null;
	json_data = null;
	main = null;
    }

    /**
     * Rebuilds the topic list by reading the section id at selected_section_position, not the
     * position argument, and keeping matching topics. For example, with sections [s1, s2] and
     * position 1, only topics whose section_id equals s2's id are listed.
     */
    private void loadTopics(int position) {
	try {
	    topics.clear();
	    topicsString.clear();
	    Topic t = null;
	    for (int i = 0; i <= json_data.getJSONArray("topics").length() - 1; i++) {
		t = new Topic();
		t.id = json_data.getJSONArray("topics").getJSONObject(i).getString("id");
		// company_section_id and section_id are both filled from the same "section_id" key.
		t.company_section_id = json_data.getJSONArray("topics").getJSONObject(i).getString("section_id");
		t.section_id = json_data.getJSONArray("topics").getJSONObject(i).getString("section_id");
		t.topic_name = json_data.getJSONArray("topics").getJSONObject(i).getString("topic_name");
		if (t.section_id.equals(sections.get(selected_section_position).id)) {
		    topics.add(t);
		    topicsString.add(t.topic_name);
		}

	    }
	    // A new adapter replaces the spinner's contents on every section change.
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(main, android.R.layout.simple_spinner_item,
		    topicsString);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerTopic.setAdapter(adapter);

	} catch (Exception ex) {
	    // A JSON error is logged with tag dbb1 and the method stops there, before the adapter is
	    // set.
	    main.DebugLog("dbb1", ex.toString(), true);
	}

    }

    /**
     * Fills sections in JSON order and sets the spinner adapter. With boot true and at least one
     * section, position 0 is selected. Errors are logged with tag dbb2.
     */
    private void loadSections(boolean boot) {
	try {
	    sections.clear();
	    sectionsString.clear();
	    Section t = null;
	    for (int i = 0; i <= json_data.getJSONArray("sections").length() - 1; i++) {
		t = new Section();
		t.id = json_data.getJSONArray("sections").getJSONObject(i).getString("id");
		t.section_name = json_data.getJSONArray("sections").getJSONObject(i).getString("section_name");

		sections.add(t);
		sectionsString.add(t.section_name);
	    }
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(main, android.R.layout.simple_spinner_item,
		    sectionsString);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerSections.setAdapter(adapter);

	    if (boot) {
		if (sections.size() > 0) {
		    spinnerSections.setSelection(0);
		}
	    }

	} catch (Exception ex) {
	    main.DebugLog("dbb2", ex.toString(), true);
	}
    }

    public void displayDriverBoard(JSONObject json_data) {
	// While a dialog is showing, the call is ignored, including the json_data passed in.
	if (dialogDriverBoard == null || !dialogDriverBoard.isShowing()) {
	    this.json_data = json_data;
	    dialogDriverBoard = new Dialog(main);
	    dialogDriverBoard.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialogDriverBoard.setContentView(R.layout.layout_driver_board);
	    main.setDisplayMetrics(dialogDriverBoard);
	    dialogDriverBoard.setCancelable(true);
	    dialogDriverBoard.show();

	    // find all components
	    spinnerSections = (Spinner) dialogDriverBoard.findViewById(R.id.nav_board_spinner_section);
	    spinnerTopic = (Spinner) dialogDriverBoard.findViewById(R.id.nav_board_spinner_theme);
	    btnSubmit = (Button) dialogDriverBoard.findViewById(R.id.nav_board_btn_submit);
	    etMessage = (EditText) dialogDriverBoard.findViewById(R.id.nav_board_et_message);

	    // Sections are filled before the listeners are attached; in this class, topics are loaded
	    // only through the section listener.
	    loadSections(true);

	    spinnerSections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    // The field must be set before loadTopics, which reads it rather than its argument.
		    selected_section_position = position;
		    loadTopics(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	    });

	    spinnerTopic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    selected_topic_position = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	    });

	    // click on button
	    btnSubmit.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    // Only an exactly empty message is rejected with a toast; whitespace-only text is
		    // still sent.
		    if (etMessage.getText().toString().equals("")) {
			main.showToast(main.getString(R.string.hr_board_no_message_entered), Color.RED);
		    } else {
			main.ProgressBar(new Runnable() {

			    @Override
			    public void run() {
				try {
				    // Ids come from the parallel lists at the stored positions. If the section has
				    // no topics, topics.get throws, and the empty catch below drops the send
				    // without a message.
				    JSONObject jsonBoard = new JSONObject(main.server.insertDriverBoard(
					    sections.get(selected_section_position).id, topics
						    .get(selected_topic_position).id, etMessage.getText().toString()));
				    main.mHandler.post(new Runnable() {

					@Override
					public void run() {
					    try {
						// unidentified opens the join form, connectionError and notLoggedIn show
						// red toasts, and ok closes the dialog with a success toast. Any other
						// value does nothing, and parsing errors are swallowed.
						if (jsonBoard.getString("response").equals("unidentified")) {
						    main.layoutController.viewJoinForm();
						} else if (jsonBoard.getString("response").equals("connectionError")) {
						    main.showToast(main.getString(R.string.hr_connectionError), Color.RED);
						} else if (jsonBoard.getString("response").equals("notLoggedIn")) {
						    main.showToast(main.getString(R.string.hr_not_logedin), Color.RED);
						} else if (jsonBoard.getString("response").equals("ok")) {
						    // The dialog closes only on ok; on every other response it stays open
						    // with the text kept.
						    dialogDriverBoard.cancel();
						    dialogDriverBoard = null;
						    main.showToast(main.getString(R.string.hr_board_message_sent),
								    main.getResources().getColor(
										    R.color.toast_ok_color));
						}

					    } catch (Exception ex) {
					    }
					}
				    });
				} catch (Exception ex) {

				}
			    }
			});
		    }

		}
	    });

	}
    }

}
