/*
 * Base activity that gives subclasses a full-screen window with no title bar, plus shared helpers
 * for language choice, a shutter sound and vibration. onResume and onPause only write log lines;
 * they do not change TApp.IsBackGround.
 */
package com.privivel.ipcam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

public class TMyBaseActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    // Window features must be requested before content is added, so subclasses should call
	    // super.onCreate before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override 
	protected void onResume() { 
		super.onResume(); 
		Log.e("zhb", "IsBackGround=false");
	} 
	
	@Override 
	protected void onPause() { 
		super.onPause();
		Log.e("zhb", "IsBackGround=true");
	} 
	
	public void SetLanguage(){
		//获取选择对语言
		final String PREFERENCES_NAME = "LANGUAGE";
    	// -1 means no choice was saved, and the system language stays in effect.
    	int lanChoice = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt("choice", -1);
    	if (lanChoice != -1) { /*判断是否点击过语言选项，否则默认使用系统自带*/
    		Configuration config = new Configuration();
    		// Choices 0 to 4 pick Chinese, Taiwan Chinese, English, Korean and Thai; any other
    		// saved value leaves locale unset in the new Configuration.
    		if (lanChoice == 0) config.locale = Locale.CHINESE;
    		if (lanChoice == 1) config.locale = Locale.TAIWAN;
    		if (lanChoice == 2) config.locale = Locale.ENGLISH;
    		if (lanChoice == 3) config.locale = Locale.KOREAN;
    		if (lanChoice == 4) config.locale = new Locale("th");
    		// Updates the application context's resources, so views inflated afterwards use the
    		// chosen language's strings.
    		getApplicationContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	public void PlaySoundSnapShot(){
		AudioManager  audioManager	= (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		int CurVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		// When the notification stream is muted, no sound is played at all.
		if( CurVolume != 0){
			MediaPlayer shootMP = null;
			shootMP = MediaPlayer.create(getBaseContext(),	Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			// create gives null when the sound file is missing; each player is released once played.
			if( shootMP == null )
				return;
			shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) { mp.release(); }
			});
			shootMP.start();
		}
	}
	
	/**
	 * Uses the vibrator service of the activity passed in, not this one; milliseconds is the
	 * length of the vibration.
	 */
	public void Vibrate(Activity activity, long milliseconds) {
	   Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
	   vib.vibrate(milliseconds);   
	}

}
