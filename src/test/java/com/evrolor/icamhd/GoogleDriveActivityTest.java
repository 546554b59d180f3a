/*
 * Checks that the Google Drive screen shows the account the camera reports, sends a switch click
 * to the camera as upload mode 1, and shows that state again when reopened. The camera comes from
 * AppHost.ownedCamera and is stopped after each test.
 */
package com.evrolor.icamhd;

import static com.evrolor.icamhd.AppHost.waitFor;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CameraStandIn;

/** The camera's Google Drive upload switch. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveActivityTest {

	@After
	public void tearDown() {
		AppHost.stopCamera();
	}

	@Test
	public void switchingUploadOnReachesTheCamera() throws Exception {
		AppHost.wifi("HomeNet");
		CameraStandIn cam = AppHost.ownedCamera("cam1", "label1", "0011223344AB");
		// cam.gdu holds the settings the camera reports. Upload starts at mode 0, and the account
		// text the screen shows must come from here.
		cam.gdu.put("mode", 0).put("account", "owner@example.com");
		GoogleDriveActivity screen = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();
		TextView account = screen.findViewById(R.id.txt_account);
		waitFor(() -> account.getText().toString().contains("owner@example.com"));
		Switch upload = screen.findViewById(R.id.switch_upload);
		upload.performClick();
		waitFor(() -> cam.gdu.optInt("mode") == 1);
		assertTrue(upload.isChecked());
		// Opened again, the screen shows what the camera now holds.
		Switch again = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get().findViewById(R.id.switch_upload);
		// The new screen gets no state from the first one, so a checked switch here must come from
		// the camera's reply.
		waitFor(again::isChecked);
	}
}
