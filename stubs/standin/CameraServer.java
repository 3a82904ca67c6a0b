// Camera stand-in (a device, plain): answers the camera's HTTP interface GET /cfg.cgi?...&MsgID=N from a
// state text file of KEY=value lines (WIFI= and REC= lines repeat, GPIO= holds three 0/1 digits; without it the camera has no GPIO and 74/73 answer NO).
// Reads: 28 and 37 (wifi_ keys) answer KEY="value"; lines, 36 the WIFI lines, 5 a header then the REC
// lines, 74 the GPIO digits. Writes (29, 24, 40, 13, 73) store their parameters in the state file and
// answer OK. A request whose User/Psd differ from the state's answers 401. GET /snap.jpg serves a
// picture (for alarm image URLs). Run alone: java standin.CameraServer <state file> <port>.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CameraServer
{
	final File stateFile;
	final Map<String, String> state = new LinkedHashMap<String, String>();
	final List<String> wifi = new ArrayList<String>();
	final List<String> rec = new ArrayList<String>();
	HttpServer server;

	public CameraServer(File stateFile) throws IOException {
		this.stateFile = stateFile;
		for (String line : Files.readAllLines(stateFile.toPath(), StandardCharsets.UTF_8)) {
			int i = line.indexOf('=');
			if (i <= 0)
				continue;
			String key = line.substring(0, i), value = line.substring(i + 1);
			if (key.equals("WIFI"))
				wifi.add(value);
			else if (key.equals("REC"))
				rec.add(value);
			else
				state.put(key, value);
		}
	}

	public static CameraServer start(File stateFile, int port) throws IOException {
		CameraServer cam = new CameraServer(stateFile);
		cam.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		cam.server.createContext("/", cam::handle);
		cam.server.start();
		return cam;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		int code = 200;
		if (path.equals("/snap.jpg")) {
			BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(new Color(229, 57, 53));
			g.fillRect(0, 0, 320, 240);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			body = out.toByteArray();
		} else {
			Map<String, String> params = new LinkedHashMap<String, String>();
			String query = ex.getRequestURI().getRawQuery();
			for (String p : query == null ? new String[0] : query.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					params.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
			String text = answer(params);
			if (text == null) {
				code = 401;
				text = "";
			}
			body = text.getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	synchronized String answer(Map<String, String> params) throws IOException {
		if (params.containsKey("User")
				&& !(params.get("User").equals(state.get("User")) && String.valueOf(params.get("Psd")).equals(state.get("Psd"))))
			return null;
		String msgId = String.valueOf(params.get("MsgID"));
		StringBuilder sb = new StringBuilder();
		switch (msgId) {
		case "28":
		case "37":
			for (Map.Entry<String, String> e : state.entrySet()) {
				String k = e.getKey();
				if (k.equals("User") || k.equals("Psd") || k.equals("GPIO") || k.startsWith("wifi_") != msgId.equals("37"))
					continue;
				sb.append(sb.length() > 0 ? "\r\n" : "").append(k).append("=\"").append(e.getValue()).append("\";");
			}
			return sb.toString();
		case "36":
			return String.join("\r\n", wifi);
		case "5":
			return "RecordCount=" + rec.size() + (rec.isEmpty() ? "" : "\r\n" + String.join("\r\n", rec));
		case "74":
			return state.containsKey("GPIO") ? state.get("GPIO") : "NO";
		case "73":
			if (!state.containsKey("GPIO"))
				return "NO";
			char[] gpio = state.get("GPIO").toCharArray();
			gpio[Integer.parseInt(params.get("Chl"))] = params.get("Value").charAt(0);
			state.put("GPIO", new String(gpio));
			save();
			return "OK";
		case "29":
		case "24":
		case "40":
		case "13":
			for (Map.Entry<String, String> e : params.entrySet())
				if (!Arrays.asList("User", "Psd", "MsgID", "s").contains(e.getKey()))
					state.put(e.getKey(), e.getValue());
			save();
			return "OK";
		default:
			return "NO";
		}
	}

	void save() throws IOException {
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String, String> e : state.entrySet())
			lines.add(e.getKey() + "=" + e.getValue());
		for (String w : wifi)
			lines.add("WIFI=" + w);
		for (String r : rec)
			lines.add("REC=" + r);
		Files.write(stateFile.toPath(), lines, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("camera stand-in on 127.0.0.1:" + args[1]);
	}
}
