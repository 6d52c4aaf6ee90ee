package com.telnoro.ntp;

import com.telnoro.Debug;
import com.telnoro.Settings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DecimalFormat;

/**
 * Simple NTP client that queries a fixed NTP server for the local clock
 * offset.
 */
public class NtpClient {

    /**
     * Gets time offset from given hardcoded NTP server
     * 
     * @return time offset in milliseconds
     */
    public static long getOffset() {
        // Send request
        String serverName = Settings.NTP_SERVER;
        // Stays 0.0 when any step below throws, so a failed query returns an offset of 0.
        double localClockOffset = 0.0;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // A lost answer ends the query after 10 s instead of blocking the updater for good.
            socket.setSoTimeout(10000);
            InetAddress address = InetAddress.getByName(serverName);
            byte[] buf = new NtpMessage().toByteArray();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 123);

            // Set the transmit timestamp *just* before sending the packet
            NtpMessage
                    .encodeTimestamp(packet.getData(), 40, (System.currentTimeMillis() / 1000.0) + NtpMessage.EPOCH_OFFSET);

            socket.send(packet);
            Debug.out("NTPClient", "NTP server: " + serverName);
            Debug.out("NTPClient", "request sent, waiting for response...");

            // Get response
            DatagramPacket resPacket = new DatagramPacket(buf, buf.length);
            socket.receive(resPacket);

            // Immediately record the incoming timestamp
            double destinationTimestamp = (System.currentTimeMillis() / 1000.0)
                    + NtpMessage.EPOCH_OFFSET;

            // Process response
            NtpMessage msg = new NtpMessage(resPacket.getData());
            // Round-trip delay excludes the time the server held the request: (T4 - T1) - (T3 -
            // T2).
            double roundTripDelay = (destinationTimestamp - msg.originateTimestamp)
                    - (msg.transmitTimestamp - msg.receiveTimestamp);
            // Offset ((T2 - T1) + (T3 - T4)) / 2 in seconds. With T1=100.0, T2=100.6, T3=100.7 and
            // T4=100.5, this gives (0.6 + 0.2) / 2 = 0.4 s.
            localClockOffset = ((msg.receiveTimestamp - msg.originateTimestamp) + (msg.transmitTimestamp - destinationTimestamp)) / 2;
            // Seconds to milliseconds. 0.4 s becomes 400.0, and the final cast truncates toward
            // zero.
            localClockOffset = localClockOffset * 1000;

            // Display response
            Debug.out("NTPClient", "destination timestamp: "
                    + NtpMessage.timestampToString(destinationTimestamp));
            Debug.out("NTPClient", "round-trip delay: " + new DecimalFormat("0.00").format(roundTripDelay * 1000) + " ms");
            Debug.out("NTPClient", "local clock offset: "
                    + new DecimalFormat("0.00").format(localClockOffset) + " ms");
        } catch (IOException e) {
            Debug.out("NtpClient", "exception: " + e.toString());
        } finally {
            if (socket != null) socket.close();
        }
        return (long) localClockOffset;
    }
}
