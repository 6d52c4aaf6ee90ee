/*
 * Tests of the wire protocol, with the test playing the server: send and sendRaw deliver frames to
 * the phone, expect waits for the frame the app sends, and rows lists the outgoing queue. Frame
 * bodies take the form id;CMD+tag=json, and the app answers SC with CF or ER, GC with CF and SF
 * with FD. Each row ends with a priority and then the packet id it was sent under, which is 0
 * while it waits to be sent.
 */
package com.telnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.telnoro.api.DatabaseApi;
import com.telnoro.api.ProtocolApi;
import com.telnoro.model.Messages;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class ServerTest extends AppTest {

	@Test
	public void loginCarriesWaitingLoginAnswerAndAuthorizes() throws Exception {
		// With 0=0, the scheduled login answer goes out in the same frame as ID and CF; after that
		// the connection must be authorized and the queue empty.
		start("0=0");
		assertTrue(rows().isEmpty());
		ProtocolApi.getInstance().scheduleFM("f1", "login", "t1", null);
		expect("\\d+;ID=\\[\\];CF=\\{\"1\":\"en\"\\};FM\\+t1=\\{\"id\":\"f1\",\"action\":\"login\"\\}");
		assertTrue(phone.waitFor(5, () -> ProtocolApi.getInstance().isConnectionAuthorized() && rows().isEmpty()));
		// The online icon must reach online_on and still show it 1.5 seconds later, so it is
		// steady rather than flashing.
		assertTrue("online icon steady on", phone.waitFor(3, () -> drawable(R.id.online_icon) == R.drawable.online_on));
		phone.waitFor(1.5, null);
		assertEquals(R.drawable.online_on, drawable(R.id.online_icon));
	}

	@Test
	public void setConfigurationSavesValidAndRefusesInvalid() throws Exception {
		start();
		expect("\\d+;ID=.*");
		// A valid SC is echoed as CF with the same tag, and it is written to the configuration
		// file and applied at once, as the SOS button shows.
		send("1;SC+t1={\"16\":\"1\"}");
		expect("\\d+;CF\\+t1=\\{\"16\":\"1\"\\}");
		assertTrue(FileUtils.read(Settings.CONFIGURATION_FILE).contains("16=1\n"));
		assertEquals(View.VISIBLE, visibility(R.id.sos));
		// One bad value refuses the whole request: the reply is ER code 3, key 16 stays 1 and key
		// 6 keeps 60 instead of taking 45.
		send("2;SC+t2={\"16\":\"9\",\"6\":\"45\"}");
		expect("\\d+;ER\\+t2=\\[3\\]");
		String saved = FileUtils.read(Settings.CONFIGURATION_FILE);
		assertTrue(saved.contains("16=1\n") && saved.contains("6=60\n"));
	}

	@Test
	public void newPortReconnectsToIt() throws Exception {
		start("0=1");
		expect("\\d+;ID=.*");
		// A second loopback server on a free port, since port 0 lets the system choose. Setting
		// key 3 to its port must close the link and log in again there, which the peer port of the
		// ConnectionApi socket confirms.
		ServerSocket other = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		serve(other);
		send("1;SC+t1={\"3\":\"" + other.getLocalPort() + "\"}");
		expect("\\d+;CF\\+t1=.*");
		expect("closed");
		expect("\\d+;ID=.*");
		assertEquals(other.getLocalPort(), ((java.net.Socket) field(com.telnoro.api.ConnectionApi.getInstance(), "socket")).getPort());
		other.close();
	}

	@Test
	public void getConfigurationAnswersAskedOrAllAndBadChecksumIsDropped() throws Exception {
		start();
		expect("\\d+;ID=.*");
		// This raw frame carries the checksum 0000; it must be dropped unanswered, and the check
		// at the end looks for any CF+c1.
		sendRaw("$1;GC+c1=[\"16\"]*0000\r\n");
		send("2;GC+c2=[\"16\"]");
		expect("\\d+;CF\\+c2=\\{\"16\":\"0\"\\}");
		send("3;GC+c3=[]");
		String all = expect("\\d+;CF\\+c3=.*");
		assertTrue(all.contains("\"2\":\"127.0.0.1\"") && all.contains("\"54\":\"0\""));
		assertFalse("the frame with a bad checksum is not answered", received.toString().contains("CF+c1"));
	}

	@Test
	public void sentFormIsAnsweredStoredShownAndNotifiedWhenHidden() throws Exception {
		start();
		expect("\\d+;ID=.*");
		// A sent form is acknowledged with FD [0], stored as one message whose dbid goes to
		// LAST_FORM_FILE, and its text field label is drawn on screen.
		send("1;SF+f1={\"id\":\"f1\",\"label\":\"Hello\",\"fields\":[{\"type\":\"text\",\"label\":\"Hi there\"}]}");
		expect("\\d+;FD\\+f1=\\[0\\]");
		assertTrue(phone.waitFor(5, () -> visibility(R.id.message_scroll) == View.VISIBLE));
		assertEquals(1, Messages.getInstance().getMessagesCount());
		assertEquals(Messages.getInstance().getMessages().iterator().next().dbid + "", FileUtils.read(Settings.LAST_FORM_FILE));
		assertTrue(Launcher.find(phone.activity.getWindow().getDecorView(), "Hi there", android.widget.TextView.class) != null);

		// With the screen stopped, the next form is announced by notification id 1 instead.
		phone.screen.pause().stop();
		send("2;SF+f2={\"id\":\"f2\",\"label\":\"Second\",\"fields\":[]}");
		expect("\\d+;FD\\+f2=\\[0\\]");
		NotificationManager nm = (NotificationManager) phone.service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(phone.waitFor(5, () -> shadowOf(nm).getNotification(1) != null));
		assertEquals("You got a new message!", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
	}

	@Test
	public void errorPutsTheRowBackAndOkRemovesIt() throws Exception {
		start();
		expect("\\d+;ID=.*");
		answerOk = false;
		ProtocolApi.getInstance().scheduleFM("f1", "go", "t1", null);
		// The packet id is the frame's leading digits, and the in-flight row ends with it. ER for
		// that id resets it to 0 so the row is sent again under a new id, and OK removes the row.
		String id = expect("\\d+;FM\\+t1=.*").replaceFirst(";.*", "");
		assertTrue(rows().get(0).endsWith("|" + id));
		send("ER=[" + id + ",3]");
		assertTrue(phone.waitFor(5, () -> rows().get(0).endsWith("|0")));
		id = expect("\\d+;FM\\+t1=.*").replaceFirst(";.*", "");
		send("OK=[" + id + "]");
		assertTrue(phone.waitFor(5, () -> rows().isEmpty()));
	}

	@Test
	public void olderUrgentRowGoesBeforeNewerOrdinaryOne() throws Exception {
		answerOk = false;
		start("0=0");
		// Three rows are inserted at priorities 2, 1 and 2, and the first one, id 1, must come out
		// first: higher priority wins, and the older row wins between equals.
		DatabaseApi db = new DatabaseApi();
		db.insertMessageToSend("TP", null, "{\"type\":2}", 2);
		db.insertMessageToSend("TP", null, "{\"type\":1}", 1);
		db.insertMessageToSend("TP", null, "{\"type\":2}", 2);
		assertEquals("2", db.getMessageToSend().get("priority"));
		assertEquals("1", db.getMessageToSend().get("id"));
		db.close();
	}

	@Test
	public void unansweredRowIsSentAgainAfterAckTimeout() throws Exception {
		// With key 14 set to 1 and no acknowledgement, the FM frame is sent twice; the two copies
		// differ only in their leading packet id.
		start("14=1");
		expect("\\d+;ID=.*");
		answerOk = false;
		ProtocolApi.getInstance().scheduleFM("f1", "go", "t1", null);
		String first = expect("\\d+;FM\\+t1=.*");
		String again = expect("\\d+;FM\\+t1=.*");
		assertEquals(first.replaceFirst("^\\d+", ""), again.replaceFirst("^\\d+", ""));
	}

	@Test
	public void pingAnsweredInStateZeroClosesTheConnection() throws Exception {
		// With 6=1, a bare id frame follows login while the status is 2. Setting key 0 to 0 is
		// answered with CF and then closes the link, leaving status 0.
		start("6=1");
		expect("\\d+;ID=.*");
		expect("\\d+");
		assertEquals(2, com.telnoro.api.ConnectionApi.getInstance().status());
		send("1;SC+t1={\"0\":\"0\"}");
		expect("\\d+;CF\\+t1=.*");
		expect("closed");
		assertEquals(0, com.telnoro.api.ConnectionApi.getInstance().status());
	}
}
