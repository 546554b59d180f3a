/*
 * Shows the setup-complete screen and, after one second, replaces the whole task with
 * MainMenuActivity. A Timer thread waits out the delay and hands the launch to the UI thread, and
 * onDestroy cancels that timer.
 */
package com.evrolor.icamhd.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.MainMenuActivity;
import com.evrolor.icamhd.R;

import java.util.Timer;
import java.util.TimerTask;

public class InstallActivity_05 extends Activity {
    Activity activity;
    ImageView image;
    TextView congratulationsText, setupCompleteText;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_install_05);
        activity = this;

        image = (ImageView) findViewById(R.id.img);
        congratulationsText = (TextView) findViewById(R.id.txt_congratulations);
        setupCompleteText = (TextView) findViewById(R.id.txt_icam_hd_setup_complete);

        // The heading is scaled to 1.5 with the flag set to true, unlike the false used in
        // InstallActivity_04_1.
        UiUtils.applyTextStyleScaled(congratulationsText, true, 1.5);
        UiUtils.applyDefaultTextStyle(setupCompleteText);

        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so starting the activity is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(activity, MainMenuActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every install screen from the
                        // back stack, so Back from the main menu cannot return into setup.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        InstallActivity_05.this.startActivity(intent);
                    }
                });
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left within the second opens no main menu, and the timer thread ends.
        timer.cancel();
    }
}
