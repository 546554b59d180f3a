package com.evrolor.icamhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.CameraStandIn;

/** The host's part for the app's tests: Wi-Fi on this machine, the camera stand-in, waiting and following screens. */
public final class AppHost {
	private static CameraStandIn camera;

	/** Wi-Fi connected to ssid, with a DHCP address and netmask whose broadcast address is 127.0.0.1. */
	public static void wifi(String ssid) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// The connection's BSSID matches the scan result, tying the current network to its 2437
		// MHz frequency.
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);
		ScanResult scan = new ScanResult();
		scan.BSSID = "02:00:00:00:00:01";
		scan.frequency = 2437;
		shadowOf(wifi).setScanResults(Collections.singletonList(scan));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, low byte first as Android gives it
		// An all-ones mask makes the broadcast address the address itself, so discovery stays on
		// this machine.
		dhcp.netmask = 0xffffffff;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** Starts a camera stand-in (stopping the one before) with a fresh folder for its files. */
	public static CameraStandIn camera(String name, String password, String mac) throws IOException {
		// Only one camera runs at a time. The previous one is stopped first.
		stopCamera();
		camera = new CameraStandIn(name, password, mac, Files.createTempDirectory("camera").toFile()).start();
		return camera;
	}

	/** A camera stand-in already set up with this password, saved and selected in the app as its owner's camera. */
	public static CameraStandIn ownedCamera(String name, String password, String mac) throws IOException {
		CameraStandIn cam = camera(name, password, mac);
		// Set before the camera is saved, so the app meets a camera that is already set up with
		// this password.
		cam.setup = 1;
		cam.password = password;
		com.evrolor.icam.util.CameraConfig config = com.evrolor.icam.util.CameraConfig.getInstance();
		config.addCamera(name, mac, cam.uuid, "").setFirmwareVersion(cam.version).setPassword(password);
		// The camera just added is the last one, so count - 1 selects it.
		config.selectCamera(config.getCameraCount() - 1);
		return cam;
	}

	public static void stopCamera() {
		if (camera != null) camera.stop();
		camera = null;
	}

	/** Runs the main looper and waits in real time (the app's network threads) until done holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The deadline uses wall-clock time because the app's network threads do not follow the
		// looper's clock. Each pass idles the main looper 10 ms, so the UI work they post gets to
		// run.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean()) return;
		}
		fail("timed out");
	}

	/** Waits for the next activity the app starts, which must be of type next, and creates and resumes it. */
	public static <T extends Activity> T next(Class<T> next) throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitFor(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		// A different screen fails the test here, before anything is built.
		assertEquals(next.getName(), intent.getComponent().getClassName());
		// setup creates, starts and resumes the activity with the intent the app sent.
		return Robolectric.buildActivity(next, intent).setup().get();
	}
}
