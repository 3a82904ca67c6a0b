/*
 * Activity screen that shows and changes a network camera's wifi setup. On create it starts a
 * GetThread worker to fetch the camera's current wifi settings. Plain connections use HTTP to the
 * device's address and HTTP port; P2P connections go through lib.jthNet_GetURL with UID and
 * UIDPsd. The worker parses the reply into the shared static ste and posts to IPCHandler, which
 * updates the views on the main thread. In station mode, search fetches visible networks into
 * wifiarray and wifiNodeNames for listAdapter, and tapping a row opens actWifiSetInputRoute; in AP
 * mode, set sends a new SSID and password and reports the reply. A Timer dismisses the progress
 * dialog and posts a failure prompt if the matching finished flag is still false when it fires.
 */
package com.privivel.ipcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class actWifiSet extends TMyBaseActivity {
	
	
	TextView curLink;
	EditText pwd,nme;
	CheckBox wifiBox;
	LinearLayout apLay;
	Button search;
	ListView list;
	LinearLayout layout;
	/**
	 * Passed as the first argument to lib.jthNet_GetURL on every P2P request; it starts at 0.
	 */
	public int Chl=0;
	RadioButton staBtn,apBtn;
	/**
	 * Built while the activity is constructed on the main thread, so its messages run on the main
	 * looper; worker and timer threads post through it instead of touching views.
	 */
	public IPCHandler ipc=new IPCHandler(this);
	
	String DevIP,UserName,Password,DataPort,HttpPort;
	NotificationManager notificationManager;
	String UID,UIDPsd;
	int ConnType;
	String[] wifiNodeNames;
	/**
	 * Static, so it outlives this instance. Rows are added in the same order as wifiNodeNames, so
	 * the position a list tap sends as pos matches an index here.
	 */
	public static ArrayList<TwifiNode> wifiarray=new ArrayList<TwifiNode>();
	/**
	 * Set true by GetThread only after a reply has been fully parsed. The timeout tasks check them
	 * to decide whether to report failure, and handler case 0 checks wifiSteFinished before
	 * filling the views.
	 */
	boolean wifiItemFinished=false,wifiSteFinished=false;
	Timer timer; 
	ProgressDialog mydialog;
	/**
	 * Static settings snapshot, filled by the status fetch; onAp and set read it later, so AP
	 * fields and the encrypt type are only meaningful after a successful load.
	 */
	public static TwifiSte ste=new TwifiSte();
	String urlStr,urlStrItem,urlStrSte;
	String wifiResult;
	
	
	/**
	 * Reads the connection extras, starts the status fetch, wires the list, then shows a progress
	 * dialog guarded by a 10 second timeout.
	 */
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Registered so the Exit menu item can finish this screen along with every other listed
        // activity.
        main.KillLst.add(this); 
        setContentView(R.layout.wifiset);
        list=(ListView)findViewById(R.id.list); 
        apLay=(LinearLayout)findViewById(R.id.aplay);
        wifiBox=(CheckBox)findViewById(R.id.checkbox);
        staBtn=(RadioButton)findViewById(R.id.sta1);
        apBtn=(RadioButton)findViewById(R.id.ap1);
        curLink=(TextView)findViewById(R.id.curlink);
        pwd=(EditText)findViewById(R.id.wifipwd);
        nme=(EditText)findViewById(R.id.wifiname);
        search=(Button)findViewById(R.id.search1); 
        layout=(LinearLayout)findViewById(R.id.layout); 
        // Stays hidden until station mode is shown, either by onSta or by a status reply that says
        // station mode.
        search.setVisibility(View.GONE);
        WindowManager manage=getWindowManager();
        Display display=manage.getDefaultDisplay();
        int width=display.getWidth();
        int height=display.getHeight();
        // The button is sized from the screen with integer division: a 720 by 1280 display gives
        // 144 by 90 pixels and a right margin of 1280/24 = 53.
        RelativeLayout.LayoutParams pamalm=
       	 new RelativeLayout.LayoutParams(width/5,width/8);
        pamalm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pamalm.rightMargin=height/24; 
        search.setLayoutParams(pamalm);
        search.setBackgroundDrawable(getResources().getDrawable(R.drawable.btnback));
        
        // The caller must supply these extras; getExtras returning null would make every read
        // below throw.
        Bundle bundle = getIntent().getExtras();
        DevIP=bundle.getString("ip");
        UserName=bundle.getString("usr");
        Password=bundle.getString("pwd");
        DataPort=bundle.getString("dataport");
        HttpPort=bundle.getString("httpport");
        UID=bundle.getString("uid");
        UIDPsd=bundle.getString("uidpsd");
        ConnType=bundle.getInt("ConnType");
        wifiSteFinished=false;
        // Plain connections address the device directly with URL-encoded credentials; P2P uses a
        // fixed URL that lib.jthNet_GetURL routes using UID and UIDPsd.
        if(ConnType!=TGetConnInfo.IS_CONN_P2P)
        	urlStrSte="http://"+DevIP+":"+HttpPort+"/cfg.cgi?User="+encodeParam(UserName)+"&Psd="+encodeParam(Password)+"&MsgID=37&s=1234";
        else
        	urlStrSte="http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=37";
        GetThread getSte=new GetThread(0);
        getSte.start(); 
		// Tapping a network opens actWifiSetInputRoute with the row position and the same
		// connection details, using request code 0.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				Log.e("gyl", "" + position);
				Intent intent = new Intent(actWifiSet.this,actWifiSetInputRoute.class);
				Bundle bd = new Bundle();
				bd.putInt("pos", position);
				bd.putString("ip", DevIP);
				bd.putString("dataport", DataPort);
				bd.putString("httpport", HttpPort);
				bd.putString("usr", UserName);
				bd.putString("pwd", Password);
				bd.putString("uid", UID);
				bd.putString("uidpsd", UIDPsd);
				intent.putExtras(bd);
				actWifiSet.this.startActivityForResult(intent, 0);
			}
		});
		mydialog = ProgressDialog.show(actWifiSet.this, getString(R.string.Waiting),
				getString(R.string.WifiLoading), true);
		timer = new Timer();
		// Runs on the Timer's own thread after 10 seconds; if the status reply has not been parsed
		// by then, it drops the dialog and posts message 1 for the failure prompt.
		timer.schedule(new TimerTask() {
			public void run() {
				if(wifiSteFinished==false)
				{
					mydialog.dismiss();
	            	ipc.setDialog(1);
				}
			}
		}, 10000);
		forbidScreenLock();
	}
	
	/**
	 * Request and result codes are not checked: any returned extras count as success, and their
	 * name becomes the shown link, followed by the reboot notice.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle bundle = data != null ? data.getExtras() : null;
		if(bundle!=null){
			String name = bundle.getString("name");
			curLink.setText(name);
			new AlertDialog.Builder(actWifiSet.this).setIcon(
					android.R.drawable.ic_dialog_info).setTitle(R.string.Prompt)
					.setMessage(R.string.IpcamReboot).setPositiveButton(
							R.string.OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}else{
			Log.e("gyl", "null");
		}
	}

	/**
	 * String.valueOf turns a null argument into the text "null" before encoding. URLEncoder writes
	 * a space as '+', so "a b&c" becomes "a+b%26c". UTF-8 is required on every Java platform, so
	 * the fallback returns raw text only in theory.
	 */
	private static String encodeParam(String value) {
		String s = String.valueOf(value);
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Keeps the display on for as long as this window is showing, so a slow fetch is not
	 * interrupted by the screen locking.
	 */
	private void forbidScreenLock() {
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Starts a network scan on a worker thread and guards it with a 40 second timeout; the field
	 * timer is replaced by the new one.
	 */
	public void search(View v){
		if(ConnType!=TGetConnInfo.IS_CONN_P2P)
		{
		  urlStrItem="http://"+DevIP+":"+HttpPort+"/cfg.cgi?User="+encodeParam(UserName)
					+"&Psd="+encodeParam(Password)+"&MsgID=36";
		}
		else
			urlStrItem="http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=36";
		GetThread get=new GetThread(1);
		get.start();
	    mydialog=ProgressDialog.show(actWifiSet .this, getString(R.string.Waiting), getString(R.string.WifiLoading),true);  
	    timer=new Timer();
		timer.schedule(new TimerTask(){
	        public void run(){
	        	if(wifiItemFinished==false)
	        	{
	            mydialog.dismiss();
	            ipc.setDialog(1);
	        	}
	        }
    	},40000);  
	}
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
        // Item 0 clears all notifications and finishes every activity in main.KillLst; item 1 does
        // nothing. Returning false lets normal menu handling continue.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        MenuItem menuExit=menu.getItem(0);
        MenuItem menuCancel=menu.getItem(1);
        menuExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {  
				notificationManager.cancelAll();
				for(Activity act:main.KillLst){
					act.finish();
				}
                return false;  
            }});
        menuCancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
                return false;  
            }});
        return true; 
    }
	
	
	protected void onResume() {
		super.onResume();
		// Reapplies the language setting from the base class each time the screen returns to the
		// front.
		SetLanguage();
	}
	
	@Override
	protected void onDestroy() {
		// The load timeout shows nothing on a closed screen.
		timer.cancel();
		// Drops a failure prompt that a timeout may already have queued.
		ipc.removeMessages(1);
		super.onDestroy();
	}
	
	/**
	 * Only switches the view to station mode; nothing is sent to the device until a network is
	 * picked from the list.
	 */
	public void onSta(View v){
		list.setVisibility(View.VISIBLE);
		apLay.setVisibility(View.GONE);
		search.setVisibility(View.VISIBLE);
		layout.setBackgroundColor(Color.parseColor("#eeeeee"));
	}
	
	/**
	 * Fills the AP fields from the last status snapshot in ste.
	 */
	public void onAp(View v){
		list.setVisibility(View.GONE);
		apLay.setVisibility(View.VISIBLE);
		nme.setText(ste.wifi_SSID_AP);
		pwd.setText(ste.wifi_Password_AP);
		search.setVisibility(View.GONE);
		layout.setBackgroundColor(Color.parseColor("#000000"));
	}
	
	/**
	 * Acts only when the AP radio is checked. Spaces are stripped from the password before the
	 * length check, so "ab cd efgh" becomes "abcdefgh" and passes at 8 characters; the name is not
	 * checked. The encrypt type is reused from the status snapshot.
	 */
	public void set(View v){
		String strNme=nme.getText().toString();
		String strPwd=pwd.getText().toString().replace(" ", "");
		if(apBtn.isChecked()){
			if(strPwd.length()>=8){
				if(ConnType!=TGetConnInfo.IS_CONN_P2P)
				 urlStr="http://"+DevIP+":"+HttpPort+"/cfg.cgi?User="+encodeParam(UserName)
						+"&Psd="+encodeParam(Password)+"&MsgID=29&s=23482&wifi_Active=1&wifi_IsAPMode=1"
						+ "&wifi_EncryptType="+encodeParam(ste.wifi_EncryptType)+"&wifi_SSID_AP="+encodeParam(strNme)+""
						+ "&wifi_Password_AP="+encodeParam(strPwd); 
				else
				 urlStr="http://1.1.1.1/cfg.cgi?User=admin"
						+ "&Psd=admin&MsgID=29&s=23482&wifi_Active=1&wifi_IsAPMode=1"
						+ "&wifi_EncryptType="+encodeParam(ste.wifi_EncryptType)+"&wifi_SSID_AP="+encodeParam(strNme)+""
						+ "&wifi_Password_AP="+encodeParam(strPwd); 
				GetThread get=new GetThread(2);
				get.start();
			}else{
				Toast.makeText(this, R.string.PsdError2, Toast.LENGTH_SHORT).show();
			}

		}
	}
	
	/**
	 * The type chooses the job: 0 fetches the status, 1 scans for networks, and 2 sends the AP
	 * settings. Each thread runs exactly one of the three branches.
	 */
	class GetThread extends Thread{
		int type;
		GetThread(int type){
			this.type=type;
		}
		public void run() {
			String msg="";
			if(0==type){
				if(ConnType==TGetConnInfo.IS_CONN_P2P){
					wifiSteFinished=false;
					// A null reply ends the thread without setting the flag, so the 10 second
					// timeout reports the failure.
					String res=lib.jthNet_GetURL(Chl,UID,UIDPsd,urlStrSte);
					if(res==null)return;
					// Lines are split on CRLF. A line that contains a key keeps the text between
					// its first and second '='; for example, wifi_Active="1"; yields "1"; and then
					// 1 once the semicolon and quotes are stripped below.
					String[] items=res.split("\r\n");
					String Active="",IsAPMode="",SSID_AP="",Password_AP="",SSID_STA="",Password_STA="",EncryptType="";
					for(int i=0;i<items.length;i++){
						if(items[i].contains("wifi_Active")){
							Active=items[i].split("=")[1];
						}
						if(items[i].contains("wifi_IsAPMode")){	
							IsAPMode=items[i].split("=")[1];
						}
						if(items[i].contains("wifi_SSID_AP")){
							SSID_AP=items[i].split("=")[1];
						}
						if(items[i].contains("wifi_Password_AP")){
							Password_AP=items[i].split("=")[1];
						}
						if(items[i].contains("wifi_SSID_STA")){
							SSID_STA=items[i].split("=")[1];
						}
						if(items[i].contains("wifi_Password_STA")){
							Password_STA=items[i].split("=")[1];
						}
						if(items[i].contains("wifi_EncryptType")){
							EncryptType=items[i].split("=")[1];
						}
					}
					Active=Active.replace(";", "").replace("\"", "");
					IsAPMode=IsAPMode.replace(";", "").replace("\"", "");
					SSID_AP=SSID_AP.replace(";", "");
					SSID_AP=SSID_AP.replace("\"", "");
					Password_AP=Password_AP.replace(";", "");
					Password_AP=Password_AP.replace("\"", "");
					SSID_STA=SSID_STA.replace(";", "");
					SSID_STA=SSID_STA.replace("\"", "");
					Password_STA=Password_STA.replace(";", "");
					Password_STA=Password_STA.replace("\"", "");
					EncryptType=EncryptType.replace(";", "");
					EncryptType=EncryptType.replace("\"", "");
					Log.e("wifi", Active+" "+SSID_AP);
					// Only the exact text 1 counts as true; a missing key leaves an empty string
					// and so gives false.
					if(Active.equals("1"))
						ste.wifi_Active=true;
					else
						ste.wifi_Active=false;
					if(IsAPMode.equals("1"))
						ste.wifi_IsAPMode=true;
					else
						ste.wifi_IsAPMode=false;
					ste.wifi_SSID_AP=SSID_AP;
					ste.wifi_Password_AP=Password_AP;
					ste.wifi_SSID_STA=SSID_STA;
					ste.wifi_Password_STA=Password_STA;
					ste.wifi_EncryptType=EncryptType;
					// The flag is set before posting, because handler case 0 ignores the message
					// while it is false.
					wifiSteFinished=true;
					ipc.setView(0);
				}else{
					// A non-200 status or an IOException leaves the flag false, and the timeout
					// then shows the failure prompt.
					wifiSteFinished=false;
					HttpGet request=new HttpGet(urlStrSte);
					try {
						HttpResponse response = new DefaultHttpClient().execute(request);
						if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
							msg = EntityUtils.toString(response.getEntity());
							String[] items=msg.split("\r\n");
							String Active="",IsAPMode="",SSID_AP="",Password_AP="",SSID_STA="",Password_STA="",EncryptType="";
							for(int i=0;i<items.length;i++){
								if(items[i].contains("wifi_Active")){
									Active=items[i].split("=")[1];
								}
								if(items[i].contains("wifi_IsAPMode")){	
									IsAPMode=items[i].split("=")[1];
								}
								if(items[i].contains("wifi_SSID_AP")){
									SSID_AP=items[i].split("=")[1];
								}
								if(items[i].contains("wifi_Password_AP")){
									Password_AP=items[i].split("=")[1];
								}
								if(items[i].contains("wifi_SSID_STA")){
									SSID_STA=items[i].split("=")[1];
								}
								if(items[i].contains("wifi_Password_STA")){
									Password_STA=items[i].split("=")[1];
								}
								if(items[i].contains("wifi_EncryptType")){
									EncryptType=items[i].split("=")[1];
								}
							}
							Active=Active.replace(";", "").replace("\"", "");
							IsAPMode=IsAPMode.replace(";", "").replace("\"", "");
							SSID_AP=SSID_AP.replace(";", "");
							SSID_AP=SSID_AP.replace("\"", "");
							Password_AP=Password_AP.replace(";", "");
							Password_AP=Password_AP.replace("\"", "");
							SSID_STA=SSID_STA.replace(";", "");
							SSID_STA=SSID_STA.replace("\"", "");
							Password_STA=Password_STA.replace(";", "");
							Password_STA=Password_STA.replace("\"", "");
							EncryptType=EncryptType.replace(";", "");
							EncryptType=EncryptType.replace("\"", "");
							Log.e("wifi", Active+" "+SSID_AP);
							if(Active.equals("1"))
								ste.wifi_Active=true;
							else
								ste.wifi_Active=false;
							if(IsAPMode.equals("1"))
								ste.wifi_IsAPMode=true;
							else
								ste.wifi_IsAPMode=false;
							ste.wifi_SSID_AP=SSID_AP;
							ste.wifi_Password_AP=Password_AP;
							ste.wifi_SSID_STA=SSID_STA;
							ste.wifi_Password_STA=Password_STA;
							ste.wifi_EncryptType=EncryptType;
							wifiSteFinished=true;
							ipc.setView(0);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Only the replies OK, OKREBOOT and NO are stored in wifiResult, always before message
			// 2 is posted, because the handler reads the field on the main thread. Any other reply
			// posts nothing.
			if(2==type){
				if(ConnType!=TGetConnInfo.IS_CONN_P2P){
					HttpGet request=new HttpGet(urlStr);
					try {
						HttpResponse response = new DefaultHttpClient().execute(request);
						if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
							msg = EntityUtils.toString(response.getEntity());
							Log.e("gyl", msg);
							if(msg.equals("OK")||msg.equals("OKREBOOT")){
								wifiResult=msg;
								ipc.wifiResult(2);
							}else if(msg.equals("NO")){
								wifiResult=msg;
								ipc.wifiResult(2);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						// A transport error is reported as the device's own NO refusal would be.
						wifiResult="NO";
						ipc.wifiResult(2);
					}
				}else{
					 msg=lib.jthNet_GetURL(Chl,UID,UIDPsd,urlStr);
					// A null P2P reply ends the thread with no message posted, and no timeout
					// guards this request.
					if(msg==null)return;
					if(msg.equals("OK")||msg.equals("OKREBOOT")){
						wifiResult=msg;
						ipc.wifiResult(2);
					}else if(msg.equals("NO")){
						wifiResult=msg;
						ipc.wifiResult(2);
					}
				}
			}
			
			if(1==type){
				
				if(ConnType!=TGetConnInfo.IS_CONN_P2P){
					wifiItemFinished=false;
					HttpGet request=new HttpGet(urlStrItem);
					try {
						HttpResponse response = new DefaultHttpClient().execute(request);
						if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
							msg = EntityUtils.toString(response.getEntity());
							String[] lst=msg.split("\r\n");
							// A NO or empty first line leaves the previous list untouched; the 40
							// second timeout then reports failure.
							if(lst[0].equals("NO"))return;
							Log.e("wifi", lst[0]);
							if(lst[0].equals(""))return;
							wifiarray.clear(); 
							// Sized to the line count, so each index matches both the wifiarray
							// row and the adapter position.
							wifiNodeNames=new String[lst.length];
							for(int i=0;i<lst.length;i++){
								TwifiNode nd=new TwifiNode();
								String[] node=lst[i].split(" (?=[A-Za-z_]+[:=])");// a space in a network's name splits nothing
								Log.e("wifi", "size is "+node.length+lst[i]);
								// Fields are read by position: piece 0 is the name, 1 the signal,
								// 2 the type and 4 the auth, and a sixth piece holds the encoding
								// after '='. Piece 3 is skipped, and each line needs at least five
								// pieces.
								nd.wifiName=node[0].split(":")[1];
								nd.type=node[2].split(":")[1];
								nd.auth=node[4].split(":")[1];
								nd.signal=node[1].split(":")[1];
								if(6==node.length)
									nd.encode=node[5].split("=")[1];
								wifiarray.add(nd);
								// The two leading spaces indent the row label.
								wifiNodeNames[i]="  "+nd.wifiName;
							}
							// Set before posting so the pending timeout finds it true and stays
							// silent.
							wifiItemFinished=true;
							ipc.setList(3);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					wifiItemFinished=false;
					msg=lib.jthNet_GetURL(Chl,UID,UIDPsd,urlStrItem);
					if(msg==null)return;
					String[] lst=msg.split("\r\n");
					if(lst[0].equals("NO"))return;
					Log.e("wifi", lst[0]);
					if(lst[0].equals(""))return;
					wifiarray.clear(); 
					wifiNodeNames=new String[lst.length];
					for(int i=0;i<lst.length;i++){
						TwifiNode nd=new TwifiNode();
						String[] node=lst[i].split(" (?=[A-Za-z_]+[:=])");// a space in a network's name splits nothing
						Log.e("wifi", "size is "+node.length+lst[i]);
						nd.wifiName=node[0].split(":")[1];
						nd.type=node[2].split(":")[1];
						nd.auth=node[4].split(":")[1];
						nd.signal=node[1].split(":")[1];
						if(6==node.length)
							nd.encode=node[5].split("=")[1];
						wifiarray.add(nd);
						wifiNodeNames[i]="  "+nd.wifiName;
					}
					wifiItemFinished=true;
					ipc.setList(3);
					
				}
			}
		}
	}
	
	/**
	 * Runs view updates on the main thread: what 0 applies the status, 1 shows the load failure, 2
	 * shows the set result, and 3 installs the scan list.
	 */
	class IPCHandler extends Handler{
		actWifiSet activity;
		IPCHandler(actWifiSet activity){
			this.activity=activity;
		}
		int length;
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			
			case 0:{
				// Cancels the timeout first, so a late timer cannot dismiss the dialog or report
				// failure after success.
				if(wifiSteFinished){
					timer.cancel();
					mydialog.dismiss();
					if(ste.wifi_Active)
						wifiBox.setChecked(true);
					else
						wifiBox.setChecked(false);
					// Mirrors onAp and onSta, and also sets the radio to match the device's
					// current mode and shows its SSID as the current link.
					if(ste.wifi_IsAPMode){
						apBtn.setChecked(true);
						curLink.setText(ste.wifi_SSID_AP);
						list.setVisibility(View.GONE);
						apLay.setVisibility(View.VISIBLE);
						nme.setText(ste.wifi_SSID_AP);
						pwd.setText(ste.wifi_Password_AP);
						search.setVisibility(View.GONE);
						layout.setBackgroundColor(Color.parseColor("#000000"));
					}else{
						staBtn.setChecked(true);
						curLink.setText(ste.wifi_SSID_STA);
						list.setVisibility(View.VISIBLE);
						apLay.setVisibility(View.GONE);
						search.setVisibility(View.VISIBLE);
						layout.setBackgroundColor(Color.parseColor("#eeeeee"));
					}
				}
			}
			break;
			
			case 1:{
				new AlertDialog.Builder(actWifiSet.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.Prompt)
				.setMessage(R.string.WifiLoadFail)
				.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						
						 }}).show();
			}
			break;
			
			case 2:{
				// "NO" (refused, or not sent) keeps the shown name and reports the failure.
				boolean refused = wifiResult.equals("NO");
				if(!refused) curLink.setText(nme.getText().toString());
				new AlertDialog.Builder(actWifiSet.this). 
		    	setIcon(android.R.drawable.ic_dialog_info).setTitle(
		    	R.string.Prompt).setMessage(refused ? R.string.SetFail : R.string.IpcamReboot).
		    	setPositiveButton(R.string.OK,new DialogInterface.   
		    	OnClickListener(){  
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }}).show();
			}
			break;
			
			case 3:{
				// The list is rebuilt with a fresh adapter over the arrays the worker just filled,
				// rather than by notifying an existing one.
				timer.cancel();
				mydialog.dismiss();
				list.setAdapter(new listAdapter(actWifiSet .this));
			}
			break;
			
			default:
				break;
			}
		}
		/**
		 * Each helper wraps its state as the message object; handleMessage switches only on the
		 * what code.
		 */
		public void setView(int state){
			sendMessage(Message.obtain(ipc, 0, state));
		}
		
		public void setDialog(int state){
			sendMessage(Message.obtain(ipc, 1, state));
		}
		
		public void wifiResult(int state){
			sendMessage(Message.obtain(ipc, 2, state));
		}
		
		public void setList(int state){
			sendMessage(Message.obtain(ipc, 3, state));
		}
	}
	
	/**
	 * Each row reads wifiNodeNames and wifiarray at the same position; both are rebuilt in one
	 * loop, so their lengths and order match.
	 */
	public class listAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public listAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return wifiNodeNames.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView maintext;
			TextView signal;
		}

		/**
		 * Reuses recycled row views through a ViewHolder tag, so each row's two TextViews are
		 * looked up only once.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.wifilist, null);
				holder = new ViewHolder();
				holder.maintext = (TextView) convertView.findViewById(R.id.maintext);
				holder.signal = (TextView) convertView.findViewById(R.id.signal);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TwifiNode nd=wifiarray.get(position);
			holder.maintext.setText(wifiNodeNames[position]);
			// The signal is shown as its raw text after the localized label.
			holder.signal.setText(getString(R.string.WifiSignal)+nd.signal);
			return convertView;
		}
	}
}
