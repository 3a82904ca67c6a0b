/*
 * Receiver that starts TPollingService for whatever broadcast it is registered for, ignoring the
 * intent's contents.
 */
package com.privivel.ipcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TBroadcastRecv extends BroadcastReceiver
{
	private final String TAG = "bootReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, TPollingService.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(i);
	}
}
