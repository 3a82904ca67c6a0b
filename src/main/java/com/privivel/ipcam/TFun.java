/*
 * Static helpers shared across the app: logging, folder creation and cleanup, bitmap thumbnails
 * and JPEG saving, network state queries, blocking HTTP GETs for device CGI requests, and turning
 * alarm picture names into readable times. FormatCGI builds a cfg.cgi URL, with the user name and
 * password encoded by urlParam, and httpGet or httpGetBmp fetch it through httpGetBytes.
 * httpGetBytes reads the whole 200 response into memory and returns null for any other status or
 * I/O error. The methods keep no state, but the HTTP ones block the calling thread for up to 5 s
 * to connect and 10 s per read.
 */
package com.privivel.ipcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Random;

public class TFun
{
	// 调试输出
	public static void printf(String str){
		Log.d("TFun", str);
	}

	// 创建目录
	public static void makeDir(String path){
		new File(path).mkdirs();
	}

	// 取图片缩略图，失败返回null
	public static Bitmap getThumbnail(String path, int width, int height){
		// decodeFile returns null when the file is missing or not a decodable image, and the
		// full-size picture is decoded before scaling.
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if( bmp == null )
			return null;
		// extractThumbnail scales and center-crops to exactly width by height.
		return ThumbnailUtils.extractThumbnail(bmp, width, height);
	}

	// 0:无网络连接，否则为网络类型+1
	public static int getNetConnType(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if( info == null || !info.isConnected() )
			return 0;
		// getType gives TYPE_MOBILE 0 or TYPE_WIFI 1, so adding one keeps 0 free for no
		// connection: Wi-Fi returns 2 and mobile returns 1.
		return info.getType() + 1;
	}

	// 当前连接的Wifi名称，无连接返回""
	public static String getWifiSSID(Context context){
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String ssid = wm.getConnectionInfo() == null ? null : wm.getConnectionInfo().getSSID();
		if( ssid == null || ssid.equals("<unknown ssid>") )
			return "";
		// Android wraps a readable SSID in double quotes, so "\"HomeNet\"" comes back as HomeNet.
		// Any quote inside the name is removed too.
		return ssid.replace("\"", "");
	}

	// HTTP GET，返回200时的内容，否则返回null
	public static String httpGet(String url){
		byte[] data = httpGetBytes(url);
		// new String(data) decodes with the platform default charset.
		return data == null ? null : new String(data);
	}

	public static Bitmap httpGetBmp(String url){
		byte[] data = httpGetBytes(url);
		// decodeByteArray returns null when the bytes are not an image, so null covers both a
		// failed request and a bad body.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * A malformed URL and a timeout are both IOExceptions, so every failure ends as null rather
	 * than as a thrown exception.
	 */
	private static byte[] httpGetBytes(String url){
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			try {
				if( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
					return null;
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// read returns -1 at the end of the stream, which ends the loop.
				for( int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
				return out.toByteArray();
			} finally {
				// Runs on the early non-200 return as well as after a full read.
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static void saveBitmapInJPG(String path, Bitmap bmp){
		try {
			FileOutputStream out = new FileOutputStream(path);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 生成设备cfg.cgi请求地址
	public static String FormatCGI(String ip, String port, String user, String psd, int msgId, String extra){
		return "http://" + ip + ":" + port + "/cfg.cgi?User=" + urlParam(user) + "&Psd=" + urlParam(psd) + "&MsgID=" + msgId + extra
				+ "&s=" + new Random().nextInt();
	}

	// 请求参数编码，用户名或密码中的 & # 空格 % 等字符不再破坏请求
	public static String urlParam(String v){
		try {
			// String.valueOf turns a null value into the text "null" before encoding.
			return URLEncoder.encode(String.valueOf(v), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return v;
		}
	}

	// 删除目录下的文件
	public static void delFiles(String dir){
		File[] files = new File(dir).listFiles();
		// listFiles returns null when dir does not exist or is not a directory.
		if( files == null )
			return;
		for( File f : files ){
			// Subdirectories and their contents are kept.
			if( f.isFile() )
				f.delete();
		}
	}

	// 当前CPU频率(kHz)，读不到返回"0"
	public static String getCurCpuFreq(){
		try {
			BufferedReader in = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"));
			// On an empty file readLine returns null, which becomes "null". That fails the digit
			// test below and yields "0".
			String s = String.valueOf(in.readLine()).trim();
			in.close();
			return s.matches("\\d+") ? s : "0";
		} catch (IOException e) {
			return "0";
		}
	}

	// <SN>_yyyyMMdd_HHmmss[SSS].jpg -> yyyy-MM-dd HH:mm:ss
	public static String getTimeFromFileName(String name){
		// Only the last two underscore parts are used, so a serial containing underscores still
		// works. For example, CAM00001_20261203_101500123.jpg splits into CAM00001, 20261203 and
		// 101500123, and returns 2026-12-03 10:15:00 with the milliseconds dropped. A name that
		// does not fit is returned unchanged.
		String[] parts = name.replace(".jpg", "").split("_");
		if( parts.length < 3 || parts[parts.length-2].length() != 8 || parts[parts.length-1].length() < 6 )
			return name;
		String d = parts[parts.length-2];
		String t = parts[parts.length-1];
		return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) + " "
				+ t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6);
	}

	// 按修改时间排序，最新的在前
	public static class CompratorByLastModified implements Comparator<File> {
		public int compare(File f1, File f2) {
			// The sign of the long difference is returned, not a cast to int, which could flip the
			// sign for large gaps.
			long d = f2.lastModified() - f1.lastModified();
			return d > 0 ? 1 : (d < 0 ? -1 : 0);
		}
	}
}
