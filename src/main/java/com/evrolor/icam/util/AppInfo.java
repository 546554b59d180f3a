package com.evrolor.icam.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Facts about this app and its install, and small formatting helpers.
 */
public class AppInfo {

	private static final String PREFS_NAME = "app_info";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String QR_CODE_PREFIX = "ICAM:";
	private static final String LETTERS_AND_DIGITS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final String DIGITS = "0123456789";
	private static final SecureRandom random = new SecureRandom();

	/** The manifest's versionName, for example "v1.2.0", or "" if it cannot be read. */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A manifest without a versionName gives "" too.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isDebugBuild(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** A random id made on first use and kept for the life of this install. */
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_DEVICE_ID, null);
		// The lock keeps two first callers from making and storing different ids. commit writes
		// the id before it is returned.
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_DEVICE_ID, id).commit();
		}
		return id;
	}

	public static Date getCurrentTime() {
		return new Date();
	}

	/** The first group of a uuid in lower case: "1A2B3C4D-0000-..." gives "1a2b3c4d". */
	public static String toPrefix(String uuid) {
		if (uuid == null) {
			return "";
		}
		int dash = uuid.indexOf('-');
		// Locale.US keeps lower-casing independent of the device language. A string without a dash
		// is returned whole.
		return (dash < 0 ? uuid : uuid.substring(0, dash)).toLowerCase(Locale.US);
	}

	/** Gives a camera's version the leading "v" the app compares against: "1.0.4" gives "v1.0.4". */
	public static String formatVersion(String version) {
		if (version == null) {
			return "";
		}
		version = version.trim();
		// An empty or blank version stays empty rather than becoming "v".
		if (version.isEmpty()) {
			return version;
		}
		// An existing "v" or "V" is replaced, so "V1.0" gives "v1.0".
		if (version.charAt(0) == 'v' || version.charAt(0) == 'V') {
			version = version.substring(1);
		}
		return "v" + version;
	}

	/** "0a1b2c3d4e5f" gives "0A:1B:2C:3D:4E:5F"; anything but twelve hex digits is returned as it is. */
	public static String formatMacAddress(String mac) {
		if (mac == null) {
			return "";
		}
		// Colons and dashes are dropped first, so "0a-1b-..." and "0A:1B:..." both normalise.
		String digits = mac.replaceAll("[:-]", "");
		if (!digits.matches("[0-9A-Fa-f]{12}")) {
			return mac;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i += 2) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(digits.substring(i, i + 2).toUpperCase(Locale.US));
		}
		return sb.toString();
	}

	/** Marks the Wi-Fi QR code that the app shows to a camera being installed. */
	public static String getQrCodePrefix() {
		return QR_CODE_PREFIX;
	}

	/** A random string of the given length: type 0 uses letters and digits, any other type digits only. */
	public static String randomString(int type, int length) {
		// randomString(1, 6) gives six characters drawn from 0-9.
		String chars = type == 0 ? LETTERS_AND_DIGITS : DIGITS;
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** Lower-case hex, two digits a byte. */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking gives 0 to 255, so the byte -1 prints "ff".
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** True when the activity on top of the running task belongs to the given package or class name. */
	@SuppressWarnings("deprecation")
	public static boolean isAppRunning(Context context, String name) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is requested. On newer Android versions this reports only the caller's
		// own tasks.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return false;
		}
		// This is a prefix match, so a package name matches any of its activity classes.
		return tasks.get(0).topActivity.getClassName().startsWith(name);
	}
}
