package com.evrolor.icam;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.NetworkUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Search the camera using UDP broadcast.
 * 
 */
public class CameraDiscovery {
	private final static String TAG = CameraDiscovery.class.getSimpleName();
	private final static int TCP_PORT = 1366;

	String message;
	String[] models;

	// Params
	Context context;
	String skypeId;
	String deviceId;
	int mode;
	ProgressListener progressListener;
	DevicesListener devicesListener;
	ResultListener resultListener;
	AtomicInteger status;
	CountDownTimer timer;
	DatagramSocket socket;

	/**
	 * 
	 * Notify the discovery progress by every one second.
	 * 
	 */
	public interface ProgressListener {
		/**
		 * 
		 * @param seconds, the remaining seconds until the timer stops.
		 */
		public void onProgress(int seconds);
	}

	/**
	 * Notify the status of discovery (Example: a camera is found).
	 * 
	 */
	public interface DevicesListener {
		/**
		 * Called by the running thread once a new device is found.
		 * 
		 * @param devices , list of found devices. Key: deviceId (amid), value: json data of devices.
		 */
		public void onDevicesFound(LinkedHashMap<String, JSONObject> devices);
	}

	/**
	 * 
	 * Notify the result of discovery.
	 * 
	 */
	public interface ResultListener {
		/**
		 * 
		 * @param status Overall status when the broadcasting stops.
		 * @param ipAddress Local IP address (only available if status is 1).
		 * @param result Data of JSON (Null if status isn't 1).
		 *            
		 */
		public void onResult(int status, String ipAddress, JSONObject result);
	}

	/**
	 * 
	 * Create an instance of this class with the specified broadcast message and the acceptable models.
	 * 
	 * @param msg, broadcast message (JSON format).
	 * @param models, accepted models.
	 */
	public CameraDiscovery(String msg, String[] models) {
		message = msg;
		this.models = models;
	}

	/**
	 * Upload the firmware file onto the camera.
	 * 
	 * @param context The context of this application.
	 * @param ipAddress A local IP Address.
	 * @param file A firmware file.
	 * @param responseHandler The callback to deal with the response.
	 */
	public static void uploadFirmware(Context context, String ipAddress, File file,
			AsyncHttpResponseHandler responseHandler) {
		String url = String.format(Locale.US, "http://%s:%d/upgrade", ipAddress, TCP_PORT);
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		// A failed upload is never retried; the single request may take up to 90 s.
		httpClient.setMaxRetriesAndTimeout(0, 0);
		httpClient.setTimeout(90000);

		params.put("authCode", CameraConfig.getInstance().getSelectedCamera().getAuthCode());
		try {
			params.put("file", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file is reported through the handler's failure path, with status code 0.
			responseHandler.sendFailureMessage(0, null, null, e);
			return;
		}

		httpClient.post(url, params, responseHandler);
	}

	/**
	 * Returns null if the socket can't be set up; startDiscovery then reports status -3.
	 */
	private DatagramSocket createBroadcastSocket() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			// The 1 s receive timeout lets the receive loop recheck status at least once a second.
			// Without it, receive blocks until a packet arrives, and a stop or timeout would go
			// unnoticed.
			socket.setSoTimeout(1000);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return socket;
	}

	/**
	 * Returns false when there is no broadcast address or sending fails.
	 */
	private boolean sendBroadcast(Context context, DatagramSocket socket, String data) {
		final int PORT_NUM = 8888;
		try {
			InetAddress ipAddr = NetworkUtils.getBroadcastAddress(context);
			if (ipAddr == null) {
				Log.w(TAG, "Wifi isn't enabled");
				return false;
			}
			byte[] bytes = data.getBytes();
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ipAddr, PORT_NUM);
			socket.send(packet);
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private String[] receiveResponse(DatagramSocket socket) {
		byte[] recvBuf = new byte[1024];
		DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);

		try {
			socket.receive(recvPacket);

			// Response from remote host
			String ipAddr = recvPacket.getAddress().getHostAddress();
			// getData returns the whole 1024-byte buffer, and trim strips the trailing zero bytes.
			// A longer datagram is truncated to 1024 bytes.
			String recvStr = new String(recvPacket.getData()).trim();

			Logger.trace("Received response from " + ipAddr + ": " + recvStr);
			return new String[] { ipAddr, recvStr };

		} catch (SocketTimeoutException e) {
			// This is OK if the camera can't be found.
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * Start the discovery process--broadcast UDP packet over the Wifi connection.
	 * 
	 * @param context The context of the application.
	 * @param skypeId Public Skype ID of the user
	 * @param deviceId Device ID of the camera. This param is only valid for search mode 1 (BCAST_INSTALL_WITH_DEV_QR).
	 * @param mode Search mode (0-3).
	 * @param timeoutSeconds Number of second(s) the discovery runs / the timer counts.
	 * @param progressListener Notification listener for the status of the running timer. Can be null if not needed.
	 * @param devicesListener Notification listener for found device. Can be null if not needed. 
	 * @param resultListener Notification listener for the overall result when the timer expires. Can be null if
	 *            not needed.
	 */
	public void startDiscovery(Context context, String skypeId, String deviceId, int mode, int timeoutSeconds,
			ProgressListener progressListener, DevicesListener devicesListener, ResultListener resultListener) {

		socket = createBroadcastSocket();
		if (null != socket) {
			this.context = context;
			this.skypeId = skypeId;
			this.deviceId = deviceId;
			this.mode = mode;
			this.progressListener = progressListener;
			this.devicesListener = devicesListener;
			this.resultListener = resultListener;
			status = new AtomicInteger(0);
			// The total runs timeoutSeconds, ticking every 1000 ms. For example, 30 gives 30000 ms
			// and about 30 broadcasts.
			timer = new CountDownTimer(timeoutSeconds * 1000, 1000) {
				@Override
				public void onFinish() {
					// compareAndSet keeps a found (1) or stopped (-5) status from being
					// overwritten by the timeout (-4).
					status.compareAndSet(0, -4); // Timed out, unless found or stopped
				}

				@Override
				public void onTick(long millisUntilFinished) {
					// Rounds the remaining time to whole seconds; 29600 ms gives 30.
					int sec = (int) Math.round((double) millisUntilFinished / 1000);
					if (CameraDiscovery.this.progressListener != null)
						CameraDiscovery.this.progressListener.onProgress(sec);

					/* Send the broadcast on a parallel thread */
					new Thread(new Runnable() {
						@Override
						public void run() {
							String msg = CameraDiscovery.this.message;
							sendBroadcast(CameraDiscovery.this.context, CameraDiscovery.this.socket, msg);
						}
					}).start();
				}
			};
			timer.start();

			/* The following thread will last until the timeout--for constant discovery. */
			new Thread(new Runnable() {
				@Override
				public void run() {
					LinkedHashMap<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
					JSONObject json = null;
					JSONObject jsonResult = null;
					String ipAddr = null;
					String[] models = CameraDiscovery.this.models;
					List<String> acceptedModels = new ArrayList<String>(Arrays.asList(models));

					// Status values: 0 running, 1 matching camera found, -3 no socket, -4 timed
					// out, -5 stopped. The loop ends as soon as status leaves 0.
					while (status.get() == 0) {
						Log.i(TAG, "Status: " + status.get());

						String[] recvData = receiveResponse(socket);
						if (recvData != null) {
							ipAddr = recvData[0];
							String recvStr = recvData[1];
							try {
								json = new JSONObject(recvStr);
								// The loop ends right after status becomes 1, so jsonResult and
								// ipAddr then belong to the matching response.
								jsonResult = json;
								Logger.trace("startBcast thread() json: " + json.toString());

								if (!acceptedModels.contains(json.getString("model"))) /* accepted model only */
									continue;

								// A response missing "setup", "skypeId" or "id" throws
								// JSONException here and is skipped.
								int setup = json.getInt("setup");
								String skypeId = json.getString("skypeId");
								String deviceId = json.getString("id");

								switch (CameraDiscovery.this.mode) {
								case 0:
									Log.w(TAG, "BCAST_INSTALLED ");
									if (setup == 1)
										if (CameraDiscovery.this.skypeId.equals(skypeId))
											status.set(1); // OK
									break;
								case 1:
									Log.w(TAG, "BCAST_INSTALL_WITH_DEV_QR ");
									if (setup == 0)
										if (CameraDiscovery.this.deviceId.equals(deviceId))
											status.set(1); // OK
									break;
								case 2:
									Log.w(TAG, "BCAST_INSTALL_WITH_DEV_QR_MK2 ");
									// Modes 2 and 3 only collect devices and never set status 1.
									// They end only by timeout or stopDiscovery.
									if (setup == 0) {
										// Cameras answer every one-second broadcast, so each id is
										// added and reported once. The listener always gets the
										// same growing map, on this background thread.
										if (!devices.containsKey(deviceId)) {
											json.put("ip", ipAddr);
											devices.put(deviceId, json);
											if (CameraDiscovery.this.devicesListener != null)
												CameraDiscovery.this.devicesListener.onDevicesFound(devices);
										}
									}
									break;
								case 3:
									Log.w(TAG, "BCAST_INSTALL_WITHOUT_DEV_QR ");
									if (setup == 0) {
										// In mode 3, cameras reporting an empty skypeId are
										// ignored.
										if (skypeId.isEmpty())
											break;
										if (!devices.containsKey(deviceId)) {
											json.put("ip", ipAddr);
											devices.put(deviceId, json);
											if (CameraDiscovery.this.devicesListener != null)
												CameraDiscovery.this.devicesListener.onDevicesFound(devices);
										}
									}
									break;
								default:
									Logger.trace("DEFAULT ");
									break;
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					final int statusF = status.get();
					final JSONObject jsonResultF = statusF == 1 ? jsonResult : null;
					CameraDiscovery.this.timer.cancel();
					CameraDiscovery.this.socket.close();
					final String ipAddrF = (statusF == 1) ? ipAddr : null; /* null if it isn't found. */
					if (CameraDiscovery.this.resultListener != null) {
						// The result is delivered on the discovery thread, not the thread that
						// called startDiscovery.
						CameraDiscovery.this.resultListener.onResult(statusF, ipAddrF, jsonResultF);
					}
				}
			}).start();

		} else if (resultListener != null) {
			// Here the result is delivered synchronously on the caller's thread.
			resultListener.onResult(-3, null, null); // Socket couldn't be created
		}
	}

	/**
	 * 
	 * Stop the device searching.
	 * 
	 */
	public void stopDiscovery() {
		// Takes effect within about one receive timeout (1 s). Before startDiscovery has run,
		// status is null and this does nothing.
		final int STOP_BCAST = -5;
		if (status != null)
			status.set(STOP_BCAST);
	}

}
