package com.telnoro.ntp;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The 48-byte NTP message: a client request, or the server's answer with its timestamps. The
 * timestamps are seconds since 1 Jan 1900, with the fraction in the low 32 bits on the wire.
 */
public class NtpMessage {

	/** Seconds between 1 Jan 1900 and 1 Jan 1970. */
	static final double EPOCH_OFFSET = 2208988800.0;

	private static final int LENGTH = 48;

	public double originateTimestamp = 0;
	public double receiveTimestamp = 0;
	public double transmitTimestamp = 0;

	private byte[] data = new byte[LENGTH];

	/**
	 * A client request (version 3, mode 3) stamped with the current time.
	 */
	public NtpMessage() {
		data[0] = (3 << 3) | 3;
		transmitTimestamp = System.currentTimeMillis() / 1000.0 + EPOCH_OFFSET;
		encodeTimestamp(data, 40, transmitTimestamp);
	}

	/**
	 * Reads the timestamps of a received message.
	 */
	public NtpMessage(byte[] array) {
		System.arraycopy(array, 0, data, 0, Math.min(array.length, LENGTH));
		originateTimestamp = decodeTimestamp(data, 24);
		receiveTimestamp = decodeTimestamp(data, 32);
		transmitTimestamp = decodeTimestamp(data, 40);
	}

	public byte[] toByteArray() {
		return data.clone();
	}

	private static double decodeTimestamp(byte[] array, int offset) {
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (array[offset + i] & 0xFF);
			fraction = (fraction << 8) | (array[offset + 4 + i] & 0xFF);
		}
		return seconds + fraction / 4294967296.0;
	}

	public static void encodeTimestamp(byte[] array, int offset, double timestamp) {
		long seconds = (long) timestamp;
		long fraction = (long) ((timestamp - seconds) * 4294967296.0);
		for (int i = 3; i >= 0; i--) {
			array[offset + i] = (byte) seconds;
			array[offset + 4 + i] = (byte) fraction;
			seconds >>= 8;
			fraction >>= 8;
		}
	}

	public static String timestampToString(double timestamp) {
		if (timestamp == 0) return "0";
		return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS").format(new Date((long) ((timestamp - EPOCH_OFFSET) * 1000)));
	}
}
