// Stand-in for the camera maker's native SDK (device search, P2P tunnel, video player, renderer,
// audio, local snapshot/record and SmartConfig). The real library is a native device and renderer
// library and is not rebuilt: this class has only the static methods the app calls, and reaches the
// cameras listed in the system property "thSDK.cameras" (host:port,host:port,...) over their
// cfg.cgi HTTP interface (see standin.CameraServer). Frames are a plain placeholder picture.
package com.privivel.thSDK;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.privivel.ipcam.actSmartConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class lib
{
	static class Channel {
		boolean playing;
		int streamType = 1;
		Thread recorder;
	}

	static final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	static volatile Thread smartConfig;

	static synchronized Channel chl(int chl) {
		Channel c = channels.get(chl);
		if (c == null) {
			c = new Channel();
			channels.put(chl, c);
		}
		return c;
	}

	static List<String> cameras() {
		List<String> list = new ArrayList<String>();
		for (String s : System.getProperty("thSDK.cameras", "").split(","))
			if (s.trim().length() > 0)
				list.add(s.trim());
		return list;
	}

	static String get(String camera, String pathAndQuery) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + camera + pathAndQuery).openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	// KEY="value"; lines of a MsgID=28 reply
	static Map<String, String> info(String camera) {
		String reply = get(camera, "/cfg.cgi?MsgID=28");
		if (reply == null)
			return null;
		Map<String, String> map = new HashMap<String, String>();
		for (String line : reply.split("\r\n")) {
			int i = line.indexOf('=');
			if (i > 0)
				map.put(line.substring(0, i), line.substring(i + 1).replace(";", "").replace("\"", ""));
		}
		return map;
	}

	static String field(Map<String, String> m, String key) {
		String v = m.get(key);
		return v == null || v.length() == 0 ? "NULL" : v;
	}

	// IP,SN,DataPort,HttpPort,MAC,DevName,DDNSServer,DDNSHost,UID records joined by '@'
	public static String jthNet_SearchDev_old() {
		StringBuilder sb = new StringBuilder();
		for (String camera : cameras()) {
			Map<String, String> m = info(camera);
			if (m == null)
				continue;
			if (sb.length() > 0)
				sb.append('@');
			String[] hp = camera.split(":");
			sb.append(hp[0]).append(',').append(field(m, "INFO_SN")).append(',').append(field(m, "NET_DataPort"))
					.append(',').append(hp[1]).append(',').append(field(m, "NET_MAC")).append(',')
					.append(field(m, "INFO_DevName")).append(',').append(field(m, "NET_DDNSServer")).append(',')
					.append(field(m, "NET_DDNSDomain")).append(',').append(field(m, "INFO_UID"));
		}
		return sb.toString();
	}

	// P2P tunnel: the url's path and query go to the camera whose UID matches
	public static String jthNet_GetURL(int chl, String uid, String psd, String url) {
		String path = url.substring(url.indexOf('/', url.indexOf("//") + 2));
		for (String camera : cameras()) {
			Map<String, String> m = info(camera);
			if (m != null && uid != null && uid.equals(m.get("INFO_UID")))
				return get(camera, path);
		}
		return null;
	}

	public static synchronized int jthNet_PlayLive(int chl, String ip, String user, String psd, int dataPort, int streamType) {
		chl(chl).playing = true;
		chl(chl).streamType = streamType;
		return 0;
	}

	public static synchronized int jthNet_PlayLiveP2P(int chl, String uid, String psd, int streamType) {
		return jthNet_PlayLive(chl, null, null, psd, 0, streamType);
	}

	public static synchronized int jthNet_PlayRemote(int chl, String ip, String user, String psd, String fileName, int dataPort) {
		chl(chl).playing = true;
		return 0;
	}

	public static synchronized int jthNet_PlayRemoteP2P(int chl, String uid, String psd, String fileName) {
		return jthNet_PlayRemote(chl, null, null, psd, fileName, 0);
	}

	public static synchronized int jthNet_StopPlay(int chl) {
		chl(chl).playing = false;
		return 0;
	}

	public static synchronized int jthNet_SetResolution(int chl, int streamType) {
		chl(chl).streamType = streamType;
		return 0;
	}

	public static int jthNet_SetAudioIsMute(int chl, int isMute) {
		return 0;
	}

	public static int jtmp_DisconnectP2P(int chl) {
		return jthNet_StopPlay(chl);
	}

	public static int jaudio_CreatePlay() {
		return 0;
	}

	public static int jaudio_CreateTalk(int chl) {
		return 0;
	}

	public static int jaudio_StartTalk(int chl) {
		return 0;
	}

	public static int jaudio_StopTalk(int chl) {
		return 0;
	}

	public static int jaudio_Shutdown() {
		return 0;
	}

	public static synchronized int jopengl_Render(int chl) {
		return chl(chl).playing ? 1 : 0;
	}

	public static int jopengl_Resize(int chl, int w, int h) {
		return 0;
	}

	// the placeholder frame: 640x480 for the main stream (0), 320x240 for the sub stream
	static synchronized byte[] frame(int chl) {
		boolean hd = chl(chl).streamType == 0;
		Bitmap bmp = Bitmap.createBitmap(hd ? 640 : 320, hd ? 480 : 240, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(hd ? Color.rgb(30, 90, 168) : Color.rgb(46, 125, 50));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	public static int jlocal_SnapShot(int chl, String fileName) {
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			out.write(frame(chl));
			out.close();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static int jlocal_StartRec(final int chl, String fileName) {
		final OutputStream out;
		try {
			out = new FileOutputStream(fileName);
		} catch (IOException e) {
			return -1;
		}
		Thread t = new Thread() {
			public void run() {
				try {
					while (!isInterrupted()) {
						out.write(frame(chl));
						sleep(200);
					}
				} catch (Exception e) {
				}
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		};
		synchronized (lib.class) {
			chl(chl).recorder = t;
		}
		t.start();
		return 0;
	}

	public static int jlocal_StopRec(int chl) {
		Thread t;
		synchronized (lib.class) {
			t = chl(chl).recorder;
			chl(chl).recorder = null;
		}
		if (t != null) {
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
		return 0;
	}

	public static int jsmt_Init() {
		return 0;
	}

	// hands SSID and password to the listed cameras, then reports each one that took them
	public static int jsmt_Start(String ssid, String pwd, String a, String b, int c) {
		final List<String> accepted = new ArrayList<String>();
		try {
			String query = "/cfg.cgi?MsgID=29&wifi_Active=1&wifi_IsAPMode=0&wifi_SSID_STA=" + URLEncoder.encode(ssid, "UTF-8")
					+ "&wifi_Password_STA=" + URLEncoder.encode(pwd, "UTF-8");
			for (String camera : cameras())
				if ("OK".equals(get(camera, query)))
					accepted.add(camera);
		} catch (IOException e) {
			return -1;
		}
		Thread t = new Thread() {
			public void run() {
				try {
					sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				for (String camera : accepted) {
					Map<String, String> m = info(camera);
					if (smartConfig != this || m == null)
						return;
					int sn;
					try {
						sn = (int) Long.parseLong(m.get("INFO_SN"), 16);
					} catch (RuntimeException e) {
						sn = 0;
					}
					String[] hp = camera.split(":");
					actSmartConfig.SearchDevCallBack(sn, Integer.parseInt(field(m, "NET_DataPort").replace("NULL", "0")),
							Integer.parseInt(hp[1]), m.get("INFO_DevName"), hp[0], m.get("NET_DDNSServer"),
							m.get("NET_DDNSDomain"), m.get("INFO_UID"));
				}
			}
		};
		smartConfig = t;
		t.start();
		return 0;
	}

	public static int jsmt_Stop() {
		Thread t = smartConfig;
		smartConfig = null;
		if (t != null)
			t.interrupt();
		return 0;
	}
}
