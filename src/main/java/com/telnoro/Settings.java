/*
 * Compile-time constants shared across the app: names of files for stored state and data, the
 * server host and port, a read buffer size, icon timing, and the NTP host with its refresh
 * interval.
 */
package com.telnoro;

public class Settings {
	public static final boolean DEBUG = false;

	public static final String TRACKING_STATES_FILE = "tracking.txt";
	public static final String LAST_FORM_FILE = "last_form.txt";
	public static final String PACKET_ID_FILE = "packetid.txt";
	
	public static final String CONNECTION_HOST = "203.0.113.10";
	public static final int CONNECTION_PORT = 20000;
	
	/**
	 * 1024*8 = 8192 bytes.
	 */
	public static final int MAX_READ_BUFFER_LENGTH = 1024*8;
	
	public static final int ICON_FLASHING_PERIOD = 1000;  // miliseconds
	/**
	 * This one is in seconds, while the flashing period above is in milliseconds.
	 */
	public static final int GRAY_SOS_TIME = 3; // seconds
	
	public static final String NTP_SERVER = "pl.pool.ntp.org";
	public static final long NTP_SERVER_REFRESH_INTERVAL_SECONDS = 60 * 60 /* 1h */; 
	
	public static final String DATABASE_FILE = "telnoro.db";
	public static final String CONFIGURATION_FILE = "configuration.txt";
}
