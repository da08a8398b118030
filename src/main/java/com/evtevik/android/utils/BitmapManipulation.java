package com.evtevik.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapManipulation {

	private static final String SHARE_FILE_NAME = "share_image.png";

	/**
	 * Writes the bitmap as PNG into the app's external cache folder, which other apps can read,
	 * so the file can be shared by Uri. Each call overwrites the previous image. Returns null when
	 * there is no external storage or the write fails.
	 */
	public static File bitmapToFile(Context c, Bitmap b) {
		File dir = c.getExternalCacheDir();
		if (b == null || dir == null) {
			return null;
		}
		File file = new File(dir, SHARE_FILE_NAME);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!b.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				return null;
			}
			out.flush();
			return file;
		} catch (IOException e) {
			Log.e("BitmapManipulation", "could not write " + file, e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}
}
