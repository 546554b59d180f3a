/*
 * Screen for editing one Wi-Fi entry. It fills an SSID field and a password field from the
 * launching intent and caps their byte lengths. The next button returns the edited pair with the
 * entry's list position as a RESULT_OK result, while the back button finishes without setting a
 * result.
 */
package com.evrolor.icamhd.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrolor.icam.uiwidget.EvrolorEditText;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;

public class WifiEditActivity extends Activity{

	/**
	 * Held so the anonymous click listeners can call finish and setResult on this activity.
	 */
	Activity 					activity;
	ImageView					imageView;
	ImageButton					backButton;
	ImageButton					nextButton;
	TextView					infoText;
	TextView					ssidLabel;
	TextView					pwLabel;
	EvrolorEditText			ssidEdit;
	EvrolorEditText			pwEdit;
	
	/**
	 * Index of the entry being edited, read from the "pos" extra (0 if absent) and sent back
	 * unchanged so the caller can tell which entry the result belongs to.
	 */
	int							position;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_edit);
		
		activity = this;
		
		imageView = (ImageView)findViewById(R.id.img);
		backButton = (ImageButton)findViewById(R.id.btn_back);
		nextButton = (ImageButton)findViewById(R.id.btn_next);
		infoText = (TextView)findViewById(R.id.txt_please_check_the_information);
		ssidLabel = (TextView)findViewById(R.id.txt_wifi_ssid_label);		
		pwLabel = (TextView)findViewById(R.id.txt_wifi_pw_label);		
		ssidEdit = (EvrolorEditText)findViewById(R.id.edit_wifi_ssid);
		pwEdit = (EvrolorEditText)findViewById(R.id.edit_wifi_pw);
		
		UiUtils.applyDefaultTextStyle(infoText);
		UiUtils.applyDefaultTextStyle(ssidLabel);
		UiUtils.applyDefaultTextStyle(pwLabel);
		UiUtils.applyDefaultTextStyle(ssidEdit);
		UiUtils.applyDefaultTextStyle(pwEdit);
				
		String ssid = getIntent().getStringExtra("wifi_ssid");
		String pw = getIntent().getStringExtra("wifi_pw");
		ssidEdit.setText(ssid);
		pwEdit.setText(pw);
		
		// Limits are in bytes rather than characters: 32 for the SSID and 63 for the password.
		ssidEdit.setBytesLenthFilter(32);
		pwEdit.setBytesLenthFilter(63);
		
		position = getIntent().getIntExtra("pos", 0);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// No setResult here, so the caller receives the default canceled result.
				activity.finish();
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// The extra keys are the same ones read in onCreate, so the caller uses one set of
				// keys in both directions.
				intent.putExtra("pos", position);
				intent.putExtra("wifi_ssid", ssidEdit.getText().toString());
				intent.putExtra("wifi_pw", pwEdit.getText().toString());
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		});
	}
}
