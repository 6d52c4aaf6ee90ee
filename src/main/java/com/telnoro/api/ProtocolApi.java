package com.telnoro.api;

import com.telnoro.Debug;
import com.telnoro.FileUtils;
import com.telnoro.Settings;
import com.telnoro.Text;
import com.telnoro.Utils;
import com.telnoro.api.delegate.ConnectionApiDelegate;
import com.telnoro.model.Dispatcher;
import com.telnoro.model.Element;
import com.telnoro.model.Packet;
import com.telnoro.ui.Forms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton delegate of ConnectionApi that builds text packets of the form "id;TYPE+tag=params".
 */
public class ProtocolApi 
		implements ConnectionApiDelegate, 
					Runnable
{
		



	/** 
	 * Time interval in seconds to check for new packets to be send.
	 */
	private static final int SENDING_INTERVAL = 10;
	
	
	
	/** 
	 * Number of trials to send init packet.
	 */
	private static final int INIT_SEND_TRIALS = 3;
	
	



	/** reference to last instance of this object */
	private static ProtocolApi instance = null;
	
	/** local packet id counter */
	int packetId = 0;

	/** 
	 * Holds packetId if init packet was send. -1 if there is no packet send.
	 */
	int initPacketId = -1;

	/** 
	 * Remaining trials to send (ans receive confirmation) of init packet.
	 */
	int initTrials = INIT_SEND_TRIALS;
	
	/**
	 * Contains flag indicating that connection is authorized by the server.
	 */
	private boolean connectionAuthorized = false;
	
	
	private boolean gotSomethingToSend = false;
	
	
	

	private Thread thread = null;
	
	
	
	
	/** 
	 * Waiters are packet IDs of packets which confirmations are waited for
	 * to perform next action.
	 * 
	 * waiters[0] - CF packet waiter (packet id)
	 * waiters[1] - FD packet waiter (packet id)
	 */
	private int[] waiters = new int[2];

	
	
	
	
	
	/**
	 * Returns singleton of this object.
	 * 
	 */
	public static synchronized ProtocolApi getInstance()
	{
		if (instance == null)
		{
			instance = new ProtocolApi();	
		}
		return instance;
	}
	
	
	/**
	 * Default constructor.
	 * 
	 */
	protected ProtocolApi() 
	{
		// load packetId
		packetId = Utils.str2int(FileUtils.read(Settings.PACKET_ID_FILE));
		
		// Packet IDs continue from the value saved in packetid.txt.
		Debug.out("ProtocolApi", "Registering ConnectionApi delegate");
		
		// register as connection api delegate
		ConnectionApi.getInstance().registerDelegate(this);
	}
	
	
	/**
	 * 
	 * Initiate object.
	 */
	public void init() 
	{
		initTrials = INIT_SEND_TRIALS;
	}

	
	
	/**
	 * Start new thread which performs packet sending.
	 * 
	 */
	public void start() 
	{
		// Only one sender thread is started per instance.
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}	
	
	
	
	
	public boolean isConnectionAuthorized()
	{
		return connectionAuthorized;
	}
	
	
	/**
	 * 
	 * Returns true if there are no packets waiting for confirmation.
	 */
	public boolean canReconnect()
	{
		// A waiter of 0 means the slot is free. Packet IDs start from at least 1 after an
		// increment.
		for (int i = 0; i < waiters.length; i++)
		{
			if (waiters[i] > 0)
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * Sends init string to the server.
	 * 
	 */
	private void sendInitString()
	{
		if (shouldSendInitString())
		{
			Debug.out("ProtocolApi", "Sending init string");
			
			// Authorization is cleared before the init packet goes out, so run() sends nothing
			// queued until ACKOK arrives for this exact ID.
			connectionAuthorized = false;
			
			initPacketId = nextPacketId();
			
			String str = 
					initPacketId 
					+ ";ID=[" 
					+ ConfigurationApi.getInstance().getString(ConfigurationApi.C_APPKEY, "") 
					+ "];CF={\"1\":\"" 
					+ Text.getLanguage()
					+ "\"}";
			
			// Form messages
			DatabaseApi db = new DatabaseApi();
			// High-priority buffered form messages ride on the init packet and are marked with its
			// ID, so the OK for the init packet unmarks them as sent.
			ArrayList<HashMap<String, String>> messages = 
				db.getBufferedHighPriorityFormMessagesToSend();
			
			if (messages != null && messages.size() > 0)
			{
				// add form messages to initialization string
				Iterator<HashMap<String, String>> it = messages.iterator();
				 
				while (it.hasNext())
				{
					HashMap<String, String> h = it.next();
					
					// mark message
					db.markMessages(Utils.str2int(h.get("id")), initPacketId);
					
					// add form message to packet
					str += ";" + h.get("type");
					
					String tag = h.get("tag");
					if (tag != null && tag.length() > 0)
						str += "+" + tag;
					
					str += "=" + h.get("params");
				}
			}
			
			db.close();
			
			
			Packet p = new Packet(str.getBytes());
			p.setHighPriority(true);
			
			ConnectionApi.getInstance().sendPacket(p);
		}
	}
	
	
	
	
	
	/**
	 * Handles an error confirmation of the given packet.
	 * 
	 */
	public void ACKER(int pId, int sqlerr)
	{
		// The init packet's ID is ignored here, so messages marked with it stay marked until the
		// periodic cleanup in run() clears them.
		if (pId != initPacketId)
		{
			DatabaseApi db = new DatabaseApi();
			db.unmarkMessages(pId, false);
			db.close();
			
			for (int i = 0; i < waiters.length; i++)
			{
				if (waiters[i] == pId)
				{
					waiters[i] = 0;
					break;
				}
			}
		}
	}

	
	
	/**
	 * Handles an OK confirmation of the given packet.
	 * 
	 * @param pId
	 */
	public void ACKOK(int pId)
	{
		if (pId != initPacketId)
		{
			for (int i = 0; i < waiters.length; i++)
			{
				if (waiters[i] == pId)
				{
					waiters[i] = 0;
					break;
				}
			}
		}
		else 
		{
			// -1 marks that no init packet is pending.
			initPacketId = -1;
			connectionAuthorized = true;
			
			Debug.out("ProtocolApi", "Connection authorized");
			
			// reset trial counter
			initTrials = INIT_SEND_TRIALS;
		}
		
		// unmark sent messages
		DatabaseApi db = new DatabaseApi();
		db.unmarkMessages(pId, true);
		db.close();
	}
	
	
	
	/**
	 * Returns next PacketID.
	 * 
	 */
	private synchronized int nextPacketId()
	{
		// The counter is written to disk on every call, so IDs keep rising across restarts. It is
		// synchronized because run(), the schedule methods and the init string all draw IDs.
		packetId++;
		
		// save packetId
		FileUtils.write(Settings.PACKET_ID_FILE, "" + packetId);
		
		return packetId;
	}
	
	
	
	
	
	/**
	 * Schedules given bulk data to send.
	 *  
	 * @param params
	 * @param tag
	 */
	public void scheduleCF(HashMap<String, String> params, String tag)
	{
		
		// With ID 7, tag "t" and params {"a":"b"}, this builds "7;CF+t={"a":"b"}". Null or empty
		// params give "{}", and entry order follows HashMap iteration.
		int pId = nextPacketId();
		
		String p = pId + ";CF";
		if (tag != null)
			p += "+" + tag;
		p += "={";
		
		if (params != null && params.size() > 0)
		{
			boolean first = true;
			
			for (Map.Entry<String, String> entry : params.entrySet())
			{
			    if (first)
			    	first = false;
			    else
			    	p += ",";
			    
			    p += JSONObject.quote(entry.getKey()) + ":" + JSONObject.quote(entry.getValue());
			}			
		}
		p += "}";
		
		// A pending CF waiter is overwritten by the newest CF packet.
		Packet packet = new Packet(p.getBytes());
		packet.setHighPriority(true);
		
		// 	add this packetId to waiters list
		waiters[0] = pId;
		
		ConnectionApi.getInstance().sendPacket(packet);
	}
	
	
	
	
	/**
	 * Constructs error packet and sends it to the server
	 * 
	 * @param tag
	 */
	public void scheduleFD(String tag, int sqlerr)
	{
		int pId = nextPacketId();
		
		String p = pId + ";FD";
		if (tag != null)
		{
			p += "+" + tag;
		}
		
		// With ID 8, tag "t" and code 3, this builds "8;FD+t=[3]".
		p += "=[" + sqlerr + "]";
		
		Packet packet = new Packet(p.getBytes());
		packet.setHighPriority(true);
		
		// 	add this packetId to waiters list
		waiters[1] = pId;
		
		ConnectionApi.getInstance().sendPacket(packet);
	}
	
	
	
	
	/**
	 * Saves given forms action record in database for further sending.
	 * 
	 * @param id
	 * @param action
	 * @param tag
	 * @param parameters
	 */
	public void scheduleFM(
			String id, 
			String action, 
			String tag, 
			HashMap<String, Forms.FormActionField> parameters)
	{
		// FM records are stored rather than sent. "login" gets priority 2, which run() sends as
		// high priority. On JSONException nothing is stored.
		JSONObject json = new JSONObject();
		
		try 
		{
			json.put("id", id);
			json.put("action", action);
			
			if (parameters != null && parameters.size() > 0)
			{
				for (String key : parameters.keySet())
				{
					Forms.FormActionField field = parameters.get(key);
					
					if (field.array != null)
					{
						json.put(key, field.array);
					}
					else
						json.put(key, (field.value != null ? field.value : ""));
				}
				
			}
			
			// add FM record to data base
			DatabaseApi db = new DatabaseApi();
			db.insertMessageToSend(
					"FM", 
					tag, 
					json.toString(), 
					(action.equalsIgnoreCase("login") ? 2 : 1));
			db.close();
			
			notifyAboutNewPacketToSend();
			
			if (ConnectionApi.getInstance().status() == 0)
			{
				ConnectionApi.getInstance().connect();
			}
		}
		catch (JSONException e) { }
	}
	
	
	
	
	
	/**
	 * Constructs error packet and sends it to the server
	 * 
	 * @param tag
	 */
	public void scheduleER(String tag, int sqlerr)
	{
		int pId = nextPacketId();
		
		String p = pId + ";ER";
		if (tag != null)
		{
			p += "+" + tag;
		}
		
		p += "=[" + sqlerr + "]";
		
		// ER packets get no waiter and are sent at normal priority.
		ConnectionApi.getInstance().sendPacket(new Packet(p.getBytes()));
	}

	
	
	
	
	
	
	/**
	 * Sends ping packet to the server.
	 * 
	 * @return allocated packet id
	 */
	public int schedulePing()
	{
		int pId = nextPacketId();
		Debug.out("ProtocolApi", "sending ping: " + pId);
		
		// A ping's body is the packet ID alone.
		Packet packet = new Packet((pId + "").getBytes());
		packet.setHighPriority(true);
		
		ConnectionApi.getInstance().sendPacket(packet);
		
		return pId;
	}
	
	
	/**
	 * Method notifies the that some messages needs to be send now.
	 * 
	 */
	public synchronized void notifyAboutNewPacketToSend()
	{
		gotSomethingToSend = true;
	}
	
	
	
	/**
	 * This method periodically checks whether there is something to send.
	 * 
	 * Rules:
	 * 
	 * 1. Marked messages which have not been confirmed are cleaned
	 *    periodically.
	 * 2. If form or some other messages need to be send or someone gave 
	 *    notification by calling notifyAboutNewPacketToSend(), and if 
	 *    connection is authorized, sending packet is initiated.
	 * 3. If connection is not authorized and disconnected, but there is
	 *    something important to send, connection is initiated.
	 * 
	 */
	@Override
	public void run() 
	{
		long lastPing = System.currentTimeMillis();
		
		long lastCleaningOfMarkedMessagesPerformed = System.currentTimeMillis();
		
		boolean firstpass = true;
		
		DatabaseApi db = null;
		
		Debug.out("ProtocolApi", "Entering main loop");
		
		// The loop ends when the thread field no longer refers to this thread.
		while (thread == Thread.currentThread())
		{
			// C_ACK_TIMEOUT, in seconds, is both the cleanup period and the age passed to
			// cleanMarkedMessages().
			int redudanceInterval = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_ACK_TIMEOUT, SENDING_INTERVAL);
			
			
			// clean marked messages which has not receive ACK or OK
			if (firstpass || (System.currentTimeMillis() - lastCleaningOfMarkedMessagesPerformed) / 1000 > redudanceInterval)
			{
				firstpass = false;
				
				if (db == null)
					db = new DatabaseApi();
				db.cleanMarkedMessages(redudanceInterval);
				
				lastCleaningOfMarkedMessagesPerformed = System.currentTimeMillis();
				
				// release database if nothing will be sent now
				if (!gotSomethingToSend || !connectionAuthorized)
				{
					db.close();
					db = null;
				}
			}
			
			
			if (connectionAuthorized)
			{
				// force a check for messages to send every SENDING_INTERVAL seconds
				if ((System.currentTimeMillis() - lastPing) > SENDING_INTERVAL * 1000)
				{
					lastPing = System.currentTimeMillis();
					gotSomethingToSend = true;
				}
				
				// Send packet only if connected or authorized
				if (gotSomethingToSend && ConnectionApi.getInstance().status() == 2)
				{
					if (db == null)
						db = new DatabaseApi();
					
					HashMap<String, String> h = db.getMessageToSend();
					
					// unset flag if there is nothing more to send
					if (h == null)
					{
						gotSomethingToSend = false;
						db.close();
						db = null;
					}
					
					// if there is something to send - send
					else
					{
						int pId = nextPacketId();
						
						// mark message being sent
						db.markMessages(Utils.str2int(h.get("id")), pId);
						
						String p = pId + ";";
						p += h.get("type");
						
						String tag = h.get("tag");
						if (tag != null && tag.length() > 0)
							p += "+" + tag;
						
						p += "=" + h.get("params");
						
						Packet packet = new Packet(p.getBytes());
						packet.setHighPriority(Utils.str2int(h.get("priority")) > 1);
						
						ConnectionApi.getInstance().sendPacket(packet);
					}
				}
			}
			
			// Initiate connection if needed (if not authorized and if there is something important to send)
			else if (ConnectionApi.getInstance().status() == 0)
			{
				if (db == null)
					db = new DatabaseApi();
				
				boolean shouldConnect = db.hasSomethingImportantToSend();
				db.close();
				db = null;
				
				if (shouldConnect)
				{
					ConnectionApi.getInstance().connect();
				}
			}
			
			
			Thread.yield();
			
			// length of waiting. In milliseconds
			synchronized (this) 
			{
				// notifyAboutNewPacketToSend() only sets a flag and does not notify, so new work
				// is picked up on the next pass, up to 500 ms later.
				try { wait(500); } catch (InterruptedException e) {}
			}
		}
	}
	
	
	
	// flag indicating that queued messages are sent
	private volatile boolean queueLocked = false;
	
	
	/**
	 * Method periodically checks for the queued messages which may be send now.
	 * 
	 */
	public void scheduleQueuedMessages()
	{
		if (!queueLocked)
		{
			queueLocked = true;
			DatabaseApi db = null;
			
			try
			{
				db = new DatabaseApi();
				
				while (true)
				{
					ArrayList<HashMap<String, String>> messages = 
						db.getBufferedMessagesToSend(30);
					
					if (messages == null)
					{
						break;
					}
					
					// C_MAX_MESSAGES sets how many messages share one packet. For example, 30
					// messages with 4 per packet give 8 packets, and the last holds 2.
					int packages = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_MAX_MESSAGES, 1);
					
					int l = messages == null ? 0 : messages.size();
					 
					for (int i = 0; i < l; i += packages)
					{
						int pId = nextPacketId();
						
						// Builds, for example, "9;TYPE+tag=params;TYPE2=params2", with every
						// message marked with the same ID.
						String p = pId + ";";
						
						boolean first = true;
						
						for (int j = 0; j < packages; j++)
						{
							int k = i + j;
							if (k < l)
							{
								HashMap<String, String> h = messages.get(k);
								
								// mark message being sent
								db.markMessages(Utils.str2int(h.get("id")), pId);
								
								if (first)
									first = false;
								else
									p += ";";
								
								p += h.get("type");
								
								String tag = h.get("tag");
								if (tag != null && tag.length() > 0)
									p += "+" + tag;
								
								p += "=" + h.get("params");								
							}
						}
						
						ConnectionApi.getInstance().sendPacket(new Packet(p.getBytes()));
					}
					Thread.yield();
				}
			}
			catch (Exception e)
			{
				Debug.out("ProtocolApi", "queued messages exception: " + e.toString());
			}
			finally
			{
				if (db != null)
					db.close();
				queueLocked = false;
			}
		}
	}	
	
	

	/**
	 *  Indicates that init string should be send now.
	 */
	public boolean shouldSendInitString()
	{
		return !connectionAuthorized && initTrials > 0;
	}



	@Override
	public void connectionApiStatusDidChange(int code)
	{
		Debug.out("ProtocolApi", "ConnectionApi status changed to " + code);
		
		// Any status change drops all waiters, so canReconnect() returns true afterwards.
		for (int i = 0; i < waiters.length; i++)
		{
			waiters[i] = 0;
		}
		
		// if connection established, create and send init packet
		if (code == 2)
		{
			sendInitString();
		}
		else
		{
			connectionAuthorized = false;
		}
	}

	
	
	
	/**
	 * This method dispatch all received elements.
	 * 
	 */
	@Override
	public void connectionApiNewPacketDidArrive(ArrayList<Element> messages)
	{
		// Elements are dispatched in arrival order.
		Iterator<Element> it = messages.iterator();
		
		while ( it.hasNext() )
		{
			Element m = it.next();
			Dispatcher.getInstance().dispatchElement(m);
		}
	}
	
	


}
