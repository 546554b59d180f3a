/*
 * On Next, finds the name of the network the phone is using and passes it forward; Back closes the
 * screen. It tries the connected Wi-Fi network first and the phone's own hotspot second. If
 * neither yields a name it shows an error and stays on this screen.
 */
package com.evrolor.icamhd.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrolor.icam.util.NetworkUtils;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;

public class InstallActivity_02_1 extends Activity {
    Activity activity;
    
    ImageView image;
    
    ImageButton backButton;
    ImageButton nextButton;
    
    TextView pressHomeText;
    TextView connectPhoneText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_02_1);
        
        activity = this;
        
        /////////////////////////////////////////////////////////////////////////////////
        // get controls
        image = (ImageView) findViewById(R.id.img);
        
        backButton = (ImageButton) findViewById(R.id.btn_back);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        
        pressHomeText = (TextView) findViewById(R.id.txt_press_home_button);
        connectPhoneText = (TextView) findViewById(R.id.txt_connect_your_phone);        
        /////////////////////////////////////////////////////////////////////////////////
        // apply styles
        UiUtils.applyDefaultTextStyle(pressHomeText);
        UiUtils.applyDefaultTextStyle(connectPhoneText);
        /////////////////////////////////////////////////////////////////////////////////
        // attach events
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        
        nextButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String ssid = NetworkUtils.getWifiSsid(activity);
                // A null Wi-Fi result falls back to the hotspot SSID.
                if (ssid == null) {
                    ssid = NetworkUtils.getHotspotSsid(activity);
                }

                if (ssid != null) {
                    // Copies the incoming intent so earlier extras travel on, then adds wifi_ssid.
                    Intent intent = new Intent(activity.getIntent());
                    intent.setClass(activity, InstallActivity_02_2.class);
                    intent.putExtra("wifi_ssid", ssid);
                    startActivity(intent);
                } else {
                    // Neither source gave an SSID, so the user stays here after the alert.
                    UiUtils.showAlertRes(activity, R.string.common_error, R.string.wifi_not_connected);
                }
            }
        });
        /////////////////////////////////////////////////////////////////////////////////
    }
}
