/*
 * Checks NtpMessage both ways. A new message serialises to a 48-byte client request stamped with
 * the current time, and parsing an answer reads the timestamps that encodeTimestamp wrote at byte
 * offsets 24, 32 and 40.
 */
package com.telnoro.ntp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NtpMessageTest {

	@Test
	public void requestIsAClientMessageAndAnswerTimestampsAreRead() {
		byte[] request = new NtpMessage().toByteArray();
		assertEquals(48, request.length);
		assertEquals("version 3, client mode", 0x1B, request[0]);
		// 2208988800 seconds separate the NTP epoch of 1900 from the Unix epoch of 1970, and the
		// check allows 2 seconds of slack.
		assertEquals(System.currentTimeMillis() / 1000.0 + 2208988800.0, new NtpMessage(request).transmitTimestamp, 2);

		byte[] answer = new byte[48];
		// Quarter and half fractions are exact in binary, so they must read back within 1e-6.
		NtpMessage.encodeTimestamp(answer, 24, 3900000000.25);
		NtpMessage.encodeTimestamp(answer, 32, 3900000000.5);
		NtpMessage.encodeTimestamp(answer, 40, 3900000000.75);
		NtpMessage message = new NtpMessage(answer);
		assertEquals(3900000000.25, message.originateTimestamp, 1e-6);
		assertEquals(3900000000.5, message.receiveTimestamp, 1e-6);
		assertEquals(3900000000.75, message.transmitTimestamp, 1e-6);
	}
}
