/*
 * Shows a three-row menu for the camera held in main.App.SelectNode: live view, remote file list
 * and settings, each opened as a new activity with the node's connection fields in a Bundle. On
 * creation a GetThread fetches device info, over HTTP through TFun for direct connections or
 * through lib.jthNet_GetURL for P2P ones, and parses INFO_ExistSD into the _sd flag that gates the
 * remote-file row. For P2P, a progress dialog stays up until the thread posts message 1 through
 * IPCHandler, or a 10-second Timer posts message 0 to reveal the refresh button, whose ref handler
 * restarts the fetch. _sd and _p2pConnected are written on worker threads and read on the UI
 * thread.
 */
package com.privivel.ipcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class actDevFunction extends TMyBaseActivity
{
	ListView list;
	/**
	 * Channel number passed to lib.jthNet_GetURL and lib.jtmp_DisconnectP2P; nothing here changes
	 * it from 0, though it is public.
	 */
	public int Chl=0;
	/**
	 * Set by GetThread from the device's INFO_ExistSD value; it is false until a reply is parsed,
	 * so tapping the remote-file row before then shows the no-SD dialog.
	 */
	boolean _sd = false;
	NotificationManager notificationManager;
	private MenuItem menuExit;
	private MenuItem menuCancel;
	ProgressDialog mydialog;
	ImageButton img_ref;
	/**
	 * Becomes true once the P2P request returns a non-null reply; the timeout tasks and the click
	 * handler check it, and ref resets it before each retry.
	 */
	boolean _p2pConnected = false;
	int pixChoice;
	String urlStr;

	/**
	 * Holds the one pending 10-second timeout task; message 1 and onDestroy cancel it.
	 */
	Timer timer = new Timer();
	/**
	 * Supplies the random s= value so each P2P request URL differs.
	 */
	Random r = new Random();
	/**
	 * Created while the activity is constructed on the UI thread, so messages sent from GetThread
	 * or the Timer thread are handled on the UI thread.
	 */
	public IPCHandler ipc = new IPCHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dev_function);

		// Registered so the Exit menu item can finish every activity in the list.
		main.KillLst.add(this);

		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		list = (ListView) findViewById(R.id.list);
		list.setAdapter(new listAdapter(this));  
		img_ref = (ImageButton)findViewById(R.id.ref);
		// Replies reach the UI only through ipc, which cannot run before onCreate returns, so
		// mydialog below is already assigned when message 1 dismisses it.
		GetThread get = new GetThread();
		get.start();
		// The refresh button stays hidden until a timeout posts message 0.
		img_ref.setVisibility(View.GONE);
		if(main.App.SelectNode.ConnType==TGetConnInfo.IS_CONN_P2P)
		{
			mydialog = ProgressDialog.show(actDevFunction.this,getString(R.string.Prompt),"Loading p2p state...",true);
			// show the refresh button if the p2p state has not arrived within 10 seconds
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					if(!_p2pConnected)
					{
						// The dialog is dismissed from the Timer thread; showing the button is
						// left to message 0 on the UI thread.
						mydialog.dismiss();
						ipc.SendMsg(0);  
					}
				}
			}, 10000);
		}
		else
			img_ref.setVisibility(View.GONE);


		// Positions match the adapter rows: 0 live view, 1 remote files, 2 settings.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{

				if (position == 0)
				{
					// P2P devices must finish the state fetch before live view opens; direct
					// connections open at once.
					if(main.App.SelectNode.ConnType==TGetConnInfo.IS_CONN_P2P&&!_p2pConnected)
						Toast.makeText(actDevFunction.this, "Loading p2p state...",Toast.LENGTH_SHORT).show(); 
					else
					{
						// Passes the node's address, ports, credentials, UID, UID password and
						// list index to the next activity.
						Intent intent = new Intent();
						intent.setClass(actDevFunction.this, actPlayLive.class);
						Bundle bundle = new Bundle();
						bundle.putString("ip", main.App.SelectNode.DevIP);
						bundle.putString("dataport", main.App.SelectNode.DataPort);
						bundle.putString("httpport", main.App.SelectNode.HttpPort);
						bundle.putString("usr", main.App.SelectNode.UserName);
						bundle.putString("pwd", main.App.SelectNode.Password);
						bundle.putString("uid",main.App.SelectNode.UID);
						bundle.putString("uidpsd",main.App.SelectNode.UIDPsd);
						bundle.putInt("index",main.App.SelectNode.index);
						intent.putExtras(bundle);
						startActivity(intent);
					} 
				}
				else if (1 == position)
				{
					// _sd is false both when the device reports INFO_ExistSD as 0 and while no
					// reply has been parsed.
					if(!_sd)
					{
						new AlertDialog.Builder(actDevFunction.this).setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.Prompt)
						.setMessage(R.string.noExistsSD)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{

							}
						}).show();
					}
					else
					{
						// Same extras as the live-view entry.
						Intent intent = new Intent();
						intent.setClass(actDevFunction.this, actRemoteFileLst.class);
						Bundle bundle = new Bundle();
						bundle.putString("ip", main.App.SelectNode.DevIP);
						bundle.putString("dataport", main.App.SelectNode.DataPort);
						bundle.putString("httpport", main.App.SelectNode.HttpPort);
						bundle.putString("usr", main.App.SelectNode.UserName);
						bundle.putString("pwd", main.App.SelectNode.Password);
						bundle.putString("uid",main.App.SelectNode.UID);
						bundle.putString("uidpsd",main.App.SelectNode.UIDPsd);
						bundle.putInt("index",main.App.SelectNode.index);
						intent.putExtras(bundle); 
						startActivity(intent);
					}
				}
				else if (2 == position)
				{
					if(main.App.SelectNode.ConnType==TGetConnInfo.IS_CONN_P2P&&!_p2pConnected)
						Toast.makeText(actDevFunction.this, "Loading p2p state...",Toast.LENGTH_SHORT).show();
					else
					{
						Intent intent = new Intent();
						intent.setClass(actDevFunction.this, actIpcamSet.class);
						Bundle bundle = new Bundle();
						bundle.putString("ip", main.App.SelectNode.DevIP);
						bundle.putString("dataport", main.App.SelectNode.DataPort);
						bundle.putString("httpport", main.App.SelectNode.HttpPort);
						bundle.putString("usr", main.App.SelectNode.UserName);
						bundle.putString("pwd", main.App.SelectNode.Password);
						// Settings also receive the node's vibrate, sound and capture flags.
						bundle.putBoolean("vibrate", main.App.SelectNode.IsVibrate);
						bundle.putBoolean("sound", main.App.SelectNode.IsSound);
						bundle.putBoolean("capture", main.App.SelectNode.IsCapture);
						bundle.putString("uid",main.App.SelectNode.UID);
						bundle.putString("uidpsd",main.App.SelectNode.UIDPsd);
						bundle.putInt("index",main.App.SelectNode.index);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					
				}
			}
		});

		// 禁止锁屏
		forbidScreenLock();
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancelling stops a pending timeout from dismissing the dialog or posting to ipc after
		// the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Refresh-button handler: for P2P it hides the button, starts a new GetThread, clears
	 * _p2pConnected, shows the progress dialog and arms a fresh timeout; for direct connections it
	 * does nothing.
	 */
	public void ref(View v)
	{
		if(main.App.SelectNode.ConnType==TGetConnInfo.IS_CONN_P2P)
		{
			img_ref.setVisibility(View.GONE);
			GetThread get = new GetThread();
			get.start();
			_p2pConnected = false;
			mydialog = ProgressDialog.show(actDevFunction.this,getString(R.string.Prompt),"Loading p2p state...",true);
			// A new Timer is needed here because message 1 cancels the current one, and a
			// cancelled java.util.Timer cannot schedule further tasks; the old one's thread ends.
			timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask()  
			{  
			    public void run()   
			    {  
			    	if(!_p2pConnected)
					{
			    		mydialog.dismiss();
			    		ipc.SendMsg(0); 
					}
		            
			    }  
			}, 10000);  
		}
	}

	/**
	 * 禁止手机锁屏
	 */
	private void forbidScreenLock()
	{
		// Keeps the display on while this window is visible.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reapplies the language on every resume, as also on configuration changes below.
		SetLanguage();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		SetLanguage();
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items are taken by index, item 0 as Exit and item 1 as Cancel, so their order in the
		// menu resource matters.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		menuExit = menu.getItem(0);
		menuCancel = menu.getItem(1);
		menuExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Finishes every registered activity, this one included, then clears all
				// notifications this app has shown.
				for (Activity act : main.KillLst) 
					act.finish();
				notificationManager.cancelAll();
				return false;
			}
		});
		menuCancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				// Returning false lets the default menu handling continue.
				return false;
			}
		});
		return true;
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Since Android 4.0 the type of an added window can no longer change; setting it throws.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}


	/**
	 * Fixed three-row adapter; rows carry no data, so getItem and getItemId just return the
	 * position.
	 */
	public class listAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public listAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// New row views are inflated and sized here once; recycled ones reuse the ViewHolder
			// in their tag and only get text and icon rebound.
			if (convertView == null)
			{
				Log.e("zzz", " if (convertView == null)");
				convertView = mInflater.inflate(R.layout.dev_function_item, null);
				RelativeLayout lay = (RelativeLayout)convertView.findViewById(R.id.devItem);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.maintext);
				holder.img = (ImageView) convertView.findViewById(R.id.mainicon);
				ImageView arrow = (ImageView)convertView.findViewById(R.id.arrow);
				convertView.setTag(holder);
				WindowManager manage = getWindowManager();
				Display display = manage.getDefaultDisplay();
				// Sizes below come from the full display size in pixels.
				int screenWidth  = display.getWidth();
				int screenHeight = display.getHeight(); 
				// scale the item layout on small screens
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
				{	
					// Example: a 400x800 portrait screen gives rows 800/7 = 114 px tall, icons
					// 400/7 = 57 px square, and an arrow 400/30 = 13 by 400/16 = 25 px.
					if(screenWidth<450)
					{
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight/7);
						lay.setLayoutParams(layoutParams);  
						
						LinearLayout.LayoutParams pamimg = new LinearLayout.LayoutParams(screenWidth/7,screenWidth/7);
						pamimg.leftMargin = 5;
						pamimg.topMargin = 4;
						holder.img.setLayoutParams(pamimg);
						
						RelativeLayout.LayoutParams pamArrow = new RelativeLayout.LayoutParams(screenWidth/30,screenWidth/16);
						pamArrow.rightMargin = 20;
						pamArrow.topMargin=20;
						pamArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						arrow.setLayoutParams(pamArrow);
					}
						
				}
				else
				{
					// In landscape the height is tested and the row height is screenWidth/7; for
					// 800x400, rows are 114 px tall, icons 400/7 = 57 px and the arrow 26 by 50
					// px.
					if(screenHeight<450)
					{
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenWidth/7);
						lay.setLayoutParams(layoutParams); 
						
						LinearLayout.LayoutParams pamimg = new LinearLayout.LayoutParams(screenHeight/7,screenHeight/7);
						pamimg.leftMargin = 5;
						pamimg.topMargin = 4;
						holder.img.setLayoutParams(pamimg);
						
						RelativeLayout.LayoutParams pamArrow = new RelativeLayout.LayoutParams(screenWidth/30,screenWidth/16);
						pamArrow.rightMargin = 20;
						pamArrow.topMargin=20;
						pamArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						arrow.setLayoutParams(pamArrow);
					}

				}
			}
			else
			{
				Log.e("zzz", " holder = (ViewHolder) convertView.getTag();");
				holder = (ViewHolder) convertView.getTag();
			}

			// Text and icon are set on every call because a recycled view may have shown another
			// row.
			if (position == 0)
			{
				holder.name.setText(R.string.PlayLive);
				holder.img.setBackgroundResource(R.drawable.main_category_live);
			}

			if (1 == position)
			{
				holder.name.setText(R.string.PlayRemote);
				holder.img.setBackgroundResource(R.drawable.main_category_video);
			}

			if (2 == position)
			{
				holder.name.setText(R.string.IpcamSet);
				holder.img.setBackgroundResource(R.drawable.main_category_device);
			}

			return convertView;
		}

		class ViewHolder
		{
			TextView name;
			ImageView img;
		}
	}

	/**
	 * Runs the device-info request off the UI thread; results go to _sd, _p2pConnected and ipc
	 * messages.
	 */
	class GetThread extends Thread
	{
		public void run()
		{
			if(main.App.SelectNode.ConnType!=TGetConnInfo.IS_CONN_P2P)
			{
				// Direct connection: FormatCGI builds the CGI URL from the node's IP, HTTP port
				// and credentials with message number 28.
				String urlStrWifi = TFun.FormatCGI(main.App.SelectNode.DevIP, main.App.SelectNode.HttpPort,
						main.App.SelectNode.UserName, main.App.SelectNode.Password, 28, "");
				String msg = TFun.httpGet(urlStrWifi);
				// A null or empty reply counts as the device being unreachable: Msg_NetConnError
				// shows a toast and finishes the activity.
				if (msg != null && msg.length() > 0)
				{
					// The reply is split into CRLF lines; a line containing a key yields the text
					// after its first '=' up to any next one. Example: INFO_ExistSD="1"; gives
					// "1"; which is stripped to 1, so _sd becomes true.
					String[] arr = msg.split("\r\n");
					String ExistSD = "";
					String INFO_DevModal = "";
					String INFO_HardType = "";
					for (int i = 0; i < arr.length; i++)
					{
						if (arr[i].contains("INFO_ExistSD"))
							ExistSD = arr[i].split("=")[1];
						if (arr[i].contains("INFO_DevModal"))
							INFO_DevModal = arr[i].split("=")[1];
						if (arr[i].contains("INFO_HardType"))
							INFO_HardType = arr[i].split("=")[1];

					}

					ExistSD = ExistSD.replace(";", "").replace("\"", "");
					INFO_DevModal.replace(";", "").replace("\"", "");
					INFO_HardType.replace(";", "").replace("\"", "");

					// Any value other than exactly 0, including an empty string when the key is
					// missing, sets _sd to true.
					if (ExistSD.equals("0"))
					{
						_sd = false;
					}
					else
					{
						_sd = true;
					}
				}
				else
				{
					ipc.SendMsg(TMsg.Msg_NetConnError);
					return;
				}
			}
			else
			{
				// The P2P request carries the same message number 28 and goes through
				// lib.jthNet_GetURL with the node's UID and UID password.
				String url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=28"+"&s="+r.nextInt();
				String msg = lib.jthNet_GetURL(Chl,main.App.SelectNode.UID, main.App.SelectNode.UIDPsd,url);
				// Only a non-null reply counts as connected; message 1 cancels the timeout and
				// closes the dialog before parsing. A null reply posts nothing, leaving the
				// timeout to show the refresh button.
				if (msg != null)
				{
					_p2pConnected = true;
					ipc.SendMsg(1);
					String[] arr = msg.split("\r\n");
					String ExistSD = "";
					String INFO_DevModal = "";
					String INFO_HardType = "";
					for (int i = 0; i < arr.length; i++)
					{
						if (arr[i].contains("INFO_ExistSD"))
							ExistSD = arr[i].split("=")[1];
						if (arr[i].contains("INFO_DevModal"))
							INFO_DevModal = arr[i].split("=")[1];
						if (arr[i].contains("INFO_HardType"))
							INFO_HardType = arr[i].split("=")[1];

					}

					ExistSD = ExistSD.replace(";", "").replace("\"", "");
					INFO_DevModal.replace(";", "").replace("\"", "");
					INFO_HardType.replace(";", "").replace("\"", "");

					if (ExistSD.equals("0"))
					{
						_sd = false;
					}
					else
					{
						_sd = true;
					}
				}
			}

			
		}

	}
	

	/**
	 * Handles three codes: 1 ends the P2P wait, 0 shows the refresh button, and Msg_NetConnError
	 * reports the device unavailable and finishes.
	 */
	class IPCHandler extends Handler
	{
		actDevFunction activity;
		int length;

		IPCHandler(actDevFunction activity)
		{
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
					// Cancels the pending timeout, so after success it never runs.
					timer.cancel();
					mydialog.dismiss();
				break;
				case 0:
					img_ref.setVisibility(View.VISIBLE);
				break;
				case TMsg.Msg_NetConnError:
					Toast.makeText(actDevFunction.this, R.string.DevIsNoAvailable, Toast.LENGTH_SHORT).show();
					finish();
				break;
			}
		}

		/**
		 * 发送消息
		 * 
		 * @param flag
		 */
		public void SendMsg(int flag)
		{
			// Builds a Message carrying only the code in what; sendMessage queues it for the UI
			// thread.
			Message msg = new Message();
			msg.what = flag;
			this.sendMessage(msg);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back disconnects P2P channel Chl before finishing, for direct connections too; every
		// path returns the base class's result.
		boolean ret = super.onKeyDown(keyCode, event);
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				lib.jtmp_DisconnectP2P(Chl);
				finish();
				break;
			default:
				return ret;
		}
		return ret;
	}

}
