/*
 * Queues configuration requests for one camera and sends them one at a time, either directly over
 * HTTP to the address found by local discovery or through a relay when discovery fails and
 * registration is allowed. Each public getter or setter builds either form parameters or a JSON
 * body and enqueues it with its callback. connect() then picks or reuses a transport and starts
 * the queue. Each response feeds the callback at the head of the queue, which parses it as a query
 * string or JSON and passes typed values to the caller. The queue then moves on until it is empty
 * and the client goes idle again.
 */
package com.evrolor.icamhd.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrolor.icam.CameraDiscovery;
import com.evrolor.icam.RelayClient;
import com.evrolor.icam.VersionComparator;
import com.evrolor.icam.ViewerList;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.NetworkUtils;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.DeviceModels;
import com.evrolor.icamhd.R;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraCgiClient {

	private static final String TAG = CameraCgiClient.class.getSimpleName();

	/**
	 * Used only by showError to show relay error messages; the context taken from it is what the
	 * HTTP, relay and discovery calls use.
	 */
	private Activity activity = null;
	private Context context = null;
	/**
	 * Set from the discovery result on a direct hit and cleared at the start of every fresh
	 * discovery, so it holds no address while discovery runs.
	 */
	private String host = null;
	private String firmwareVersion = null;
	/**
	 * Either "http" or "https", chosen from the discovery JSON's "https" flag; it forms the scheme
	 * of every direct URL.
	 */
	private String protocol = null;
	/**
	 * Read again from the selected camera's config in sendNext before each run of the queue, then
	 * added to every outgoing request.
	 */
	private String authCode = null;

	private com.loopj.android.http.AsyncHttpClient httpClient = null;
	private com.loopj.android.http.AsyncHttpResponseHandler httpResponseHandler = null;
	/**
	 * Carries requests when connectionMode is 2; its shared handler delivers every relay reply to
	 * onResponse, except for the registration call in connect.
	 */
	private RelayClient relayClient = null;
	private RelayClient.ResultCallback relayResponseHandler = null;
	// 0 = not connected, 1 = direct HTTP, 2 = relay
	private int connectionMode = 0;

	/**
	 * Recomputed on each fresh discovery; when false, a failed discovery fails the whole queue
	 * instead of trying the relay.
	 */
	private boolean needsRegister = true;
	/**
	 * Set after a successful relay registration so later connects can skip registering; cleared by
	 * relay code 4, a failed registration, or five minutes without a relay request.
	 */
	private boolean registered = false;

	/**
	 * Holds one callback per enqueued request in the same order; the in-flight callback stays at
	 * the head until its response arrives, while its request has already left pendingRequests.
	 */
	private Queue<ResponseCallback> pendingCallbacks = null;
	/**
	 * Each element is a RequestParams, a JSONObject carrying a "cgiPath" key, or null; dispatch
	 * decides the transport form from the type.
	 */
	private Queue<Object> pendingRequests = null;
	/**
	 * Stamped when the queue drains or fails; connect rediscovers when more than a minute has
	 * passed since then.
	 */
	private long lastIdleTime = 0;
	/**
	 * Stamped on every relay send; connect uses it to drop the registered flag after five minutes
	 * without relay traffic.
	 */
	private long lastRelayRequestTime = 0;

	/**
	 * Optional; told when a run of the queue starts and when it empties or fails.
	 */
	private StatusListener statusListener = null;
	private ConnectionListener connectionListener = null;

	/**
	 * Reused for every discovery; stopDiscovery cancels a search in progress.
	 */
	private CameraDiscovery pingClient = null;

	/**
	 * Guards both queues together so an enqueue from the caller's thread and a poll from a
	 * response thread see them paired.
	 */
	private Object queueLock = null;
	/**
	 * Gate for connect: only one connect runs until the queue drains or fails and this is set back
	 * to true.
	 */
	private boolean idle = true;
	private VersionComparator versionChecker = new VersionComparator();

	/**
	 * The activity must be non-null, since its application context is taken here; nothing is sent
	 * until connect is called.
	 */
	public CameraCgiClient(Activity activity) {
		this.activity = activity;
		context = activity.getApplicationContext();

		// With the loopj three-argument constructor the numbers are the HTTP and HTTPS ports, so
		// direct requests go to 1366 or 1367 unless the URL names a port.
		httpClient = new com.loopj.android.http.AsyncHttpClient(true, 1366, 1367);
		httpClient.setTimeout(10000);
		// No retries, so a failed request is reported once and the queue can move on or fail
		// without repeats.
		httpClient.setMaxRetriesAndTimeout(0, 0);

		// Shared by every direct request; success passes the raw body to onResponse, which hands
		// it to the head callback.
		httpResponseHandler = new com.loopj.android.http.AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				try {
					Logger.trace("Http Response: " + new String(binaryData, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				CameraCgiClient.this.onResponse(binaryData);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								byte[] binaryData, Throwable error) {
				Log.w(TAG, "Status Code: " + statusCode);
				Log.w(TAG, "Throwable: " + error.getClass().getSimpleName());

				// A connection timeout means the camera cannot be reached, so every queued
				// callback fails at once; any other failure completes only the current request,
				// with null data, and the queue goes on.
				if (error.getCause() instanceof ConnectTimeoutException) {
					failPending();
				} else {
					CameraCgiClient.this.onResponse(null);
				}
			}

		};

		relayClient = new RelayClient(context);
		// Shared by every relay query sent from sendParams and sendJson; the registration call in
		// connect uses its own callback.
		relayResponseHandler = new RelayClient.ResultCallback() {
			@Override
			public void onResultData(int result, byte[] data) {
				try {
					Logger.trace("Response: " + new String(data, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				CameraCgiClient.this.onResponse(data);
			}

			@Override
			public void onResult(int ret) {
				Log.w(TAG, "Return Code: " + ret);

				// After code 4 the next connect registers with the relay again before sending.
				if (ret == 4) {
					registered = false;
				}

				// Code -1 fails the whole queue and resets the mode; any other code completes just
				// the current request with null data, which the callback turns into onStatus(-1).
				if (ret == -1) {
					failPending();
				} else {
					CameraCgiClient.this.onResponse(null);
				}
			}

		};

		// Both queues are created empty here and only ever filled through enqueue, which keeps
		// them in step.
		pendingCallbacks = new LinkedList<ResponseCallback>();
		pendingRequests = new LinkedList<Object>();

		// Discovery matches answers against the model list in DeviceModels.
		pingClient = new CameraDiscovery("ping", DeviceModels.models);
		queueLock = new Object();
	}

	/**
	 * Assumes a non-null request; a null request never reaches here because processNext handles it
	 * before dispatch.
	 */
	private void dispatch(Object request) {
		if (request instanceof com.loopj.android.http.RequestParams) {
			sendParams((com.loopj.android.http.RequestParams) request);
		} else {
			sendJson((JSONObject) request);
		}
	}

	/**
	 * Sends form parameters to the fixed "cgiParser.cgi" endpoint; the reply is a query string
	 * that QueryCallback subclasses parse.
	 */
	private void sendParams(com.loopj.android.http.RequestParams request) {
		Logger.trace(request.toString());
		// Put after the trace so the auth code is not logged; the request object is changed in
		// place.
		request.put("authCode", authCode);
		if (connectionMode == 1) {
			final String url = String.format("%s://%s/%s", protocol, host, "cgiParser.cgi");
			httpClient.post(context, url, request, httpResponseHandler);
		} else if (connectionMode == 2) {
			lastRelayRequestTime = System.currentTimeMillis();
			relayClient.sendQuery("cgiParser.cgi",
					request.toString(), relayResponseHandler);
		}
	}

	private void sendJson(JSONObject request) {
		String cgiPath = request.optString("cgiPath");
		// The path is stripped so it is not sent as a body field; the object is changed in place,
		// so a request cannot be dispatched twice with its path.
		request.remove("cgiPath");
		Logger.trace(cgiPath+": "+request.toString());
		try {
			request.put("authCode", authCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (connectionMode == 1) {
			final String url = String.format("%s://%s/%s", protocol, host, cgiPath);
			try {
				StringEntity entity = new StringEntity(request.toString(), "UTF-8");
				httpClient.post(context, url, entity, "application/json", httpResponseHandler);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (connectionMode == 2) {
			lastRelayRequestTime = System.currentTimeMillis();
			relayClient.sendQuery(cgiPath,
					request.toString(), relayResponseHandler);
		}
	}

	/**
	 * Cancels direct requests in flight and drops the relay link; queued requests and callbacks
	 * are left in place.
	 */
	public void stop() {
		httpClient.cancelAllRequests(true);
		relayClient.disconnect();
	}

	/**
	 * The request and callback are added under one lock so their order stays paired; nothing is
	 * sent until connect starts the queue.
	 */
	private void enqueue(Object request, ResponseCallback handler) {
		synchronized (queueLock) {
			pendingRequests.add(request);
			pendingCallbacks.add(handler);
		}
	}

	/**
	 * Builds a ViewerList from the top-level "viewerUuid" and the "viewerList" array; a missing
	 * array is caught, giving a list with only the uuid set.
	 */
	public static ViewerList parseViewerList(JSONObject json){
		ViewerList list = new ViewerList();
		try {
			String uuid = json.optString("viewerUuid", "");
			list.setViewerUuid(uuid);

			JSONArray jsonArray = json.getJSONArray("viewerList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject current = (JSONObject)jsonArray.get(i);
				String name = current.optString("viewerName", "");
				int type = current.optInt("type", -1);
				String cred = current.optString("credential", "");
				String passcode = current.optString("passCode", "");

				// An entry is skipped when any field is missing or empty, or the top-level uuid is
				// empty, so an empty uuid yields an empty list.
				if (name.isEmpty() || type == -1
						|| cred.isEmpty() || passcode.isEmpty() || uuid.isEmpty()) {
					Log.e(TAG, "Viewer argument is empty");
				} else {
					ViewerList.Viewer viewerConf = new ViewerList.Viewer(name, type, cred, passcode);
					list.addViewer(viewerConf);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}


	//================================================================
	// GET
	//================================================================

	public void downloadDefaultFile(VoidResponseListener handler) {
		// A null request makes processNext call onResponse(null) straight away, so the handler's
		// onDone runs without any network traffic.
		enqueue(null, handler);
	}

	/**
	 * The reply is handed over as raw bytes by ByteResponseListener, not parsed as a query string.
	 */
	public void downloadFile(String filePath, ByteResponseListener handler) {
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams();
		request.put("CMD", "downloadFile");
		request.put("filePath", filePath);

		enqueue(request, handler);
	}

	public void getAlert(GetAlertListener handler) {
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams();
		request.put("CMD", "getAlert");
		// The mask is sent as lowercase hex without a prefix, "fcf3"; it equals the union of every
		// bit setAlert can write: 0xC3 | 0x30 | 0xFC00.
		request.put("getMask", Integer.toHexString(0xFCF3));

		enqueue(request, handler);
	}

	public void getIo(GetIoListener handler) {
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams();
		request.put("CMD", "getIO");
		// Sent as "4f", the union of setIo's three masks: 0x01 | 0x0E | 0x40.
		request.put("getMask", Integer.toHexString(0x004F));

		enqueue(request, handler);
	}

	/**
	 * Numbers are sent as strings here; GetRecordListListener reads the first element of the
	 * reply's top-level "list".
	 */
	public void getRecord(GetRecordListListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getRec");
			json.put("start", "0");
			json.put("num", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	/**
	 * Reads one block of record entries, starting at 0 with count 4; GetRecordListener reads only
	 * the first entry of rec.list.
	 */
	public void getAllConfigRecord(GetRecordListener handler) {
		JSONObject json = new JSONObject();
		JSONObject jsonBasic = new JSONObject();
		try {
			json.put("cgiPath", "getAllCfg");
			jsonBasic.put("start", 0);
			jsonBasic.put("num", 4);
			json.put("rec", jsonBasic);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	/**
	 * An empty value for a section key asks getAllCfg for that section only; the reply's "sd"
	 * object feeds GetSdStatusListener.
	 */
	public void getSdStatus(GetSdStatusListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getAllCfg");
			json.put("sd", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void getTime(GetTimeListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void getIoBit4(GetIoBit4Listener handler) {
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams();
		request.put("CMD", "getIO");
		request.put("getMask", Integer.toHexString(0x0010));

		enqueue(request, handler);
	}

	public void getPrivacyMode(GetPrivacyModeListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getPrivacyMode");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void getGoogleDriveUpload(GetGoogleDriveListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getGoogleDriveUpload");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void getSkypeFullName(GetSkypeFullNameListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getSkypeFullName");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void getAccessPoints(GetAccessPointsListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getAp");
			json.put("start", 0);
			json.put("num", 4);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void getUuid(GetUuidListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "setCfg");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	/**
	 * The snapshot key is only added when isqVGA is false, so the qVGA case sends a bare setCfg
	 * request.
	 */
	public void setSnapshot(boolean isqVGA,GetSnapshotListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "setCfg");
			if (!isqVGA) {
				json.put("snapshot", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void getPlayCtrl(GetPlayCtrlListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getPlayCtrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void getPlayingFile(GetPlayingFileListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getPlayingFile");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	/**
	 * Lists the given directory with a fixed "mp3" extension; the reply's "list" array reaches the
	 * handler unchanged.
	 */
	public void getFileList(String dir, GetFileListListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getFileList");
			json.put("path", dir);
			json.put("ext", "mp3");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void getFwVersion(GetFwVersionListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getFwVer");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void getSerialNumber(GetSerialNoListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "getSerialNo");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	/**
	 * The reply carries the updated viewer list and the new entry's index, both read by
	 * CreateViewerCredListener.
	 */
	public void createViewerCred(String name,int type, CreateViewerCredListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "createCred");
			json.put("viewerName", name);
			json.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	/**
	 * The array is sent as given; the reply's remaining viewers are parsed with parseViewerList.
	 */
	public void removeViewerCred(JSONArray viewerList,RemoveViewerCredListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "removeCred");
			json.put("viewerList", viewerList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}


	/**
	 * Asks for every section at once; the reply shape these keys produce is what
	 * GetAllConfigListener parses section by section.
	 */
	public void getAllConfig(GetAllConfigListener handler) {
		JSONObject json = new JSONObject();
		JSONObject jsonMask = new JSONObject();
		JSONObject jsonVal = new JSONObject();
		JSONObject jsonAp = new JSONObject();
		try {
			json.put("cgiPath", "getAllCfg");
			json.put("privacyMode", "");
			// The same mask object is shared by "alert" and "io"; the mask is sent as the string
			// "0xFFFF", not as a number.
			jsonMask.put("mask", "0xFFFF");
			json.put("alert", jsonMask);
			json.put("io", jsonMask);
			jsonVal.put("start", 0);
			jsonVal.put("num", 1);
			json.put("rec", jsonVal);
			json.put("sd", "");
			json.put("gdu", "");
			json.put("time", "");
			json.put("osd", "");
			json.put("skypeFullName", "");
			jsonAp.put("start", 0);
			jsonAp.put("num", 4);
			json.put("ap", jsonAp);
			json.put("viewerList", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	//================================================================
	// SET
	//================================================================

	public void setAlert(int isAlert, int soundDiff, int alertSelect, int ioAlert, SetAlertListener handler) {
		// Builds a mask and value pair so the camera changes only the fields the caller passes; -1
		// leaves a field as is. For isAlert=1 and soundDiff=0 only: value = 0x81 | 0x80 = 0x81,
		// mask = 0xC1 | 0xC2 = 0xC3, sent as "c3" and "81".
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams();

		int bitMask = 0;
		int value = 0;

		// Both boolean fields set 0x80 in the value and 0x40 in the mask, so either one alone
		// still writes those shared bits.
		if (isAlert != -1) {
			value |= (0x80 | ((isAlert == 0) ? 0 : 1));
			bitMask |= 0x81 | 0x40;
		}

		if (soundDiff != -1) {
			value |= (0x80 | ((soundDiff == 0) ? 0 : 2));
			bitMask |= 0x82 | 0x40;
		}

		// alertSelect is ORed in as given, while only mask bits 0x30 are written.
		if (alertSelect != -1) {
			value |= (alertSelect);
			bitMask |= 0x30;
		}

		// Writes the whole 0xFC00 range: for ioAlert=1 the value gets 0xC00, and for ioAlert=0 it
		// gets 0x400.
		if (ioAlert != -1) {
			value |= (0x400 | ((ioAlert == 0) ? 0 : 0x800));
			bitMask |= 0xFC00;
		}

		request.put("CMD", "setAlert");
		// Integer.toHexString gives lowercase hex without "0x", the form the get listeners also
		// accept.
		request.put("setMask", Integer.toHexString(bitMask));
		request.put("setValue", Integer.toHexString(value));

		enqueue(request, handler);
	}

	/**
	 * io0=1, io1=4, io6=0 gives value 0x01 | 0x06 = 0x07 and mask 0x01 | 0x0E | 0x40 = 0x4F, sent
	 * as "7" and "4f"; -1 skips a field.
	 */
	public void setIo(int io0, int io1, int io6, SetIoListener handler) {
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams();

		int bitMask = 0;
		int value = 0;

		if (io0 != -1) {
			value |= ((io0 == 0) ? 0 : 1);
			bitMask |= 0x01;
		}

		if (io1 != -1) {
			// io1 is ORed in as given with 0x02 forced on, while the mask covers 0x02 to 0x08, so
			// only those bits of io1 take effect.
			value |= (io1 | 0x02);
			bitMask |= 0x02 | 0x04 | 0x08;
		}

		if (io6 != -1) {
			value |= ((io6 == 0) ? 0 : 0x40);
			bitMask |= 0x40;
		}

		request.put("CMD", "setIO");
		request.put("setMask", Integer.toHexString(bitMask));
		request.put("setValue", Integer.toHexString(value));

		enqueue(request, handler);
	}

	/**
	 * Writes one entry at index 0 with fixed start, duration, split, repeat and interval values;
	 * only enable and resolution come from the arguments.
	 */
	public void setRecord(boolean isEnable, int resolution, long start, long end, SetRecordListener handler) {
		JSONObject json = new JSONObject();
		JSONObject jsonBasic = new JSONObject();
		JSONArray jsonVal = new JSONArray();

		try {
			json.put("cgiPath", "setRec");
			jsonBasic.put("index", 0);
			jsonBasic.put("enable", (isEnable ? 1 : 0));
			jsonBasic.put("resolution", resolution);
			jsonBasic.put("start", 1);
			jsonBasic.put("duration", 0x7ffffffe);
			jsonBasic.put("split", 720);
			jsonBasic.put("repeat", 1);
			jsonBasic.put("interval", 0);
			jsonVal.put(jsonBasic);
			json.put("num", "1");
			json.put("list", jsonVal);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void setTime(int zone, String zoneStr, SetTimeListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "setTime");
			json.put("zone", zone);
			json.put("zoneStr", zoneStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	/**
	 * Mask 0x0010 limits the write to this one bit, so enable sends value "10" and disable sends
	 * "0".
	 */
	public void setIoBit4(boolean enable, SetIoBit4Listener handler) {
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams();

		int value = enable ? 0x0010 : 0;

		request.put("CMD", "setIO");
		request.put("setMask", Integer.toHexString(0x0010));
		request.put("setValue", Integer.toHexString(value));

		enqueue(request, handler);
	}

	/**
	 * Same single-bit form as setIoBit4 but for the "setEng" command and bit 0x0002.
	 */
	public void setEngMode(boolean enable, SetEngModeListener handler) {
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams();

		int value = enable ? 0x0002 : 0;

		request.put("CMD", "setEng");
		request.put("setMask", Integer.toHexString(0x0002));
		request.put("setValue", Integer.toHexString(value));

		enqueue(request, handler);
	}

	public void setPrivacyMode(boolean enable, SetPrivacyModeListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "setCfg");
			json.put("privacyMode", (enable ? 1 : 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	/**
	 * Returns this so several set calls can be chained before connect; each call still adds its
	 * own queue entry.
	 */
	public CameraCgiClient setAllConfig(int privacyMode, int snapshot, SetAllConfigListener handler) {
		JSONObject json = new JSONObject();
		JSONObject jsonOsd = new JSONObject();
		try {

			// -1 omits a key, so {"osd":{}} with save 1 is sent when both are -1; privacyMode is
			// sent under the osd key "rec".
			if(privacyMode!= -1) {
				jsonOsd.put("rec",privacyMode);
			}

			if(snapshot != -1){
				jsonOsd.put("snapshot",snapshot);
			}

			json.put("cgiPath", "setAllCfg");
			json.put("osd", jsonOsd);
			json.put("save", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
		return this;
	}

	/**
	 * Single-bit write of 0x8000; returns this for chaining.
	 */
	public CameraCgiClient setIoBit15(boolean enable, SetIoBit15Listener handler) {
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams();

		int value = enable ? 0x8000 : 0;

		request.put("CMD", "setIO");
		request.put("setMask", Integer.toHexString(0x8000));
		request.put("setValue", Integer.toHexString(value));

		enqueue(request, handler);
		return this;
	}

	public CameraCgiClient setIoBit12(boolean enable, SetIoBit12Listener handler) {
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams();

		int value = enable ? 0x1000 : 0;

		request.put("CMD", "setIO");
		request.put("setMask", Integer.toHexString(0x1000));
		request.put("setValue", Integer.toHexString(value));

		enqueue(request, handler);
		return this;
	}

	/**
	 * -1 for the ints and null for the strings leave a key out, so the camera only receives the
	 * fields being changed.
	 */
	public void setGoogleDriveUpload(int mode, int privacyStatus, String clientId, String clientSecret, String token, String account, SetGoogleDriveListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "setGoogleDriveUpload");
			if(mode != -1){
				json.put("mode", mode);
			}
			if(privacyStatus != -1){
				json.put("privacyStatus", privacyStatus);
			}
			if(clientId != null){
				json.put("clientId", clientId);
			}
			if(clientSecret != null){
				json.put("clientSecret", clientSecret);
			}
			if(token != null){
				json.put("token", token);
			}
			if(account != null){
				json.put("account", account);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void setSkypeFullName(String name, SetSkypeFullNameListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "setCfg");
			json.put("skypeFullName", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void setAccessPoints(JSONArray list, SetAccessPointsListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "setAp");
			json.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	/**
	 * Any of mode, vol and repeat can be -1 to leave that key out.
	 */
	public void setPlayCtrl(int mode, int vol, int repeat, SetPlayCtrlListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "setPlayCtrl");
			if(mode != -1){
				json.put("mode", mode);
			}
			if(vol != -1){
				json.put("vol", vol);
			}
			if(repeat != -1){
				json.put("repeat", repeat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	/**
	 * A null name sends only the path.
	 */
	public void setPlayingFile(String name, SetPlayingFileListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "setPlayingFile");
			if(name != null){
				json.put("name", name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		enqueue(json, handler);
	}

	public void stopPlay(StopPlayListener handler) {
			JSONObject json = new JSONObject();
			try {
				json.put("cgiPath", "stopPlay");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			enqueue(json, handler);
	}

	public void reboot(RebootListener handler) {
		JSONObject json = new JSONObject();
		try {
			json.put("cgiPath", "reboot");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		enqueue(json, handler);
	}


	//================================================================
	// Listeners and connection
	//================================================================

	public void setStatusListener(StatusListener listener) {
		this.statusListener = listener;
	}

	public void setConnectionListener(ConnectionListener listener) {
		this.connectionListener = listener;
	}

	public void stopDiscovery() {
		pingClient.stopDiscovery();
	}

	/**
	 * Starts sending the queue, reusing the current transport unless a new discovery is needed.
	 * Does nothing while a previous run is active. timeoutSeconds of -1 means 3 seconds;
	 * allowRegister permits the relay fallback; updateVersion saves a changed firmware version to
	 * the camera config.
	 */
	public void connect(final boolean hard, final int timeoutSeconds, final boolean allowRegister, final boolean updateVersion) {
		if (idle) {
			idle = false;
			final long now = System.currentTimeMillis();
			// Registration is treated as stale once five minutes pass with no relay request, so
			// the relay path registers again.
			if (now - lastRelayRequestTime > 300000) { // 5 min
				registered = false;
			}

			// Rediscovers when forced, when no transport is known, or when the queue has been idle
			// for over a minute; otherwise the old host or relay mode is reused.
			if (hard ||
					connectionMode == 0 ||
					now - lastIdleTime > 60000) { // 1 min

				final String cameraId = CameraConfig.getInstance().getSelectedCamera().getCameraId();
				final String macAddress = CameraConfig.getInstance().getSelectedCamera().getMacAddress();
				final String uuid = CameraConfig.getInstance().getSelectedCamera().getUuid();
				final String savedVersion = CameraConfig.getInstance().getSelectedCamera().getFirmwareVersion();

				// Relay fallback needs permission, a non-empty uuid, and firmware at v1.0.4
				// or later as compared by VersionComparator.
				needsRegister = allowRegister
						&& !uuid.isEmpty()
						&& versionChecker.compareVersions(savedVersion, "v1.0.4") >= 0;

				// Cleared so nothing reads a stale address or protocol while discovery is running.
				host = null;
				firmwareVersion = null;
				protocol = null;

				if (connectionListener != null) {
					connectionListener.onConnecting();
				}
				pingClient.startDiscovery(context,
						cameraId,
						null,
						0,
						(timeoutSeconds == -1)
								? 3
								: timeoutSeconds,
						null,
						null,
						new CameraDiscovery.ResultListener() {
							@Override
							public void onResult(int status, String host,
												 JSONObject json) {
								// Only status 1 counts as a direct hit; -5 is ignored, and every
								// other status is treated as a failure.
								switch (status) {
									// Nothing is sent, no listener is told, and idle stays false.
									case -5:
										break;

									// Listeners hear of the connection before protocol and mode
									// are set, but sendNext runs only after both are set, so the
									// first request uses the new host.
									case 1:
										CameraCgiClient.this.host = host;
										firmwareVersion = NetworkUtils.getFormattedVersion(json);
										if (updateVersion && !savedVersion.equals(firmwareVersion)) {
											CameraConfig.getInstance().getSelectedCamera().setFirmwareVersion(firmwareVersion);
										}
										if (connectionListener != null) {
											connectionListener.onConnected(CameraCgiClient.this.host, firmwareVersion);
										}
										// The https flag defaults to 0, so a reply without it
										// gives "http".
										protocol = json.optInt("https", 0) == 1
												? "https" : "http";
										connectionMode = 1;
										sendNext();
										break;

									// onFailed is reported even when the relay is tried next, so
									// the listener sees a failure before any relay send.
									default:
										if (connectionListener != null) {
											connectionListener.onFailed();
										}
										// If the relay is allowed, either register first or, when
										// already registered, switch to relay mode and send at
										// once.
										if (needsRegister) {
											// Registration success sets relay mode and starts the
											// queue; failure disables the relay for this
											// connection, fails every queued callback, and may
											// show an error.
											if (!registered) {
												relayClient.registerApp(cameraId,
														macAddress,
														uuid,
														new RelayClient.ResultCallback() {
															@Override
															public void onResultData(int resultCode, byte[] data) {
																registered = true;
																connectionMode = 2;
																Log.i(TAG, "Register app is done.");
																sendNext();
															}

															@Override
															public void onResult(int errCode) {
																// Set false so a later failed discovery in this same
																// connect cycle does not try the relay again until
																// the next fresh discovery recomputes it.
																needsRegister = false;
																registered = false;
																failPending();
																showError(errCode);
															}
														}
												);
											} else {
												// Registration from an earlier connect is still
												// fresh, so queries go straight through the relay.
												connectionMode = 2;
												sendNext();
											}
										} else {
											// This path posts the queue failure to the main
											// looper, so the callbacks' onStatus(-1) runs on the
											// UI thread.
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													failPending();
												}
											});
										}
										break;
								}
							}
						}
				);
			} else {
				// The reuse path sends from a new thread, so the first request goes out off the
				// caller's thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendNext();
					}
				}).start();
			}
		}
	}

	/**
	 * A normal connect: discovery only if needed, 3-second timeout, relay allowed, and the stored
	 * firmware version updated.
	 */
	public void reconnect() {
		connect(false, -1, true, true);
	}

	/**
	 * Starts a run of the queue if a callback is waiting; with an empty queue nothing happens and
	 * idle is not reset.
	 */
	private void sendNext() {
		ResponseCallback current;
		synchronized (queueLock) {
			current = pendingCallbacks.peek();
		}

		if (current != null) {
			// 0 for callbacks that return data, 1 for plain acknowledgements
			final int type = current instanceof BaseCallback ? 0 : 1;

			if (statusListener != null) {
				statusListener.onQueueStart(type);
			}

			// Re-read on each run so a changed auth code in the config takes effect on the next
			// batch.
			authCode = CameraConfig.getInstance().getSelectedCamera().getAuthCode();
			processNext();
		}
	}

	/**
	 * Sends the next request while its callback stays at the head of pendingCallbacks, where
	 * onResponse will later poll it.
	 */
	private void processNext() {
		Object request;
		ResponseCallback current;
		synchronized (queueLock) {
			request = pendingRequests.poll();
			current = pendingCallbacks.peek();
		}

		// A non-null request is sent with onStart called first; a null request, as queued by
		// downloadDefaultFile, is completed at once through onResponse(null).
		if (request != null) {
			current.onStart();
			dispatch(request);
		} else {
			onResponse(null);
		}
	}

	/**
	 * Drains both queues, giving each callback onStart and then onStatus(-1), then marks the
	 * client idle. Since connectionMode is reset to 0, the next connect always rediscovers.
	 */
	private void failPending() {
		connectionMode = 0;

		while (true) {
			ResponseCallback callback;
			synchronized (queueLock) {
				// Both queues are polled together each pass; the loop ends only when
				// pendingCallbacks is empty.
				pendingRequests.poll();
				callback = pendingCallbacks.poll();
			}

			if (callback == null) {
				lastIdleTime = System.currentTimeMillis();
				if (statusListener != null) {
					statusListener.onQueueEmpty();
				}
				idle = true;

				return;
			} else {
				callback.onStart();
				callback.onStatus(-1);
			}
		}
	}

	/**
	 * Completes the head callback with the reply bytes, or null on failure, then either sends the
	 * next request or marks the queue empty and idle. Assumes a callback is waiting.
	 */
	private void onResponse(byte[] data) {
		ResponseCallback current;

		synchronized (queueLock) {
			// Polled rather than peeked, so the callback is removed before it runs and a new
			// enqueue from inside it lands behind any requests already waiting.
			current = pendingCallbacks.poll();
		}

		current.onBytes(data);
		boolean empty;

		synchronized (queueLock) {
			empty = pendingCallbacks.isEmpty();
		}

		// The emptiness check comes after the callback runs, so requests enqueued from within a
		// callback are sent in the same run.
		if (!empty) {
			processNext();
		} else {
			// This timestamp drives connect's one-minute rediscovery rule.
			lastIdleTime = System.currentTimeMillis();
			if (statusListener != null) {
				statusListener.onQueueEmpty();
			}
			idle = true;
		}
	}

	public String getHost() {
		return host;
	}

	public int getMode() {
		return connectionMode;
	}

	/**
	 * Only relay codes 2 and 8 show a message; other codes show nothing. Called from the
	 * registration callback's thread.
	 */
	private void showError(int errorCode) {
		if (activity == null) {
			throw new RuntimeException();
		}
		switch (errorCode) {
			case 2:
				UiUtils.showErrorRes(activity, R.string.relay_ret_no_dev_online, false);
				break;

			case 8:
				UiUtils.showErrorRes(activity, R.string.relay_ret_not_owner, false);
				break;

			default:
				break;
		}
	}

	/**
	 * Marks callbacks that return data, which sendNext reports as type 0; NoArgCallback and its
	 * subclasses are reported as type 1.
	 */
	public static abstract class BaseCallback extends ResponseCallback {
	}

	/**
	 * For acknowledgement-only commands: a reply with status 0 becomes onNoArgResult, other
	 * statuses go to onStatus.
	 */
	public static abstract class NoArgCallback extends ResponseCallback {
		@Override public void onJson(JSONObject json) { onNoArgResult(); }
		public abstract void onNoArgResult();
	}

	/**
	 * Parses the reply as JSON; used by setters sent through sendJson.
	 */
	public static abstract class JsonNoArgCallback extends NoArgCallback {
		@Override public void onBytes(byte[] data) { handleJsonBytes(data); }
	}

	/**
	 * Parses the reply as a query string; used by setters sent through sendParams.
	 */
	public static abstract class QueryNoArgCallback extends NoArgCallback {
		@Override public void onBytes(byte[] data) { handleQueryBytes(data); }
	}

	public static abstract class JsonCallback extends BaseCallback {
		@Override public void onBytes(byte[] data) { handleJsonBytes(data); }
	}

	public static abstract class QueryCallback extends BaseCallback {
		@Override public void onBytes(byte[] data) { handleQueryBytes(data); }
	}

	/**
	 * Base of every callback. onStart runs just before the request is sent or failed, then exactly
	 * one of onJson or onStatus follows in the standard subclasses, except where onBytes is
	 * overridden.
	 */
	public static abstract class ResponseCallback {

		public void onStart() { }
		public abstract void onStatus(int errorCode);
		public abstract void onJson(JSONObject json);
		public abstract void onBytes(byte[] data);

		/**
		 * Turns "status=0&getValue=0x81" into {"status":"0","getValue":"0x81"}; values stay
		 * strings, and optInt later converts "0" to 0.
		 */
		private JSONObject parseQuery(String string) throws JSONException {
			JSONObject json = new JSONObject();
			String[] parts = string.split("&");
			for (String part:parts) {
				// The limit -1 keeps a trailing empty value, so "a=" gives "a" and "".
				String[] keyVal = part.split("=", -1);
				json.put(keyVal[0], keyVal[1]);
			}
			return json;
		}

		/**
		 * Null data, a parse failure or a missing status all end in onStatus(-1); status 0 goes to
		 * onJson with the whole parsed map.
		 */
		protected void handleQueryBytes(byte[] data) {
			if (data != null) {
				try {
					String queryString = new String(data, "UTF-8");
					JSONObject json = parseQuery(queryString);
					// A missing status counts as -1, so a reply without one is never treated as
					// success.
					int error = json.optInt("status", -1);
					if (error == 0) {
						onJson(json);
						return;
					} else {
						onStatus(error);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			onStatus(-1);
		}

		/**
		 * Same rule as the query form, applied to a JSON body: status 0 calls onJson, any other
		 * status calls onStatus with it, and null or bad JSON gives -1.
		 */
		protected void handleJsonBytes(byte[] data) {
			if (data != null) {
				try {
					String jsonString = new String(data, "UTF-8");
					JSONObject json = new JSONObject(jsonString);
					int status = json.optInt("status", -1);
					if (status == 0) {
						onJson(json);
						return;
					} else {
						onStatus(status);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			onStatus(-1);
		}
	}

	//================================================================
	// GET
	//================================================================

	public static abstract class VoidResponseListener extends JsonCallback {
		/**
		 * onBytes is overridden to ignore the data, so onDone runs for any reply, including the
		 * null that a null request produces.
		 */
		@Override public void onJson(JSONObject json) { }
		@Override public void onBytes(byte[] data) { onDone(); }
		public abstract void onDone();
	}

	/**
	 * Skips status parsing: any non-null body goes to onRawBytes as is; only a null reply becomes
	 * onStatus(-1).
	 */
	public static abstract class ByteResponseListener extends QueryCallback {
		@Override public void onJson(JSONObject json) { }
		@Override public void onBytes(byte[] data) {
			if (data != null) {
				onRawBytes(data);
			} else {
				onStatus(-1);
			}
		}
		public abstract void onRawBytes(byte[] data);
	}

	/**
	 * Decodes the alert word written by setAlert.
	 */
	public static abstract class GetAlertListener extends QueryCallback {
		@Override
		public void onJson(JSONObject json) {
			String valueStr = json.optString("getValue");
			// Accepts both "0x81" and "81", skipping the prefix before hex parsing.
			int offset = valueStr.startsWith("0x") ? 2 : 0;
			int value = Integer.parseInt(valueStr.substring(offset), 16);

			// The two booleans need bit 0x80 as well as their own bit, so 0x81 gives isAlert true
			// and soundDiff false, but 0x01 gives both false.
			boolean isAlert = (value & 0x80) != 0 && (value & 0x01) != 0;
			boolean soundDiff = (value & 0x80) != 0 && (value & 0x02) != 0;
			int alertSelect = value & 0x30;
			boolean ioAlert = (value & 0x800) != 0;

			onAlert(isAlert, soundDiff, alertSelect, ioAlert);
		}
		public abstract void onAlert(boolean isAlert, boolean soundDiff,
										int alertSelect, boolean ioAlert);
	}

	/**
	 * Decodes the IO word written by setIo.
	 */
	public static abstract class GetIoListener extends QueryCallback {
		@Override
		public void onJson(JSONObject json) {
			String valueStr = json.optString("getValue");
			int offset = valueStr.startsWith("0x") ? 2 : 0;
			int value = Integer.parseInt(valueStr.substring(offset), 16);

			boolean io0 = (value & 0x01) != 0;
			boolean io1 = (value & 0x02) != 0;
			// ioSub keeps bits 0x0C in place, unshifted, and is 0 when bit 0x02 is clear; for 0x0F
			// it is 0x0C.
			int ioSub = io1 ? (value & 0xC) : 0;
			boolean io6 = (value & 0x40) != 0;

			onIo(io0, ioSub, io6);
		}
		public abstract void onIo(boolean io0, int ioSub, boolean io6);
	}

	/**
	 * Reads rec.list[0] of a getAllCfg reply; when it is missing, the defaults are reported:
	 * disabled, resolution 2, zero times, status -1.
	 */
	public static abstract class GetRecordListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {

			int status = -1;
			boolean isEnable = false;
			int resolution = 2;
			long start =0;
			long end =0;
			try {
				JSONObject recJson = (JSONObject) json.getJSONObject("rec").getJSONArray("list").get(0);
				isEnable = recJson.optInt("enable") == 1;
				resolution = recJson.optInt("resolution", 2);
				// Seconds become milliseconds, and end is start plus duration: start 10 and
				// duration 60 give 10000 and 70000.
				start = recJson.optLong("start") * 1000;
				end =  (recJson.optLong("duration") * 1000) + start;
				status = recJson.optInt("status", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			onRecord(isEnable,resolution,start,end,status);
		}
		public abstract void onRecord(boolean isEnable,int resolution,long start,long end,int status);
	}

	/**
	 * Same decoding as GetRecordListener, but the entry comes from the top-level "list" of a
	 * getRec reply.
	 */
	public static abstract class GetRecordListListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			int status = -1;
			boolean isEnable = false;
			int resolution = 2;
			long start =0;
			long end =0;
			try {
				JSONObject recJson = (JSONObject) json.getJSONArray("list").get(0);
				isEnable = recJson.optInt("enable") == 1;
				resolution = recJson.optInt("resolution", 2);
				start = recJson.optLong("start") * 1000;
				end =  (recJson.optLong("duration") * 1000) + start;
				status = recJson.optInt("status", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			onRecordList(isEnable,resolution,start,end,status);
		}
		public abstract void onRecordList(boolean isEnable,int resolution,long start,long end,int status);
	}

	/**
	 * When "sd" is missing, status -1 and zero sizes are reported; when present, a missing status
	 * reads as 0.
	 */
	public static abstract class GetSdStatusListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			int st = -1;
			long total = 0;
			long free = 0;
			try {
				JSONObject sdJson = json.getJSONObject("sd");
				st = sdJson.optInt("status");
				total = sdJson.optLong("total");
				free = sdJson.optLong("free");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			onSdStatus(st,total,free);
		}
		public abstract void onSdStatus(int st,long total,long free);
	}

	public static abstract class GetTimeListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			int zone = json.optInt("zone");
			String zoneStr = json.optString("zoneStr");
			onTime(zone,zoneStr);
		}
		public abstract void onTime(int zone,String zoneStr);
	}

	/**
	 * Reports whether bit 0x0010 is set in the returned IO word.
	 */
	public static abstract class GetIoBit4Listener extends QueryCallback {
		@Override
		public void onJson(JSONObject json) {
			String valueStr = json.optString("getValue");
			int offset = valueStr.startsWith("0x") ? 2 : 0;
			int value = Integer.parseInt(valueStr.substring(offset), 16);
			boolean bit4 = (value & 0x0010) != 0;
			onIoBit4(bit4);
		}
		public abstract void onIoBit4(boolean isOn);
	}

	/**
	 * Reads osd.rec and osd.snapshot as flags; if "osd" is missing, onOsd is not called at all.
	 */
	public static abstract class GetOsdListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			try {
				JSONObject osdJson= json.getJSONObject("osd");
				boolean rec = osdJson.optInt("rec") ==1;
				boolean snapshot = osdJson.optInt("snapshot") ==1;
				onOsd(rec,snapshot);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		public abstract void onOsd(boolean rec,boolean snapshot);
	}

	/**
	 * Reports whether bit 0x1000 is set in the returned IO word.
	 */
	public static abstract class GetIoBit12Listener extends QueryCallback {
		@Override
		public void onJson(JSONObject json) {
			String valueStr = json.optString("getValue");
			int offset = valueStr.startsWith("0x") ? 2 : 0;
			int value = Integer.parseInt(valueStr.substring(offset), 16);
			boolean bit12 = (value & 0x1000) != 0;
			onIoBit12(bit12);
		}
		public abstract void onIoBit12(boolean isOn);

	}

	public static abstract class GetIoBit15Listener extends QueryCallback {
		@Override
		public void onJson(JSONObject json) {
			String valueStr = json.optString("getValue");
			int offset = valueStr.startsWith("0x") ? 2 : 0;
			int value = Integer.parseInt(valueStr.substring(offset), 16);
			boolean bit15 = (value & 0x8000) != 0;
			onIoBit15(bit15);
		}
		public abstract void onIoBit15(boolean isOn);
	}

	/**
	 * Only a privacyMode of exactly 1 counts as enabled; a missing key reads as 0.
	 */
	public static abstract class GetPrivacyModeListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			boolean isEnabled = json.optInt("privacyMode") == 1;
			onPrivacyMode(isEnabled);
		}
		public abstract void onPrivacyMode(boolean isEnabled);
	}

	public static abstract class GetGoogleDriveListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			int mode = json.optInt("mode");
			int privacyStatus = json.optInt("privacyStatus");
			String clientId = json.optString("clientId");
			String clientSecret = json.optString("clientSecret");
			String token = json.optString("token");
			String account = json.optString("account");
			onGoogleDrive(mode,privacyStatus,clientId,clientSecret,token,account);
		}
		public abstract void onGoogleDrive(int mode,int privacyStatus,String clientId,String clientSecret,String token,String account);
	}

	public static abstract class GetSkypeFullNameListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			String name = json.optString("name");
			onSkypeFullName(name);
		}
		public abstract void onSkypeFullName(String skypeFullName);
	}

	/**
	 * Passes the "list" array through as is, or null when the key is missing.
	 */
	public static abstract class GetAccessPointsListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			JSONArray list = json.optJSONArray("list");
			onAccessPoints(list);
		}
		public abstract void onAccessPoints(JSONArray list);
	}

	public static abstract class GetPlayCtrlListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			boolean mode = json.optInt("mode") == 1;
			int vol = json.optInt("vol");
			boolean repeat = json.optInt("repeat") == 1;
			onPlayCtrl(mode,vol,repeat);
		}
		public abstract void onPlayCtrl(boolean mode,int vol,boolean repeat);
	}

	public static abstract class GetSnapshotListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			String snapshot = json.optString("snapshot");
			onSnapshot(snapshot);
		}
		public abstract void onSnapshot(String snapshot);
	}

	public static abstract class GetUuidListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			String uuid = json.optString("uuid");
			onUuid(uuid);
		}
		public abstract void onUuid(String uuid);
	}

	public static abstract class GetPlayingFileListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			String name = json.optString("name");
			onPlayingFile(name);
		}
		public abstract void onPlayingFile(String playingFile);
	}

	public static abstract class GetFileListListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			JSONArray fileList = json.optJSONArray("list");
			onFileList(fileList);
		}
		public abstract void onFileList(JSONArray fileList);
	}

	public static abstract class GetFwVersionListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			String fwVersion = json.optString("version");
			onFwVersion(fwVersion);
		}
		public abstract void onFwVersion(String fwVersion);
	}

	/**
	 * A missing key gives "XXX" and a present but empty value gives "A1", so the handler never
	 * receives an empty string.
	 */
	public static abstract class GetSerialNoListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			String serialNo = json.optString("serialNo", "XXX");
			if("".equals(serialNo)){
				serialNo = "A1";
			}
			onSerialNo(serialNo);
		}
		public abstract void onSerialNo(String serialNo);
	}

	public static abstract class GetIpListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			String ip = json.optString("ip");
			onIp(ip);
		}
		public abstract void onIp(String ip);
	}

	/**
	 * Parses the viewer list from the reply and passes the "index" field, -1 when absent.
	 */
	public static abstract class CreateViewerCredListener extends JsonCallback{
		@Override
		public void onJson(JSONObject json) {
			ViewerList list = parseViewerList(json);
			int addIndex = json.optInt("index", -1);
			onCredCreated(addIndex, list);
		}

		public abstract void onCredCreated(int index,ViewerList list);
	}

	public static abstract class RemoveViewerCredListener extends JsonCallback{
		@Override
		public void onJson(JSONObject json) {
			Logger.trace("GetRemoveViewerCredSettingListener json: "+json.toString());
			ViewerList viewerList = parseViewerList(json);
			onCredRemoved(viewerList);
		}

		public abstract void onCredRemoved(ViewerList viewerList);
	}

	/**
	 * Sets the uuid again after parsing, to the same "viewerUuid" value parseViewerList already
	 * used.
	 */
	public static abstract class GetViewerInfoListener extends JsonCallback{
		@Override
		public void onJson(JSONObject json) {
			String uuid = json.optString("viewerUuid", "");
			ViewerList viewerList = parseViewerList(json);
			viewerList.setViewerUuid(uuid);
			onViewerInfo(viewerList);
		}

		public abstract void onViewerInfo(ViewerList viewerList);
	}

	/**
	 * Splits one getAllCfg reply into the values that the single-section listeners report, using
	 * the same bit rules and defaults, and passes them in a single call.
	 */
	public static abstract class GetAllConfigListener extends JsonCallback {
		@Override
		public void onJson(JSONObject json) {
			boolean privateMode = json.optInt("privacyMode") == 1;

			// The alert and IO words are read from the section's "value" key, unlike the
			// "getValue" key of the query replies.
			String alertValueStr = json.optJSONObject("alert").optString("value");
			int alertOffset = alertValueStr.startsWith("0x") ? 2 : 0;
			int alertValue = Integer.parseInt(alertValueStr.substring(alertOffset), 16);
			boolean isAlert = (alertValue & 0x80) != 0 && (alertValue & 0x01) != 0;
			boolean soundDiff = (alertValue & 0x80) != 0 && (alertValue & 0x02) != 0;
			int alertSelect = alertValue & 0x30;
			boolean ioAlert = (alertValue & 0x800) != 0;

			String ioStr = json.optJSONObject("io").optString("value");
			int ioOffset = ioStr.startsWith("0x") ? 2 : 0;
			int value = Integer.parseInt(ioStr.substring(ioOffset), 16);

			boolean io4 = (value & 0x0010) != 0;
			boolean io0 = (value & 0x01) != 0;
			boolean io6 = (value & 0x40) != 0;
			boolean io15 = (value & 0x8000) != 0;
			boolean io12 = (value & 0x1000) != 0;
			boolean io1 = (value & 0x02) != 0;
			// ioSub keeps bits 0x0C only when bit 0x02 is set, the same as in GetIoListener.
			int ioSub = io1 ? (value & 0xC) : 0;

			ViewerList viewerList = parseViewerList(json);
			String uuid = json.optString("viewerUuid", "");
			viewerList.setViewerUuid(uuid);


			boolean isRec = false;
			int resolu = 2;
			long start = 0;
			long end = 0;
			int status = -1;

			try {
				// Each optional section is parsed in its own try block, so a missing rec, sd, gdu
				// or osd section keeps its defaults without stopping the rest.
				JSONObject recJson = (JSONObject) json.getJSONObject("rec").getJSONArray("list").get(0);
				isRec = recJson.optInt("enable") == 1;
				resolu = recJson.optInt("resolution", 2);
				start = recJson.optLong("start") * 1000;
				end =  (recJson.optLong("duration") * 1000) + start;
				status = recJson.optInt("status", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			int st = -1;
			long total = 0;
			long free = 0;

			try {
				JSONObject sdJson = json.getJSONObject("sd");
				st = sdJson.optInt("status");
				total = sdJson.optLong("total");
				free = sdJson.optLong("free");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			int mode = -1;
			int privacyStatus = -1;
			String clientId = "";
			String clientSecret = "";
			String token = "";
			String account = "";
			try {
				// Defaults are -1 for both ints and empty strings, so a missing section differs
				// from a section with zeros.
				JSONObject googleDrive = json.getJSONObject("gdu");
				mode = googleDrive.optInt("mode", -1);
				privacyStatus = googleDrive.optInt("privacyStatus", -1);
				clientId = googleDrive.optString("clientId");
				clientSecret = googleDrive.optString("clientSecret");
				token = googleDrive.optString("token");
				account = googleDrive.optString("account");
			} catch (JSONException e) {
				e.printStackTrace();
			}


			int zone = json.optJSONObject("time").optInt("zone");
			String zoneStr = json.optJSONObject("time").optString("zoneStr");

			String skypeFullName = json.optString("skypeFullName");

			JSONObject apList = json.optJSONObject("ap");
			JSONArray list = apList.optJSONArray("list");

			String ip = json.optString("ip");

			String version = json.optString("version");
			// Strips a trailing ".r" with digits, so "v1.0.4.r12" becomes "v1.0.4"; without that
			// suffix the string is unchanged.
			version = version.replaceAll("\\.r[0-9]+$", "");

			boolean rec = false;
			boolean snapshot = false;

			try {
				JSONObject osdJson= json.getJSONObject("osd");
				rec = osdJson.optInt("rec", 0) == 1;
				snapshot = osdJson.optInt("snapshot", 0) == 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}


			// Arguments follow the abstract signature's order exactly; io15 and io12 come last,
			// after the osd flags.
			onAllConfig(privateMode, isAlert, soundDiff, alertSelect, ioAlert, io4, io0, ioSub, io6, viewerList, isRec, resolu, start, end, status,
					st, total, free, mode, privacyStatus, clientId, clientSecret, token, account, zone, zoneStr, skypeFullName, list, ip, version,rec,snapshot,io15,io12);
		}
		public abstract void onAllConfig(boolean privateMode, boolean isAlert, boolean soundDiff,
										 int alertSelect, boolean ioAlert, boolean io4,
										 boolean io0, int ioSub, boolean io6, ViewerList viewerList,
										 boolean isRec, int resolu, long start, long end, int status, int st, long total, long free,
										 int mode,int privacyStatus,String clientId,String clientSecret,String token,String account,
										 int zone,String zoneStr,String skypeFullName,
										 JSONArray list, String ip, String version,boolean rec,boolean snapshot,
										 boolean io15,boolean io12);
	}

	//================================================================
	// SET
	//================================================================

	public static abstract class SetAlertListener extends QueryNoArgCallback {}

	/**
	 * The setter listeners add no behaviour; the parent picks query or JSON parsing to match how
	 * the request is sent.
	 */
	public static abstract class SetIoListener extends QueryNoArgCallback {}

	public static abstract class SetRecordListener extends JsonNoArgCallback {}

	public static abstract class SetTimeListener extends JsonNoArgCallback {}

	public static abstract class SetIoBit4Listener extends QueryNoArgCallback {}

	public static abstract class SetEngModeListener extends QueryNoArgCallback {}

	public static abstract class SetPrivacyModeListener extends JsonNoArgCallback {}

	public static abstract class SetAllConfigListener extends JsonNoArgCallback {}

	public static abstract class SetIoBit15Listener extends QueryNoArgCallback {}

	public static abstract class SetIoBit12Listener extends QueryNoArgCallback {}

	public static abstract class SetGoogleDriveListener extends JsonNoArgCallback {}

	public static abstract class SetSkypeFullNameListener extends JsonNoArgCallback {}

	public static abstract class SetAccessPointsListener extends JsonNoArgCallback {}

	public static abstract class SetPlayCtrlListener extends JsonNoArgCallback {}

	public static abstract class SetPlayingFileListener extends JsonNoArgCallback {}

	public static abstract class StopPlayListener extends JsonNoArgCallback {}

	public static abstract class RebootListener extends JsonNoArgCallback {}
	
	/**
	 * onQueueStart gets 0 for data callbacks and 1 for acknowledgements; onQueueEmpty fires when
	 * the queue drains or is failed.
	 */
	public static abstract class StatusListener {
		public abstract void onQueueStart(int which);
		public abstract void onQueueEmpty();
	}

	/**
	 * onConnecting fires at the start of a fresh discovery, onConnected on a direct hit with host
	 * and version, and onFailed on any discovery status other than 1 or -5.
	 */
	public static abstract class ConnectionListener {
		public abstract void onConnecting();
		public abstract void onConnected(String ipAddr, String version);
		public abstract void onFailed();
	}

}
