/*
 * Answers connectivity questions and sends HTTP requests. The Wi-Fi lookups for SSID, BSSID, scan
 * frequency and broadcast address each check isWifiConnected first and give an empty string, an
 * empty string, -1 or null when it is false. The hotspot lookup reaches WifiManager methods by
 * reflection. The request helpers build a new loopj AsyncHttpClient on every call with the same
 * retry and timeout settings and pass the response to the caller's handler.
 */
package com.evrolor.icam.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {
	
	/**
	 * Counts only Wi-Fi and mobile networks; any other transport reports offline.
	 */
	public static boolean isOnline(Context context) {
		return isWifiConnected(context) || isMobileConnected(context);
	}
	
	public static boolean isWifiConnected(Context context) {
	    ConnectivityManager connManager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getNetworkInfo returns null for a network type the device does not support, hence the
	    // null check.
	    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return (mWifi != null) && mWifi.isConnected();
	}
	
	public static boolean isMobileConnected(Context context) {
	    ConnectivityManager connManager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    return (mMobile != null) && mMobile.isConnected();
	}
	
    // Get the hotspot SSID.
    public static String getHotspotSsid(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    
        // Finds the hotspot methods by name among WifiManager's declared methods, since they are
        // not in the public SDK; both must be found or the method returns null.
        Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
        Method isWifiApEnabledmethod = null;
        Method getWifiApConfiguration = null;
        for (Method method : wmMethods) {
            String methodName = method.getName();
            if (methodName.equals("isWifiApEnabled")) {
                isWifiApEnabledmethod = method;
            } else if (methodName.equals("getWifiApConfiguration")) {
                getWifiApConfiguration = method;
            }
        }
    
        // Check if hotspot is on or off.
        try {
            if (isWifiApEnabledmethod != null && getWifiApConfiguration != null) {
                // Returns the configured hotspot SSID only while the hotspot is on; a hotspot that
                // is off, a missing method or a failed invoke all give null.
                boolean retVal = (Boolean) isWifiApEnabledmethod.invoke(wifiManager);
                if (retVal) {
                    WifiConfiguration config = (WifiConfiguration) getWifiApConfiguration.invoke(wifiManager);
                    return config.SSID;
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    
        return null;
    }

	public static String getWifiSsid(Context context) {
		if (isWifiConnected(context)) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	
			if (wifiInfo != null) {
				String SSID = wifiInfo.getSSID();
	
				// The platform reports an SSID wrapped in double quotes when it decodes as UTF-8;
				// the quotes are stripped, so "Home" becomes Home.
				if (SSID.startsWith("\"") && SSID.endsWith("\"")) {
					SSID = SSID.substring(1, SSID.length() - 1);
				}
				
				return SSID;
			}
		}
		
		// Empty string, not null, when Wi-Fi is down or no connection info is available.
		return "";
	}
	
	public static String getWifiBssid(Context context) {
		String bssid = null;
		if(isWifiConnected(context)) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null) {
				bssid = wifiInfo.getBSSID();
			}
		}
		// A missing BSSID becomes an empty string, so callers can compare it without a null check.
		return bssid == null ? "" : bssid;
	}

	// Looks up the scan result with the given BSSID and returns its frequency, or -1.
	public static int getScanFrequency(Context context, String bssid) {
		if(isWifiConnected(context)) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			List<ScanResult> scanList = wifiManager.getScanResults();
			// The first scan entry with a matching BSSID wins; frequency is in MHz, for example
			// 2412 for a 2.4 GHz channel or 5180 for 5 GHz.
			for(ScanResult scanResult : scanList ) {
				if(scanResult.BSSID.equals(bssid)) {
					Logger.trace("BSSID: " + scanResult.BSSID);
					Logger.trace("Capabilities: " + scanResult.capabilities);
					Logger.trace("Frequency: " + scanResult.frequency);
					return scanResult.frequency;
				}
			}
		}
		return -1;
	}

	// Returns the subnet's broadcast address (ip | ~netmask), or 255.255.255.255 when no netmask is known.
	public static InetAddress getBroadcastAddress(Context context) {
		DhcpInfo dhcp = null;

		if(isWifiConnected(context)) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			dhcp = wifiManager.getDhcpInfo();
			try {
				// A zero netmask means DHCP gave no subnet, so the limited broadcast address is
				// used instead.
				if (dhcp == null || dhcp.netmask == 0) {
					return InetAddress.getByName("255.255.255.255");
				} else {
					int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
					byte[] quads = new byte[4];
					// DhcpInfo packs the first octet into the lowest byte, so shifting by k*8 and
					// keeping the low byte yields the octets in order.
					for (int k = 0; k < 4; k++)
						quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
					return InetAddress.getByAddress(quads);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}	
		}
		// Null when Wi-Fi is not connected or the address cannot be built.
		return null;
	}

    public static String getFormattedVersion(JSONObject json) {
        // optString gives an empty string when the key is absent, so formatVersion gets a string
        // rather than null.
        return AppInfo.formatVersion(json.optString("version"));
    }

    public static String buildServerUrl(String host, String endpoint, JSONObject data) {
        String protocol = data.optInt("https") == 1 ? "https" : "http";
        return String.format("%s://%s/%s", protocol, host, endpoint);
    }

    public static void postJson(boolean customPorts, Context context, String url, JSONObject json, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        // Static registration: it makes SocketTimeoutException retryable for every AsyncHttpClient
        // in the process, not just this one.
        com.loopj.android.http.AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        // With customPorts the client uses HTTP port 1366 and HTTPS port 1367 instead of the
        // defaults.
        com.loopj.android.http.AsyncHttpClient client = customPorts
                ? new com.loopj.android.http.AsyncHttpClient(true, 1366, 1367)
                : new com.loopj.android.http.AsyncHttpClient();
        // Up to 5 retries with 4000 ms between them; setTimeout then sets the connect and response
        // timeouts to 20 s.
        client.setMaxRetriesAndTimeout(5, 4000);
        client.setTimeout(20000);
        StringEntity entity = null;
        try {
            entity = new StringEntity(json.toString(), "UTF-8");
            // toString(2) only pretty-prints for the log; a JSONException there comes after entity
            // is built, so the body is still sent.
            Logger.trace("Url: " + url + " \nJson: " + json.toString(2));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.post(context, url, entity, "application/json", responseHandler);
    }

    public static void getRequest(Context context, String url, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        com.loopj.android.http.AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        // Unlike postJson, GET requests use the app's CertSslSocketFactory and the default ports.
        client.setSSLSocketFactory(com.evrolor.icam.CertSslSocketFactory.getSocketFactory(context));
        client.setMaxRetriesAndTimeout(5, 4000);
        client.setTimeout(20000);
        client.get(url, responseHandler);
    }

}
