/*
 * Shows a read-only information list for the selected camera. onCreate fills Items with localized
 * labels, shows a loading dialog, starts GetThread and arms a 5-second timer. GetThread fetches a
 * CGI reply, either by plain HTTP or through lib.jthNet_GetURL for P2P nodes. It parses
 * "key=value" lines into eleven values, appends each to its label in inforItems and posts message
 * 0 through ipc. If isFinished is still false when the timer fires, the timer dismisses the dialog
 * and posts message 1, which shows a load-failure alert. The handler puts inforItems or the bare
 * labels into the ListView depending on isFinished.
 */
package com.privivel.ipcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

import java.util.Timer;
import java.util.TimerTask;

public class actDevInfo extends TMyBaseActivity{
	/**
	 * Passed as the first argument of lib.jthNet_GetURL; nothing in this class changes it from 0.
	 */
	public int Chl = 0;//面板通道
	
	ListView list;
	
	/**
	 * One-shot 5-second timeout; cancelled by message 0 or by onDestroy.
	 */
	Timer timer = new Timer();
	/**
	 * Written by GetThread and read by the timer task and the handler; it decides whether values
	 * or only labels are shown.
	 */
	boolean isFinished;
	
	NotificationManager notificationManager;
	
	ProgressDialog mydialog;
	
	/**
	 * Index order here must match the order GetThread uses to build inforItems.
	 */
	String[] Items = new String[11];//"设备名称",型号,序列号,软件版本,磁盘总容量,磁盘剩余容量,网络连接状态,UPNP状态,WLAN状态,P2P状态,DDNS域名
	/**
	 * Filled only when the device reply is non-empty; each entry is the label followed directly by
	 * its value.
	 */
	String[] inforItems = new String[11];//将要在面板上显示的信息
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.dev_info);
		
		notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		list = (ListView) this.findViewById(R.id.list);
		
		// Indeterminate dialog; message 0 or the timeout dismisses it, whichever comes first.
		mydialog = ProgressDialog.show(actDevInfo.this, this.getString(R.string.Prompt), this.getString(R.string.InfoLoading), true);

		// Each label starts with a space, and the value is appended with no separator, e.g. " " +
		// label + "Cam1".
		Items[0] = " " + this.getString(R.string.INFO_DevName);
		Items[1] = " " + this.getString(R.string.INFO_DevModal);
		Items[2] = " " + this.getString(R.string.INFO_SN);
		Items[3] = " " + this.getString(R.string.INFO_SoftVersion);
		Items[4] = " " + this.getString(R.string.DISK_DiskSize);
		Items[5] = " " + this.getString(R.string.DISK_FreeSize);
		Items[6] = " " + this.getString(R.string.INFO_ethLinkStatus);
		Items[7] = " " + this.getString(R.string.INFO_upnpStatus);	
		Items[8] = " " + this.getString(R.string.INFO_WlanStatus);
		Items[9] = " " + this.getString(R.string.INFO_p2pStatus);
		Items[10] = " " + this.getString(R.string.NET_DDNSDomain);

		// Started only after Items is filled, because the thread reads Items when it builds
		// inforItems.
		GetThread infoThread = new GetThread();
		infoThread.start();

		// Runs on the Timer's own thread, so it posts message 1 and lets the handler build the
		// alert.
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				if(!isFinished){
					mydialog.dismiss();
					ipc.SendMsg(1);
				}
			}        
			},5000);//5S
		
		// Registered so that the Exit menu item can finish this screen together with the others in
		// the list.
		main.KillLst.add(this);
		forbidScreenLock();
	}
	
	@Override
	protected void onDestroy() {
		// A closed screen shows no load alert: the timeout and its queued message end here.
		timer.cancel();
		ipc.removeMessages(1);
		super.onDestroy();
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
	
	//禁止锁屏幕
	private void forbidScreenLock(){
		// Keeps the display on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	class GetThread extends Thread {
	    public GetThread() {}
	    public void run() { 
    		isFinished = false;
    		// The CGI URL comes from TFun.FormatCGI with the node's address, port and login, and
    		// request code 28.
    		String urlStr = TFun.FormatCGI(main.App.SelectNode.DevIP, main.App.SelectNode.HttpPort, main.App.SelectNode.UserName, main.App.SelectNode.Password, 28, "");
    		String msg = null;
			// LAN nodes are fetched directly; P2P nodes go through the SDK tunnel using the node's
			// UID and UIDPsd.
			if(main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P){//局域网
				msg = TFun.httpGet(urlStr);
			}
			else{
				msg = lib.jthNet_GetURL(Chl, main.App.SelectNode.UID, main.App.SelectNode.UIDPsd, urlStr);
			}
    		
    		// A null or empty reply posts nothing, so only the timer ends the wait, with message
    		// 1.
    		if((msg != null) && (msg.length() > 0)){
    			//返回DevInfo数据
    			Log.e("gyl", msg);
    			// Each line is tested against every key, and a later matching line overwrites an
    			// earlier value. Example: INFO_DevName="Cam1"; gives "Cam1"; after the split, and
    			// Cam1 after the stripping below.
    			String[] arr = msg.split("\r\n");
    			
    			String DevName = "";
    			String DevModal = "";
    			String SN = "";
    			String SoftVersion = "";
    			String DiskSize  = "";
    			String FreeSize  = "";
    			String ethLinkStatus = "";
    			String upnpStatus = "";
    			String WlanStatus = "";
    			String p2pStatus = "";
    			String DDNSDomain = "";
    			
    			for(int i = 0; i < arr.length; i++){
    				// Set as soon as the reply has any line, so from here on a firing timer no
    				// longer posts the failure message.
    				isFinished = true;
    				
		   			if(arr[i].contains("INFO_DevName")){
		   				DevName = arr[i].split("=")[1];
		   			}
		   			if(arr[i].contains("INFO_DevModal")){
		   				DevModal = arr[i].split("=")[1];
		   			}
		   			if(arr[i].contains("INFO_SN")){
		   				SN = arr[i].split("=")[1];
		   			}
		   			if(arr[i].contains("INFO_SoftVersion")){
		   				SoftVersion = arr[i].split("=")[1];
		   			}		
		   			if(arr[i].contains("DISK_DiskSize")){
		   				DiskSize = arr[i].split("=")[1];
		   			}
		   			if(arr[i].contains("DISK_FreeSize")){
		   				FreeSize = arr[i].split("=")[1];
		   			}	
		   			if(arr[i].contains("INFO_ethLinkStatus")){
		   				ethLinkStatus = arr[i].split("=")[1];
		   			}
		   			if(arr[i].contains("INFO_upnpStatus")){
		   				upnpStatus = arr[i].split("=")[1];
		   			}
		   			if(arr[i].contains("INFO_WlanStatus")){
		   				WlanStatus = arr[i].split("=")[1];
		   			}
		   			if(arr[i].contains("INFO_p2pStatus")){
		   				p2pStatus = arr[i].split("=")[1];
		   			}		
		   			if(arr[i].contains("NET_DDNSDomain")){
		   				DDNSDomain = arr[i].split("=")[1];
		   			}

    			}
    			
    			DevName = DevName.replace(";", "").replace("\"", "");
    			DevModal = DevModal.replace(";", "").replace("\"", "");
    			SN = SN.replace(";", "").replace("\"", "");
    			SoftVersion = SoftVersion.replace(";", "").replace("\"", "");
    			DiskSize = DiskSize.replace(";", "").replace("\"", "");
    			FreeSize = FreeSize.replace(";", "").replace("\"", "");
    			ethLinkStatus = ethLinkStatus.replace(";", "");
    			ethLinkStatus = ethLinkStatus.replace("\"", "");
    			// Here "0" maps to Open, while the three flags below use "1" for Open. Any other
    			// value, including an empty one from a missing key, shows Close.
    			if(ethLinkStatus.equals("0")){
    				ethLinkStatus = getString(R.string.Open);
    			}
    			else{
    				ethLinkStatus = getString(R.string.Close);
    			}
    			
    			upnpStatus = upnpStatus.replace(";", "");
    			upnpStatus = upnpStatus.replace("\"", "");
    			// A missing INFO_upnpStatus line leaves "", which shows Close.
    			if(upnpStatus.equals("1")){
    				upnpStatus = getString(R.string.Open);
    			}
    			else{
    				upnpStatus = getString(R.string.Close);
    			}
    			
    			WlanStatus = WlanStatus.replace(";", "").replace("\"", "");
    			if(WlanStatus.equals("1")){
    				WlanStatus = getString(R.string.Open);
    			}
    			else{
    				WlanStatus = getString(R.string.Close);
    			}
    			
    			p2pStatus = p2pStatus.replace(";", "");
    			p2pStatus = p2pStatus.replace("\"", "");
    			if(p2pStatus.equals("1")){
    				p2pStatus = getString(R.string.Open);
    			}
    			else{
    				p2pStatus = getString(R.string.Close);
    			}
    			
    			DDNSDomain = DDNSDomain.replace(";", "").replace("\"", "");
    			
    			// Index i selects the value for label Items[i]; the eleven cases mirror the order
    			// of Items.
    			for(int i = 0; i < Items.length; i++){
    				if(i == 0){
    					inforItems[i] = Items[i] + DevName;
    				}
    				if(i == 1){
    					inforItems[i] = Items[i] + DevModal;
    				}
    				if(i == 2){
    					inforItems[i] = Items[i] + SN;
    				}
    				if(i == 3){
    					inforItems[i] = Items[i] + SoftVersion;
    				}
    				if(i == 4){
    					inforItems[i] = Items[i] + DiskSize;
    				}
    				if(i == 5){
    					inforItems[i] = Items[i] + FreeSize;
    				}
    				if(i == 6){
    					inforItems[i] = Items[i] + ethLinkStatus;
    				}
    				
    				if(i == 7){
    					inforItems[i] = Items[i] + upnpStatus;
    				}
    				
    				if(i == 8){
    					inforItems[i] = Items[i] + WlanStatus;
    				}
    				
    				if(i == 9){
    					inforItems[i] = Items[i] + p2pStatus;
    				}
    				
    				if(i == 10){
    					inforItems[i] = Items[i] + DDNSDomain;
    				}
    			}   			
    			
    			isFinished = true;
    			// Posted only after inforItems is complete, so the handler never shows a partly
    			// built array.
    			ipc.SendMsg(0);
    		}
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Exit and Cancel items are taken by position, so they depend on the item order in
		// R.menu.activity_main.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		
		// Here is exit item
		MenuItem menuExit = menu.getItem(0);
		// Here is cancel item
		MenuItem menuCancel = menu.getItem(1);
		
		menuExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				//取消通知
				notificationManager.cancelAll();
				
				// Finishes every registered screen, this one included.
				for(Activity act : main.KillLst){
					act.finish();
				}
				
				return false;
			}
		});
		
		menuCancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {			
				return false;
			}
		});
		
		return true;
	}
	/* 使handler继承Handler，这样才可以去实现handleMessage()方法 */
	class IPCHandler extends Handler {
		actDevInfo activity;
		int length ;
		IPCHandler(actDevInfo s) {
			activity = s;
		}

		@Override
		public void handleMessage(Message msg) { // 接受到别的线程发送的消息
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					// Stops the timeout so it cannot post message 1 after the list is shown.
					timer.cancel();
					mydialog.dismiss();
					
					// isFinished picks the labels with values; otherwise only the labels are
					// listed.
					if(isFinished) list.setAdapter(new ArrayAdapter<String>(actDevInfo.this,R.layout.dev_info1, inforItems));//设置Adapter

					else list.setAdapter(new ArrayAdapter<String>(actDevInfo.this,R.layout.dev_info1, Items));//设置Adapter
		
					break;
			
				// The timer task has already dismissed the loading dialog; the alert's OK button
				// only closes the alert.
				case 1:
					new AlertDialog.Builder(actDevInfo.this)  
				    .setIcon(android.R.drawable.ic_dialog_info)   
				    .setTitle(R.string.Prompt)   
				    .setMessage(R.string.InfoLoadFail)   
				    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {   
					    public void onClick(DialogInterface dialog, int whichButton) {   
					    }   
				    })
				    .show();       
					
					if(isFinished) list.setAdapter(new ArrayAdapter<String>(actDevInfo.this,R.layout.dev_info1, inforItems));//设置Adapter

					else list.setAdapter(new ArrayAdapter<String>(actDevInfo.this,R.layout.dev_info1, Items));//设置Adapter
					
					break;
			}
		}
		
		public void SendMsg(int flag) {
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
