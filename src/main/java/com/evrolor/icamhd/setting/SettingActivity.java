/*
 * The screen edits the owner camera's settings through one CameraCgiClient. onCreate hands the
 * client a getAllConfig request and then calls reconnect. The reply fills the views, the viewer
 * rows and the four access point rows. Each control then hands the client one request, and
 * reconnect follows. Callbacks may arrive off the main thread, so every view change is posted with
 * runOnUiThread. The status listener shows a progress dialog while requests run and hides it when
 * the queue is empty. A failure goes to onSetFailed, which puts a toggled box back to the state it
 * had before.
 */
package com.evrolor.icamhd.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrolor.icam.ViewerList;
import com.evrolor.icam.common.AuthTypes;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selected (owner) camera's settings. Everything is read with one getAllConfig on open; each
 * change is sent as the user makes it: name, privacy mode, alert and sound detection, recording,
 * time zone, reboot, the camera's access points and its viewers.
 */
public class SettingActivity extends Activity {
	/**
	 * Matches the WifiEditActivity reply in onActivityResult to the row edit started from the
	 * access point list.
	 */
	private static final int REQUEST_WIFI_EDIT = 1;
	// The camera keeps this many access points (getAp and getAllConfig ask for four)
	private static final int MAX_ACCESS_POINTS = 4;

	private Activity activity;
	private CameraCgiClient client;
	/**
	 * Null while no dialog is shown. showProgress creates it and hideProgress dismisses it and
	 * sets it back to null. Both run on the UI thread, so they never touch it at the same time.
	 */
	private ProgressDialog progressDialog;

	private EditText nameEdit;
	private EditText viewerNameEdit;
	private CheckBox privacyCheck;
	private CheckBox alertCheck;
	private CheckBox soundCheck;
	private CheckBox recordCheck;
	private TextView sdText;
	private TextView timeZoneText;
	private DynamicListView wifiList;
	private LinearLayout viewerLayout;

	/**
	 * After the config arrives this always holds four rows. The adapter and wifiList get this same
	 * list, so edits made in place here show after notifyDataSetChanged. A row's position is the
	 * "pos" sent to WifiEditActivity and read back from it.
	 */
	private ArrayList<WifiNetwork> networks = new ArrayList<WifiNetwork>();
	private WifiListAdapter wifiAdapter;
	/**
	 * Taken from getAllConfig, so switching recording on or off sends the camera's own resolution,
	 * start and end back unchanged. These defaults go out only if the box is tapped before the
	 * config has arrived.
	 */
	private int recordResolution = 2;
	private long recordStart = 0;
	private long recordEnd = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		activity = this;

		nameEdit = (EditText) findViewById(R.id.edit_name);
		viewerNameEdit = (EditText) findViewById(R.id.edit_viewer_name);
		privacyCheck = (CheckBox) findViewById(R.id.check_privacy);
		alertCheck = (CheckBox) findViewById(R.id.check_alert);
		soundCheck = (CheckBox) findViewById(R.id.check_sound);
		recordCheck = (CheckBox) findViewById(R.id.check_record);
		sdText = (TextView) findViewById(R.id.txt_sd_card);
		timeZoneText = (TextView) findViewById(R.id.txt_time_zone);
		wifiList = (DynamicListView) findViewById(R.id.list_wifi);
		viewerLayout = (LinearLayout) findViewById(R.id.layout_viewers);

		// The checkboxes are in this list too: a click fires after the box has toggled, so
		// isChecked() in onClick is already the value the user wants.
		int[] buttonIds = { R.id.btn_save_name, R.id.check_privacy, R.id.check_alert, R.id.check_sound,
				R.id.check_record, R.id.btn_time_zone, R.id.btn_reboot, R.id.btn_save_wifi,
				R.id.btn_share_qrcode, R.id.btn_share_passcode, R.id.btn_my_qrcode };
		for (int id : buttonIds) {
			findViewById(id).setOnClickListener(clickListener);
		}

		// A tap opens the row in WifiEditActivity; the delete button and the long-press reordering
		// belong to the adapter and the list.
		wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes networks directly, which works because the adapter is built
				// over this same list.
				WifiNetwork network = networks.get(position);
				Intent intent = new Intent(activity, WifiEditActivity.class);
				intent.putExtra("pos", position);
				intent.putExtra("wifi_ssid", network.getSsid());
				intent.putExtra("wifi_pw", network.getPassword());
				startActivityForResult(intent, REQUEST_WIFI_EDIT);
			}
		});

		client = new CameraCgiClient(this);
		client.setConnectionListener(new CameraCgiClient.ConnectionListener() {
			@Override
			public void onConnecting() {
				showProgress(R.string.home_search_dev);
			}

			@Override
			public void onConnected(String ipAddr, String version) {}

			@Override
			public void onFailed() {}
		});
		client.setStatusListener(new CameraCgiClient.StatusListener() {
			@Override
			public void onQueueStart(int which) {
				// A queue number of 0 shows the loading message; any other number shows the
				// setting message.
				showProgress(which == 0 ? R.string.common_loading : R.string.common_setting);
			}

			@Override
			public void onQueueEmpty() {
				hideProgress();
			}
		});

		// The request is handed to the client before reconnect is called, the same order every
		// click handler below follows.
		client.getAllConfig(allConfigCallback);
		client.reconnect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit leaves the row as it was. On success the row at "pos" takes the
		// returned SSID and password, and the list redraws from the shared list.
		if (requestCode == REQUEST_WIFI_EDIT && resultCode == RESULT_OK) {
			WifiNetwork network = networks.get(data.getIntExtra("pos", 0));
			network.setSsid(data.getStringExtra("wifi_ssid"));
			network.setPassword(data.getStringExtra("wifi_pw"));
			wifiAdapter.notifyDataSetChanged();
		}
	}

	private void showProgress(final int messageId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					// Indeterminate and not cancelable, so the user cannot dismiss it while a
					// request runs.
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
					progressDialog = null;
				}
			}
		});
	}

	/** Shows common_setting_fail; a box the user had changed goes back to what the camera holds. */
	private void onSetFailed(final CompoundButton box, int status) {
		// The box was already toggled by the click, so inverting it restores the camera's value.
		// For example, the user checks privacy, the call fails, and the box goes back to
		// unchecked.
		Logger.debug("Setting failed with status " + status);
		if (box != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					box.setChecked(!box.isChecked());
				}
			});
		}
		UiUtils.showErrorRes(activity, R.string.common_setting_fail, false);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_save_name:
				final String name = nameEdit.getText().toString();
				// The name is saved in CameraConfig only after the camera accepts it, so the
				// stored name follows the camera.
				client.setSkypeFullName(name, new CameraCgiClient.SetSkypeFullNameListener() {
					@Override
					public void onNoArgResult() {
						CameraConfig.getInstance().getSelectedCamera().setFullName(name);
					}

					@Override
					public void onStatus(int status) {
						onSetFailed(null, status);
					}
				});
				break;

			case R.id.check_privacy:
				client.setPrivacyMode(privacyCheck.isChecked(), new CameraCgiClient.SetPrivacyModeListener() {
					@Override
					public void onNoArgResult() {}

					@Override
					public void onStatus(int status) {
						onSetFailed(privacyCheck, status);
					}
				});
				break;

			case R.id.check_alert:
			case R.id.check_sound:
				final CheckBox box = (CheckBox) v;
				// Only the tapped field carries a value, and the other first argument gets -1.
				// Unchecking sound, for example, sends setAlert(-1, 0, -1, -1).
				int on = box.isChecked() ? 1 : 0;
				boolean alert = v.getId() == R.id.check_alert;
				client.setAlert(alert ? on : -1, alert ? -1 : on, -1, -1, new CameraCgiClient.SetAlertListener() {
					@Override
					public void onNoArgResult() {}

					@Override
					public void onStatus(int status) {
						onSetFailed(box, status);
					}
				});
				break;

			case R.id.check_record:
				// Only the on/off state comes from the box. Resolution and times are the values
				// saved from getAllConfig.
				client.setRecord(recordCheck.isChecked(), recordResolution, recordStart, recordEnd, new CameraCgiClient.SetRecordListener() {
					@Override
					public void onNoArgResult() {}

					@Override
					public void onStatus(int status) {
						onSetFailed(recordCheck, status);
					}
				});
				break;

			case R.id.btn_time_zone:
				// The phone's zone, as the install screens give it: the raw offset in minutes and
				// the zone id.
				final String zoneStr = TimeZone.getDefault().getID();
				// getRawOffset is in milliseconds and leaves out daylight saving. A zone nine
				// hours ahead gives 32400000 / 60000 = 540 minutes.
				client.setTime(TimeZone.getDefault().getRawOffset() / 60000, zoneStr, new CameraCgiClient.SetTimeListener() {
					@Override
					public void onNoArgResult() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The label changes only after the camera has accepted the zone.
								timeZoneText.setText(getString(R.string.setting_time_zone, zoneStr));
							}
						});
					}

					@Override
					public void onStatus(int status) {
						onSetFailed(null, status);
					}
				});
				break;

			case R.id.btn_reboot:
				UiUtils.showDialogRes(activity, 0, R.string.setting_reboot_confirm, R.string.common_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								reboot();
							}
						}, 0, null, R.string.common_no, null);
				// Returns without reconnect, because nothing has been requested yet. reboot()
				// requests and reconnects only after the user confirms.
				return;

			case R.id.btn_save_wifi:
				saveAccessPoints();
				break;

			case R.id.btn_share_qrcode:
			case R.id.btn_share_passcode:
				String viewerName = viewerNameEdit.getText().toString();
				// An empty viewer name sends nothing, and no reconnect follows either.
				if (viewerName.isEmpty()) {
					return;
				}
				shareViewer(viewerName, v.getId() == R.id.btn_share_qrcode);
				break;

			case R.id.btn_my_qrcode:
				startActivity(new Intent(activity, QrGrantActivity.class));
				return;
			}

			// Reached by every case that ends in break, each of which has just handed the client a
			// request.
			client.reconnect();
		}
	};

	private void reboot() {
		client.reboot(new CameraCgiClient.RebootListener() {
			@Override
			public void onNoArgResult() {
				// After a reboot has been accepted, the screen closes.
				activity.finish();
			}

			@Override
			public void onStatus(int status) {
				onSetFailed(null, status);
			}
		});
		client.reconnect();
	}

	/** Sends the rows in their order; empty rows hold no network and are left out. */
	private void saveAccessPoints() {
		// Rows keep their on-screen order, which the list's reordering may have changed. For
		// example, rows "A", "", "B", "" send [A, B].
		JSONArray list = new JSONArray();
		try {
			for (WifiNetwork network : networks) {
				if (!network.getSsid().isEmpty()) {
					list.put(new JSONObject().put("ssid", network.getSsid()).put("password", network.getPassword()));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// No reconnect here. The btn_save_wifi case in clickListener calls it after this returns.
		client.setAccessPoints(list, new CameraCgiClient.SetAccessPointsListener() {
			@Override
			public void onNoArgResult() {}

			@Override
			public void onStatus(int status) {
				onSetFailed(null, status);
			}
		});
	}

	/**
	 * Creates a viewer credential: an app viewer gets the QR code (viewer uuid and credential), a
	 * browser viewer gets the passcode.
	 */
	private void shareViewer(String viewerName, final boolean byQrCode) {
		// The type goes to the camera as its ordinal, so the order of the AuthType constants is
		// part of the request.
		AuthTypes.AuthType type = byQrCode ? AuthTypes.AuthType.APP : AuthTypes.AuthType.BROWSER_MULTIPLE;
		client.createViewerCred(viewerName, type.ordinal(), new CameraCgiClient.CreateViewerCredListener() {
			@Override
			public void onCredCreated(int index, ViewerList list) {
				// The viewer rows are redrawn first. index is the new viewer's position in the
				// returned list.
				showViewers(list);
				ViewerList.Viewer viewer = list.getViewer(index);
				Intent intent;
				if (byQrCode) {
					intent = new Intent(activity, QrGrantActivity.class);
					intent.putExtra("viewer_uuid", list.getViewerUuid());
					intent.putExtra("viewer_cred", viewer.getCred());
				} else {
					intent = new Intent(activity, PassCodeGrantActivity.class);
					intent.putExtra("viewer_passcode", viewer.getPassCode());
				}
				startActivity(intent);
			}

			@Override
			public void onStatus(int status) {
				onSetFailed(null, status);
			}
		});
	}

	private void removeViewer(ViewerList.Viewer viewer) {
		// The credential, wrapped in a one-element array, picks the viewer to remove.
		client.removeViewerCred(new JSONArray().put(viewer.getCred()), new CameraCgiClient.RemoveViewerCredListener() {
			@Override
			public void onCredRemoved(ViewerList viewerList) {
				showViewers(viewerList);
			}

			@Override
			public void onStatus(int status) {
				onSetFailed(null, status);
			}
		});
		// The remove buttons are not part of clickListener, so this method calls reconnect itself.
		client.reconnect();
	}

	/** One row a viewer: its name and a remove button. */
	private void showViewers(final ViewerList list) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Rows are rebuilt from the whole list each time, so a removed viewer's row goes
				// away.
				viewerLayout.removeAllViews();
				for (final ViewerList.Viewer viewer : list.getViewers()) {
					LinearLayout row = new LinearLayout(activity);
					TextView name = new TextView(activity);
					name.setText(viewer.getName());
					UiUtils.applyDefaultTextStyle(name);
					// Zero width with weight 1 lets the name fill the row, leaving the button at
					// its natural width on the right.
					row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					Button remove = new Button(activity);
					remove.setText(R.string.setting_viewer_remove);
					remove.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeViewer(viewer);
						}
					});
					row.addView(remove);
					viewerLayout.addView(row);
				}
			}
		});
	}

	private CameraCgiClient.GetAllConfigListener allConfigCallback = new CameraCgiClient.GetAllConfigListener() {
		@Override
		public void onAllConfig(final boolean privateMode, final boolean isAlert, final boolean soundDiff,
								int alertSelect, boolean ioAlert, boolean io4,
								boolean io0, int ioSub, boolean io6, ViewerList viewerList,
								final boolean isRec, int resolu, long start, long end, int status,
								final int st, final long total, final long free,
								int mode, int privacyStatus, String clientId, String clientSecret, String token, String account,
								int zone, final String zoneStr, final String skypeFullName,
								final JSONArray list, String ip, String version, boolean rec, boolean snapshot,
								boolean io15, boolean io12) {
			// These are saved before any UI work so the record toggle can send them back.
			recordResolution = resolu;
			recordStart = start;
			recordEnd = end;
			showViewers(viewerList);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					nameEdit.setText(skypeFullName);
					privacyCheck.setChecked(privateMode);
					alertCheck.setChecked(isAlert);
					soundCheck.setChecked(soundDiff);
					recordCheck.setChecked(isRec);
					sdText.setText(getString(R.string.setting_sd_card, st, free, total));
					timeZoneText.setText(getString(R.string.setting_time_zone, zoneStr));

					// One row an access point the camera holds, then empty "add" rows up to four.
					networks.clear();
					// Stops at four. A camera reply of six points keeps the first four, and a null
					// list adds no rows. A "connected" value of 1 marks the row connected.
					for (int i = 0; list != null && i < list.length() && networks.size() < MAX_ACCESS_POINTS; i++) {
						JSONObject ap = list.optJSONObject(i);
						networks.add(new WifiNetwork(ap.optString("ssid"), ap.optString("password"),
								ap.optInt("connected") == 1, ap.optInt("signal")));
					}
					// Pads with empty rows, which saveAccessPoints leaves out. For example, one
					// stored point gives one filled row and three empty ones.
					while (networks.size() < MAX_ACCESS_POINTS) {
						networks.add(new WifiNetwork("", "", false, 0));
					}
					wifiAdapter = new WifiListAdapter(activity, R.layout.layout_wifi_list, networks);
					// The list view and the adapter share the one networks list, so rows moved by
					// dragging are saved in their new order.
					wifiList.setNetworkList(networks);
					wifiList.setAdapter(wifiAdapter);
				}
			});
		}

		@Override
		public void onStatus(int status) {
			// If the config cannot be read, the dialog is closed before the error is shown.
			hideProgress();
			UiUtils.showErrorRes(activity, R.string.common_setting_fail, true);
		}
	};
}
