/*
 * Wraps a themed loading dialog so callers can show it, change its message and dismiss it.
 */
package com.privivel.ipcam;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.privivel.wifiipcam.R;

public class dlgloadDlg {
	
	private Dialog loadingDialog;
	private TextView textView;
	
	public dlgloadDlg(Context context){
		
		loadingDialog = new Dialog(context, R.style.myDialogTheme);	
		loadingDialog.setContentView(R.layout.loading_dlg);
		// Looked up after setContentView, because setMessage writes to this view.
		textView=(TextView)loadingDialog.findViewById(R.id.loading_message);
	}
	
	public void setMessage(String str){
		
		textView.setText(str);
	}
	
	public void dismiss(){
		loadingDialog.dismiss();
	}
	
	public void dialogShow(){
		
		loadingDialog.show();
	}
}
