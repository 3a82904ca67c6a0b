/*
 * Sends the phone's current Wi-Fi name and a typed password to a camera through the lib
 * smart-config calls, and shows devices reported back. Starting disables the button, shows a
 * cancelable progress dialog and launches a watcher thread that posts Msg_SmartConfigClose when
 * the dialog goes away or Msg_SmartConfigOver after 30 seconds. The handler then stops
 * configuration and re-enables the button. The static SearchDevCallBack wraps each reported device
 * in a TDevNode and posts it through tmpHandler as message 2, which shows its IP address.
 */
package com.privivel.ipcam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

public class actSmartConfig extends TMyBaseActivity {

	public Button btnStart;
	public EditText edtSSID;
	public EditText edtPassword;

	public CheckBox chkShowPsd;
	ProgressDialog mydialog;
	private WifiManager mWifiManager;

	@Override
	protected void onResume() {
		super.onResume();
		SetLanguage();
	}

	// 菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		MenuItem mExit = menu.getItem(0);
		MenuItem mCancel = menu.getItem(1);
		mExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				for (Activity act : main.KillLst) {
					act.finish();
				}
				return false;
			}
		});
		mCancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return false;
			}
		});

		return true;
	}

	@Override
	protected void onDestroy() {
		// Stops configuration before the activity is torn down, so the native sender does not keep
		// running; closing the dialog lets the watcher thread end.
		SmartConfigStop();
		if (mydialog != null)
			mydialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartconfig);
		main.KillLst.add(this);
		btnStart = (Button) findViewById(R.id.btnsmartStart);
		edtSSID = (EditText) findViewById(R.id.edtsmartSSID);
		edtPassword = (EditText) findViewById(R.id.edtsmartPassword);
		memSmartConfig = (EditText) findViewById(R.id.memSmartConfig);
		memSmartConfig.setEnabled(false);
		chkShowPsd = (CheckBox) findViewById(R.id.chkShowPsd);
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		// The SSID cannot be typed; it is filled only from the network the phone is connected to.
		edtSSID.setEnabled(false);
		if (mWifiManager.isWifiEnabled()) {
			String mConnectedSsid = mWifiManager.getConnectionInfo().getSSID();
			int i = mConnectedSsid.length();
			if (i != 0) {
				// Android reports a quoted name, so "\"Home\"" becomes Home before it is shown and
				// sent.
				if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\"")) {
				    mConnectedSsid = mConnectedSsid.substring(1, i - 1);
				}
				edtSSID.setText(mConnectedSsid);
				edtPassword.setFocusable(true);
				edtPassword.requestFocus();
			}
		}
	}

	public static EditText memSmartConfig; 
	/**
	 * Static so the static SearchDevCallBack can reach this activity's handler; in this file it is
	 * set only when configuration starts.
	 */
	public static Handler tmpHandler;
	

	/**
	 * Called from the handler and from onDestroy, so it can run more than once for one start.
	 */
	public void SmartConfigStop() {
		lib.jsmt_Stop();
		btnStart.setEnabled(true);
		Log.e("zhb", " jsmt_Stop ");
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TMsg.Msg_SmartConfigOver:
				SmartConfigStop();
				mydialog.dismiss();
				Toast.makeText(actSmartConfig.this, R.string.SmartConfigOver,
						Toast.LENGTH_SHORT).show();
				break;
			case TMsg.Msg_SmartConfigClose:
				mydialog.dismiss();
				SmartConfigStop();
				break;
			case 2:
				// Message 2 carries the TDevNode built in SearchDevCallBack.
				TDevNode Info = (TDevNode) msg.obj;
				Toast.makeText(actSmartConfig.this, Info.DevIP,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void onClick_chkShowPsd(View v) {
		if (chkShowPsd.isChecked()) {
			// Checked shows the password as plain text; unchecked masks it again.
			edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	public static void SearchDevCallBack(int SN, int DataPort, int HttpPort,
			String DevName, String DevIP, String DDNSServer, String DDNSHost,
			String UID) {

		TDevNode Info = new TDevNode();
		Info.DevIP = DevIP;
		Info.DevName = DevName;
		// SN is stored as binary digits: 5 becomes "101".
		Info.SN = Integer.toBinaryString(SN);
		Info.DataPort = Integer.toString(DataPort);
		Info.HttpPort = Integer.toString(HttpPort);
		Info.DevName = DevName;
		Info.DDNSHost = DDNSHost;
		Info.DDNSServer = DDNSServer;
		Info.UID = UID;

		Message msg = new Message();
		msg.what = 2;
		msg.obj = Info;
		tmpHandler.sendMessage(msg);

	}

	public void onClick_BtnSmartStart(View v) {
		// Hides the keyboard so the progress dialog is not covered.
		InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
		String SSID;
		String Password;
		SSID = edtSSID.getText().toString();
		Password = edtPassword.getText().toString();
		// Either empty field stops the start with a toast and moves focus to that field.
		if (SSID.equals("")) {
			edtSSID.setFocusable(true);
			edtSSID.requestFocus();
			Toast.makeText(this, getString(R.string.InfoNoOver),
					Toast.LENGTH_LONG).show();
			return;
		} else if (Password.equals("")) {
			edtPassword.setFocusable(true);
			edtPassword.requestFocus();
			Toast.makeText(this, getString(R.string.InfoNoOver),
					Toast.LENGTH_LONG).show();
			return;
		}else if(SSID.indexOf("IPCAM") == -1){
		}
		Log.e("zhb", "jsmt_Init SSID:" + SSID);
		// Init runs before every start, then the SSID and password are handed to the sender.
		lib.jsmt_Init();
		lib.jsmt_Start(SSID, Password, "", "", 0);
		// Published before the watcher starts so device reports reach this activity's handler.
		tmpHandler = handler;
		btnStart.setEnabled(false);
		mydialog = ProgressDialog.show(actSmartConfig.this,
				getString(R.string.Prompt),
				getString(R.string.SmartConfiging), true);
		// Cancelable, so pressing back dismisses the dialog, which the watcher treats as a close.
		mydialog.setCancelable(true);
		Thread th = new Thread() {
			public void run() {
				// Start time for the 30000 ms limit checked every 500 ms, about 60 polls before
				// Msg_SmartConfigOver.
				long dt = System.currentTimeMillis();
				while (true) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
					}
					if (mydialog == null) {
						handler.sendEmptyMessage(TMsg.Msg_SmartConfigClose);
						return;
					}
					if (mydialog.isShowing() == false) {
						handler.sendEmptyMessage(TMsg.Msg_SmartConfigClose);
						return;
					}
					if ((System.currentTimeMillis() - dt) > 30*1000) {
						handler.sendEmptyMessage(TMsg.Msg_SmartConfigOver);
						return;
					}
				}
			}
		};
		th.start();
	}

}
