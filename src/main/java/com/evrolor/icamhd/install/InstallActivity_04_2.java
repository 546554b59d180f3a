/*
 * Shows a QR code holding Wi-Fi details for the camera to read, then finds the camera on the
 * network and pushes its setup. onCreate builds the QR image from intent extras and starts a
 * CameraDiscovery run. That run has three listeners: one drives the countdown text, one receives
 * the found-device map and one reports the final status. Picking a device stops discovery and runs
 * configureDevice, then setDeviceTime, then opens InstallActivity_05. A failed configure request
 * goes through retryRequest, which tries again after one second until the shared failure counter
 * reaches 5, then offers to retry or to go back to InstallActivity_02_2. The discovery callback
 * writes the devices map, and the list and request code read it.
 */
package com.evrolor.icamhd.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.evrolor.icam.CameraDiscovery;
import com.evrolor.icam.session.SessionCache;
import com.evrolor.icam.util.AppInfo;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.FileHelper;
import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.NetworkUtils;
import com.evrolor.icam.util.QrCodeUtils;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.DeviceModels;
import com.evrolor.icamhd.R;
import com.evrolor.icamhd.alert.GcmIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallActivity_04_2 extends Activity {
    static final String TAG = InstallActivity_04_2.class.getSimpleName();

    Activity activity;
    ImageView image, qrCodeImage;
    ImageButton backButton;
    TextView remainingText, timerText;

    String devSkypeName, devSkypePw, devMacAddr, wifiSsid;
    CameraDiscovery discovery;
    /**
     * Counts failed attempts across configure and time requests; only startConnection resets it to
     * zero.
     */
    int failureCount;

    ProgressDialog progressDialog = null;
    AlertDialog deviceDialog = null;
    /**
     * Holds the latest map from discovery. showDeviceList formats each key as a MAC address, and
     * the map's insertion order is what links list rows back to keys.
     */
    LinkedHashMap<String, JSONObject> devices = null;

    CameraDiscovery.ProgressListener timerListener = null;
    CameraDiscovery.DevicesListener devicesListener = null;
    CameraDiscovery.ResultListener  statusListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_install_04_2);
        activity = this;

        image = (ImageView) findViewById(R.id.img);
        qrCodeImage = (ImageView) findViewById(R.id.img_qr_code);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        remainingText = (TextView) findViewById(R.id.txt_remaining);
        timerText = (TextView) findViewById(R.id.txt_timer);
        // A single instance serves every startConnection call and is stopped in onDestroy.
        discovery = new CameraDiscovery("ping", DeviceModels.models);

        UiUtils.applyDefaultTextStyle(remainingText);
        UiUtils.applyDefaultTextStyle(timerText);

        devSkypeName = getIntent().getStringExtra("dev_skype_name");
        devSkypePw   = getIntent().getStringExtra("dev_skype_pw");
        devMacAddr   = getIntent().getStringExtra("dev_mac_addr");
        wifiSsid     = getIntent().getStringExtra("wifi_ssid");
        // wifiPw is kept local: it goes into the QR code, but the log line below masks it as ***.
        String wifiPw = getIntent().getStringExtra("wifi_pw");

        // 只有接入点在 2.4 GHz 频段时才写入二维码，否则填 "0"
        String bssid = NetworkUtils.getWifiBssid(this);
        // A frequency such as 2437 gives 2437 / 100 = 24 in integer division, so the BSSID is
        // kept; 5180 gives 51, so it becomes "0". A missing or all-zero BSSID also becomes "0".
        if (bssid == null)                                             bssid = "0";
        else if (bssid.equals("00:00:00:00:00:00"))                    bssid = "0";
        else if ((NetworkUtils.getScanFrequency(this, bssid) / 100) != 24)  bssid = "0";

        // Fields {03} to {08} are fixed at 0; only the SSID, the password and the BSSID (or 0)
        // vary. A null SSID or password is formatted as the text null.
        String qrContent = String.format("{01}%s{02}%s{03}0{04}0{05}0{06}0{07}0{08}0{09}%s", wifiSsid, wifiPw, bssid);
        Log.i(TAG, String.format("{01}%s{02}%s{03}0{04}0{05}0{06}0{07}0{08}0{09}%s", wifiSsid, "***", bssid));

        // The code is encoded with AppInfo.getQrCodePrefix() in front. The screen is kept on at
        // maximum brightness so the code stays visible while discovery runs.
        qrCodeImage.setImageBitmap(QrCodeUtils.createQrBitmap(AppInfo.getQrCodePrefix() + qrContent, true, false));
        UiUtils.keepScreenOn(this);
        UiUtils.setMaxBrightness(this);

        devicesListener = new CameraDiscovery.DevicesListener() {
            public void onDevicesFound(LinkedHashMap<String, JSONObject> devices) {
                // Each callback replaces the whole map and redraws the list with allowRetry false,
                // so choosing the last row only closes it.
                InstallActivity_04_2.this.devices = devices;
                showDeviceList(false);
            }
        };

        timerListener = new CameraDiscovery.ProgressListener() {
            public void onProgress(int leftoverSeconds) {
                // Example: 125 seconds left gives 125 / 60 = 2 minutes and 125 % 60 = 5 seconds,
                // shown as 2:05.
                int leftoverMinutes = leftoverSeconds / 60;

                leftoverSeconds %= 60;
                timerText.setText(String.format("%d:%02d", leftoverMinutes, leftoverSeconds));
            }
        };

        statusListener = new CameraDiscovery.ResultListener() {
            public void onResult(final int status, final String ipAddress, JSONObject result) {
                // Runs inside runOnUiThread, so the timer text and dialogs change on the UI thread
                // whichever thread reports the status.
                runOnUiThread(new Runnable() {
                    public void run() {
                        timerText.setText("0:00");

                        // Only -1, -3 and -4 are handled. -4 reopens the list with allowRetry
                        // true, so choosing the last row offers a retry. Any other status only
                        // sets the timer to 0:00.
                        switch (status) {
                            case -1:
                                showErrorResource(R.string.wifi_not_connected);
                                break;

                            case -4:
                                showDeviceList(true);
                                break;

                            case -3:
                                showErrorResource(R.string.live_connection_failed);
                                break;
                        }
                    }
                });
            }
        };

        //qr-mode信令交互
        startConnection();

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                activity.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the discovery run started in onCreate or by a later retry.
        stopConnection();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result with request code 0 either restarts discovery, which also resets failureCount,
        // or closes this step.
        if (requestCode == 0) {
            //成功的情况下
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "Restart QR mode");
                startConnection();
            }
            //如果按后退按钮，那么我们直接退出这个页面
            else if (resultCode == RESULT_CANCELED) {
                Log.i(TAG, "Go back to previous page");
                finish();
            }
        }
    }

    void showProgress(final int messageRes) {
        runOnUiThread(new Runnable() {
            public void run() {
                // One dialog is reused: the first call creates it as indeterminate and not
                // cancelable, and later calls only change the message and show it again.
                if (progressDialog == null)
                    progressDialog = ProgressDialog.show(activity, "", getResources().getString(messageRes), true, false);
                else {
                    progressDialog.setMessage(getResources().getString(messageRes));
                    progressDialog.show();
                }
            }
        });
    }

    void dismissProgress() {
        // The null check runs on the calling thread, and the dismiss runs later on the UI thread.
        // Clearing the field there makes the next showProgress create a new dialog.
        if (progressDialog != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    void showRetryDialog() {

        // Retry restarts discovery with failureCount at zero. The other button returns to
        // InstallActivity_02_2, and CLEAR_TOP removes the screens above it when it is already in
        // the stack.
        UiUtils.showDialogRes(
            this,
            R.string.install_qr_mode_failed,
            R.string.install_qr_mode_try_again,

            R.string.common_retry,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    startConnection();
                }
            },

            R.string.install_qr_mode_check_info,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent intent = new Intent(activity.getIntent());
                    intent.setClass(activity, InstallActivity_02_2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            },
            0, null
        );
    }

    void showErrorResource(int messageRes) {
        showError(activity.getResources().getString(messageRes));
    }

    void showError(String msgStr) {
        // OK finishes this screen, so any error shown here ends this install step.
        UiUtils.showDialog(
            this,
            getResources().getString(R.string.common_error),
            msgStr,

            android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    activity.finish();
                }
            },
            0, null,
            0, null
        );
    }

    AlertDialog showDeviceChooser(String[] devices, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The dialog is not cancelable, so the user can leave it only by picking a row, including
        // the final none-of-the-above row.
        builder.setCancelable(false);
        builder.setTitle(R.string.install_please_select_dev);
        builder.setItems(devices, listener);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * 显示发现的设备列表，供用户选择要设置的摄像头
     */
    void showDeviceList(final boolean allowRetry) {
        runOnUiThread(new Runnable() {
            public void run() {
                // An earlier list is dismissed first, so repeated discovery callbacks leave only
                // one chooser open.
                if (deviceDialog != null) {
                    deviceDialog.dismiss();
                    deviceDialog = null;
                }

                // With no map yet, for example a -4 status before any device was found, the retry
                // dialog is shown in place of the list.
                if (devices == null) {
                    showRetryDialog();
                    return;
                }

                final ArrayList<String> list = new ArrayList<String>();
                for (String devId : devices.keySet()) {
                    // Each row shows devSkypeName from the scanned code next to that entry's
                    // formatted id, so rows differ only by the MAC line.
                    String mbText = String.format("%s: %s\n%s: %s",
                            activity.getResources().getString(R.string.setting_info_dev_id), devSkypeName,
                            activity.getResources().getString(R.string.setting_info_dev_mac_address), AppInfo.formatMacAddress(devId)
                    );

                    list.add(mbText);
                }

                // This row is added last, so its index is list.size() - 1 and every lower index
                // matches a key of devices in iteration order.
                list.add(activity.getResources().getString(R.string.install_none_of_the_above));

                deviceDialog = showDeviceChooser(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // On the -4 path the last row offers a retry. Otherwise it only closes the
                        // list and leaves discovery running as before.
                        if (id == list.size() - 1) {
                            if (allowRetry)
                                showRetryDialog();

                            else {
                                deviceDialog.dismiss();
                                deviceDialog = null;
                            }

                            return;
                        }

                        // Discovery stops before configuration starts. The progress dialog stays
                        // up until openNextActivity or the fifth failure dismisses it.
                        showProgress(R.string.common_setting);
                        stopConnection();
                        // The row index is turned into a key through the map's insertion order:
                        // with keys A and B, row 1 selects B. This needs devices to be the same
                        // map the list was built from.
                        final String key = (String) devices.keySet().toArray()[id];
                        configureDevice(key);
                    }
                });
            }
        });
    }

    void configureDevice(final String key) {
        JSONObject device = devices.get(key);
        // The target URL is built from the entry's ip field and the setCfg command.
        String serverURL = NetworkUtils.buildServerUrl(device.optString("ip"), "setCfg", device);

        JSONObject json = new JSONObject();

        try {
            json.put("authCode", CameraConfig.encodeAuthCode("0"));

            // Credentials are sent only when the scan supplied a password. Otherwise the reply's
            // skypePwd becomes the stored password.
            if(!devSkypePw.isEmpty()) {
                json.put("skypeId", devSkypeName);
                json.put("skypePwd", devSkypePw);
            }

            // A JSONException skips any puts still left, but the request is still posted with the
            // fields already added.
            json.put("setup", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkUtils.postJson(true, activity, serverURL, json, new TextHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // A missing status reads as -1. Any status other than 0, or a body that fails
                    // to parse, falls through to retryRequest.
                    int status = result.optInt("status", -1);

                    if (status == 0) {
                        Logger.trace("Setup Json: " + result.toString(2));
                        String password = devSkypePw.isEmpty() ? result.optString("skypePwd") : devSkypePw;
                        String uuid = result.optString("uuid");
                        String serialNo = result.optString("serialNo", null);

                        // An empty serial is replaced by A1 and stored. An absent one stays null
                        // and no serial is set.
                        if (serialNo != null && "".equals(serialNo))
                            serialNo = "A1";

                        String version = NetworkUtils.getFormattedVersion(devices.get(key));

                        // Old sessions and any earlier entry under this name are removed before
                        // the camera is added again with key, the returned uuid, the password and
                        // the formatted firmware version.
                        SessionCache.getInstance().clearAll();
                        CameraConfig.getInstance().removeCamera(devSkypeName);
                        CameraConfig.getInstance().addCamera(devSkypeName, key, uuid, "")
                                .setFirmwareVersion(version).setPassword(password).setViewer(false);

                        if (serialNo != null && !"".equals(serialNo)) {
                            CameraConfig.getInstance().getCamera(devSkypeName).setSerialNumber(serialNo);
                            Logger.trace("Setup serialNo. to " + serialNo);
                        }

                        // Any saved snapshot for this name is deleted, and push subscription
                        // starts before the time is set.
                        File snapshotFile = FileHelper.getSnapshotFile(getApplicationContext(), devSkypeName);
                        snapshotFile.delete();

                        GcmIntentService.startSubscribe(activity, devSkypeName);
                        setDeviceTime(key);
                        // Returning here means a successful setup never reaches the retryRequest
                        // call below.
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Step 1 makes retryRequest repeat configureDevice for the same key.
                retryRequest(1, key);
            }

            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                retryRequest(1, key);
            }
        });
    }

    void setDeviceTime(final String key) {
        JSONObject device = devices.get(key);
        String serverURL = NetworkUtils.buildServerUrl(device.optString("ip"), "setTime", device);

        JSONObject json = new JSONObject();

        try {
            // Uses the auth code of the camera that configureDevice just stored, so it must run
            // after that call succeeds.
            json.put("authCode", CameraConfig.getInstance().getCamera(devSkypeName).getAuthCode());
            // getRawOffset is in milliseconds and excludes daylight saving; for example 3600000 /
            // 60000 = 60 minutes.
            json.put("zone", TimeZone.getDefault().getRawOffset() / 60000);
            json.put("zoneStr", TimeZone.getDefault().getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkUtils.postJson(true, activity, serverURL, json, new TextHttpResponseHandler() {
            public void onSuccess(int arg0, Header[] arg1, String arg2) {
                // Setting the time is best effort: success and failure both continue to
                // InstallActivity_05.
                openNextActivity();
            }

            public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                openNextActivity();
            }
        });
    }

    private void openNextActivity() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();

                // A copy of the received intent carries the earlier extras forward to the final
                // screen.
                Intent intent = new Intent(activity.getIntent());
                intent.setClass(activity, InstallActivity_05.class);
                startActivity(intent);
            }
        });
    }

    void retryRequest(final int step, final String devId) {
        // Each call adds one failure. On the fifth, the progress dialog closes and the retry
        // dialog opens; the first four failures each schedule another attempt one second later.
        failureCount++;

        if (failureCount == 5) runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showRetryDialog();
            }
        });

        else new Handler().postDelayed(new Runnable() {
            public void run() {
                // Any step other than 1 repeats setDeviceTime.
                if (step == 1)
                    configureDevice(devId);
                else
                    setDeviceTime(devId);
            }
        }, 1000);
    }

    void startConnection() {
        // Resetting the counter gives each discovery run a fresh budget of five failures.
        failureCount = 0;
        // Results come back through the three listeners built in onCreate.
        discovery.startDiscovery(activity, null, null, 2, 120, timerListener, devicesListener, statusListener);
    }

    void stopConnection() {
        if (discovery != null)
            discovery.stopDiscovery();
    }
}
