/*
 * Drives the camera install screens and the grant-code flow under Robolectric, against a
 * CameraStandIn that AppHost.camera returns. Each install test walks the screens in order:
 * AppHost.next fetches the activity each step started, scan() feeds back a scanner result, and
 * qrText() reads back the QR code a screen shows. The test then checks the CameraStandIn counters
 * and what CameraConfig saved. setUp gives the host a Wi-Fi network before every test, and
 * tearDown stops the camera after every test.
 */
package com.evrolor.icamhd;

import static com.evrolor.icamhd.AppHost.next;
import static com.evrolor.icamhd.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icamhd.install.InstallActivity_00;
import com.evrolor.icamhd.install.InstallActivity_01;
import com.evrolor.icamhd.install.InstallActivity_02_1;
import com.evrolor.icamhd.install.InstallActivity_02_2;
import com.evrolor.icamhd.install.InstallActivity_03;
import com.evrolor.icamhd.install.InstallActivity_04_1;
import com.evrolor.icamhd.install.InstallActivity_04_2;
import com.evrolor.icamhd.install.InstallActivity_05;
import com.evrolor.icamhd.setting.QrGrantActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

import stubs.CameraStandIn;

/** Installing a camera (QR mode, configured network) and obtaining control with a grant code. */
@RunWith(RobolectricTestRunner.class)
public class CameraInstallTest {

	@Before
	public void setUp() {
		// InstallActivity_02_2 pre-fills its SSID field with this connected network's name, as the
		// QR-mode test asserts.
		AppHost.wifi("HomeNet");
	}

	@After
	public void tearDown() {
		// As an @After method this runs even when a test fails, so a camera from one test does not
		// reach the next.
		AppHost.stopCamera();
	}

	@Test
	public void installsInQrMode() throws Exception {
		// The MAC given here is the one a scanned label must match, and the one
		// assertSetUpAndSaved expects to find in CameraConfig.
		CameraStandIn cam = AppHost.camera("cam1", "label1", "0011223344AB");
		ICamAddActivity add = Robolectric.buildActivity(ICamAddActivity.class).setup().get();
		add.findViewById(R.id.btn_next).performClick();
		next(InstallActivity_01.class).findViewById(R.id.btn_next).performClick();
		next(InstallActivity_02_1.class).findViewById(R.id.btn_next).performClick();
		InstallActivity_02_2 wifi = next(InstallActivity_02_2.class);
		EditText ssid = wifi.findViewById(R.id.edit_wifi_ssid);
		assertEquals("HomeNet", ssid.getText().toString());
		// With the SSID emptied, the next button is hidden, so this screen cannot go on without a
		// network name.
		ssid.setText("");
		assertEquals(View.INVISIBLE, wifi.findViewById(R.id.btn_next).getVisibility());
		// A name different from the pre-filled one is typed, so the shown QR code must carry
		// "HomeNet_2G" rather than the connected "HomeNet".
		ssid.setText("HomeNet_2G");
		((EditText) wifi.findViewById(R.id.edit_wifi_pw)).setText("wifipass");
		wifi.findViewById(R.id.btn_next).performClick();
		InstallActivity_03 label = next(InstallActivity_03.class);
		// The MAC field here is "0011", only a prefix of the camera's "0011223344AB". The app
		// answers with the not-from-device dialog and stays on this screen, so the next scan
		// reuses the same activity.
		scan(label, "QR_CODE", "{01}cam1{03}0011");
		assertEquals(add.getString(R.string.install_qr_code_not_from_dev), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		scan(label, "QR_CODE", "{01}cam1{03}0011223344AB");
		next(InstallActivity_04_1.class).findViewById(R.id.btn_next).performClick();
		// The code shown for the camera carries the typed network name and password in tagged
		// fields.
		String qr = qrText(next(InstallActivity_04_2.class));
		assertTrue(qr.contains("{01}HomeNet_2G{02}wifipass{03}"));
		assertTrue("the 2.4 GHz access point's address", qr.endsWith("{09}02:00:00:00:00:01"));
		// After showing the code, the screen lists the cameras it found in a dialog, and picking
		// one lets setup go on to InstallActivity_05.
		pickFirstCamera();
		next(InstallActivity_05.class);
		next(MainMenuActivity.class);
		assertSetUpAndSaved(cam, "label1");
	}

	@Test
	public void installsOnConfiguredNetwork() throws Exception {
		// This label carries a {02} password field, which the next test's label leaves out.
		installOnConfiguredNetwork("{01}cam2{02}label2{03}0011223344CD");
	}

	/** A label without password leaves the camera its own, which the app saves from the camera's reply. */
	@Test
	public void installsOnConfiguredNetworkFromLabelWithoutPassword() throws Exception {
		installOnConfiguredNetwork("{01}cam2{03}0011223344CD");
	}

	/**
	 * Shared by both configured-network tests. The option sits behind the show-others toggle, and
	 * the scan leads straight to InstallActivity_00 without QR mode's Wi-Fi and code screens.
	 */
	private static void installOnConfiguredNetwork(String labelText) throws Exception {
		CameraStandIn cam = AppHost.camera("cam2", "label2", "0011223344CD");
		ICamAddActivity add = Robolectric.buildActivity(ICamAddActivity.class).setup().get();
		add.findViewById(R.id.txt_show_others).performClick();
		add.findViewById(R.id.radio_install_a_new_icam_hd_with_net).performClick();
		add.findViewById(R.id.btn_next).performClick();
		scan(next(InstallActivity_03.class), "QR_CODE", labelText);
		next(InstallActivity_00.class);
		next(InstallActivity_05.class);
		next(MainMenuActivity.class);
		assertSetUpAndSaved(cam, "label2");
	}

	@Test
	public void wrongCameraPasswordRetriesThenOffersRetry() throws Exception {
		CameraStandIn cam = AppHost.camera("cam3", "label3", "0011223344EF");
		// The camera's password no longer matches the label's "label3", so every login the app
		// tries is refused.
		cam.password = "changed";
		// Starts the screen directly with the extras the earlier install screens would pass it,
		// skipping the walk through them.
		Robolectric.buildActivity(InstallActivity_04_2.class, new Intent().putExtra("dev_skype_name", "cam3")
				.putExtra("dev_skype_pw", "label3").putExtra("dev_mac_addr", "0011223344EF")
				.putExtra("wifi_ssid", "HomeNet").putExtra("wifi_pw", "wifipass")).setup();
		pickFirstCamera();
		String failed = RuntimeEnvironment.getApplication().getString(R.string.install_qr_mode_failed);
		// Matches the dialog by its title, because the camera-list dialog picked just before is
		// also an AlertDialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(retry.getContext().getString(R.string.common_retry), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertFalse(CameraConfig.getInstance().isInstalled("cam3"));
		// A setup counter still at 0 shows the camera never took setCfg.
		assertEquals(0, cam.setup);
	}

	@Test
	public void setupRefusedFiveTimesOffersRefresh() throws Exception {
		CameraStandIn cam = AppHost.camera("cam5", "label5", "001122334455");
		// With the same password mismatch, InstallActivity_00 ends by showing its refresh button
		// instead of a dialog, and nothing is saved.
		cam.password = "changed";
		InstallActivity_00 setup = Robolectric.buildActivity(InstallActivity_00.class, new Intent().putExtra("skype_name", "me")
				.putExtra("dev_skype_name", "cam5").putExtra("dev_skype_pw", "label5").putExtra("dev_mac_addr", "001122334455")).setup().get();
		waitFor(() -> setup.findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE);
		assertFalse(CameraConfig.getInstance().isInstalled("cam5"));
	}

	@Test
	public void obtainsControlWithGrantCode() throws Exception {
		CameraConfig config = CameraConfig.getInstance();
		// An owner entry must exist and be selected so that QrGrantActivity has a camera to build
		// grant codes for.
		config.addCamera("cam4", "001122334401", "uuid-4", "").setFirmwareVersion("v1.0.5").setFullName("Porch").setPassword("label4");
		config.selectCamera(0);
		// Without extras, the screen shows the owner grant. With viewer_uuid and viewer_cred, it
		// shows a viewer grant carrying them.
		String owner = qrText(Robolectric.buildActivity(QrGrantActivity.class).setup().get());
		String viewer = qrText(Robolectric.buildActivity(QrGrantActivity.class,
				new Intent().putExtra("viewer_uuid", "viewer-4").putExtra("viewer_cred", "cred-4")).setup().get());
		String secondViewer = qrText(Robolectric.buildActivity(QrGrantActivity.class,
				new Intent().putExtra("viewer_uuid", "viewer-5").putExtra("viewer_cred", "cred-5")).setup().get());
		// The camera is removed so that the scans below must add it afresh from the grant codes
		// alone.
		config.removeCamera("cam4");
		ICamAddActivity add = Robolectric.buildActivity(ICamAddActivity.class).setup().get();
		add.findViewById(R.id.txt_show_others).performClick();
		add.findViewById(R.id.radio_obtain_icam_hd_control).performClick();
		// Neither this EAN_13 result nor the plain device label below installs the camera in
		// obtain-control mode, as checked after both.
		scan(add, "EAN_13", viewer);
		scan(add, "QR_CODE", "{01}cam4{02}label4{03}001122334401");
		assertFalse(config.isInstalled("cam4"));
		// A valid viewer grant adds the camera and opens the main menu.
		scan(add, "QR_CODE", viewer);
		next(MainMenuActivity.class);
		// A second viewer grant for the same camera replaces the credentials on the one entry: the
		// count stays 1 and the credential becomes "cred-5".
		scan(add, "QR_CODE", secondViewer);
		next(MainMenuActivity.class);
		assertEquals(1, config.getCameraCount());
		assertTrue(config.getCamera("cam4").isViewer());
		assertEquals("cred-5", config.getCamera("cam4").getViewerCred());
		// The owner grant turns the same entry back into an owner and restores the uuid the camera
		// was first saved with.
		scan(add, "QR_CODE", owner);
		next(MainMenuActivity.class);
		assertFalse(config.getCamera("cam4").isViewer());
		assertEquals("uuid-4", config.getCamera("cam4").getUuid());
	}

	/** The camera took setCfg (set up, label password) and then setTime; the app saved it with its MAC, uuid and password. */
	private static void assertSetUpAndSaved(CameraStandIn cam, String password) {
		CameraConfig.CameraEntry entry = CameraConfig.getInstance().getCamera(cam.skypeId);
		assertEquals(cam.mac, entry.getMacAddress());
		assertEquals(cam.uuid, entry.getUuid());
		// The stored auth code must be the one CameraStandIn.authCode derives from the label
		// password.
		assertEquals(CameraStandIn.authCode(password), entry.getAuthCode());
		assertEquals(1, cam.setup);
		// setTime must have carried the host's default time zone id.
		assertEquals(TimeZone.getDefault().getID(), cam.zoneStr);
	}

	/** Waits for InstallActivity_04_2's list of discovered cameras and picks the first. */
	private static void pickFirstCamera() throws InterruptedException {
		// The latest dialog only counts once it is a list with items, so an earlier plain dialog
		// is not clicked.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** Presses next, which opens the scanner, and hands back its result as the scanner app would. */
	static void scan(Activity screen, String format, String text) {
		screen.findViewById(R.id.btn_next).performClick();
		Intent request = shadowOf(screen).getNextStartedActivity();
		// The request must be ZXing's scan intent. Otherwise the result handed back below would
		// answer some other request.
		assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT_FORMAT", format).putExtra("SCAN_RESULT", text));
	}

	/** Reads the QR code that a screen shows (the left one of a doubled code), as another phone's scanner would. */
	static String qrText(Activity screen) throws Exception {
		// The side n is taken from the height, so for an image wider than tall only the first n
		// columns of each row are read. PURE_BARCODE lets the reader assume the bitmap holds
		// nothing but the code.
		Bitmap b = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_qr_code)).getDrawable()).getBitmap();
		int n = b.getHeight();
		int[] px = new int[n * n];
		b.getPixels(px, 0, n, 0, 0, n, n);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(n, n, px))),
				java.util.Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}
}
