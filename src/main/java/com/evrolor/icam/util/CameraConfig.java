package com.evrolor.icam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved cameras (at most four, in the order they were added), the selected one, the push
 * registration id and the push unsubscriptions still to be sent, kept in the app's preferences.
 */
public class CameraConfig {

	private static final String TAG = CameraConfig.class.getSimpleName();
	private static final String PREFS_NAME = "camera_config";
	private static final String KEY_CAMERAS = "cameras";
	private static final String KEY_SELECTED = "selected";
	private static final String KEY_PUSH_ID = "push_registration_id";
	private static final String KEY_PENDING = "pending_push_unsubscriptions";
	public static final int MAX_CAMERAS = 4;

	/**
	 * Holds the application context when one exists, so the static field doesn't keep an activity
	 * alive.
	 */
	private static Context context = null;
	private static CameraConfig instance = null;

	private final List<CameraEntry> cameras = new ArrayList<CameraEntry>();
	private int selectedIndex = 0;
	private String pushRegistrationId = "";
	private final Set<String> pendingPushUnsubscriptions = new HashSet<String>();

	private CameraConfig() {}

	/** Called once by the application; the config is (re)loaded from that context's preferences. */
	public static synchronized void setContext(Context c) {
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		// Dropping the instance makes the next getInstance reload from the new context's
		// preferences.
		instance = null;
	}

	public static synchronized CameraConfig getInstance() {
		if (instance == null) {
			instance = new CameraConfig();
			// Without a context, load keeps the defaults and save does nothing, so changes live
			// only in memory.
			instance.load();
		}
		return instance;
	}

	/** The hash a camera checks its password against: MD5 of the UTF-8 bytes, lower-case hex. */
	public static String encodeAuthCode(String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The result is always 32 lower-case hex characters. MD5 and UTF-8 must exist on every
			// Java platform, so their exceptions become IllegalStateException.
			return AppInfo.toHex(digest.digest(password.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized int getCameraCount() {
		return cameras.size();
	}

	public synchronized int getSelectedIndex() {
		return selectedIndex;
	}

	/** The selected camera, or null when none is saved. */
	public synchronized CameraEntry getSelectedCamera() {
		// While the list is not empty, load and removeCamera keep selectedIndex within it.
		return cameras.isEmpty() ? null : cameras.get(selectedIndex);
	}

	/** Selects the camera at the index and returns it; an index with no camera selects nothing. */
	public synchronized CameraEntry selectCamera(int index) {
		// An index out of range leaves both the selection and the preferences untouched.
		if (index < 0 || index >= cameras.size()) {
			return null;
		}
		selectedIndex = index;
		save();
		return cameras.get(index);
	}

	public synchronized CameraEntry getCameraByOrder(int index) {
		// There is no range check: an index outside 0 to count-1 throws IndexOutOfBoundsException.
		return cameras.get(index);
	}

	/** The camera with the id, or null. */
	public synchronized CameraEntry getCamera(String id) {
		for (CameraEntry entry : cameras) {
			// Ids are compared exactly and case-sensitively, and the first match wins.
			if (entry.id.equals(id)) {
				return entry;
			}
		}
		return null;
	}

	public synchronized boolean isInstalled(String id) {
		return getCamera(id) != null;
	}

	public synchronized List<String> getInstalledIds() {
		List<String> ids = new ArrayList<String>();
		for (CameraEntry entry : cameras) {
			ids.add(entry.id);
		}
		return ids;
	}

	/**
	 * Saves a new camera after the others, or in the place of the saved one with the same id. With
	 * four others saved, the entry is returned but not kept.
	 */
	public synchronized CameraEntry addCamera(String id, String macAddress, String uuid, String viewerCred) {
		CameraEntry entry = new CameraEntry(this, id, macAddress, uuid, viewerCred);
		// An unknown id gives indexOf(null), which is -1. Replacing keeps the camera's place but
		// resets its name, password and flags to the new entry's defaults.
		int index = cameras.indexOf(getCamera(id));
		if (index >= 0) {
			cameras.set(index, entry);
		} else if (cameras.size() >= MAX_CAMERAS) {
			Log.w(TAG, "Already " + MAX_CAMERAS + " cameras, not saving " + id);
			return entry;
		} else {
			cameras.add(entry);
		}
		save();
		return entry;
	}

	public synchronized void removeCamera(String id) {
		CameraEntry entry = getCamera(id);
		if (entry != null) {
			int index = cameras.indexOf(entry);
			cameras.remove(index);
			// Take cameras A, B, C with C selected (2): removing A leaves B, C and selection 1,
			// still C. Removing a selected last camera moves the selection to the new last one.
			if (selectedIndex > index || selectedIndex >= cameras.size()) {
				selectedIndex = Math.max(0, selectedIndex - 1);
			}
			save();
		}
	}

	public synchronized String getPushRegistrationId() {
		return pushRegistrationId;
	}

	public synchronized void setPushRegistrationId(String id) {
		pushRegistrationId = id;
		save();
	}

	/** Each item is "token/uniqueKey". */
	public synchronized Set<String> getPendingPushUnsubscriptions() {
		// A copy, so callers can iterate while items are being removed.
		return new HashSet<String>(pendingPushUnsubscriptions);
	}

	public synchronized void addPendingPushUnsubscription(String item) {
		// A duplicate item is ignored and nothing is saved.
		if (pendingPushUnsubscriptions.add(item)) {
			save();
		}
	}

	public synchronized void removePendingPushUnsubscription(String item) {
		if (pendingPushUnsubscriptions.remove(item)) {
			save();
		}
	}

	private SharedPreferences prefs() {
		return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void load() {
		SharedPreferences prefs = prefs();
		if (prefs == null) {
			Log.w(TAG, "No context: cameras are not loaded or saved");
			return;
		}
		try {
			// A missing list reads as "[]". If the JSON fails partway, the entries read before the
			// failure are kept.
			JSONArray array = new JSONArray(prefs.getString(KEY_CAMERAS, "[]"));
			for (int i = 0; i < array.length(); i++) {
				cameras.add(new CameraEntry(this, array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Unreadable camera list", e);
		}
		// Clamped into 0 to size-1. With no cameras that bound is -1, and max turns it into 0.
		selectedIndex = Math.max(0, Math.min(prefs.getInt(KEY_SELECTED, 0), cameras.size() - 1));
		pushRegistrationId = prefs.getString(KEY_PUSH_ID, "");
		// Copied into the field's own set, because the set getStringSet returns must not be
		// modified.
		pendingPushUnsubscriptions.addAll(prefs.getStringSet(KEY_PENDING, new HashSet<String>()));
	}

	/**
	 * commit writes synchronously on the calling thread while this config's lock is held.
	 */
	private synchronized void save() {
		SharedPreferences prefs = prefs();
		if (prefs == null) {
			return;
		}
		JSONArray array = new JSONArray();
		for (CameraEntry entry : cameras) {
			array.put(entry.toJson());
		}
		// All fields go in one commit. The pending set is copied because the preferences may keep
		// the set they are given.
		prefs.edit()
				.putString(KEY_CAMERAS, array.toString())
				.putInt(KEY_SELECTED, selectedIndex)
				.putString(KEY_PUSH_ID, pushRegistrationId)
				.putStringSet(KEY_PENDING, new HashSet<String>(pendingPushUnsubscriptions))
				.commit();
	}

	/**
	 * One saved camera. Setters save the config and return the entry, so they can be chained.
	 */
	public static class CameraEntry {

		private final CameraConfig config;
		private final String id;
		private final String macAddress;
		private String uuid;
		private final String viewerCred;
		private String firmwareVersion = "";
		private String fullName = "";
		private String serialNumber = "";
		private String password = "";
		private boolean viewer = false;
		private boolean debug = false;
		private boolean alertSound = true;
		private boolean alertVibration = true;
		/** The last state the relay reported (RelayClient.DeviceState code); not saved. */
		private int status = -1;

		/**
		 * A null mac, uuid or viewer credential becomes "", so those getters never return null.
		 * The id is kept as given.
		 */
		CameraEntry(CameraConfig config, String id, String macAddress, String uuid, String viewerCred) {
			this.config = config;
			this.id = id;
			this.macAddress = macAddress == null ? "" : macAddress;
			this.uuid = uuid == null ? "" : uuid;
			this.viewerCred = viewerCred == null ? "" : viewerCred;
		}

		CameraEntry(CameraConfig config, JSONObject json) {
			// Missing keys read as "" or false, except alert sound and vibration, which default to
			// on.
			this(config, json.optString("id"), json.optString("mac"), json.optString("uuid"),
					json.optString("viewerCred"));
			firmwareVersion = json.optString("firmwareVersion");
			fullName = json.optString("fullName");
			serialNumber = json.optString("serialNumber");
			password = json.optString("password");
			viewer = json.optBoolean("viewer");
			debug = json.optBoolean("debug");
			alertSound = json.optBoolean("alertSound", true);
			alertVibration = json.optBoolean("alertVibration", true);
		}

		JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				// Names are literals and values are strings and booleans, so put has nothing here
				// to reject.
				json.put("id", id).put("mac", macAddress).put("uuid", uuid).put("viewerCred", viewerCred)
						.put("firmwareVersion", firmwareVersion).put("fullName", fullName)
						.put("serialNumber", serialNumber).put("password", password).put("viewer", viewer)
						.put("debug", debug).put("alertSound", alertSound).put("alertVibration", alertVibration);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return json;
		}

		/**
		 * Every setter saves at once. Without a context, the change exists only in memory.
		 */
		private CameraEntry changed() {
			config.save();
			return this;
		}

		/** The camera's id (its Skype name), which the relay and the push server know it by. */
		public String getCameraId() {
			return id;
		}

		/** Twelve hex digits. */
		public String getMacAddress() {
			return macAddress;
		}

		/** The uuid the camera gave at setup; for a viewer, the uuid of its viewer credential. */
		public String getUuid() {
			return uuid;
		}

		public CameraEntry setUuid(String uuid) {
			this.uuid = uuid;
			return changed();
		}

		public String getViewerCred() {
			return viewerCred;
		}

		/** The key the push server holds this camera's subscription under; empty for a viewer. */
		public String getUniqueKey() {
			// A viewer holds no subscription of its own, so it has no key.
			return viewer ? "" : uuid;
		}

		public String getFirmwareVersion() {
			return firmwareVersion;
		}

		public CameraEntry setFirmwareVersion(String version) {
			firmwareVersion = version;
			return changed();
		}

		/** The camera's full name, or its id while it has none. */
		public String getDisplayName() {
			return fullName.isEmpty() ? id : fullName;
		}

		public CameraEntry setFullName(String name) {
			fullName = name == null ? "" : name;
			return changed();
		}

		/** The serial number, whose value names the camera's sub-model (for example "b1"). */
		public String getSerialNumber() {
			return serialNumber;
		}

		public CameraEntry setSerialNumber(String serialNumber) {
			this.serialNumber = serialNumber == null ? "" : serialNumber;
			return changed();
		}

		public CameraEntry setPassword(String password) {
			this.password = password == null ? "" : password;
			return changed();
		}

		/** The camera password as the camera checks it (see encodeAuthCode). */
		public String getAuthCode() {
			// The plain password is what is stored; the hash is computed on each call.
			return encodeAuthCode(password);
		}

		public boolean isViewer() {
			return viewer;
		}

		public CameraEntry setViewer(boolean viewer) {
			this.viewer = viewer;
			return changed();
		}

		/** A camera on test firmware gets its firmware from the test folder. */
		public boolean isDebug() {
			return debug;
		}

		public boolean isAlertSound() {
			return alertSound;
		}

		public boolean isAlertVibration() {
			return alertVibration;
		}

		public void setStatus(int status) {
			// Status is neither stored nor saved, so every load starts it at -1.
			this.status = status;
		}
	}
}
