package com.evrolor.icam.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files the app keeps per camera, and file checksums.
 */
public class FileHelper {

	/**
	 * The camera's last snapshot (its avatar on the main menu), in the app's private files.
	 */
	public static File getSnapshotFile(Context context, String cameraId) {
		// The camera id goes into the file name exactly as it is.
		return new File(context.getFilesDir(), "snapshot_" + cameraId + ".jpg");
	}

	/**
	 * @return the MD5 of the file's bytes as lower-case hex, or "" if the file can't be read.
	 */
	public static String computeMd5(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			// read gives -1 at end of file.
			while ((len = in.read(buf)) > 0) {
				digest.update(buf, 0, len);
			}
			// On success this is always 32 lower-case hex characters. Callers must check for ""
			// before comparing.
			return AppInfo.toHex(digest.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			Logger.trace("FileHelper", "Unable to compute md5 of " + file + ": " + e);
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
