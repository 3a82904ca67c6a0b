/*
 * Single-line TextView whose marquee repeats endlessly and runs without real focus, because
 * isFocused always reports true.
 */
package com.privivel.ipcam;

import android.content.Context;
import android.widget.TextView;

// 不需要焦点也能滚动的TextView
public class TMarqueeTextView extends TextView
{
	public TMarqueeTextView(Context context) {
		super(context);
		setSingleLine(true);
		setMarqueeRepeatLimit(-1);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
