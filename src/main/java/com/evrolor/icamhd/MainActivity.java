/*
 * Acts as the launch screen: when CameraConfig already holds a camera it opens MainMenuActivity
 * after one second, and otherwise reveals two image buttons, for the manual and for adding a
 * camera, plus the app version. drawPawLabel paints each button's label onto a mutable copy of its
 * drawable, as black text with a white outline. Each onResume restarts alert registration and
 * subscription work through GcmIntentService, and onDestroy cancels any pending menu timer.
 */
package com.evrolor.icamhd;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrolor.icam.util.AppInfo;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.alert.GcmIntentService;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	ImageButton leftPawButton;
	ImageButton rightPawButton;

	Activity activity;

	TextView versionText;

	/**
	 * Set only when cameras exist and stays null otherwise, which is why onDestroy checks it
	 * before cancelling.
	 */
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		activity = this;

		leftPawButton = (ImageButton) this.findViewById(R.id.btn_left_paw);
		rightPawButton = (ImageButton) this.findViewById(R.id.btn_right_paw);
		versionText = (TextView) this.findViewById(R.id.txt_app_ver);

		// drawPawLabel also hides each button; openNextScreen shows them again only when no camera
		// is configured.
		drawPawLabel(leftPawButton, R.drawable.btn_left_paw,
				R.string.install_manual);
		drawPawLabel(rightPawButton, R.drawable.btn_right_paw,
				R.string.install_start);

		// Set font
		UiUtils.applyDefaultTextStyle(versionText);

		leftPawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this,
						ManualActivity.class));
			}
		});

		rightPawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this,
						ICamAddActivity.class));
			}
		});

		openNextScreen();
	}

	/**
	 * Called only from onCreate, so the camera count is checked when the screen is created, not on
	 * each resume.
	 */
	void openNextScreen() {
		if (CameraConfig.getInstance().getCameraCount() > 0) {
			// Open the main menu after a short delay
			timer = new Timer();
			// The TimerTask runs on the timer's own thread after 1000 ms, so startActivity is
			// called from there and not from the UI thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(activity, MainMenuActivity.class);
					// CLEAR_TASK together with NEW_TASK removes this launch screen, so going back
					// from the menu does not return here.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
			}, 1000);
		} else {
			// Show Install ,Manual Buttons
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Called from onCreate, openNextScreen is already on the UI thread, so
					// runOnUiThread runs this Runnable right away.
					leftPawButton.setVisibility(View.VISIBLE);
					rightPawButton.setVisibility(View.VISIBLE);
					showVersion();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen left within the second opens no main menu, and its timer thread ends.
		if (timer != null) timer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, not only once, so registration, pending unsubscriptions and
		// subscriptions are refreshed whenever the screen returns.
		GcmIntentService.startRegistration(this);
		GcmIntentService.startUnsubscribePending(this);
		GcmIntentService.startSubscribeAll(this);
	}

	private void drawPawLabel(ImageButton btn, int drawableId, int stringId) {
		// Set Invisibility for Button size placeholder
		btn.setVisibility(View.INVISIBLE);
		Resources res = this.getResources();
		String label = res.getString(stringId);
		Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId);
		// A bitmap decoded from resources is immutable and a Canvas needs a mutable one, so
		// drawing goes onto this ARGB_8888 copy.
		bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		// Sizes follow the bitmap: for an image 300 px wide, the text is 60 px and the outline 10
		// px, centred at x 150 and placed two thirds of the way down.
		paint.setTextSize(bitmap.getWidth() / 5);
		paint.setTypeface(UiUtils.loadTypeface(this, true));

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(bitmap.getWidth() / 30);
		canvas.drawText(label, (bitmap.getWidth() / 2),
				(bitmap.getHeight() * 2 / 3), paint);

		// The same text is drawn again in solid black over the white stroke, which leaves a white
		// outline around black letters.
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(label, (bitmap.getWidth() / 2),
				(bitmap.getHeight() * 2 / 3), paint);

		btn.setImageBitmap(bitmap);
	}

	private void showVersion() {
		// Appends " (debug)" only when AppInfo reports a debug build.
		versionText.setText(AppInfo.getVersionName(this)
				+ (AppInfo.isDebugBuild(this) ? " (debug)" : ""));
		versionText.setVisibility(View.VISIBLE);
	}
}
