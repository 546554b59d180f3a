/*
 * Talks to a relay server over TLS with a small binary protocol: each request is a 16-byte
 * big-endian header followed by a command body, and each reply is read back the same way. Public
 * request methods queue their work on one background thread, so connecting, sending and reading
 * never overlap and run in call order, and each result is posted to the main thread through
 * ResultCallback. registerApp and requestCredential open a fresh connection first, while
 * motionControl and sendQuery write to whatever socket is already open, so one of the first two
 * must have succeeded before them. Trust is limited to one CA certificate loaded from the app
 * assets at construction.
 */
package com.evrolor.icam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.evrolor.icam.util.AppInfo;
import com.evrolor.icam.util.DeviceStatusHelper;
import com.evrolor.icam.util.GzipUtils;
import com.evrolor.icam.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class RelayClient {

	/**
	 * Command type codes written into the third header field; the command type in a reply header
	 * is only logged.
	 */
	public static final int CMD_TYPE_REG_APP = 1;
	public static final int CMD_TYPE_MOTION = 2;
	public static final int CMD_TYPE_AMZ_CRED = 11;
	public static final int CMD_TYPE_DATA = 5;

	/**
	 * Reply status for success; it also decides whether notifyCallback calls onResultData or
	 * onResult.
	 */
	protected static final int RET_CODE_SUCCESS = 0;

	protected static final int MSG_TYPE_REQUSET = 0;

	/**
	 * Maps numeric device status codes to states; fromCode looks the code up in BY_CODE and
	 * returns null for a code with no constant, such as 5.
	 */
	public enum DeviceState {
		UNREGISTED(0), SETUP(1), PRIVACY(2), ONLINE(3), OFFLINE(4), UNKNOWN(
				99);

		private static final SparseArray<DeviceState> BY_CODE = new SparseArray<DeviceState>();

		static {
			for (DeviceState value : values())
				BY_CODE.put(value.code, value);
		}

		public final int code;

		private DeviceState(int code) {
			this.code = code;
		}

		public static DeviceState fromCode(int code) {
			return BY_CODE.get(code);
		}
	};

	/**
	 * Receives each request's outcome on the main thread: onResultData when the code is 0, where
	 * data may be null, and onResult otherwise, including -1 for local failures.
	 */
	public interface ResultCallback {
		void onResult(int code);

		void onResultData(int code, byte[] data);
	};

	private static final String TAG = RelayClient.class.getSimpleName();

	private Context context = null;
	private SSLContext sslContext = null;
	/**
	 * Shared by every request and replaced by connect; only the executor thread uses it.
	 */
	private SSLSocket socket = null;
	private ExecutorService executor = null;
	/**
	 * Set after a successful handshake and cleared by closeSocket.
	 */
	private boolean connected = false;
	/**
	 * Milliseconds; connectTimeout bounds each port attempt and readTimeout bounds each blocking
	 * read.
	 */
	private int connectTimeout = 15000;
	private int readTimeout = 20000;
	
	/**
	 * Tried in this order by connect; the first port that connects and completes the handshake is
	 * kept.
	 */
	private static final int[] PORTS = new int[] { 8181, 80, 443 };

	/**
	 * Builds the single-thread executor and the TLS context; any failure while loading the
	 * certificate is rethrown as a RuntimeException, so construction fails outright.
	 */
	public RelayClient(Context context) {
		this.context = context;

		executor = Executors.newSingleThreadExecutor();

		try {
			sslContext = SSLContext.getInstance("TLS");
			setupTrust(this.context);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Creates an in-memory key store holding only the bundled CA and initialises sslContext with
	 * trust managers built from it, so a server must present a chain to that CA; no client key
	 * managers are supplied.
	 */
	private void setupTrust(Context context) throws IOException,
			KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		InputStream caInput = new BufferedInputStream(context.getAssets().open(
				"evrolor.crt"));
		Certificate ca = cf.generateCertificate(caInput);
		caInput.close();

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with null creates an empty store, which has to happen before an entry can be
		// set.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		// Create an SSLContext that uses our TrustManager
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	/**
	 * Four big-endian ints: message type, message body length, command type and command length.
	 * The body length counts the two command fields plus the command, so cmdLength 5 gives 13.
	 */
	private byte[] buildHeader(int msgType, int cmdType, int cmdLength) {
		ByteBuffer bbuf;

		bbuf = ByteBuffer.allocate(16);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		bbuf.putInt(msgType);
		bbuf.putInt(8 + cmdLength);
		bbuf.putInt(cmdType);
		bbuf.putInt(cmdLength);
		bbuf.flip();

		return bbuf.array();
	}

	/**
	 * Body layout: a one-byte id length, the id bytes, cred decoded from hex, the pass code
	 * decoded from hex after its dashes are removed, then a 4-byte JSON length and JSON holding
	 * the app version and device id. Example: id "cam1", 32 hex chars of cred and pass code
	 * "1234-5678" give 1 + 4 + 16 + 4 = 25 bytes before the JSON part.
	 */
	private byte[] buildRegisterCommand(String id, String cred, String passCode) {
		ByteBuffer bbuf;
		int cmdBodyLength;
		String jsonPayload;
		
		passCode = passCode.replaceAll("-", "");

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("version", "Android " + AppInfo.getVersionName(context));
			jsonObject.put("id", AppInfo.getDeviceId(context));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		jsonPayload = jsonObject.toString();

		// Sizes are counted in chars while the bytes come from getBytes, so id and JSON must be
		// single-byte text for the buffer to match; each hex string needs an even length because
		// every pair of chars becomes one byte.
		cmdBodyLength = 1 + id.length() + cred.length() / 2
				+ passCode.length() / 2 + 4 + jsonPayload.length();

		bbuf = ByteBuffer.allocate(16 + cmdBodyLength);

		bbuf.put(buildHeader(MSG_TYPE_REQUSET, CMD_TYPE_REG_APP, cmdBodyLength));

		// The id length takes a single byte, so it carries values 0 to 255.
		bbuf.put((byte) id.length());
		bbuf.put(id.getBytes());

		// Each pair of hex digits becomes one byte, high digit first: "a1" gives 0xA1.
		for (int i = 0; i < cred.length(); i += 2) {
			bbuf.put((byte) ((Character.digit(cred.charAt(i), 16) << 4) + Character
					.digit(cred.charAt(i + 1), 16)));
		}

		for (int i = 0; i < passCode.length(); i += 2) {
			bbuf.put((byte) ((Character.digit(passCode.charAt(i), 16) << 4) + Character
					.digit(passCode.charAt(i + 1), 16)));
		}
		
		bbuf.putInt(jsonPayload.length());
		bbuf.put(jsonPayload.getBytes());

		bbuf.flip();

		return bbuf.array();
	}

	/**
	 * The body is the 4-byte value plus one byte for isStop, 5 bytes in all, so the whole message
	 * is 21 bytes.
	 */
	private byte[] buildMotionCommand(int value, int isStop) {
		ByteBuffer bbuf;
		int cmdBodyLength;

		cmdBodyLength = 4 + 1;
		bbuf = ByteBuffer.allocate(16 + cmdBodyLength);
		bbuf.put(buildHeader(MSG_TYPE_REQUSET, CMD_TYPE_MOTION, cmdBodyLength));
		bbuf.putInt(value);
		bbuf.put((byte) isStop);
		bbuf.flip();

		return bbuf.array();
	}

	/**
	 * Body: a zero byte, a 2-byte path length, the path, another zero byte, a 4-byte data length
	 * and the data. For path "/a" and data "{}" the body is 3 + 2 + 1 + 4 + 2 = 12 bytes.
	 */
	private byte[] buildDataCommand(String path, String data) {
		ByteBuffer bbuf;
		int cmdBodyLength;
		byte[] bytes = null;
		bytes = data.getBytes();

		cmdBodyLength = 3 + path.length() + 1 + 4 + bytes.length;
		bbuf = ByteBuffer.allocate(16 + cmdBodyLength);
		bbuf.put(buildHeader(MSG_TYPE_REQUSET, CMD_TYPE_DATA, cmdBodyLength));

		bbuf.put((byte) 0);
		bbuf.putShort((short) path.length());
		bbuf.put(path.getBytes());
		bbuf.put((byte) 0);
		bbuf.putInt(bytes.length);
		bbuf.put(bytes);

		bbuf.flip();

		return bbuf.array();
	}

	/**
	 * Same id, cred and pass code layout as the register command, but with no JSON part and the
	 * credential command type.
	 */
	private byte[] buildCredCommand(String id, String cred, String passCode) {
		ByteBuffer bbuf;
		int cmdBodyLength;
		passCode = passCode.replaceAll("-", "");

		cmdBodyLength = 1 + id.length() + cred.length() / 2
				+ passCode.length() / 2;
		Logger.trace("cmdBodyLength: " + cmdBodyLength);
		bbuf = ByteBuffer.allocate(16 + cmdBodyLength);
		bbuf.put(buildHeader(MSG_TYPE_REQUSET, CMD_TYPE_AMZ_CRED,
				cmdBodyLength));
		bbuf.put((byte) id.length());
		bbuf.put(id.getBytes());

		for (int i = 0; i < cred.length(); i += 2) {
			bbuf.put((byte) ((Character.digit(cred.charAt(i), 16) << 4) + Character
					.digit(cred.charAt(i + 1), 16)));
		}

		for (int i = 0; i < passCode.length(); i += 2) {
			bbuf.put((byte) ((Character.digit(passCode.charAt(i), 16) << 4) + Character
					.digit(passCode.charAt(i + 1), 16)));
		}

		bbuf.flip();
		return bbuf.array();
	}

	/**
	 * Reads one 16-byte header, logs its fields, then reads exactly cmdLength bytes and returns
	 * only those command bytes, not the header. It returns null on a short header read, a negative
	 * length, a stream that ends early or an IOException; a cmdLength of 0 gives an empty array.
	 */
	private byte[] readReply() {
		try {
			byte[] cmd = null;
			InputStream in = socket.getInputStream();
			byte[] msgHeader = new byte[16];
			if (in.read(msgHeader, 0, msgHeader.length) == msgHeader.length) {
				ByteBuffer bbuf = ByteBuffer.wrap(msgHeader);
				int msgBodyLen = 0, total = 0, len = 0, cmdType = 0;

				bbuf.order(ByteOrder.BIG_ENDIAN);
				int msgType = bbuf.getInt();
				msgBodyLen = bbuf.getInt();
				cmdType = bbuf.getInt();
				int cmdLength = bbuf.getInt();
				Logger.trace("Reply Message Type: "
						+ DeviceStatusHelper.rsMsgTypeToString(msgType));
				Logger.trace("Message Length: " + msgBodyLen);
				Logger.trace("Command Type: "
						+ DeviceStatusHelper.cmdTypeToString(cmdType));
				Logger.trace("Command Length: " + cmdLength);
				if (cmdLength < 0)
					return null;
				ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				// Each read asks for at most the bytes still missing, in chunks of up to 1024, so
				// bytes past this reply are not consumed.
				while (total != cmdLength) {
					len = (cmdLength - total) > 1024 ? 1024 : (cmdLength - total);
					len = in.read(chunk, 0, len);
					if (len == -1)
						break;

					cmdStream.write(chunk, 0, len);
					total += len;
				}
				if (total == cmdLength)
					cmd = cmdStream.toByteArray();
			}

			return cmd;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the first len bytes to the current socket; returns false for a null buffer or a
	 * failed write.
	 */
	private boolean sendBytes(byte[] buff, int len) {
		try {
			if (buff == null)
				return false;

			OutputStream out = socket.getOutputStream();
			out.write(buff, 0, len);

			return true;

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return false;
	}

	/**
	 * Closes the current socket, if there is one, and clears connected.
	 */
	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
				connected = false;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Drops any earlier connection, then tries each port in PORTS: it creates a socket, connects
	 * with the connect timeout, sets the read timeout and completes the handshake before reporting
	 * success. A failed attempt closes its socket and moves on to the next port; false means every
	 * port failed.
	 */
	private boolean connect() {

		String serverName = "relay.example";

		closeSocket();

		for (int i = 0; i < PORTS.length; i++) {
			Logger.trace("setupConnection Server Address: " + serverName + ":" + PORTS[i]);
			try {
				socket = (SSLSocket) sslContext.getSocketFactory()
						.createSocket();
				
				ArrayList<String> protocolList = new ArrayList<String>(
						Arrays.asList(socket.getSupportedProtocols()));
				// The socket is enabled for every protocol it supports except SSLv3.
				protocolList.remove("SSLv3");
				String[] protocols = protocolList
						.toArray(new String[] {});
				socket.setEnabledProtocols(protocols);
				String[] enabledProtocols = socket.getEnabledProtocols();
				for (String el : enabledProtocols) {
					Logger.trace("enabledProtocols: " + el);
				}

				socket.connect(new InetSocketAddress(serverName, PORTS[i]), connectTimeout);
				socket.setSoTimeout(readTimeout);
				// Handshaking here makes a certificate failure count as a failed port attempt
				// rather than surfacing on the first write.
				socket.startHandshake();

				connected = true;
				return true;
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			closeSocket();
		}
		
		return false;
	}

	/**
	 * Queued on the executor, so the close runs after any request already submitted.
	 */
	public void disconnect() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				closeSocket();
				connected = false;
			}
		});
	}

	/**
	 * Posts to the main looper so callbacks run on the UI thread; the result code alone picks
	 * which callback method is called.
	 */
	private void notifyCallback(final int resultCode, final byte[] data, final ResultCallback callback)
	{
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (resultCode == RET_CODE_SUCCESS) 
					callback.onResultData(resultCode, data);
				else
					callback.onResult(resultCode);
			}
		});
	}

	/**
	 * Reconnects first, and the result code is the first 4 bytes of the reply; the rest of the
	 * reply is ignored and no data reaches the callback. resultCode stays -1 if connecting,
	 * sending or reading fails.
	 */
	public void registerApp(final String id, final String cred,
			final String passCode, final ResultCallback callback) {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Registering app...");
				int resultCode = -1;

				if (connect()) {
					byte[] buff = buildRegisterCommand(id, cred, passCode);
					if (sendBytes(buff, buff.length)) {
						buff = readReply();
						if (buff != null) {
							ByteBuffer bbuf = ByteBuffer.wrap(buff);
							bbuf.order(ByteOrder.BIG_ENDIAN);
							resultCode = bbuf.getInt();
							Logger.trace("doRegApp Return Code: "
									+ DeviceStatusHelper.retCodeToString(resultCode));
						}
					}
				}

				notifyCallback(resultCode, null, callback);
			}
		});
	}

	/**
	 * Reconnects, sends the credential command and splits the reply into a 4-byte result code and
	 * the remaining bytes as credential data; a 20-byte reply gives the code and 16 bytes. When
	 * the code is not 0, onResult is called and the data is dropped.
	 */
	public void requestCredential(final String id, final String cred,
			final String passCode, final ResultCallback callback) {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Get cred from server");
				int resultCode = -1;
				byte[] credBytes = null;
				
				if (connect()) {
					byte[] buff = buildCredCommand(id, cred, passCode);
					if (sendBytes(buff, buff.length)) {
						buff = readReply();
						if (buff != null && buff.length >= 4) {
							ByteBuffer bbuf = ByteBuffer.wrap(buff);
							credBytes = new byte[bbuf.capacity() - 4];
							bbuf.order(ByteOrder.BIG_ENDIAN);
							resultCode = bbuf.getInt();
							Logger.trace("doAmzCred Return Code: "
									+ DeviceStatusHelper.retCodeToString(resultCode));
							bbuf.get(credBytes);
						}
					}
					
					// -1 here means the send or the read failed.
					notifyCallback(resultCode, credBytes, callback);
				}
				else
				{
					Log.w(TAG, "Setup connection failed when getting cred.");
					notifyCallback(resultCode, null, callback);
				}
			}
		});		
	}

	/**
	 * Does not connect; it writes to the socket left open by an earlier registerApp or
	 * requestCredential, and the result code is the first 4 bytes of the reply.
	 */
	public void motionControl(final int value, final int isStop, final ResultCallback callback) {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Do motion control");
				int resultCode = -1;

				byte[] buff = buildMotionCommand(value, isStop);
				if (sendBytes(buff, buff.length)) {
					buff = readReply();
					if (buff != null) {
						ByteBuffer bbuf = ByteBuffer.wrap(buff);
						bbuf.order(ByteOrder.BIG_ENDIAN);
						resultCode = bbuf.getInt();
						Logger.trace("doMotionCtrl Return Code: "
								+ DeviceStatusHelper.retCodeToString(resultCode));
					}
				}
				
				notifyCallback(resultCode, null, callback);
				
			}
		});
	}
	
	/**
	 * Writes to the existing connection. A successful reply holds the result code, one skipped
	 * byte, a compression flag, a 4-byte report length and the report, which is gunzipped when the
	 * flag is 1. A report length beyond the bytes present leaves the data null, as does a failed
	 * decompression.
	 */
	public void sendQuery(final String path, final String query, final ResultCallback callback) {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				int resultCode = -1;
				byte[] buff = buildDataCommand(path, query);
				byte[] reportBuff = null;
				if (sendBytes(buff, buff.length)) 
				{
					buff = readReply();
					if (buff != null) 
					{
						ByteBuffer bbuf = ByteBuffer.wrap(buff);
						bbuf.order(ByteOrder.BIG_ENDIAN);
						resultCode = bbuf.getInt();
						Logger.trace("Return Code: "
								+ DeviceStatusHelper.retCodeToString(resultCode));
						
						// The skipped byte is consumed only if present, and its value is not used.
						if (bbuf.hasRemaining())
							bbuf.get(); // no use
						if ( resultCode == RET_CODE_SUCCESS )
						{
							boolean isCompressed = bbuf.get() == 0x01;
							int reportLength = bbuf.getInt();
							if (reportLength >= 0 && reportLength <= bbuf.remaining()) {
								reportBuff = new byte[reportLength];
								bbuf.get(reportBuff);
							}
							if (isCompressed && reportBuff != null) {
								try {
									reportBuff = GzipUtils
											.decompress(reportBuff);
								} catch (IOException e) {
									e.printStackTrace();
									reportBuff = null;
								}
							}							
						}
					}
				}
				
				notifyCallback(resultCode, reportBuff, callback);
			}
		});
	}

	/**
	 * Reflects the last connect or close; requests do not check it before sending.
	 */
	public boolean isConnected() {
		return connected;
	}

}
