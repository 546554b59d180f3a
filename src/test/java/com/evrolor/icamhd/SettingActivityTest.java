package com.evrolor.icamhd;

import static com.evrolor.icamhd.AppHost.next;
import static com.evrolor.icamhd.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icamhd.setting.CameraCgiClient;
import com.evrolor.icamhd.setting.CustomScrollView;
import com.evrolor.icamhd.setting.QrGrantActivity;
import com.evrolor.icamhd.setting.SettingActivity;
import com.evrolor.icamhd.setting.WifiEditActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CameraStandIn;

/** The settings screen against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private CameraStandIn cam;

	@Before
	public void setUp() throws Exception {
		AppHost.wifi("HomeNet");
		cam = AppHost.ownedCamera("cam1", "label1", "0011223344AB");
		cam.fullName = "Porch";
		cam.privacyMode = true;
		// A single saved network with "connected" set to 1, so the list and the saved result can
		// be compared with a known starting entry.
		cam.ap = new JSONArray().put(new JSONObject().put("ssid", "Home").put("password", "pw1").put("connected", 1));
	}

	@After
	public void tearDown() {
		AppHost.stopCamera();
	}

	private SettingActivity open() throws InterruptedException {
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		EditText name = screen.findViewById(R.id.edit_name);
		waitFor(() -> "Porch".equals(name.getText().toString()));
		return screen;
	}

	@Test
	public void showsAndChangesSettings() throws Exception {
		SettingActivity screen = open();
		assertTrue(((CheckBox) screen.findViewById(R.id.check_privacy)).isChecked());
		screen.findViewById(R.id.check_alert).performClick();
		waitFor(() -> (cam.alert & 0x81) == 0x81);
		screen.findViewById(R.id.check_privacy).performClick();
		waitFor(() -> !cam.privacyMode);
	}

	@Test
	public void editsAndSavesAccessPoints() throws Exception {
		SettingActivity screen = open();
		ListView list = screen.findViewById(R.id.list_wifi);
		assertEquals(4, list.getCount());
		// Clicking a row starts WifiEditActivity for a result; Robolectric does not route results
		// between activities, so the test builds the edit screen from that intent and hands its
		// result back with receiveResult.
		list.performItemClick(null, 1, 1);
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		WifiEditActivity edit = Robolectric.buildActivity(WifiEditActivity.class, request).setup().get();
		((EditText) edit.findViewById(R.id.edit_wifi_ssid)).setText("Cafe");
		((EditText) edit.findViewById(R.id.edit_wifi_pw)).setText("pw2");
		edit.findViewById(R.id.btn_next).performClick();
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		screen.findViewById(R.id.btn_save_wifi).performClick();
		waitFor(() -> cam.ap.length() == 2);
		assertEquals("Home", cam.ap.getJSONObject(0).getString("ssid"));
		assertEquals("Cafe", cam.ap.getJSONObject(1).getString("ssid"));
		assertEquals("pw2", cam.ap.getJSONObject(1).getString("password"));
	}

	@Test
	public void sharedQrCodeAddsTheViewer() throws Exception {
		SettingActivity screen = open();
		((EditText) screen.findViewById(R.id.edit_viewer_name)).setText("Grandma");
		screen.findViewById(R.id.btn_share_qrcode).performClick();
		// The share click starts QrGrantActivity; the text of its QR code is kept so it can be
		// scanned further down.
		String code = CameraInstallTest.qrText(next(QrGrantActivity.class));
		assertEquals("Grandma", cam.viewers.getJSONObject(0).getString("viewerName"));
		CameraConfig config = CameraConfig.getInstance();
		// Removing cam1 lets the same id be installed again from the scanned code, this time as a
		// viewer.
		config.removeCamera("cam1");
		ICamAddActivity add = Robolectric.buildActivity(ICamAddActivity.class).setup().get();
		add.findViewById(R.id.txt_show_others).performClick();
		add.findViewById(R.id.radio_obtain_icam_hd_control).performClick();
		CameraInstallTest.scan(add, "QR_CODE", code);
		next(MainMenuActivity.class);
		assertTrue(config.getCamera("cam1").isViewer());
		assertEquals(cam.viewerUuid, config.getCamera("cam1").getUuid());
		assertEquals(cam.viewers.getJSONObject(0).getString("credential"), config.getCamera("cam1").getViewerCred());
	}

	@Test
	public void queryReplyWithAnEmptyValueIsRead() {
		// A one-element array lets the anonymous listener set a flag the test can read afterwards.
		boolean[] done = { false };
		new CameraCgiClient.SetAlertListener() {
			@Override public void onNoArgResult() { done[0] = true; }
			@Override public void onStatus(int errorCode) { }
		}.onBytes("status=0&setValue=".getBytes());
		assertTrue(done[0]);
	}

	@Test
	public void scrollViewTakesVerticalScrolls() {
		CustomScrollView view = new CustomScrollView(RuntimeEnvironment.getApplication(), null);
		// A down event alone is not intercepted; the following move of 2 px across and 100 px down
		// within 20 ms is, so a mostly vertical drag goes to this scroll view.
		assertFalse(view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
		assertTrue(view.onInterceptTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 52, 150, 0)));
	}
}
