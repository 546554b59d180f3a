/*
 * Runs push work in the background, one intent at a time: it fetches the GCM registration token,
 * subscribes installed cameras with the push server, retries queued unsubscriptions, and turns
 * incoming GCM messages into a notification. The static start methods put a request code in the
 * intent, and onHandleIntent dispatches on that code; an intent without a code is handled as a
 * received message. Subscription state lives in the shared CameraConfig singleton, where pending
 * unsubscriptions are kept as "token/deviceId" strings. addUnsubscription queues them,
 * subscribeAll drops one for a device it resubscribes, and a confirmed unsubscription clears it.
 * Five seconds after each notification a timer sets the application's enabled flag to false, and
 * that flag feeds setOnlyAlertOnce.
 */
package com.evrolor.icamhd.alert;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;

import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.PushUtils;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.EvrolorApplication;
import com.evrolor.icamhd.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;

public class GcmIntentService extends IntentService {
    /**
     * Extra key holding one of the REQ_ codes below; a missing extra reads as 0, which matches
     * none of them.
     */
    public static final String    	INTENT_KEY_REQUEST = "INTENT_KEY_REQUEST";
    public static final String      INTENT_KEY_ID = "INTENT_KEY_ID";

    public static final int    		REQ_REGISTER_PUSH = 1;
    public static final int    		REQ_SUBSCRIBE_DEVICES = 2;
    public static final int   		REQ_UNSUBSCRIBE_DEVICES = 3;

    private static final String TAG = GcmIntentService.class.getSimpleName();

    private NotificationManager notificationManager;
    /**
     * Set from the alert_type of the message being handled and read by showNotification, where "1"
     * opens the snapshot screen.
     */
    private String alertType;
    /**
     * Counts down once over 5000 ms; only onFinish acts, clearing the application flag so the next
     * notification is built with setOnlyAlertOnce(false). showNotification cancels and restarts
     * it, so alerts arriving less than five seconds apart keep pushing the reset back.
     */
    private CountDownTimer alertTimer = new CountDownTimer(5000, 1000) {
	    @Override
		public void onFinish() {
    		((EvrolorApplication)getApplication()).setEnabled(false);
    		Logger.trace("CountDownTimer onceAlert: "+ ((EvrolorApplication)getApplication()).getEnabled());
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			//Do Nothing
		}
	};

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Code 0 (no extra) falls to the default branch and is handled as a push message.
        switch (intent.getIntExtra(INTENT_KEY_REQUEST, 0)) {
            case REQ_REGISTER_PUSH:
                registerPushToken(intent);
                break;
            case REQ_SUBSCRIBE_DEVICES:
                subscribeAll(intent);
                break;
            case REQ_UNSUBSCRIBE_DEVICES:
                unsubscribePending(intent);
                break;
            default:
                handleMessage(intent);
                break;
        }
    }

    private void registerPushToken(Intent intent) {
        CameraConfig config = CameraConfig.getInstance();
        try {
            // Stays empty if Play services are unavailable or no GCM instance is returned; an
            // empty token is never saved.
            String token = "";
            if (checkPlayServices()) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                if (gcm != null) {
                    // Blocking network call; it is allowed here because onHandleIntent runs on the
                    // IntentService worker thread.
                    token = gcm.register("YOUR_GCM_SENDER_ID");
                }
                if (!token.isEmpty() && config.getPushRegistrationId() != token) {
                    config.setPushRegistrationId(token);
                }
            }
        } catch (IOException e) {
            // On failure the stored registration id is left as it was.
            e.printStackTrace();
        }
    }

    private boolean checkPlayServices() {
        // 0 is ConnectionResult.SUCCESS; any other code, recoverable or not, makes this return
        // false and skips registration.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            }
            return false;
        }
        return true;
    }

    private void subscribeAll(Intent intent) {
        CameraConfig config = CameraConfig.getInstance();
        // Copied so that clearing and refilling it below leaves the config's own set untouched.
        Set<String> ids = new HashSet<String>(config.getInstalledIds());

        // subscribe a single id if requested
        String id = intent.getStringExtra(INTENT_KEY_ID);
        // An empty or absent id means all installed cameras; startSubscribeAll relies on this by
        // sending no id.
        if (id != null && !id.isEmpty()) {
            // A viewer camera ends the whole request here without any subscription.
            if (config.getCamera(id).isViewer()) {
                Log.w(TAG, "Viewer doesn't need to subscribe to push server");
                return;
            }
            ids.clear();
            ids.add(id);
        }

        for (String s : ids) {
            CameraConfig.CameraEntry entry = config.getCamera(s);
            if (entry == null) {
                continue;
            }
            // Read for each camera; if no token has been registered yet it is empty and every
            // camera is skipped.
            String token = config.getPushRegistrationId();
            String deviceId = entry.getUniqueKey();
            if (!token.isEmpty() && !deviceId.isEmpty()) {
                // Drops any queued unsubscription for this exact token/device pair, so a later
                // unsubscribePending pass does not undo the subscription sent now.
                config.removePendingPushUnsubscription(token + "/" + deviceId);
            	PushUtils.subscribePush(GcmIntentService.this, token, deviceId, new SubscribeCallback(token, deviceId));
            }
        }
    }

    private void unsubscribePending(Intent intent) {
        CameraConfig config = CameraConfig.getInstance();
        // Iterates over a copy because malformed entries are removed from the config set inside
        // the loop.
        for (String pending : new HashSet<String>(config.getPendingPushUnsubscriptions())) {
            String[] arr = pending.split("/");
            // An entry without "/" splits into a single part and can never be sent, so it is
            // discarded; for example "abc" gives length 1.
            if (arr.length < 2) {
                config.removePendingPushUnsubscription(pending);
                continue;
            }
            String token = arr[0];
            String deviceId = arr[1];
        	// The entry stays queued until UnsubscribeCallback.onSuccess removes it, so a failed
        	// request is tried again on the next pass.
        	PushUtils.unsubscribePush(GcmIntentService.this, token, deviceId, new UnsubscribeCallback(token, deviceId));
        }
    }

    private void handleMessage(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Bundle extras = intent.getExtras();
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // Send-error and deleted-message notices are only logged.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.w(TAG, "Error message: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.w(TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Receive a message from server");
                
                String displayName = extras.getString("display_name");
                String detect_type = extras.getString("detect_type");
                // Kept in a field because showNotification reads it to choose the target activity.
                alertType = extras.getString("alert_type");
                String date = extras.getString("date");
                String file_key = extras.getString("file_key");
                String device_id = extras.getString("device_id");
                String user = extras.getString("user");
                Logger.trace("File: "+file_key);
                Logger.trace("Dev Id: "+device_id);
                Logger.trace("user "+user);
                CameraConfig config = CameraConfig.getInstance();
                // Only cameras installed on this phone produce a notification.
                if (config.isInstalled(device_id)) {
                    showNotification(buildTitle(displayName, alertType), buildBody(detect_type, date), file_key, device_id);
                } else {
                    // this device have not been installed, unsubscribe it
                    String token = config.getPushRegistrationId();
                    // The message's user value is sent as the device id, and the pair is not added
                    // to the pending set, so a failed request here is not retried later.
                    PushUtils.unsubscribePush(GcmIntentService.this, token, user, new UnsubscribeCallback(token, user));
                }
            }
        }

        // Release the wake lock held for this intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Example: title "Porch" with type "1" gives "Porch: " followed by the snapshot title string;
     * any other type, including null, uses the text title.
     */
    private String buildTitle(String title, String type) {
        return String.format("%s: %s", title, "1".equals(type) ? getString(R.string.alert_notification_bar_title_shapshot) : getString(R.string.alert_notification_bar_title_text));
    }

    /**
     * Example: type "1" and date "12:00" give the motion message, then ". ", then "12:00"; any
     * other type uses the audio message.
     */
    private String buildBody(String type, String date) {
        return String.format("%s. %s", "1".equals(type) ? getString(R.string.alert_notification_bar_msg_motion) : getString(R.string.alert_notification_bar_msg_audio), date);
    }

    private void showNotification(String title, String text, String file_key, String device_id) {

        notificationManager  = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
     
        // The target screen depends on the alertType field set by handleMessage just before this
        // call.
        Intent intent;
        //Alert Type = Snapshot
        if("1".equals(alertType)){
        	intent = new Intent(this, FullSnapshotActivity.class);
            intent.putExtra("file_key", file_key);
            intent.putExtra("device_id", device_id);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
        	intent = new Intent(this, AlertActivity.class);
            intent.putExtra("device_id", device_id);
         // use existing alert activity instance if any
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
    		    	      | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap
        // opens with the extras of the latest alert.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // NetworkChangeReceiver sets this application flag to true on disconnect, and the timer
        // sets it to false five seconds after a notification.
        boolean bOnceAlert = ((EvrolorApplication)this.getApplication()).getEnabled();
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(UiUtils.loadScaledNotificationIcon(getResources(), R.drawable.icon))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setTicker(text)
                .setOnlyAlertOnce(bOnceAlert);
        // Looked up again by device_id; handleMessage calls this only for installed ids.
        if(CameraConfig.getInstance().getCamera(device_id).isAlertSound()){
        	builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        
        if(CameraConfig.getInstance().getCamera(device_id).isAlertVibration()){
        	// Waveform: start at once, vibrate 200 ms, pause 100 ms, then vibrate 500 ms.
        	long[] pattern = {0, 200, 100, 500};
        	builder.setVibrate(pattern);
        }
        
        
        // The fixed id 1 makes each alert replace the previous one in the notification bar instead
        // of stacking.
        notificationManager.notify(1, builder.getNotification());        
        // Cancelling before starting restarts the five-second countdown from now.
        alertTimer.cancel();
        alertTimer.start();
    	
    }

    public static void startRegistration(Context context) {
    	//register push token
        Intent intent = new Intent(context, GcmIntentService.class);
        intent.putExtra(INTENT_KEY_REQUEST, REQ_REGISTER_PUSH);
        context.startService(intent);
    }

    public static void startSubscribeAll(Context context) {
        // An empty id adds no INTENT_KEY_ID extra, which subscribeAll reads as all installed
        // cameras.
        startSubscribe(context, "");
    }
    
    public static void startSubscribe(Context context, String id) {
        Intent intent = new Intent(context, GcmIntentService.class);
        intent.putExtra(INTENT_KEY_REQUEST, REQ_SUBSCRIBE_DEVICES);
        // id must not be null here; the empty string is the all-cameras form.
        if (!id.isEmpty()) {
            intent.putExtra(INTENT_KEY_ID, id);
        }
        context.startService(intent);
    }

    public static void startUnsubscribePending(Context context) {
        Intent intent = new Intent(context, GcmIntentService.class);
        intent.putExtra(INTENT_KEY_REQUEST, REQ_UNSUBSCRIBE_DEVICES);
        context.startService(intent);
    }

    /**
     * Queues the pair and then starts a pass over the whole queue; if either value is empty
     * nothing is queued, but the pass over existing entries still runs.
     */
    public static void addUnsubscription(Context context, String requestToken, String deviceId) {
        CameraConfig config = CameraConfig.getInstance();
        if (!requestToken.isEmpty() && !deviceId.isEmpty()) {
            config.addPendingPushUnsubscription(requestToken + "/" + deviceId);
        }
        startUnsubscribePending(context);
    }

    /**
     * Removes the queued entry only on success, so failed unsubscriptions stay for the next pass.
     */
    private static class UnsubscribeCallback extends TextHttpResponseHandler {
        private String token;
        private String deviceId;

        UnsubscribeCallback(String token, String deviceId) {
            this.token = token;
            this.deviceId = deviceId;
        }

        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
        	Log.w(TAG, "push un-subscription failure: " + i + "/" + throwable);
        }

        @Override
        public void onSuccess(int i, Header[] headers, String s) {
        	Logger.trace("push un-subscription success: " + token + "/" + deviceId);
            // Rebuilds the same "token/deviceId" key under which the request was queued.
            CameraConfig.getInstance().removePendingPushUnsubscription(token + "/" + deviceId);
        }
    }

    /**
     * Results are only logged; a failed subscription is not retried from here.
     */
    private static class SubscribeCallback extends TextHttpResponseHandler {
        private String token;
        private String deviceId;

        SubscribeCallback(String token, String deviceId) {
            this.token = token;
            this.deviceId = deviceId;
        }

        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
        	Log.w(TAG, "push subscription failure: " + i + "/" + throwable);
        }

        @Override
        public void onSuccess(int i, Header[] headers, String s) {
        	Logger.trace("push subscription success: " + token + "/" + deviceId);
        }
    }
}
