/*
 * Background service that keeps a floating toolbar in step with whether the live app package is
 * running. onCreate reads the selected camera's ids and model, and onStartCommand starts a 500 ms
 * poll once and records whether two-way audio is on. Each poll posts a show or hide call to the
 * main thread through the handler. The toolbar's mic toggle comes back through ServiceCallbacks
 * and is relayed as a "toggle_2way_audio" broadcast. A kill broadcast carrying this package name
 * stops the service, whose onDestroy hides the toolbar and cancels the poll.
 */
package com.evrolor.icamhd.toolbar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.evrolor.icam.util.AppInfo;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.Logger;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ICamToolbarService extends Service {

  private static final String logTag = ICamToolbarService.class.getSimpleName();

  /**
   * Lets the kill receiver call stopSelf on this service.
   */
  private Service service;

  class ServiceCallbacks implements ToolbarView.ToolbarCallback {
    @Override
    public void onPtClick() {
      Logger.trace("OnPTClick()");
    }

    @Override
    public void onMicToggled(boolean active) {
      Logger.trace("OnMicClick()");
      Logger.trace("2way audio stats: " + active);

      // Receivers read the new state from the "is_2way_on" extra.
      Intent toggleIntent = new Intent("toggle_2way_audio");
      toggleIntent.putExtra("is_2way_on", active);
      // Send the broadcast
      sendBroadcast(toggleIntent);
    }
  }

  private ServiceCallbacks listener = new ServiceCallbacks();
  /**
   * Created with the service on the main thread, so runnables posted to it touch the window on
   * that thread instead of the timer thread.
   */
  private Handler handler = new Handler();
  private String cameraId = "";
  private String macAddress = "";
  private String uuid = "";
  private boolean twoWayAudio = false;
  /**
   * Passed to the toolbar when it is created; turned off below for the b1 and d1 models.
   */
  private boolean motionEnabled = true;

  private Timer pollTimer;

  @Override
  public void onCreate() {
    super.onCreate();

    service = this;
    cameraId = CameraConfig.getInstance().getSelectedCamera().getCameraId();
    macAddress = CameraConfig.getInstance().getSelectedCamera().getMacAddress();
    uuid = CameraConfig.getInstance().getSelectedCamera().getUuid();
    // Lower-cased with a fixed locale so the model comparison does not change with the device
    // language.
    final String model = CameraConfig.getInstance().getSelectedCamera().getSerialNumber().toLowerCase(Locale.US);
    // For these models motion control in the toolbar is turned off.
    if("b1".equals(model) || "d1".equals(model))
      motionEnabled = false;

    registerReceiver(killReceiver, new IntentFilter("com.evrolor.toolbar.kill"));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The guard keeps repeated start requests from starting another timer; only the audio flag
    // below is refreshed.
    if(pollTimer == null) {
      pollTimer = new Timer();
      pollTimer.scheduleAtFixedRate(new AppCheckTask(), 0, 500);
    }

    // Read on every start, but a toolbar already shown keeps the value it was created with until
    // it is hidden and shown again.
    twoWayAudio = intent.getBooleanExtra("2way_audio", false);

    return Service.START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The static mic state is reset so the next toolbar starts with the microphone off.
    ToolbarView.micActive = false;
    ToolbarWindow.hide(getApplicationContext());
    unregisterReceiver(killReceiver);

    pollTimer.cancel();
    pollTimer = null;

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    final String orientationStr;
    if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
      orientationStr = "Portrait";
    else
      orientationStr = "Landscape";

    Log.i(logTag, "Orientation: " + orientationStr);
    // Reapplies the current mode so the manual layout picks up the new display height.
    ToolbarWindow.refresh();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public static void sendKillBroadcast(Context context) {
    Intent killIntent = new Intent();
    killIntent.setAction("com.evrolor.toolbar.kill");
    // The receiver acts only when this extra equals its own package name, so the broadcast stops
    // the toolbar of the app that sent it.
    killIntent.putExtra("package", context.getPackageName());
    context.sendBroadcast(killIntent);
  }

  private BroadcastReceiver killReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if(action.equals("com.evrolor.toolbar.kill")) {
        if(context.getPackageName().equals(intent.getStringExtra("package"))) {
          // onDestroy unregisters the receiver, however the service stops.
          service.stopSelf();
        }
      }
    }
  };

  class AppCheckTask extends TimerTask {
    @Override
    public void run() {
      // Runs on the timer thread every 500 ms; isShowing is read here, but show and hide run later
      // on the main thread.
      boolean started = AppInfo.isAppRunning(ICamToolbarService.this, "com.evrolor.icamhd.live");

      // If we were not showing, show window
      if(started && !ToolbarWindow.isShowing()) {
        // Another show may be queued if the next poll fires before this runnable runs; show
        // creates a view only while none exists, so the second call adds nothing.
        handler.post(new Runnable()
        {
          @Override
          public void run() {
            ToolbarWindow.show(getApplicationContext(), listener, cameraId, macAddress, uuid, twoWayAudio, motionEnabled);
          }
        });

        // If we were showing, hide window
      } else if(!started && ToolbarWindow.isShowing()) {
        handler.post(new Runnable()
        {
          @Override
          public void run() {
            ToolbarWindow.hide(getApplicationContext());
          }
        });
      }
    }
  }

}
