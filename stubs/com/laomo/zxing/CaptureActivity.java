// Stand-in for the QR scanner library's CaptureActivity. Instead of a camera preview it reads the
// picture file qrcode.png from external storage, decodes it with ZXing's core library, returns the
// text as the extra "str" through setResult and finishes; when no code is found the result Intent
// carries no extras.
package com.laomo.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

public class CaptureActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		Bitmap bmp = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "qrcode.png").getPath());
		if (bmp != null) {
			int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
			try {
				result.putExtra("str", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
						new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText());
			} catch (Exception e) {
				// no code in the picture
			}
		}
		setResult(0, result);
		finish();
	}
}
