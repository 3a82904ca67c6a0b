/*
 * Plays a recorded file from the selected device on a GL surface, rendering channel
 * actPlayRemote.Chl through native lib calls and closing cnx's loading dialog once a frame
 * renders. play() stops any current stream, creates audio playback, then starts remote playback of
 * SelectRecNode.FileName by direct address or by P2P UID. cnx and SelectRecNode must be set before
 * play() or drawing.
 */
package com.privivel.ipcam;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.privivel.thSDK.lib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class REBufferView extends GLSurfaceView 
{
	boolean _rendered = false;
	actPlayRemote cnx;
	int highcpufreq;
	TRecFileNode SelectRecNode;
	boolean audioFlag = false;
	public REBufferView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setRenderer(new MyRenderer());  
		requestFocus();
		setFocusableInTouchMode(true);
	}
	class MyRenderer implements GLSurfaceView.Renderer 
	{  
		public  void onDrawFrame(GL10 gl) 
		{
			int ret = lib.jopengl_Render(actPlayRemote.Chl);
			if(1==ret && cnx.showDialog)
			{
				cnx.lod.dismiss(); 	
			}  
		}  
		public  void onSurfaceChanged(GL10 gl, int w, int h) 
		{
			lib.jopengl_Resize(actPlayRemote.Chl,w,h);
			Log.e("gyl", "resize");
		}  
		public  void onSurfaceCreated(GL10 gl, EGLConfig config) 
		{
		}  
	}  
	public void play()
	{
		lib.jthNet_StopPlay(actPlayRemote.Chl); 
		// audioFlag limits audio playback creation to the first play() on this view.
		if(!audioFlag)
		{
			audioFlag = true;
			lib.jaudio_CreatePlay();
		}
		if(main.App.SelectNode.ConnType !=TGetConnInfo.IS_CONN_P2P)//direct
		{
			// DataPort is parsed as an int, so a non-numeric port throws NumberFormatException and
			// playback does not start.
			lib.jthNet_PlayRemote(actPlayRemote.Chl, main.App.SelectNode.DevIP,
					main.App.SelectNode.UserName,
					main.App.SelectNode.Password,
					SelectRecNode.FileName,
					Integer.parseInt(main.App.SelectNode.DataPort));
		}
		else//p2p
		{
			lib.jthNet_PlayRemoteP2P(actPlayRemote.Chl, main.App.SelectNode.UID,main.App.SelectNode.UIDPsd,
					SelectRecNode.FileName);
		}
	}
	public void stop()
	{
		lib.jaudio_Shutdown(); 
		lib.jthNet_StopPlay(actPlayRemote.Chl);
	}
}
