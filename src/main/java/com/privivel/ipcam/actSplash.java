/*
 * Shows the app version on a full-screen splash, restarts the background polling service and opens
 * main after about two seconds. A Timer ticks at 1 ms and then every 2 seconds; the first tick
 * only clears _fir, and the second cancels the timer and calls ipc.got(0). IPCHandler turns
 * message 0 into starting main and finishing the splash. Pressing back cancels the timer and
 * removes any queued message 0 so main is not opened.
 */
package com.privivel.ipcam;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.privivel.wifiipcam.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class actSplash extends TMyBaseActivity {
	int i = 0;
	boolean _fir = true;
	String TAG = "splash";
	Timer timer;
	GetThread wait;
	private boolean serviceStatusPoll;
	private boolean serviceStatusAlm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		TextView lblVersion = (TextView) findViewById(R.id.lblVersion);
		PackageInfo Info;
		try {
			Info = getPackageManager().getPackageInfo(getPackageName(), 0);
			lblVersion.setText("Version: " + Info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Log.e("gyl cpu", TFun.getCurCpuFreq());
		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		Log.e(TAG, "wid is " + screenWidth + " hei is " + screenHeight);

		serviceStatusPoll = isServiceStarted(this,
				"com.privivel.ipcam.TPollingService");
		serviceStatusAlm = isServiceStarted(this,
				"com.privivel.ipcam.TAlarmService");
		// With neither service running, polling is started; otherwise whichever is running is
		// stopped and polling is started fresh, so TAlarmService is only ever stopped here.
		if (!serviceStatusPoll && !serviceStatusAlm) {
			Log.e(TAG, "alarm service not started");
			Intent intent2 = new Intent(this, TPollingService.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startService(intent2);
		}else {
			if (serviceStatusPoll
					||serviceStatusAlm) {
				if (serviceStatusPoll) {
					Intent intent2 = new Intent(this,
							TPollingService.class);
					stopService(intent2);
				}
				if (serviceStatusAlm) {
					Intent intent2 = new Intent(this,
							TAlarmService.class);
					stopService(intent2);
				}
				Intent intent2 = new Intent(this,
						TPollingService.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startService(intent2);
			}
			Log.e(TAG, "alarm service started");
		}

		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// First tick at 1 ms only flips the flag; the second, near 2001 ms, moves on to
				// main.
				if (_fir)
					_fir = false;
				else {
					timer.cancel();
					ipc.got(0);
				}
			}
		}, 1, 2000); // 1毫秒后启动,每隔2秒

	}

	/**
	 * Matches the full class name against every running service; a SecurityException leaves the
	 * result false.
	 */
	public boolean isServiceStarted(Context context, String serviceClassName) {
		boolean isStarted = false;
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> runningServices = am
					.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo service : runningServices) {
				String className = service.service.getClassName();
				if (serviceClassName.equals(className)) {
					isStarted = true;
					break;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return isStarted;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 按下的如果是BACK
			Log.e("gyl", "finish");
			// Leaving the splash also drops the pending opening of main.
			timer.cancel();
			ipc.removeMessages(0);
			finish();
		}
		return false;
	}

	class GetThread extends Thread {
		/**
		 * The argument is not kept.
		 */
		public GetThread(actSplash actSplash) {
		}

		/**
		 * Waits one second, then sends message 0, the same result as the timer's second tick.
		 */
		public void run() {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ipc.got(0);
		}
	}

	class IPCHandler extends Handler {
		actSplash activity;
		int length;

		IPCHandler(actSplash activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Opens main and finishes the splash so back from main does not return here.
				Intent intent = new Intent(actSplash.this, main.class);
				startActivity(intent);
				actSplash.this.finish();
				break;
			default:
				break;
			}
		}

		public void got(int status) {
			// status travels as the message's obj; what is always 0, so every call opens main.
			sendMessage(Message.obtain(ipc, 0, status));
		}
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may start
	 * activities.
	 */
	public IPCHandler ipc = new IPCHandler(actSplash.this);
}
