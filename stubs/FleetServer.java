/*
 * Stand-in for the fleet server, which commands the phones and can't be had here. It speaks the
 * app's framing ($body*CRC\r\n, through the app's own Packet), prints each frame it receives
 * ("<- body") and answers it with OK=[id], the id being the frame's leading digits. Each line typed
 * on its standard input is a body that it sends to the phone with its own packet id in front
 * ("-> id;body").
 *
 * Run after `mvn -q compile`: java -cp target/classes stubs/FleetServer.java PORT
 */
import com.telnoro.model.Packet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FleetServer {

	private static OutputStream phone = null;
	private static int packetId = 0;

	private static synchronized void send(String body) {
		if (phone == null) {
			System.out.println("no phone connected, not sent: " + body);
			return;
		}
		try {
			phone.write(new Packet(body.getBytes("UTF-8")).rawPacket());
			phone.flush();
			System.out.println("-> " + body);
		} catch (IOException e) {
			System.out.println("send failed: " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		System.out.println("fleet server listening on 127.0.0.1:" + port);
		Thread console = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					if (!line.trim().isEmpty()) {
						send(++packetId + ";" + line.trim());
					}
				}
			} catch (IOException e) {
			}
		});
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket socket = server.accept();
			synchronized (FleetServer.class) {
				phone = socket.getOutputStream();
			}
			System.out.println("phone connected");
			InputStream in = socket.getInputStream();
			Packet packet = new Packet();
			int c;
			try {
				while ((c = in.read()) >= 0) {
					if (!packet.append(c)) {
						if (packet.isValid() && packet.isChecksumValid()) {
							String body = new String(packet.data(), "UTF-8");
							System.out.println("<- " + body);
							String id = body.replaceFirst("^([0-9]*).*$", "$1");
							if (!id.isEmpty()) {
								send("OK=[" + id + "]");
							}
						}
						packet.clear();
					}
				}
			} catch (IOException e) {
			}
			synchronized (FleetServer.class) {
				phone = null;
			}
			socket.close();
			System.out.println("phone disconnected");
		}
	}
}
