package com.evrolor.icam.util;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;
import com.evrolor.icam.CertSslSocketFactory;

import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * This class is used for subscribing push notification service.
 *
 */
public class PushUtils {

    public enum MediaType {
        SNAPSHOT,
        TEXT,
        VIDEO
    }

    /**
     * Subscribe push notification.
     *
     * @param context		{@link Context}
     * @param regId			the push registration token
     * @param userId			the user id
     * @param responseHandler	the handler that will receive response result.
     */
    public static void subscribePush(Context context, String regId, String userId, ResponseHandlerInterface responseHandler) {
        // Logs the push token and the user id in plain text.
        Logger.trace("Regid:" + regId + "\nUserId: " + userId);

        // A failure while building the request is only printed, and responseHandler is then never
        // called.
        try {
            String type = "android";

            JSONObject json = new JSONObject();
            json.put("user", userId);
            json.put("type", type);
            json.put("token", regId);
            StringEntity entity = new StringEntity(json.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            // Subscribe and unsubscribe send the same body and differ only in this path.
            String subUrl = "https://push.service.example:8443/subscribe";

            SyncHttpClient client = new SyncHttpClient();
            // The certificate socket factory must be set before the request is sent.
            client.setSSLSocketFactory(CertSslSocketFactory.getSocketFactory(context));
            client.post(null, subUrl, entity, "application/json", responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unsubscribe push notification.
     *
     * @param context		{@link Context}
     * @param regId			the push registration token
     * @param userId			the user id
     * @param responseHandler	the handler that will receive response result.
     */
    public static void unsubscribePush(Context context, String regId, String userId, ResponseHandlerInterface responseHandler) {
        Logger.trace("Regid:" + regId + "\nUserId: " + userId);

        try {
            String type = "android";

            JSONObject json = new JSONObject();
            json.put("user", userId);
            json.put("type", type);
            json.put("token", regId);
            StringEntity entity = new StringEntity(json.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            // Same body as subscribePush; only the endpoint path differs.
            String subUrl = "https://push.service.example:8443/unsubscribe";

            SyncHttpClient client = new SyncHttpClient();
            client.setSSLSocketFactory(CertSslSocketFactory.getSocketFactory(context));
            client.post(null, subUrl, entity, "application/json", responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive substring match anywhere in the name, so "a.JPG" gives SNAPSHOT. Every
     * other name gives TEXT.
     */
    public static MediaType getMediaType(String filePressed) {
        String suffix = filePressed.toLowerCase(Locale.US);

        if (suffix.contains("jpg"))
            return MediaType.SNAPSHOT;

        return MediaType.TEXT;

    }


}
