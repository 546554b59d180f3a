/*
 * Lets the user confirm the Wi-Fi SSID and enter its password before InstallActivity_03. The SSID
 * field is filled in from the wifi_ssid extra, and a text watcher shows the Next button only while
 * the SSID is not empty. Next forwards the incoming extras together with the edited SSID and the
 * password.
 */
package com.evrolor.icamhd.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrolor.icam.uiwidget.EvrolorEditText;
import com.evrolor.icam.uiwidget.SimpleTextWatcher;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;

public class InstallActivity_02_2 extends Activity {
    Activity activity;

    ImageView image;

    ImageButton backButton;
    ImageButton nextButton;

    TextView pleaseCheckText;
    TextView ssidLabel;
    TextView pwLabel;

    EvrolorEditText ssidEdit;
    EvrolorEditText pwEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_02_2);

        activity = this;

        image = (ImageView) findViewById(R.id.img);
        
        backButton = (ImageButton) findViewById(R.id.btn_back);
        nextButton = (ImageButton) findViewById(R.id.btn_next);

        pleaseCheckText = (TextView) findViewById(R.id.txt_please_check_the_information);
        ssidLabel = (TextView) findViewById(R.id.txt_wifi_ssid_label);
        pwLabel = (TextView) findViewById(R.id.txt_wifi_pw_label);

        ssidEdit = (EvrolorEditText) findViewById(R.id.edit_wifi_ssid);
        pwEdit = (EvrolorEditText) findViewById(R.id.edit_wifi_pw);

        /////////////////////////////////////////////////////////////////////////////////
        // apply styles
        UiUtils.applyDefaultTextStyle(pleaseCheckText);
        UiUtils.applyDefaultTextStyle(ssidLabel);
        UiUtils.applyDefaultTextStyle(pwLabel);
        UiUtils.applyDefaultTextStyle(ssidEdit);
        UiUtils.applyDefaultTextStyle(pwEdit);
        
        /////////////////////////////////////////////////////////////////////////////////
        // attach events
        ssidEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is added before setText below, so the filled-in value also runs this
                // check; an empty or missing extra leaves Next invisible.
                if (s.toString().isEmpty()) {
                    nextButton.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });
        
        // A null extra leaves the field empty.
        ssidEdit.setText(getIntent().getStringExtra("wifi_ssid"));
        // The widget's byte-length filter caps the SSID at 32 and the password at 63.
        ssidEdit.setBytesLenthFilter(32);
        pwEdit.setBytesLenthFilter(63);        
        
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        
        // The password may be empty; only the SSID decides whether this button is visible.
        nextButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getIntent());
                intent.setClass(activity, InstallActivity_03.class);
                // Overwrites the wifi_ssid copied from the incoming intent with the value as
                // edited here.
                intent.putExtra("wifi_ssid", ssidEdit.getText().toString());
                intent.putExtra("wifi_pw", pwEdit.getText().toString());
                startActivity(intent);
            }
        });
        /////////////////////////////////////////////////////////////////////////////////
    }
}
