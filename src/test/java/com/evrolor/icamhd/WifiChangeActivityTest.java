package com.evrolor.icamhd;

import static com.evrolor.icamhd.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.evrolor.icamhd.wifichange.WifiChangeActivity_01;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CameraStandIn;

/** Moving a camera to the phone's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class WifiChangeActivityTest {

	@After
	public void tearDown() {
		AppHost.stopCamera();
	}

	@Test
	public void newNetworkGoesFirst() throws Exception {
		AppHost.wifi("NewNet");
		CameraStandIn cam = AppHost.ownedCamera("cam1", "label1", "0011223344AB");
		// NewNet is already saved second with a stale password, so the result of two entries shows
		// it was replaced and moved to the front, not added again.
		cam.ap = new JSONArray().put(new JSONObject().put("ssid", "OldNet").put("password", "old"))
				.put(new JSONObject().put("ssid", "NewNet").put("password", "stale"));
		// The dev_skype_name extra picks the camera by its id, cam1.
		WifiChangeActivity_01 screen = Robolectric.buildActivity(WifiChangeActivity_01.class,
				new Intent().putExtra("dev_skype_name", "cam1")).setup().get();
		assertEquals("NewNet", ((EditText) screen.findViewById(R.id.edit_wifi_ssid)).getText().toString());
		((EditText) screen.findViewById(R.id.edit_wifi_pw)).setText("newpass");
		screen.findViewById(R.id.btn_next).performClick();
		// The screen finishing is the sign that the save went through; the list is read only after
		// that.
		waitFor(screen::isFinishing);
		assertEquals(2, cam.ap.length());
		assertEquals("NewNet", cam.ap.getJSONObject(0).getString("ssid"));
		assertEquals("newpass", cam.ap.getJSONObject(0).getString("password"));
		assertEquals("OldNet", cam.ap.getJSONObject(1).getString("ssid"));
	}

	/** 20 characters, 38 bytes in UTF-8: a network name is at most 32 bytes. */
	@Test
	public void nameOverThirtyTwoBytesIsRefused() throws Exception {
		AppHost.wifi("NewNet");
		CameraStandIn cam = AppHost.ownedCamera("cam1", "label1", "0011223344AB");
		cam.ap = new JSONArray().put(new JSONObject().put("ssid", "OldNet").put("password", "old"));
		WifiChangeActivity_01 screen = Robolectric.buildActivity(WifiChangeActivity_01.class,
				new Intent().putExtra("dev_skype_name", "cam1")).setup().get();
		((EditText) screen.findViewById(R.id.edit_wifi_ssid)).setText("Σπίτι Γιαγιάς Ελένης");
		screen.findViewById(R.id.btn_next).performClick();
		// The refusal dialog is checked right after the click, with no waiting, because it is
		// expected before anything goes out to the camera.
		assertEquals(screen.getString(R.string.wifi_max_ssid_length_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The half-second pause gives any background save time to run, so an unfinished screen and
		// an unchanged list mean nothing was sent, not merely not yet.
		Thread.sleep(500);
		assertFalse(screen.isFinishing());
		assertEquals("[{\"ssid\":\"OldNet\",\"password\":\"old\"}]", cam.ap.toString());
	}
}
