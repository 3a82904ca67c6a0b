/*
 * Lets the user type the password for one scanned Wi-Fi network and sends that network's settings
 * to the selected camera. onCreate copies the camera's connection details from the intent into the
 * shared main.App.SelectNode and picks the network from actWifiSet.wifiarray. set checks the
 * password, builds urlStr and starts a GetThread, which reports success or failure to IPCHandler.
 * IPCHandler closes the screen on the main thread, and a ten-second timer closes it if no success
 * came first.
 */
package com.privivel.ipcam;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class actWifiSetInputRoute extends TMyBaseActivity {
	TextView nme;
	TwifiNode nd;
	EditText pwd;
	int key;
	int pos;
	/**
	 * Ten-second timeout started by set and cancelled on destroy or when IPCHandler gets a reply.
	 */
	Timer timer;
    /**
     * Built by set and read by GetThread, so it must be assigned before the thread starts.
     */
    String urlStr;
    
    public  int Chl=0;
    public IPCHandler  ipc=new IPCHandler(this);
    
	@Override
	protected void onResume() {
		super.onResume();
		SetLanguage();
	}
	
	@Override
	protected void onDestroy() {
		// Stops a pending timeout so it cannot call finish after the activity is gone.
		if(timer!=null) timer.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_set_input_routepsd);
		
		Bundle b=getIntent().getExtras();
		pos = b.getInt("pos");

		// Overwrites the shared selected camera, so later reads of main.App.SelectNode see this
		// camera's address, credentials and UID.
		main.App.SelectNode.DevIP = b.getString("ip");
        main.App.SelectNode.UserName = b.getString("usr");
        main.App.SelectNode.Password = b.getString("pwd");
        main.App.SelectNode.DataPort = b.getString("dataport");
        main.App.SelectNode.HttpPort = b.getString("httpport");
        main.App.SelectNode.UID      = b.getString("uid");
        main.App.SelectNode.UIDPsd   = b.getString("uidpsd");
		
    	WindowManager m = getWindowManager();
    	Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
    	WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
    	p.width = d.getWidth();    //宽度设置为屏幕宽度
    	getWindow().setAttributes(p);     //设置生效
    	
		nd=actWifiSet.wifiarray.get(pos);
		pwd=(EditText)findViewById(R.id.wifipwd);
		nme=(TextView)findViewById(R.id.wifiname);
		nme.setText(nd.wifiName);
		pwd.beginBatchEdit();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns result code 0 with an empty intent, without the network name; every key
		// returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent mIntent=new Intent();
			setResult(0, mIntent);
			finish();
		}
		return false;
	}
	public void set(View view)
	{
		String  s=pwd.getText().toString();
		// The first space found makes replace remove all of them, so "ab c d" becomes "abcd".
		for(int i=0;i<s.length();i++)
		{
			char temp=s.charAt(i);
			if(temp==' '){	
				s=s.replace(" ", "");
			}
		}
		String name=nme.getText().toString();
		
		if(nd.type.equals("WEP")){
			// Accepts only the ASCII or hex lengths of 64- and 128-bit WEP keys: 5 or 10, 13 or 26
			// characters.
			if(s.length()!=5&&s.length()!=10&&s.length()!=13&&s.length()!=26){
				Toast.makeText(this,R.string.PsdError1, Toast.LENGTH_LONG).show();
				return;
			}
			int auth=0;
			if(nd.auth.equals("OPEN"))auth=1;
			if(nd.auth.equals("SHARED"))auth=2;
			
			// Direct connections put the camera's own address, port and credentials in the URL;
			// the P2P branch uses a fixed host and credentials and GetThread sends it by UID
			// instead.
			if(main.App.SelectNode.ConnType!=TGetConnInfo.IS_CONN_P2P){
				
				urlStr="http://" + main.App.SelectNode.DevIP + ":" + main.App.SelectNode.HttpPort + "/cfg.cgi?User="+urlParam(main.App.SelectNode.UserName)+"&Psd="+urlParam(main.App.SelectNode.Password)+"&MsgID=29&s=23482&wifi_Active=1&wifi_IsAPMode=0&wifi_SSID_STA="+urlParam(name)+"&wifi_Password_STA="+urlParam(s)+"&wifi_EncryptType=1&wifi_auth="+auth;				
			}else{
				urlStr="http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=29&s=23482&wifi_Active=1&wifi_IsAPMode=0&wifi_SSID_STA="+urlParam(name)+"&wifi_Password_STA="+urlParam(s)+"&wifi_EncryptType=1&wifi_auth="+auth;
			}

            GetThread theput=new GetThread();
            theput.start();
	}
	// Not chained to the WEP branch by else; a type that is neither WEP nor WPA starts no thread,
	// yet the timer below still closes the screen after ten seconds.
	if(nd.type.equals("WPA")){
		if(s.length()<8){
			Toast.makeText(this,R.string.PsdError2, Toast.LENGTH_LONG).show();
			return;
		}
		int enc=0;
		int auth=0;
		// Unrecognised names are sent as 0; TKIP with WPA2PSK gives wifi_enc=1 and wifi_auth=2.
		if(nd.encode.equals("TKIP"))enc=1;
		if(nd.encode.equals("AES"))enc=2;
		if(nd.auth.equals("WPAPSK"))auth=1;
		if(nd.auth.equals("WPA2PSK"))auth=2;
		
		if(main.App.SelectNode.ConnType!=TGetConnInfo.IS_CONN_P2P){
			urlStr="http://" + main.App.SelectNode.DevIP + ":" + main.App.SelectNode.HttpPort + "/cfg.cgi?User="+urlParam(main.App.SelectNode.UserName)+"&Psd="+urlParam(main.App.SelectNode.Password)+"&MsgID=29&s=23483&wifi_Active=1&wifi_IsAPMode=0&wifi_SSID_STA="+urlParam(name)+"&wifi_Password_STA="+urlParam(s)+"&wifi_EncryptType=2&wifi_auth="+auth+"&wifi_enc="+enc;
		}else{
			urlStr="http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=29&s=23483&wifi_Active=1&wifi_IsAPMode=0&wifi_SSID_STA="+urlParam(name)+"&wifi_Password_STA="+urlParam(s)+"&wifi_EncryptType=2&wifi_auth="+auth+"&wifi_enc="+enc;
		}

		GetThread theput=new GetThread();
        theput.start();
	}

	// 10秒内未完成则直接返回
	if(timer!=null) timer.cancel();
	timer=new Timer();
	timer.schedule(new TimerTask(){
		@Override
		public void run(){
			// isFinished becomes true only after success was posted, so a late timeout does
			// nothing; otherwise it returns the name with result 0 from the Timer thread.
			if(!isFinished){
				String name=nme.getText().toString();
				Intent mIntent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("name", name);
				mIntent.putExtras(bundle);
				setResult(0, mIntent);
				finish();
			}
		}
	},10*1000);
	}
	/**
	 * Encodes as UTF-8, then turns the encoder's + for a space into %20, so "my wifi" becomes
	 * "my%20wifi"; a literal plus is already %2B. Null becomes an empty string.
	 */
	private static String urlParam(String v) {
		if (v == null) return "";
		try {
			return URLEncoder.encode(v, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return v;
		}
	}
	boolean isFinished;
	//send get to set
	class GetThread extends Thread{
	
    @Override
    public void run() {
    	isFinished=false;
    	if(main.App.SelectNode.ConnType!=TGetConnInfo.IS_CONN_P2P){
	        HttpGet request = new HttpGet(urlStr);
	        
	        // 发送请求
	        
	        // A camera that can't be reached or refuses the request is reported as a failure.
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        try {
	        	// A status other than 200, or an IOException, posts failure and returns; the
	        	// connection manager is shut down either way.
	        	if(httpClient.execute(request).getStatusLine().getStatusCode()!=HttpStatus.SC_OK){ ipc.send(1); return; }
	        } 
	        catch (IOException e) { e.printStackTrace(); ipc.send(1); return; }
	        finally { httpClient.getConnectionManager().shutdown(); }
    	}else{
            // A null reply from lib.jthNet_GetURL counts as failure.
            if(lib.jthNet_GetURL(Chl,main.App.SelectNode.UID,main.App.SelectNode.UIDPsd,urlStr)==null){ ipc.send(1); return; }
    	}
    	ipc.send(0);
    	isFinished=true;
    }
}

	//*** Hander 用于Self主线程
		class IPCHandler extends Handler {
		    int length;
		    actWifiSetInputRoute activity ;
		    /**
		     * Created with the activity, so it uses that thread's Looper and handleMessage runs on
		     * the main thread.
		     */
		    IPCHandler(actWifiSetInputRoute activity) {
		    	this.activity = activity;
		    }

		    @Override
		    public void handleMessage(Message msg) {
		    	super.handleMessage(msg);
		    	switch (msg.what) {

		    	case 0:
		    		Toast.makeText(actWifiSetInputRoute.this, R.string.SetOK, Toast.LENGTH_SHORT).show();
		    		timer.cancel();
		    		String name=nme.getText().toString();
		    		Intent mIntent=new Intent();
		    		Bundle bundle=new Bundle();
		    		bundle.putString("name", name);
		    		mIntent.putExtras(bundle);
		    		setResult(0, mIntent);
		    		finish();
		    		break;
		    	// Failure closes without calling setResult here.
		    	case 1:
		    		Toast.makeText(actWifiSetInputRoute.this, R.string.SetFail, Toast.LENGTH_SHORT).show();
		    		timer.cancel();
		    		finish();
		    		break;
		      	}
		    }
		    public void send(int msgtype) {
		    	// what and obj both carry msgtype; handleMessage switches on what.
		    	Message msg=Message.obtain(ipc, msgtype, msgtype);		    	
		    	sendMessage(msg);
		    }

		}
}
