/*
 * Shows a live camera stream full screen and turns taps, flings and buttons into camera requests.
 * onCreate builds the layout, a floating preset panel and a gesture detector, then starts a
 * background fetch of the picture settings. onResume calls lib.jthNet_PlayLive or
 * jthNet_PlayLiveP2P depending on the connection type, and onPause calls jthNet_StopPlay. Nearly
 * every control builds a cfg.cgi URL from the selected node and hands it to GetThread, which sends
 * it by HTTP or, in P2P mode, through lib.jthNet_GetURL. Shared flags such as _isSpeeching,
 * IsAudioMute, _isrecord and StreamType carry state between the touch handlers and the lifecycle
 * methods.
 */
package com.privivel.ipcam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Implements OnGestureListener and OnTouchListener itself, so touches on the player view feed a
 * GestureDetector whose callbacks are the methods below; only onFling sends anything.
 */
public class actPlayLive extends TMyBaseActivity implements OnGestureListener,
		OnTouchListener {
	public GlBufferView mPlayer;
	/**
	 * True while a local recording runs; record toggles it, and exit and the back key stop the
	 * recording when it is set.
	 */
	public boolean _isrecord = false;
	/**
	 * Starts true, so camera sound stays muted until audio is pressed; the talk button's listener
	 * and onResume read it to restore the right mute state.
	 */
	public boolean IsAudioMute = true;
	/**
	 * Written by the talk button's touch listener, stereo and speech; onPause, onResume, exit and
	 * the back key read it to stop or restart talking.
	 */
	boolean _isSpeeching = false;
	public static int IsRender = 0;
	/**
	 * Passed as the first argument of every lib call in this class; it is static, so all instances
	 * share one value.
	 */
	public static int Chl = 0;
	/**
	 * Either 1 or 0, flipped by switch_resolution and passed to the play calls in onResume, so the
	 * chosen stream is used again after a pause.
	 */
	public int StreamType = 1;
	ImageButton capBtn, recBtn, ledBtn, preBtn, stereoBtn, audBtn,
			resolutionBtn, exitBtn;
	public ImageButton lightBtn;
	LinearLayout Ctlview, preView;
	TableLayout ctltop, ctlbtm;
	Button topreBtn, setpreBtn, clearpreBtn;
	Timer timer;
	boolean showDialog;
	dlgloadDlg lod;
	/**
	 * True while the top and bottom control bars are shown; onGlClick flips it and pre_btn_click
	 * clears it.
	 */
	Boolean show;
	/**
	 * Static and set by alarmback, so it is shared by all instances.
	 */
	static boolean _alarm = false;
	WindowManager wm;
	EditText usr, pwd;
	/**
	 * ptz1 to ptz4 hold the on/off state of the four frame buttons and audio_speech that of
	 * stereo; prehid is true while the preset panel is hidden.
	 */
	Boolean ptz1, ptz2, ptz3, ptz4, audio_speech, prehid;
	ImageButton ptzBtn1, ptzBtn2, ptzBtn3, ptzBtn4;
	NotificationManager notificationManager;
	TableRow row1, row2;
	int screenWidth, screenHeight;
	boolean _isPlay;
	/**
	 * Created in the field initializer, so it is bound to the thread that constructs the activity.
	 */
	public IPCHandler ipc = new IPCHandler(this);
	/**
	 * Supplies the s parameter added to each request URL, so successive URLs differ.
	 */
	Random r = new Random();
	/**
	 * Picture settings: filled by the type-1 GetThread started in onCreate, changed by the bars in
	 * light, and sent back by its OK button.
	 */
	int VIDEO_Brightness, VIDEO_Contrast, VIDEO_Sharpness;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; Android throws if a feature is
		// requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.playlive);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.forbidScreenLock();
		// Registered in main.KillLst so the menu's exit item can finish this screen along with the
		// others.
		main.KillLst.add(this);
		SetLanguage();
		mPlayer = (GlBufferView) findViewById(R.id.player);

		mPlayer.cnx = this;
		capBtn = (ImageButton) findViewById(R.id.cap);
		recBtn = (ImageButton) findViewById(R.id.rec);
		ledBtn = (ImageButton) findViewById(R.id.led);
		preBtn = (ImageButton) findViewById(R.id.pre);
		stereoBtn = (ImageButton) findViewById(R.id.stereo);
		// Talk button: pressing mutes camera sound and starts talking, releasing stops talking and
		// unmutes only if the user had sound on. Returning false leaves the event unconsumed.
		stereoBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.e("", "down");
					_isSpeeching = true;
					lib.jthNet_SetAudioIsMute(Chl, 1);
					lib.jaudio_StartTalk(Chl);
					// When sound was on, the audio button's highlight is cleared while talking;
					// IsAudioMute itself is left unchanged so the release branch can restore
					// sound.
					if (!IsAudioMute) {
						audBtn.setBackgroundDrawable(null);
						lib.jthNet_SetAudioIsMute(Chl, 1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.e("", "up");
					_isSpeeching = false;
					lib.jaudio_StopTalk(Chl);
					if (!IsAudioMute) {
						audBtn.setBackgroundColor(0xff0099cc);
						lib.jthNet_SetAudioIsMute(Chl, 0);
					}
				}
				return false;
			}
		});

		mPlayer.setOnTouchListener(this);

		// Being long clickable makes the view's own touch handling claim the down event, so later
		// moves and the up still arrive at onTouch even though onDown returns false; without it,
		// flings would not be detected.
		mPlayer.setLongClickable(true);

		// This activity is the listener, so the detector's results reach onFling and the other
		// callbacks below.
		mygesture = new GestureDetector(this);

		WindowManager manage = getWindowManager();

		@SuppressWarnings("deprecation")
		Display display = manage.getDefaultDisplay();

		// The display size is read here for the button layout; createFloatView reads it again.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		ctltop = (TableLayout) findViewById(R.id.ctltop);
		ctlbtm = (TableLayout) findViewById(R.id.ctlbtm);

		ctltop.setVisibility(View.GONE);
		ctlbtm.setVisibility(View.GONE);
		// Bars start hidden and the preset panel closed, matching the flags that onGlClick and pre
		// toggle.
		show = false;
		prehid = true;

		mPlayer.play();

		timer = new Timer();

		lod = new dlgloadDlg(this);

		lod.dialogShow();
		showDialog = true;
		// Preset buttons start in the mode the topre button selects, the same value pre_btn_click
		// restores after a clear.
		preCmd = 41;
		// Must run before onResume, which sets the text of topreBtn, setpreBtn and clearpreBtn
		// that this method looks up.
		createFloatView();

		ptz1 = false;
		ptz2 = false;
		ptz3 = false;
		ptz4 = false;
		audio_speech = false;
		ptzBtn1 = (ImageButton) findViewById(R.id.frame11);
		ptzBtn2 = (ImageButton) findViewById(R.id.frame12);
		ptzBtn3 = (ImageButton) findViewById(R.id.frame13);
		ptzBtn4 = (ImageButton) findViewById(R.id.frame14);
		audBtn = (ImageButton) findViewById(R.id.aud);
		exitBtn = (ImageButton) findViewById(R.id.exit);
		resolutionBtn = (ImageButton) findViewById(R.id.resolution);
		lightBtn = (ImageButton) findViewById(R.id.light);

		row1 = (TableRow) findViewById(R.id.row1);
		row2 = (TableRow) findViewById(R.id.row2);

		int wid = dip2px(this, 50);

		TableRow.LayoutParams topParams = new TableRow.LayoutParams(wid, wid);
		TableRow.LayoutParams topParams1 = new TableRow.LayoutParams(
				5 * wid / 6, 5 * wid / 6);

		// Spaces six buttons of width wid across the screen with seven equal gaps: at 1080 px wide
		// and wid 100, (1080 - 600) / 7 = 68 px per gap. topParams1 is five sixths the size and
		// lowered by wid / 12, here 83 px square and 8 px down.
		topParams.leftMargin = (screenWidth - wid * 6) / 7;
		topParams1.leftMargin = (screenWidth - wid * 6) / 7;
		topParams1.topMargin = wid / 12;

		ptzBtn1.setLayoutParams(topParams);
		ptzBtn2.setLayoutParams(topParams);
		ptzBtn3.setLayoutParams(topParams);
		ptzBtn4.setLayoutParams(topParams);

		lightBtn.setLayoutParams(topParams);
		exitBtn.setLayoutParams(topParams1);

		capBtn.setLayoutParams(topParams);
		recBtn.setLayoutParams(topParams);
		audBtn.setLayoutParams(topParams);
		ledBtn.setLayoutParams(topParams);
		preBtn.setLayoutParams(topParams);
		resolutionBtn.setLayoutParams(topParams);

		// The talk button is 6/5 of wid square, placed at three quarters of the width and above
		// the bottom bar: with wid 100 and a 1920 px height its top is 1920 - 100 - 10 - 120 =
		// 1690.
		RelativeLayout.LayoutParams stparms = new RelativeLayout.LayoutParams(
				6 * wid / 5, 6 * wid / 5);
		stparms.leftMargin = 3 * screenWidth / 4;
		stparms.topMargin = screenHeight - wid - 10 - 6 * wid / 5;
		stereoBtn.setLayoutParams(stparms);

		// Type 1 makes GetThread parse the reply into the VIDEO_ fields that light later shows on
		// its bars. In P2P mode the URL uses a fixed host and fixed credentials, and GetThread
		// passes it to lib.jthNet_GetURL with the node's UID and UIDPsd instead of sending it by
		// HTTP.
		new GetThread(main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P ? "http://" + main.App.SelectNode.DevIP + ":"
				+ main.App.SelectNode.HttpPort + "/cfg.cgi?User=" + TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
				+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=28&s=" + r.nextInt()
				: "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=28&s=" + r.nextInt(), 1).start();

	}

	/**
	 * Converts dp to pixels, adding 0.5 before the int cast so the value is rounded rather than
	 * truncated: 50 dp at density 1.5 gives 75.5, stored as 75.
	 */
	public int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	@Override
	protected void onDestroy() {
		TFun.printf("onDestroy");
		// The floating preset panel and the timer end with the screen, however it is closed.
		if (preView != null)
			wm.removeView(preView);
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Runs after onCreate and on every return to the screen; onPause has stopped the stream and
	 * talking, so both are started again here from the saved flags.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Direct connections use the node's address, user, password and DataPort, which must parse
		// as an int or parseInt throws; P2P connections use UID and UIDPsd.
		if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
			lib.jthNet_PlayLive(Chl, main.App.SelectNode.DevIP,
					main.App.SelectNode.UserName, main.App.SelectNode.Password,
					Integer.parseInt(main.App.SelectNode.DataPort), StreamType);
		} else {
			lib.jthNet_PlayLiveP2P(Chl, main.App.SelectNode.UID,
					main.App.SelectNode.UIDPsd, StreamType);
		}
		// Only reached while sound is on, so this always passes 0 and unmutes the new stream;
		// while muted nothing is sent.
		if (!IsAudioMute) {
			lib.jthNet_SetAudioIsMute(Chl, IsAudioMute ? 1 : 0);
		}
		if (_isSpeeching) {
			lib.jaudio_StartTalk(Chl);
		}
		// The three labels on the floating preset panel are set again from the string resources
		// after the language is reapplied.
		SetLanguage();
		topreBtn.setText(getString(R.string.ptzPointGoto));
		setpreBtn.setText(getString(R.string.ptzPointSet));
		clearpreBtn.setText(getString(R.string.ptzPointClear));
		Toast.makeText(getApplicationContext(), R.string.InfoTalk,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * setView sends a message with what 0 to this handler; handleMessage's switch has no cases, so
	 * the message leads to no action beyond the base call.
	 */
	@SuppressLint("HandlerLeak")
	class IPCHandler extends Handler {
		actPlayLive activity;
		int length;

		IPCHandler(actPlayLive act) {
			activity = act;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			}
		}

		public void setView() {
			sendMessage(Message.obtain(ipc, 0));
		}
	}

	/**
	 * Stops the stream and any talking but leaves _isSpeeching set, so onResume starts talking
	 * again when the user returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		TFun.printf("onPause");
		lib.jthNet_StopPlay(Chl);
	
		if (_isSpeeching) {
			lib.jaudio_StopTalk(Chl);
		}

	}

	/**
	 * Relies on the menu resource order: item 0 clears all notifications and finishes every
	 * activity in main.KillLst, item 1 only closes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		MenuItem menuExit = menu.getItem(0);
		MenuItem menuCancel = menu.getItem(1);
		menuExit.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
			
				notificationManager.cancelAll();
				for (Activity act : main.KillLst) {
					act.finish();
				}
				return false;
			}
		});
		menuCancel.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return false;
			}
		});
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the language after a configuration change.
		SetLanguage();
	}

	/**
	 * Flips StreamType between 1 and 0, swaps the button image and calls lib.jthNet_SetResolution
	 * with the new value; any other StreamType value is left alone.
	 */
	public void switch_resolution(View v) {
		if (1 == this.StreamType) {
			StreamType = 0;
			this.resolutionBtn.setBackgroundResource(R.drawable.hd);
			lib.jthNet_SetResolution(Chl, StreamType);
		} else if (this.StreamType == 0) {
			StreamType = 1;
			this.resolutionBtn.setBackgroundResource(R.drawable.sd);
			lib.jthNet_SetResolution(Chl, StreamType);
		}

	}

	/**
	 * Tapping the player toggles both control bars with slide animations; hiding them also closes
	 * the preset panel and sets prehid, so the next pre call opens it.
	 */
	public void onGlClick(View v) {
		Log.e("xxx", "on press");
		show = !show;
		if (show) {
			ctltop.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.show_top));
			ctlbtm.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.show_btm));
			ctltop.setVisibility(View.VISIBLE);
			ctlbtm.setVisibility(View.VISIBLE);
		} else {
			ctltop.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.gone_top));
			ctlbtm.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.gone_btm));
			ctltop.setVisibility(View.GONE);
			ctlbtm.setVisibility(View.GONE);
			prehid = true;
			preView.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens a dialog with three bars bound to the VIDEO_ fields; the bars start at the values held
	 * now, which stay 0 until the type-1 fetch from onCreate has finished.
	 */
	public void light(View v) {
		View DialogView = LayoutInflater.from(this).inflate(R.layout.ptz, null);

		SeekBar seek1 = (SeekBar) DialogView.findViewById(R.id.seekbar1);
		seek1.setProgress(VIDEO_Brightness);
		seek1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Each move writes straight to the field, so moved values are kept even when the
				// dialog is dismissed without OK, and go out with the next OK.
				VIDEO_Brightness = progress;
				Log.e("xx", "par is " + progress);
			}
		});

		SeekBar seek2 = (SeekBar) DialogView.findViewById(R.id.seekbar2);
		seek2.setProgress(VIDEO_Contrast);
		seek2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				VIDEO_Contrast = progress;
				Log.e("xx", "par is " + progress);
			}

		});

		SeekBar seek3 = (SeekBar) DialogView.findViewById(R.id.seekbar3);
		seek3.setProgress(VIDEO_Sharpness);
		seek3.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				VIDEO_Sharpness = progress;
				Log.e("xx", "par is " + progress);
			}

		});

		new AlertDialog.Builder(this)
				.setTitle("")
				.setIcon(android.R.drawable.ic_dialog_info).setView(DialogView)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK sends all three values in one request, whichever bars were moved.
						String url;
						if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
							url = "http://" + main.App.SelectNode.DevIP + ":"
									+ main.App.SelectNode.HttpPort
									+ "/cfg.cgi?User="
									+ TFun.urlParam(main.App.SelectNode.UserName)
									+ "&Psd="
									+ TFun.urlParam(main.App.SelectNode.Password)
									+ "&MsgID=24&VIDEO_Brightness="
									+ VIDEO_Brightness
									+ "&VIDEO_Contrast="
									+ VIDEO_Contrast
									+ "&VIDEO_Sharpness="
									+ VIDEO_Sharpness
									+ "&s="
									+ r.nextInt();
						} else {
							url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=24&VIDEO_Brightness="
									+ VIDEO_Brightness
									+ "&VIDEO_Contrast="
									+ VIDEO_Contrast
									+ "&VIDEO_Sharpness="
									+ VIDEO_Sharpness
									+ "&s="
									+ r.nextInt();
						}
						GetThread g = new GetThread(url);
						g.start();
					}
				}).show();

	}

	/**
	 * Handles every button on the floating preset panel. topre and setpre only choose the command
	 * number that later preset presses send and return early, keeping the panel open; clearpre and
	 * the sixteen numbered buttons send a request and then close the panel and the control bars.
	 */
	public void pre_btn_click(View v) {
		Log.e("xx", "pre");
		String url;
		switch (v.getId()) {
		case R.id.topre:
			topreBtn.setBackgroundResource(R.drawable.btn_pre_on);
			setpreBtn.setBackgroundResource(R.drawable.btn_pre);
			// topre selects 41 and setpre 40; the chosen mode button gets the on image and the
			// other the plain one.
			preCmd = 41;
			return;
		case R.id.setpre:
			topreBtn.setBackgroundResource(R.drawable.btn_pre);
			setpreBtn.setBackgroundResource(R.drawable.btn_pre_on);
			preCmd = 40;
			return;
		// clearpre sends cmd 39 with no point, switches back to the topre mode and resets all
		// sixteen buttons to the plain image, removing any blue marks.
		case R.id.clearpre:
			topreBtn.setBackgroundResource(R.drawable.btn_pre_on);
			setpreBtn.setBackgroundResource(R.drawable.btn_pre);
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd=39&s="
						+ r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd=39&s="
						+ r.nextInt();
			}
			GetThread g = new GetThread(url);
			g.start();
			preCmd = 41;
			Button b1 = (Button) preView.findViewById(R.id.pre1);
			Button b2 = (Button) preView.findViewById(R.id.pre2);
			Button b3 = (Button) preView.findViewById(R.id.pre3);
			Button b4 = (Button) preView.findViewById(R.id.pre4);
			Button b5 = (Button) preView.findViewById(R.id.pre5);
			Button b6 = (Button) preView.findViewById(R.id.pre6);
			Button b7 = (Button) preView.findViewById(R.id.pre7);
			Button b8 = (Button) preView.findViewById(R.id.pre8);
			Button b9 = (Button) preView.findViewById(R.id.pre9);
			Button b10 = (Button) preView.findViewById(R.id.pre10);
			Button b11 = (Button) preView.findViewById(R.id.pre11);
			Button b12 = (Button) preView.findViewById(R.id.pre12);
			Button b13 = (Button) preView.findViewById(R.id.pre13);
			Button b14 = (Button) preView.findViewById(R.id.pre14);
			Button b15 = (Button) preView.findViewById(R.id.pre15);
			Button b16 = (Button) preView.findViewById(R.id.pre16);
			b1.setBackgroundResource(R.drawable.pre_num);
			b2.setBackgroundResource(R.drawable.pre_num);
			b3.setBackgroundResource(R.drawable.pre_num);
			b4.setBackgroundResource(R.drawable.pre_num);
			b5.setBackgroundResource(R.drawable.pre_num);
			b6.setBackgroundResource(R.drawable.pre_num);
			b7.setBackgroundResource(R.drawable.pre_num);
			b8.setBackgroundResource(R.drawable.pre_num);
			b9.setBackgroundResource(R.drawable.pre_num);
			b10.setBackgroundResource(R.drawable.pre_num);
			b11.setBackgroundResource(R.drawable.pre_num);
			b12.setBackgroundResource(R.drawable.pre_num);
			b13.setBackgroundResource(R.drawable.pre_num);
			b14.setBackgroundResource(R.drawable.pre_num);
			b15.setBackgroundResource(R.drawable.pre_num);
			b16.setBackgroundResource(R.drawable.pre_num);
			break;
		// Each numbered button sends the current preCmd with its own point number, 1 to 16; only
		// the point value differs between these cases.
		case R.id.pre1:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=1&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=1&s=" + r.nextInt();
			}
			GetThread g1 = new GetThread(url);
			g1.start();
			break;
		case R.id.pre2:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=2&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=2&s=" + r.nextInt();
			}
			GetThread g2 = new GetThread(url);
			g2.start();
			break;
		case R.id.pre3:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=3&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=3&s=" + r.nextInt();
			}
			GetThread g3 = new GetThread(url);
			g3.start();
			break;
		case R.id.pre4:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=4&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=4&s=" + r.nextInt();
			}
			GetThread g4 = new GetThread(url);
			g4.start();
			break;
		case R.id.pre5:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=5&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=5&s=" + r.nextInt();
			}
			GetThread g5 = new GetThread(url);
			g5.start();
			break;
		case R.id.pre6:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=6&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=6&s=" + r.nextInt();
			}
			GetThread g6 = new GetThread(url);
			g6.start();
			break;
		case R.id.pre7:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=7&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=7&s=" + r.nextInt();
			}
			GetThread g7 = new GetThread(url);
			g7.start();
			break;
		case R.id.pre8:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=8&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=8&s=" + r.nextInt();
			}
			GetThread g8 = new GetThread(url);
			g8.start();
			break;
		case R.id.pre9:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=9&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=9&s=" + r.nextInt();
			}
			GetThread g9 = new GetThread(url);
			g9.start();
			break;
		case R.id.pre10:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=10&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=10&s=" + r.nextInt();
			}
			GetThread g10 = new GetThread(url);
			g10.start();
			break;
		case R.id.pre11:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=11&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=11&s=" + r.nextInt();
			}
			GetThread g11 = new GetThread(url);
			g11.start();
			break;
		case R.id.pre12:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=12&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=12&s=" + r.nextInt();
			}
			GetThread g12 = new GetThread(url);
			g12.start();
			break;
		case R.id.pre13:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=13&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=13&s=" + r.nextInt();
			}
			GetThread g13 = new GetThread(url);
			g13.start();
			break;
		case R.id.pre14:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=14&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=14&s=" + r.nextInt();
			}
			GetThread g14 = new GetThread(url);
			g14.start();
			break;
		case R.id.pre15:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=15&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=15&s=" + r.nextInt();
			}
			GetThread g15 = new GetThread(url);
			g15.start();
			break;
		case R.id.pre16:
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password) + "&MsgID=13&cmd="
						+ preCmd + "&point=16&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd="
						+ preCmd + "&point=16&s=" + r.nextInt();
			}
			GetThread g16 = new GetThread(url);
			g16.start();
			break;
		}
		// In the setpre mode the pressed button turns blue to mark a set point; after a clear
		// preCmd is already 41, so nothing is marked.
		if (40 == preCmd) {
			((Button) v).setBackgroundResource(R.drawable.pre_num_blue);
		}
		// Resetting prehid and show here keeps the flags in step with the closed panel and bars,
		// so the next tap and the next pre call open them again.
		prehid = true;
		show = false;
		preView.setVisibility(View.GONE);
		ctltop.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.gone_top));
		ctlbtm.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.gone_btm));
		ctltop.setVisibility(View.GONE);
		ctlbtm.setVisibility(View.GONE);

	}

	/**
	 * FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible, so the screen does
	 * not dim or lock during viewing.
	 */
	private void forbidScreenLock() {
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	/**
	 * Builds the preset panel as a separate window through the WindowManager rather than inside
	 * the layout, so it must be removed from wm when the activity is destroyed.
	 */
	private void createFloatView() {
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		// FLAG_NOT_FOCUSABLE keeps key input, including back, going to the activity, and
		// FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the player underneath.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		WindowManager manage = getWindowManager();
		@SuppressWarnings("deprecation")
		Display display = manage.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// The panel takes 3/5 of the width and 2/3 of the height: 648 by 1280 px on a 1080 by 1920
		// screen.
		params.width =  3 * screenWidth / 5;
		params.height = 2 * screenHeight/3;

		// floating panel with the preset point buttons
		preView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.ptzpoint, null, false);
		topreBtn = (Button) preView.findViewById(R.id.topre);
		setpreBtn = (Button) preView.findViewById(R.id.setpre);
		clearpreBtn = (Button) preView.findViewById(R.id.clearpre);
		// Added hidden; pre, onGlClick and pre_btn_click change its visibility afterwards.
		wm.addView(preView, params);
		preView.setVisibility(View.GONE);

	}

	/**
	 * Static, so it can be called without an instance; it logs the message and sets the shared
	 * _alarm flag.
	 */
	public static void alarmback(String msg) {
		/* alarm get */
		Log.e("actPlayLive", "alarm msg is :" + msg);

		_alarm = true;
	}

	/**
	 * Uses the vibrator service of the given activity, not this one, for the given number of
	 * milliseconds.
	 */
	@Override
	public void Vibrate(final Activity activity, long milliseconds) {
		Vibrator vib = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	/**
	 * Back runs the same teardown as exit: cancel the timer, stop the player, stop talking and
	 * recording, then finish. The method returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			timer.cancel();
			mPlayer.stop();
			if (_isSpeeching) {
				lib.jaudio_StopTalk(Chl);
			}
			if (_isrecord) {
				_isrecord = false;
				lib.jlocal_StopRec(Chl);
			}
			finish();
		}
		return false;
	}

	/**
	 * Sends one cfg.cgi request off the main thread. Type 0, set by the one-argument constructor,
	 * ignores the reply; type 1 parses it into the VIDEO_ fields.
	 */
	class GetThread extends Thread {
		String url;
		int type;

		GetThread(String u) {
			this.url = u;
			type = 0;
		}

		GetThread(String u, int type) {
			this.url = u;
			this.type = type;
		}

		@Override
		public void run() {
			// Direct connections fetch the URL over HTTP; in P2P mode the URL string goes to
			// lib.jthNet_GetURL with the node's UID and UIDPsd, and the returned string is parsed
			// the same way.
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				HttpGet request = new HttpGet(url);
				// The Psd value is replaced with * before the URL is logged.
				Log.e("actPlayLive", url.replaceAll("Psd=[^&]*", "Psd=*"));
				try {
					HttpResponse response = new DefaultHttpClient()
							.execute(request);
					if (1 == type) {
						// The reply body is decoded as gb2312 and split into lines on CRLF.
						String msg = EntityUtils.toString(response.getEntity(),
								"gb2312");
						String[] arr = msg.split("\r\n");
						Log.e("xx", msg);
						String brightness = "", contrast = "", hue = "", saturation = "", sharpness = "";
						// Any line containing a key counts and the last such line wins; the value
						// is the second piece after splitting on =, so a line
						// VIDEO_Brightness="50"; yields "50"; before cleanup.
						for (int i = 0; i < arr.length; i++) {
							if (arr[i].contains("VIDEO_Brightness")) {
								brightness = arr[i].split("=")[1];
							}
							if (arr[i].contains("VIDEO_Contrast")) {
								contrast = arr[i].split("=")[1];
							}
							if (arr[i].contains("VIDEO_Hue")) {
								hue = arr[i].split("=")[1];
							}
							if (arr[i].contains("VIDEO_Saturation")) {
								saturation = arr[i].split("=")[1];
							}
							if (arr[i].contains("VIDEO_Sharpness")) {
								sharpness = arr[i].split("=")[1];
							}
						}
						// Semicolons and double quotes are stripped, turning "50"; into 50 for
						// parseInt. hue and saturation are cleaned the same way but not stored.
						brightness = brightness.replace(";", "").replace("\"", "");
						contrast = contrast.replace(";", "").replace("\"", "");
						hue = hue.replace(";", "").replace("\"", "");
						saturation = saturation.replace(";", "").replace("\"", "");
						sharpness = sharpness.replace(";", "").replace("\"", "");
						VIDEO_Brightness = Integer.parseInt(brightness);
						VIDEO_Contrast = Integer.parseInt(contrast);
						VIDEO_Sharpness = Integer.parseInt(sharpness);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.e("actPlayLive", url.replaceAll("Psd=[^&]*", "Psd=*"));
				String res = lib.jthNet_GetURL(Chl, main.App.SelectNode.UID,
						main.App.SelectNode.UIDPsd, url);
				if (1 == type) {
					String[] arr = res.split("\r\n");

					String brightness = "", contrast = "", hue = "", saturation = "", sharpness = "";
					for (int i = 0; i < arr.length; i++) {
						if (arr[i].contains("VIDEO_Brightness")) {
							brightness = arr[i].split("=")[1];
						}
						if (arr[i].contains("VIDEO_Contrast")) {
							contrast = arr[i].split("=")[1];
						}
						if (arr[i].contains("VIDEO_Hue")) {
							hue = arr[i].split("=")[1];
						}
						if (arr[i].contains("VIDEO_Saturation")) {
							saturation = arr[i].split("=")[1];
						}
						if (arr[i].contains("VIDEO_Sharpness")) {
							sharpness = arr[i].split("=")[1];
						}
					}
					brightness = brightness.replace(";", "").replace("\"", "");
					contrast = contrast.replace(";", "").replace("\"", "");
					hue = hue.replace(";", "").replace("\"", "");
					saturation = saturation.replace(";", "").replace("\"", "");
					sharpness = sharpness.replace(";", "").replace("\"", "");
					// A key with no matching line stays empty and parseInt then throws; the catch
					// prints it, and the fields after the failing one keep their old values.
					try {
						VIDEO_Brightness = Integer.parseInt(brightness);
						VIDEO_Contrast = Integer.parseInt(contrast);
						VIDEO_Sharpness = Integer.parseInt(sharpness);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returning false means the detector does not claim the down event; the long-clickable player
	 * view does, so the gesture still completes.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		Log.i("actPlayLive", "on down");
		return false;
	}

	/**
	 * A fling counts only when the finger travels more than 120 px; horizontal moves are checked
	 * first, so a diagonal fling past 120 px both ways counts as horizontal. Returns true only
	 * when a request was sent.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean ok = true;
		// Start x minus end x above 120 means the finger moved left: from x 500 to x 300 gives
		// 200, which sends cmd 5.
		if (e1.getX() - e2.getX() > 120) {
			Log.e("actPlayLive", "left");

			String url;
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password)
						+ "&MsgID=13&cmd=5&sleep=400&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd=5&sleep=400&s="
						+ r.nextInt();
			}
			GetThread g = new GetThread(url);
			g.start();

		} else if (e1.getX() - e2.getX() < -120) {
			Log.e("actPlayLive", "right");

			String url;
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password)
						+ "&MsgID=13&cmd=7&sleep=400&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd=7&sleep=400&s="
						+ r.nextInt();
			}
			GetThread g = new GetThread(url);
			g.start();
		} else if (e1.getY() - e2.getY() < -120) {
			Log.e("actPlayLive", "down");

			String url;
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password)
						+ "&MsgID=13&cmd=3&sleep=400&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd=3&sleep=400&s="
						+ r.nextInt();
			}
			GetThread g = new GetThread(url);
			g.start();
		} else if (e1.getY() - e2.getY() > 120) {
			Log.e("actPlayLive", "up");

			String url;
			if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
				url = "http://" + main.App.SelectNode.DevIP + ":"
						+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
						+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
						+ TFun.urlParam(main.App.SelectNode.Password)
						+ "&MsgID=13&cmd=1&sleep=400&s=" + r.nextInt();
			} else {
				url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd=1&sleep=400&s="
						+ r.nextInt();
			}
			GetThread g = new GetThread(url);
			g.start();

		} else {
			// Shorter flings send nothing and report the gesture as not handled.
			ok = false;
		}
		return ok;
	}

	private GestureDetector mygesture;
	int pixChoice;
	/**
	 * Command number sent with preset points, 41 or 40, chosen by the topre and setpre buttons and
	 * reset to 41 by onCreate and clearpre.
	 */
	int preCmd;

	@Override
	public void onLongPress(MotionEvent e) {
		TFun.printf("onLongPress");

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Feeds every player touch to the gesture detector and returns its result.
		return mygesture.onTouchEvent(event);
	}

	/**
	 * Each frame button flips its own flag, highlights itself when on and sends a request; the
	 * flags start false in onCreate, so the first press always sends the on request.
	 */
	public void ptzYt(View v) {
		String url;
		switch (v.getId()) {
		// frame11 sets VIDEO_IsMirror to 1 or 0 and frame12 sets VIDEO_IsFlip the same way, both
		// with MsgID 40.
		case R.id.frame11:
			ptz1 = !ptz1;
			if (ptz1) {
				ptzBtn1.setBackgroundColor(0xff0099cc);

				if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
					url = "http://" + main.App.SelectNode.DevIP + ":"
							+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
							+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
							+ TFun.urlParam(main.App.SelectNode.Password)
							+ "&MsgID=40&VIDEO_IsMirror=1&s=" + r.nextInt();
				} else {
					url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=40&VIDEO_IsMirror=1&s="
							+ r.nextInt();
				}
				GetThread g = new GetThread(url);
				g.start();
			} else {
				ptzBtn1.setBackgroundDrawable(null);
				if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
					url = "http://" + main.App.SelectNode.DevIP + ":"
							+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
							+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
							+ TFun.urlParam(main.App.SelectNode.Password)
							+ "&MsgID=40&VIDEO_IsMirror=0&s=" + r.nextInt();
				} else {
					url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=40&VIDEO_IsMirror=0&s="
							+ r.nextInt();
				}
				GetThread g = new GetThread(url);
				g.start();
			}
			break;
		case R.id.frame12:
			ptz2 = !ptz2;
			if (ptz2) {
				ptzBtn2.setBackgroundColor(0xff0099cc);
				if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
					url = "http://" + main.App.SelectNode.DevIP + ":"
							+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
							+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
							+ TFun.urlParam(main.App.SelectNode.Password)
							+ "&MsgID=40&VIDEO_IsFlip=1&s=" + r.nextInt();
				} else {
					url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=40&VIDEO_IsFlip=1&s="
							+ r.nextInt();
				}
				GetThread g = new GetThread(url);
				g.start();
			} else {
				ptzBtn2.setBackgroundDrawable(null);
				if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
					url = "http://" + main.App.SelectNode.DevIP + ":"
							+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
							+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
							+ TFun.urlParam(main.App.SelectNode.Password)
							+ "&MsgID=40&VIDEO_IsFlip=0&s=" + r.nextInt();
				} else {
					url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=40&VIDEO_IsFlip=0&s="
							+ r.nextInt();
				}
				GetThread g = new GetThread(url);
				g.start();
			}
			break;
		// frame13 and frame14 send cmd 33 with autotype 1 or 2 when turned on; turning either off
		// sends the same cmd 2 request.
		case R.id.frame13:
			ptz3 = !ptz3;
			if (ptz3) {
				ptzBtn3.setBackgroundColor(0xff0099cc);
				if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
					url = "http://" + main.App.SelectNode.DevIP + ":"
							+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
							+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
							+ TFun.urlParam(main.App.SelectNode.Password)
							+ "&MsgID=13&cmd=33&autotype=1&s=" + r.nextInt();
				} else {
					url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd=33&autotype=1&s="
							+ r.nextInt();
				}
				GetThread g = new GetThread(url);
				g.start();
			} else {
				ptzBtn3.setBackgroundDrawable(null);
				if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
					url = "http://" + main.App.SelectNode.DevIP + ":"
							+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
							+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
							+ TFun.urlParam(main.App.SelectNode.Password)
							+ "&MsgID=13&cmd=2&sleep=400&s=" + r.nextInt();
				} else {
					url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd=2&sleep=400&s="
							+ r.nextInt();
				}
				GetThread g = new GetThread(url);
				g.start();
			}
			break;
		case R.id.frame14:
			ptz4 = !ptz4;
			if (ptz4) {
				ptzBtn4.setBackgroundColor(0xff0099cc);
				if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
					url = "http://" + main.App.SelectNode.DevIP + ":"
							+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
							+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
							+ TFun.urlParam(main.App.SelectNode.Password)
							+ "&MsgID=13&cmd=33&autotype=2&s=" + r.nextInt();
				} else {
					url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd=33&autotype=2&s="
							+ r.nextInt();
				}
				GetThread g = new GetThread(url);
				g.start();
			} else {
				ptzBtn4.setBackgroundDrawable(null);
				if (main.App.SelectNode.ConnType != TGetConnInfo.IS_CONN_P2P) {
					url = "http://" + main.App.SelectNode.DevIP + ":"
							+ main.App.SelectNode.HttpPort + "/cfg.cgi?User="
							+ TFun.urlParam(main.App.SelectNode.UserName) + "&Psd="
							+ TFun.urlParam(main.App.SelectNode.Password)
							+ "&MsgID=13&cmd=2&sleep=400&s=" + r.nextInt();

				} else {
					url = "http://1.1.1.1/cfg.cgi?User=admin&Psd=admin&MsgID=13&cmd=2&sleep=400&s="
							+ r.nextInt();
				}
				GetThread g = new GetThread(url);
				g.start();
			}
			break;
		}
		// Each toggle ends by resetting both control rows to the translucent gray background.
		setRowBg();
	}

	/**
	 * Opens actGpioCtrl with the selected node's address, ports, credentials, UID and UIDPsd in
	 * the extras bundle.
	 */
	public void led(View v) {
		Intent intent = new Intent(this, actGpioCtrl.class);
		Bundle bundle = new Bundle();
		bundle.putString("ip", main.App.SelectNode.DevIP);
		bundle.putString("dataport", main.App.SelectNode.DataPort);
		bundle.putString("httpport", main.App.SelectNode.HttpPort);
		bundle.putString("usr", main.App.SelectNode.UserName);
		bundle.putString("pwd", main.App.SelectNode.Password);
		bundle.putString("usr", main.App.SelectNode.UserName);
		bundle.putString("pwd", main.App.SelectNode.Password);
		bundle.putString("uid", main.App.SelectNode.UID);
		bundle.putString("uidpsd", main.App.SelectNode.UIDPsd);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	void setRowBg() {
		// 0xee666666 is gray with alpha 0xee, nearly opaque, so the video shows faintly behind the
		// rows.
		row1.setBackgroundColor(0xee666666);
		row2.setBackgroundColor(0xee666666);
	}

	public void pre(View v) {
		Log.e("xx", "pre");
		// prehid true means hidden, so flipping it and then applying GONE or VISIBLE toggles the
		// floating panel.
		prehid = !prehid;
		if (prehid) {
			preView.setVisibility(View.GONE);
		} else {
			preView.setVisibility(View.VISIBLE);
		}

	}

	public void ctl(View v) {
		// Builds the same extras for actGpioCtrl as led does.
		Intent intent = new Intent(this, actGpioCtrl.class);
		Bundle bundle = new Bundle();
		bundle.putString("ip", main.App.SelectNode.DevIP);
		bundle.putString("dataport", main.App.SelectNode.DataPort);
		bundle.putString("httpport", main.App.SelectNode.HttpPort);
		bundle.putString("usr", main.App.SelectNode.UserName);
		bundle.putString("pwd", main.App.SelectNode.Password);
		bundle.putString("usr", main.App.SelectNode.UserName);
		bundle.putString("pwd", main.App.SelectNode.Password);
		bundle.putString("uid", main.App.SelectNode.UID);
		bundle.putString("uidpsd", main.App.SelectNode.UIDPsd);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	public void exit(View v) {
		// Teardown order matches the back key: timer, player, talking, recording, then finish.
		timer.cancel();
		mPlayer.stop();
		if (_isSpeeching) {
			lib.jaudio_StopTalk(Chl);
		}
		if (_isrecord) {
			_isrecord = false;
			lib.jlocal_StopRec(Chl);
		}
		finish();
	}

	public void audio(View v) {
		// Flips IsAudioMute, passing 0 to lib.jthNet_SetAudioIsMute when sound turns on and 1 when
		// it turns off; the talk button and onResume rely on this flag.
		IsAudioMute = !IsAudioMute;
		if (!IsAudioMute) {
			audBtn.setBackgroundColor(0xff0099cc);
			lib.jthNet_SetAudioIsMute(Chl, 0);
		} else {
			audBtn.setBackgroundDrawable(null);
			lib.jthNet_SetAudioIsMute(Chl, 1);
		}
		setRowBg();
	}

	/**
	 * Starting builds a name from the node's SN and the current time as yyyyMMdd_HHmmss under
	 * TApp.PathRec, creates the folder and an empty file, then calls lib.jlocal_StartRec; stopping
	 * calls lib.jlocal_StopRec. An IOException from createNewFile reaches the caller.
	 */
	public void record(View v) throws IOException {
		_isrecord = !_isrecord;
		if (!_isrecord) {
			recBtn.setBackgroundDrawable(null);
			lib.jlocal_StopRec(Chl);
			Toast.makeText(getApplicationContext(), R.string.RecordOK,
					Toast.LENGTH_SHORT).show();
		} else {
			recBtn.setBackgroundColor(0xff0099cc);
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmss");
			String date = sDateFormat.format(new Date());
			String fileName = TApp.PathRec + main.App.SelectNode.SN + "/" + date + ".mp4";
			// createPath uses mkdir, so only the SN folder is made and TApp.PathRec must already
			// exist.
			createPath(TApp.PathRec + main.App.SelectNode.SN + "/");
			File f = new File(fileName);
			f.createNewFile();
			lib.jlocal_StartRec(Chl, fileName);
			Toast.makeText(getApplicationContext(), R.string.Recording,
					Toast.LENGTH_SHORT).show();
		}
		setRowBg();

	}

	/**
	 * Toggles talking through audio_speech and swaps the microphone icon; it shares _isSpeeching
	 * with the talk button's touch listener and with speech.
	 */
	public void stereo(View v) {
		audio_speech = !audio_speech;
		if (audio_speech) {
			_isSpeeching = true;
			stereoBtn.setBackgroundResource(R.drawable.microphoneselected);
			lib.jaudio_StartTalk(Chl);
		} else {
			_isSpeeching = false;
			stereoBtn.setBackgroundResource(R.drawable.microphone);
			lib.jaudio_StopTalk(Chl);
		}
	}

	/**
	 * Toggles talking from _isSpeeching alone, leaving audio_speech and the stereo icon unchanged.
	 */
	public void speech(View v) {
		_isSpeeching = !_isSpeeching;
		if (_isSpeeching) {
			lib.jaudio_StartTalk(Chl);
		} else {
			lib.jaudio_StopTalk(Chl);
		}
		setRowBg();
	}

	/**
	 * Saves a snapshot through lib.jlocal_SnapShot, calls PlaySoundSnapShot and shows a toast.
	 */
	public void capture(View v) throws IOException {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String date = sDateFormat.format(new Date());
		// Unlike recordings, snapshots sit directly in TApp.PathAlm, with the SN and the time
		// joined by an underscore.
		String fileName = TApp.PathAlm + main.App.SelectNode.SN + "_" + date + ".jpg";
		lib.jlocal_SnapShot(Chl, fileName);
		PlaySoundSnapShot();
		Toast.makeText(getApplicationContext(), R.string.CaptureOK,
				Toast.LENGTH_SHORT).show();
		setRowBg();
	}

	/**
	 * mkdir makes only the last directory; when a parent is missing it creates nothing and returns
	 * false.
	 */
	public static void createPath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * onTouch logs down and up and returns true, consuming every touch on a view it is attached
	 * to; onClick has no body.
	 */
	class buttonListener implements OnClickListener, OnTouchListener {

		@Override
		public void onClick(View v) {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.e("xx", "down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.e("xx", "up");
			}
			return true;
		}

	}

}
