// Replacement for the cloud server (TApp.ServerIP), doing its work on this machine:
//  HTTP 800  GET /geturl.asp?sn=a@b&s=..  one "SN,ConnType,IP,HttpPort,DataPort" line (CRLF-joined) per
//            asked SN found in the device registry file (lines of that same form; P2P devices carry
//            their UID in the IP field);
//  HTTP 801  GET /onlyid.asp  a new unique 8-character id;
//  UDP  801  "s<id>/<lang>/<sn>/.." subscribes the sender to those SNs, "h<id>" is a heartbeat (an
//            unknown id is answered "sendsnlst"); alarm(line) sends an alarm line "SN~type,text~imageurl"
//            to every phone subscribed to SN (or to the UID the registry gives a P2P device), followed
//            by one NUL byte.
// Run alone: java standin.CloudServer <registry file>; each line typed on standard input is an alarm.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CloudServer
{
	final File registry;
	final Map<String, SocketAddress> phones = new HashMap<String, SocketAddress>();
	final Map<String, List<String>> subscriptions = new HashMap<String, List<String>>();
	final Random random = new Random();
	HttpServer devSend, almSend;
	DatagramSocket udp;

	CloudServer(File registry) {
		this.registry = registry;
	}

	public static CloudServer start(File registry) throws IOException {
		CloudServer s = new CloudServer(registry);
		s.devSend = HttpServer.create(new InetSocketAddress("127.0.0.1", 800), 0);
		s.devSend.createContext("/geturl.asp", ex -> reply(ex, s.getUrl(ex.getRequestURI().getQuery())));
		s.devSend.start();
		s.almSend = HttpServer.create(new InetSocketAddress("127.0.0.1", 801), 0);
		s.almSend.createContext("/onlyid.asp", ex -> reply(ex, s.newId()));
		s.almSend.start();
		s.udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 801));
		new Thread(s::receive).start();
		return s;
	}

	public void stop() {
		devSend.stop(0);
		almSend.stop(0);
		udp.close();
	}

	static void reply(HttpExchange ex, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	String getUrl(String query) throws IOException {
		List<String> asked = new ArrayList<String>();
		for (String p : query == null ? new String[0] : query.split("&"))
			if (p.startsWith("sn="))
				asked.addAll(Arrays.asList(p.substring(3).toLowerCase().split("@")));
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(registry.toPath(), StandardCharsets.UTF_8))
			if (asked.contains(line.split(",")[0].toLowerCase()))
				sb.append(sb.length() > 0 ? "\r\n" : "").append(line.trim());
		return sb.toString();
	}

	synchronized String newId() {
		String id;
		do {
			id = String.format("%08x", random.nextInt());
		} while (phones.containsKey(id));
		phones.put(id, null);
		return id;
	}

	void receive() {
		byte[] buf = new byte[65536];
		while (!udp.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				return;
			}
			String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			synchronized (this) {
				if (msg.startsWith("s") && msg.indexOf('/') > 1) {
					String[] parts = msg.substring(1).split("/");
					phones.put(parts[0], p.getSocketAddress());
					List<String> sns = new ArrayList<String>();
					for (int i = 2; i < parts.length; i++)
						sns.add(parts[i].toLowerCase());
					subscriptions.put(parts[0], sns);
				} else if (msg.startsWith("h")) {
					String id = msg.substring(1);
					if (subscriptions.containsKey(id))
						phones.put(id, p.getSocketAddress());
					else
						send("sendsnlst", p.getSocketAddress());
				}
			}
		}
	}

	void send(String text, SocketAddress to) {
		byte[] data = (text + "\0").getBytes(StandardCharsets.UTF_8);
		try {
			udp.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// sends an alarm line "SN~type,text~imageurl" to the phones subscribed to SN or, for a P2P device
	// (ConnType 4 in the registry), to its UID
	public synchronized void alarm(String line) throws IOException {
		String sn = line.split("~")[0].toLowerCase();
		List<String> names = new ArrayList<String>(Arrays.asList(sn));
		for (String entry : Files.readAllLines(registry.toPath(), StandardCharsets.UTF_8)) {
			String[] f = entry.trim().split(",");
			if (f.length > 2 && f[0].toLowerCase().equals(sn) && f[1].equals("4"))
				names.add(f[2].toLowerCase());
		}
		for (Map.Entry<String, List<String>> e : subscriptions.entrySet())
			if (!Collections.disjoint(e.getValue(), names))
				send(line, phones.get(e.getKey()));
	}

	public static void main(String[] args) throws IOException {
		CloudServer s = start(new File(args[0]));
		System.out.println("cloud server on 127.0.0.1:800 (HTTP) and 801 (HTTP, UDP); type alarm lines");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
			if (line.trim().length() > 0)
				s.alarm(line.trim());
	}
}
