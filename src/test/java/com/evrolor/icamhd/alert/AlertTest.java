package com.evrolor.icamhd.alert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrolor.icam.RelayClient;
import com.evrolor.icam.session.SessionCache;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icamhd.AppHost;
import com.evrolor.icamhd.EvrolorApplication;
import com.evrolor.icamhd.MainMenuActivity;
import com.evrolor.icamhd.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.octo.android.robospice.UncachedSpiceService;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import stubs.RelayStandIn;

/** The alert list and full-screen snapshots; credentials from the relay stand-in, the bucket a folder served by S3Proxy. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	private static final String ID = "cam9", MAC = "0a1b2c3d4e60", UUID = "a1b2c3d4-4c5d-6e7f-8091-a2b3c4d5e6f7";
	/**
	 * Static, so the S3 server and its folder outlive each test instance; null means the server
	 * has not been started yet.
	 */
	private static File s3Root;
	private final Application app = RuntimeEnvironment.getApplication();
	private RelayStandIn relay;
	private CameraConfig.CameraEntry entry;
	private File bucket;

	@Before
	public void setUp() throws Exception {
		if (s3Root == null) {
			s3Root = Files.createTempDirectory("s3").toFile();
			Properties p = new Properties();
			p.setProperty("jclouds.filesystem.basedir", s3Root.getPath());
			// Port 0 lets the system choose a free port, which is read back with getPort;
			// AuthenticationType.NONE means requests need no valid signature.
			S3Proxy s3 = S3Proxy.builder().endpoint(URI.create("http://127.0.0.1:0")).ignoreUnknownHeaders(true)
					.blobStore(ContextBuilder.newBuilder("filesystem").overrides(p).build(BlobStoreContext.class).getBlobStore())
					.awsAuthentication(AuthenticationType.NONE, null, null).build();
			s3.start();
			// The port is published only after the server reports STARTED.
			AppHost.waitFor(() -> s3.getState().equals("STARTED"));
			System.setProperty("s3.endpoint", "http://127.0.0.1:" + s3.getPort());
		}
		relay = RelayStandIn.start();
		relay.reset();
		relay.addCamera(ID, MAC, UUID, "http://127.0.0.1:1");
		AppHost.wifi("home");
		// SN0009 is a serial the alert button accepts; the refusal test swaps in B2 and d1.
		entry = CameraConfig.getInstance().addCamera(ID, MAC, UUID, "").setSerialNumber("SN0009");
		// Clearing the session cache drops credentials left by earlier tests, so the list has to
		// ask the relay again, which alertListShowsTheBucket checks.
		SessionCache.getInstance().clearAll();
		// The image loader is a singleton that outlives each test's application: start it afresh.
		ImageLoader.getInstance().destroy();
		((EvrolorApplication) app).onCreate();
		// The bucket folder is named with the same key SessionCache builds from UUID and ID.
		bucket = new File(s3Root, SessionCache.buildSessionKey(UUID, ID));
		// Deleting and recreating the folder leaves only an empty ORG folder, so each test sees
		// only the files it writes.
		org.apache.commons.io.FileUtils.deleteQuietly(bucket);
		new File(bucket, "ORG").mkdirs();
		// RoboSpice binds its service; binding is the host's part.
		UncachedSpiceService spice = Robolectric.buildService(UncachedSpiceService.class).create().get();
		// The binder handed back comes from onBind of a created UncachedSpiceService instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UncachedSpiceService.class), spice.onBind(new Intent()));
	}

	/** A snapshot alert (its picture under "ORG/", its thumbnail beside) and a text alert, listed from the main menu. */
	private ListView alerts() throws Exception {
		// The original is 64 px wide and the thumbnail 32 px, so shows(64) proves a page displays
		// the original and not the thumbnail.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(bucket, "ORG/1-snap.jpg"));
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", new File(bucket, "1-snap.jpg"));
		Files.write(new File(bucket, "2-note.txt").toPath(), "sound".getBytes());
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.btn_icam_01).performClick();
		menu.findViewById(R.id.btn_alert).performClick();
		// next() yields the AlertActivity the menu click started.
		ListView list = AppHost.next(AlertActivity.class).findViewById(R.id.alert_list);
		// The adapter appears only once the bucket listing has arrived, so rows are read only
		// after this.
		AppHost.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** Waits until one of the pages shows a picture this many pixels wide. */
	private static void shows(int width, View... pages) throws InterruptedException {
		// A drawable stays null until the loader delivers it, so null pages simply keep the wait
		// going.
		AppHost.waitFor(() -> java.util.Arrays.stream(pages).map(p -> ((ImageView) p.findViewById(R.id.image)).getDrawable())
				.anyMatch(d -> d != null && d.getIntrinsicWidth() == width));
	}

	@Test
	public void alertListShowsTheBucket() throws Exception {
		ListView list = alerts();
		assertTrue(relay.commands.contains(RelayClient.CMD_TYPE_AMZ_CRED)); // credentials asked of the relay
		assertEquals(3, list.getCount()); // the "ORG/" folder entry is skipped
		// Row texts are the file names without their numeric prefix; the two snap.jpg rows are the
		// two snapshot keys.
		String[] texts = { "snap.jpg", "note.txt", "snap.jpg" };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.text)).getText().toString());
			ImageView image = row.findViewById(R.id.image);
			// The text alert shows the fixed alert_text_msg drawable, while snapshot rows wait for
			// the loader's rounded bitmap.
			if (i == 1) assertEquals(R.drawable.alert_text_msg, shadowOf(image.getDrawable()).getCreatedFromResId());
			else AppHost.waitFor(() -> image.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		}
		// Both snapshot rows show the thumbnail, the key without "ORG/".
		assertArrayEquals(Files.readAllBytes(new File(bucket, "1-snap.jpg").toPath()),
				Files.readAllBytes(ImageLoader.getInstance().getDiskCache().get("S3://1-snap.jpg").toPath()));
	}

	@Test
	public void alertListRefusals() throws Exception {
		// Each refused serial must produce the not-supported dialog and start no activity.
		for (String serial : new String[] { "B2", "d1" }) {
			entry.setSerialNumber(serial);
			MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
			menu.findViewById(R.id.btn_icam_01).performClick();
			menu.findViewById(R.id.btn_alert).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.home_alert_not_support_msg), shadowOf(dialog).getMessage().toString());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		// Opened directly with an empty bucket, because alerts() wrote nothing in this test, so
		// the screen closes with the empty-list toast.
		AlertActivity empty = Robolectric.buildActivity(AlertActivity.class, new Intent().putExtra("device_id", ID)).setup().get();
		AppHost.waitFor(empty::isFinishing);
		assertEquals(app.getString(R.string.alert_empty_msg), ShadowToast.getTextOfLatestToast());

		SessionCache.getInstance().clearAll();
		relay.reset();
		// After clearing the cache and resetting the relay, the credential request is refused and
		// the screen closes with the empty-token toast.
		AlertActivity refused = Robolectric.buildActivity(AlertActivity.class, new Intent().putExtra("device_id", ID)).setup().get();
		AppHost.waitFor(refused::isFinishing);
		assertEquals(app.getString(R.string.alert_empty_token), ShadowToast.getTextOfLatestToast());

		// A relay that is down ends the same way as a refusal, with the same toast.
		relay.down = true;
		AlertActivity unreachable = Robolectric.buildActivity(AlertActivity.class, new Intent().putExtra("device_id", ID)).setup().get();
		AppHost.waitFor(unreachable::isFinishing);
		assertEquals(app.getString(R.string.alert_empty_token), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullSnapshotPagesAndSaves() throws Exception {
		ListView list = alerts();
		// Row 1 is the text alert: a toast and no activity started.
		list.performItemClick(null, 1, 1);
		assertEquals(app.getString(R.string.alert_textmode_no_snapshot), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		list.performItemClick(null, 2, 2);
		// peek keeps the intent queued so next() can consume it, and the same intent is reused at
		// the end of the test.
		Intent tapped = shadowOf(app).peekNextStartedActivity();
		FullSnapshotActivity full = AppHost.next(FullSnapshotActivity.class);
		android.support.v4.view.ViewPager pager = full.findViewById(R.id.pager);
		// ViewPager builds one page on either side by default, so on the last of three pages two
		// children exist.
		AppHost.waitFor(() -> pager.getChildCount() == 2);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(3, pager.getAdapter().getCount());
		shows(64, pager.getChildAt(0), pager.getChildAt(1)); // the tapped snapshot and the text alert beside it
		assertTrue(shadowOf(full).clickMenuItem(R.id.action_save));
		// The saved copy goes to Pictures/Evrolor as ID plus "-snap.jpg" and must match the
		// original under ORG, not the thumbnail.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Evrolor/" + ID + "-snap.jpg");
		assertArrayEquals(Files.readAllBytes(new File(bucket, "ORG/1-snap.jpg").toPath()), Files.readAllBytes(saved.toPath()));
		// The confirmation dialog's message ends with the saved file's path.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(saved.getPath()));

		// A notification's file key opens the original picture of that alert.
		Intent notified = new Intent(app, FullSnapshotActivity.class).putExtra("device_id", ID).putExtra("file_key", "1-snap.jpg");
		ViewGroup pages = Robolectric.buildActivity(FullSnapshotActivity.class, notified).setup().get().findViewById(R.id.pager);
		// Opened from a file key, the pager holds a single page.
		AppHost.waitFor(() -> pages.getChildCount() == 1);
		shows(64, pages.getChildAt(0));

		// With the credentials still to come, the pager opens on the tapped snapshot as well.
		SessionCache.getInstance().clearAll();
		android.support.v4.view.ViewPager later = Robolectric.buildActivity(FullSnapshotActivity.class, tapped).setup().get().findViewById(R.id.pager);
		AppHost.waitFor(() -> later.getAdapter() != null);
		assertEquals(2, later.getCurrentItem());
	}
}
