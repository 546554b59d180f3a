/*
 * Caches temporary session credentials per device ID in one shared instance, and fetches new ones
 * through a relay. requestSession looks the camera up in CameraConfig and asks a RelayClient for
 * credentials. It then parses the JSON reply, stores it only if the device has no entry yet,
 * disconnects the relay and posts the outcome to a SessionCallback. isSessionAvailable decides
 * whether a cached entry still has enough lifetime, and getSession never returns null. setContext
 * must come before requestSession, because each RelayClient is built from the stored context.
 */
package com.evrolor.icam.session;

import android.content.Context;
import android.util.Log;

import com.evrolor.icam.RelayClient;
import com.evrolor.icam.util.AppInfo;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionCache {

    private static final String logTag = SessionCache.class.getSimpleName();
    private static SessionCache instance = null;
    /**
     * Stays null until setContext is called, and requestSession hands it to every RelayClient it
     * creates.
     */
    private Context context = null;
    /**
     * Backing map for synchronizedSessions, which is the path every method uses except the extra
     * clear in clearAll.
     */
    private Map<String, SessionCredentials> sessions = new HashMap<>();
    private Map<String, SessionCredentials> synchronizedSessions =
            Collections.synchronizedMap(sessions);

    private SessionCache() {}

    /**
     * Lazily creates the single instance, and every later call returns that same object.
     */
    public static SessionCache getInstance() {

        if (instance == null) {
            instance = new SessionCache();
        }

        return instance;
    }

    public void setContext(Context c) {
        context = c;
    }

    /**
     * Both times are cut to whole minutes by integer division before subtracting. For example,
     * expiry at minute 1000 and now at minute 989 gives 11, so the session is available. At minute
     * 990 the difference is 10, so it is not. containsKey is checked first, so getSession returns
     * the stored entry rather than a placeholder.
     */
    public boolean isSessionAvailable(String devId) {
        boolean available = false;
        Date currentTime = AppInfo.getCurrentTime();

        // Usable only while more than 10 minutes remain before expiry
        if (synchronizedSessions.containsKey(devId) &&
                (getInstance().getSession(devId).getExpireTime().getTime() / 60000) - (currentTime.getTime() / 60000) > 10) {
            available = true;
            Log.i(logTag, "Session is available: " + devId);
        } else {
            Log.w(logTag, "Session is unavailable: " + devId);
        }

        return available;
    }

    /**
     * Replaces any earlier entry stored under the same device ID.
     */
    public void putSession(String devId, SessionCredentials sc) {
        Log.i(logTag, "Add Session: " + devId);
        synchronizedSessions.put(devId, sc);
    }

    public void removeSession(String devId) {
        Log.i(logTag, "Remove Session: " + devId);
        synchronizedSessions.remove(devId);
    }

    /**
     * A missing device ID yields a new placeholder built from empty strings. The placeholder is
     * not stored, so later containsKey checks still fail.
     */
    public SessionCredentials getSession(String devId) {

        return (synchronizedSessions.containsKey(devId) ? synchronizedSessions.get(devId) :
                new SessionCredentials("","","","",""));
    }

    public void clearAll() {
        Log.i(logTag, "Clear all session");
        synchronizedSessions.clear();
        sessions.clear();
    }

    /**
     * Each device ID, access key ID and expiry goes to the trace log, with the secret key and
     * token masked. An empty cache logs a single warning instead.
     */
    public void dumpSessions() {
        Logger.trace("Dump all session: ");
        Set<Map.Entry<String, SessionCredentials>> sessionSet = synchronizedSessions.entrySet();
        if (sessionSet.size() == 0) {
            Log.w(logTag, "No session exists. ");
        } else {
            for (Map.Entry<String, SessionCredentials> s : sessionSet) {
                Logger.trace("Dump Device ID: " + s.getKey());

                SessionCredentials sessionCredential = s.getValue();
                Logger.trace("Dump AccessKeyId: " + sessionCredential.getAccessKeyId());
                Logger.trace("Dump SecureKey: <hidden>");
                Logger.trace("Dump SessionToken: <hidden>");
                Logger.trace("Dump ExpireTime: " + sessionCredential.getExpireTime().toString() + "\n-------\n");
            }
        }
    }

    /**
     * requestSession reports here through notifyResult: onSuccess with the parsed credentials, or
     * onFailure for a relay error or an unreadable reply.
     */
    public interface SessionCallback {

        public void onSuccess(SessionCredentials sessionCredential);
        public void onFailure();
    }

    /**
     * When CameraConfig has no camera for devId, only an error is logged and the callback is never
     * invoked. Otherwise the camera's MAC address and uuid go to RelayClient.requestCredential,
     * and the reply arrives on resultCallback.
     */
    public void requestSession(final String devId, final SessionCallback foSessionCallback) {
        final CameraConfig.CameraEntry camera = CameraConfig.getInstance().getCamera(devId);

        if (camera == null) {
            Log.e(logTag, "Icam doesn't exist. Dev id: " + devId);
        } else {
            final RelayClient relayClient = new RelayClient(context);

            JSONObject jsonBody = new JSONObject();
            String macAddress = camera.getMacAddress();
            String uuid = camera.getUuid();
            // The cache key ties the credentials to this uuid and device, for example
            // prefix "ab12" and device "cam1" give "ab12-cam1".
            final String cacheKeyCreated = buildSessionKey(uuid, devId);

            Logger.trace("Catch session from network Prefix: " + cacheKeyCreated);
            String appCredential = camera.getMacAddress();
            RelayClient.ResultCallback resultCallback = new RelayClient.ResultCallback() {
                // Handles a reply with a body by decoding it as UTF-8 and reading four required
                // JSON fields. A missing field throws JSONException and takes the failure path.
                @Override
                public void onResultData(int result, byte[] data) {
                    try {
                        String str = new String( data, "UTF-8");
                        Log.i(logTag, "Get session token ret: " + result);
                        JSONObject json = new JSONObject(str);
                        String accessKeyId = json.getString("AccessKeyId");
                        String secureKey = json.getString("SecretAccessKey");
                        String sessionToken = json.getString("SessionToken");
                        String expiration = json.getString("Expiration");

                        Logger.trace("AccessKeyId: " + accessKeyId);
                        Logger.trace("SecureKey: <hidden>");
                        Logger.trace("SessionToken: <hidden>");
                        Logger.trace("Expiration: " + expiration);

                        // The credential carries the uuid-based cache key, while the map itself is
                        // keyed by devId.
                        SessionCredentials sessionCredential = new SessionCredentials(
                                cacheKeyCreated, accessKeyId, secureKey, sessionToken, expiration);

                        // Generate Session
                        if (!synchronizedSessions.containsKey(devId)) {
                            putSession(devId, sessionCredential);
                        } else {
                            // The older entry stays untouched, yet the caller still receives the
                            // newly parsed credential below.
                            Log.w(logTag, "Catch Session. DevId already exists: " + devId);
                        }

                        relayClient.disconnect();

                        final boolean success = true;
                        // Parse failures below disconnect the relay too.
                        notifyResult(success, sessionCredential, foSessionCallback);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        relayClient.disconnect();
                        final boolean success = false;
                        notifyResult(success, null, foSessionCallback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        relayClient.disconnect();
                        final boolean success = false;
                        notifyResult(success, null, foSessionCallback);
                    }
                }

                // A reply without a body counts as failure whatever its code. Here the callback is
                // queued before the relay disconnects.
                @Override
                public void onResult(int result) {
                    Log.e(logTag, "Get token from server fails. Return code: " + result);
                    final boolean success = false;
                    notifyResult(success, null, foSessionCallback);
                    relayClient.disconnect();
                }
            };

            try {
                jsonBody.put("authCode", appCredential);
                jsonBody.put("awsStsKey", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            relayClient.requestCredential(devId, macAddress, uuid, resultCallback);
        }
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so the callback runs later as a
     * message on that same thread, which must have a Looper. A success flag with null credentials
     * is still reported as onFailure.
     */
    private void notifyResult(final boolean success, final SessionCredentials sessionCredential,
                                     final SessionCallback foSessionCallback) {
        android.os.Handler handler = new android.os.Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    if (sessionCredential != null) {
                        foSessionCallback.onSuccess(sessionCredential);
                    } else {
                        foSessionCallback.onFailure();
                    }
                } else {
                    foSessionCallback.onFailure();
                }
            }
        });
    }

    /**
     * requestSession stores this key as the first SessionCredentials argument.
     */
    public static String buildSessionKey(String uuid, String devId) {
        return (AppInfo.toPrefix(uuid) + "-" + devId);
    }
}
