package com.evrolor.icamhd.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icamhd.AppHost;
import com.evrolor.icamhd.EvrolorApplication;
import com.evrolor.icamhd.MainActivity;
import com.evrolor.icamhd.MainMenuActivity;
import com.evrolor.icamhd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import stubs.PushStandIn;

/** Push registration and subscriptions, alert notifications and the once-alert flag. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private PushStandIn push;
	private EvrolorApplication app;

	@Before
	public void setUp() throws Exception {
		push = PushStandIn.start();
		app = (EvrolorApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		push.stop();
	}

	/** Runs the GcmIntentService intents the app started, in order, as the host would. */
	private void runServices() {
		// Loops until the queue is empty; intents for other services are taken off the queue and
		// dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (GcmIntentService.class.getName().equals(i.getComponent().getClassName())) {
				// onHandleIntent is called directly, so the work finishes before the loop
				// continues.
				Robolectric.buildIntentService(GcmIntentService.class, i).create().get().onHandleIntent(i);
			}
		}
	}

	/** A GCM message broadcast as Google Play services delivers it, then handled. */
	private Notification message(String deviceId, String user, String alertType, String detectType) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("display_name", "Porch").putExtra("alert_type", alertType).putExtra("detect_type", detectType)
				.putExtra("date", "2024-05-01 10:00").putExtra("file_key", "snap/1.jpg")
				.putExtra("device_id", deviceId).putExtra("user", user);
		app.sendBroadcast(gcm);
		// Idling runs the receivers the broadcast queued on the main looper, which start the
		// service runServices then handles.
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications share id 1, so a later message replaces the earlier one in this slot.
		return shadowOf(nm).getNotification(1);
	}

	private void savedCameras(String json) {
		// commit writes synchronously, so the preferences hold the values before setContext is
		// called.
		app.getSharedPreferences("camera_config", Context.MODE_PRIVATE).edit()
				.putString("cameras", json).putString("push_registration_id", "tok").commit();
		CameraConfig.setContext(app);
	}

	@Test
	public void resumeRegistersAndSubscribesOwnedCameras_removalUnsubscribes() throws Exception {
		CameraConfig config = CameraConfig.getInstance();
		config.addCamera("camA", "0a1b2c3d4e5f", "uuid-a", "");
		config.addCamera("camB", "0a1b2c3d4e60", "uuid-b", "");
		config.addCamera("camV", "0a1b2c3d4e61", "uuid-v", "cred").setViewer(true);
		// A pending unsubscription under an old token must be sent and cleared once the app
		// registers.
		config.addPendingPushUnsubscription("oldtok/uuid-old");

		// Resuming MainActivity starts registration; runServices then obtains the token and
		// subscribes.
		Robolectric.buildActivity(MainActivity.class).setup();
		runServices();
		String token = config.getPushRegistrationId();
		assertFalse(token.isEmpty());
		assertEquals(Collections.emptySet(), config.getPendingPushUnsubscriptions());
		// Only owned cameras A and B are subscribed; the viewer camV is left out.
		assertEquals(new HashSet<>(Arrays.asList(token + "/uuid-a", token + "/uuid-b")), push.subscriptions());

		// A viewer added alone is not subscribed either.
		GcmIntentService.startSubscribe(app, "camV");
		runServices();
		assertEquals(2, push.subscriptions().size());

		// Removing camB in the main menu queues its unsubscription, which is sent and then dropped.
		MainMenuActivity menu = AppHost.next(MainMenuActivity.class);
		// A long click on the second camera button (camB here) asks to remove it, and the positive
		// button confirms.
		menu.findViewById(R.id.btn_icam_02).performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(config.isInstalled("camB"));
		// Removal queues "token/uuid-b" before any service runs; running the services sends it and
		// empties the queue.
		assertEquals(Collections.singleton(token + "/uuid-b"), config.getPendingPushUnsubscriptions());
		runServices();
		assertEquals(Collections.emptySet(), config.getPendingPushUnsubscriptions());
		assertEquals(Collections.singleton(token + "/uuid-a"), push.subscriptions());
	}

	@Test
	public void gcmMessageShowsNotificationForInstalledCamera_unsubscribesOtherwise() {
		// camA turns vibration off, camB turns sound off, and camZ keeps the defaults.
		savedCameras("[{\"id\":\"camA\",\"uuid\":\"uuid-a\",\"alertVibration\":false},"
				+ "{\"id\":\"camB\",\"uuid\":\"uuid-b\",\"alertSound\":false},{\"id\":\"camZ\",\"uuid\":\"uuid-z\"}]");

		Notification n = message("camA", "uuid-a", "1", "1");
		// With alert_type and detect_type 1, the title is the display name plus the snapshot
		// title, and the text is the motion message, ". " and the date.
		assertEquals("Porch: " + app.getString(R.string.alert_notification_bar_title_shapshot), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.alert_notification_bar_msg_motion) + ". 2024-05-01 10:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// camA keeps the default sound and has no vibration, while camB further down has no sound
		// and a four-entry vibration pattern.
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
		assertNull(n.vibrate);
		// A snapshot alert opens FullSnapshotActivity with its file key; the text alert below
		// opens AlertActivity for its device.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FullSnapshotActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("snap/1.jpg", open.getStringExtra("file_key"));

		n = message("camB", "uuid-b", "2", "2");
		assertEquals("Porch: " + app.getString(R.string.alert_notification_bar_title_text), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.alert_notification_bar_msg_audio) + ". 2024-05-01 10:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(n.sound);
		assertEquals(4, n.vibrate.length);
		open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AlertActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("camB", open.getStringExtra("device_id"));

		// camZ was subscribed, then left the phone: its message unsubscribes it and shows nothing.
		GcmIntentService.startSubscribe(app, "camZ");
		runServices();
		assertTrue(push.subscriptions().contains("tok/uuid-z"));
		CameraConfig.getInstance().removeCamera("camZ");
		// Equal to camB's notification means nothing new was posted for camZ, and its subscription
		// is gone as well.
		assertEquals(n, message("camZ", "uuid-z", "1", "1"));
		assertEquals(Collections.emptySet(), push.subscriptions());
	}

	@Test
	public void onceAlertFlagClearsAfterNotificationAndResetsWhenOffline() {
		savedCameras("[{\"id\":\"camA\",\"uuid\":\"uuid-a\"}]");
		assertTrue(app.getEnabled());
		// The first notification carries FLAG_ONLY_ALERT_ONCE while the application's flag is set.
		assertTrue((message("camA", "uuid-a", "1", "1").flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(app.getEnabled());
		// The flag clears between four and five seconds of simulated time after the notification,
		// and the next notification comes without FLAG_ONLY_ALERT_ONCE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(app.getEnabled());
		assertEquals(0, message("camA", "uuid-a", "1", "1").flags & Notification.FLAG_ONLY_ALERT_ONCE);

		// A connectivity change while online keeps the flag; going offline sets it again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.getEnabled());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking both Wi-Fi and mobile as disconnected makes the next broadcast set the flag
		// again.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getEnabled());
	}
}
