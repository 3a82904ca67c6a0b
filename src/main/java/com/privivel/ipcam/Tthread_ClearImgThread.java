/*
 * Worker thread that runs TFun.delFiles on TApp.PathAlm off the UI thread, then posts
 * Msg_ClearImgOver to clearImgMsgHandler.
 */
package com.privivel.ipcam;

public class Tthread_ClearImgThread extends Thread {
	private actAlarmImgLst mainActy;
	
	public Tthread_ClearImgThread(actAlarmImgLst activity) {
		super();
		mainActy = activity;
	}
	
	@Override
	public void run() {
		super.run();
		
		// 删图片
		TFun.delFiles(TApp.PathAlm);
		
		mainActy.clearImgMsgHandler.sendEmptyMessage(TMsg.Msg_ClearImgOver);
	}
}
