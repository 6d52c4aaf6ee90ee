/*
 * Routes each parsed protocol Element to its handler. OK/ER acknowledgements go to the ping check
 * or to ProtocolApi. SC, SF, GL and GC commands update configuration, store and show forms,
 * request a tracking point or report configuration. One instance is shared through getInstance,
 * and the activity registered with setActivity, which may be null, receives UI updates.
 * currentHost and currentPort hold a snapshot of the server address taken before an SC update, so
 * reconfigureApplication reconnects only when the address really changed.
 */
package com.telnoro.model;

import android.app.KeyguardManager;
import android.content.Context;

import com.telnoro.Debug;
import com.telnoro.FileUtils;
import com.telnoro.Settings;
import com.telnoro.TelnoRoActivity;
import com.telnoro.TelnoRoService;
import com.telnoro.Text;
import com.telnoro.Utils;
import com.telnoro.api.ConfigurationApi;
import com.telnoro.api.ConnectionApi;
import com.telnoro.api.ProtocolApi;
import com.telnoro.api.TrackingApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dispatcher {
	private static Dispatcher instance = null;
	private TelnoRoActivity mainActivity = null;

	/**
	 * Snapshot written only by keepCurrentParams and compared with the live configuration after an
	 * SC update.
	 */
	private String currentHost = null;
	private int currentPort = 0;

	private Dispatcher() {
		keepCurrentParams();
	}

	public static synchronized Dispatcher getInstance() {
		if (instance == null) {
			instance = new Dispatcher();
		}
		return instance;
	}
	
	public void setActivity(TelnoRoActivity activity) {
		this.mainActivity = activity;
	}
	
	/**
	 * Runs before an SC update is applied and again after reconfiguration, so each comparison is
	 * against the values in force before that update.
	 */
	public void keepCurrentParams() {
		this.currentHost = ConfigurationApi.getInstance().getString(ConfigurationApi.C_HOST);
		this.currentPort = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_PORT);
	}

	public void dispatchElement(Element element) {
		if (element == null) {
			return;
		}
		// OK and ER data is a JSON array whose first item is the acknowledged packet id; an ER
		// also carries an error code at index 1.
		if (element.isACK()) {
			try {
				JSONArray  json = new JSONArray(element.dataAsString());
				if (json != null) {
					int packetId = json.getInt(0);
					Debug.out("Dispatcher", "Got ACK ("+packetId+"): "+element.type());
					// A ping acknowledgement is not forwarded to ProtocolApi; when STATE is 0 and
					// the connection may sleep, the link is dropped once the ping is answered.
					if (ConnectionApi.getInstance().checkPingACK(packetId)) {
						Debug.out("Dispatcher","got ping ack: "+packetId);
						if (ConfigurationApi.getInstance().getInt(ConfigurationApi.C_STATE) == 0 && ConnectionApi.getInstance().canSleep()) {
							ConnectionApi.getInstance().disconnect();
						}
					}
					else if (element.type().equalsIgnoreCase("ER")) {
						ProtocolApi.getInstance().ACKER(packetId, json.getInt(1));
					}
					else {
						ProtocolApi.getInstance().ACKOK(packetId);
					}
				}
			} catch (JSONException e) {
				Debug.out("Dispatcher", "ACK JSON exception" + e.toString());
			}
		} else {
			Debug.out("Dispatcher", "[" + element.id() + "] " + element.type() + " (tag: " +
					element.tag() + "): " + new String(element.data()));
			if (element.type() != null) {
				// SC data is a JSON object of configuration pairs, collected into one map so the
				// whole update is applied at once.
				if (element.type().equalsIgnoreCase("SC")) {
					try {
						JSONObject json = new JSONObject(element.dataAsString());
						if (json != null) {
							HashMap<String, String> params = new HashMap<String, String>();
							Iterator<String> it = json.keys();
							while (it.hasNext()) {
								String key = it.next();
								String value = json.getString(key);
								Debug.out("Dispatcher", "Config param: " + key + "="
										+ value);
								params.put(key, value);
							}
							keepCurrentParams();
							// An accepted update is echoed back as CF with the request tag and
							// then acted on; a rejected update or unparseable data gets ER code 3
							// instead.
							if (ConfigurationApi.getInstance().update(params)) {
								ProtocolApi.getInstance().scheduleCF(params,element.tag());
								reconfigureApplication(params);
							}
							else {
								ProtocolApi.getInstance().scheduleER(element.tag(), 3);
							}
						}
					} catch (JSONException e) {
						Debug.out("Dispatcher", "SC JSON exception" + e.toString());
						ProtocolApi.getInstance().scheduleER(element.tag(), 3);
					}
				} else if (element.type().equalsIgnoreCase("SF")) {
					// The form is acknowledged with FD before it is stored, whatever the outcome
					// of storing.
					ProtocolApi.getInstance().scheduleFD(element.tag(), 0); 
					String form = element.dataAsString();
					
					//place the tag back into json if exists
					String tag = element.tag();
					if (tag != null && tag.length() > 0) {
						try {
							JSONObject jform = new JSONObject(form);
							jform.put("tag",tag);
							form = jform.toString();
						}
						catch (JSONException j) {
						}
					}
					
					Message message = new Message(form);
					Messages.getInstance().add(message);
					
					// A dbid above zero means the database accepted the form. A locked keyguard
					// then counts as not visible, even with the activity in front.
					if (message.dbid > 0) {
						FileUtils.write(Settings.LAST_FORM_FILE, ""+message.dbid);
						boolean lock = false;
						if (mainActivity != null) {
							mainActivity.updateMessagesList();
							mainActivity.showMessage(message);
							KeyguardManager myKM = (KeyguardManager) mainActivity.getSystemService(Context.KEYGUARD_SERVICE);
							lock = myKM.inKeyguardRestrictedInputMode();
						}
						if (mainActivity == null || lock || mainActivity.isVisible() == false) {
							//notify when the form cannot be seen on the screen
							if (message.label != null && message.label.length() > 0) {
								// Only labelled forms raise a notification, and none is posted
								// when TelnoRoService.getInstance returns null.
								TelnoRoService instance = TelnoRoService.getInstance();
								if (instance != null) {
									instance.postNotification(Text.getText(Text.NEW_MESSAGE_ARRIVED));
								}
							}
						}
					}
				} else if (element.type().equalsIgnoreCase("GL")) {
					// GL is answered by scheduling a tracking point through TrackingApi under the
					// request tag.
					TrackingApi.getInstance().scheduleTP(0, 2,element.tag());
				} 
				else if (element.type().equalsIgnoreCase("GC")) {
					// GC data is a JSON array of parameter names; an empty array reports every
					// parameter, otherwise only listed names with a non-empty value, so
					// ["a","","b"] with b unset reports just a.
					try {
						JSONArray json = new JSONArray(element.dataAsString());
						if (json != null) {
							HashMap<String, String> params = null;
							if (json.length() > 0) {
								params = new HashMap<String, String>();
								for (int i=0;i<json.length();i++) {
									String key = json.getString(i);
									if (key != null && key.length() > 0) {
										String value = ConfigurationApi.getInstance().getString(key);
										if (value != null && value.length() > 0) {
											params.put(key,value);
										}
									}
								}
							}
							else {
								params = ConfigurationApi.getInstance().getAllParams();
							}
							if (params != null) {
								ProtocolApi.getInstance().scheduleCF(params,element.tag());
							}
						}
					} catch (JSONException e) {
						Debug.out("Dispatcher", "GC JSON exception" + e.toString());
						ProtocolApi.getInstance().scheduleER(element.tag(), 3);
					}
				}	
			}
		}
	}
	
	/**
	 * Scans the applied keys only to set four flags, then acts once per flag after the loop, so
	 * several related keys still cause a single reconnect, location restart, screen refresh or
	 * tracker reschedule.
	 */
	public void reconfigureApplication(HashMap<String, String> params) {
		boolean rescheduleTracker = false;
		boolean reconnect = false;
		boolean updateMainScreen = false;
		boolean updateLocalization = false;
		
		for (Map.Entry<String,String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key != null) {
				if (key.equals(ConfigurationApi.C_STATE)) {
					int ivalue = Utils.str2int(value);
					Debug.out("Dispatcher", "Config: setting STATUS to: "
							+ ivalue);
					// STATE 0, 1 and 2 all restart localization, and 1 and 2 also open the
					// connection; any other value only refreshes the screen.
					switch (ivalue) {
						case 0:
							updateLocalization = true;
							break;
						case 1:
							updateLocalization = true;
							ConnectionApi.getInstance().connect();
							break;
						case 2:
							updateLocalization = true;
							ConnectionApi.getInstance().connect();
							break;
					}
					updateMainScreen = true;
				} 
				if (key.equals(ConfigurationApi.C_SOS_ENABLED)) {
					updateMainScreen = true;
				}
				if (key.equals(ConfigurationApi.C_LOCALIZATION_MODE) || key.equals(ConfigurationApi.C_LOCALIZATION_INTERVAL)) {
					updateLocalization = true;
				}
				else if (key.equals(ConfigurationApi.C_HOST) || key.equals(ConfigurationApi.C_PORT)) {
					String host = ConfigurationApi.getInstance().getString(ConfigurationApi.C_HOST);
					int port =  ConfigurationApi.getInstance().getInt(ConfigurationApi.C_PORT);
					if (host.equals(this.currentHost) && port == this.currentPort) {
						reconnect = false;
					}
					else {
						reconnect = true;
					}
				}
				else if (key.equals(ConfigurationApi.C_TP_MODE) || key.equals(ConfigurationApi.C_TP_INTERVAL) ||
						key.equals(ConfigurationApi.C_TP_DISTANCE) || key.equals(ConfigurationApi.C_TP_SEND_INTERVAL)) {
					rescheduleTracker = true;
				}
				
				//geofence parameters
				int base = ConfigurationApi.C_GF_BASE;
				for (int i=0;i<ConfigurationApi.C_GF_COUNT;i++,base+=ConfigurationApi.C_GF_STEP) {
					if (key.equals(Utils.int2str(base + ConfigurationApi.C_GF_MODE)) 
							|| key.equals(Utils.int2str(base + ConfigurationApi.C_GF_LAT))
							|| key.equals(Utils.int2str(base + ConfigurationApi.C_GF_LON))
							|| key.equals(Utils.int2str(base + ConfigurationApi.C_GF_RADIOUS))
							|| key.equals(Utils.int2str(base + ConfigurationApi.C_GF_MAX_ACCURACY))) {
						rescheduleTracker = true;
						break;
					}
				}
			}
		}
				
		//update current params
		keepCurrentParams();
		
		//reconnect if needed
		if (reconnect) {
			//reconnect to the new host/port as soon as the protocol allows it
			if (ConfigurationApi.getInstance().getInt(ConfigurationApi.C_STATE) > 0) {
				// Started only when STATE is above 0. It polls canReconnect about once a second
				// off the calling thread, then drops and reopens the connection so it uses the new
				// host and port.
				Thread reconnect_thread = new Thread(new Runnable() {
					public void run() {
					while (true) {
					if (ProtocolApi.getInstance().canReconnect()) {
						break;
					}
					Thread.yield();
					// wait(1000) needs the Runnable's own monitor; it acts as a one-second pause,
					// and an interrupt just starts the next check early.
					synchronized(this) {
							try {
								wait(1000);
							} catch (InterruptedException ex) {
							}
						}
					}
					ConnectionApi.getInstance().disconnect();
					ConnectionApi.getInstance().connect();
					}
				});
				reconnect_thread.start();				
			}
		}
		
		//switch location api
		if (updateLocalization) {
			TelnoRoService instance = TelnoRoService.getInstance();
			if (instance != null) {
				// Location is always stopped first and restarted only for STATE 1 with a
				// localization mode above 0, so STATE 0 or 2 leaves it off.
				instance.switchLocationApi(false);
				//restart location api depending on STATUS and the localization mode
				if (ConfigurationApi.getInstance().getInt(ConfigurationApi.C_STATE) == 1 && ConfigurationApi.getInstance().getInt(ConfigurationApi.C_LOCALIZATION_MODE) > 0) {
					instance.switchLocationApi(true);
				}
			}
		}

		//update main screen if needed
		if (updateMainScreen) {
			if (this.mainActivity != null) {
				this.mainActivity.updateScreen();
			}
		}

		//reschedule tracker if needed
		if (rescheduleTracker) {
			TrackingApi.getInstance().schedule();
		}
	}

}
