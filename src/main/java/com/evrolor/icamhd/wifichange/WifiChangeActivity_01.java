/*
 * The screen asks for a network name and a password, prefilling the name with the phone's current
 * SSID. Next checks the name, shows a progress dialog, hands the client a getAccessPoints request
 * and calls reconnect. AccessPointsCallback takes the camera's list, builds the new one and sends
 * it with setAccessPoints. Success closes the screen, and any failure shows common_setting_fail.
 * The status listener hides the dialog once the client's queue is empty.
 */
package com.evrolor.icamhd.wifichange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrolor.icam.uiwidget.EvrolorEditText;
import com.evrolor.icam.util.NetworkUtils;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;
import com.evrolor.icamhd.setting.CameraCgiClient;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves the selected camera to another Wi-Fi network: the new network goes first in the camera's
 * access point list, ahead of the ones it already holds.
 */
public class WifiChangeActivity_01 extends Activity {
    // The camera keeps this many access points (getAccessPoints asks for four)
    static final int MAX_ACCESS_POINTS = 4;

    Activity activity;

    ImageButton backButton;
    ImageButton nextButton;

    TextView titleText;
    TextView ssidLabel;
    TextView pwLabel;

    EvrolorEditText ssidEdit;
    EvrolorEditText pwEdit;

    CameraCgiClient client;
    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_change_01);

        activity = this;

        backButton = (ImageButton) findViewById(R.id.btn_back);
        nextButton = (ImageButton) findViewById(R.id.btn_next);

        titleText = (TextView) findViewById(R.id.txt_title);
        ssidLabel = (TextView) findViewById(R.id.txt_wifi_ssid_label);
        pwLabel = (TextView) findViewById(R.id.txt_wifi_pw_label);

        ssidEdit = (EvrolorEditText) findViewById(R.id.edit_wifi_ssid);
        pwEdit = (EvrolorEditText) findViewById(R.id.edit_wifi_pw);

        UiUtils.applyDefaultTextStyle(titleText);
        UiUtils.applyDefaultTextStyle(ssidLabel);
        UiUtils.applyDefaultTextStyle(pwLabel);
        UiUtils.applyDefaultTextStyle(ssidEdit);
        UiUtils.applyDefaultTextStyle(pwEdit);

        // The title names the camera using the "dev_skype_name" extra from the caller.
        titleText.setText(getString(R.string.wifi_change_title, getIntent().getStringExtra("dev_skype_name")));
        ssidEdit.setText(NetworkUtils.getWifiSsid(this));
        // Caps the fields at 32 bytes for the SSID and 63 for the password as the user types.
        ssidEdit.setBytesLenthFilter(32);
        pwEdit.setBytesLenthFilter(63);

        client = new CameraCgiClient(this);
        client.setStatusListener(new CameraCgiClient.StatusListener() {
            @Override
            public void onQueueStart(int which) {}

            // Nothing is shown at queue start because the Next button has already opened the
            // dialog.
            @Override
            public void onQueueEmpty() {
                hideProgress();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid = ssidEdit.getText().toString();
                // An empty name does nothing, with no message and no request.
                if (ssid.isEmpty()) {
                    return;
                }
                // Counts UTF-8 bytes, not characters. Eleven three-byte characters, for example,
                // make 33 bytes and are rejected.
                if (ssid.getBytes(Charset.forName("UTF-8")).length > 32) {
                    UiUtils.showErrorRes(activity, R.string.wifi_max_ssid_length_error, false);
                    return;
                }
                showProgress(R.string.wifi_changing_network);
                // The SSID and password are read now and carried in the callback, so later edits
                // to the fields do not change what is sent.
                client.getAccessPoints(new AccessPointsCallback(ssid, pwEdit.getText().toString()));
                client.reconnect();
            }
        });
    }

    /**
     * Puts the new network first, then the camera's other networks in their order (one with the
     * same name is replaced), at most four, and sends the list back on the open connection.
     */
    class AccessPointsCallback extends CameraCgiClient.GetAccessPointsListener {
        final String ssid, password;

        AccessPointsCallback(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }

        @Override
        public void onAccessPoints(JSONArray list) {
            JSONArray newList = new JSONArray();
            try {
                newList.put(new JSONObject().put("ssid", ssid).put("password", password));
                // The list stops at four entries, so at most three old points are kept. If the
                // camera holds A, B, C, D and the new network is E, it sends [E, A, B, C]; if the
                // new network is B, it sends [B, A, C, D].
                for (int i = 0; list != null && i < list.length() && newList.length() < MAX_ACCESS_POINTS; i++) {
                    JSONObject ap = list.getJSONObject(i);
                    String apSsid = ap.optString("ssid");
                    // Empty names are skipped. A point with the new name is left out so it is not
                    // listed twice, which means its old password is dropped.
                    if (!apSsid.isEmpty() && !apSsid.equals(ssid)) {
                        newList.put(ap);
                    }
                }
            } catch (JSONException e) {
                // A non-object element throws here. Whatever was built before it is still sent.
                e.printStackTrace();
            }

            client.setAccessPoints(newList, new CameraCgiClient.SetAccessPointsListener() {
                @Override
                public void onNoArgResult() {
                    activity.finish();
                }

                @Override
                public void onStatus(int status) {
                    // The screen stays open on failure, so the user can press Next again.
                    UiUtils.showErrorRes(activity, R.string.common_setting_fail, false);
                }
            });
        }

        @Override
        public void onStatus(int status) {
            UiUtils.showErrorRes(activity, R.string.common_setting_fail, false);
        }
    }

    private void showProgress(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
                    progressDialog = null;
                }
            }
        });
    }
}
