/*
 * Lists the recordings stored on the selected camera and opens one for playback when it is tapped.
 * A GetThread fetches the listing over HTTP or through the P2P library, parses it into
 * TRecFileNode entries and display names, and posts both to the ipc handler. The handler swaps
 * them into the static recFileLst and recordNames and attaches a listAdapter. A progress dialog
 * covers each fetch, and a timer shows a failure alert if recordFinished is still false when it
 * fires. Tapping an item marks it as checked, so the adapter draws it in blue once onResume
 * rebuilds the list.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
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
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class actRemoteFileLst extends TMyBaseActivity {
	Button search;
	MenuItem menuExit, menuCancel;
	TextView title;
	/**
	 * Channel passed to the P2P URL request in GetThread.
	 */
	public int Chl = 0;
	ProgressDialog mydialog;
	ListView list;
	NotificationManager notificationManager;
	TableLayout topLay;
	View convertView;
	/**
	 * Static, so the list lives as long as the class. Message 0 replaces it with the list that
	 * GetThread built, and the recFileIndex passed to playback indexes into it.
	 */
	public static ArrayList<TRecFileNode> recFileLst = new ArrayList<TRecFileNode>();
	/**
	 * Set true by GetThread only after a full listing is parsed; the timers read it to decide
	 * whether to report failure.
	 */
	boolean recordFinished = false;
	Timer timer = new Timer();
	/**
	 * First visible row at the moment of the last tap; onResume scrolls back to it.
	 */
	int ItemPosition = -1;
	/**
	 * Display names, index-aligned with recFileLst; null until message 0 arrives, which is what
	 * onResume checks before attaching an adapter.
	 */
	String[] recordNames;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remotefilelst);
		main.KillLst.add(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		title = (TextView) findViewById(R.id.devname);
		title.setText(main.App.SelectNode.DevName);

		search = (Button) findViewById(R.id.tbtn1);
		list = (ListView) findViewById(R.id.list);
		topLay = (TableLayout) findViewById(R.id.lay);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e("gyl", position + "");
				// Saved so onResume can restore the scroll position after playback returns.
				ItemPosition = list.getFirstVisiblePosition();
				Intent intent = new Intent(actRemoteFileLst.this,
						actPlayRemote.class);
				Bundle bundle = new Bundle();
				bundle.putInt("recFileIndex", position);

				TRecFileNode node = recFileLst.get(position);
				node.IsChecked = true;
				// Removing and reinserting at the same index keeps order and size; only the node's
				// flag changes, and the row turns blue when onResume rebuilds the adapter.
				recFileLst.remove(position);
				recFileLst.add(position, node);

				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// Fetching runs off the UI thread; its results come back only through the ipc handler.
		GetThread loginThread = new GetThread();
		loginThread.start();

		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		// Sizes follow the screen width: on a 720-pixel-wide screen the button is 144 by 90 and
		// the top row 120 high; the left margin uses height, so 1280/30 gives 42.
		TableRow.LayoutParams pamalm = new TableRow.LayoutParams(screenWidth / 5,
				screenWidth / 8);
		TableLayout.LayoutParams pam1 = new TableLayout.LayoutParams(screenWidth, screenWidth / 6);

		pamalm.leftMargin = screenHeight / 30;

		search.setLayoutParams(pamalm);
		search.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btnback));
		topLay.setLayoutParams(pam1);

		mydialog = ProgressDialog.show(actRemoteFileLst.this,
				getString(R.string.Waiting), getString(R.string.RecLoading),
				true);
		// If no listing was parsed 25 seconds after creation, the dialog is closed and message 1
		// shows the failure alert; message 0 cancels this timer on success.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (recordFinished == false) {
					mydialog.dismiss();
					ipc.sendEmptyMessage(1);
				}
			}
		}, 25000);
		forbidScreenLock();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SetLanguage();
		// Rebuilding the adapter here redraws rows whose IsChecked flag was set by a tap before
		// playback.
		if (recordNames != null) {
			list.setAdapter(new listAdapter(actRemoteFileLst.this));
			list.setSelection(ItemPosition);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SetLanguage();
	}

	// 菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		MenuItem menuExit = menu.getItem(0);
		MenuItem menuCancel = menu.getItem(1);
		menuExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Exit clears all notifications and finishes every activity registered in
				// main.KillLst, including this one.
				notificationManager.cancelAll();
				for (Activity act : main.KillLst) {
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

	private void forbidScreenLock() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Refetch handler; GetThread resets recordFinished to false when it runs, and this timer
	 * reports failure if it is still false after 5 seconds.
	 */
	public void search(View v) {
		GetThread loginThread = new GetThread();
		loginThread.start();

		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (recordFinished == false) {
					mydialog.dismiss();
					ipc.sendEmptyMessage(1);
				}
			}
		}, 5000);

		mydialog = ProgressDialog.show(actRemoteFileLst.this,
				getString(R.string.Waiting), getString(R.string.RecLoading),
				true);
	}

	// 线程类
	class GetThread extends Thread {
		GetThread() {
		}

		public void run() {

			recordFinished = false;
			String reply = null;
			// Command 5 URL built from the selected device's address and credentials; fetched
			// directly over HTTP unless the device connects by P2P, in which case
			// lib.jthNet_GetURL carries it using the UID.
			String CmdUrl = TFun.FormatCGI(main.App.SelectNode.DevIP,
					main.App.SelectNode.HttpPort, main.App.SelectNode.UserName,
					main.App.SelectNode.Password, 5, "");
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				reply = TFun.httpGet(CmdUrl);
			} else {
				reply = lib.jthNet_GetURL(Chl, main.App.SelectNode.UID,
						main.App.SelectNode.UIDPsd, CmdUrl);
			}
			// A null or empty reply returns without posting, so the dialog stays until a timer
			// fires and reports failure.
			if (reply == null || reply.length() <= 0)
				return;
			// The first line is skipped; each later line is space-separated, with the file name at
			// field 0, the size in bytes at 1, the width at 3 and the height at 4.
			String[] parts = reply.split("\r\n");
			// The list is built apart and handed to the UI thread with message 0, so the shown
			// list never changes under its adapter. A reply that has only its first line changes
			// nothing and leaves recordFinished false.
			ArrayList<TRecFileNode> lst = new ArrayList<TRecFileNode>();

			if (1 == parts.length)
				return;

			String[] names = new String[parts.length - 1];
			for (int i = 1; i < parts.length; i++) {
				Log.e("gyl", parts[i]);
				TRecFileNode tmpRecNode = new TRecFileNode();
				tmpRecNode.FileName = parts[i].split(" ")[0];
				String width = parts[i].split(" ")[3];
				String height = parts[i].split(" ")[4];
				String size = parts[i].split(" ")[1];

				tmpRecNode.Width = Integer.parseInt(width);
				tmpRecNode.Height = Integer.parseInt(height);
				// Bytes to megabytes, shown with two decimals: 5242880 gives 5.00.
				float fsize = Integer.parseInt(size) / 1024f / 1024f;

				DecimalFormat fnum = new DecimalFormat("##0.00");
				tmpRecNode.FileSize = fnum.format(fsize);
				tmpRecNode.IsChecked = false;
				lst.add(tmpRecNode);

				// The shown name is the fourth "/"-separated part of the file name. It is stored
				// at the same index as its node in the list.
				names[i - 1] = "  " + tmpRecNode.FileName.split("/")[3];
			}
			recordFinished = true;
			// Both arrays travel in one Object[], so the handler receives them together.
			ipc.obtainMessage(0, new Object[] { lst, names }).sendToTarget();
		}
	}

	// 适配器

	public class listAdapter extends BaseAdapter {

		public listAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The count follows recFileLst while texts come from recordNames; message 0 sets both
			// at once, so their lengths agree.
			return recFileLst.size();
		}

		/**
		 * Returns the position itself rather than the node.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.act_list_record, null);
				holder = new ViewHolder();
				holder.maintext = (TextView) convertView
						.findViewById(R.id.maintext);
				holder.size = (TextView) convertView.findViewById(R.id.size);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TRecFileNode nd = recFileLst.get(position);
			// Unchecked rows show plain text; checked rows wrap the name and size in an HTML font
			// tag to draw them blue.
			if (!nd.IsChecked) {
				holder.maintext.setText(recordNames[position]);
				holder.size.setText(nd.FileSize + "(MB)");
			} else if (nd.IsChecked) {
				Spanned ch = Html.fromHtml("<font color='blue'>"
						+ recordNames[position] + "</font>");
				holder.maintext.setText(ch);
				ch = Html.fromHtml("<font color='blue'>" + nd.FileSize
						+ "(MB)</font>");
				holder.size.setText(ch);
			}
			return convertView;
		}

		private LayoutInflater mInflater;

		class ViewHolder {
			TextView maintext;
			TextView size;
		}
	}

	Handler ipc = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Cancels the timer started in onCreate so its failure check does not fire after a
				// successful load.
				timer.cancel();
				mydialog.dismiss();
				// Replaces the static list with the newly built one, keeping indexes aligned with
				// recordNames.
				recFileLst = (ArrayList<TRecFileNode>) ((Object[]) msg.obj)[0];
				recordNames = (String[]) ((Object[]) msg.obj)[1];
				if (recordNames != null)
					list.setAdapter(new listAdapter(actRemoteFileLst.this));
				break;
			case 1:
				// The OK button only closes the alert; the empty list stays until a new search.
				new AlertDialog.Builder(actRemoteFileLst.this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.Prompt)
						.setMessage(R.string.RecLoadFail)
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).show();
				break;
			default:
				break;
			}
		}
	};

}
