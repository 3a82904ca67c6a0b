/*
 * Draws live video for channel actPlayLive.Chl on a GL surface through native lib calls. The
 * renderer stores each render result in actPlayLive.IsRender. The first result of 1 closes cnx's
 * loading dialog and saves one snapshot as the selected node's icon, so cnx must be set before
 * frames are drawn.
 */
package com.privivel.ipcam;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.privivel.thSDK.lib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GlBufferView extends GLSurfaceView 
{
	public actPlayLive cnx;
	int highcpufreq;
	public GlBufferView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setRenderer(new MyRenderer());  
		requestFocus();
		setFocusableInTouchMode(true);
	}
	class MyRenderer implements GLSurfaceView.Renderer 
	{  
		/**
		 * Set after the first snapshot so the icon file is written once per renderer, not on every
		 * rendered frame.
		 */
		boolean IsSnapshot = false;
		int frameCounter =0;
		public  void onDrawFrame(GL10 gl) 
		{
			actPlayLive.IsRender = lib.jopengl_Render(actPlayLive.Chl);
			// showDialog is cleared first so dismiss and setView run only once.
			if(1 == actPlayLive.IsRender && cnx.showDialog)
			{
				cnx.showDialog = false;
				cnx.lod.dismiss();
				cnx.ipc.setView();
			}
			if(actPlayLive.IsRender ==1 &&  !IsSnapshot)
			{
				String FileName = TApp.PathNodeLstIcon + main.App.SelectNode.SN + ".jpg";
				TFun.printf("playlive:" + FileName);
				lib.jlocal_SnapShot(actPlayLive.Chl,FileName); 
				IsSnapshot = true;
			}
		}  
		public  void onSurfaceChanged(GL10 gl, int w, int h) 
		{
			lib.jopengl_Resize(actPlayLive.Chl,w,h);
			Log.e("gyl", "resize");
		}  
		public  void onSurfaceCreated(GL10 gl, EGLConfig config) 
		{
		}  
	}  
	public void play()
	{
		lib.jthNet_StopPlay(actPlayLive.Chl);
		lib.jaudio_CreatePlay();
		lib.jaudio_CreateTalk(actPlayLive.Chl);
		// Sets 0 only when the parsed frequency is below 800000 and the width is at most 700; for
		// example, 600000 at width 1080 gives 1.
		if(Integer.parseInt(TFun.getCurCpuFreq())<800000 && cnx.screenWidth<=700){
			highcpufreq=0;
		}else highcpufreq=1;
	}
	public void stop()
	{
		lib.jaudio_Shutdown();
		lib.jthNet_StopPlay(actPlayLive.Chl);
	}
}
