package com.telnoro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.telnoro.api.ConfigurationApi;
import com.telnoro.api.ConnectionApi;
import com.telnoro.api.DatabaseApi;
import com.telnoro.api.LocationApi;
import com.telnoro.api.ProtocolApi;
import com.telnoro.api.TimeApi;
import com.telnoro.api.TrackingApi;
import com.telnoro.model.Dispatcher;
import com.telnoro.model.Messages;
import com.telnoro.model.Packet;
import com.telnoro.ui.Forms;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the Launcher does, each test with fresh singletons, and plays a fleet server
 * on 127.0.0.1 that records the bodies of the frames it receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Launcher phone = new Launcher();
	protected ServerSocket server;
	protected volatile boolean answerOk = true;
	/**
	 * The latest accepted connection's stream, written by the server thread and used by send on
	 * the test thread.
	 */
	private volatile OutputStream toPhone;
	/**
	 * Guarded by its own monitor, because the server thread adds bodies while expect removes them.
	 */
	protected final List<String> received = new ArrayList<String>();

	/** Starts the app with these configuration lines and the server's address. */
	protected void start(String... config) throws Exception {
		reset();
		// Port 0 picks a free port; backlog of 5.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		serve(server);
		phone.start("2=127.0.0.1\n3=" + server.getLocalPort() + "\n" + String.join("\n", config) + "\n");
	}

	@After
	public void stop() throws Exception {
		reset();
		// Closing the server makes accept throw, which ends the server thread.
		server.close();
	}

	/** Serves the phone on that socket in a thread of its own. */
	protected void serve(ServerSocket listening) {
		new Thread(() -> serveOn(listening)).start();
	}

	private void serveOn(ServerSocket listening) {
		try {
			// Accepts again after each connection ends, so reconnects are served too, and each end
			// is recorded as "closed".
			while (true) {
				Socket socket = listening.accept();
				toPhone = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				Packet packet = new Packet();
				for (int c; (c = in.read()) >= 0; ) {
					if (!packet.append(c)) {
						String body = new String(packet.data());
						synchronized (received) {
							received.add(body);
						}
						// Body "12;TP={...}" is answered with "OK=[12]".
						if (answerOk) send("OK=[" + body.replaceFirst(";.*", "") + "]");
						packet.clear();
					}
				}
				synchronized (received) {
					received.add("closed");
				}
			}
		} catch (Exception e) {
		}
	}

	protected void send(String body) throws Exception {
		toPhone.write(new Packet(body.getBytes()).rawPacket());
	}

	protected void sendRaw(String frame) throws Exception {
		// No framing, so tests can send bytes that are not a valid frame.
		toPhone.write(frame.getBytes());
	}

	/** Waits for, and takes, the first received body that matches the regex. */
	protected String expect(String regex) throws Exception {
		String[] found = new String[1];
		// Polls for up to 20 seconds while running the main looper; the matched body is removed so
		// that a later expect of the same pattern finds the next one, and the return right after
		// removal ends the loop before it iterates further.
		assertTrue("server got no " + regex + " in " + received, phone.waitFor(20, () -> {
			synchronized (received) {
				for (String body : received) {
					if (body.matches(regex)) {
						received.remove(body);
						found[0] = body;
						return true;
					}
				}
				return false;
			}
		}));
		return found[0];
	}

	/** The resource id that the view's image (or, lacking one, its background) was made from. */
	protected int drawable(int id) {
		View view = phone.activity.findViewById(id);
		return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
	}

	protected int visibility(int id) {
		return phone.activity.findViewById(id).getVisibility();
	}

	/** The queue's rows: TYPE|TAG|PARAMS|PRIORITY|COUNTER. */
	protected static List<String> rows() {
		DatabaseApi db = new DatabaseApi();
		// Ordered by _id, so rows come back in insertion order.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT TYPE,TAG,PARAMS,PRIORITY,COUNTER FROM msg_to_send ORDER BY _id", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getInt(4));
		}
		c.close();
		db.close();
		return rows;
	}

	protected static Object field(Object owner, String name) throws Exception {
		// A Class owner reads a static field, any other owner an instance field; getDeclaredField
		// finds only fields declared on that exact class.
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	protected static void setField(Object owner, String name, Object value) throws Exception {
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	/** Stops the threads and timers of an earlier start and drops the singletons. */
	protected static void reset() throws Exception {
		Object connection = field(ConnectionApi.class, "instance");
		// The connection is closed first, so no thread delivers packets while the rest is torn
		// down.
		if (connection != null) ((ConnectionApi) connection).disconnect();
		Object location = field(LocationApi.class, "instance");
		if (location != null) ((LocationApi) location).stop();
		Object protocol = field(ProtocolApi.class, "instance");
		if (protocol != null) setField(protocol, "thread", null);
		for (Class<?> c : new Class<?>[] {TrackingApi.class, TimeApi.class}) {
			Object instance = field(c, "instance");
			// Timers are cancelled before the instances are dropped, since dropping the reference
			// would leave the timer thread running.
			if (instance != null && field(instance, "timer") != null) ((Timer) field(instance, "timer")).cancel();
		}
		for (Class<?> c : new Class<?>[] {ConnectionApi.class, ProtocolApi.class, ConfigurationApi.class,
				TrackingApi.class, TimeApi.class, LocationApi.class, Dispatcher.class, Messages.class, Forms.class}) {
			// A null instance makes the next getInstance build a fresh object.
			setField(c, "instance", null);
		}
	}
}
