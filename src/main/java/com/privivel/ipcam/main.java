/*
 * Shows the saved camera devices in a list and lets the user add, edit, delete, search for and
 * open them. onCreate binds the alarm service, restores the saved language and sizes the header.
 * onResume then rebuilds the thumbnails and the adapter, takes a wake lock, and starts both the
 * connection-info thread and a once-per-second network watcher. A LAN search runs on GetThread and
 * hands its result to the ipc handler, which merges it into NodeLst on the UI thread, saves it and
 * redraws. The static NodeLst, ImgLst and App are shared with other screens.
 */
package com.privivel.ipcam;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class main extends TMyBaseActivity 
{	
	/**
	 * Shared state read and written across screens: screen size in pixels, the selected node, the
	 * background flag that stops the network watcher, and the current network type.
	 */
	public static TApp App 						= new TApp();
	/**
	 * The device list behind the ListView. A row position is an index into this list, and the
	 * "key" sent to the edit screen is such an index turned into a string.
	 */
	public static ArrayList<TDevNode> NodeLst	= new ArrayList<TDevNode>();
	/**
	 * Activities that the Exit menu item finishes together. This screen adds itself in onCreate
	 * and removes itself in onDestroy.
	 */
	public static ArrayList<Activity> KillLst	= new ArrayList<Activity>();
	/**
	 * Thumbnails in the same order as NodeLst, one per node. listAdapter.getView reads the entry
	 * at the row's position, so LoadNodeBmp must rebuild this whenever NodeLst changes length.
	 */
	public static ArrayList<Bitmap> ImgLst		= new ArrayList<Bitmap>();
	
	/**
	 * Set only in conn.onServiceConnected. Every use is guarded by IsAlmBind, because binding
	 * completes some time after bindService returns.
	 */
	private TAlarmService.AlarmBinder AlmBind;
	boolean IsAlmBind;
	
	NotificationManager notificationManager;
	
	/**
	 * Stops a second search thread from starting while one runs. onClick_Search sets it on the UI
	 * thread, and GetThread clears it on its own thread once the result is posted.
	 */
	boolean IsSearching;
	
	/**
	 * Built once in onCreate around setView and reused. The Alarm Set menu item reloads the switch
	 * states before each show.
	 */
	Dialog dialogSet; 
	View setView;
	ToggleButton tg1,tg2,tg3;
	TextView tx1,tx2,tx3;
	/**
	 * Name of the preferences file that holds the alarm switches ("vib", "sound", "capture") and
	 * the timer choice ("timer").
	 */
	public String ALMSET = "almarm set";
	/**
	 * First visible row recorded on a tap and restored by onResume through setSelection. It stays
	 * -1 until the first tap.
	 */
	int ItemPosition = -1;
	
	TableLayout lay;TableRow row;
	ImageButton BtnSearch,BtnAdd,BtnLanguage,BtnHelp, BtnAlarm;
	ListView list;
	AdapterView.OnItemClickListener ItemClickListener;
	AdapterView.OnItemLongClickListener ItemLongClickListener;
	
	RelativeLayout layhelp;

	/**
	 * Pending choice in the timer dialog. It is written to preferences only when OK is pressed.
	 */
	int timerItem;
	/**
	 * Position of the last tapped or long-pressed row. The long-press menu reads it again when an
	 * entry is chosen, rather than capturing the node.
	 */
	int ItemIndex;
	
	private MenuItem mAlarmSet;
	private MenuItem mExit;
	private MenuItem mCancel;
	private MenuItem mTimerset;
	
	dlgHelp help;
	
	String PREFERENCES_NAME = "LANGUAGE";
	/**
	 * Index into the five language entries (0 to 4). A value of -1 means nothing is saved, so the
	 * system locale is left alone.
	 */
	int lanChoice = -1;
	
	/**
	 * Only logged in onCreate; nothing shown here changes it.
	 */
	static int timeCnt = 0;
	/**
	 * Counts finished connection-info rounds. The ipc handler increments it on
	 * Msg_GetConnInfoFromSvrOver.
	 */
	public static int GetConnInfoFromSvr_Total = 0;
		
	/////////////****唤醒cpu*//////////////////
	PowerManager powerManager = null;
	/**
	 * A new lock is acquired in every onResume. It is released in onPause and in onDestroy if it
	 * is still held.
	 */
	PowerManager.WakeLock wakeLock = null;
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        TFun.printf("onCreate()");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TApp.UsePrivateFile(this);
      // BIND_AUTO_CREATE creates the alarm service if it is not running. The binder arrives later
      // through conn, so AlmBind cannot be used during onCreate.
      Intent intent = new Intent(main.this, TAlarmService.class);
	  bindService(intent, conn, Context.BIND_AUTO_CREATE);
	  LayoutInflater factory = LayoutInflater.from(this);
	  // setView must be inflated before onCreateDialog(1), because the dialog embeds it; in the
	  // other order the dialog would be built around a null view.
	  setView = factory.inflate(R.layout.alarm_set, null);
	  dialogSet = onCreateDialog(1);
	  tg1 = (ToggleButton) setView.findViewById(R.id.tg11);
	  tg2 = (ToggleButton) setView.findViewById(R.id.tg22);
	  tg3 = (ToggleButton) setView.findViewById(R.id.tg33);
	  tx1 = (TextView) setView.findViewById(R.id.text1);
	  tx2 = (TextView) setView.findViewById(R.id.text2);
	  tx3 = (TextView) setView.findViewById(R.id.text3);
	  // The alarm layout has two sections; this screen always hides one and shows the other.
	  LinearLayout hide = (LinearLayout) setView.findViewById(R.id.hide);
	  hide.setVisibility(View.GONE);
	  LinearLayout show = (LinearLayout) setView.findViewById(R.id.show);
	  show.setVisibility(View.VISIBLE);
	  // The saved language is applied before setContentView so that the layout inflates with the
	  // chosen strings. For example, a choice of 2 sets ENGLISH. Any value other than 0 to 4 still
	  // calls updateConfiguration, but with no locale set.
	  SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	  lanChoice = preferences.getInt("choice", -1);
	  if(-1!=lanChoice)
	  {
	  	Configuration config = new Configuration();
		if(lanChoice == 0)
		{
			config.locale = Locale.CHINESE;   
		}
		else if(1 == lanChoice)
		{
			config.locale = Locale.TAIWAN;   
		}
		else if(2==lanChoice)
		{
			config.locale = Locale.ENGLISH;   
		}
		else if(3==lanChoice)
		{
			config.locale = Locale.KOREAN;   
		}
		else if(4==lanChoice)
		{
			config.locale = new Locale("th");   
		}
		getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
        setContentView(R.layout.main);
        
        // The listeners are created now but attached to the list only in onResume and in the
        // places that rebuild the adapter.
        initClickListeners();
        // Registers this screen so that the Exit menu item can finish it.
        KillLst.add(this);
        
        BtnSearch 				= (ImageButton) findViewById(R.id.BtnSearch);
        BtnAdd 					= (ImageButton) findViewById(R.id.BtnAdd);
        lay						= (TableLayout) findViewById(R.id.lay);
        row                     = (TableRow) findViewById(R.id.row);
        BtnLanguage				= (ImageButton) findViewById(R.id.BtnLanguage);
        layhelp                 = (RelativeLayout) findViewById(R.id.layhelp);
        BtnHelp					= (ImageButton) findViewById(R.id.BtnHelp);
        BtnAlarm                = (ImageButton) findViewById(R.id.BtnImgShow);
        list					= (ListView)   	findViewById(R.id.list);   
        
        // Display width and height in pixels. Other screens read them through App.
        WindowManager manage = getWindowManager();
        Display display 	 = manage.getDefaultDisplay();
        App.ScreenWidth  = display.getWidth();
        App.ScreenHeight = display.getHeight();
        
    		// In portrait the header is scaled from the screen width. On a 720-pixel-wide screen
    		// the search and add buttons are 90x90, the header is 120 tall, and the row top margin
    		// is 15.
    		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
	    		
	            TableRow.LayoutParams btnparams = new TableRow.LayoutParams(App.ScreenWidth/8,App.ScreenWidth/8);
	            btnparams.leftMargin = 10;
	            BtnSearch.setLayoutParams(btnparams);
	            TableRow.LayoutParams btnparam = new TableRow.LayoutParams(App.ScreenWidth/8,App.ScreenWidth/8);
	            btnparam.rightMargin = 10;
	            BtnAdd.setLayoutParams(btnparam);
	        	
	        	TableLayout.LayoutParams params = new TableLayout.LayoutParams(App.ScreenWidth,App.ScreenWidth/6);
	    		lay.setLayoutParams(params);
	    		
	          	TableRow.LayoutParams rowParams = new TableRow.LayoutParams(); 
			    rowParams.topMargin = App.ScreenWidth/48;  
			    row.setLayoutParams(rowParams);
	    		// Only screens shorter than 500 pixels resize the bottom bar. The bar is a ninth
	    		// of the height, and its buttons are 8 pixels smaller and pushed down 8. At a
	    		// height of 480 the bar is 53 pixels and the buttons are 45.
	    		if(App.ScreenHeight<500){
			    	RelativeLayout.LayoutParams pamlay = new RelativeLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight/9);
			    	pamlay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layhelp.setLayoutParams(pamlay);

					
			    	RelativeLayout.LayoutParams pambtn = new RelativeLayout.LayoutParams(App.ScreenHeight/9-8,App.ScreenHeight/9-8);
			    	pambtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    	pambtn.topMargin = 8;
					BtnHelp.setLayoutParams(pambtn);
					
			    	RelativeLayout.LayoutParams pamalm = new RelativeLayout.LayoutParams(App.ScreenHeight/9-8,App.ScreenHeight/9-8);
			    	pamalm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    	pamalm.topMargin = 8;
			    	BtnAlarm.setLayoutParams(pamalm);
			    	
			    	pamalm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    	pamalm.topMargin = 8;
			    	BtnAlarm.setLayoutParams(pamalm);
			    	 
			    	// The language button is a fifth of the width wide and an eighth tall, 50
			    	// pixels from the left. It is sized only in this portrait small-screen case.
			    	RelativeLayout.LayoutParams pamlan = new RelativeLayout.LayoutParams(App.ScreenWidth/5,App.ScreenWidth/8);
			    	pamlan.leftMargin = 50;
			    	pamlan.topMargin = 8;
			    	BtnLanguage.setLayoutParams(pamlan);
	    		}
    		} else{
	            // In landscape the header scales from the screen height, the short side. At a
	            // height of 480 the buttons are 60x60, the header is 80, and the row margin is 10.
	            TableRow.LayoutParams btnparams = new TableRow.LayoutParams(App.ScreenHeight/8,App.ScreenHeight/8);
	            btnparams.leftMargin = 10;
	            BtnSearch.setLayoutParams(btnparams);
	            TableRow.LayoutParams btnparam = new TableRow.LayoutParams(App.ScreenHeight/8,App.ScreenHeight/8);
	            btnparam.rightMargin = 10;
	            BtnAdd.setLayoutParams(btnparam);
	        	
	        	TableLayout.LayoutParams params = new TableLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight/6);
	    		lay.setLayoutParams(params);
	    		
	          	TableRow.LayoutParams rowParams = new TableRow.LayoutParams(); 
			    rowParams.topMargin = App.ScreenHeight/48;;
			    row.setLayoutParams(rowParams);

	    		// In landscape the small-screen test uses the width instead of the height.
	    		if(App.ScreenWidth<500){
			    	RelativeLayout.LayoutParams pamlay = new RelativeLayout.LayoutParams(App.ScreenWidth,App.ScreenWidth/9);
			    	pamlay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layhelp.setLayoutParams(pamlay);

					
			    	RelativeLayout.LayoutParams pambtn = new RelativeLayout.LayoutParams(App.ScreenWidth/9-8,App.ScreenWidth/9-8);
			    	pambtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    	pambtn.topMargin = 8;
					BtnHelp.setLayoutParams(pambtn);
					
			    	RelativeLayout.LayoutParams pamalm = new RelativeLayout.LayoutParams(App.ScreenHeight/9-8,App.ScreenHeight/9-8);
			    	pamalm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    	pamalm.topMargin = 8;
			    	BtnAlarm.setLayoutParams(pamalm);
	    		}
    		}
				
		// No search is running when the screen opens; a search starts only from onClick_Search.
		IsSearching = false;
		help = new dlgHelp(this);
		Log.e("gyl", "on create timeCnt " + timeCnt);
		// Keeps the display from turning off while this window is shown.
		forbidScreenLock();

		// Used by backNotification and by the Exit menu item, which cancels all of this app's
		// notifications.
		notificationManager = (NotificationManager)main.this.getSystemService(NOTIFICATION_SERVICE);

		// Fills NodeLst from storage before onResume builds the adapter. An IOException is only
		// printed, and creation goes on.
		try {
			TApp.LoadFromFile(NodeLst);

		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }
    
	/**
	 * Handles only id 1, the alarm-settings dialog built around setView; any other id gives null.
	 * onCreate calls this directly, so one dialog instance is reused.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		TFun.printf("onCreateDialog()");
		Dialog dialogRC = null;
		switch (id) 
		{
		case 1:
			dialogRC = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)                 
			.setView(setView) 
			.setTitle(R.string.AlarmSet)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				// commit writes the three switch states synchronously. They are on disk before the
				// alarm service is asked to refresh.
				SharedPreferences agPreferences=getSharedPreferences(ALMSET, MODE_PRIVATE);
				SharedPreferences.Editor editor = agPreferences.edit();
				editor.putBoolean("vib",tg1.isChecked());
				editor.putBoolean("sound", tg2.isChecked());
				editor.putBoolean("capture", tg3.isChecked());
				editor.commit();
				

				// The refresh is skipped when the service has not connected yet.
				if(IsAlmBind){
					AlmBind.freshMsg();
				}

				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			})
			.create();
			break;
		}
		
		return dialogRC;
	}
	
	 /**
	  * Re-finds every view and redoes all sizing after setContentView has replaced the layout.
	  * Without this, the fields would still point at views from the discarded layout. Called from
	  * onConfigurationChanged and after a language is chosen. It ends by re-reading the saved
	  * nodes and attaching a new adapter.
	  */
	 void init()
	 {	
		 // Menu items exist only after onCreateOptionsMenu has run. When they exist they are
		 // retitled so that they follow a language change.
		 if(mExit != null)
		 {
			mCancel.setTitle(getString(R.string.Cancel));
			mExit.setTitle(getString(R.string.exit));
  	 	 	mAlarmSet.setTitle(getString(R.string.alarmset));
  	 	 	mTimerset.setTitle(getString(R.string.TimerSet));
		 }
		 BtnSearch 	    = (ImageButton) findViewById(R.id.BtnSearch);
		 BtnAdd         = (ImageButton) findViewById(R.id.BtnAdd);
		 lay			= (TableLayout) findViewById(R.id.lay);
		 row            = (TableRow) findViewById(R.id.row);
		 BtnLanguage	= (ImageButton) findViewById(R.id.BtnLanguage);
		 layhelp        = (RelativeLayout) findViewById(R.id.layhelp);
		 BtnHelp		= (ImageButton) findViewById(R.id.BtnHelp);
		 BtnAlarm       = (ImageButton) findViewById(R.id.BtnImgShow);
		 WindowManager manage = getWindowManager();
	  	 Display display = manage.getDefaultDisplay();
	     App.ScreenWidth  = display.getWidth();
	     App.ScreenHeight = display.getHeight();
		 if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
        	TableRow.LayoutParams btnparams = new TableRow.LayoutParams(App.ScreenWidth/8,App.ScreenWidth/8);
            btnparams.leftMargin = 10;
            BtnSearch.setLayoutParams(btnparams);
            TableRow.LayoutParams btnparam = new TableRow.LayoutParams(App.ScreenWidth/8,App.ScreenWidth/8);
            btnparam.rightMargin = 10;
            BtnAdd.setLayoutParams(btnparam);
 
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(App.ScreenWidth,App.ScreenWidth/6);
			lay.setLayoutParams(params);
			
          	TableRow.LayoutParams rowParams = new TableRow.LayoutParams(); 
		    rowParams.topMargin = App.ScreenWidth/48;  
		    row.setLayoutParams(rowParams);
		    		
    		if(App.ScreenHeight<500){
		    	RelativeLayout.LayoutParams pamlay = new RelativeLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight/9);
		    	pamlay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layhelp.setLayoutParams(pamlay);
			    	
		    	RelativeLayout.LayoutParams pambtn = new RelativeLayout.LayoutParams(App.ScreenHeight/9-8,App.ScreenHeight/9-8);
    	    	pambtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	    	pambtn.topMargin = 8; 
				BtnHelp.setLayoutParams(pambtn);
					
				RelativeLayout.LayoutParams pamalm = new RelativeLayout.LayoutParams(App.ScreenHeight/9-8,App.ScreenHeight/9-8);
		    	pamalm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    	pamalm.topMargin = 8; 
		    	BtnAlarm.setLayoutParams(pamalm);   

		    	
		    	pamalm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    	pamalm.topMargin = 8; 
		    	BtnAlarm.setLayoutParams(pamalm);
		    	
		    	RelativeLayout.LayoutParams pamlan = new RelativeLayout.LayoutParams(App.ScreenWidth/5,App.ScreenWidth/8);
		    	pamlan.leftMargin = 50;
		    	pamlan.topMargin = 8; 
		    	BtnLanguage.setLayoutParams(pamlan);
    		}
		 }
		 else{
	            TableRow.LayoutParams btnparams = new TableRow.LayoutParams(App.ScreenHeight/8,App.ScreenHeight/8);
	            btnparams.leftMargin = 10;
	            BtnSearch.setLayoutParams(btnparams);
	            TableRow.LayoutParams btnparam = new TableRow.LayoutParams(App.ScreenHeight/8,App.ScreenHeight/8);
	            btnparam.rightMargin = 10;
	            BtnAdd.setLayoutParams(btnparam);
	        	
	        	TableLayout.LayoutParams params = new TableLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight/6);
	    		lay.setLayoutParams(params);
	    		
	          	TableRow.LayoutParams rowParams = new TableRow.LayoutParams(); 
			    rowParams.topMargin = App.ScreenHeight/48;
			    row.setLayoutParams(rowParams);
	    		if(App.ScreenWidth<500){
	    			RelativeLayout.LayoutParams pamlay = new RelativeLayout.LayoutParams(App.ScreenWidth,App.ScreenWidth/9);
			    	pamlay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layhelp.setLayoutParams(pamlay);

			    	RelativeLayout.LayoutParams pambtn = new RelativeLayout.LayoutParams(App.ScreenWidth/9-8,App.ScreenWidth/9-8);
			    	pambtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    	pambtn.topMargin = 8; 
					BtnHelp.setLayoutParams(pambtn);
					
					RelativeLayout.LayoutParams pamalm = new RelativeLayout.LayoutParams(App.ScreenHeight/9-8,App.ScreenHeight/9-8);
			    	pamalm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    	pamalm.topMargin = 8; 
			    	BtnAlarm.setLayoutParams(pamalm);
			    	
				}
		 }
		// A new help dialog is created so that its texts come from the current resources.
		help = new dlgHelp(this);
		
		// Marks the screen as in the foreground. This does not restart the network watcher; only
		// onResume does that.
		App.IsBackGround = false;
		list   = (ListView)   findViewById(R.id.list);
		
		// List height in portrait is the screen height minus a 54 dp bar, the header (width/6) and
		// a 25 dp title. At 720x1280 and density 2 that is 1280-108-120-50 = 1002 pixels.
		int titleHight = dip2px(this, 25);
		int alarmButtonHight=dip2px(this, 54);
		App.ScreenWidth  = display.getWidth();
		App.ScreenHeight = display.getHeight();
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight-alarmButtonHight-App.ScreenWidth/6-titleHight);
			list.setLayoutParams(layoutParams);
			
		}else{
			// Landscape subtracts a fixed 130 pixels plus the title height.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight-130-titleHight);
			list.setLayoutParams(layoutParams);
		}
		   
	    Log.e("gyl", "resume");
	    		
		try {
			// The node list is read again from storage so the new adapter shows the saved devices.
			// A failure is only printed.
			TApp.LoadFromFile(NodeLst);
			Log.e("LoadFromFile", " init() count:" + NodeLst.size());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		TFun.printf("list.setAdapter //init()");
		// The new layout's ListView has no adapter or listeners, so both are attached here.
		list.setAdapter(new listAdapter(this));
		list.setOnItemClickListener(ItemClickListener);
		list.setOnItemLongClickListener(ItemLongClickListener);
	 }
	    
	private void forbidScreenLock()
    {   
        TFun.printf("forbidScreenLock()");
    	// Keeps the screen on only while this window is visible, unlike the wake lock taken in
    	// onResume.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
    }
	 
	/**
	 * Runs for configuration changes that this activity handles itself instead of being recreated.
	 * Each orientation branch reloads the layout and calls init, which sizes everything for the
	 * current orientation. The sizing that follows repeats the work using fresh display values.
	 */
	@Override   
	public void onConfigurationChanged(Configuration newConfig)   
	{   
		super.onConfigurationChanged(newConfig);   
        TFun.printf("onConfigurationChanged()");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	this.setContentView(R.layout.main);
        	init();
        	WindowManager manage = getWindowManager();
     	    Display display = manage.getDefaultDisplay();
     	    App.ScreenWidth  = display.getWidth();
     	    App.ScreenHeight = display.getHeight();
        	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	            TableRow.LayoutParams btnparams = new TableRow.LayoutParams(App.ScreenWidth/8,App.ScreenWidth/8);
	            btnparams.leftMargin = 10;
	            TableRow.LayoutParams btnparam = new TableRow.LayoutParams(App.ScreenWidth/8,App.ScreenWidth/8);
	            btnparam.rightMargin = 10;
	        	
	        	TableLayout.LayoutParams params = new TableLayout.LayoutParams(App.ScreenWidth,App.ScreenWidth/6);
	    		lay.setLayoutParams(params);
	    		
	          	TableRow.LayoutParams rowParams = new TableRow.LayoutParams(); 
			    rowParams.topMargin = App.ScreenWidth/48;  
			    row.setLayoutParams(rowParams);
	    		if(App.ScreenHeight<500){
			    	RelativeLayout.LayoutParams pamlay = new RelativeLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight/9);
			    	pamlay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layhelp.setLayoutParams(pamlay);

					
			    	RelativeLayout.LayoutParams pambtn = new RelativeLayout.LayoutParams(App.ScreenHeight/9-8,App.ScreenHeight/9-8);
			    	pambtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    	pambtn.topMargin = 8;
					BtnHelp.setLayoutParams(pambtn);
			    	
			    	RelativeLayout.LayoutParams pamalm = new RelativeLayout.LayoutParams(App.ScreenHeight/9-8,App.ScreenHeight/9-8);
			    	pamalm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    	pamalm.topMargin = 8;
			    	BtnAlarm.setLayoutParams(pamalm);
			    	
	    		}
        	} else{
	            TableRow.LayoutParams btnparams = new TableRow.LayoutParams(App.ScreenHeight/8,App.ScreenHeight/8);
	            btnparams.leftMargin = 10;
	            BtnSearch.setLayoutParams(btnparams);
	            TableRow.LayoutParams btnparam = new TableRow.LayoutParams(App.ScreenHeight/8,App.ScreenHeight/8);
	            btnparam.rightMargin = 10;
	            BtnAdd.setLayoutParams(btnparam);
	        	
	        	TableLayout.LayoutParams params = new TableLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight/6);
	    		lay.setLayoutParams(params);
	    		
	          	TableRow.LayoutParams rowParams = new TableRow.LayoutParams(); 
			    rowParams.topMargin = App.ScreenHeight/48;
			    row.setLayoutParams(rowParams);

	    		if(App.ScreenWidth<500){
			    	RelativeLayout.LayoutParams pamlay = new RelativeLayout.LayoutParams(App.ScreenWidth,App.ScreenWidth/9);
			    	pamlay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layhelp.setLayoutParams(pamlay);

					
			    	RelativeLayout.LayoutParams pambtn = new RelativeLayout.LayoutParams(App.ScreenWidth/9-8,App.ScreenWidth/9-8);
			    	pambtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    	pambtn.topMargin = 8;
					BtnHelp.setLayoutParams(pambtn);
					
					RelativeLayout.LayoutParams pamalm = new RelativeLayout.LayoutParams(App.ScreenHeight/9-8,App.ScreenHeight/9-8);
			    	pamalm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    	pamalm.topMargin = 8;
			    	BtnAlarm.setLayoutParams(pamalm);
	    		}
        	}
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	this.setContentView(R.layout.main);
        	init();
        	WindowManager manage = getWindowManager();
     	    Display display = manage.getDefaultDisplay();
     	    App.ScreenWidth  = display.getWidth();
     	    App.ScreenHeight = display.getHeight();
        	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	            TableRow.LayoutParams btnparams = new TableRow.LayoutParams(App.ScreenWidth/8,App.ScreenWidth/8);
	            btnparams.leftMargin = 10;
	            BtnSearch.setLayoutParams(btnparams);
	            TableRow.LayoutParams btnparam = new TableRow.LayoutParams(App.ScreenWidth/8,App.ScreenWidth/8);
	            btnparam.rightMargin = 10;
	            BtnAdd.setLayoutParams(btnparam);
	        	
	        	TableLayout.LayoutParams params = new TableLayout.LayoutParams(App.ScreenWidth,App.ScreenWidth/6);
	    		lay.setLayoutParams(params);
	    		
	          	TableRow.LayoutParams rowParams = new TableRow.LayoutParams(); 
			    rowParams.topMargin = App.ScreenWidth/48;  
			    row.setLayoutParams(rowParams);
        	}else{
	            TableRow.LayoutParams btnparams = new TableRow.LayoutParams(App.ScreenHeight/8,App.ScreenHeight/8);
	            btnparams.leftMargin = 10;
	            BtnSearch.setLayoutParams(btnparams);
	            TableRow.LayoutParams btnparam = new TableRow.LayoutParams(App.ScreenHeight/8,App.ScreenHeight/8);
	            btnparam.rightMargin = 10;
	            BtnAdd.setLayoutParams(btnparam);
	        	
	        	TableLayout.LayoutParams params = new TableLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight/6);
	    		lay.setLayoutParams(params);
	    		
	          	TableRow.LayoutParams rowParams = new TableRow.LayoutParams(); 
			    rowParams.topMargin = App.ScreenHeight/48;
			    row.setLayoutParams(rowParams);   		
        	}
        }
	}

	/**
	 * The menu items are taken by position (0 Exit, 1 Alarm Set, 2 Timer, 3 Cancel), so the order
	 * in the menu resource must match. Each listener returns false, which leaves normal menu
	 * handling in place.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.activity_dev, menu);
        TFun.printf("onCreateOptionsMenu()");
        mExit		= menu.getItem(0);
        mAlarmSet	= menu.getItem(1);
        mTimerset	= menu.getItem(2);
        mCancel		= menu.getItem(3);
  	 	mAlarmSet.setTitle(getString(R.string.alarmset));
  	 	mTimerset.setTitle(getString(R.string.TimerSet));

		mExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(MenuItem item) 
			{
				// Finishes every registered activity, including this one, then removes all
				// notifications, such as the one posted by backNotification.
				for(Activity act : KillLst) 
					act.finish();
				
				notificationManager.cancelAll();
				return false;
			}
		});
		mCancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(MenuItem item) 
			{
				return false;
			}
		});
		mAlarmSet.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(MenuItem item) 
			{
				// Loads the saved switches. Each one defaults to on if it was never saved.
				SharedPreferences preferences=getSharedPreferences(ALMSET, MODE_PRIVATE);
				tg1.setChecked(preferences.getBoolean("vib", true));
		  		tg2.setChecked(preferences.getBoolean("sound", true));
		  		tg3.setChecked(preferences.getBoolean("capture", true));
				// The dialog is shown before its texts are set. getButton returns the OK and
				// Cancel buttons only once the dialog has been shown, which is why those calls
				// come after show().
				dialogSet.show();
				tg1.setTextOn(getString(R.string.IsVibrate));
				tg1.setTextOff(getString(R.string.noIsVibrate));
				tg2.setTextOn(getString(R.string.IsSound));
				tg2.setTextOff(getString(R.string.noIsSound));
				tg3.setTextOn(getString(R.string.IsCapture));
				tg3.setTextOff(getString(R.string.noIsCapture));
				tx1.setText(getString(R.string.AlarmIsVibrate));
				tx2.setText(getString(R.string.AlarmIsSound));
				tx3.setText(getString(R.string.AlarmIsCapture));
				 // Setting the on and off labels does not change the text already shown. Each
				 // toggle's text is therefore set to match its current state.
				 if(tg1.isChecked())
					 tg1.setText(getString(R.string.IsVibrate));
				 else
					 tg1.setText(getString(R.string.noIsVibrate));
				 if(tg2.isChecked())
					 tg2.setText(getString(R.string.IsSound));
				 else
					 tg2.setText(getString(R.string.noIsSound));
				 if(tg3.isChecked())
					 tg3.setText(getString(R.string.IsCapture));
				 else 
					 tg3.setText(getString(R.string.noIsCapture));
								 
				
				  final   Button buttonPositive =   ((AlertDialog) dialogSet).getButton(DialogInterface.BUTTON_POSITIVE);
				  final Button  buttonNegative =   ((AlertDialog) dialogSet).getButton(DialogInterface.BUTTON_NEGATIVE);
				  buttonPositive.setText(getString(R.string.OK));
				  buttonNegative.setText(getString(R.string.Cancel));
				  return false;
			}
			
		});
		
		// The same preferences object supplies the initial selection; the OK handler opens the
		// file again to write to it.
		final SharedPreferences preferences=getSharedPreferences(ALMSET, MODE_PRIVATE);
		mTimerset.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(MenuItem item) 
			{
				final CharSequence[] items = {getString(R.string.almTouchStyle1), getString(R.string.almTouchStyle2), getString(R.string.almTouchStyle3)};
				// Starts from the saved value (default 1, the second entry), so pressing OK
				// without touching the list keeps that value.
				timerItem = preferences.getInt("timer", 1);
				new AlertDialog.Builder(main.this)
				.setIcon(android.R.drawable.ic_dialog_info)                 
				.setTitle(R.string.TimerSet) 
				.setSingleChoiceItems(items, preferences.getInt("timer", 1), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int item) 
					{										 
						timerItem = item;
					}
				})
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						Log.e("DevList", "timer set is " + timerItem);
						SharedPreferences agPreferences = getSharedPreferences(ALMSET, MODE_PRIVATE);
						SharedPreferences.Editor editor = agPreferences.edit();
						editor.putInt("timer", timerItem);
						editor.commit();						
						// The polling service is restarted only if it is already running, so it
						// picks up the new timer. If it is not running, saving the choice starts
						// nothing.
						boolean serviceStatus = isServiceStarted(main.this, "com.privivel.ipcam.TPollingService");
						if(serviceStatus)
						{
							Intent i1 = new Intent(main.this,TPollingService.class);
							stopService(i1);
							i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
							startService(i1);
						}
					}
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
					{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
							}
					}).show();
				
				return false;
			}
			
		});
				
		return true;
		
	}
	
	/**
	 * Returns true when a running service has exactly this fully qualified class name. A
	 * SecurityException from the system counts as not running.
	 */
	public boolean isServiceStarted(Context context, String serviceClassName)
	{
	   try
	   {
		   	boolean isStarted = false;
		   	ActivityManager am 						  = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		   	List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
		   	for(ActivityManager.RunningServiceInfo service : serviceList)
		   	{
		   		if (serviceClassName.equals(service.service.getClassName()))
		   		{
		   			isStarted = true;
		   			break;
		   		}
		   	}
		   	return isStarted;
	   }
	   catch (SecurityException e) 
	   {
		   e.printStackTrace();
		   return false;
	   }
	}
	
	/**
	 * Back does not finish this activity. It sends a HOME intent instead, sets the background flag
	 * that ends the network watcher loop, and posts a notification that leads back here. The
	 * method returns false for every key and never calls super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
        TFun.printf("onKeyDown()");
		if(keyCode==KeyEvent.KEYCODE_BACK)   
        {   
			App.IsBackGround = true;
     
			Intent i = new Intent(Intent.ACTION_MAIN);   
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
			i.addCategory(Intent.CATEGORY_HOME);   
			startActivity(i);
			backNotification();
        }
		return false;
	}
	 
	 /**
	  * Posts notification id 0 with a PendingIntent that reopens main. Because the id is fixed,
	  * pressing Back repeatedly replaces one notification instead of stacking them.
	  * FLAG_AUTO_CANCEL removes it once it is tapped.
	  */
	 private void backNotification()
	 {
		 TFun.printf("backNotification()");
		 Intent intent = new Intent(main.this,main.class);
         PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
         Notification alarmNotification = new Notification();   
         alarmNotification.icon = R.drawable.icon_np;   
         alarmNotification.tickerText = getString(R.string.AppName);;   
         alarmNotification.setLatestEventInfo(this, getString(R.string.AppName), getString(R.string.AppName), pendingIntent);
         alarmNotification.flags = Notification.FLAG_AUTO_CANCEL;  
         notificationManager.notify(0, alarmNotification);
	 }
		
	 @Override   
	 protected void onPause()   
	 {   
		 TFun.printf("onPause()");
		 super.onPause();
		 // Setting the flag ends the onTimer_CheckWifi loop within about one second.
		 App.IsBackGround = true;   
		 // onResume takes a new wake lock each time, so this one ends here.
		 if(wakeLock!=null&&wakeLock.isHeld()) 
		 {
			 wakeLock.release();
		 }
	 }   
	 
	 @Override 
	 protected void onDestroy() 
	 {
		 super.onDestroy();
		 TFun.printf("onDestroy()");
		 KillLst.remove(this);
		 // The service is told the screen is no longer in front before unbinding. Both steps are
		 // skipped if the service never connected.
		 if(IsAlmBind) 
		 {
			 AlmBind.setFront(false);
			 unbindService(conn);
		 }	 
		 if(wakeLock!=null&&wakeLock.isHeld()) 
		 {
			 wakeLock.release();
		 }
	 }
	
	/**
	 * Rebuilds ImgLst in NodeLst order. Each node gets its saved icon scaled to thumbnail size, or
	 * the default image when there is no icon. Every node adds exactly one entry, so the positions
	 * line up. For example, three nodes where only the second has an icon give [default, thumb,
	 * default].
	 */
	void LoadNodeBmp() 
	{
		ImgLst.clear();
		for(int i = 0; i < NodeLst.size(); i++) 
		{
			TDevNode tmpNode = NodeLst.get(i);
			// Same path that nodeIconFile builds. It is decoded only after the existence check
			// succeeds.
			String sFileName = TApp.PathNodeLstIcon + tmpNode.SN + ".jpg";
			File file = nodeIconFile(tmpNode.SN);
			if(file != null && file.exists()) 
			{
				Bitmap bmp = TFun.getThumbnail(sFileName, TApp.THUMBNAIL_WIDTH, TApp.THUMBNAIL_HEIGHT);
				ImgLst.add(bmp);
			}
			else 
			{
				 Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.icon_mq);
				 ImgLst.add(bmp);
			}
		}
	} 

	/**
	 * Returns the icon file for this SN only if its canonical parent is the canonical icon
	 * directory. An SN such as "../x" resolves elsewhere, so it gets null, and the callers neither
	 * load nor delete that file. An IOException during resolution also gives null.
	 */
	private static File nodeIconFile(String sn)
	{
		File file = new File(TApp.PathNodeLstIcon + sn + ".jpg");
		try
		{
			File dir = new File(TApp.PathNodeLstIcon + "icon.jpg").getCanonicalFile().getParentFile();
			File parent = file.getCanonicalFile().getParentFile();
			// When both parents are null they count as a match.
			if(dir == null ? parent == null : dir.equals(parent))
				return file;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	    
	 @Override   
	 protected void onResume()   
	 {   
	     super.onResume();  
	     SetLanguage();
	     TFun.printf("onResume()");
	    
	     // This must be false before onTimer_CheckWifi starts at the end, or the new watcher loop
	     // would exit at once.
	     App.IsBackGround = false;   
	     // Thumbnails are rebuilt before the adapter is set, because getView reads ImgLst at the
	     // same positions as NodeLst.
	     LoadNodeBmp();
	     // Code here will run in UI thread    
	     list   = (ListView)   findViewById(R.id.list);
		WindowManager manage = getWindowManager();
   	    Display display = manage.getDefaultDisplay();
   	    App.ScreenWidth  = display.getWidth();
   	    App.ScreenHeight = display.getHeight();
		 if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			 int titleHight = dip2px(this, 25);
				int alarmButtonHight=dip2px(this, 54);
		     LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight-alarmButtonHight-App.ScreenWidth/6-titleHight);
			 list.setLayoutParams(layoutParams);
    		 
		 }
		 else{
			 
		     LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight-130);
  			list.setLayoutParams(layoutParams);

		 }
		 
		list.setAdapter(new listAdapter(this));
		list.setOnItemClickListener(ItemClickListener);
		list.setOnItemLongClickListener(ItemLongClickListener);
		Log.e("gyl","ItemPosition is " +ItemPosition);
		// Scrolls back to the row that was first visible at the last tap. Before any tap the value
		// is -1.
		list.setSelection(ItemPosition);
		powerManager=(PowerManager)getSystemService(Context.POWER_SERVICE);
		// A new full wake lock is taken on every resume and ends in onPause, so only one is held
		// while the screen is in front.
		wakeLock=powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.privivel.ipcam.TAlarmService");
		wakeLock.acquire();

		// The current network type is stored before the watcher starts comparing, so the watcher
		// reacts only to later changes.
		App.NetConnType = TFun.getNetConnType(this);
		onGetConnInfo();
		onTimer_CheckWifi();
	 }
	 
	  	/**
	  	 * Handles results from the add/edit screen, which is started with request code 0 for both
	  	 * adding and changing. The "type" extra selects the action, and the alarm service is
	  	 * refreshed afterwards whatever the type.
	  	 */
	  	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			 // 返回时可能没有带回数据
			 if(data == null)
				 return;
			 Bundle bundle = data.getExtras(); 
			 if(bundle!=null) 
			 {
				String type = bundle.getString("type");
				if(type.equals("change")) //如果是修改，type: change
				{
					// key is the NodeLst index sent when the edit screen was opened. For example,
					// "2" updates NodeLst.get(2) in place. That node is marked manual, so a later
					// search keeps it, and the list is saved.
					String key = bundle.getString("key");
					TDevNode SelectNode = NodeLst.get(Integer.parseInt(key));
					SelectNode.SN 			=bundle.getString("SN");
					SelectNode.DevName 		=bundle.getString("DevName");
					SelectNode.UserName 	=bundle.getString("UserName");
					SelectNode.Password 	=bundle.getString("Password");
					SelectNode.IsManualAdd 	=true;
					list.setAdapter(new listAdapter(this));
					list.setOnItemClickListener(ItemClickListener);
					list.setOnItemLongClickListener(ItemLongClickListener);
				
					TApp.SaveToFile(NodeLst);
				}
				
			    if(type.equals("add")) //如果是添加的话 把结果显示在list上
				{
			    	
					TDevNode NewNode 		= new TDevNode();
					// The SN is lowercased so it matches search results, which are lowercased as
					// well. Duplicates are detected by exact string comparison.
					NewNode.SN 				= bundle.getString("SN").toLowerCase();
					NewNode.DevName 		= bundle.getString("DevName");
					NewNode.UserName 		= bundle.getString("UserName");
					NewNode.Password 		= bundle.getString("Password");
					NewNode.IsManualAdd 	= true;

					 // An empty SN is dropped. An SN already in the list is ignored without
					 // updating that node.
					 if(!NewNode.SN.equals("")) //SN不为空
					 {
						boolean IsFind = false;
						for(int i = 0; i < NodeLst.size(); i++) 
						{
							TDevNode tmpNode = NodeLst.get(i);
							if(tmpNode.SN.equals(NewNode.SN)) 
							{
								IsFind = true;
								break;
							}
						}
						if(!IsFind) 
						{
							// The new node is appended and saved. onActivityResult runs before
							// onResume, so LoadNodeBmp in onResume extends ImgLst before the list
							// is drawn.
							NodeLst.add(NewNode);
							TApp.SaveToFile(NodeLst);
							//进行数据适配并绑定
							list.setAdapter(new listAdapter(this));
							list.setOnItemClickListener(ItemClickListener);
							list.setOnItemLongClickListener(ItemLongClickListener);

						}
					 }
				}
				
				if(type.equals("delete")) //如果是删除   进行删除
				{
					String key = bundle.getString("key");
					
					// Deletion goes through DeleteNode, which also removes the icon and keeps
					// ImgLst aligned.
					DeleteNode(Integer.parseInt(key));
				}
				if(IsAlmBind) 
				{
					AlmBind.freshMsg();
				}
			}
		}
	  
	  	/**
	  	 * Converts dp to pixels, rounding to the nearest integer. For example, 25 dp at density
	  	 * 1.5 gives 37.5 + 0.5 = 38 pixels.
	  	 */
	  	public static int dip2px(Context context, float dipValue) 
	  	{
			final float scale = context.getResources().getDisplayMetrics().density;
			return (int) (dipValue * scale + 0.5f);
	    }
		
		private void initClickListeners() 
		{
			ItemClickListener = new AdapterView.OnItemClickListener() 
			{
				@SuppressWarnings("unchecked")
				public void onItemClick(AdapterView parent, View view, int position, long id) 
				{
					// Records the scroll position and puts the tapped node, with its index, in
					// App.SelectNode. Devices with no device, offline or no route connection types
					// only show a toast. Any other type opens the function screen with an empty
					// bundle, leaving the node in App.SelectNode.
					ItemPosition=list.getFirstVisiblePosition();
					App.SelectNode 			= NodeLst.get(position);
					App.SelectNode.index 	= position;
					ItemIndex				= position;
					Log.e("zhb","ItemPosition:"+ItemPosition+" ItemIndex:"+ItemIndex);
					switch(App.SelectNode.ConnType) 
					{
						case TGetConnInfo.IS_CONN_NODEV:
						case TGetConnInfo.IS_CONN_OFFLINE:
						case TGetConnInfo.IS_CONN_NOWAY:
							Toast.makeText(main.this, R.string.DevIsNoAvailable, Toast.LENGTH_SHORT).show();
							break;
							
						default:
							Intent intent = new Intent(main.this,actDevFunction.class);
							Bundle bundle = new Bundle();
							intent.putExtras(bundle);
							startActivity(intent);
							break;
					}
				}
			};

			ItemLongClickListener = new AdapterView.OnItemLongClickListener() 
			{
				@SuppressWarnings("unchecked")
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) 
				{
					 // The node is stored in App.SelectNode now. The chosen menu entry reads
					 // NodeLst again at ItemIndex when it fires.
					 ItemIndex 				= position;
			 		
			 		 final TDevNode tmpNode 	= NodeLst.get(ItemIndex);
			 		  App.SelectNode 			= tmpNode;
			 		  App.SelectNode.index 		= ItemIndex;
			 		  
				      CharSequence[] ItemLst =
				      {
				    	  getText(R.string.Delete),
				    	  getText(R.string.Change)
				      };
				      new AlertDialog.Builder(main.this)
				      .setTitle(tmpNode.DevName)
				      .setItems(ItemLst, new DialogInterface.OnClickListener() 
				      {
				    	  public void onClick(DialogInterface dialog, int item) 
				    	  {
				    		  // The menu offers two entries: 0 deletes the node, and 1 opens the
				    		  // add/edit screen with type "change". The edit result comes back
				    		  // through onActivityResult.
				    		  final TDevNode tmpNode = NodeLst.get(ItemIndex);
				    		  switch(item) 
				    		  {
				    		  	case 0://删除
				    		  		DeleteNode(ItemIndex);
				    		  		break;

				    		  	case 1:
				    		  		Intent intent = new Intent(main.this,actDevAddIP.class);
									Bundle bundle = new Bundle();
									bundle.putString("type", "change"); 
									// The index is sent as a string and parsed back in
									// onActivityResult, so NodeLst must keep its order until the
									// edit screen returns.
									bundle.putString("key", ItemIndex+"");
									bundle.putString("SN", 			tmpNode.SN);     
									bundle.putString("DevName", 	tmpNode.DevName);  
									bundle.putString("UserName", 	tmpNode.UserName);  
									bundle.putString("Password", 	tmpNode.Password); 
				    		  		intent.putExtras(bundle);
				    		  		// 调用带参的startActivityForresult(intent, requestCode)
				    		  		startActivityForResult(intent, 0);
				    		  		break;
				    		  		
				    		  	case 2:		  		
				    		  		intent = new Intent(main.this,actIpcamSet.class);
				    		  		startActivity(intent);
				    		  		break;
				    		  		
				    		  	case 3:		  		
				    		  		intent = new Intent(main.this,actPlayLive.class);
				    		  		startActivity(intent);
				    		  		break;
				    		  		
				    		  	case 4:		  		
				    		  		intent = new Intent(main.this,actRemoteFileLst.class);
				    		  		startActivity(intent);
				    		  		break;
				    		  		
				    		  }
				    	  }
				      })
				      .show();
				      
				      return true;   
				}
			};
		}
		
		public void onClick_About(View v) 
		{
			help.show();
		}
		/**
		 * Offers five languages with the saved choice preselected; -1 preselects none. Tapping a
		 * language changes lanChoice at once. OK applies it, reloads the layout and saves it,
		 * while Cancel restores the saved value. Pressing OK with nothing chosen saves -1, which
		 * onCreate treats as keeping the system language.
		 */
		public void onClick_Language(View v) 
		{
			final CharSequence[] items = {"简体中文","繁體中文","English","한국의","Thai"};
			new AlertDialog.Builder(main.this)
			.setIcon(android.R.drawable.ic_dialog_info)                 
			.setTitle(R.string.LanguageSet) 
			.setSingleChoiceItems(items, lanChoice, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int item) 
				{										 
					lanChoice = item;
				}
			})
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
                 // Each branch changes the locale of the application resources and then
                 // re-inflates the layout. Views that already exist keep their old strings, and
                 // init re-finds and re-sizes the new views.
                 if(lanChoice == 0)
                 {
                     Configuration config = new Configuration();   
                     config.locale = Locale.CHINESE;   
                     getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());   
                     setContentView(R.layout.main);
        			 init();                     
                 }
                 else if(1 == lanChoice)
                 { 
                    Configuration config = new Configuration();   
                    config.locale = Locale.TAIWAN;   
                    getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());   
                    setContentView(R.layout.main);
       			    init();                
                 }
                 else if(2==lanChoice)
                 {
                     Configuration config = new Configuration();   
                     config.locale = Locale.ENGLISH;   
                     getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());   
                     setContentView(R.layout.main);
        			 init();                     
	             }
                 else if(3==lanChoice)
                 {
                	 Configuration config = new Configuration();   
                     config.locale = Locale.KOREAN;   
                     getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());   
                     setContentView(R.layout.main);
        			 init();                  
                 }
                 else if(4==lanChoice)
                 {
                	 Configuration config = new Configuration();   
                     config.locale = new Locale("th");   
                     getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());   
                     setContentView(R.layout.main);
        			 init();                  
                 }
		        SharedPreferences agPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		        SharedPreferences.Editor editor = agPreferences.edit();
		        editor.putInt("choice", lanChoice);
		        editor.commit();						
				}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
				{
						@Override
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							// Undoes the choice made in the list, because taps in the list change
							// lanChoice before the user confirms.
							SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
							lanChoice = preferences.getInt("choice", -1);
						}
				}).show();
		}
		
		/**
		 * Removes the node's icon file when it lies in the icon directory, then removes the node,
		 * which shifts later indexes down by one. ImgLst is rebuilt to stay aligned, the adapter
		 * is reset, and the list is saved. index must be a valid NodeLst position.
		 */
		public void DeleteNode(int index) 
		{
			TDevNode tmpNode 		= NodeLst.get(index);
			File f = nodeIconFile(tmpNode.SN);
			if(f != null && f.exists()) 
				f.delete();
			NodeLst.remove(index);
			LoadNodeBmp();
			list.setAdapter(new listAdapter(this));
			list.setOnItemClickListener(ItemClickListener);
			list.setOnItemLongClickListener(ItemLongClickListener);
			
			TApp.SaveToFile(NodeLst);
		}
		
		public void onClick_AlarmLst(View v) 
		{
			Intent intent = new Intent(main.this,actAlarmImgLst.class);
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
		public void onClick_Add(View v) 
		{
			Intent intent = new Intent(main.this,actDevAddIP.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", "add");
			intent.putExtras(bundle);
			// 调用带参的startActivityForresult(intent, requestCode)
			startActivityForResult(intent, 0);
		}

		public void onClick_Search(View v) 
		{
			// Only one search runs at a time. A tap during a search only shows a toast.
			if(!IsSearching) 
			{
				IsSearching = true;
				GetThread search = new GetThread(main.this);
				search.start();
			}
			else 
			Toast.makeText(main.this, R.string.Searching, Toast.LENGTH_SHORT).show();
		}
		
		public void onClick_SmartConfig(View v) 
		{
			Intent intent = new Intent(main.this,actSmartConfig.class);
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
		/**
		 * Each call starts a new TGetConnInfo thread over the shared NodeLst. Nothing here waits
		 * for or stops an earlier one.
		 */
		public void onGetConnInfo() 
		{
			TGetConnInfo g = new TGetConnInfo(NodeLst, this);
			g.start();
		}
		
		/**
		 * Checks the network type once a second until App.IsBackGround is set. A change to a
		 * nonzero type starts a new round of connection info; a change to 0 is only recorded. For
		 * example, Wi-Fi, then none, then Wi-Fi triggers one refresh, on the second change.
		 * onResume starts a new thread each time.
		 */
		public void onTimer_CheckWifi() 
		{	
			new Thread() 
			{
				public void run() 
				{
					while(!App.IsBackGround) 
					{
						int ret = TFun.getNetConnType(main.this);
						if(App.NetConnType != ret) 
						{
							App.NetConnType = ret;
							if(App.NetConnType != 0) 
								onGetConnInfo();
						}
						
						try 
						{
							Thread.sleep(1000);
						} 
						catch(InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
		
		class GetThread extends Thread {
			public GetThread(main activity) {
				
			}
			public void run(){
			
				// The native search blocks this thread. Its result is stored in SearchMsg before
				// Msg_SearchOver is posted, so the handler reads it on the UI thread.
				SearchMsg = lib.jthNet_SearchDev_old();
				
				ipc.sendEmptyMessage(TMsg.Msg_SearchOver);
				// Cleared only after the message is queued, so a new search cannot start until
				// this one's result is on its way.
				IsSearching = false;
				if(App.NetConnType != 0)
					onGetConnInfo();
			}
		}
		
		/**
		 * Raw search result: records separated by '@', each with comma-separated fields. An empty
		 * string means no devices answered.
		 */
		String SearchMsg;
		/**
		 * Created in a field initializer while the activity is being constructed on the main
		 * thread, so its messages are handled on the UI thread. That makes it safe for it to touch
		 * the list and the views.
		 */
		class IPCHandler extends Handler 
		{
			 int length;
			 main Activity;
			 IPCHandler(main act)
			 {
				 Activity = act;
			 }
			 
			 @Override
			 public void handleMessage(Message msg) 
			 {
				super.handleMessage(msg);
				switch(msg.what) 
				{
					case TMsg.Msg_GetConnInfoFromSvrOver:
						GetConnInfoFromSvr_Total++;
						// Connection types were updated on the nodes, so a new adapter redraws
						// every row's color and label.
						list.setAdapter(new listAdapter(main.this));
					    TFun.printf("更新完毕!!!!!");
					    break;
					    
					case TMsg.Msg_SearchOver:
					// An empty result changes nothing and shows no toast.
					if(!SearchMsg.equals(""))
					{
						Log.e("Search", SearchMsg);
							
						///////////////////检测设备连接模式，如果是AP模式，弹出设置无线网对话框/////////////////////
						String sSSID = TFun.getWifiSSID(Activity);
						// The phone counts as connected to a camera's access point when its
						// current SSID contains "IPCAM_AP".
						boolean IsAPMode = sSSID.contains("IPCAM_AP");
									
						///////////////////获取人为添加的节点/////////////////////
						ArrayList<TDevNode> tmpNodeLst = new ArrayList();
						for(int i = 0; i < NodeLst.size(); i++) 
						{
							TDevNode tmpNode = NodeLst.get(i);
							if(tmpNode.IsManualAdd) 
							{
								tmpNodeLst.add(tmpNode);
							}
						}
						//////////////////节点清零////////////////////////////////
						NodeLst.clear();
									
						//////////////////将人为添加的节点加入////////////////////
						for(int i = 0; i < tmpNodeLst.size(); i++) 
						{
							TDevNode tmpNode = tmpNodeLst.get(i);
							NodeLst.add(tmpNode);
						}
										
						////////////////将设备节点添加进来////////////////////////
						String[] sSearchLst = SearchMsg.split("@");
						for(int i = 0; i < sSearchLst.length; i++) 
						{
							//IP,SN,DataPort,HttpPort,MAC,DevName,DDNSServer,DDNSHost,UID
							String[] sDevLst = sSearchLst[i].split(",");
							String tmpDevIP  = sDevLst[0];
							String tmpSN 	 = sDevLst[1].toLowerCase();
							String tmpDataPort = sDevLst[2];
							String tmpHttpPort = sDevLst[3];
							String tmpDevMAC = sDevLst[4];
							String tmpDevName = sDevLst[5];
							Log.e("111111111", tmpDevName);
											
							String tmpDDNSServer = ""; 	 
							String tmpDDNSHost   = ""; 	 
							String tmpUID 		 = "";
										
							if(!sDevLst[6].equals("NULL")) 
								tmpDDNSServer = sDevLst[6];
							if(!sDevLst[7].equals("NULL")) 
								tmpDDNSHost = sDevLst[7];
							if(!sDevLst[8].equals("NULL")) 
								tmpUID = sDevLst[8];

							Boolean IsFind = false;
							// A node whose SN matches is updated in place with the searched
							// address, ports, name and DDNS/UID values. Its user name and password
							// are kept.
							for(int k = 0; k < NodeLst.size(); k++) 
							{
								TDevNode tmpNode = NodeLst.get(k);
								if(tmpNode.SN.equals(tmpSN)) 
								{
									IsFind = true;
									tmpNode.DevIP		= tmpDevIP;
									tmpNode.DataPort	= tmpDataPort;
									tmpNode.HttpPort	= tmpHttpPort;
									tmpNode.DevMAC		= tmpDevMAC;
									tmpNode.DevName     = tmpDevName;
									tmpNode.DDNSServer  = tmpDDNSServer;
									tmpNode.DDNSHost    = tmpDDNSHost;
									tmpNode.UID			= tmpUID;
									break;
								}
							}
										
							// A device not yet in the list is added with LAN as its connection
							// type. In AP mode, each new device also gets its own dialog offering
							// Wi-Fi setup.
							if(!IsFind) //加入新搜索到的设备节点
							{
								final TDevNode NodeIP = new TDevNode();
								NodeIP.DevIP     		= tmpDevIP;
								NodeIP.SN    			= tmpSN;
								NodeIP.DataPort  		= tmpDataPort;
								NodeIP.HttpPort  		= tmpHttpPort;
								NodeIP.DevMAC 			= tmpDevMAC;
								NodeIP.DevName  	 	= tmpDevName;
								NodeIP.DDNSServer 		= tmpDDNSServer;
								NodeIP.DDNSHost 		= tmpDDNSHost;
								NodeIP.UID 				= tmpUID;
								NodeIP.ConnType         = TGetConnInfo.IS_CONN_LAN;
								////////////////////////////////////////////////
								NodeLst.add(NodeIP);
								///////////////////显示设置wifi的对话框/////////////////////
								if(IsAPMode) 
								{
									new AlertDialog.Builder(main.this)
									.setIcon(android.R.drawable.ic_dialog_info) 
									.setTitle(R.string.wifiSet)
									.setMessage(NodeIP.DevName)
									.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
									{
									public void onClick(DialogInterface dialog, int whichButton) 
									{
										App.SelectNode 			= NodeIP;
										// The index is looked up when OK is pressed, because
										// NodeLst may have changed since the dialog was shown.
										App.SelectNode.index 	= NodeLst.indexOf(NodeIP);
										Intent intent = new Intent(main.this, actWifiSet.class);
										Bundle bundle = new Bundle();
										bundle.putString("ip",NodeIP.DevIP);
										bundle.putString("dataport", NodeIP.DataPort);
										bundle.putString("httpport", NodeIP.HttpPort);
										bundle.putString("usr",NodeIP.UserName);
										bundle.putString("pwd",NodeIP.Password);
										bundle.putString("uid", NodeIP.UID);
										bundle.putString("uidpsd",NodeIP.UIDPsd);
										bundle.putInt("ConnType", NodeIP.ConnType);
										
										intent.putExtras(bundle);
										startActivity(intent);
									}
									}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int whichButton) {}
									}).show();
								}
							}
					    }
											
						Log.e("SaveToFile", "count1:" + NodeLst.size());
						
						// After merging, the list is saved, ImgLst is rebuilt to match the new
						// list, the adapter is reattached and the alarm service is refreshed.
						TApp.SaveToFile(NodeLst);
						Activity.LoadNodeBmp();
						list.setAdapter(new listAdapter(main.this));
						list.setOnItemClickListener(ItemClickListener);
						list.setOnItemLongClickListener(ItemLongClickListener);
						
						if(IsAlmBind) 
						{
							AlmBind.freshMsg();
						}
											
						Toast.makeText(main.this, R.string.SearchFinish, Toast.LENGTH_SHORT).show();
							
					}
				
				break;
				
				}
								
			}
			/**
			 * Sends obj to this handler with the given message code, for use from other threads.
			 */
			public void SendMsg(int what, Object obj) 
			{
				this.sendMessage(Message.obtain(main.this.ipc, what, obj));
			}
		 	}
		
		public final IPCHandler ipc = new IPCHandler(this);
		/**
		 * Reads NodeLst and ImgLst directly at each position; getItem and getItemId both just
		 * return the position. Rows are recycled, with their child views cached in a ViewItem tag.
		 */
		public class listAdapter extends BaseAdapter 
		{
			private LayoutInflater mInflater;
			int choice;
			
			public listAdapter(Context context) 
			{
				this.mInflater = LayoutInflater.from(context);
				choice = 0;
			}
			
			public int getCount() 
			{
				return NodeLst.size();
			}
			
			public Object getItem(int position) 
			{
				return position;
			}

			public long getItemId(int position) 
			{
				return position;
			}
			
			public View getView(int position, View convertView,ViewGroup parent) 
			{
				ViewItem vItem;
				// New rows get a fixed height only on small screens, where the short side is under
				// 450 pixels: a portrait row is height/8 and a landscape row is width/7. At
				// 480x800 portrait a row is 100 pixels.
				if(convertView == null) 
				{
					convertView = mInflater.inflate(R.layout.main_item, null);
					RelativeLayout lay = (RelativeLayout) convertView.findViewById(R.id.devItem);
					WindowManager manage = getWindowManager();
					Display display 	 = manage.getDefaultDisplay();
					vItem = new ViewItem();

					vItem.Title = (TextView) convertView.findViewById(R.id.edtDevName);
					vItem.Text  = (TextView) convertView.findViewById(R.id.edtSN);
					vItem.Img   = (ImageView) convertView.findViewById(R.id.ImgThumbnail);
					
					convertView.setTag(vItem);
					App.ScreenWidth  = display.getWidth();
					App.ScreenHeight = display.getHeight();
					
					if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
						
						if(App.ScreenWidth<450){
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(App.ScreenWidth,App.ScreenHeight/8);
							lay.setLayoutParams(layoutParams);
						}
						
					}else{
						if(App.ScreenHeight<450){
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(App.ScreenWidth,App.ScreenWidth/7);
							lay.setLayoutParams(layoutParams);
						}
					}
					
				}
				else 
				{
					vItem = (ViewItem) convertView.getTag();
				}
				
				final TDevNode tmpNode = NodeLst.get(position);			
				vItem.Title.setText(tmpNode.DevName);
				
				// Unusable connection types show in red and working ones in blue. Any other type
				// leaves the color empty.
				String iColor = "";
				switch(tmpNode.ConnType) 
				{
					case TGetConnInfo.IS_CONN_NODEV:
					case TGetConnInfo.IS_CONN_OFFLINE:
					case TGetConnInfo.IS_CONN_NOWAY:
						iColor = "red";
						break;
					case TGetConnInfo.IS_CONN_LAN:
					case TGetConnInfo.IS_CONN_DDNS:
					case TGetConnInfo.IS_CONN_P2P:
						iColor = "blue";
						break;
				}
				String Str;
				if(tmpNode.ConnType == TGetConnInfo.IS_CONN_P2P) 
				{
					// The label is the SN, then the connection type name in color, then the UID
					// for P2P or the IP otherwise. The name is the ConnType-th '@'-separated entry
					// of ConnTypeLst, so ConnType must index that string.
					Str = String.format("%s[<font color='%s'>%s</font>]%s", tmpNode.SN,iColor ,getText(R.string.ConnTypeLst).toString().split("@")[tmpNode.ConnType], tmpNode.UID);
				}
				else 
				{
					Str = String.format("%s[<font color='%s'>%s</font>]%s", tmpNode.SN,iColor ,getText(R.string.ConnTypeLst).toString().split("@")[tmpNode.ConnType], tmpNode.DevIP);
				}
				vItem.Text.setText(Html.fromHtml(Str));
				// ImgLst must hold an entry at this position, which depends on LoadNodeBmp having
				// run after the last change to NodeLst.
				vItem.Img.setImageBitmap(ImgLst.get(position));
				
				return convertView;
			}

			class ViewItem 
			{
				TextView  Title; 
				TextView  Text;
				ImageView Img;
			}
			
		 	}
	  
	  	/**
	  	 * The binder is cast straight to TAlarmService.AlarmBinder, so the service returns that
	  	 * type. Once it connects, IsAlmBind allows its use and the service is told this screen is
	  	 * in front.
	  	 */
	  	private ServiceConnection conn = new ServiceConnection() 
	  	{
	  		public void onServiceConnected(ComponentName name, IBinder service) 
	  		{
	  			Log.e("gyl", "onServiceConnected");
	  			AlmBind=(TAlarmService.AlarmBinder)service;
	  			IsAlmBind=true;
	  			AlmBind.setFront(true);	
	  		}
	     
	  		public void onServiceDisconnected(ComponentName name){}
	  	};
}
