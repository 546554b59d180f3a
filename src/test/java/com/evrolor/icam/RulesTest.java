/*
 * Robolectric tests pin down small rules that the app's flows depend on. They cover the discovery
 * broadcast address taken from DHCP, the byte limits on WifiEditActivity's fields, the ten-minute
 * freshness rule for cached sessions, how camera replies and viewer lists are parsed, and the bye
 * reason texts. Every test works on the one application object from RuntimeEnvironment.
 */
package com.evrolor.icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.evrolor.icam.common.ByeReasons;
import com.evrolor.icam.session.SessionCache;
import com.evrolor.icam.session.SessionCredentials;
import com.evrolor.icam.util.NetworkUtils;
import com.evrolor.icamhd.AppHost;
import com.evrolor.icamhd.R;
import com.evrolor.icamhd.setting.CameraCgiClient;
import com.evrolor.icamhd.setting.WifiEditActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/** Rules the jobs rest on, past what the job tests pin down. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void discoveryBroadcastsToTheSubnet() throws Exception {
		// Marks Wi-Fi as connected first. The DHCP values set below then replace the ones
		// AppHost.wifi gave.
		AppHost.wifi("HomeNet");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x1701a8c0; // 192.168.1.23, low byte first
		dhcp.netmask = 0x00ffffff; // 255.255.255.0
		shadowOf(wifi).setDhcpInfo(dhcp);
		// The broadcast address is the address with every host bit set. With a 24-bit mask, .23
		// becomes .255.
		assertEquals("192.168.1.255", NetworkUtils.getBroadcastAddress(app).getHostAddress());
		dhcp.netmask = 0;
		// A zero netmask leaves every bit as a host bit, giving the all-ones address.
		assertEquals("255.255.255.255", NetworkUtils.getBroadcastAddress(app).getHostAddress());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// With Wi-Fi disconnected, there is no broadcast address.
		assertNull(NetworkUtils.getBroadcastAddress(app));
	}

	@Test
	public void wifiFieldsRejectInputPastTheirByteLimits() {
		WifiEditActivity edit = Robolectric.buildActivity(WifiEditActivity.class, new Intent()).setup().get();
		EditText ssid = edit.findViewById(R.id.edit_wifi_ssid), pw = edit.findViewById(R.id.edit_wifi_pw);
		// Ten ideographs take 30 bytes. Adding one more (33 bytes) is refused, "ab" (32 bytes)
		// fits, and "c" (33 bytes) is refused again.
		String ten = "\u4e2d\u6587\u4e2d\u6587\u4e2d\u6587\u4e2d\u6587\u4e2d\u6587"; // 10 ideographs, 3 bytes each
		ssid.setText(ten);
		ssid.append("\u4e2d");
		assertEquals(ten, ssid.getText().toString());
		ssid.append("ab");
		assertEquals(ten + "ab", ssid.getText().toString());
		ssid.append("c");
		assertEquals(ten + "ab", ssid.getText().toString());
		String long63 = new String(new char[63]).replace('\0', 'p');
		// 64 bytes are refused outright: the field ends up empty instead of cut to 63.
		pw.setText(long63 + "p");
		assertEquals("", pw.getText().toString());
		pw.setText(long63);
		assertEquals(long63, pw.getText().toString());
	}

	private static SessionCredentials expiringIn(long minutes) {
		// The expiry is given as an ISO-8601 instant string, truncated to whole seconds.
		return new SessionCredentials("key", "id", "secret", "token",
				Instant.now().plus(minutes, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString());
	}

	@Test
	public void cachedSessionServesOnlyWithMoreThanTenMinutesLeft() {
		SessionCache cache = SessionCache.getInstance();
		cache.clearAll();
		assertFalse(cache.isSessionAvailable("cam1"));
		cache.putSession("cam1", expiringIn(5));
		// Five minutes left is under the ten-minute margin, so the session is not served. Putting
		// cam1 again replaces it.
		assertFalse(cache.isSessionAvailable("cam1"));
		cache.putSession("cam1", expiringIn(30));
		cache.putSession("cam2", expiringIn(30));
		assertTrue(cache.isSessionAvailable("cam1"));
		cache.clearAll();
		// clearAll drops every camera's session, not just the last one checked.
		assertFalse(cache.isSessionAvailable("cam2"));
	}

	@Test
	public void cameraRepliesAndViewerLists() throws Exception {
		List<Object> got = new ArrayList<>();
		CameraCgiClient.JsonCallback reply = new CameraCgiClient.JsonCallback() {
			@Override public void onStatus(int errorCode) { got.add(errorCode); }
			@Override public void onJson(JSONObject json) { got.add(json.toString()); }
		};
		for (String body : new String[] { "<html>", "{\"ip\":\"1\"}", "{\"status\":519}", "{\"status\":0}" })
			reply.onBytes(body.getBytes());
		reply.onBytes(null);
		assertEquals(List.of(-1, -1, 519, "{\"status\":0}", -1), got);

		JSONObject full = new JSONObject().put("viewerName", "Gran").put("type", 1).put("credential", "c1").put("passCode", "p1");
		// The viewer with no credential is dropped, leaving one. A list with no viewerUuid parses
		// to no viewers at all.
		JSONArray viewers = new JSONArray().put(new JSONObject().put("viewerName", "NoCred").put("type", 1).put("passCode", "p2")).put(full);
		ViewerList list = CameraCgiClient.parseViewerList(new JSONObject().put("viewerUuid", "vu").put("viewerList", viewers));
		assertEquals(1, list.size());
		assertEquals("c1", list.getViewer(0).getCred());
		assertEquals(0, CameraCgiClient.parseViewerList(new JSONObject().put("viewerList", viewers)).size());
	}

	@Test
	public void byeReasonTexts() {
		assertEquals(app.getString(R.string.bye_reason_privacy_mode), ByeReasons.getByeReasonText(app, 1));
		assertEquals(app.getString(R.string.bye_reason_invalid_credential), ByeReasons.getByeReasonText(app, 13));
		assertEquals(app.getString(R.string.bye_reason_not_ready), ByeReasons.getByeReasonText(app, 17));
		// An unknown reason code gives the "none" text with the code appended.
		assertEquals(app.getString(R.string.bye_reason_none) + 2, ByeReasons.getByeReasonText(app, 2));
	}
}
