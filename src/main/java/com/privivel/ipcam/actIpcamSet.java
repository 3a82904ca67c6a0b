/*
 * Shows a three-entry settings menu for the selected camera node (main.App.SelectNode): device
 * info, alarm settings and Wi-Fi settings. onCreate binds to TAlarmService, builds the alarm
 * dialog once, and starts a type 1 GetThread that reads the camera configuration (MsgID=28). That
 * read goes over HTTP, or through lib.jthNet_GetURL for P2P nodes, and fills wifiExist, pixChoice
 * and the three device alarm flags. Choosing alarm settings copies the node flags and device flags
 * into six toggles. OK saves the node list, notifies the bound service, and starts a type 0
 * GetThread that sends MsgID=29 with the device flags.
 */
package com.privivel.ipcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class actIpcamSet extends ListActivity{
	/**
	 * Set in onServiceConnected; it may be used only while binded is true.
	 */
	private TAlarmService.AlarmBinder binder;
	ProgressDialog  mydialog;
	private String[] mItem = new String[3];
	Dialog dialogSet;
	String urlStr;
	View setView;
	ToggleButton tg1,tg2,tg3,tg4,tg5,tg6;
	boolean isFinished;
	/**
	 * binded turns true once the connection delivers the binder; bound records whether bindService
	 * accepted the request, and onDestroy unbinds only when it did.
	 */
	boolean binded;
	boolean bound;
	/**
	 * Channel passed to lib.jthNet_GetURL for P2P requests; it stays 0 in the shown code.
	 */
	public int Chl = 0;
	Random r = new Random();
	NotificationManager notificationManager;
	/**
	 * Device-side motion, sound-touch and SMTP alarm flags: the type 1 read thread fills them and
	 * the OK button sends them back. They are kept apart from the per-node
	 * IsVibrate/IsSound/IsCapture flags.
	 */
	Boolean _dmove = false;
	Boolean _dsound = false;
	Boolean _dmail = false;
	
	/**
	 * Bucket derived from VIDEO_Width1 and VIDEO_FrameRate1; -1 is the starting value and also the
	 * result for width 640 at 30 fps or more.
	 */
	int pixChoice = -1;
	/**
	 * Stays false until the read thread sees INFO_ExistWiFi equal to 1; the Wi-Fi menu entry
	 * checks it.
	 */
	boolean wifiExist = false;
	Timer timer = new Timer();
	
	private ServiceConnection conn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e("gyl", "onServiceConnected");

			// The cast requires the service to return a TAlarmService.AlarmBinder from its bind.
			binder = (TAlarmService.AlarmBinder) service;
			binded = true;
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
		
	    Intent it = new Intent(actIpcamSet.this, TAlarmService.class);
	    // BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later, so
	    // binder must not be used before binded is set.
	    bound = bindService(it, conn, Context.BIND_AUTO_CREATE);
		
		/*create options*/
		mItem[0] = getString(R.string.DevInfo);
		mItem[1] = getString(R.string.AlarmSet);
		mItem[2] = getString(R.string.wifiSet);
		// Registered so the Exit menu item can finish every screen in main.KillLst.
		main.KillLst.add(this);
		
		// Looked up by the selected index only to log its alarm flags; the toggles below read
		// main.App.SelectNode directly.
		TDevNode nd = main.NodeLst.get(main.App.SelectNode.index);
		
		Log.e("gyl", "vibrate " + nd.IsVibrate + "sound " + nd.IsSound + "capture " + nd.IsCapture);
		
		
		this.setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mItem));
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		
		// The alarm view is inflated once and reused by the dialog, so the toggle references below
		// stay valid for every later showing.
		setView = LayoutInflater.from(this).inflate(R.layout.alarm_set, null);
		// Called directly rather than through showDialog, so the dialog is held in dialogSet and
		// shown from onListItemClick.
		dialogSet = onCreateDialog(1);
		
		tg1 = (ToggleButton) setView.findViewById(R.id.tg11);
		tg2 = (ToggleButton) setView.findViewById(R.id.tg22);
		tg3 = (ToggleButton) setView.findViewById(R.id.tg33);
		tg4 = (ToggleButton) setView.findViewById(R.id.tg44);
		tg5 = (ToggleButton) setView.findViewById(R.id.tg55);
		tg6 = (ToggleButton) setView.findViewById(R.id.tg66);
		
		// Starting states only; onListItemClick copies all six states again before each showing.
		tg1.setChecked(main.App.SelectNode.IsVibrate);
		tg2.setChecked(false);
		tg3.setChecked(main.App.SelectNode.IsCapture);
		
		// Each change to the first three toggles is written to the selected node at once; Cancel
		// does not revert it, and OK saves the list to file.
		tg1.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				main.App.SelectNode.IsVibrate = isChecked;
			}
		});
		tg2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				main.App.SelectNode.IsSound = isChecked;
			}
		});
		tg3.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				main.App.SelectNode.IsCapture = isChecked;
			}
		});
		// The device toggles do nothing when changed; their states are read only when OK is
		// pressed.
		tg4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		tg5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		tg6.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		
		// Cleared before the read starts, so the Wi-Fi entry refuses until the camera reports
		// Wi-Fi.
		wifiExist = false;
		// Type 1 reads the camera configuration off the UI thread.
		GetThread get = new GetThread(1);
		get.start();
		forbidScreenLock();
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		timer.cancel();
		// Unbound even when the service never connected.
		if(bound){
			unbindService(conn);
		}
	}

	/**
	 * Only id 1 builds a dialog; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 1:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(setView)
			.setTitle(R.string.AlarmSet)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
										
					// Persists all nodes, including flags the first three toggles already wrote,
					// before the service is told to refresh.
					TApp.SaveToFile(main.NodeLst);
					
					// Skipped if the service has not connected yet.
					if(binded){
						binder.freshMsg();		
					}

					_dmove=tg4.isChecked();
					_dsound=tg5.isChecked();
					_dmail=tg6.isChecked();
					
					// Booleans become 0/1 query values, e.g. motion on, sound off, mail on gives
					// MD_Active=1&AUDIO_SoundTouchActive=0&SMTP_Active=1.
					int mv=_dmove?1:0;
					int sd=_dsound?1:0;
					int ml=_dmail?1:0;
					
					// Non-P2P nodes are addressed by IP and HTTP port, with user name and password
					// passed through TFun.urlParam; P2P nodes use a fixed URL that
					// lib.jthNet_GetURL sends using the node's UID.
					if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P)
					{
						urlStr = "http://" + main.App.SelectNode.DevIP + ":"+ 
								main.App.SelectNode.HttpPort + "/cfg.cgi?User=" + 
								TFun.urlParam(main.App.SelectNode.UserName) + 
								"&Psd="	+ TFun.urlParam(main.App.SelectNode.Password) + 
								"&MsgID=29&MD_Active=" + mv + "&AUDIO_SoundTouchActive=" + sd + "&SMTP_Active="	+ ml;
					}
					else
					{
						urlStr = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin" + 
								"&&MsgID=29&MD_Active="	+ mv + "&AUDIO_SoundTouchActive=" + sd + "&SMTP_Active=" + ml;
					}
					
					// Type 0 sends urlStr in the background; its response is ignored.
					GetThread get = new GetThread(0);
					get.start();

				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	    String PREFERENCES_NAME = "LANGUAGE";
	    // Saved language choice; -1 means none was saved, and the resources are then left alone.
	    int lanChoice=getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getInt("choice", -1);
	    
	    if(-1!=lanChoice){
	    	Configuration config = new Configuration();
	      
	    	// Values 0 to 4 each select one locale.
	    	if(lanChoice==0)
	         	config.locale = Locale.CHINESE;
	      	else if(1==lanChoice)
            	config.locale = Locale.TAIWAN;
	        else if(2==lanChoice)
            	config.locale = Locale.ENGLISH;
            else if(3==lanChoice)
            	config.locale = Locale.KOREAN;
            else if(4==lanChoice)
            	config.locale = new Locale("th");
        
        	// Applied to the application context's resources, so later lookups through it use the
        	// chosen locale.
        	getApplicationContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
	    }
	}
	private void forbidScreenLock() 
	{
		// Keeps the screen on while this activity's window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_main, menu );
		
		// Requires the menu resource to hold at least two items: the first exits, the second does
		// nothing.
		MenuItem menuExit = menu.getItem(0);
		MenuItem menuCancel = menu.getItem(1);
		
		menuExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Clears the app's notifications and finishes every registered activity; returning
				// false lets normal menu handling continue.
				notificationManager.cancelAll();
				
				for(Activity act:main.KillLst)
					act.finish();
				return false;
			}
		});
		
		menuCancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return false;
			}
		});
		
		return true;
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{	
		// Positions follow mItem: 0 device info, 1 alarm settings, 2 Wi-Fi settings.
		if (0 == position) 
		{
			Intent intent = new Intent();
			intent.setClass(actIpcamSet.this, actDevInfo.class);
			
			Bundle bundle = new Bundle();
			
			// Connection details of the selected node are passed as strings under these keys.
			bundle.putString("ip",      main.App.SelectNode.DevIP);
			bundle.putString("dataport",main.App.SelectNode.DataPort);
			bundle.putString("httpport",main.App.SelectNode.HttpPort);
			bundle.putString("usr",     main.App.SelectNode.UserName);
			bundle.putString("pwd",     main.App.SelectNode.Password);
			bundle.putString("uid",     main.App.SelectNode.UID);
			bundle.putString("uidpsd",  main.App.SelectNode.UIDPsd);
			
			intent.putExtras(bundle);
			
			startActivity(intent);
		}
		
		if (1 == position) 
		{
			// Refreshed from the node and from the last device flags read or sent, since the
			// dialog view is reused between showings.
			tg1.setChecked(main.App.SelectNode.IsVibrate);
			tg2.setChecked(main.App.SelectNode.IsSound);
			tg3.setChecked(main.App.SelectNode.IsCapture);
			tg4.setChecked(_dmove);
			tg5.setChecked(_dsound);
			tg6.setChecked(_dmail);
			dialogSet.show();
		}
		if(2 == position)
		{
			// wifiExist turns true only after the read thread parsed INFO_ExistWiFi as 1; before
			// that thread finishes, this shows the no-Wi-Fi prompt.
			if(!wifiExist)
			{
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.Prompt)
				.setMessage(R.string.noDevWifi)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}

				}).show();
			}
			else
			{
				Intent intent = new Intent();
				intent.setClass(actIpcamSet.this, actWifiSet.class);
				
				Bundle bundle = new Bundle();
				
				bundle.putString("ip",      main.App.SelectNode.DevIP);
				bundle.putString("dataport",main.App.SelectNode.DataPort);
				bundle.putString("httpport",main.App.SelectNode.HttpPort);
				bundle.putString("usr",     main.App.SelectNode.UserName);
				bundle.putString("pwd",     main.App.SelectNode.Password);
				bundle.putString("uid",     main.App.SelectNode.UID);
				bundle.putString("uidpsd",  main.App.SelectNode.UIDPsd);
				// Unlike the device info screen, the Wi-Fi screen also receives ConnType.
				bundle.putInt("ConnType",	main.App.SelectNode.ConnType);
				
				intent.putExtras(bundle);
				
				startActivity(intent);
			}
		}
	}
	
    /**
     * Runs one camera request off the UI thread: type 0 sends the alarm settings in urlStr, type 1
     * reads and parses the configuration. Results go into activity fields and take effect the next
     * time the dialog or the Wi-Fi entry is used.
     */
    class GetThread extends Thread
    {
        int type;
        GetThread(int type) 
        {
        	this.type = type;
        }
        
        public void run() 
        {
    		if(type == 0)
    		{
    			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P)
    			{
	    	      		// urlStr was built by the OK handler before this thread started.
	    	      		HttpGet request = new HttpGet(urlStr);
	    	      		try {
	    					new DefaultHttpClient().execute(request);
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
    			}		
    			else
    			{
    				// P2P nodes send the same settings URL through the native library, keyed by
    				// UID and UIDPsd; the returned string is discarded.
    				lib.jthNet_GetURL(actIpcamSet.this.Chl, main.App.SelectNode.UID, main.App.SelectNode.UIDPsd, urlStr);
    			}
    		}

    		if(1 == type)
    		{
    			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P)
    			{
    				// MsgID=28 asks for the configuration dump parsed below.
    				String urlStrWifi = "http://" + main.App.SelectNode.DevIP + ":"+ 
							main.App.SelectNode.HttpPort + "/cfg.cgi?User=" + 
							TFun.urlParam(main.App.SelectNode.UserName) + 
							"&Psd="	+ TFun.urlParam(main.App.SelectNode.Password) + 
							"&MsgID=28&s=2348";
    				HttpGet request = new HttpGet(urlStrWifi);
    				
    	      		try {
    	      			HttpResponse response = new DefaultHttpClient().execute(request);
    	      			
    	      			// Non-200 responses leave every parsed field unchanged.
    	      			if(HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
    	      			{
    						// The body is decoded as GB2312 and split into CRLF-separated
    						// key=value lines.
    						String msg = EntityUtils.toString(response.getEntity(), "gb2312");
							String arr[]=msg.split("\r\n");
	    					int k = 0;
	    					String ExistWiFi = "";
	    					String wid = "";
	    					String rate = "";
	    					String move = "";
	    					String sound = "";
	    					String mail ="";
	    					
	    					// Lines are matched by substring and the value is the text between the
	    					// first and second '='. MD_ActiveDO is excluded so it cannot overwrite
	    					// MD_Active. When a key appears more than once, the last line wins.
	    					for(k=0;k<arr.length;k++){
	    						isFinished=true;
	    						if(arr[k].contains("INFO_ExistWiFi"))ExistWiFi= arr[k].split("=")[1];
	    						if(arr[k].contains("VIDEO_Width1"))wid= arr[k].split("=")[1];
	    						if(arr[k].contains("VIDEO_FrameRate1"))rate= arr[k].split("=")[1];
	    						if(arr[k].contains("MD_Active") && !arr[k].contains("MD_ActiveDO"))move= arr[k].split("=")[1];
	    						if(arr[k].contains("AUDIO_SoundTouchActive"))sound= arr[k].split("=")[1];
	    						if(arr[k].contains("SMTP_Active"))mail= arr[k].split("=")[1];
	    						
	    					}
	    					
	    					// Values arrive wrapped in quotes with a trailing semicolon, e.g. "1";
	    					// stripping both leaves 1.
	    					ExistWiFi = ExistWiFi.replace(";", "");
	    					ExistWiFi = ExistWiFi.replace("\"","");
	    					if(ExistWiFi.equals("1"))
	    					{
	    						wifiExist = true;
	    					}
	    					else
	    					{
	    						wifiExist = false;
	    					}
	    					
	    					wid = wid.replace(";", "");
	    					wid = wid.replace("\"","");
	    					rate = rate.replace(";", "");
	    					rate = rate.replace("\"","");
    						
	    					// A missing or non-numeric frame rate throws NumberFormatException,
	    					// which skips the bucket step and keeps the previous pixChoice.
	    					try{
	    						int framerate = Integer.parseInt(rate);
	    						
	    						Log.e("gyl", "wid is " + wid + "rate is " + rate);
	    						
	    						// Example: width 320 at 25 fps gives pixChoice 1, and at 8 fps no
	    						// branch matches so pixChoice keeps its value; width 640 gives -1
	    						// at 30 fps or more and 3 from 10 to 29.
	    						if( wid.equals("320"))
	    						{
	    							if(framerate >= 30)
	    							{
	    								pixChoice = 2;
	    							}
	    							else if(framerate >= 20)
	    							{
	    								pixChoice = 1;
	    							}
	    							else if(framerate >= 10)
	    							{
	    								pixChoice = 0;
	    							}
	    	      				}
	    						else if( wid.equals("640"))
	    						{
	    							if(framerate >= 30)
	    							{
	    								pixChoice = -1;
	    							}
	    							else if(framerate >= 10)
	    							{
	    								pixChoice = 3;
	    							}
	    						}
	    					}
	    					catch(NumberFormatException e) 
	    					{
	    						
	    					}
	    					
	    					move = move.replace(";", "");
	    					move = move.replace("\"", "");
	    					
	    					sound = sound.replace(";", "");
	    					sound = sound.replace("\"", "");
	    					
	    					mail = mail.replace(";", "");
	    					mail = mail.replace("\"", "");
	    					
	    					// Any value other than exactly 0, including an empty value when the
	    					// key was absent, turns the flag on.
	    					if(move.equals("0")){
	    						_dmove=false;
	    					}else{
	    						_dmove=true;
	    					}
	    					if(sound.equals("0")){
	    						_dsound=false;
	    					}else{
	    						_dsound=true;
	    					}
	    					if(mail.equals("0")){
	    						_dmail=false;
	    					}else{
	    						_dmail=true;
	    					}
    	      			}
    	      		} catch (IOException e1) {
    					e1.printStackTrace();
    				}
    			}		
    			else
    			{
    				// The P2P read adds a fresh random s value on each call; the parsing after it
    				// matches the HTTP branch.
    				String url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin" + 
							"&MsgID=28&s=" + r.nextInt();
    				Log.e("gyl", url);
    				String res = lib.jthNet_GetURL(actIpcamSet.this.Chl, main.App.SelectNode.UID, main.App.SelectNode.UIDPsd, url);	
    				
    				// A null result from the native call leaves every field unchanged.
    				if(res != null)
    				{
						String arr[] = res.split("\r\n");
						int k = 0;
						String ExistWiFi = "";
    					String wid = "";
    					String rate = "";
    					String move = "";
    					String sound = "";
    					String mail = "";
    					
    					// Same parsing as the HTTP branch; changes to the keys or the value
    					// cleanup must be made in both places.
    					for(k=0;k<arr.length;k++){
    						isFinished=true;
    						if(arr[k].contains("INFO_ExistWiFi"))ExistWiFi= arr[k].split("=")[1];
    						if(arr[k].contains("VIDEO_Width1"))wid= arr[k].split("=")[1];
    						if(arr[k].contains("VIDEO_FrameRate1"))rate= arr[k].split("=")[1];
    						if(arr[k].contains("MD_Active") && !arr[k].contains("MD_ActiveDO"))move= arr[k].split("=")[1];
    						if(arr[k].contains("AUDIO_SoundTouchActive"))sound= arr[k].split("=")[1];
    						if(arr[k].contains("SMTP_Active"))mail= arr[k].split("=")[1];
    						
    					}
    					
    					ExistWiFi = ExistWiFi.replace(";", "");
    					ExistWiFi = ExistWiFi.replace("\"","");
    					if(ExistWiFi.equals("1"))
    					{
    						wifiExist = true;
    					}
    					else
    					{
    						wifiExist = false;
    					}
    					
    					wid = wid.replace(";", "");
    					wid = wid.replace("\"","");
    					rate = rate.replace(";", "");
    					rate = rate.replace("\"","");
    					
    					try{
    						int framerate = Integer.parseInt(rate);
    						Log.e("gyl", "wid is " + wid + "rate is " + rate);
    						
    						if( wid.equals("320"))
    						{
    							if(framerate >= 30)
    							{
    								pixChoice = 2;
    							}
    							else if(framerate >= 20){
    								pixChoice = 1;
    							}
    							else if(framerate >= 10){
    								pixChoice = 0;
    							}
    	      				}
    						else if( wid.equals("640"))
    						{
    							if(framerate >= 30)
    							{
    								pixChoice = -1;
    							}
    							else if(framerate >= 10)
    							{
    								pixChoice = 3;
    							}
    						}
    					}
    					catch(NumberFormatException e) 
    					{
						
    					}
    					
    					move = move.replace(";", "");
    					move = move.replace("\"", "");
    					
    					sound = sound.replace(";", "");
    					sound = sound.replace("\"", "");
    					
    					mail = mail.replace(";", "");
    					mail = mail.replace("\"", "");
    					if(move.equals("0")){
    						_dmove=false;
    					}else{
    						_dmove=true;
    					}

						
						if(sound.equals("0")){
							_dsound=false;
						}else{
							_dsound=true;
						}
						if(mail.equals("0")){
							_dmail=false;
						}else{
							_dmail=true;
						}

    				}
    			}
    		}
        }
    }
}
