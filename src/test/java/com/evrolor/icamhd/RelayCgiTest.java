package com.evrolor.icamhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.evrolor.icam.RelayClient;
import com.evrolor.icam.util.CameraConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CameraStandIn;
import stubs.RelayStandIn;

/** Camera requests from the main menu go through the relay when discovery finds no camera (no Wi-Fi here). */
@RunWith(RobolectricTestRunner.class)
public class RelayCgiTest {
	private CameraStandIn camera;
	private RelayStandIn.Camera relayCamera;
	private CameraConfig.CameraEntry entry;

	@Before
	public void setUp() throws Exception {
		camera = AppHost.camera("cam-away", "secret", "0a1b2c3d4e60");
		camera.password = "secret";
		camera.version = "v1.0.6";
		RelayStandIn relay = RelayStandIn.start();
		relay.reset();
		relayCamera = relay.addCamera("cam-away", camera.mac, camera.uuid, "http://127.0.0.1:" + CameraStandIn.HTTP_PORT);
		entry = CameraConfig.getInstance().addCamera("cam-away", camera.mac, camera.uuid, "")
				.setPassword("secret").setSerialNumber("SN0001").setFirmwareVersion("v1.0.4");
	}

	@After
	public void tearDown() {
		AppHost.stopCamera();
	}

	private void clickCamera() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.btn_icam_01).performClick();
	}

	@Test
	public void firmwareVersionComesThroughTheRelay() throws Exception {
		clickCamera();
		AppHost.waitFor(() -> "v1.0.6".equals(entry.getFirmwareVersion()));
		assertTrue(RelayStandIn.start().commands.contains(RelayClient.CMD_TYPE_DATA));
	}

	@Test
	public void offlineCameraShowsTheRelayMessage() throws Exception {
		// With the relay marking the camera offline, the query is refused and the app is expected
		// to show the relay's no-device-online text in a dialog.
		relayCamera.offline = true;
		clickCamera();
		String refused = RuntimeEnvironment.getApplication().getString(R.string.relay_ret_no_dev_online);
		AppHost.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into "null" instead of throwing, so polling
			// continues until the right dialog appears.
			return dialog != null && String.valueOf(shadowOf(dialog).getMessage()).contains(refused);
		});
		assertEquals("", entry.getFirmwareVersion());
	}

	@Test
	public void unreachableCameraFailsTheRelayRequest() throws Exception {
		AppHost.stopCamera();
		clickCamera();
		AppHost.waitFor(() -> "".equals(entry.getFirmwareVersion()));
		assertTrue(RelayStandIn.start().commands.contains(RelayClient.CMD_TYPE_DATA));
	}
}
