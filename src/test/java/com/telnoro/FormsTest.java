/*
 * Drives the form-message screens through Launcher commands: the inbox icon's states, opening the
 * sample form that Messages.addFakeMessage adds, field validation, sending an answer and deleting.
 * Each test starts the app against AppTest's server; sending checks the JSON of the FM frame and
 * waits for the queue row to go once the server answers OK.
 */
package com.telnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telnoro.model.Messages;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FormsTest extends AppTest {

	private View shown(String text) {
		// The visible TextView anywhere in the window whose text equals the argument, or null.
		return Launcher.find(phone.activity.getWindow().getDecorView(), text, TextView.class);
	}

	/** Puts the sample form in the inbox and opens it from the messages popup. */
	private void openSample() throws Exception {
		Messages.getInstance().addFakeMessage();
		// Refreshes the list, so the icon and popup see the new message.
		phone.activity.updateMessagesList();
		phone.command("tap messages_icon");
		phone.command("press Big form");
	}

	@Test
	public void inboxListsOpensAndReopensTheLastForm() throws Exception {
		start();
		// The icon's drawable tracks the inbox: button_msg when empty, button_msg_on with an
		// unread form, button_msg_opened once the popup shows.
		assertEquals(R.drawable.button_msg, drawable(R.id.messages_icon));
		phone.command("tap messages_icon");
		assertEquals("no popup without messages", View.GONE, visibility(R.id.messages_scroll));
		Messages.getInstance().addFakeMessage();
		phone.activity.updateMessagesList();
		phone.idle();
		assertEquals(R.drawable.button_msg_on, drawable(R.id.messages_icon));
		phone.command("tap messages_icon");
		assertEquals(View.VISIBLE, visibility(R.id.messages_scroll));
		assertEquals(R.drawable.button_msg_opened, drawable(R.id.messages_icon));
		phone.command("press Big form");
		assertEquals(View.VISIBLE, visibility(R.id.message_scroll));
		assertTrue("marked visited", Messages.getInstance().getMessages().iterator().next().visited);
		phone.command("press Later");
		assertEquals(View.GONE, visibility(R.id.message_scroll));

		// Stores the form's dbid as the last form, then runs the activity through pause, stop,
		// restart and start, so the form must reopen from that file.
		FileUtils.write(Settings.LAST_FORM_FILE, Messages.getInstance().getMessages().iterator().next().dbid + "");
		phone.screen.pause().stop();
		phone.screen.restart().start();
		phone.idle();
		assertEquals("the last form reopens when the screen starts", View.VISIBLE, visibility(R.id.message_scroll));
	}

	@Test
	public void sampleFormShowsEveryField() throws Exception {
		start();
		openSample();
		for (String text : new String[] {"Big form", "Text field", "Select input", "Multiselect input", Text.getText(Text.MULTISELECT_INPUT),
				"Here an image should be displayed", "Radio input", "Checkbox input", "Yes", "No", "Later", "Delete"}) {
			assertNotNull(text, shown(text));
		}
		int fields = 0;
		// Counts the EditText views among the form's touchable views; only the text and password
		// fields qualify.
		for (View view : phone.activity.findViewById(R.id.message_container).getTouchables()) {
			if (view instanceof EditText) fields++;
		}
		assertEquals("Text input and Passwd input", 2, fields);
	}

	@Test
	public void sendWithBadFieldToastsAndKeepsTheForm() throws Exception {
		start();
		openSample();
		// The field is found by its hint "Text input" followed by a space; "bad!" must fail
		// validation, so the form stays open and nothing is queued.
		phone.command("type Text input bad!");
		phone.command("type Passwd input abc");
		phone.command("press Yes");
		assertEquals(Text.getText(Text.INCORRECT_FIELDS), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Messages.getInstance().getMessagesCount());
		assertEquals(View.VISIBLE, visibility(R.id.message_scroll));
		assertTrue(rows().isEmpty());
	}

	@Test
	public void validSendIsSentAsAnswerAndRemovesTheForm() throws Exception {
		start();
		// Waits for the ID frame first, so the connection is up before the answer is sent.
		expect("\\d+;ID=.*");
		openSample();
		phone.command("type Text input hello there");
		phone.command("type Passwd input abc123");
		phone.command("press Y");
		Launcher.find(phone.activity.getWindow().getDecorView(), "X", CheckBox.class).performClick();
		Launcher.find(phone.activity.getWindow().getDecorView(), "Z", CheckBox.class).performClick();
		phone.command("press " + Text.getText(Text.MULTISELECT_INPUT));
		phone.command("press bart");
		phone.command("press homer");
		phone.command("press OK");
		phone.command("press Yes");
		// Drops the "<id>;FM+FORM_BIG=" prefix to leave the answer's JSON.
		JSONObject answer = new JSONObject(expect("\\d+;FM\\+FORM_BIG=.*").replaceFirst("^\\d+;FM\\+FORM_BIG=", ""));
		assertEquals("big-form", answer.getString("id"));
		assertEquals("test-yes", answer.getString("action"));
		assertEquals("hello there", answer.getString("text_input"));
		assertEquals("abc123", answer.getString("passwd_input"));
		assertEquals("0", answer.getString("select_input"));
		assertEquals("1", answer.getString("radio_input"));
		// Chosen options are sent as their indexes in string form: clicking X and Z gives "0" and
		// "2".
		assertEquals("[\"0\",\"2\"]", answer.getJSONArray("checkbox_input").toString());
		assertEquals("[\"0\",\"3\"]", answer.getJSONArray("multiselect_input").toString());
		assertEquals(0, Messages.getInstance().getMessagesCount());
		assertEquals(View.GONE, visibility(R.id.message_scroll));
		// Up to 5 seconds, since the server's OK arrives on the connection thread.
		assertTrue("removed on the server's OK", phone.waitFor(5, () -> rows().isEmpty()));
	}

	@Test
	public void deleteRemovesTheForm() throws Exception {
		start();
		openSample();
		// Writes a last-form entry, so that deleting must remove the file and read returns null.
		FileUtils.write(Settings.LAST_FORM_FILE, "1");
		phone.command("press Delete");
		assertEquals(0, Messages.getInstance().getMessagesCount());
		assertEquals(View.GONE, visibility(R.id.message_scroll));
		assertNull(FileUtils.read(Settings.LAST_FORM_FILE));
		assertTrue(rows().isEmpty());
	}
}
