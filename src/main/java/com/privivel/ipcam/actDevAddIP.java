/*
 * Edits one camera entry (serial, name, user name and password) and returns it to the caller
 * through setResult(0, intent) with the extras as a Bundle. The caller's "type" extra chooses the
 * mode. In "add" mode, the second button starts CaptureActivity, and its "str" result fills the
 * serial. In "change" mode, that button returns type "delete" with the entry's key. Field and
 * button sizes are computed from the screen size in onCreate. A watcher on the serial field keeps
 * the name field in step with it.
 */
package com.privivel.ipcam;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.laomo.zxing.CaptureActivity;
import com.privivel.wifiipcam.R;

public class actDevAddIP extends TMyBaseActivity {
	Button BtnDone;
	Button BtnDelete, BtnCancel;
	EditText edtSN, edtDevName, edtUserName, edtPassword;

	/**
	 * These defaults are shown in the fields in add mode.
	 */
	String UserName = "admin";
	String Password = "";
	/**
	 * UID is set only by a scanned "uid" code; otherwise it goes into the result bundle as null.
	 */
	String SN, DevName, key, type,UID;
	NotificationManager notificationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dev_add);
		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		main.KillLst.add(this);

		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		Log.e("gyl", "wid is " + screenWidth + " hei is " + screenHeight);

		BtnDone = (Button) findViewById(R.id.BtnDone);
		BtnDelete = (Button) findViewById(R.id.BtnDelete);
		BtnCancel = (Button) findViewById(R.id.BtnCancel);
		Bundle bundle = getIntent().getExtras();
		edtSN = (EditText) findViewById(R.id.edtSN);
		edtDevName = (EditText) findViewById(R.id.edtDevName);
		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		
		
		// Every change to the serial text rewrites the name as IPCAM_ plus the lowercased serial,
		// replacing any name the user typed. For example, AbC12345 becomes IPCAM_abc12345.
		edtSN.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				
								SN = edtSN.getText().toString().toLowerCase();
								DevName = "IPCAM_" + SN;
								edtDevName.setText(DevName);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		// screenWidth * 5 / 6 is integer arithmetic before conversion to float. On a 1080x1920
		// screen, wid is 900 and hei is 900 * 0.17 = 153, and the top margin is 1920 * 0.025 = 48.
		float wid = screenWidth * 5 / 6;
		float hei = (float) (wid * 0.17);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				(int) (wid), (int) (hei));
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		layoutParams.topMargin = (int) (screenHeight * 0.025);

		edtSN.setLayoutParams(layoutParams);
		edtDevName.setLayoutParams(layoutParams);
		edtUserName.setLayoutParams(layoutParams);
		edtPassword.setLayoutParams(layoutParams);
		
		// With a 1080 width, each button is 270x135. The first button's left margin is (1080 -
		// 900) / 2 = 90. The others get (900 - 810) / 2 = 45.
		LinearLayout.LayoutParams layoutParamsbtn1 = new LinearLayout.LayoutParams(
				screenWidth / 4, screenWidth / 8);
		layoutParamsbtn1.topMargin = (int) (screenHeight * 0.025);
		layoutParamsbtn1.leftMargin = (int) ((screenWidth - wid) / 2);
		LinearLayout.LayoutParams layoutParamsbtn2 = new LinearLayout.LayoutParams(
				screenWidth / 4, screenWidth / 8);
		layoutParamsbtn2.topMargin = (int) (screenHeight * 0.025);

		layoutParamsbtn2.leftMargin = (int) ((wid - (screenWidth * 3 / 4)) / 2);

		BtnDone.setLayoutParams(layoutParamsbtn1);
		BtnDelete.setLayoutParams(layoutParamsbtn2);
		BtnCancel.setLayoutParams(layoutParamsbtn2);
		// The intent must carry extras with "type". Only "add" and "change" set the button texts.
		type = bundle.getString("type");

		// In add mode, the second button is labelled Scan and opens the scanner in delete.
		if (type.equals("add")) {
			BtnDone.setText(R.string.Add);
			BtnDelete.setText(R.string.Scan);
			edtUserName.setText(UserName);
			edtPassword.setText(Password);

		}
		if (type.equals("change")) {
			BtnDone.setText(R.string.Change);
			BtnDelete.setText(R.string.Delete);
			BtnDelete.setVisibility(View.VISIBLE);
			key = bundle.getString("key");

			SN = bundle.getString("SN");
			UserName = bundle.getString("UserName");
			Password = bundle.getString("Password");
			// SN is set before DevName is read because setting SN fires the watcher, which overwrites
			// the name; this order restores the stored name.
			edtSN.setText(SN);
			DevName = bundle.getString("DevName");
			edtDevName.setText(DevName);
			edtUserName.setText(UserName);
			edtPassword.setText(Password);

		}

		forbidScreenLock();
	}
	@Override
	protected void onResume() {
		super.onResume();
		SetLanguage();
	}
	private void forbidScreenLock() {

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SetLanguage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);
		MenuItem menuExit = menu.getItem(0);
		MenuItem menuCancel = menu.getItem(1);
		menuExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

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

	/**
	 * Returns false for every key without calling super, so Back is the only key handled,
	 * returning an empty result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent mIntent = new Intent();
			setResult(0, mIntent);
			finish();

		}
		return false;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			   Intent data) 
			{ 
					Bundle bundle = data != null ? data.getExtras() : null; 
					if (bundle != null) { 
								String Str = bundle.getString("str"); 
								if(Str.split("\r\n").length==1){
										if(Str.contains("http")){
												String sHost =  Str.split("//")[1].split(":")[0];
												SN = sHost.substring(0, Math.min(8, sHost.length())).toLowerCase();
												DevName = "IPCAM_" + SN;
																					
												edtSN.setText(SN);
												edtUserName.setText(UserName);
												edtPassword.setText(Password);
										}else if(Str.contains("uid")){
										     UID = Str.split(":")[1];	 
										}else{
										  if(Str.length()==8){
											     SN = Str.toLowerCase();
												 DevName = "IPCAM_" + SN;
												  edtSN.setText(SN);
												  edtUserName.setText(UserName);
												  edtPassword.setText(Password);
										 }
										}
									
								}
									
								
					} 
			}
	/**
	 * The empty check runs before spaces are removed, so a value made only of spaces passes it and
	 * is returned empty. replaceAll also removes inner spaces, so "My Cam" becomes "MyCam".
	 */
	public void done(View v) {
		
		SN = edtSN.getText().toString().toLowerCase();
		DevName = edtDevName.getText().toString();
		UserName = edtUserName.getText().toString();
		Password = edtPassword.getText().toString();
		if (SN.equals("") || UserName.equals("") || Password.equals("")) {
			Toast.makeText(this, R.string.InfoNoOver, Toast.LENGTH_LONG).show();
			return;
		}
		
		DevName = DevName.replaceAll(" ", "");

		SN = SN.replaceAll(" ", "");
		UserName = UserName.replaceAll(" ", "");
		Password = Password.replaceAll(" ", "");

		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		// "key" is added only in change mode, so the caller can match the edited entry.
		bundle.putString("type", type);
		if (type.equals("change")) {
			bundle.putString("key", key);
		}

		bundle.putString("DevName", DevName);
		bundle.putString("SN", SN);
		bundle.putString("UID", UID);
		bundle.putString("UserName", UserName);
		bundle.putString("Password", Password);
		mIntent.putExtras(bundle);
		// Every outcome uses result code 0. The caller tells them apart by the "type" extra, or by
		// the absence of extras after Back or back.
		setResult(0, mIntent);
		finish();

	}

	/**
	 * Returns an intent with no extras.
	 */
	public void back(View v) {
		Intent mIntent = new Intent();
		setResult(0, mIntent);
		finish();

	}

	/**
	 * In add mode this button opens the scanner with request code 0. Otherwise it returns a delete
	 * request for key.
	 */
	public void delete(View v) {
		if(type.equals("add")){
			Intent mIntent = new Intent(actDevAddIP.this,
					CaptureActivity.class);
			startActivityForResult(mIntent, 0);
			
		}else{
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("type", "delete");
			bundle.putString("key", key);
			mIntent.putExtras(bundle);
			setResult(0, mIntent);
			finish();
		}

	}

}
