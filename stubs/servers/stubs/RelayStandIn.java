// Stands in for the relay server (relay.example / relay.camvendor.example): TLS frames for app registration, echo, motion, credentials, CGI data, WebRTC info and signalling, answering as the camera's side.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** One relay on port 8181 (the first port RelayClient and RelayConnection try) per JVM; start() gives it. */
public class RelayStandIn {

	/** A camera the relay knows; tests change its public fields. */
	public static class Camera {
		public final String id, mac, uuid;
		/** Base URL of the camera's HTTP server, where data commands are forwarded. */
		public volatile String url;
		public volatile boolean offline = false;
		public volatile boolean twoWayAudio = true;
		/** The media constraints its WebRTC info gives (command 8). */
		public volatile String mediaConstraints = "{\"audio\":true,\"video\":true}";
		/** The credentials last handed out for this camera (command 11), null before. */
		public volatile String accessKeyId, secretKey, sessionToken;

		Camera(String id, String mac, String uuid, String url) {
			this.id = id;
			this.mac = mac;
			this.uuid = uuid;
			this.url = url;
		}
	}

	private static RelayStandIn instance;

	private final Map<String, Camera> cameras = new ConcurrentHashMap<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	/** Command types in the order they arrived, and the motion values and app signals received. */
	public final List<Integer> commands = new CopyOnWriteArrayList<>();
	public final List<Integer> motions = new CopyOnWriteArrayList<>();
	public final List<String> signals = new CopyOnWriteArrayList<>();
	/** While set, each connection is closed as it comes, as if the relay could not be reached. */
	public volatile boolean down = false;
	private final SecureRandom random = new SecureRandom();
	private int nextConnId = 1;

	public static synchronized RelayStandIn start() throws Exception {
		if (instance == null) {
			instance = new RelayStandIn(8181);
		}
		return instance;
	}

	/** The server side of TLS with the certificate the app trusts (assets/evrolor.crt); the push and download stand-ins use it too. */
	static SSLContext serverTls() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/evrolor.p12")) {
			ks.load(in, "evrolor".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "evrolor".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private RelayStandIn(int port) throws Exception {
		SSLContext ctx = serverTls();
		final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
				.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		server.setEnabledProtocols(server.getSupportedProtocols());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					final Conn c = new Conn(server.accept());
					if (down) {
						c.close();
						continue;
					}
					new Thread(c::serve, "relay-conn").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "relay-accept");
		t.setDaemon(true);
		t.start();
	}

	/** Forgets every camera and record, drops open connections and takes connections again. */
	public void reset() {
		down = false;
		cameras.clear();
		commands.clear();
		motions.clear();
		signals.clear();
		for (Conn c : conns) {
			c.close();
		}
	}

	public Camera addCamera(String id, String mac, String uuid, String cameraUrl) {
		Camera cam = new Camera(id, mac, uuid, cameraUrl);
		cameras.put(id, cam);
		return cam;
	}

	/** Sends a camera-side bye with this reason to every app that has sent an offer. */
	public void sendBye(int reason) throws IOException {
		for (Conn c : conns) {
			if (c.inCall) {
				c.send(request(9, "{\"type\":\"bye\",\"bye_reason\":" + reason + "}"));
			}
		}
	}

	/** Packs hex pairs as the apps do: two characters a byte, dashes dropped from the uuid. */
	private static byte[] pack(String mac, String uuid) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String part : new String[] { mac, uuid.replaceAll("-", "") }) {
			for (int i = 0; i + 1 < part.length(); i += 2) {
				b.write((Character.digit(part.charAt(i), 16) << 4) + Character.digit(part.charAt(i + 1), 16));
			}
		}
		return b.toByteArray();
	}

	private static byte[] frame(int msgType, int cmd, byte[] body) {
		return ByteBuffer.allocate(16 + body.length).putInt(msgType).putInt(8 + body.length).putInt(cmd)
				.putInt(body.length).put(body).array();
	}

	private static byte[] reply(int cmd, int code, byte[] data) {
		return frame(1, cmd, ByteBuffer.allocate(4 + data.length).putInt(code).put(data).array());
	}

	private static byte[] request(int cmd, String json) {
		return frame(0, cmd, json.getBytes(StandardCharsets.UTF_8));
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private class Conn {
		final Socket socket;
		final int connId;
		Camera camera;
		volatile boolean inCall;
		private long lastSend;

		Conn(Socket socket) {
			this.socket = socket;
			synchronized (RelayStandIn.this) {
				connId = nextConnId++;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		/** One message a write, spaced apart, so the app's channel reads each on its own. */
		synchronized void send(byte[] msg) throws IOException {
			long wait = lastSend + 150 - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
			OutputStream out = socket.getOutputStream();
			out.write(msg);
			out.flush();
			lastSend = System.currentTimeMillis();
		}

		void serve() {
			conns.add(this);
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					in.readInt(); // message type
					in.readInt(); // message length
					int cmd = in.readInt();
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					commands.add(cmd);
					handle(cmd, ByteBuffer.wrap(body));
				}
			} catch (IOException e) {
				// the app closed the connection
			} finally {
				conns.remove(this);
				close();
			}
		}

		/** Reads the id and the packed MAC and uuid; 0 for a known camera, 2 offline, 1 otherwise. */
		private int identify(ByteBuffer body, boolean withJson) {
			byte[] id = new byte[body.get() & 0xff];
			body.get(id);
			Camera cam = cameras.get(new String(id, StandardCharsets.US_ASCII));
			if (cam == null) {
				return 1;
			}
			byte[] want = pack(cam.mac, cam.uuid);
			byte[] got = new byte[Math.min(want.length, body.remaining())];
			body.get(got);
			// A registration ends in a 4-byte length and that much JSON; credentials end there.
			boolean tail = withJson ? body.remaining() >= 4 && body.getInt() == body.remaining() : !body.hasRemaining();
			if (!Arrays.equals(want, got) || !tail) {
				return 1;
			}
			if (cam.offline) {
				return 2;
			}
			camera = cam;
			return 0;
		}

		private void handle(int cmd, ByteBuffer body) throws IOException {
			switch (cmd) {
			case 1: // app registration
				send(reply(1, identify(body, true), new byte[0]));
				break;
			case 4: // echo
				send(frame(1, 4, new byte[0]));
				break;
			case 2: // motion control
				if (camera != null) {
					motions.add(body.getInt());
				}
				send(reply(2, camera != null ? 0 : 4, new byte[0]));
				break;
			case 11: // credentials
				int code = identify(body, false);
				byte[] cred = new byte[0];
				if (code == 0) {
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					camera.accessKeyId = "ASIA" + hex(8).toUpperCase();
					camera.secretKey = hex(20);
					camera.sessionToken = hex(32);
					cred = ("{\"AccessKeyId\":\"" + camera.accessKeyId + "\",\"SecretAccessKey\":\"" + camera.secretKey
							+ "\",\"SessionToken\":\"" + camera.sessionToken + "\",\"Expiration\":\""
							+ f.format(new Date(System.currentTimeMillis() + 3600000L)) + "\"}")
									.getBytes(StandardCharsets.UTF_8);
				}
				send(reply(11, code, cred));
				break;
			case 5: // data: forward the CGI request to the camera
				send(camera != null ? forward(body) : reply(5, 4, new byte[0]));
				break;
			case 8: // WebRTC info
				if (camera == null) {
					send(reply(8, 4, new byte[0]));
				} else {
					String pc = "{\"iceServers\":[{\"urls\":\"turn:relay.camvendor.example:3478\",\"credential\":\""
							+ hex(8) + "\"}],\"username\":\"app" + connId + "\"}";
					String info = "{\"me\":\"" + connId + "\",\"pc_config\":" + quote(pc)
							+ ",\"pc_constraints\":" + quote("{\"optional\":[{\"DtlsSrtpKeyAgreement\":\"true\"}]}")
							+ ",\"media_constraints\":" + quote(camera.mediaConstraints) + "}";
					send(reply(8, 0, info.getBytes(StandardCharsets.UTF_8)));
				}
				break;
			case 9: // signalling
				String signal = new String(body.array(), StandardCharsets.UTF_8);
				signals.add(signal);
				send(reply(9, camera != null ? 0 : 4, new byte[0]));
				if (camera != null && signal.contains("\"type\":\"offer\"")) {
					inCall = true;
					answer(signal);
				}
				break;
			default:
				send(reply(cmd, 1, new byte[0]));
			}
		}

		/** Answers the app's CGI request with the camera's reply: code, a spare byte, not compressed, length, report; a failure is the code alone. */
		private byte[] forward(ByteBuffer body) {
			body.get();
			byte[] path = new byte[body.getShort()];
			body.get(path);
			body.get();
			byte[] data = new byte[body.getInt()];
			body.get(data);
			try {
				HttpURLConnection http = (HttpURLConnection) new URL(camera.url + "/"
						+ new String(path, StandardCharsets.UTF_8)).openConnection();
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", data.length > 0 && data[0] == '{' ? "application/json"
						: "application/x-www-form-urlencoded");
				http.getOutputStream().write(data);
				ByteArrayOutputStream report = new ByteArrayOutputStream();
				try (InputStream in = http.getInputStream()) {
					in.transferTo(report);
				}
				return reply(5, 0, ByteBuffer.allocate(6 + report.size()).put((byte) 0).put((byte) 0)
						.putInt(report.size()).put(report.toByteArray()).array());
			} catch (IOException e) {
				return reply(5, 2, new byte[0]);
			}
		}

		/**
		 * The camera's side of the offer: an answer SDP made from the offer's lines with the
		 * camera's own ICE credentials, and one host candidate per media section, in one message.
		 */
		private void answer(String offerJson) throws IOException {
			Matcher m = Pattern.compile("\"sdp\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(offerJson);
			String offer = m.find() ? m.group(1).replace("\\r", "\r").replace("\\n", "\n").replace("\\/", "/") : "";
			StringBuilder sdp = new StringBuilder();
			List<String> mids = new ArrayList<>();
			String ufrag = hex(4), pwd = hex(12);
			for (String line : offer.split("\r\n")) {
				if (line.startsWith("a=candidate") || line.isEmpty()) {
					continue;
				} else if (line.startsWith("m=")) {
					mids.add(line.substring(2, line.indexOf(' ')));
				} else if (line.startsWith("a=mid:") && !mids.isEmpty()) {
					mids.set(mids.size() - 1, line.substring(6));
				}
				line = line.replaceFirst("^a=ice-ufrag:.*", "a=ice-ufrag:" + ufrag)
						.replaceFirst("^a=ice-pwd:.*", "a=ice-pwd:" + pwd)
						.replace("a=setup:actpass", "a=setup:active").replace("a=recvonly", "a=sendonly");
				sdp.append(line).append("\r\n");
			}
			ByteArrayOutputStream msg = new ByteArrayOutputStream();
			msg.write(request(9, "{\"type\":\"answer\",\"sdp\":" + quote(sdp.toString()) + ",\"2way_audio\":"
					+ camera.twoWayAudio + "}"));
			String host = socket.getLocalAddress().getHostAddress();
			for (int i = 0; i < mids.size(); i++) {
				msg.write(request(9, "{\"type\":\"candidate\",\"label\":" + i + ",\"id\":" + quote(mids.get(i))
						+ ",\"candidate\":" + quote("candidate:1 1 udp 2122260223 " + host + " "
								+ (socket.getLocalPort() + 1 + i) + " typ host") + "}"));
			}
			send(msg.toByteArray());
		}
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\r': sb.append("\\r"); break;
			case '\n': sb.append("\\n"); break;
			default: sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
