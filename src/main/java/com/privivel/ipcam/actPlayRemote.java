/*
 * Plays one remote recording full screen. onCreate registers the activity in main.KillLst, links
 * the REBufferView to this activity, reads recFileIndex from the intent and shows a loading
 * dialog. onResume looks that index up in actRemoteFileLst.recFileLst and calls play, so play runs
 * again on every resume. Back and the exit handler both stop the view before finishing.
 */
package com.privivel.ipcam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.privivel.wifiipcam.R;

public class actPlayRemote extends TMyBaseActivity{
	public static int Chl=0;
	
	int cnxWid;
	int cnxHei;
	public REBufferView mRecoder;
	NotificationManager notificationManager;
	int screenWidth;
	int screenHeight;
	int recFileIndex;
	int highcpufreq;
	boolean showDialog;
	dlgloadDlg lod;
	
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.playremote);
		SetLanguage();
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
		
		Log.e("gyl", "on create");
		
		main.KillLst.add(actPlayRemote.this);
		mRecoder = (REBufferView)findViewById(R.id.recoder);
		// The view holds this activity in its cnx field.
		mRecoder.cnx = actPlayRemote.this;
		
		// The starting intent must carry extras; a missing recFileIndex reads as 0, and the index
		// must be valid for recFileLst when onResume runs.
		recFileIndex = getIntent().getExtras().getInt("recFileIndex");
		lod = new dlgloadDlg(actPlayRemote.this);
		lod.dialogShow();
		showDialog=true;
	}

	@Override
	protected void onResume() {
	    super.onResume();

	    Log.e("gyl", "on resume");
	       
	    WindowManager manage = getWindowManager();
	    Display display = manage.getDefaultDisplay();
	    
	    // Refreshed on each resume but not read elsewhere in this file.
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	    
        // Selection is done here rather than in onCreate, so returning to the activity plays the
        // same entry again.
        mRecoder.SelectRecNode = actRemoteFileLst.recFileLst.get(recFileIndex);
        mRecoder.play();
        	        
        forbidScreenLock();
	}
	
	protected void onPause()
	{
		super.onPause();
		
		Log.e("gyl", "on pause");
	}
	
	private void forbidScreenLock() 
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_main, menu );
		
		MenuItem menuExit = menu.getItem(0);
		MenuItem menuCancel = menu.getItem(1);
		
		menuExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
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

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// SetLanguage runs again after every configuration change, as it does in onCreate.
		SetLanguage();
	}
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{ 

		// Only Back is acted on: it stops playback and finishes; super.onKeyDown is never called.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{ 
			mRecoder.stop();
			finish();
		} 

		return false; 
	} 
	

	/**
	 * Click handler taking a View; it does the same stop-then-finish as Back.
	 */
	public void exit(View v)
	{
		mRecoder.stop();
		finish();			
	}
	
	
}
