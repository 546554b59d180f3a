/*
 * Whenever a broadcast arrives while the device is offline, sets the application's enabled flag
 * back to true; GcmIntentService passes that flag to setOnlyAlertOnce, and its timer clears the
 * flag again.
 */
package com.evrolor.icamhd.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.NetworkUtils;
import com.evrolor.icamhd.EvrolorApplication;

public class NetworkChangeReceiver extends BroadcastReceiver {
	public NetworkChangeReceiver() {
    }

	@Override
	public void onReceive(final Context context, final Intent intent) {
        EvrolorApplication app = (EvrolorApplication)context.getApplicationContext();
        
        if (!NetworkUtils.isOnline(context)) {
        	Logger.trace("Network disconnect! Reset OnceAlert flag to TRUE");
        	app.setEnabled(true);
        }
	}

}
