/*
 * Shows the first install instruction screen: it styles the instruction label, closes on Back, and
 * opens InstallActivity_02_1 without a transition animation on Next.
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

public class InstallActivity_01 extends Activity {
    Activity activity;
    
    ImageView image;    
    ImageButton backButton;
    ImageButton nextButton;
    
    TextView connectMicroUsbText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_01);
        
        activity = this;
        
        /////////////////////////////////////////////////////////////////////////////////
        // get controls
        image = (ImageView) findViewById(R.id.img);
        
        backButton = (ImageButton) findViewById(R.id.btn_back);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        
        connectMicroUsbText = (TextView) findViewById(R.id.txt_connect_the_micro_usb);
        /////////////////////////////////////////////////////////////////////////////////
        // apply styles
        UiUtils.applyDefaultTextStyle(connectMicroUsbText);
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
                // Built fresh instead of from getIntent(), so no extras this screen received are
                // passed on; the later screens copy their incoming intent from here on.
                Intent intent = new Intent(activity, InstallActivity_02_1.class);
                // NO_ANIMATION suppresses the transition for this launch only.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        /////////////////////////////////////////////////////////////////////////////////
    }
}
