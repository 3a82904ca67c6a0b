/*
 * Reads and sets the on/off state of three outputs, channels 0 to 2, on the selected device, in a
 * window two-thirds of the screen wide. onCreate starts GetThread(-1), which queries the states
 * into _sta1.._sta3. Picking a switch radio button marks that switch and checks open or close to
 * match its last known state. set() turns the open/close choice into _isOpen and starts a
 * GetThread for the marked channel. On LAN the thread uses the Apache HTTP client; for P2P nodes
 * it uses lib.jthNet_GetURL. Set results go through ipc.result, which shows a success or failure
 * alert.
 */
package com.privivel.ipcam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

import java.io.IOException;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class actGpioCtrl extends TMyBaseActivity{
	/**
	 * Passed as the first argument of lib.jthNet_GetURL; nothing in this class changes it from 0.
	 */
	public int Chl = 0;//面板通道
	
	RadioButton switch1;
	RadioButton switch2;
	RadioButton switch3;
	
	RadioButton open;
	RadioButton close;
	
	String urlStr;
	
	/**
	 * The switchN handlers keep at most one of these true, so set() starts at most one request.
	 */
	boolean _isSwitch1 = false;
	boolean _isSwitch2 = false;
	boolean _isSwitch3 = false;
	
	/**
	 * -1 until a query succeeds; then 1 for on and 0 for off, from the reply's first three
	 * characters.
	 */
	int _sta1 = -1;
	int _sta2 = -1;
	int _sta3 = -1;
	/**
	 * -1 means no choice. GetThread reads it when building the set URL, so it must be assigned
	 * before those threads start.
	 */
	int _isOpen = -1;
	
	/**
	 * Supplies the s parameter, so each request URL differs.
	 */
	Random r = new Random();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.gpio_ctrl);
		
		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();
		
		int screenWidth = display.getWidth();
		
	    WindowManager.LayoutParams windowParams = getWindow().getAttributes();
	    // Integer division comes first: a width of 1000 gives 333 * 2 = 666.
	    windowParams.width = (screenWidth / 3) * 2;
	    getWindow().setAttributes(windowParams);
	    
		switch1 = (RadioButton)this.findViewById(R.id.switch11);
		switch2 = (RadioButton)this.findViewById(R.id.switch22);
		switch3 = (RadioButton)this.findViewById(R.id.switch33);
		
		open = (RadioButton)this.findViewById(R.id.open);
		close = (RadioButton)this.findViewById(R.id.close);
		
		// Channel -1 means query the states rather than set one.
		GetThread get = new GetThread(-1);
		get.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SetLanguage();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SetLanguage();
	}
	
	public void open(View v){
		_isOpen = 1;
	}
	
	public void close(View v){
		_isOpen = 0;
	}
	
	public void set(View v){
		// Recomputed from the checked buttons, so the open/close handlers' values are overwritten.
		// With neither button checked it stays -1 and nothing is sent.
		_isOpen = open.isChecked() ? 1 : (close.isChecked() ? 0 : -1);
		if(-1 != _isOpen){
			if(_isSwitch1){
				GetThread get = new GetThread(0);
				get.start();
			}
			if(_isSwitch2){
				GetThread get = new GetThread(1);
				get.start();
			}
			if(_isSwitch3){
				GetThread get = new GetThread(2);
				get.start();
			}				
		}
	}
	
	public void cancel(View v){
		finish();
	}
	
	public void switch1(View v){
		// Clearing all three flags and then setting one keeps a single selection. If the state is
		// still -1, open/close are left as they were.
		if(switch1.isChecked()){
			_isSwitch1 = false;
			_isSwitch2 = false;
			_isSwitch3 = false;
			
			_isSwitch1 = true;
			
			if(_sta1 == 1){
				open.setChecked(true);
			}
			else if(_sta1 == 0){
				close.setChecked(true);
			}
		}
	}
	
	public void switch2(View v){
		if(switch2.isChecked()){
			_isSwitch1 = false;
			_isSwitch2 = false;
			_isSwitch3 = false;
			
			_isSwitch2 = true;
			
			if(_sta2 == 1){
				open.setChecked(true);
			}
			else if(_sta2 == 0){
				close.setChecked(true);
			}
		}
	}
	
	public void switch3(View v){
		if(switch3.isChecked()){
			_isSwitch1 = false;
			_isSwitch2 = false;
			_isSwitch3 = false;
			
			_isSwitch3 = true;
			
			if(_sta3 == 1){
				open.setChecked(true);
			}
			else if(_sta3 == 0){
				close.setChecked(true);
			}
		}
	}
	
	class GetThread extends Thread {
		int _channel;
		
	    public GetThread(int channel) {
	    	_channel = channel;
	    }
	    public void run() { 
	    	if(main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P){//局域网
	    		//查询状态
	    		if(-1 == _channel){
	    			try {
	    				String urlStr = "http://" + main.App.SelectNode.DevIP + ":" + main.App.SelectNode.HttpPort + "/cfg.cgi?" + "User=" + TFun.urlParam(main.App.SelectNode.UserName) + "&Psd=" + TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=74&s=" + (r.nextInt());	
	    				HttpGet request = new HttpGet(urlStr);
						HttpResponse response = new DefaultHttpClient().execute(request);

						if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
							String res = EntityUtils.toString(response.getEntity());
							// A reply of "NO" or of at most 2 characters leaves the states
							// unchanged. Example: "101" sets _sta1=1, _sta2=0, _sta3=1; any
							// character other than '1' counts as off.
							if(res.equals("NO")){
								
							}
							else if(res.length() > 2){
								if(res.subSequence(0, 1).equals("1")){
									_sta1 = 1;
								}
								else{
									_sta1 = 0;
								}
								
								if(res.subSequence(1, 2).equals("1")){
									_sta2 = 1;
								}
								else{
									_sta2 = 0;
								}
								
								if(res.subSequence(2, 3).equals("1")){
									_sta3 = 1;
								}
								else{
									_sta3 = 0;
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
	    		//设置状态
	    		else{
	    			try {
	    				// Chl is the channel index 0 to 2, and Value is _isOpen (1 open, 0 close).
	    				String urlStr = "http://" + main.App.SelectNode.DevIP + ":" + main.App.SelectNode.HttpPort + "/cfg.cgi?" + "User=" + TFun.urlParam(main.App.SelectNode.UserName) + "&Psd=" + TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=73&Chl=" + _channel + "&Value=" + _isOpen + "&s=" + (r.nextInt());
		    			HttpGet request = new HttpGet(urlStr);
						HttpResponse response = new DefaultHttpClient().execute(request);

						// A non-200 status posts no result, so no alert appears.
						if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
							String res = EntityUtils.toString(response.getEntity());
							if(res.equals("OK")){
								ipc.result(0);
							}
							else{
								ipc.result(1);
							}
						}
					} 
	    			catch (IOException e) {
						e.printStackTrace();
						// A network failure is reported with the failure alert.
						ipc.result(1);
					}
	    		}
				
	    	}
	    	else{//公网
	    		//查询状态
	    		if(-1 == _channel){
	    			// The same query is sent through the P2P tunnel, addressed by the node's UID
	    			// and UIDPsd.
	    			String urlStr = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=74&s=" + (r.nextInt());
	    			String res = lib.jthNet_GetURL(Chl, main.App.SelectNode.UID, main.App.SelectNode.UIDPsd, urlStr);
	    			
	    			if(null != res) Log.e("gyl", res);
	    			
	    			// Matches the LAN checks, and also treats a null reply as no answer.
	    			if( (null == res) || (res.equals("NO")) || (res.length() < 3) ){

					}
	    			else{
	    				if(res.subSequence(0, 1).equals("1")){
							_sta1 = 1;
						}
						else{
							_sta1 = 0;
						}
						
						if(res.subSequence(1, 2).equals("1")){
							_sta2 = 1;
						}
						else{
							_sta2 = 0;
						}
						
						if(res.subSequence(2, 3).equals("1")){
							_sta3 = 1;
						}
						else{
							_sta3 = 0;
						}
	    			}
	    		}
	    		//设置状态
	    		else{
	    			String urlStr = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=73&Chl=" + _channel + "&Value=" + _isOpen + "&s=" + (r.nextInt());
	    			String res = lib.jthNet_GetURL(Chl, main.App.SelectNode.UID, main.App.SelectNode.UIDPsd, urlStr);
	    			
	    			// A null reply posts nothing, so no alert is shown.
	    			if(null != res){
		    			if(res.equals("OK")){
							ipc.result(0);
						}
						else{
							ipc.result(1);
						}
	    			}
	    		}

	    	}
		}
	}
	
	/* 使handler继承Handler，这样才可以去实现handleMessage()方法 */
	class IPCHandler extends Handler {
		actGpioCtrl activity;
		int length ;
		IPCHandler(actGpioCtrl s) {
			activity = s;
		}

		@Override
		public void handleMessage(Message msg) { // 接受到别的线程发送的消息
			super.handleMessage(msg);
			// A reply that comes after the screen was left shows nothing.
			if (isFinishing())
				return;
			// what 0 is a confirmed set, and 1 is a refused or failed one.
			switch (msg.what) {
				case 0:

					new AlertDialog.Builder(actGpioCtrl.this)  
				    .setIcon(android.R.drawable.ic_dialog_info)   
				    .setTitle(R.string.Prompt)   
				    .setMessage(R.string.SetSuccess)   
				    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {   
					    public void onClick(DialogInterface dialog, int whichButton) {  
					    	// Only the success alert closes the screen; after a failure the user
					    	// can try again.
					    	finish();
					    }   
				    })
				    .show();  
	
					break;
			
				case 1:
					new AlertDialog.Builder(actGpioCtrl.this)  
				    .setIcon(android.R.drawable.ic_dialog_info)   
				    .setTitle(R.string.Prompt)   
				    .setMessage(R.string.SetFail)   
				    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {   
					    public void onClick(DialogInterface dialog, int whichButton) {   
					    }   
				    })
				    .show();      
					break;
			}
		}
		
		public void result(int flag) {
			// The flag is used both as what and, boxed, as obj; the message targets ipc, which is
			// this handler.
			Message m = Message.obtain(ipc, flag, flag);
			sendMessage(m);
		}
	}
	/**
	 * Created in a field initializer, so the handler is bound to the thread that constructs the
	 * activity.
	 */
	public IPCHandler ipc = new IPCHandler(this);
}
