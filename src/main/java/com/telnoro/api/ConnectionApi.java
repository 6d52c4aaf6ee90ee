package com.telnoro.api;

import com.telnoro.Debug;
import com.telnoro.Settings;
import com.telnoro.api.delegate.ConnectionApiDelegate;
import com.telnoro.model.Element;
import com.telnoro.model.Packet;
import com.telnoro.model.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain TCP connection to the server at C_HOST and C_PORT. Status 0 is disconnected, 1
 * connecting and 2 connected; every change is told to the delegates. Incoming frames with a good
 * checksum are parsed and handed to the delegates, outgoing packets are written by a writer
 * thread, high priority ones first, and a ping goes out every C_KEEPALIVE seconds while connected.
 */
public class ConnectionApi {

	private static ConnectionApi instance = null;

	private CopyOnWriteArrayList<ConnectionApiDelegate> delegates = new CopyOnWriteArrayList<ConnectionApiDelegate>();

	private LinkedList<Packet> queue = new LinkedList<Packet>();

	private volatile int status = 0;

	/** The open socket, or null; a thread whose socket is no longer this one ends. */
	private volatile Socket socket = null;

	/** Packet id of the last ping that has not been confirmed yet, -1 for none. */
	private int pingId = -1;

	private ConnectionApi() {}

	public static synchronized ConnectionApi getInstance() {
		if (instance == null) {
			instance = new ConnectionApi();
		}
		return instance;
	}

	/**
	 * Drops what is left of an earlier connection.
	 */
	public void init() {
		disconnect();
		pingId = -1;
	}

	public int status() {
		return status;
	}

	public void registerDelegate(ConnectionApiDelegate delegate) {
		if (null != delegate) {
			delegates.add(delegate);
		}
	}

	public void unregisterDelegate(ConnectionApiDelegate delegate) {
		delegates.remove(delegate);
	}

	private void setStatus(int newStatus) {
		status = newStatus;
		Debug.out("ConnectionApi", "status: " + newStatus);
		for (ConnectionApiDelegate delegate : delegates) {
			delegate.connectionApiStatusDidChange(newStatus);
		}
	}

	/**
	 * Opens the connection in its own thread, unless one is open or being opened.
	 */
	public void connect() {
		synchronized (this) {
			if (status != 0) {
				return;
			}
			status = 1;
		}
		setStatus(1);
		new Thread(new Runnable() {
			public void run() {
				read();
			}
		}).start();
	}

	public void disconnect() {
		close(null);
	}

	/**
	 * Closes the given socket, or the current one when null, if it is still the current one.
	 */
	private void close(Socket s) {
		synchronized (this) {
			if (s != null && s != socket) {
				return;
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
				socket = null;
			}
			queue.clear();
			notifyAll();
			if (status == 0) {
				return;
			}
			status = 0;
		}
		setStatus(0);
	}

	/**
	 * Queues the packet for the writer; dropped when not connected.
	 */
	public synchronized void sendPacket(Packet packet) {
		if (status != 2) {
			Debug.out("ConnectionApi", "not connected, dropping: " + packet);
			return;
		}
		int i = queue.size();
		if (packet.isHighPriority()) {
			i = 0;
			while (i < queue.size() && queue.get(i).isHighPriority()) i++;
		}
		queue.add(i, packet);
		notifyAll();
	}

	/**
	 * True once for the id of the last ping sent.
	 */
	public synchronized boolean checkPingACK(int id) {
		if (id != pingId) {
			return false;
		}
		pingId = -1;
		return true;
	}

	public synchronized boolean canSleep() {
		return queue.isEmpty() && ProtocolApi.getInstance().canReconnect();
	}

	/**
	 * Connection thread: connects, starts the writer, then reads frames until the connection ends,
	 * sending the keepalive ping in between.
	 */
	private void read() {
		String host = ConfigurationApi.getInstance().getString(ConfigurationApi.C_HOST);
		int port = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_PORT);
		Socket s = new Socket();
		try {
			synchronized (this) {
				if (status != 1) return;
				socket = s;
			}
			Debug.out("ConnectionApi", "connecting to " + host + ":" + port);
			s.connect(new InetSocketAddress(host, port), 30000);
			s.setSoTimeout(1000);
			final OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			new Thread(new Runnable() {
				public void run() {
					write(s, out);
				}
			}).start();
			synchronized (this) {
				if (socket != s) return;
				status = 2;
			}
			setStatus(2);
			long lastPing = System.currentTimeMillis();
			byte[] buffer = new byte[Settings.MAX_READ_BUFFER_LENGTH];
			Packet packet = new Packet();
			while (socket == s) {
				int keepalive = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_KEEPALIVE);
				if (keepalive > 0 && System.currentTimeMillis() - lastPing >= keepalive * 1000L) {
					lastPing = System.currentTimeMillis();
					int id = ProtocolApi.getInstance().schedulePing();
					synchronized (this) {
						pingId = id;
					}
				}
				int length;
				try {
					length = in.read(buffer);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (length < 0) {
					break;
				}
				for (int i = 0; i < length; i++) {
					if (!packet.append(buffer[i] & 0xFF)) {
						if (packet.isValid() && packet.isChecksumValid()) {
							ArrayList<Element> elements = Parser.parse(packet.data());
							for (ConnectionApiDelegate delegate : delegates) {
								delegate.connectionApiNewPacketDidArrive(elements);
							}
						} else {
							Debug.out("ConnectionApi", "dropping frame: " + packet);
						}
						packet.clear();
					}
				}
			}
		} catch (IOException e) {
			Debug.out("ConnectionApi", "exception: " + e.toString());
		}
		close(s);
	}

	/**
	 * Writer thread: writes the queued packets while the socket is the current one.
	 */
	private void write(Socket s, OutputStream out) {
		try {
			while (true) {
				Packet packet;
				synchronized (this) {
					while (socket == s && queue.isEmpty()) {
						wait();
					}
					if (socket != s) {
						return;
					}
					packet = queue.removeFirst();
				}
				out.write(packet.rawPacket());
				out.flush();
			}
		} catch (IOException e) {
			Debug.out("ConnectionApi", "exception: " + e.toString());
			close(s);
		} catch (InterruptedException e) {
		}
	}
}
