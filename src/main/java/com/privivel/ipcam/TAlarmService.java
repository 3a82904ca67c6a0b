/*
 * Runs in the background, keeping a UDP link to the alarm server and registering this phone's uuid
 * together with its device list. It turns incoming alarm messages into a notification or an in-app
 * toast with vibration and sound, and can save a picture. onCreate builds the registration message
 * in setmsg, fetches a uuid over HTTP when none is stored, and starts GetThread, which loops on
 * receive until onDestroy sets quit. Received alarms are passed to IPCHandler. Bound clients
 * rebuild the message or mark the app as in front through AlarmBinder.
 */
package com.privivel.ipcam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.privivel.wifiipcam.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TAlarmService extends Service{

	String TAG = "alarm service";
	Timer timer = new Timer();
	/**
	 * Chooses between a status-bar notification (false) and a toast with alerts (true) in
	 * IPCHandler.
	 */
	boolean appFront = false;
	/**
	 * Read from the ALMSET preferences in setmsg and again before each alert; all default to true.
	 */
	boolean vib,sound,capture;
	/**
	 * Registration message built by setmsg and prefixed with 's' plus the uuid before it is sent.
	 */
	String msg;
	public ArrayList<TDevNode> NodeLst = new ArrayList<TDevNode>();
	Tudp udp;

	/**
	 * Empty until read from preferences or fetched; setmsg sends only when it is exactly 8
	 * characters long.
	 */
	String uuid ="";
	GetThread get;

	public String ALMSET = "almarm set";

	public class AlarmBinder extends Binder 
	{
		public void freshMsg() 
		{
			setmsg();
		}
		public void setFront(boolean ste){
			appFront=ste;
		}
	}
	private AlarmBinder binder = new AlarmBinder();  

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}
	@Override  
	public void onCreate() 
	{

		super.onCreate();
		TApp.UsePrivateFile(this);
		Log.e(TAG, "on create");
		setNeverSleepPolicy(this);
		Log.e(TAG, "on start");

		try {
			udp = new Tudp();
			udp.setTimeOut(3000);
		} catch (Exception e) {
		}
		SharedPreferences pre = getSharedPreferences(ALMSET,MODE_PRIVATE);
		uuid = pre.getString("uuid",""); 
		// setmsg runs before the uuid fetch so that msg already holds the language and device part
		// that getIdThread prefixes.
		setmsg();
		if(uuid.equals(""))
			new getIdThread().start();
		try { Thread.sleep(1); } catch (InterruptedException e) { } 
		get=new GetThread();
		get.start();
	}
	public static TApp App=new TApp();
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		// Each start request sends one 'h' plus uuid packet, but only when at least one alert
		// option is on.
		new SendThread().start();

	}  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.e(TAG, " onDestroy");
		// quit is checked only between receives, so GetThread stops after its current receive
		// returns.
		get.quit=true;
		timer.cancel();
		// The socket closes with the service, which also ends the waiting receive.
		if(udp != null)
			udp.close();
	}
	class getIdThread extends Thread{
		@Override
		public void run(){
			// The response body becomes the uuid. It is sent with the prefixed msg and then saved,
			// so later creations skip this fetch.
			String url = String.format("http://%s:%d/onlyid.asp", TApp.ServerIP,
					TApp.Port_httpAlmSend);
			HttpGet request = new HttpGet(url);
			try {
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					uuid= EntityUtils.toString(response.getEntity());
					Log.e(TAG,uuid);
					msg = "s"+uuid+msg;
					try {
						udp.send(TApp.ServerIP, TApp.Port_udpAlmAndroid, msg.getBytes());
					} catch (IOException e) {
					}
					SharedPreferences agPreferences=getSharedPreferences(ALMSET,MODE_PRIVATE);		
					SharedPreferences.Editor editor = agPreferences.edit();
					editor.putString("uuid", uuid);			
					editor.commit();
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
		}
	}
	/**
	 * Downloads the alarm image and saves it under PathAlm as the serial, an underscore and a
	 * timestamp. Nothing is written if the download returns null or the path resolves outside that
	 * folder.
	 */
	class getImgThread extends Thread{
		String url,sn;
		getImgThread(String s,String u){
			url=u;
			sn=s;
		}
		@Override
		public void run(){
			Bitmap bitmap=TFun.httpGetBmp(url);
			if(bitmap!=null)
			{
				SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyyMMdd_HHmmssSSS");    
				String TimeIndex           =   sDateFormat.format(new Date());    
				String imgPath =sn+ "_"+TimeIndex+".jpg";
				String name = TApp.PathAlm + imgPath;
				Log.d("gyl", "file path :" + name);
				if(isInAlarmFolder(name))
					TFun.saveBitmapInJPG(name,bitmap);
			}
		}
	}
	class GetThread extends Thread{
		boolean quit = false;
		@Override
		public void run(){
			while(!quit){
				try {
					// A reply containing 'sendsnlst' is answered by resending msg. Any other reply
					// is an alarm split on '~': field 0 is the serial, the second comma field of
					// field 1 is the text, and an optional third field is an image URL. For
					// example, 'abc~x,Motion' alerts for abc with Motion and, if capture is on,
					// saves the bundled icon as the picture.
					String info=udp.recv(TApp.ServerIP, TApp.Port_udpAlmAndroid);
					if(info.contains("sendsnlst")){
						try {
							udp.send(TApp.ServerIP, TApp.Port_udpAlmAndroid, msg.getBytes());
						} catch (IOException e) {
						}
					}else{
						String[] array = info.split("~");
						Log.e(TAG, info);
						ipc.startnotify(array[0],array[1].split(",")[1]);
						if(array.length==3){
							String urlStr = array[2];
							if(capture)
								new getImgThread(array[0],urlStr).start();
						}else{
							if(capture){
								Bitmap bitmap =BitmapFactory.decodeResource(getResources(), R.drawable.icon_np);
								SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyyMMdd_HHmmss");    
								String date           =   sDateFormat.format(new Date());   
								String fileName = array[0]+ "_"+date+".jpg";
								String filePath = TApp.PathAlm + fileName;
								Log.d("gyl", "file path :" + filePath);

								if(isInAlarmFolder(filePath))
									TFun.saveBitmapInJPG(filePath,bitmap);
							}
						}
					}
				} catch (Exception e1) {
				} 
			}
		}
	}
	class SendThread extends Thread{
		@Override
		public void run(){
			try {
				Log.e(TAG, "h"+uuid);
				if(vib||sound||capture)
					udp.send(TApp.ServerIP, TApp.Port_udpAlmAndroid, ("h"+uuid).getBytes());
				sleep(1);
			} catch (IOException e) {
				Log.e(TAG, "send error");
			}catch(Exception e){

			}
		}
	}
	/**
	 * Rebuilds msg as '/', a language digit, then '/' plus an id for each device. The id is the
	 * UID when DevIP is empty and the SN otherwise, and devices are listed only if some alert
	 * option is on. For example, choice 0 with one device with SN abc gives '/1/abc', sent as 's',
	 * the uuid, then '/1/abc'.
	 */
	public void  setmsg(){
		NodeLst.clear();
		try { 
			TApp.LoadFromFile(NodeLst);
			Log.e("LoadFromFile"," 111 count:"+main.NodeLst.size());
		} catch (IOException e) {}
		msg="/";
		String PREFERENCES_NAME = "LANGUAGE"; 
		int lanChoice = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getInt("choice", -1);
		// Choices 0, 1, 2 and 3 map to digits 1, 2, 0 and 3. No stored choice maps to 0, and any
		// other stored value adds no digit.
		if (-1 != lanChoice) 
		{
			if (lanChoice == 0){
				msg = msg + "1";
			}else if (1 == lanChoice) {
				msg = msg + "2";
			}
			else if( 2 == lanChoice) {
				msg = msg + "0";
			}
			else if( 3 == lanChoice) {
				msg = msg + "3";
			}
		}
		else {
			msg = msg + "0";
		}
		SharedPreferences pre = getSharedPreferences(ALMSET,MODE_PRIVATE);
		vib=pre.getBoolean("vib", true);
		sound=pre.getBoolean("sound", true);
		capture=pre.getBoolean("capture", true);	
		for(int i=0;i<NodeLst.size();i++)				  
		{
			TDevNode tmpNode = NodeLst.get(i);
			if(vib||sound||capture)
				if(tmpNode.DevIP.equals("")){
					msg = msg + "/"+tmpNode.UID;
				}
				else{
					msg = msg + "/"+tmpNode.SN;
				}
		}
		if(!uuid.equals("")&&uuid.length()==8){
			msg="s"+uuid+msg;
			try {
				udp.send(TApp.ServerIP, TApp.Port_udpAlmAndroid, msg.getBytes());
			} catch (IOException e) {
			}
		}
		Log.e(TAG, msg);
	}
	/**
	 * Compares canonical paths while walking up the target's parents, so '..' segments or links
	 * that lead outside PathAlm return false. An I/O error also returns false.
	 */
	private static boolean isInAlarmFolder(String path)
	{
		try {
			File base = new File(TApp.PathAlm).getCanonicalFile();
			for(File f = new File(path).getCanonicalFile().getParentFile(); f != null; f = f.getParentFile())
			{
				if(f.equals(base))
					return true;
			}
		} catch (IOException e) {
		}
		return false;
	}
	public void Vibrate(final TAlarmService alarmService, long milliseconds) 
	{ 
		Vibrator vib = (Vibrator) alarmService
		.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	/**
	 * Created while the service is constructed, so its messages are handled on that thread's
	 * looper rather than on GetThread.
	 */
	public IPCHandler ipc = new IPCHandler(this);
	class IPCHandler extends Handler
	{
		TAlarmService service;
		IPCHandler(TAlarmService ser)
		{
			super();
			service = ser;
		}
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);  
			switch (msg.what) 
			{
			case 0: 
				TDevNode tmpNode = (TDevNode)msg.obj;
				SharedPreferences pre = getSharedPreferences(ALMSET,MODE_PRIVATE);
				// Flags are read again here so that changes made after the last setmsg apply to
				// this alarm.
				vib=pre.getBoolean("vib", true);
				sound=pre.getBoolean("sound", true);
				capture=pre.getBoolean("capture", true);
				if(!appFront){
					startNotification(tmpNode.SN,vib,sound,msgStr);
				}else{
					Toast.makeText(service, tmpNode.SN+":"+msgStr, Toast.LENGTH_LONG).show();
					if(vib){ 
						Log.e(TAG, "vibrate front");
						Vibrate(service, 1500);
					};
					if(sound){
						Log.e(TAG, "sound front");
						Uri uri =RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
						Ringtone rt =RingtoneManager.getRingtone(getApplicationContext(), uri);  
						rt.play(); 
					}
				}
				break;
			case 1:
				Toast.makeText(service, "sendMsg", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		int length;
		String msgStr;
		/**
		 * Stores the text in msgStr for handleMessage to read later. It then posts only the first
		 * device whose SN equals the serial as given or lowercased; a serial matching no device
		 * raises no alert.
		 */
		public void  startnotify(String sn,String msgstr)
		{
			msgStr=msgstr;
			for(int i = 0;i<NodeLst.size();i++ )           	
			{     
				TDevNode tmpNode = NodeLst.get(i);
				Log.e(TAG,"des sn is "+sn+",src sn is ");
				if(tmpNode.SN.equals(sn.toLowerCase()) || tmpNode.SN.equals(sn)) 	
				{
					Log.e(TAG, "start notify");
					this.sendMessage(Message.obtain(ipc, 0,tmpNode));
					break;
				}
			}	
		}
		public void showLog()
		{
			this.sendMessage(Message.obtain(ipc, 1));
		}
	}
	
	/**
	 * Writes the system Wi-Fi sleep policy only when it is not already set to never, which keeps
	 * the link up for receives while the screen is off.
	 */
	private void setNeverSleepPolicy(Context ctx)
	{
		int value = Settings.System.getInt(getContentResolver(),
				Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		
		// keep Wi-Fi on while the screen is off
		if(Settings.System.WIFI_SLEEP_POLICY_NEVER != value) 
		{
			Settings.System.putInt(getContentResolver(),
					Settings.System.WIFI_SLEEP_POLICY,
					Settings.System.WIFI_SLEEP_POLICY_NEVER);
		}
	}
	/**
	 * Always uses notification id 0, so each alarm replaces the previous one. Tapping it opens
	 * main in a new task and removes it; the title is the alarm text and the content is the
	 * serial.
	 */
	private void startNotification(String SN, Boolean IsVibrate, Boolean IsSound,String msg)
	{ 
		Intent intent = new Intent(this, main.class); 
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0); 
		// 创建状态栏的通知 
		Notification alarmNotification = new Notification(); 
		alarmNotification.icon = R.drawable.icon_np;  
		alarmNotification.tickerText = this.getString(R.string.alarm);
		alarmNotification.setLatestEventInfo(this, msg, SN, pendingIntent);
		alarmNotification.flags = Notification.FLAG_AUTO_CANCEL; 
		NotificationManager notificationManager; 
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);      
		notificationManager.notify(0, alarmNotification);                  
		if(IsVibrate)
		{
			Log.e(TAG, "vibrate background");
			Vibrate(this, 1500);
		};
		if(IsSound)
		{ 
			Log.e(TAG, "sound background");
			Uri uri =RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
			Ringtone rt =RingtoneManager.getRingtone(getApplicationContext(), uri);  
	        rt.play(); 
		}
	}
}
