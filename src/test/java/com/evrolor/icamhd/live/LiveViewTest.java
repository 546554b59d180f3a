package com.evrolor.icamhd.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icamhd.AppHost;
import com.evrolor.icamhd.MainMenuActivity;
import com.evrolor.icamhd.R;
import com.evrolor.icamhd.toolbar.ICamToolbarService;
import com.evrolor.icamhd.toolbar.ToolbarView;
import com.evrolor.icamhd.toolbar.ToolbarWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubs.CameraStandIn;
import stubs.RelayStandIn;

/** Live view and its toolbar from the main menu's play button, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private static final String ID = "cam-live", MAC = "0a1b2c3d4e5f", UUID = "5e1f2a3b-4c5d-6e7f-8091-a2b3c4d5e6f7";
	private final Application app = RuntimeEnvironment.getApplication();
	private RelayStandIn relay;
	private RelayStandIn.Camera camera;
	private CameraConfig.CameraEntry entry;

	@Before
	public void setUp() throws Exception {
		relay = RelayStandIn.start();
		relay.reset();
		camera = relay.addCamera(ID, MAC, UUID, "http://127.0.0.1:" + CameraStandIn.HTTP_PORT);
		AppHost.wifi("home");
		// v3.1.0 lets live view start; firmwareAtV300AsksForUpgrade lowers it to v3.0.0 to be
		// refused.
		entry = CameraConfig.getInstance().addCamera(ID, MAC, UUID, "").setSerialNumber("SN0001").setFirmwareVersion("v3.1.0");
	}

	private ActivityController<WebRTCActivity> play() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.btn_icam_01).performClick();
		menu.findViewById(R.id.btn_play).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WebRTCActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebRTCActivity.class, intent).setup();
	}

	private WebRTCActivity connected() throws InterruptedException {
		WebRTCActivity live = play().get();
		AppHost.waitFor(() -> live.findViewById(R.id.rtc_progress_bar).getVisibility() == View.INVISIBLE);
		return live;
	}

	@Test
	public void playConnectsThroughTheRelay() throws Exception {
		WebRTCActivity live = connected();
		// relay.commands records command codes in the order received; only the first two are
		// checked.
		assertEquals(Integer.valueOf(1), relay.commands.get(0));
		assertEquals(Integer.valueOf(8), relay.commands.get(1));
		// The app's first signalling message is its offer, and a candidate must follow in a later
		// one.
		assertTrue(relay.signals.get(0).contains("\"type\":\"offer\""));
		assertTrue(relay.signals.stream().anyMatch(s -> s.contains("\"type\":\"candidate\"")));
		assertEquals(live.getString(R.string.live_connection_established), ShadowToast.getTextOfLatestToast());
		// The ongoing notification is posted under WebRTCActivity.TAG with id 777.
		Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(WebRTCActivity.TAG, 777);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The toolbar service is started with two-way audio on.
		Intent toolbar = shadowOf(app).getNextStartedService();
		assertEquals(ICamToolbarService.class.getName(), toolbar.getComponent().getClassName());
		assertTrue(toolbar.getBooleanExtra("2way_audio", false));
		// The peer's remote candidates are the camera's two (one per media section), none of its own.
		AtomicReference<Map<String, String>> stats = new AtomicReference<>();
		live.peerConnection.getStats(reports -> stats.set(reports[0].values), null);
		// getStats answers through a callback, so the test waits for the map to be filled.
		AppHost.waitFor(() -> stats.get() != null);
		assertEquals("2", stats.get().get("remoteCandidates"));
	}

	@Test
	public void cameraWithoutAudioConstraintsConnects() throws Exception {
		// With video-only constraints from the camera, the test passes as long as connecting and
		// switching two-way audio on raise nothing.
		camera.mediaConstraints = "{\"video\":true}";
		connected();
		app.sendBroadcast(new Intent("toggle_2way_audio").putExtra("is_2way_on", true));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firmwareAtV300AsksForUpgrade() {
		entry.setFirmwareVersion("v3.0.0");
		WebRTCActivity live = play().get();
		// The refusal happens during setup, so the activity is already finishing with no waiting.
		assertTrue(live.isFinishing());
		assertEquals(live.getString(R.string.common_upgrade_fw_notification), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void byeFromTheCameraShowsItsReasonAndCloses() throws Exception {
		WebRTCActivity live = connected();
		// A bye with reason 3 must close live view with the bye_reason_busy toast.
		relay.sendBye(3);
		AppHost.waitFor(live::isFinishing);
		// The toast is checked only after idling, once the main-looper work that follows finishing
		// has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(live.getString(R.string.bye_reason_busy), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedRegistrationShowsTheRelayMessage() throws Exception {
		camera.offline = true;
		WebRTCActivity live = play().get();
		AppHost.waitFor(live::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(live.getString(R.string.relay_ret_no_dev_online), ShadowToast.getTextOfLatestToast());

		// After reset the relay no longer knows the camera and answers with the not-in-database
		// message.
		relay.reset();
		WebRTCActivity unknown = play().get();
		AppHost.waitFor(unknown::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(live.getString(R.string.relay_ret_not_in_db), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toolbarTogglesTheMicMovesTheCameraAndStopsWithTheLiveView() throws Exception {
		ActivityController<WebRTCActivity> controller = play();
		WebRTCActivity live = controller.get();
		AppHost.waitFor(() -> live.findViewById(R.id.rtc_progress_bar).getVisibility() == View.INVISIBLE);
		// The host's part: the live view is the top task, and the service the app started runs.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, WebRTCActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		// The service is built from the intent the app started; startCommand(0, 1) delivers it
		// with no flags and start id 1.
		ServiceController<ICamToolbarService> service = Robolectric
				.buildService(ICamToolbarService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		AppHost.waitFor(ToolbarWindow::isShowing);
		// The bar is read from ToolbarWindow's static field, and the test waits until its
		// connecting field is false before using it.
		ToolbarView bar = ReflectionHelpers.getStaticField(ToolbarWindow.class, "toolbarView");
		AppHost.waitFor(() -> !(Boolean) ReflectionHelpers.getField(bar, "connecting"));

		AudioTrack mic = ReflectionHelpers.getField(live, "localAudioTrack");
		// Each click on the mic button flips the local audio track: on after the first, off after
		// the second.
		bar.findViewById(R.id.btn_mic).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mic.enabled());
		bar.findViewById(R.id.btn_mic).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mic.enabled());

		// A rightward fling of 390 px at 3000 px/s must reach the relay as the motion value
		// 233876924.
		bar.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0),
				MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 400, 100, 0), 3000, 0);
		AppHost.waitFor(() -> relay.motions.contains(233876924));

		// A kill broadcast without this app's package leaves the toolbar running.
		app.sendBroadcast(new Intent("com.evrolor.toolbar.kill"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		// Destroying the live view must make the toolbar service stop itself; service.destroy then
		// finishes the service's lifecycle.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}
}
