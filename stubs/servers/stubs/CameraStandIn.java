// Stand-in for the camera device: answers the app's discovery (UDP 8888) and CGI requests (HTTP 1366) from its own state.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One camera on 127.0.0.1. Before setup its password is "0"; setup (setCfg with setup 1) makes the
 * password the skype password it was given, or its own. Files it serves (a snapshot, music/...)
 * live in {@link #folder}; "/" in a camera path is that folder.
 */
public class CameraStandIn {
	public static final int HTTP_PORT = 1366, DISCOVERY_PORT = 8888;
	/** Reply statuses: an authCode that does not match the password, camera busy, no SD card, privacy mode. */
	public static final int BAD_AUTH = 519, BUSY = 526, NO_SD_CARD = 532, PRIVACY_MODE = 538;

	public final File folder;
	public String model = "acc1308h01", mac, skypeId, skypePwd, password = "0", admin = "";
	public String uuid = UUID.randomUUID().toString(), viewerUuid = UUID.randomUUID().toString();
	public String serialNo = "SN0001", version = "v1.0.5", fullName = "", playing = "", zoneStr = "";
	public int setup, zone, alert, io, eng;
	public boolean privacyMode, busy, sdCard = true;
	public JSONObject rec = new JSONObject(), gdu = new JSONObject(), osd = new JSONObject(), playCtrl = new JSONObject();
	public JSONArray ap = new JSONArray(), viewers = new JSONArray();
	public byte[] firmware;

	private HttpServer http;
	private DatagramSocket udp;

	public CameraStandIn(String skypeId, String skypePwd, String mac, File folder) {
		this.skypeId = skypeId;
		this.skypePwd = skypePwd;
		this.mac = mac;
		this.folder = folder;
	}

	public CameraStandIn start() throws IOException {
		udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", DISCOVERY_PORT));
		Thread t = new Thread(this::discovery, "camera-discovery");
		t.setDaemon(true);
		t.start();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
		http.createContext("/", ex -> {
			byte[] body;
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			String path = ex.getRequestURI().getPath();
			byte[] reply = answer(path.substring(path.lastIndexOf('/') + 1), ex.getRequestHeaders().getFirst("Content-Type"), body);
			ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (reply != null) out.write(reply);
			}
		});
		http.start();
		return this;
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (udp != null) udp.close();
	}

	private void discovery() {
		byte[] buf = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (!"ping".equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim())) continue;
				byte[] out;
				synchronized (this) {
					out = new JSONObject().put("model", model).put("setup", setup).put("skypeId", skypeId)
							.put("id", mac).put("version", version).put("https", 0).toString().getBytes(StandardCharsets.UTF_8);
				}
				udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (IOException | JSONException e) {
				// closed by stop()
			}
		}
	}

	public static String authCode(String password) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers one CGI request (what the HTTP server and a relay hand over); null if there is no such CGI. */
	public synchronized byte[] answer(String cgi, String contentType, byte[] body) {
		try {
			if (cgi.equals("cgiParser.cgi")) return query(form(new String(body, StandardCharsets.UTF_8)));
			if (cgi.equals("upgrade")) return upgrade(contentType, body).toString().getBytes(StandardCharsets.UTF_8);
			String text = new String(body, StandardCharsets.UTF_8);
			JSONObject r = json(cgi, text.isEmpty() ? new JSONObject() : new JSONObject(text));
			return r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException | IOException e) {
			return "{\"status\":-1}".getBytes(StandardCharsets.UTF_8);
		}
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : body.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	private int masked(int old, Map<String, String> q) {
		int mask = Integer.parseInt(q.get("setMask"), 16);
		return (old & ~mask) | (Integer.parseInt(q.get("setValue"), 16) & mask);
	}

	private byte[] query(Map<String, String> q) throws IOException {
		if (!authCode(password).equals(q.get("authCode"))) return ("status=" + BAD_AUTH).getBytes(StandardCharsets.UTF_8);
		String cmd = String.valueOf(q.get("CMD")), reply = "status=0";
		switch (cmd) {
		case "getAlert": reply += "&getValue=0x" + Integer.toHexString(alert); break;
		case "getIO": reply += "&getValue=0x" + Integer.toHexString(io); break;
		case "setAlert": alert = masked(alert, q); break;
		case "setIO": io = masked(io, q); break;
		case "setEng": eng = masked(eng, q); break;
		case "downloadFile":
			File f = file(q.get("filePath"));
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		default: return null;
		}
		return reply.getBytes(StandardCharsets.UTF_8);
	}

	private File file(String cameraPath) {
		return new File(folder, cameraPath == null ? "" : cameraPath.replaceFirst("^/+", ""));
	}

	private JSONObject json(String cgi, JSONObject q) throws JSONException {
		JSONObject r = new JSONObject().put("status", 0);
		if (!authCode(password).equals(q.optString("authCode"))) return r.put("status", BAD_AUTH);
		switch (cgi) {
		case "setCfg":
			if (q.has("snapshot")) {
				if (privacyMode) return r.put("status", PRIVACY_MODE);
				if (busy) return r.put("status", BUSY);
				r.put("snapshot", "/snapshot.jpg");
			}
			if (q.has("skypeId")) {
				skypeId = q.getString("skypeId");
				skypePwd = q.getString("skypePwd");
			}
			admin = q.optString("admin", admin);
			if (q.has("privacyMode")) privacyMode = q.getInt("privacyMode") == 1;
			fullName = q.optString("skypeFullName", fullName);
			if (q.optInt("setup") == 1) {
				setup = 1;
				password = skypePwd;
			}
			return r.put("uuid", uuid).put("skypePwd", skypePwd).put("serialNo", serialNo);
		case "getFwVer": return r.put("version", version);
		case "getSerialNo": return r.put("serialNo", serialNo);
		case "getTime": return r.put("zone", zone).put("zoneStr", zoneStr);
		case "setTime":
			zone = q.optInt("zone", zone);
			zoneStr = q.optString("zoneStr", zoneStr);
			return r;
		case "getPrivacyMode": return r.put("privacyMode", privacyMode ? 1 : 0);
		case "getSkypeFullName": return r.put("name", fullName);
		case "getAp": return r.put("list", ap);
		case "setAp":
			ap = q.optJSONArray("list");
			return r;
		case "createCred":
			viewers.put(new JSONObject().put("viewerName", q.getString("viewerName")).put("type", q.getInt("type"))
					.put("credential", UUID.randomUUID().toString().replace("-", ""))
					.put("passCode", String.format("%06d", (int) (Math.random() * 1000000))));
			return r.put("index", viewers.length() - 1).put("viewerUuid", viewerUuid).put("viewerList", viewers);
		case "removeCred":
			JSONArray gone = q.getJSONArray("viewerList"), kept = new JSONArray();
			for (int i = 0; i < viewers.length(); i++) {
				JSONObject v = viewers.getJSONObject(i);
				boolean drop = false;
				for (int j = 0; j < gone.length(); j++) {
					Object g = gone.get(j);
					String name = g instanceof JSONObject ? ((JSONObject) g).optString("viewerName") : String.valueOf(g);
					String cred = g instanceof JSONObject ? ((JSONObject) g).optString("credential") : String.valueOf(g);
					drop |= name.equals(v.getString("viewerName")) || cred.equals(v.getString("credential"));
				}
				if (!drop) kept.put(v);
			}
			viewers = kept;
			return r.put("viewerUuid", viewerUuid).put("viewerList", viewers);
		case "getPlayCtrl": return r.put("mode", playCtrl.optInt("mode")).put("vol", playCtrl.optInt("vol")).put("repeat", playCtrl.optInt("repeat"));
		case "setPlayCtrl":
			for (String k : new String[] { "mode", "vol", "repeat" })
				if (q.has(k)) playCtrl.put(k, q.getInt(k));
			return r;
		case "getPlayingFile": return r.put("name", playing);
		case "setPlayingFile":
			if (!sdCard) return r.put("status", NO_SD_CARD);
			if (!file(q.optString("name")).isFile()) return r.put("status", 1);
			playing = q.getString("name");
			return r;
		case "stopPlay":
			playing = "";
			return r;
		case "getFileList":
			File dir = file(q.optString("path"));
			if (!sdCard || !dir.isDirectory()) return r.put("status", sdCard ? 1 : NO_SD_CARD);
			JSONArray list = new JSONArray();
			String path = q.getString("path").replaceFirst("/?$", "/");
			File[] files = dir.listFiles();
			java.util.Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) list.put(new JSONObject().put("type", 0).put("name", path + f.getName() + "/"));
				else if (f.getName().toLowerCase().endsWith("." + q.optString("ext", "mp3"))) list.put(new JSONObject().put("type", 1).put("name", path + f.getName()));
			}
			return r.put("list", list);
		case "getGoogleDriveUpload":
			r.put("mode", gdu.optInt("mode")).put("privacyStatus", gdu.optInt("privacyStatus"));
			for (String k : new String[] { "clientId", "clientSecret", "token", "account" }) r.put(k, gdu.optString(k));
			return r;
		case "setGoogleDriveUpload":
			for (String k : new String[] { "mode", "privacyStatus", "clientId", "clientSecret", "token", "account" })
				if (q.has(k)) gdu.put(k, q.get(k));
			return r;
		case "getRec": return r.put("list", new JSONArray().put(rec));
		case "setRec":
			rec = q.getJSONArray("list").getJSONObject(0);
			return r;
		case "setAllCfg":
			JSONObject o = q.optJSONObject("osd");
			if (o != null) for (String k : new String[] { "rec", "snapshot" }) if (o.has(k)) osd.put(k, o.getInt(k));
			return r;
		case "getAllCfg":
			return r.put("privacyMode", privacyMode ? 1 : 0).put("alert", new JSONObject().put("value", "0x" + Integer.toHexString(alert)))
					.put("io", new JSONObject().put("value", "0x" + Integer.toHexString(io))).put("rec", new JSONObject().put("list", new JSONArray().put(rec)))
					.put("sd", new JSONObject().put("status", sdCard ? 1 : 0).put("total", sdCard ? folder.getTotalSpace() >> 10 : 0).put("free", sdCard ? folder.getUsableSpace() >> 10 : 0))
					.put("gdu", gdu).put("time", new JSONObject().put("zone", zone).put("zoneStr", zoneStr)).put("osd", osd)
					.put("skypeFullName", fullName).put("ap", new JSONObject().put("list", ap)).put("viewerUuid", viewerUuid)
					.put("viewerList", viewers).put("ip", "127.0.0.1").put("version", version);
		case "reboot": return r;
		default: return null;
		}
	}

	/** The firmware upload (multipart: authCode and file); the image's name carries its version, e.g. acc1308h01-v1.0.6.bin. */
	private JSONObject upgrade(String contentType, byte[] body) throws JSONException {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		if (!b.find()) return new JSONObject().put("status", -1);
		String auth = null, name = null;
		byte[] image = null;
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(b.group(1)))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String head = part.substring(0, split), value = part.substring(split + 4).replaceFirst("\r\n$", "");
			Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (head.contains("name=\"authCode\"")) auth = value.trim();
			else if (fn.find()) {
				name = fn.group(1);
				image = value.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		if (!authCode(password).equals(auth)) return new JSONObject().put("status", BAD_AUTH);
		if (image == null) return new JSONObject().put("status", -1);
		firmware = image;
		Matcher v = Pattern.compile("-(v[0-9.]+)\\.bin$").matcher(name);
		if (v.find()) version = v.group(1);
		return new JSONObject().put("status", 0);
	}
}
