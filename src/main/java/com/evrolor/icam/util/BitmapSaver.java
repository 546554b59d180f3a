package com.evrolor.icam.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a bitmap to a file as JPEG.
 */
public class BitmapSaver {

	/**
	 * @return the written file, or null if it could not be written.
	 */
	public static File saveBitmap(Bitmap bitmap, File file, int quality) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// When compress returns false the caller gets null, though the file has already been
			// created and may be empty.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? file : null;
		} catch (IOException e) {
			Logger.trace("BitmapSaver", "Unable to save bitmap to " + file + ": " + e);
			return null;
		} finally {
			// The stream is closed on every path, and a close failure doesn't change the result.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
