/*
 * Scans a device QR code and passes the device identity on to the next install step. The Next
 * button opens the zxing CaptureActivity in QR mode with request code 0. onActivityResult parses
 * the scanned text into devSkypeName, devSkypePw and devMacAddr, and asks for confirmation when
 * CameraConfig already has that name. launchNextStep then copies the incoming intent, adds those
 * three values and opens InstallActivity_00 or InstallActivity_04_1, chosen by the pre_conf extra.
 * The three fields are shared state: onActivityResult sets them and launchNextStep reads them, so
 * a scan must succeed before that step runs.
 */
package com.evrolor.icamhd.install;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrolor.icam.session.SessionCache;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.Intents;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallActivity_03 extends Activity {
    private static final String TAG = InstallActivity_03.class.getSimpleName();

    Activity activity;
    ImageView image;
    ImageButton backButton, nextButton;
    TextView text;

    /**
     * These fields are set only by a successful scan in onActivityResult and stay null until then;
     * launchNextStep sends them on as extras.
     */
    String devSkypeName, devSkypePw, devMacAddr;
    /**
     * Read from the pre_conf extra and false when it is absent; it decides which screen
     * launchNextStep opens.
     */
    boolean preConf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_install_03);
        activity = this;

        image = (ImageView) findViewById(R.id.img);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        text = (TextView) findViewById(R.id.txt_press_next_and_then_use);
        UiUtils.applyDefaultTextStyle(text);

        preConf = getIntent().getBooleanExtra("pre_conf", false);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                activity.finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Request code 0 is the value onActivityResult checks before it reads the scan
                // result.
                Intent intent = new Intent(activity, CaptureActivity.class);
                intent.setAction(Intents.Scan.ACTION);
                intent.putExtra(Intents.Scan.MODE, Intents.Scan.QR_CODE_MODE);

                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // Only QR results are parsed; any other barcode format falls through without a
                // message.
                if (intent.getStringExtra(Intents.Scan.RESULT_FORMAT).equals("QR_CODE")) {
                    String content = intent.getStringExtra(Intents.Scan.RESULT);

                    // find() accepts the block anywhere in the text, so text around it is
                    // tolerated. Example: "{01}abc{02}xyz{03}0011AABBCCDD" gives name abc,
                    // password xyz and the 12-hex-digit MAC 0011AABBCCDD.
                    Pattern pattern = Pattern.compile("\\{01\\}([A-Za-z0-9]+)\\{02\\}([A-Za-z0-9]+)\\{03\\}([A-Fa-f0-9]{12})");
                    Matcher matcher = pattern.matcher(content);
                    if (matcher.find()) {
                        devSkypeName = matcher.group(1);
                        devSkypePw   = matcher.group(2);
                        devMacAddr   = matcher.group(3);
                    }
                    else {
                        // Fallback for codes without a {02} block. devSkypePw becomes empty, so
                        // InstallActivity_04_2 sends no credentials and takes the password from
                        // the device's reply instead.
                        pattern = Pattern.compile("\\{01\\}([A-Za-z0-9]+)\\{03\\}([A-Fa-f0-9]{12})");
                        matcher = pattern.matcher(content);
                        if (matcher.find()) {
                            devSkypeName = matcher.group(1);
                            devSkypePw   = "";
                            devMacAddr   = matcher.group(2);
                        }
                        else {
                            // Neither layout matched, so the fields keep their earlier values and
                            // nothing is launched.
                            UiUtils.showAlertRes(activity, R.string.common_error, R.string.install_qr_code_not_from_dev);
                            return;
                        }
                    }

                    // A name that is already installed needs confirmation: OK clears every cached
                    // session and continues, while Cancel leaves this screen open so the user can
                    // scan again.
                    if (CameraConfig.getInstance().isInstalled(devSkypeName)) {
                        String msgText = String.format(
                                activity.getResources().getString(R.string.install_already_installed), devSkypeName);

                        UiUtils.showDialog(
                                this,
                                activity.getResources().getString(R.string.common_warning),
                                msgText,

                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.i(TAG, "Clear all session before cover install");
                                        SessionCache.getInstance().clearAll();
                                        launchNextStep();
                                    }
                                },
                                0, null,
                                R.string.common_cancel, null
                        );
                    } else {
                        launchNextStep();
                    }

                }
            }
        }
    }

    private void launchNextStep() {
        // Copying the received intent keeps every extra from earlier steps and adds the three
        // device values to it.
        Intent intent = new Intent(activity.getIntent());

        if (preConf)
            intent.setClass(activity, InstallActivity_00.class);
        else
            intent.setClass(activity, InstallActivity_04_1.class);

        intent.putExtra("dev_skype_name", devSkypeName);
        intent.putExtra("dev_skype_pw", devSkypePw);
        intent.putExtra("dev_mac_addr", devMacAddr);

        startActivity(intent);
    }
}
