/*
 * Exercises the main menu and the screens it opens, against an AppHost camera, a DownloadStandIn
 * file server, and DownloadManager replaced by the HostDownloads shadow. setUp marks the camera as
 * already set up with password "pw1", matching what save() stores. It also clears the shadow's
 * static maps, which would otherwise carry requests between tests. Cameras enter CameraConfig
 * through save(), and the small helpers at the end read dialogs, texts and drawable resource ids
 * so tests can wait on what screens show.
 */
package com.evrolor.icamhd;

import static com.evrolor.icamhd.AppHost.next;
import static com.evrolor.icamhd.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrolor.icam.TransferHelper;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.FileHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.CameraStandIn;
import stubs.DownloadStandIn;

/** Main menu, avatar, camera info, firmware upgrade, music player, manual and transfer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainMenuTest.HostDownloads.class)
public class MainMenuTest {
	private CameraStandIn cam;
	private DownloadStandIn download;
	/**
	 * Used to reach the snapshot files FileHelper names and the bundled assets.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.wifi("HomeNet");
		cam = AppHost.camera("cam1", "pw1", "0011223344AB");
		// With setup at 1 and a password equal to save()'s "pw1", the app can log in to the camera
		// without installing it.
		cam.setup = 1;
		cam.password = "pw1";
		// Files written under download.folder are what the server hands out; upgrade() puts its
		// firmware there.
		download = DownloadStandIn.start(Files.createTempDirectory("download").toFile());
		// Both maps are static and outlive a test, so each test starts them empty.
		HostDownloads.requests.clear();
		HostDownloads.done.clear();
	}

	@After
	public void tearDown() {
		// download is null if setUp failed before assigning it.
		if (download != null) download.stop();
		AppHost.stopCamera();
	}

	@Test
	public void menuShowsSelectsRemovesAndGuardsCameras() throws Exception {
		// A 6 by 4 black PNG written as cam1's stored snapshot. The menu must leave that file byte
		// for byte as it was.
		byte[] snapshot = png(6, 4);
		Files.write(FileHelper.getSnapshotFile(app, "cam1").toPath(), snapshot);
		save("cam1").setFullName("Kitchen");
		save("cam2");
		// cam3 is a viewer; selecting it later checks that owner-only buttons are refused.
		save("cam3").setViewer(true);
		// The push token set here is later paired with a removed camera's uuid, giving
		// "token1/uuid-cam2".
		CameraConfig.getInstance().setPushRegistrationId("token1");
		MainMenuActivity menu = menu();
		assertEquals("Kitchen", text(menu, R.id.label_icam_01));
		assertEquals("cam2", text(menu, R.id.label_icam_02));
		// Only three cameras are saved, so the fourth tile stays hidden.
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.btn_icam_04).getVisibility());
		assertArrayEquals(snapshot, read(FileHelper.getSnapshotFile(app, "cam1")));
		// cam2 had no snapshot, so the menu wrote the bundled avatar asset as its snapshot file.
		try (InputStream avatar = app.getAssets().open("avatar.png")) {
			assertArrayEquals(avatar.readAllBytes(), read(FileHelper.getSnapshotFile(app, "cam2")));
		}
		assertEquals(4, ((ImageView) menu.findViewById(R.id.btn_icam_01)).getDrawable().getIntrinsicWidth());

		click(menu, R.id.btn_icam_02);
		// Selecting the second tile sets index 1. The selected tile loses its top padding, while
		// the others keep some.
		assertEquals(1, CameraConfig.getInstance().getSelectedIndex());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_play).getVisibility());
		assertEquals(0, menu.findViewById(R.id.icam_02).getPaddingTop());
		assertTrue(menu.findViewById(R.id.icam_01).getPaddingTop() > 0);

		ViewGroup frame = menu.findViewById(R.id.frame_main_menu);
		// Help is added to the frame as a second child, and its close button removes it again.
		click(menu, R.id.btn_help);
		assertEquals(2, frame.getChildCount());
		frame.findViewById(R.id.btn_help_close).performClick();
		assertEquals(1, frame.getChildCount());

		click(menu, R.id.btn_add_icam);
		assertEquals(ICamAddActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// With a fourth camera saved, the add button shows the maximum-devices dialog instead of
		// opening ICamAddActivity.
		save("cam4");
		click(menu, R.id.btn_add_icam);
		assertEquals(menu.getString(R.string.home_maximum_number_of_dev), message());

		// With viewer cam3 selected, each of the five owner-only buttons shows a toast and starts
		// no activity. Idling lets the toasts post.
		click(menu, R.id.btn_icam_03);
		click(menu, R.id.btn_setting, R.id.btn_music_player, R.id.btn_google_drive, R.id.btn_add_wifi, R.id.btn_alert);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals(menu.getString(R.string.home_viewer_permission_notify), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu).getNextStartedActivity());

		// A long click asks for confirmation. Removing cam2 also deletes its snapshot and queues a
		// push unsubscription, and cam3 moves into the second slot.
		menu.findViewById(R.id.btn_icam_02).performLongClick();
		assertEquals(menu.getString(R.string.home_remove_dev_confirm), message());
		positive();
		CameraConfig config = CameraConfig.getInstance();
		assertEquals(3, config.getCameraCount());
		assertFalse(config.isInstalled("cam2"));
		assertFalse(FileHelper.getSnapshotFile(app, "cam2").exists());
		assertTrue(config.getPendingPushUnsubscriptions().contains("token1/uuid-cam2"));
		assertEquals("cam3", text(menu, R.id.label_icam_02));
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.btn_icam_04).getVisibility());
	}

	@Test
	public void changePictureShowsTheCameraSnapshotRoundOrSaysWhyNot() throws Exception {
		byte[] snapshot = png(6, 4);
		// The image goes in the camera's own folder, which the camera serves when the app asks for
		// a snapshot.
		Files.write(new File(cam.folder, "snapshot.jpg").toPath(), snapshot);
		save("cam1");
		MainMenuActivity menu = menu();
		ImageView tile = menu.findViewById(R.id.btn_icam_01);
		File saved = FileHelper.getSnapshotFile(app, "cam1");
		click(menu, R.id.btn_icam_01);
		click(menu, R.id.btn_change_picture);
		// A drawable width of 4 marks the tile showing the fetched image, and only then is the
		// saved file compared.
		waitFor(() -> tile.getDrawable().getIntrinsicWidth() == 4);
		assertArrayEquals(snapshot, read(saved));

		// In privacy mode, and then while busy, the camera refuses, and each case gives its own
		// message. The saved snapshot stays unchanged.
		cam.privacyMode = true;
		click(menu, R.id.btn_change_picture);
		waitFor(() -> menu.getString(R.string.home_snapshot_privacy_mode).equals(message()));
		cam.privacyMode = false;
		cam.busy = true;
		click(menu, R.id.btn_change_picture);
		waitFor(() -> menu.getString(R.string.home_snapshot_busy).equals(message()));
		assertArrayEquals(snapshot, read(saved));
	}

	@Test
	public void selectingFetchesMissingUuidSerialAndFirmware() throws Exception {
		// The entry is saved with an empty uuid and no serial or firmware, so selecting it must
		// fetch all three from the camera.
		CameraConfig.CameraEntry entry = CameraConfig.getInstance().addCamera("cam1", "0011223344AB", "", "").setPassword("pw1");
		MainMenuActivity menu = menu();
		click(menu, R.id.btn_icam_01);
		waitFor(() -> !entry.getSerialNumber().isEmpty());
		assertEquals(cam.uuid, entry.getUuid());
		assertEquals("SN0001", entry.getSerialNumber());
		assertEquals("v1.0.5", entry.getFirmwareVersion());

		// Clearing only the firmware version makes the next selection fetch it again, picking up
		// the camera's new "v1.0.6".
		cam.version = "v1.0.6";
		entry.setFirmwareVersion("");
		click(menu, R.id.btn_icam_01);
		waitFor(() -> "v1.0.6".equals(entry.getFirmwareVersion()));
	}

	@Test
	public void downloadedFirmwareIsOfferedAndUploadedToTheCamera() throws Exception {
		MainMenuActivity menu = upgrade().get();
		String success = menu.getString(R.string.firmup_success);
		// Advances the main looper's clock one second per step, up to 400 steps. The short sleep
		// gives background threads time to answer between steps.
		for (int i = 0; i < 400 && !success.equals(message()); i++) { // the camera installs for 120 s
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(10);
		}
		assertEquals(success, message());
		assertEquals("v1.0.6", CameraConfig.getInstance().getCamera("cam1").getFirmwareVersion());
	}

	@Test
	public void closedMenuStopsWaitingForTheUpgrade() throws Exception {
		ActivityController<MainMenuActivity> menu = upgrade();
		int shown = ShadowDialog.getShownDialogs().size();
		// After the menu is finished and destroyed, 130 seconds pass on the looper clock, longer
		// than the 120-second install wait. No new dialog may appear.
		menu.get().finish();
		menu.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
		assertEquals("no search dialog after the menu closed", shown, ShadowDialog.getShownDialogs().size());
	}

	/** Offers the downloaded firmware, uploads it to the camera and returns while the camera installs it. */
	private ActivityController<MainMenuActivity> upgrade() throws Exception {
		byte[] image = "firmware image v1.0.6".getBytes();
		File folder = new File(download.folder, "fw/acc1308h01");
		folder.mkdirs();
		Files.write(new File(folder, "acc1308h01-v1.0.6.bin").toPath(), image);
		// config.dat names the version, the image's MD5 as lowercase hex, and the image's path,
		// which is what the app checks the download against.
		Files.write(new File(folder, "config.dat").toPath(), new JSONObject().put("version", "v1.0.6").put("md5", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(image)))
				.put("path", "http://download.example/fw/acc1308h01/acc1308h01-v1.0.6.bin").toString().getBytes());
		save("cam1");
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		MainMenuActivity menu = controller.get();
		// The menu hands exactly one download to the download manager, captured by HostDownloads.
		waitFor(() -> HostDownloads.requests.size() == 1);
		assertEquals(List.of("/fw/acc1308h01/config.dat"), download.tlsRequests); // the checksum comes over TLS
		// complete fetches each queued request and broadcasts its id, and idling delivers that
		// broadcast to the app.
		HostDownloads.complete(menu);
		shadowOf(Looper.getMainLooper()).idle();

		click(menu, R.id.btn_icam_01);
		// The confirm message ends with the offered version in parentheses.
		waitFor(() -> (menu.getString(R.string.firmup_confirm) + " (v1.0.6)").equals(message()));
		positive();
		// cam.firmware holds the bytes the camera received, and it must equal the image exactly.
		waitFor(() -> cam.firmware != null);
		assertArrayEquals(image, cam.firmware);
		String installing = menu.getString(R.string.firmup_upgrading_system);
		// Returns once the progress dialog shows the installing message, leaving the wait for
		// completion to the caller.
		waitFor(() -> installing.equals(String.valueOf(((ShadowProgressDialog) Shadow.extract(ShadowDialog.getLatestDialog())).getMessage())));
		return controller;
	}

	@Test
	public void musicPlayerBrowsesAndDrivesTheCameraPlayer() throws Exception {
		// The music root holds subfolder "a" with one.mp3 and top-level two.mp3, and two.mp3 is
		// marked as playing.
		new File(cam.folder, "music/a").mkdirs();
		Files.write(new File(cam.folder, "music/a/one.mp3").toPath(), new byte[1]);
		Files.write(new File(cam.folder, "music/two.mp3").toPath(), new byte[1]);
		cam.playing = "/music/two.mp3";
		save("cam1");
		MainMenuActivity menu = menu();
		click(menu, R.id.btn_icam_01);
		click(menu, R.id.btn_music_player);
		MusicPlayerActivity player = next(MusicPlayerActivity.class);
		ImageView vol = player.findViewById(R.id.btn_vol);
		// Maps the drawable's bounds through the image matrix, giving the area the icon really
		// covers inside the view.
		RectF shown = new RectF(vol.getDrawable().getBounds());
		vol.getImageMatrix().mapRect(shown);
		assertTrue("volume button whole on a 320dp screen", shown.left >= 0 && shown.right <= vol.getWidth());
		ListView list = player.findViewById(R.id.list_music);
		waitFor(() -> list.getCount() == 2);
		// Entry 0 is the subfolder, its path ending in "/". The playing file is selected, and the
		// play button shows its highlight.
		assertEquals("/music/a/", entry(list, 0).getPath());
		assertTrue(entry(list, 1).isSelected());
		assertEquals(R.drawable.btn_play_music_highlight, image(player, R.id.btn_play_music));

		// Opening the folder lists its one file. The directory text is relative to the music root,
		// so it reads "/a/".
		list.performItemClick(null, 0, 0);
		waitFor(() -> list.getCount() == 1);
		assertEquals("/a/", text(player, R.id.txt_music_dir));
		list.performItemClick(null, 0, 0);
		// Clicking the file must make the camera play it and close the progress dialog before
		// going back.
		waitFor(() -> "/music/a/one.mp3".equals(cam.playing) && !ShadowDialog.getLatestDialog().isShowing());
		click(player, R.id.btn_go_back);
		waitFor(() -> list.getCount() == 2);
		assertEquals("/", text(player, R.id.txt_music_dir));

		// Stop empties cam.playing. After one click each on play-all, repeat and volume, the
		// camera's play settings mode, repeat and vol all read 1.
		click(player, R.id.btn_stop_music);
		waitFor(() -> image(player, R.id.btn_stop_music) == R.drawable.btn_stop_music_highlight);
		assertEquals("", cam.playing);
		click(player, R.id.btn_repeat);
		waitFor(() -> image(player, R.id.btn_repeat) == R.drawable.btn_repeat_highlight);
		click(player, R.id.btn_play_all);
		waitFor(() -> image(player, R.id.btn_play_all) == R.drawable.btn_play_all_highlight);
		click(player, R.id.btn_vol);
		waitFor(() -> image(player, R.id.btn_vol) == R.drawable.btn_vol_low);
		for (String setting : new String[] { "mode", "vol", "repeat" })
			assertEquals(setting, 1, cam.playCtrl.getInt(setting));
		click(player, R.id.btn_play_music);
		waitFor(() -> "/music/two.mp3".equals(cam.playing));

		// Without an SD card, a newly opened player shows the insert-card dialog.
		cam.sdCard = false;
		Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		waitFor(() -> player.getString(R.string.music_player_insert_sd_card).equals(message()));
	}

	@Test
	public void manualOpensFromTheMenuAndTheStartScreen() throws Exception {
		// The address carries the app version and the locale, and both entry points must load
		// exactly this one.
		String address = "https://manual.example/manual/icamhd/index.html?ver=1.0.0&lang=en_US";
		click(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.btn_left_paw);
		assertEquals(address, shadowOf((WebView) next(ManualActivity.class).findViewById(R.id.webView)).getLastLoadedUrl());
		save("cam1");
		MainMenuActivity menu = menu();
		click(menu, R.id.btn_icam_01);
		click(menu, R.id.btn_manual);
		assertEquals(address, shadowOf((WebView) next(ManualActivity.class).findViewById(R.id.webView)).getLastLoadedUrl());
		// A pause and resume must leave the manual's page loaded.
		WebView back = Robolectric.buildActivity(ManualActivity.class).setup().pause().resume().get().findViewById(R.id.webView);
		assertEquals("shown again after a switch away", address, shadowOf(back).getLastLoadedUrl());
	}

	@Test
	public void menuHandsAllCamerasToTheCompanionAppOrOffersIt() throws Exception {
		// With two saved cameras, opening the menu offers a transfer at once. Without the
		// companion app installed, accepting opens its store page.
		save("cam1");
		save("cam2");
		MainMenuActivity menu = menu();
		assertEquals(menu.getString(R.string.transfer_download_notify_msg_android), message());
		positive();
		assertEquals("market://details?id=eu.evrolor.cerebro", shadowOf(menu).getNextStartedActivity().getDataString());

		// Once a package with the companion's name is installed, accepting sends every saved
		// camera in a TransferHelper and finishes the menu.
		PackageInfo companion = new PackageInfo();
		companion.packageName = "eu.evrolor.cerebro";
		companion.versionCode = 10206;
		companion.applicationInfo = new ApplicationInfo();
		companion.applicationInfo.packageName = companion.packageName;
		shadowOf(app.getPackageManager()).installPackage(companion);
		menu = menu();
		assertEquals(menu.getString(R.string.transfer_notify_msg), message());
		positive();
		Intent transfer = shadowOf(menu).getNextStartedActivity();
		assertEquals("eu.evrolor.cerebro.TRANSFER_ALL_ACTIVITY", transfer.getAction());
		assertEquals("eu.evrolor.cerebro", transfer.getPackage());
		assertEquals(2, ((TransferHelper) transfer.getSerializableExtra("transfer_all")).getDeviceCount());
		assertTrue(menu.isFinishing());
	}

	/**
	 * Every id gets the same MAC and password "pw1", a uuid built from the id, and a serial and
	 * firmware, so the entry starts complete.
	 */
	private static CameraConfig.CameraEntry save(String id) {
		return CameraConfig.getInstance().addCamera(id, "0011223344AB", "uuid-" + id, "").setPassword("pw1")
				.setSerialNumber("SN0001").setFirmwareVersion("v1.0.5");
	}

	private static MainMenuActivity menu() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Idling runs work that creating the activity posted to the main looper, such as dialogs
		// shown on start.
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown. String.valueOf turns the CharSequence
		// message into a String for comparison.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the button's handler run before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity activity, int... ids) {
		for (int id : ids)
			activity.findViewById(id).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static MusicPlayerActivity.PlaylistEntry entry(ListView list, int i) {
		return (MusicPlayerActivity.PlaylistEntry) list.getItemAtPosition(i);
	}

	private static int image(Activity activity, int id) {
		// Returns the resource id the shown drawable was made from, which tells highlighted and
		// plain button states apart.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black, which is enough for comparing bytes and sizes.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The host's download manager: it keeps the app's requests, and complete() fetches them as the system would. */
	@Implements(DownloadManager.class)
	public static class HostDownloads extends ShadowDownloadManager {
		/**
		 * Download ids in enqueue order mapped to their URIs. The maps are static so the test can
		 * reach them without the shadow instance.
		 */
		static final Map<Long, Uri> requests = new LinkedHashMap<>();
		/**
		 * Files of finished downloads. A request missing here counts as pending in query.
		 */
		static final Map<Long, File> done = new LinkedHashMap<>();

		@Implementation
		protected long enqueue(DownloadManager.Request request) {
			long id = super.enqueue(request);
			// Keeps the URI so that complete can fetch it later as the system would.
			requests.put(id, ((ShadowRequest) Shadow.extract(request)).getUri());
			return id;
		}

		@Implementation
		protected int remove(long... ids) {
			// Drops each id from both maps, so query no longer reports it.
			for (long id : ids) {
				requests.remove(id);
				done.remove(id);
			}
			return super.remove(ids);
		}

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// Reads the query's private status filter, where null means no filter. Each row is
			// pending without a file and successful with one, and it is returned when that status
			// bit is in the filter.
			Integer flags = ReflectionHelpers.getField(query, "mStatusFlags");
			MatrixCursor rows = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_FILENAME });
			requests.forEach((id, uri) -> {
				File file = done.get(id);
				if (flags == null || (flags & (file == null ? DownloadManager.STATUS_PENDING : DownloadManager.STATUS_SUCCESSFUL)) != 0)
					rows.addRow(new Object[] { id, uri.toString(), file == null ? null : file.getPath() });
			});
			return rows;
		}

		static void complete(Context context) throws Exception {
			for (Map.Entry<Long, Uri> request : requests.entrySet()) {
				// For each request, including any finished earlier, the URL is copied into the
				// cache as "download<id>". The id is then recorded as done and announced with
				// ACTION_DOWNLOAD_COMPLETE, so the app can query for the file.
				File file = new File(context.getCacheDir(), "download" + request.getKey());
				try (InputStream in = new URL(request.getValue().toString()).openStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				done.put(request.getKey(), file);
				context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getKey()));
			}
		}
	}
}
