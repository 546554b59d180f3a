/*
 * Creates a CameraCgiClient, queues a read of the camera's Drive settings and calls reconnect to
 * send it; the read fills the switch and the account text. A click queues a write of the mode and
 * reconnects again. The client's status listener shows one progress dialog while a queue runs and
 * hides it when the queue is empty. UI changes go through runOnUiThread, so callbacks can arrive
 * on any thread.
 */
package com.evrolor.icamhd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.setting.CameraCgiClient;

/**
 * The selected camera's Google Drive upload setting: whether the camera uploads its recordings
 * and to which account. Switching it sends only the new mode.
 */
public class GoogleDriveActivity extends Activity {

	private CameraCgiClient client;
	private ProgressDialog progressDialog;
	private Switch uploadSwitch;
	private TextView accountText;
	/**
	 * Holds this activity so the anonymous listeners and Runnables can pass it where an Activity
	 * or Context is needed.
	 */
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_drive);
		activity = this;

		uploadSwitch = (Switch) findViewById(R.id.switch_upload);
		accountText = (TextView) findViewById(R.id.txt_account);
		UiUtils.applyDefaultTextStyle(uploadSwitch);
		UiUtils.applyDefaultTextStyle(accountText);

		uploadSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 1 for checked and 0 otherwise, the same values getCallback tests with mode
				// == 1; reconnect sends the queued request, as in onCreate.
				client.setGoogleDriveUpload(uploadSwitch.isChecked() ? 1 : 0, -1, null, null, null, null, setCallback);
				client.reconnect();
			}
		});

		// The click listener above uses client, but clicks only arrive after onCreate returns, by
		// which time client is set.
		client = new CameraCgiClient(this);
		client.setStatusListener(new CameraCgiClient.StatusListener() {
			@Override
			public void onQueueStart(int which) {
				// which 0 shows the loading message; any other value shows the setting message.
				showProgress(which == 0 ? R.string.common_loading : R.string.common_setting);
			}

			@Override
			public void onQueueEmpty() {
				hideProgress();
			}
		});
		client.getGoogleDriveUpload(getCallback);
		client.reconnect();
	}

	private void showProgress(final int messageId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// One dialog is reused, and showing it again only changes its message.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(activity, "", getString(messageId), true, false);
				} else {
					progressDialog.setMessage(getString(messageId));
					progressDialog.show();
				}
			}
		});
	}

	private void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Cleared so the next showProgress builds a new dialog.
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Field initializers run before onCreate, so both listeners exist when onCreate and the click
	 * handler pass them to the client.
	 */
	private CameraCgiClient.GetGoogleDriveListener getCallback = new CameraCgiClient.GetGoogleDriveListener() {
		@Override
		public void onGoogleDrive(final int mode, int privacyStatus, String clientId, String clientSecret, String token, final String account) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					uploadSwitch.setChecked(mode == 1);
					// The account is inserted into the drive_account string's format.
					accountText.setText(getString(R.string.drive_account, account));
				}
			});
		}

		@Override
		public void onStatus(int status) {
			UiUtils.showErrorRes(activity, R.string.common_setting_fail, true);
		}
	};

	private CameraCgiClient.SetGoogleDriveListener setCallback = new CameraCgiClient.SetGoogleDriveListener() {
		@Override
		public void onNoArgResult() {}

		@Override
		public void onStatus(int status) {
			// The switch goes back to what the camera still holds.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Tapping a Switch toggles it before onClick runs, so inverting it puts back
					// the state shown before the tap.
					uploadSwitch.setChecked(!uploadSwitch.isChecked());
				}
			});
			UiUtils.showErrorRes(activity, R.string.common_setting_fail, false);
		}
	};
}
