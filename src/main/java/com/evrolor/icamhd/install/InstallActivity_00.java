/*
 * Finds the camera whose MAC address arrived in the launch intent, then configures it in two HTTP
 * steps: setTime with the phone's time zone, followed by setCfg with the account and optional
 * device credentials. Discovery results come to a listener that hops to the UI thread; a found
 * device starts step 1, and each step's callback either starts the next step or calls retryStep.
 * One retryCount is shared by both steps and reset when a device is found; at five failures the
 * run stops and the refresh button, hidden during work, is shown again. On success the camera is
 * stored in CameraConfig, subscribed for push, and the flow moves to InstallActivity_05 with the
 * same extras.
 */
package com.evrolor.icamhd.install;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.evrolor.icam.CameraDiscovery;
import com.evrolor.icam.session.SessionCache;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.FileHelper;
import com.evrolor.icam.util.NetworkUtils;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.DeviceModels;
import com.evrolor.icamhd.R;
import com.evrolor.icamhd.alert.GcmIntentService;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallActivity_00 extends Activity {
	private static final String TAG = InstallActivity_00.class.getSimpleName();
	
	private ImageButton backButton;
	private ImageButton refreshButton;
	private Activity activity;
	/**
	 * Created by the first showProgress and reused for later messages; set back to null on
	 * dismiss.
	 */
	private ProgressDialog progressDialog = null;
	
	private String skypeName;
	private String devSkypeName;
	private String devSkypePw;
	private String devMacAddr;
	
	/**
	 * Counts failures of both steps together; for example two setTime failures followed by three
	 * setCfg failures reach five and stop.
	 */
	private int retryCount;
	private CameraDiscovery deviceSearcher;
	private CameraDiscovery.ResultListener searchListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_00);
		
		this.activity = this;
		
		backButton = (ImageButton) findViewById(R.id.btn_back);
		refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		deviceSearcher = new CameraDiscovery("ping", DeviceModels.models);

		skypeName = this.getIntent().getStringExtra("skype_name");
		devSkypeName = this.getIntent().getStringExtra("dev_skype_name");
		devSkypePw = this.getIntent().getStringExtra("dev_skype_pw");
		devMacAddr = this.getIntent().getStringExtra("dev_mac_addr");
		
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		refreshButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				searchDevices();
			}
		});
		
		searchListener = new CameraDiscovery.ResultListener() {
			
			@Override
			public void onResult(final int code, final String ip, final JSONObject json) {
				// run code on ui thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						switch (code) {
						// Only code -4 brings back the refresh button; -3 and -1 show a dialog
						// whose OK closes this screen, and codes not listed do nothing.
						case -4:
							dismissProgress();
							refreshButton.setVisibility(View.VISIBLE);
							break;
						case -3:
							showErrorResource(R.string.live_connection_failed);
							break;
						case -1:
							showErrorResource(R.string.wifi_not_connected);
							break;
						case 1:
							try {
								// Stores the discovered address in the device JSON so both steps
								// can build their URLs from json.optString("ip").
								json.put("ip", ip);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							showProgress(R.string.common_setting);
							// Gives this device's setup a fresh budget of failures.
							retryCount = 0;
							syncTime(json); // step 1
							break;
						default:
							break;
						}
					}
				});
			}
		};
		searchDevices();
	}
	
	private void showProgress(final int strResId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The first call builds an indeterminate dialog that cannot be cancelled; later
				// calls only swap the message and show it again.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(activity, "", getResources().getString(strResId), true, false);
				} else {
					progressDialog.setMessage(getResources().getString(strResId));
					progressDialog.show();
				}
			}
		});
	}
	
	void dismissProgress() {
		// The null check runs on the calling thread, before the dismiss is posted.
		if (progressDialog != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						progressDialog.dismiss();
						// Cleared so the next showProgress creates a new dialog.
						progressDialog = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	void showErrorResource(int strResId) {
		showErrorDialog(activity.getResources().getString(strResId));
	}
	
	void showErrorDialog(String message) {
		UiUtils.showDialog(this, getResources().getString(R.string.common_error), message, android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		}, 0, null, 0, null);
	}
	
	void syncTime(final JSONObject json) {
		String url = NetworkUtils.buildServerUrl(json.optString("ip"), "setTime", json);
		JSONObject param = new JSONObject();
		try {
			param.put("authCode", CameraConfig.encodeAuthCode("0"));
			// getRawOffset is in milliseconds and ignores daylight saving; for example UTC+8 gives
			// 28800000 / 60000 = 480 minutes.
			param.put("zone", TimeZone.getDefault().getRawOffset() / (60 * 1000));
			param.put("zoneStr", TimeZone.getDefault().getID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		NetworkUtils.postJson(true, activity, url, param, new TextHttpResponseHandler() {			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// retryStep calls syncTime again after one second unless the shared limit is
				// reached.
				retryStep(1, json);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				setConfig(json);
			}			
		});
	}
	
	void setConfig(final JSONObject json) {
		String url = NetworkUtils.buildServerUrl(json.optString("ip"), "setCfg", json);
		JSONObject param = new JSONObject();
		try {
			param.put("authCode", CameraConfig.encodeAuthCode("0"));
			// Device credentials are sent only when a password was supplied; otherwise the
			// password is taken from the skypePwd of the response below.
			if (!devSkypePw.isEmpty()) {
				param.put("skypeId", devSkypeName);
				param.put("skypePwd", devSkypePw);
			}
			
			param.put("admin", skypeName);
			param.put("setup", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		NetworkUtils.postJson(true, activity, url, param, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				try {
					JSONObject result = new JSONObject(content);
					// Any status other than 0, a missing status, or a reply that is not JSON falls
					// through to retryStep(2).
					if (result.optInt("status", -1) == 0) {
						String uid = result.optString("uuid");
						String firmwareVer = NetworkUtils.getFormattedVersion(json);
						
						SessionCache.getInstance().clearAll();
						// The old entry for this device name is removed before the new one is
						// added.
						CameraConfig.getInstance().removeCamera(devSkypeName);
						// Stored as a full camera rather than a viewer, which subscribeAll needs
						// before it will subscribe it.
						CameraConfig.getInstance().addCamera(devSkypeName, devMacAddr, uid, "").setFirmwareVersion(firmwareVer).setPassword(devSkypePw.isEmpty() ? result.optString("skypePwd") : devSkypePw).setViewer(false);
											
						// remove existing snapshot
						FileHelper.getSnapshotFile(getApplicationContext(), devSkypeName).delete();
						
						// subscribe camera with push server
						GcmIntentService.startSubscribe(activity, devSkypeName);
						
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissProgress();
								Intent intent = new Intent(activity.getIntent());
								intent.setClass(activity, InstallActivity_05.class);
								startActivity(intent);
							}
						});
						// Returns so that the retry below runs only on failure.
						return;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				retryStep(2, json);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				retryStep(2, json);
			}
		});
	}
	
	void retryStep(final int step, final JSONObject json) {
		retryCount++;
		// retryCount is reset only by a discovery result, so a refresh that finds the device again
		// starts counting from zero.
		if (retryCount == 5) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					refreshButton.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// The Handler uses the calling thread's looper; the same step reruns after 1000 ms
			// with the same device JSON.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (step == 1) {
						syncTime(json);
					} else {
						setConfig(json);
					}
				}
			}, 1000);
		}
	}
	
	void searchDevices() {
		showProgress(R.string.home_search_dev);
		// Hidden while searching; a -4 result or the retry limit shows it again.
		refreshButton.setVisibility(View.INVISIBLE);
		deviceSearcher.startDiscovery(activity, null, devMacAddr, 1, 3, null, null, searchListener);
	}
}
