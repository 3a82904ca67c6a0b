/*
 * Service that starts TAlarmService at once and then again after every interval chosen by the
 * "almarm set" timer preference, rescheduling itself through a Handler. Each onStartCommand
 * rereads the interval and removes any pending post before polling, so repeated starts keep a
 * single chain. onDestroy removes the pending post so no further starts happen.
 */
package com.privivel.ipcam;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

// 按推送间隔重复启动报警服务，每次启动报警服务都会发送心跳
public class TPollingService extends Service
{
	// 推送间隔，对应"almarm set"中timer的选择0..2
	public static final int[] INTERVALS = { 30 * 1000, 60 * 1000, 5 * 60 * 1000 };

	private Handler handler = new Handler();
	private int interval;

	private Runnable poll = new Runnable() {
		public void run() {
			startService(new Intent(TPollingService.this, TAlarmService.class));
			handler.postDelayed(this, interval);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no stored timer the default index 1 gives 60 s.
		interval = INTERVALS[getSharedPreferences("almarm set", MODE_PRIVATE).getInt("timer", 1)];
		handler.removeCallbacks(poll);
		poll.run();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(poll);
	}
}
