/*
 * Lets the user pick how to add a camera, then starts the matching flow: one of two install
 * screens, or a QR scan whose decrypted JSON payload registers the camera in CameraConfig.
 * onCreate wires the three radio options and the toggle text. updateOthersVisibility hides the
 * second and third options until the toggle is tapped, and checks the first option again whenever
 * they are hidden. The scan result comes back through onActivityResult under request code 0, which
 * validates and parses the payload, clears the session cache, stores the camera entry, subscribes
 * it for alerts and opens the main menu as a fresh task.
 */
package com.evrolor.icamhd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrolor.icam.session.SessionCache;
import com.evrolor.icam.util.AesCrypto;
import com.evrolor.icam.util.AppInfo;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.FileHelper;
import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.alert.GcmIntentService;
import com.evrolor.icamhd.install.InstallActivity_01;
import com.evrolor.icamhd.install.InstallActivity_03;
import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ICamAddActivity extends Activity {
	private static final String logTag = ICamAddActivity.class
			.getSimpleName();

	private Activity activity;

	private ImageButton backButton;
	private ImageButton nextButton;

	private RadioButton newIcamRadio;
	private RadioButton newIcamWithNetRadio;
	private RadioButton obtainControlRadio;

	private TextView othersText;

	/**
	 * False at start, so the screen opens with the extra options hidden and the first option
	 * checked until the toggle text is tapped.
	 */
	private boolean showingOthers = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_icam_add);

		activity = this;

		backButton = (ImageButton) this.findViewById(R.id.btn_back);
		nextButton = (ImageButton) this.findViewById(R.id.btn_next);
		newIcamRadio = (RadioButton) this
				.findViewById(R.id.radio_install_a_new_icam_hd);
		newIcamWithNetRadio = (RadioButton) this
				.findViewById(R.id.radio_install_a_new_icam_hd_with_net);
		obtainControlRadio = (RadioButton) this
				.findViewById(R.id.radio_obtain_icam_hd_control);
		othersText = (TextView) this.findViewById(R.id.txt_show_others);

		// Set font
		UiUtils.applyDefaultTextStyle(newIcamRadio);
		UiUtils.applyDefaultTextStyle(newIcamWithNetRadio);
		UiUtils.applyDefaultTextStyle(obtainControlRadio);
		UiUtils.applyDefaultTextStyle(othersText);

		// Runs before any listener is set, so the collapsed state and its arrow text are in place
		// from the first frame.
		updateOthersVisibility();

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// The final else covers the obtain-control option, and also any state where
				// neither of the first two options is checked.
				if (newIcamRadio.isChecked()) {
					intent = new Intent(activity, InstallActivity_01.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				} else if (newIcamWithNetRadio.isChecked()) {
					intent = new Intent(activity, InstallActivity_03.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// The pre_conf extra is the only thing that sets this start of
					// InstallActivity_03 apart from a plain one.
					intent.putExtra("pre_conf", true);
					startActivity(intent);
				} else {
					intent = new Intent(activity, CaptureActivity.class);
					intent.setAction("com.google.zxing.client.android.SCAN");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					// Request code 0 is the only code onActivityResult accepts; any other code is
					// logged there and ignored.
					startActivityForResult(intent, 0);
				}
			}
		});

		othersText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showingOthers = !showingOthers;
				updateOthersVisibility();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String uuid;
		String viewerCred = "";
		boolean viewer = false;

		// Each early return below only logs a warning and leaves the camera list unchanged: wrong
		// request code, cancelled scan, a format other than QR, or a payload that AesCrypto cannot
		// decrypt (null).
		if (requestCode != 0) {
			Log.w(logTag, "requestCode error.");
			return;
		}
		if (resultCode != RESULT_OK) {
			Log.w(logTag, "resultCode error.");
			return;
		}
		if (!"QR_CODE".equals(data.getStringExtra("SCAN_RESULT_FORMAT"))) {
			Log.w(logTag, "Format isn't QR_CODE.");
			return;
		}
		// The scanned text is decrypted with the fixed key string, and the resulting plain text is
		// parsed below as a JSON object.
		String qrCodeStr = AesCrypto.decrypt(
				data.getStringExtra("SCAN_RESULT"), "QR_CODE_KEY_PLACEHOLDER");
		if (qrCodeStr == null) {
			Log.w(logTag, "Can't get QR code string.");
			return;
		}

		Logger.log("JSON: " + qrCodeStr);
		try {
			JSONObject jsonObject = new JSONObject(qrCodeStr);
			uuid = jsonObject.optString("uuid");
			// An empty or absent uuid switches to the viewer keys; for a normal pairing code
			// viewerCred stays empty and viewer stays false.
			if (uuid.isEmpty()) {
				// This is maybe a Viewer's Pairing QR code
				uuid = jsonObject.optString("viewer_uuid");
				viewerCred = jsonObject.optString("viewer_cred");
				viewer = true;
			}
			// getString throws JSONException when fwver, mac, skypeid or fullname is missing, so
			// the method ends in the catch before anything is cleared or stored; only sn is
			// optional and defaults to empty.
			String ver = jsonObject.getString("fwver");
			String mac = jsonObject.getString("mac");
			String skypeid = jsonObject.getString("skypeid");
			String fullname = jsonObject.getString("fullname");
			String sn = jsonObject.optString("sn", "");
	
			// Check if Camera already installed
			boolean installed = CameraConfig.getInstance().isInstalled(skypeid);
			// installed was read before removeCamera below runs, so it still reflects the entry
			// that existed before this scan.
			SessionCache.getInstance().clearAll();
			ver = AppInfo.formatVersion(ver);
			// A normal pairing code replaces any existing entry for the same skypeid outright; a
			// viewer code keeps that entry for the check below.
			if(!viewer)
				CameraConfig.getInstance().removeCamera(skypeid);
			// Example: a viewer code for a camera already stored as a non-viewer leaves that entry
			// untouched and only opens the menu, while an existing viewer entry is overwritten by
			// the addCamera call.
			if (installed && viewer) {
				// Keep an existing non-viewer entry as it is
				if (!CameraConfig.getInstance().getCamera(skypeid).isViewer()) {
					openMainMenu();
					return;
				}
			}
			// addCamera returns the entry, so the setters chain on it; for a viewer code, uuid and
			// viewerCred come from the viewer keys.
			CameraConfig.getInstance()
					.addCamera(skypeid, mac, uuid, viewerCred)
					.setFirmwareVersion(ver).setFullName(fullname)
					.setSerialNumber(sn).setViewer(viewer);
			// Any snapshot file kept for this skypeid is deleted, so none from an earlier entry
			// remains.
			FileHelper.getSnapshotFile(getApplicationContext(), skypeid).delete();
			GcmIntentService.startSubscribe(activity, skypeid);
			openMainMenu();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void openMainMenu() {
		Intent intent = new Intent();
		intent.setClass(activity, MainMenuActivity.class);
		// NEW_TASK with CLEAR_TASK removes this screen and every activity beneath it, so going
		// back from the main menu does not return to the add flow.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Sets the toggle text arrow (<< when expanded, >> when collapsed) and shows or hides the
	 * second and third options together.
	 */
	private void updateOthersVisibility() {
		int visibility;
		if (showingOthers) {
			visibility = View.VISIBLE;
			othersText.setText("<< "
					+ this.getResources().getString(
							R.string.install_show_others));
		} else {
			// INVISIBLE rather than GONE keeps the space of the hidden options in the layout.
			visibility = View.INVISIBLE;
			othersText
					.setText(this.getResources().getString(
							R.string.install_show_others)
							+ " >>");
			// With the first option checked, the first branch of the nextButton handler is taken
			// while the list is collapsed.
			newIcamRadio.setChecked(true);
		}

		newIcamWithNetRadio.setVisibility(visibility);
		obtainControlRadio.setVisibility(visibility);
	}
}
