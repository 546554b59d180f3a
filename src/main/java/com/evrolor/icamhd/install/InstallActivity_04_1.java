/*
 * Shows one instruction screen of the install flow. Next passes the intent it received, unchanged,
 * to InstallActivity_04_2, and Back finishes it to return to the previous step.
 */
package com.evrolor.icamhd.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;

import java.util.Locale;

public class InstallActivity_04_1 extends Activity {
    Activity activity;
    ImageView image;
    ImageButton backButton, nextButton;
    TextView followStepsText, smartphoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_install_04_1);
        activity = this;

        image = (ImageView) findViewById(R.id.img);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        followStepsText = (TextView) findViewById(R.id.txt_follow_few_steps_below);
        // For the Italian locale the heading is scaled to 0.8; every other language keeps 1.0.
        UiUtils.applyTextStyleScaled(followStepsText, false, Locale.getDefault().getLanguage().equals("it") ? 0.8 : 1.0);
        smartphoneText = (TextView) findViewById(R.id.txt_smartphone_or_tablet);
        UiUtils.applyDefaultTextStyle(smartphoneText);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                activity.finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // A copy of the received intent carries the dev_skype_name, dev_skype_pw,
                // dev_mac_addr and Wi-Fi extras that InstallActivity_04_2 reads in onCreate.
                Intent intent = new Intent(activity.getIntent());
                intent.setClass(activity, InstallActivity_04_2.class);
                startActivity(intent);
            }
        });
    }
}
