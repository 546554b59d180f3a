/*
 * Keeps a TLS link over TCP to a relay server and sends it binary commands that carry a length
 * prefix: app registration, a WebRTC info request, signaling messages and a periodic echo.
 * Registration, the info request, signaling and disconnect all run in submission order on one
 * single-thread executor, so registration, which opens the connection first, runs before sends
 * queued after it, and disconnect runs after them. The echo runs on a separate Timer thread.
 * Replies go to the relay handler that the pipeline installs. ConfigFetchTask turns a JSON config
 * into ICE servers and media constraints, stores them and the local ID, and passes the servers to
 * the listener.
 */
package com.evrolor.icamhd.live;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.AppInfo;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

public class RelayConnection {
	private static final String TAG = RelayConnection.class.getSimpleName();

	/**
	 * Ports tried in this order by connectToRelay; the first one that connects is kept.
	 */
	private static final int[] RELAY_PORTS = {8181, 80, 443}; 
	private static final String RELAY_HOST = "relay.camvendor.example";
	private Context context;

	private SSLContext sslContext = null;
	
	// PC Config
	private RtcConfig rtcConfig;
	
	// Connection to the relay server
	private Channel channel;
	private WebRTCActivity.RelayHandler handler;
	private IceServersListener iceListener;
	
	// Echo and others
	private Timer echoTimer = new Timer();
	
	private String appId = "";
	
	private String macAddr = "";
	private String uuid = "";
	
	/**
	 * Set by connectToRelay and cleared by disconnect; the echo task and sendSignal check it
	 * before writing.
	 */
	private boolean connected = false;
	
	/**
	 * Applied per connect attempt, so trying all three ports can take up to about 15 seconds.
	 */
	private int connectTimeoutMs = 5 * 1000;    
	private int writeTimeoutMs = 10 * 1000;    
	private int timeoutMs = 10 * 1000;
	
	// Local ID
	private String localId = null;
	
	// Netty
	private EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
	private Bootstrap bootstrap = new Bootstrap();
				
	/**
	 * Checked before each port attempt, so setActive(false) stops further retries but not an
	 * attempt already waiting.
	 */
	private boolean active = false;
		
	// Thread pool
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	// Netty SSL Initializer
	private SslChannelInitializer channelInitializer;

	/**
	 * Builds the TLS context and configures the Netty bootstrap once; no connection is made here.
	 * Any failure while loading the certificate is rethrown unchecked, so construction fails
	 * outright.
	 */
	public RelayConnection(Context context, WebRTCActivity.RelayHandler handler, IceServersListener iceListener) {
		connected = false;
				
		this.context = context;
		this.handler = handler;
		this.iceListener = iceListener;
		
		active = true;

		try {
            sslContext = SSLContext.getInstance("TLS");
			loadCaCertificate(context);
        } catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// One initializer serves every channel the bootstrap opens, so the same relay handler is
		// installed in each new pipeline.
		channelInitializer = new SslChannelInitializer(sslContext, RELAY_HOST, this.handler);
		
		bootstrap.group(eventLoopGroup);
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.handler(channelInitializer);
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMs);
	}
	
    /**
     * Reads one X.509 certificate from the app assets and makes it the only trust anchor of
     * sslContext. Servers are then accepted only if their chain leads to that certificate, not to
     * the system CAs.
     */
    private void loadCaCertificate(Context context)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream is = new BufferedInputStream(context.getAssets().open("evrolor.crt"));
        Certificate ca;
        try {
            ca = cf.generateCertificate(is);
        } finally {
            is.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore;
        keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty key store; it must be initialized before
        // setCertificateEntry will accept the entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // The trust managers made here see only the single "ca" entry added above.
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

	/**
	 * Configuration
	 */
	public String getLocalId() {
		// Returns "0" until parseConfig has stored the server-assigned ID.
		return localId != null ? localId : "0";
	}
	
	/**
	 * rtcConfig is set only when ConfigFetchTask finishes on the main thread, so this getter and
	 * the audio one need that task to have completed.
	 */
	public MediaConstraints getPcConstraints() {
		return rtcConfig.pcConstraints;
	}
	
	public MediaConstraints getAudioConstraints() {
		return rtcConfig.audioConstraints;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setActive(boolean flag) {
		active = flag;
	}
	
	/**
	 * Schedules an echo first after 30 seconds, then every 150 seconds. After stopEcho the timer
	 * is null, so a later call only logs.
	 */
	public void startEcho() {
		if (echoTimer == null) {
			Log.w(TAG, "Echo timer doesn't exist.");
			return;
		}
		
		echoTimer.schedule(new TimerTask() {
			public void run() {
			   Log.i(TAG, "Send Echo!");
			   if (!isConnected()) {
				   Log.w(TAG, "App connection is closed. Echo fails");
				   return;
			   }
			   
			   // command 4: echo
			   byte[] b = buildHeader(0, 4, 0);
			   // The echo is a bare 16-byte header with command 4 and no body.
			   if (!writeMessage(b, b.length)) {
				   Log.w(TAG, "startEcho() Write msg fails!");
			   }
			} 
     	}, 30 * 1000, 150 * 1000);
	}
	
	/**
	 * A cancelled Timer cannot be reused, so the reference is dropped and startEcho refuses to run
	 * afterwards.
	 */
	public void stopEcho() {
		echoTimer.cancel();
		echoTimer = null;
	}	
	
	/**
	 * API
	 */
	
	public interface RegisterCallback {
		public void onSuccess();
		public void onFailure();
	}

	/**
	 * Keeps the identity values, then queues the connect-and-register work; the callback fires on
	 * the main thread.
	 */
	public void registerApp(String appId, String macAddr, String uuid, RegisterCallback callback) {
		this.appId = appId;
		this.macAddr = macAddr;
		this.uuid = uuid;
		
		sendRegistration(this.appId, this.macAddr, this.uuid, callback);
	}
	
	
	/**
	 * Convert InputStream to String
	 */
	public static String readStream(InputStream is) {
		// The "\A" delimiter matches only at the start of input, so the first token is the whole
		// stream; an empty stream gives "".
		java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
	
	/**
	 * Lays out four big-endian ints: version, 8 + msgLen, command and msgLen. For command 9 with a
	 * 20-byte body the header reads 0, 28, 9, 20.
	 */
	private byte[] buildHeader(int version, int command, int msgLen) {		
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putInt(version);
		bb.putInt(8 + msgLen);
		bb.putInt(command);
		bb.putInt(msgLen);
		// flip does not change the backing array; array() returns all 16 bytes whatever the
		// position is.
		bb.flip();
		return bb.array();
	}
	
	
	/**
	 * Body fields follow the header in the order of the table below. The MAC and token arrive as
	 * hex text and are packed two characters to a byte, so both must have an even number of hex
	 * digits.
	 */
	private byte[] buildRegMsg(String id, String macAddr, String uuid) {
		// With dashes removed, a standard 36-character UUID leaves 32 hex digits, which become 16
		// token bytes.
		String token = uuid.replaceAll("-", "");	
		
		JSONObject jObject = new JSONObject(); 
        try { 
              	jObject.put("version", "Android " +  AppInfo.getVersionName(context) + "-L");
               	jObject.put("id", AppInfo.getDeviceId(context)); 
        } 
        catch (JSONException e) { 
                e.printStackTrace(); 
        }
        
        String extraJson = String.valueOf(jObject);
		Logger.trace("makeAppRegMsg extraJson: " + extraJson);
		
		// Example: id "abc", a 12-digit MAC and a 32-digit token give 1 + 3 + 6 + 16 + 4 + J,
		// where J is the JSON length, so 30 + J.
		int cmdLen = 1 + id.length() + macAddr.length() / 2 + token.length() / 2 + 4 + extraJson.length();
			
		ByteBuffer bb = ByteBuffer.allocate(16 + cmdLen);
		
		// header (command 1: app registration)
		bb.put(buildHeader(0, 1, cmdLen));
		
		// Body
		// +-------------+----------+----------------+--------------+-------------+------------+
		// | ID len (1)  | ID (n)   | mac addr (n/2) | Token (n/2)  | ext len (4) | ext json   |
		// +-------------+----------+----------------+--------------+-------------+------------+

		bb.put((byte) id.length());
		// The length byte above counts characters while this writes the encoded bytes; they match
		// only for single-byte characters.
		bb.put(id.getBytes());
		
		// Each pair of hex digits becomes one byte, for example "A5" gives (10 << 4) + 5 = 0xA5.
		int len = macAddr.length();
	    for (int i = 0; i < len; i += 2) {
	        bb.put((byte) ((Character.digit(macAddr.charAt(i), 16) << 4)
	                                + Character.digit(macAddr.charAt(i+1), 16)));
	    }
	    
	    len = token.length();
	    for (int i = 0; i < len; i += 2) {
	        bb.put((byte) ((Character.digit(token.charAt(i), 16) << 4)
	                                + Character.digit(token.charAt(i+1), 16)));
	    }	    
	    
	    //
	    // json string
	    //
	    bb.putInt(extraJson.length());
	    // The int before this is big-endian, the ByteBuffer default, like the header.
	    bb.put(extraJson.getBytes());
	    
		bb.flip();			
				
		return bb.array();    	
	}
		
	/**
	 * The info request is only a header, with command 8 and no body.
	 */
	private byte[] buildWebRtcInfoMsg() {
		
        ByteBuffer bb = ByteBuffer.allocate(16);
		
		// Write header (command 8: WebRTC info)
		bb.put(buildHeader(0, 8, 0));
		bb.flip();
				
		return bb.array();
	}
	
	/**
	 * The body is the message in the platform default charset, and msgLen counts those bytes, not
	 * characters.
	 */
	private byte[] buildSignalMsg(String msg) {
		// msg
		byte[] msgBytes = msg.getBytes();
		int msgLen = msgBytes.length;
		
		ByteBuffer bb = ByteBuffer.allocate(16 + msgLen);
					
		// Write header (command 9: signal message)
		bb.put(buildHeader(0, 9, msgLen));
		
		// Write peer message
		bb.put(msgBytes);
		bb.flip();
				
		return bb.array();
	}	
	
	
	/**
	 * Copies the bytes into a Netty buffer, writes and flushes, then blocks the calling thread
	 * until the write finishes or writeTimeoutMs passes. A write still pending at the timeout
	 * reports false. len is not used; the whole array is sent.
	 */
	private boolean writeMessage(byte[] b, int len) {
		boolean result = false;
		
		ByteBuf bb = Unpooled.copiedBuffer(b);	
		Logger.trace("bb: " + bb.readableBytes() + " bytes");
		
		ChannelFuture w = channel.write(bb);	
		channel.flush();		
		w.awaitUninterruptibly(writeTimeoutMs);
		
		if (w.isSuccess()) {
			result = true;
		}
		else {
			Log.e(TAG, "Write request fails ");
		}
		
		return result;
	}
	

	//
	// Setup connection with server.
	// Try incrementally with port 8181, 80 and 443
	//
	private boolean connectToRelay() {
		boolean result = false;
		
		// Stops at the first port that connects; if none does, connected is left false.
		for (int i = 0; i < RELAY_PORTS.length; i++) {
			if (!active) {
				Log.w(TAG, "Original relay command is close. No retry again");
				return result;
			}
			
			ChannelFuture f =  bootstrap.connect(RELAY_HOST, RELAY_PORTS[i]);
			// If the wait is interrupted, the future may not be done; isSuccess then reads false
			// and the next port is tried.
			try {
				f.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			
			if (f.isSuccess()) {
				Log.i(TAG, "Setup Connection successfully.");				
				channel = f.channel();
				connected = true;
				break;
			}
			else {
				Log.w(TAG, "Setup Connection fails. port: " + RELAY_PORTS[i]);
				Throwable t = null;
				// cause() is only read once the attempt has finished.
				if (f.isDone()) {
				    t = f.cause();
				}
				if (t != null) {
					t.printStackTrace();
				}
				connected = false;
			}
		}
		
		if (connected) {
			result = true;
		}
		return result;
	}
	
	//
	// Close the connection and release Netty resources on the executor thread.
	//
	public void disconnect() {
		// Queued behind any pending sends, so those still use the channel before it is closed and
		// the event loops are shut down.
		executor.execute(new Runnable() {
			public void run() {
				if (channel != null) {
					channel.close();
					channel = null;
					connected = false;
				}	
				
				if (eventLoopGroup != null) {
					eventLoopGroup.shutdownGracefully();
					eventLoopGroup = null;
				}
				
				if (bootstrap != null) {
					bootstrap = null;
				}
			}
		});		  	
		// The queued work above still runs; then the executor's thread ends.
		executor.shutdown();
	}
		
	//
	// register app
	//
	public void sendRegistration(String id, String macAddr, String uuid, final RegisterCallback callback) {
		// Runs on the executor, so the connect attempts and the write block that thread, not the
		// caller. The callback reports failure if every port fails or the write fails.
		executor.execute(new Runnable() {
		public void run() {
			boolean result = false;
			
			Logger.trace("doRegApp");
			Logger.trace("id: " + id);
			Logger.trace("macAddr: " + macAddr);
			Logger.trace("uuid: ***");
			
			if (connectToRelay()) {		
				byte[] b = buildRegMsg(id, macAddr, uuid);
				if (!writeMessage(b, b.length)) {
					Log.e(TAG, "doRegApp() Write msg fails!");
				}
				else {
					result = true;
				}
			}
			
			if (result) {
				Log.i(TAG, "Send register App request Ok!");
			}
			else {
				Log.w(TAG, "Register App fails!");
			}

			// The result goes to the main thread; the callback's methods never run on the
			// executor.
			notifyResult(result, callback);
		}	
		});		
	}
	
	//
	// Ask the relay server for WebRTC info.
	//	
    public void requestWebRtcInfo() {
    	// Nothing here checks the connection, so it relies on registration having opened the
    	// channel first.
    	executor.execute(new Runnable() {
    		public void run() {
    	       	byte[] b = buildWebRtcInfoMsg();
    			
    			if (!writeMessage(b, b.length)) {
    				Log.e(TAG, "doWebRtcInfo() Write msg fails!");
    			}
    		}
    	});    	
    }
    
    
	/**
	 * Send signaling message to relay server
	 */
	public void sendSignal(final String message) {
		// The connected flag is checked on the executor thread, so a send that runs while the relay
		// is not connected is dropped.
		executor.execute(new Runnable() {
			public void run() {
				if (!connected) {
					Log.w(TAG, "Connection is closed. sendSignalMessage() fails");
					return;
				}
				
				byte[] b = buildSignalMsg(message);
				
				if (!writeMessage(b, b.length)) {
					Log.e(TAG, "sendSignalMessage() Write msg fail!");
				}
			}
		});
	}
	

	
	//********************************************************************************
	// Utilities
	//********************************************************************************
	private void notifyResult(final boolean result, final RegisterCallback callback) {	
		// A new Handler on the main looper, so the callback runs on the UI thread whichever thread
		// calls this.
		Handler handler = new Handler(Looper.getMainLooper());
	    handler.post(new Runnable() {
	    	public void run() {
	    		if (result) {
	    			callback.onSuccess();
	    		}
	    		else {
	    			callback.onFailure();
	    		}
	        }
	    });
	}
	
	//****************************************
	//
	// Config Fetch Task derived from AsyncTask
	//
	//****************************************
	public class ConfigFetchTask extends AsyncTask<JSONObject, Void, RtcConfig> {
		
		@Override
        protected RtcConfig doInBackground(JSONObject... json) {
			// Runs off the main thread; any parse or network error comes out as a
			// RuntimeException.
			return fetchConfig(json);
        }
		
        @Override
        protected void onPostExecute(RtcConfig config) {
        	// onPostExecute runs on the main thread, so rtcConfig is set and the listener is
        	// called there.
        	applyConfig(config);
        }		
		
		protected void applyConfig(RtcConfig config) {
			rtcConfig = config;	
            iceListener.onIceServers(rtcConfig.iceServers);
		}
	  	 
		//
		// fetch RTC config
		//
		protected RtcConfig fetchConfig(JSONObject... json) {
			try {
				return parseConfig(json[0]);
			} catch (JSONException e) {
				throw new RuntimeException(e);	
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Takes the local ID, the ICE servers, the peer-connection constraints and the video and
		 * audio constraints from one JSON reply. A reply holding "error" fails with the text of
		 * "error_messages".
		 */
		private RtcConfig parseConfig(JSONObject json) throws IOException, JSONException {
			

			Logger.trace("json " + json);
			
			// The value of "error" is not read; having the key is enough to fail.
			if (json.has("error")) {
				JSONArray errors = json.getJSONArray("error_messages");
				throw new IOException(String.valueOf(errors));
			}

			// Stored on the background thread before the config itself is applied.
			localId = json.getString("me");
			Logger.trace("ME: " + localId);
			
			LinkedList<PeerConnection.IceServer> iceServers = parseIceServers(json.getString("pc_config"));	

			// Fetch a TURN server from "turn_url" only if pc_config has none.
			boolean hasTurnServer = false;
			// Any server URI starting with "turn:" counts, so a config listing only STUN servers
			// makes a TURN server be fetched.
			for (PeerConnection.IceServer server : iceServers) {
				if (server.uri.startsWith("turn:")) {
					hasTurnServer = true;
					break;
				}
			}
						
			// This does a blocking HTTP request, which is fine here since parseConfig runs in
			// doInBackground.
			if (!hasTurnServer) {
				iceServers.add(fetchTurnServer(json.getString("turn_url")));
			}
			

			MediaConstraints pcConstraints = parseConstraints(json.getString("pc_constraints"));
			// Adds DTLS-SRTP key agreement as an optional constraint unless the server already set
			// it.
			ensureDtlsSrtp(pcConstraints);

			Logger.trace("pcConstraints: " + pcConstraints);
			
			// If "video" is absent or false, the section is null and the video constraints come
			// out null.
			MediaConstraints videoConstraints = parseConstraints(extractMediaSection("video", json.getString("media_constraints")));
			Logger.trace("videoConstraints: " + videoConstraints);
			
			MediaConstraints audioConstraints = parseConstraints(extractMediaSection("audio", json.getString("media_constraints")));
			Logger.trace("audioConstraints: " + audioConstraints);

			return new RtcConfig(iceServers, pcConstraints, videoConstraints, audioConstraints);
		}
		
		
		/**
		 * Every server gets the single top-level "username"; each "credential" is per server and
		 * defaults to "" when missing.
		 */
		private LinkedList<PeerConnection.IceServer> parseIceServers(String jsonString) {
			try {
				JSONObject json = new JSONObject(jsonString);
	
				JSONArray servers = json.getJSONArray("iceServers");
	
				String user = json.getString("username");
				LinkedList<PeerConnection.IceServer> ret = new LinkedList<PeerConnection.IceServer>();
				for (int i = 0; i < servers.length(); ++i) {
					JSONObject server = servers.getJSONObject(i);
					String url = server.getString("urls");
					// A missing credential stays empty so the IceServer can still be built.
					String credential = server.has("credential") ? server.getString("credential") : "";
					
					Logger.trace("ICE SERVER: " + url + " user:" + user + " cred:" + (credential.isEmpty() ? "" : "***"));
					
					ret.add(new PeerConnection.IceServer(url, user, credential));
				}
				return ret;
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Looks for the key in the mandatory list, then the optional list; any existing value,
		 * even "false", is kept unchanged.
		 */
		private void ensureDtlsSrtp(MediaConstraints pcConstraints) {
			// Check if this is already specified.
			for (MediaConstraints.KeyValuePair constraint : pcConstraints.mandatory) {
				if (constraint.getKey().equals("DtlsSrtpKeyAgreement")) {
					return;
				}
			}
			
			for (MediaConstraints.KeyValuePair constraint : pcConstraints.optional) {
				if (constraint.getKey().equals("DtlsSrtpKeyAgreement")) {
					return;
				}
			}	
			
			// DTLS isn't specified. Enable it.
			pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
		}
		
		/**
		 * Returns the constraint JSON for one media kind: an empty constraint set for true, the
		 * nested object as text for an object, and null if the key is missing or false.
		 */
		private String extractMediaSection(String key, String mediaConstraints) {
			try {
				JSONObject json = new JSONObject(mediaConstraints);

				// {"audio":{"mandatory":{"googEchoCancellation":false}},"video":true}
				if (json.has(key) && json.optBoolean(key, true) == true) {
					// The previous check gives true for true and for an object, since an object
					// cannot be read as a boolean; this check is true only for an actual true. In
					// the sample, "video": true gives empty constraints and "audio" gives its
					// nested object.
					if (json.optBoolean(key, false) == true) {
						// {}
						return "{\"mandatory\": {}, \"optional\": []}";
					} else {
						JSONObject child = json.getJSONObject(key);
						return String.valueOf(child);
					}
				} else {
					// A null here makes parseConstraints return null for that media kind.
					return null;
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
				
		/**
		 * Accepts {"mandatory": {key: value, ...}, "optional": [{key: value}, ...]}; either part
		 * may be missing, and values are read as strings.
		 */
		private MediaConstraints parseConstraints(String mediaConstraintsString) {
			try {
				if (mediaConstraintsString == null) {
					return null;
				}

				MediaConstraints constraints = new MediaConstraints();

				JSONObject json = new JSONObject(mediaConstraintsString);
				// optJSONObject gives null when the key is missing, so an absent mandatory part
				// just adds nothing.
				JSONObject mandatoryJSON = json.optJSONObject("mandatory");
				if (mandatoryJSON != null) {
					JSONArray mandatoryKeys = mandatoryJSON.names();
					if (mandatoryKeys != null) {
						for (int i = 0; i < mandatoryKeys.length(); ++i) {
							String key = mandatoryKeys.getString(i);
							String value = mandatoryJSON.getString(key);
							constraints.mandatory.add(new MediaConstraints.KeyValuePair(key, value));
						}
					}
				}

				JSONArray optionalJSON = json.optJSONArray("optional");
				if (optionalJSON != null) {
					for (int i = 0; i < optionalJSON.length(); ++i) {
						JSONObject keyValueDict = optionalJSON.getJSONObject(i);
						// Only the first key of each optional entry is used.
						String key = keyValueDict.names().getString(0);
						String value = keyValueDict.getString(key);
						constraints.optional.add(new MediaConstraints.KeyValuePair(key, value));
					}
				}
				return constraints;
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Makes a GET request with two fixed headers, reads the whole body and builds an ICE
		 * server from the first entry of "uris" with "username" and "password".
		 */
		private PeerConnection.IceServer fetchTurnServer(String url) {
	        try {
	        	URLConnection connection = new URL(url).openConnection();
	        	connection.addRequestProperty("user-agent", "Mozilla/5.0");
	        	connection.addRequestProperty("origin", "https://apprtc.appspot.com");
	        	String response;
	        	// try-with-resources closes the stream even if reading fails.
	        	try (InputStream in = connection.getInputStream()) {
	        		response = readStream(in);
	        	}
				JSONObject json = new JSONObject(response);
				String uri = json.getJSONArray("uris").getString(0);
				String username = json.getString("username");
				String password = json.getString("password");
				return new PeerConnection.IceServer(uri, username, password);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
	}
	
	//***********************************************************************************
	// 
	// Call Back interface
	// 
	//***********************************************************************************
	public interface IceServersListener {  
		public void onIceServers(List<PeerConnection.IceServer> iceServers);
	}	

	
	//***********************************************************************************
	// 
	// RTC Configuration
	// 
	//***********************************************************************************
	private class RtcConfig {		
		/**
		 * These lists and constraints are held as given; videoConstraints is stored but no getter
		 * is shown.
		 */
		private List<PeerConnection.IceServer> iceServers;
		private MediaConstraints pcConstraints;
		private MediaConstraints videoConstraints;
		private MediaConstraints audioConstraints;
		
		public RtcConfig(List<PeerConnection.IceServer> iceServers, MediaConstraints pcConstraints, MediaConstraints videoConstraints, MediaConstraints audioConstraints) {
			this.iceServers = iceServers;
			this.pcConstraints = pcConstraints;
			this.videoConstraints = videoConstraints;
			this.audioConstraints = audioConstraints;
		}	
	}
	
}
