/*
 * Frames packets as '$', payload, '*', four hex CRC-16 digits, then CRLF. Incoming bytes are fed
 * one at a time to append, which moves through start, payload, checksum and line-end states and
 * checks the CRC on the final '\n'. Outgoing packets are built from a payload, with the checksum
 * computed in the constructor and serialised by rawPacket. A Packet only accepts the next frame
 * after clear resets every flag.
 */
package com.telnoro.model;

import com.telnoro.Utils;

public class Packet {
	private static final int START = '$';
	private static final int END = '*';
	private static final int CHECKSUM_LENGTH = 4;
	private boolean valid = false;
	private boolean checksumValid = false;
	/**
	 * While parsing, payload bytes past 8192 are dropped; the byte[] constructor needs data of at
	 * most 8192 bytes.
	 */
	private byte[] buffer = new byte[8192];
	private byte[] checksum_buffer = new byte[CHECKSUM_LENGTH];
	private int length = 0;
	private int checksum_length = 0;
	private boolean start = false;
	private boolean end = false;
	private boolean end_r = false;

	private boolean highPriority = false;

	public Packet() {
		this.clear();
	}

	public Packet(byte[] data) {
		length = 0;
		while (length < data.length) {
			buffer[length] = data[length];
			length++;
		}
		calculateChecksum();
		valid = true;
	}

	public void clear() {
		this.checksumValid = false;
		this.valid = false;
		this.checksum_length = 0;
		this.length = 0;
		this.end_r = false;
		this.end = false;
		this.start = false;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
		for (int i = 0; i < checksum_buffer.length; i++) {
			checksum_buffer[i] = 0;
		}
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isChecksumValid() {
		return checksumValid;
	}

	/**
	 * Returns true while the frame is still open and false once it has ended or a byte broke the
	 * format. Bytes before '$' are skipped. A non-hex checksum digit, or anything but '\r' after
	 * the fourth digit, ends it unvalidated, and valid is set only when '\r' is followed by '\n'.
	 */
	public boolean append(int c) {
		if (start) {
			if (end) {
				if (checksum_length == CHECKSUM_LENGTH) {
					if (end_r) {
						if (c == '\n') {
							checkIfIsValid();
						}
						return false;
					}

					if (c != '\r')
						return false;
					else {
						end_r = true;
					}
				} else {
					char ch = (char) c;
					if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f')
							|| (ch >= 'A' && ch <= 'F')) {
						checksum_buffer[checksum_length] = (byte) c;
						checksum_length++;
					} else {
						return false;
					}
				}
			} else {
				if (c == END) {
					end = true;
				} else if (length < buffer.length)
					buffer[length++] = (byte) c;
			}
		} else {
			if (c == START) {
				start = true;
			}
		}
		return true;
	}

	public byte[] rawPacket() {
		// Two framing bytes, four checksum digits and CRLF, so a 3-byte payload yields 11 bytes.
		byte[] packet = new byte[length + 2 + CHECKSUM_LENGTH + 2];
		int wpos = 0;
		packet[wpos++] = START;
		for (int i = 0; i < length; i++) {
			packet[wpos++] = buffer[i];
		}
		packet[wpos++] = END;
		for (int i = 0; i < CHECKSUM_LENGTH; i++) {
			packet[wpos++] = checksum_buffer[i];
		}
		packet[wpos++] = '\r';
		packet[wpos++] = '\n';
		return packet;
	}

	public byte[] data() {
		byte[] data = new byte[this.length];
		for (int i = 0; i < this.length; i++) {
			data[i] = buffer[i];
		}
		return data;
	}

	public String toString() {
		return new String(buffer, 0, length) + " (checksum: "
				+ new String(checksum_buffer, 0, CHECKSUM_LENGTH) + ")";
	}

	/**
	 * valid only means a complete frame arrived; a CRC mismatch clears checksumValid alone, so
	 * callers must check both.
	 */
	private void checkIfIsValid() {
		int crc16_buffer = Utils.crc16(buffer, 0, length, 0xA001, 0);
		int crc16_checksum = Utils.hex2int(new String(checksum_buffer, 0,
				CHECKSUM_LENGTH));
		valid = true;
		checksumValid = (crc16_buffer == crc16_checksum);
	}

	/**
	 * Copies the first four hex characters of the CRC and pads with '0' if fewer were produced.
	 */
	private void calculateChecksum() {
		int crc16_buffer = Utils.crc16(buffer, 0, length, 0xA001, 0);
		byte[] bytes = Utils.int2hex(crc16_buffer, CHECKSUM_LENGTH).getBytes();
		for (int i = 0; i < CHECKSUM_LENGTH; i++) {
			if (i < bytes.length) {
				checksum_buffer[i] = bytes[i];
			} else {
				checksum_buffer[i] = '0';
			}
		}
	}

	public void setHighPriority(boolean high) {
		this.highPriority = high;
	}

	public boolean isHighPriority() {
		return this.highPriority;
	}

}
