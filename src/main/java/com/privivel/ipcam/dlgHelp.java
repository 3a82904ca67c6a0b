/*
 * A help dialog that shows the help_dlg layout with an Instructions title.
 */
package com.privivel.ipcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.privivel.wifiipcam.R;

public class dlgHelp extends AlertDialog{
	public dlgHelp(Context context) {
		super(context);
		LayoutInflater li=getLayoutInflater();
		View v=li.inflate(R.layout.help_dlg, null);
		// A null listener means the Close button only dismisses the dialog.
		setButton(context.getString(R.string.Close), (DialogInterface.OnClickListener) null);
		setTitle(R.string.Instructions);
		setView(v);
	}
}
