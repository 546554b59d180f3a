/*
 * Collects camera records into parallel maps keyed by a running index and sends them, as a
 * Serializable extra, to a companion app. transferToCompanionApp checks the API level and whether
 * the companion package is installed at a minimum version code. It then either asks the user to
 * confirm the transfer or offers a store link. On confirmation, transferAllCameras copies each
 * configured camera into a new helper through addDevice, skipping entries that fail its checks. It
 * starts the companion activity only when at least one camera was added, then finishes the current
 * activity.
 */
package com.evrolor.icam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.CameraConfig.CameraEntry;
import com.evrolor.icam.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Transfers cameras from this app to the companion app.
 */

@SuppressLint("UseSparseArrays")
public class TransferHelper implements Serializable {
	/**
	 * Fixed so serialized instances stay compatible wherever this class is deserialized.
	 */
	private static final long serialVersionUID = 1L;
	private static final String LOG_TAG = TransferHelper.class.getSimpleName();

	/**
	 * Shared key for all nine maps, so the same index in each map describes one camera; keys run
	 * 0..n-1 with no gaps because rejected devices throw before any put.
	 */
	private int nextIndex = 0;
	private Map<Integer, String> amids = new HashMap<Integer, String>();
	private Map<Integer, Boolean> viewers = new HashMap<Integer, Boolean>();
	private Map<Integer, String> uuids = new HashMap<Integer, String>();
	private Map<Integer, String> viewerCredentials = new HashMap<Integer, String>();
	private Map<Integer, String> macAddresses = new HashMap<Integer, String>();
	private Map<Integer, String> firmwareVersions = new HashMap<Integer, String>();
	private Map<Integer, String> displayNames = new HashMap<Integer, String>();
	private Map<Integer, String> models = new HashMap<Integer, String>();
	private Map<Integer, String> subModels = new HashMap<Integer, String>();

	/**
	 * Add device to the transfer helper--[key, value] map, use index as key.
	 * 
	 * @param amid
	 *            , camera ID
	 * 
	 * @param isViewer
	 *            , whether the camera is shared to the user (not owned by this user)
	 * @param uuid
	 *            , camera UUID
	 * @param viewerCred
	 *            , viewer credential
	 * @param mac
	 *            , Mac address
	 * @param firmwareVersion
	 * @param displayName
	 *            , user specified camera name
	 * @param model
	 * @param subModel
	 *            , serial number
	 * @throws IllegalArgumentException
	 *             throws if one of mandatory parameters is empty
	 */
	public void addDevice(String amid, boolean isViewer, String uuid, String viewerCred, String mac,
			String firmwareVersion, String displayName, String model, String subModel) {

		Logger.trace(String.format("Amid: %s isViewer: %b Uuid: %s viewerCred: %s mac: %s" + "Fwver: %s Displayname: %s Model: %s Submodel: %s",
				amid, isViewer, uuid, viewerCred, mac, firmwareVersion, displayName, model, subModel));
		// Only amid, uuid, firmwareVersion, model and mac are mandatory; viewerCred, displayName
		// and subModel may be empty, and a null mandatory value throws NullPointerException here
		// instead.
		if (amid.isEmpty() || uuid.isEmpty() || firmwareVersion.isEmpty() || model.isEmpty() || mac.isEmpty()) {
			Logger.debug("Invalid Argument");
			throw new IllegalArgumentException("Invalid Argument");
		}

		// All puts come after validation, so a rejected device leaves every map and nextIndex
		// unchanged.
		amids.put(nextIndex, amid);
		viewers.put(nextIndex, isViewer);
		uuids.put(nextIndex, uuid);
		viewerCredentials.put(nextIndex, viewerCred);
		macAddresses.put(nextIndex, mac);
		firmwareVersions.put(nextIndex, firmwareVersion);
		displayNames.put(nextIndex, displayName);
		models.put(nextIndex, model);
		subModels.put(nextIndex, subModel);

		nextIndex++;
	}

	public int getDeviceCount() {
		// Any map would give the same count, since each accepted device adds one entry to every
		// map.
		return amids.size();
	}

	/**
	 * 
	 * Transfer device/s to the companion app. This method checks if the app is installed and notify the user to
	 * download the app.
	 * 
	 * @param activity
	 * @param model
	 */
	public static void transferToCompanionApp(final Activity activity, final String model) {
		PackageManager pm = activity.getPackageManager();
		// Below API 16 only a warning is logged and no dialog appears.
		if (Build.VERSION.SDK_INT < 16) {
			Log.w(LOG_TAG, "Android 4.1 is essential. Current SDK API: " + Build.VERSION.SDK_INT);
		} else {
			Logger.trace("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
			boolean installed = false;

			try {
				// A missing package throws NameNotFoundException, which counts as not installed.
				PackageInfo info = pm.getPackageInfo("eu.evrolor.cerebro", PackageManager.GET_ACTIVITIES);
				int code = info.versionCode;
				Log.d(LOG_TAG, "Nimbus version code: " + code);
				// An installed version code of 10205 counts as not installed, so the download
				// dialog is shown.
				if (code >= 10206)
					installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}

			if (installed) {
				Logger.trace("Nimbus app is installed.");
				showOpenAppDialog(activity, model);
			} else {
				Logger.trace("Nimbus app isn't installed.");
				showDownloadDialog(activity);
			}
		}
	}

	private static void showOpenAppDialog(final Activity activity, final String model) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The transfer runs only when the user taps the positive button.
				transferAllCameras(activity, model);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Nimbus app");
		builder.setMessage(activity.getString(R.string.transfer_notify_msg));
		builder.setPositiveButton(R.string.common_yes, listener);
		builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

	protected static void transferAllCameras(Activity activity, String model) {
		// A fresh helper on each call keeps devices from an earlier attempt out of this transfer.
		TransferHelper th = new TransferHelper();

		Intent intent = new Intent("eu.evrolor.cerebro.TRANSFER_ALL_ACTIVITY");
		// Setting the package makes the intent resolve only within the companion app.
		intent.setPackage("eu.evrolor.cerebro");
		final int deviceCount = CameraConfig.getInstance().getCameraCount();
		Logger.trace("Number of device: " + deviceCount);
		for (int i = 0; i < deviceCount; i++) {
			CameraEntry ce = CameraConfig.getInstance().getCameraByOrder(i);
			String amid = ce.getCameraId();
			boolean isViewer = ce.isViewer();
			String uuid = ce.getUuid();
			String viewerCred = ce.getViewerCred();
			String macAddress = ce.getMacAddress();
			String firmwareVersion = ce.getFirmwareVersion();
			String displayName = ce.getDisplayName();
			String subModel = ce.getSerialNumber();

			try {
				// The same model argument is applied to every camera, not one read from each
				// entry.
				th.addDevice(amid, isViewer, uuid, viewerCred, macAddress, firmwareVersion, displayName, model,
						subModel);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		// With 3 cameras of which 1 is invalid, 2 are sent; if none pass, only a warning is logged
		// and the activity stays open.
		if (th.getDeviceCount() >= 1) {
			intent.putExtra("transfer_all", th);
			activity.startActivity(intent);
			// Finishing after startActivity closes this screen once the companion app takes over.
			activity.finish();
		} else {
			Log.w(LOG_TAG, "Transfer cameras to Nimbus app failed");
		}
	}

	private static void showDownloadDialog(final Activity activity) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The market scheme opens the companion app's store listing.
				intent.setData(Uri.parse("market://details?id=eu.evrolor.cerebro"));
				activity.startActivity(intent);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Nimbus app");
		builder.setMessage(activity.getString(R.string.transfer_download_notify_msg_android));
		builder.setPositiveButton(R.string.common_ok, listener);
		builder.setCancelable(true);
		builder.show();
	}

}
