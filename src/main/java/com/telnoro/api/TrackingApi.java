/*
 * Turns the current location fix into tracking-point messages in the outgoing message database,
 * then tells the protocol layer that a packet is waiting. A one-second timer started by schedule
 * drives tick, which calls track for interval and distance points and, once the send interval has
 * passed, flushes the queue or opens a connection. Fixes also arrive through
 * locationApiDidUpdateLocation, which checks geofences and speed alarms and then calls track. The
 * set of raised alarms and occupied geofences is shared by both paths and rewritten to the states
 * file on each change, so the constructor can restore it after a restart.
 */
package com.telnoro.api;

import android.location.Location;

import com.telnoro.Debug;
import com.telnoro.FileUtils;
import com.telnoro.Settings;
import com.telnoro.Utils;
import com.telnoro.api.delegate.LocationApiDelegate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking points ("TP" messages) of the current location: on request, by the tracker of mode
 * C_TP_MODE, and for the battery, geofence and speed alarms. Which alarms are raised, and which
 * geofences the phone is inside, is kept in tracking.txt.
 */
public class TrackingApi implements LocationApiDelegate {

	// Point types
	private static final int TP_TRACKING = 1;
	private static final int TP_BATTERY = 3;
	private static final int TP_GEOFENCE_IN = 4;
	private static final int TP_GEOFENCE_OUT = 5;
	private static final int TP_OVERSPEED = 6;
	private static final int TP_UNDERSPEED = 7;

	/**
	 * Priority for alarm and geofence points; track stores tracking points with 0 or 1.
	 */
	private static final int ALARM_PRIORITY = 2;

	private static TrackingApi instance = null;

	private Timer timer = null;
	/**
	 * Time and place of the last stored tracking point; schedule resets both, and a null location
	 * makes the next fix count as moved.
	 */
	private long lastPointTime = 0;
	private Location lastPointLocation = null;
	private long lastSendTime = 0;
	/**
	 * Set once the send interval passes, and kept set until a tick finds the connection
	 * authorized.
	 */
	private boolean sendDue = false;

	/** Raised alarms ("battery", "overspeed", "underspeed") and geofences inside ("gf0".."gf9"). */
	private HashSet<String> states = new HashSet<String>();

	private TrackingApi() {
		// One state per line; "battery\ngf2\n".split("\n") gives the two names because split drops
		// trailing empty strings, and a missing or empty file leaves the set empty.
		String saved = FileUtils.read(Settings.TRACKING_STATES_FILE);
		if (saved != null && saved.length() > 0) {
			states.addAll(Arrays.asList(saved.split("\n")));
		}
		// Registering here means the first getInstance call already starts receiving fixes.
		LocationApi.getInstance().registerDelegate(this);
	}

	public static synchronized TrackingApi getInstance() {
		if (instance == null) {
			instance = new TrackingApi();
		}
		return instance;
	}

	public boolean scheduleTP(int type, int priority) {
		return scheduleTP(type, priority, null);
	}

	/**
	 * Stores a point of the given type from the current fix; false, and nothing stored, without
	 * a fix.
	 */
	public boolean scheduleTP(int type, int priority, String tag) {
		Location location = LocationApi.getInstance().location();
		if (location == null) {
			return false;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			// Seconds rather than the fix's milliseconds, and speed in km/h: 10 m/s is stored as
			// 36.0.
			json.put("time", location.getTime() / 1000);
			json.put("lat", location.getLatitude());
			json.put("lon", location.getLongitude());
			json.put("speed", location.getSpeed() * 3.6);
			json.put("bearing", location.getBearing());
			json.put("accuracy", location.getAccuracy());
		} catch (JSONException e) {
			// Android's JSONObject.put rejects NaN and infinite doubles with this exception, so
			// such a fix stores nothing.
			return false;
		}
		DatabaseApi db = new DatabaseApi();
		db.insertMessageToSend("TP", tag, json.toString(), priority);
		db.close();
		// Called only after the row is inserted and the database closed, so the protocol layer
		// finds the new row.
		ProtocolApi.getInstance().notifyAboutNewPacketToSend();
		return true;
	}

	/**
	 * Replaces the running tracker with one for the current configuration.
	 */
	public synchronized void schedule() {
		if (timer != null) {
			// Cancelled first so that only one timer ever ticks.
			timer.cancel();
			timer = null;
		}
		// Intervals are measured from this call, not from the old tracker's last point.
		lastPointTime = System.currentTimeMillis();
		lastPointLocation = null;
		lastSendTime = lastPointTime;
		sendDue = false;
		Debug.out("TrackingApi", "tracking mode: " + ConfigurationApi.getInstance().getInt(ConfigurationApi.C_TP_MODE));
		// With neither a tracking mode nor a send interval no timer runs, though track still runs
		// on each fix.
		if (ConfigurationApi.getInstance().getInt(ConfigurationApi.C_TP_MODE) > 0 || ConfigurationApi.getInstance().getInt(ConfigurationApi.C_TP_SEND_INTERVAL) > 0) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					tick();
				}
			}, 1000, 1000);
		}
	}

	private synchronized void tick() {
		track();
		int sendInterval = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_TP_SEND_INTERVAL);
		// With an interval of 60, the 60000 ms is measured from the last time sendDue was set,
		// whether or not anything was sent then.
		if (sendInterval > 0 && System.currentTimeMillis() - lastSendTime >= sendInterval * 1000L) {
			lastSendTime = System.currentTimeMillis();
			sendDue = true;
		}
		if (sendDue) {
			if (ProtocolApi.getInstance().isConnectionAuthorized()) {
				sendDue = false;
				ProtocolApi.getInstance().scheduleQueuedMessages();
			} else if (ConnectionApi.getInstance().status() == 0) {
				ConnectionApi.getInstance().connect();
			}
		}
	}

	/**
	 * Stores a tracking point when C_TP_MODE says one is due: 1 every C_TP_INTERVAL seconds, 2
	 * every C_TP_DISTANCE meters, 3 whichever comes first, 4 when both have passed.
	 */
	private synchronized void track() {
		int mode = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_TP_MODE);
		int interval = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_TP_INTERVAL);
		int distance = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_TP_DISTANCE);
		Location location = LocationApi.getInstance().location();
		boolean time = interval > 0 && System.currentTimeMillis() - lastPointTime >= interval * 1000L;
		boolean moved = distance > 0 && location != null
				&& (lastPointLocation == null || location.distanceTo(lastPointLocation) >= distance);
		// Mode 4 with interval 60 and distance 500: after 60 s and 200 m nothing is due, and the
		// point is stored once the 500 m is reached.
		boolean due = (mode == 1 && time) || (mode == 2 && moved) || (mode == 3 && (time || moved))
				|| (mode == 4 && time && moved);
		// Priority 1 when there is no send interval, 0 when points are sent in batches.
		int priority = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_TP_SEND_INTERVAL) == 0 ? 1 : 0;
		// The timestamps move only when a point was stored, so a point missed for lack of a fix is
		// retried on the next tick.
		if (due && scheduleTP(TP_TRACKING, priority)) {
			lastPointTime = System.currentTimeMillis();
			lastPointLocation = location;
		}
	}

	public synchronized void checkBatteryLevel(int level) {
		int limit = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_BATTERY_ALARM);
		// A limit of 0 turns the alarm off; with limit 20, level 19 raises it and level 20 clears
		// it.
		alarm("battery", limit > 0 && level < limit, TP_BATTERY);
	}

	/**
	 * Raises the alarm once when its condition starts to hold, and clears it when it stops.
	 */
	private void alarm(String state, boolean on, int type) {
		// Raising needs a stored point, so without a fix the state stays unset and the alarm is
		// retried on the next call; clearing sends nothing.
		if (on != states.contains(state) && (!on || scheduleTP(type, ALARM_PRIORITY))) {
			setState(state, on);
		}
	}

	private void setState(String state, boolean on) {
		if (on) states.add(state);
		else states.remove(state);
		StringBuilder text = new StringBuilder();
		// The whole set is written each time, in HashSet order, one name per line.
		for (String s : states) {
			text.append(s).append("\n");
		}
		FileUtils.write(Settings.TRACKING_STATES_FILE, text.toString());
	}

	/**
	 * Geofences, speed alarms and the tracker of distance on each accepted fix.
	 */
	public synchronized void locationApiDidUpdateLocation(Location location) {
		ConfigurationApi config = ConfigurationApi.getInstance();
		for (int i = 0; i < ConfigurationApi.C_GF_COUNT; i++) {
			// Each geofence's settings sit C_GF_STEP keys apart, starting at C_GF_BASE, as numeric
			// keys turned into strings.
			int base = ConfigurationApi.C_GF_BASE + i * ConfigurationApi.C_GF_STEP;
			int mode = config.getInt(Utils.int2str(base + ConfigurationApi.C_GF_MODE));
			int maxAccuracy = config.getInt(Utils.int2str(base + ConfigurationApi.C_GF_MAX_ACCURACY));
			// A mode of 0 turns the fence off, and a fix less accurate than its limit (0 means no
			// limit) is skipped, leaving the stored state as it was.
			if (mode == 0 || (maxAccuracy != 0 && location.getAccuracy() > maxAccuracy)) {
				continue;
			}
			float[] meters = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					Utils.str2double(config.getString(Utils.int2str(base + ConfigurationApi.C_GF_LAT))),
					Utils.str2double(config.getString(Utils.int2str(base + ConfigurationApi.C_GF_LON))), meters);
			boolean inside = meters[0] <= config.getInt(Utils.int2str(base + ConfigurationApi.C_GF_RADIOUS));
			String state = "gf" + i;
			if (inside != states.contains(state)) {
				// Bit 1 of the mode reports entering and bit 2 leaving, so mode 3 reports both;
				// the state is updated even when no point is sent.
				if (inside ? (mode & 1) != 0 : (mode & 2) != 0) {
					scheduleTP(inside ? TP_GEOFENCE_IN : TP_GEOFENCE_OUT, ALARM_PRIORITY);
				}
				setState(state, inside);
			}
		}
		double speed = location.getSpeed() * 3.6;
		int overspeed = config.getInt(ConfigurationApi.C_OVERSPEED_ALARM);
		int underspeed = config.getInt(ConfigurationApi.C_UNDERSPEED_ALARM);
		alarm("overspeed", overspeed > 0 && speed > overspeed, TP_OVERSPEED);
		alarm("underspeed", underspeed > 0 && speed < underspeed, TP_UNDERSPEED);
		// Runs last, so distance tracking reacts to this fix at once and not only on the next
		// tick.
		track();
	}

	public void locationApiDidStart() {
	}

	public void locationApiDidStop() {
	}
}
