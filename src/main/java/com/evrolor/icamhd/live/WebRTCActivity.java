/*
 * Runs a live view of the selected camera over a WebRTC peer connection whose signaling goes
 * through a relay server. onCreate checks the firmware, builds the views and timers, and registers
 * with the relay through RelayConnection. onIceServers then creates the peer connection, adds a
 * muted local audio track and creates an offer. SdpHandler sets the local description and sends
 * the offer. RelayHandler parses binary relay frames into candidate, answer and bye signals, and
 * PeerObserver drives the loading percentage, notification and timers from ICE state changes.
 * Local and remote candidates wait in lock-guarded lists until each side is ready; then each list
 * is nulled and later candidates pass straight through.
 */
package com.evrolor.icamhd.live;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrolor.icam.AudioUtil;
import com.evrolor.icam.VersionComparator;
import com.evrolor.icam.common.ByeReasons;
import com.evrolor.icam.util.AppInfo;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.CameraConfig.CameraEntry;
import com.evrolor.icam.util.DeviceStatusHelper;
import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;
import com.evrolor.icamhd.toolbar.ICamToolbarService;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class WebRTCActivity extends Activity implements RelayConnection.IceServersListener
{
  /**
   * Serves as the log tag and also as the notification tag, paired with id 777 in
   * showCallNotification and cancelCallNotification.
   */
  static final String TAG = WebRTCActivity.class.getSimpleName();

  // Check state must force the results to be good or crash the process if failed.
  private static void checkState(boolean ok, String message)
  {
    // Used for invariants that have no recovery path, such as failed global initialization, a
    // second SDP creation or a stream with more than one track of a kind.
    if (!ok) {
      throw new RuntimeException(message);
    }
  }

  // Put a |key|->|value| mapping in |json|.
  private static void putJson(JSONObject json, String key, Object value)
  {
    // JSONException is wrapped in an unchecked exception so callers building signal messages need
    // no try block; org.json raises it for values such as NaN or infinite numbers.
    try {
      json.put(key, value);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  // These handlers run tasks on the main thread.
  private Handler looperHandler = new Handler(Looper.getMainLooper());
  /**
   * Created in setupViews on the main thread and nulled in onDestroy; updatePercent checks for
   * null so late callbacks don't fail.
   */
  private LoadPercentHandler percentHandler; // handle loading percentage message

  // Timeouts for connecting, for a lost connection and for ICE gathering.
  private CountDownTimer connectTimer;
  /**
   * Started on ICE DISCONNECTED and cancelled on CONNECTED, so a link that recovers within 20
   * seconds keeps the activity open.
   */
  private CountDownTimer disconnectTimer;
  /**
   * Bounds how long local candidates wait for gathering to complete before they are sent anyway.
   */
  private CountDownTimer iceGatherTimer;
  /**
   * These three identifiers come from the selected camera in onCreate and are passed to the relay
   * on every registration attempt.
   */
  private String macAddress = "";
  private String cameraId = "";
  private String uuid = "";
  private Context appContext;
  private Toast toast;

  // Used by WebRTC module
  private PeerConnectionFactory peerConnectionFactory;
  /**
   * Null until onIceServers creates it; closePeer disposes it and nulls it again.
   */
  PeerConnection peerConnection;
  private PeerObserver peerObserver;
  private SdpHandler sdpObserver;
  private MediaConstraints sdpConstraints;
  /**
   * Non-null while candidates are being queued; nulled once flushed, which switches callers to
   * sending or adding each candidate directly. Each list is guarded by its own lock below.
   */
  private LinkedList<IceCandidate> localCandidates, remoteCandidates;
  /**
   * Rebuilt by initWebRtc on every registration attempt and nulled by closePeer after it sends a
   * bye and disconnects.
   */
  private RelayConnection callClient;
  private MediaStream localStream;

  // Render and display the video stream in the activity
  RtcGLView glView;
  private VideoRenderer.Callbacks renderCallbacks;

  /**
   * Toggled by tapping the video view; scheduleStatsPoll reads it on each 5-second pass.
   */
  boolean iceReportsEnabled = false; // flag for logging ICE stats reports or not
  /**
   * Taken from the answer's "2way_audio" field and passed to the toolbar service when the
   * connection comes up.
   */
  private boolean remoteTwoWayAudio = false; // 2way audio status in remote camera device
  private AudioTrack localAudioTrack;

  // State-machine booleans
  private boolean localCandidatesSent = false;
  private boolean remoteCandidatesDrained = false;
  /**
   * Checked when connectTimer finishes, so a timeout after a successful connection does nothing.
   */
  private boolean connected = false;
  /**
   * Set true only when gathering reaches COMPLETE after the local description exists, letting
   * onSetSuccess flush candidates that would otherwise wait for the gather timer.
   */
  private boolean iceGatherComplete = false;
  private boolean twoWayAudioEnabled = false;

  // Whether the WebRTC Android globals were already initialized
  private static boolean androidGlobalsInitialized = false;

  // we can not add/remove LinkedList on different threads
  private final Object localCandidateLock = new Object();
  private final Object remoteCandidateLock = new Object();

  // Used for progressing percentage
  private ProgressBar progressBar;
  private TextView loadTxt, percentTxt;

  // Used for whether show toolbar button for 2way-audio
  private VersionComparator toolbarVersionComparator = new VersionComparator();

  // False once the peer connection is closed
  private boolean peerOpen = true;

  // Used to check ICAM version with RTC feature
  private VersionComparator fwVersionComparator = new VersionComparator();

  static {
    // Loaded when the class is first used; if the native library is missing, UnsatisfiedLinkError
    // is thrown before any activity code runs.
    System.loadLibrary("openh264");
  }

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The camera fields are read before any view or network setup, because registerApp sends them
    // to the relay.
    CameraEntry cameraEntry = CameraConfig.getInstance().getSelectedCamera();
    String fwVersion = cameraEntry.getFirmwareVersion();
    cameraId = cameraEntry.getCameraId();
    macAddress = cameraEntry.getMacAddress();
    uuid = cameraEntry.getUuid();

    appContext = getApplicationContext();
    UiUtils.keepScreenOn(this);

    setContentView(R.layout.activity_webrtc);
    setupViews();

    // Firmware at or below v3.0.0 is turned away before the timers and registration start.
    int result = fwVersionComparator.compareVersions(fwVersion, "v3.0.0");
    if (result <= 0) {
      showToastRes(R.string.common_upgrade_fw_notification);
      finish();
      return;
    }

    // The timers must exist before the connectTimer.start call below. Its 80-second countdown
    // covers registration, the offer and answer exchange and ICE together.
    createTimers();
    registerApp();
    connectTimer.start(); // start the counting down of WebRTC connection.
  }

  private void registerApp()
  {
    // Each call builds a fresh RelayConnection, observers and candidate lists, so a retry after
    // closePeer starts from new state.
    initWebRtc();

    // Connect relay server for the first handshake
    RelayConnection.RegisterCallback regCallback = new RelayConnection.RegisterCallback() {
      @Override public void onSuccess()
      {
        Log.i(TAG, "Register App successfully");
      }

      @Override public void onFailure()
      {
        Log.w(TAG, "connectDev() onFailure call back!!");
        // Sends a bye and disconnects the current relay client before the retry replaces it.
        closePeer(); // close previous one peer connection if it does exist

        // There is no retry limit here; the loop stops when connectTimer finishes the activity, or
        // when onDestroy clears looperHandler and drops the pending retry.
        postToLooperDelayed(new Runnable() {
          @Override public void run()
          {
            Log.w(TAG, "Retry to register App.");
            showToastRes(R.string.live_retry_reg_app);
            registerApp();
          }
        }, 5000); // try register again after 5 seconds delay
      }
    };

    callClient.registerApp(cameraId, macAddress, uuid, regCallback);
  }

  private void createTimers()
  {
    // onTick is unused for all three timers; only onFinish acts.
    disconnectTimer = new CountDownTimer(20 * 1000, 1000) {
      @Override public void onTick(long millisUntilFinished)
      {
      }

      @Override public void onFinish()
      {
        Log.w(TAG, "Disconnect timeout, return to main page.");
        showToastRes(R.string.live_connection_lost);
        cancelCallNotification();
        finish();
      }
    };

    // Started at the end of onCreate and cancelled in onIceConnectionChange on CONNECTED.
    connectTimer = new CountDownTimer(80 * 1000, 1000) {
      @Override public void onTick(long millisUntilFinished)
      {
      }

      @Override public void onFinish()
      {
        if (!connected) {
          Log.w(TAG, "WebRTC connection timeout. Terminate it.");
          showToastRes(R.string.live_connection_timeout);
          finish();
        }
      }
    };

    // onIceGatheringChange starts it on NEW and GATHERING. When it runs out, candidates are sent
    // even though gathering has not completed, so the device gets whatever was found in 10
    // seconds.
    iceGatherTimer = new CountDownTimer(10 * 1000, 1000) {
      @Override public void onTick(long millisUntilFinished)
      {
      }

      @Override public void onFinish()
      {
        Log.w(TAG, "Ice gather timeout, send local candidates directly");
        sendQueuedCandidates();
        cancel();
      }
    };
  }

  /**
   * setup required views for showing video stream
   */
  private void setupViews()
  {
    Point displaySize = new Point();
    getWindowManager().getDefaultDisplay().getSize(displaySize);
    Logger.trace("Local displaySize.x:  " + displaySize.x);
    Logger.trace("Local displaySize.y:  " + displaySize.y);

    // Get UI resource IDs
    progressBar = (ProgressBar) findViewById(R.id.rtc_progress_bar);
    loadTxt = (TextView) findViewById(R.id.rtc_load_txt);
    percentTxt = (TextView) findViewById(R.id.load_percent_txt);
    glView = (RtcGLView) findViewById(R.id.rtc_gl_view);

    // Fits the view to 16:9 from the display width; for example, a width of 1080 gives 1080 /
    // 1.777 = 607.76, truncated to 607. The height is only applied when the width is positive.
    int height = (int) (displaySize.x / 1.777);
    if (displaySize.x > 0) {
      displaySize.y = height;
      Logger.trace("Adjust width of live view: " + displaySize.y);
    }

    glView.setDisplaySize(displaySize);
    glView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v)
      {
        toggleIceReports();
      }
    });

    // The view must be given to VideoRendererGui before create is called. create uses percentage
    // coordinates, so 0, 0, 100, 100 fills the whole view.
    VideoRendererGui.setView(glView);
    renderCallbacks = VideoRendererGui.create(0, 0, 100, 100);

    // A single Toast is reused, so each showToast replaces the text on screen instead of queueing
    // another toast.
    toast = Toast.makeText(appContext, "", Toast.LENGTH_SHORT);
    // handler used to update loading percentage
    percentHandler = new LoadPercentHandler(this);
  }

  // When it is true, the peer connection stats are logged periodically.
  private void toggleIceReports()
  {
    if (iceReportsEnabled) {
      iceReportsEnabled = false;
      Logger.trace("Close ICE reports! ");
    } else {
      iceReportsEnabled = true;
      Logger.trace("Open ICE reports! ");
    }
  }

  /**
   * Initialize WebRTC callback modules.
   */
  private void initWebRtc()
  {
    if (!androidGlobalsInitialized) {
      // Both boolean flags are passed as true; a false return stops the process through
      // checkState.
      boolean initialized = PeerConnectionFactory.initializeAndroidGlobals(this, true, true);
      checkState(initialized, "Failed to initializeAndroidGlobals");
      androidGlobalsInitialized = true;
    }

    // These mandatory constraints make the offer ask for the camera's audio and video, although
    // the only track this app sends is a muted microphone.
    sdpConstraints = new MediaConstraints();
    sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

    peerObserver = new PeerObserver();
    sdpObserver = new SdpHandler();
    localCandidates = new LinkedList<>();
    remoteCandidates = new LinkedList<>();

    // RelayHandler receives the relay's binary frames, and this activity is the listener that gets
    // the ICE servers.
    callClient = new RelayConnection(appContext, new RelayHandler(), this);
  }

  @Override public void onBackPressed()
  {
    cancelCallNotification();
    finish();
  }

  @Override public void onPause()
  {
    super.onPause();
    glView.onPause();
    // The receiver is registered in onResume and unregistered here, so 2-way audio toggles only
    // take effect while the activity is in the foreground.
    unregisterReceiver(toggleReceiver);
  }

  @Override public void onResume()
  {
    super.onResume();
    glView.onResume();
    registerReceiver(toggleReceiver, new IntentFilter("toggle_2way_audio"));
  }

  @Override protected void onDestroy()
  {
    super.onDestroy();

    // The peer is closed first so that a bye goes out while the relay is still connected. The
    // timers are cancelled next, so none of them can call finish again.
    closePeer();

    if (connectTimer != null) {
      connectTimer.cancel();
      connectTimer = null;
    }
    if (disconnectTimer != null) {
      disconnectTimer.cancel();
      disconnectTimer = null;
    }
    if (iceGatherTimer != null) {
      iceGatherTimer.cancel();
      iceGatherTimer = null;
    }

    // Clearing both handlers drops pending percentage updates and any queued registration retry;
    // the nulled fields make later posts log and return.
    percentHandler.removeCallbacksAndMessages(null);
    percentHandler = null;
    looperHandler.removeCallbacksAndMessages(null);
    looperHandler = null;

    if (localCandidates != null) {
      localCandidates.clear();
      localCandidates = null;
    }
    if (remoteCandidates != null) {
      remoteCandidates.clear();
      remoteCandidates = null;
    }

    // The toolbar service started in onConnected is told to stop along with the activity.
    ICamToolbarService.sendKillBroadcast(appContext);
  }

  @Override public void onConfigurationChanged(Configuration newConfig)
  {
    // We get the size of the new screen
    Point displaySize = new Point();
    // After a rotation the view takes the full display size, unlike setupViews, which fits the
    // height to 16:9.
    getWindowManager().getDefaultDisplay().getSize(displaySize);
    glView.setDisplaySize(displaySize);

    super.onConfigurationChanged(newConfig);
  }

  @Override public void onIceServers(List<PeerConnection.IceServer> iceServers)
  {
    Logger.trace("onIceServers()!");

    // Skipped once closePeer has run, so a late ICE server reply cannot rebuild a closed session.
    if (peerOpen && callClient != null) {
      peerConnectionFactory = new PeerConnectionFactory();

      MediaConstraints pcConstraints = callClient.getPcConstraints();
      // The relay's peer connection constraints are extended with the RtpDataChannels option
      // before the peer is created.
      pcConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));

      peerConnection = peerConnectionFactory.createPeerConnection(iceServers, pcConstraints, peerObserver);
      if (peerConnection == null) {
        Log.e(TAG, "Create peer connection is null");
        showToastRes(R.string.live_connection_lost);
        finish();
      } else {
        // The local audio stream is added before createOffer so that the offer includes the audio
        // track.
        scheduleStatsPoll();
        addLocalStream();
        Logger.trace("Creating offer... ");
        peerConnection.createOffer(sdpObserver, sdpConstraints); //We call setLocalDescription() in "onCreateSuccess()"
        Logger.trace("Waiting for ICE candidates...");
      }
    } else {
      Log.e(TAG, "Peer connection is closed");
    }
  }

  /**
   * Schedule to poll stats message
   */
  private void scheduleStatsPoll()
  {
    // Each pass reposts itself after 5 seconds. When reports are enabled, the repost happens only
    // in the getStats callback, so a false getStats return ends the loop. The loop also ends once
    // peerConnection is null.
    final Runnable statsPoll = new Runnable() {
      public void run()
      {
        final Runnable self = this;
        if (peerConnection != null) {
          if (!iceReportsEnabled) {
            glView.postDelayed(self, 5000);
          } else {
            if (!peerConnection.getStats(new StatsObserver() {
              @Override public void onComplete(StatsReport[] reports)
              {
                for (StatsReport report : reports) {
                  Logger.trace("Stats: " + report);
                }
                glView.postDelayed(self, 5000);
              }
            }, null)) {
              Log.w(TAG, "Peer getStats() fails!");
            }
          }
        }
      }
    };
    glView.postDelayed(statsPoll, 5000);
  }

  private void addLocalStream()
  {
    Log.i(TAG, "Creating local audio source...");
    // Lets create only one localMediaStream
    if (localStream == null) {
      Log.w(TAG, "First time to create local media stream ");
      // The stream is created once and kept, so a later call to addLocalStream reuses it.
      localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
    }

    // The track is only created when the relay client supplies audio constraints; without them
    // localAudioTrack stays null and no local stream is added.
    if (localAudioTrack == null && callClient.getAudioConstraints() != null) {
      Log.w(TAG, "First time to create local audio track");
      // create audio from local device
      MediaConstraints constraints = callClient.getAudioConstraints();
      MediaConstraints processConstraints = AudioUtil.addAudioProcessingConstraints(constraints);
      AudioSource audioSource = peerConnectionFactory.createAudioSource(processConstraints);
      localAudioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
    }
    // Without audio constraints from the relay there is no track, and no local stream is added to
    // the peer.
    if (localAudioTrack == null) {
      return;
    }
    if (localStream.addTrack(localAudioTrack)) {
      if (!peerOpen) {
        Log.e(TAG, "Peer connection is closed");
        return;
      } else {
        // The stream is added with empty constraints; a failed add is only logged, and the call
        // continues without local audio.
        if (!peerConnection.addStream(localStream, new MediaConstraints()))
          Log.e(TAG, "Add stream to peer connection fails! ");
      }
    }
    // The microphone track starts disabled; toggleReceiver enables it when 2-way audio is switched
    // on.
    localAudioTrack.setEnabled(false);
  }

  // Makes iSAC/16K the preferred audio codec in an SDP string from WebRTC.
  private static String preferIsac(String sdpDescription)
  {
    // Only the first m=audio line and the first ISAC/16000 rtpmap are used; the loop stops once
    // both are found. For example, "m=audio 9 RTP/SAVPF 111 103 104" with "a=rtpmap:103
    // ISAC/16000" becomes "m=audio 9 RTP/SAVPF 103 111 104".
    String[] lines = sdpDescription.split("\r\n");
    int mLineIndex = -1;
    String isacPayloadType = null;

    Pattern isac16KRtpMap = Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");
    for (int i = 0; (i < lines.length) && (mLineIndex == -1 || isacPayloadType == null); ++i) {
      if (lines[i].startsWith("m=audio ")) {
        mLineIndex = i;
        continue;
      }
      Matcher isac16KMatcher = isac16KRtpMap.matcher(lines[i]);
      if (isac16KMatcher.matches()) {
        isacPayloadType = isac16KMatcher.group(1);
      }
    }

    if (mLineIndex == -1) {
      Logger.trace("No m=audio line, so can't prefer iSAC");
      return sdpDescription;
    }

    if (isacPayloadType == null) {
      Logger.trace("No ISAC/16000 line, so can't prefer iSAC");
      return sdpDescription;
    }

    String[] origLineParts = lines[mLineIndex].split(" ");
    StringBuilder newMLine = new StringBuilder();
    newMLine.append(origLineParts[0]).append(" ");
    newMLine.append(origLineParts[1]).append(" ");
    newMLine.append(origLineParts[2]).append(" ");
    newMLine.append(isacPayloadType);
    // Parts from index 3 onward are payload types; the iSAC type is skipped here because it has
    // already been placed first.
    for (int i = 3; i < origLineParts.length; ++i) {
      if (!origLineParts[i].equals(isacPayloadType)) {
        newMLine.append(" ").append(origLineParts[i]);
      }
    }
    lines[mLineIndex] = newMLine.toString();

    // Every line, including the last, is rejoined with CRLF. split drops trailing empty strings,
    // so input that ends in CRLF comes back with the same ending.
    StringBuilder newSdpDescription = new StringBuilder();
    for (String line : lines) {
      newSdpDescription.append(line).append("\r\n");
    }
    return newSdpDescription.toString();
  }

  /**
   * Called from the gather timer, from gathering COMPLETE and from onSetSuccess. The first call
   * sends the queue and nulls it, and any later call finds no list and sends nothing.
   */
  private synchronized void sendQueuedCandidates()
  {
    Logger.trace("Send queued local candidates to device.");
    synchronized (localCandidateLock) {
      if (localCandidates != null) {
        for (IceCandidate candidate : localCandidates) {
          sendCandidate(candidate);
        }
        localCandidates = null;
      }
    }
    if (!localCandidatesSent) {
      updatePercent(1001);
      localCandidatesSent = true;
    }
  }

  private void showCallNotification()
  {
    CameraEntry cameraEntry = CameraConfig.getInstance().getSelectedCamera();
    String cameraName = cameraEntry.getDisplayName();

    NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    Intent intent = new Intent(this, WebRTCActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // CLEAR_TOP with SINGLE_TOP brings back the running instance instead of stacking a new one.
    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_stat_notify)
        .setLargeIcon(UiUtils.loadScaledNotificationIcon(getResources(), R.drawable.icon))
        .setContentTitle(cameraName)
        .setContentText(getString(R.string.live_ongoing_notify))
        .setContentIntent(contentIntent)
        .setOngoing(true);
    // The notification is ongoing, so the user cannot swipe it away; cancelCallNotification must
    // use the same tag and id of 777 to remove it.
    notificationMgr.notify(TAG, 777, builder.getNotification());
  }

  private void cancelCallNotification()
  {
    NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationMgr.cancel(TAG, 777);
  }

  private void sendCandidate(IceCandidate candidate)
  {
    // label is the candidate's m-line index and id is its mid, matching the fields handleSignal
    // reads back from the device.
    JSONObject json = new JSONObject();

    putJson(json, "type", "candidate");
    putJson(json, "label", candidate.sdpMLineIndex);
    putJson(json, "id", candidate.sdpMid);
    putJson(json, "candidate", candidate.sdp);
    putJson(json, "app_conn_id", callClient.getLocalId());

    callClient.sendSignal(json.toString());
  }

  private void drainRemoteCandidates()
  {
    Logger.trace("Drain all queued remote candidates ");
    // Queued remote candidates are applied in arrival order, and the list is nulled so
    // handleSignal then adds new candidates directly to the peer.
    synchronized (remoteCandidateLock) {
      if (!peerOpen) {
        Log.e(TAG, "Peer connection is closed");
        return;
      } else {
        if (remoteCandidates != null) {
          for (IceCandidate candidate : remoteCandidates) {
            peerConnection.addIceCandidate(candidate);
          }
          remoteCandidates.clear();
          remoteCandidates = null;
        }
      }
    }
    if (!remoteCandidatesDrained) {
      updatePercent(1001);
      remoteCandidatesDrained = true;
    }
  }

  private void updatePercent(int action)
  {
    // percentHandler is null after onDestroy; messages sent then are logged and dropped.
    if (percentHandler == null)
      Log.w(TAG, "mPercentHandler is Null");
    else
      percentHandler.sendEmptyMessage(action);
  }

  // Wrapper to ensure we could execute a task inside main Looper thread of this app.
  private void postToLooper(Runnable task)
  {
    postToLooperDelayed(task, 0);
  }

  // Wrapper to ensure we could execute a task inside main Looper thread of this app.
  // After a certain period.
  private void postToLooperDelayed(Runnable task, int delay)
  {
    // looperHandler is null after onDestroy, so tasks posted late, such as a registration retry,
    // are logged and dropped.
    if (looperHandler == null)
      Log.w(TAG, "mLooperHandler is Null");
    else
      looperHandler.postDelayed(task, delay);
  }

  private void sendBye()
  {
    JSONObject json = new JSONObject();
    putJson(json, "type", "bye");
    // Sent from closePeer while the relay connection is still up, just before it is disconnected.
    putJson(json, "app_conn_id", callClient.getLocalId());
    callClient.sendSignal(json.toString());
  }

  private void closePeer()
  {
    // Each resource is nulled after release, so calling closePeer again, from onFailure, a bye or
    // onDestroy, skips what is already gone. The peer is disposed before its factory.
    if (peerConnection != null) {
      peerConnection.dispose();
      peerConnection = null;
      peerObserver = null;
      sdpObserver = null;
      peerOpen = false;
    }
    if (callClient != null) {
      sendBye();
      callClient.stopEcho();
      callClient.setActive(false);
      callClient.disconnect();
      callClient = null;
    }
    if (peerConnectionFactory != null) {
      peerConnectionFactory.dispose();
      peerConnectionFactory = null;
    }
  }

  private void showToast(final String text)
  {
    // Callers include WebRTC and Netty threads, so the toast is always updated on the UI thread.
    runOnUiThread(new Runnable() {
      @Override public void run()
      {
        toast.setText(text);
        toast.show();
      }
    });
  }

  private void showToastRes(int id)
  {
    showToast(getResources().getString(id));
  }

  /**
   * Receives the toggle 2-way audio broadcast
   */
  private BroadcastReceiver toggleReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (action.equals("toggle_2way_audio")) {
        // The extra defaults to false, so a broadcast without it turns 2-way audio off.
        twoWayAudioEnabled = intent.getBooleanExtra("is_2way_on", false);
        Logger.trace("m2wayEnable: " + twoWayAudioEnabled);
        // Without audio constraints there is no microphone track to switch.
        if (localAudioTrack == null) {
          return;
        }
        if (twoWayAudioEnabled) {
          localAudioTrack.setEnabled(true);
        } else {
          localAudioTrack.setEnabled(false);
        }
      }
    }
  };

  /**
   * Use peerConnection as a callback class when the state of peerConnection changed.
   */
  private class PeerObserver implements PeerConnection.Observer
  {

    /**
     * WebRTC detected a new media stream from a remote peer (single RTC such as video or audio)
     */
    @Override public void onAddStream(final MediaStream stream)
    {
      Logger.trace("onAddStream()! ");
      runOnUiThread(new Runnable() {
        @Override public void run()
        {
          // Throws if the remote stream has more than one audio or video track; a single video
          // track is rendered through renderCallbacks.
          checkState(stream.audioTracks.size() <= 1 && stream.videoTracks.size() <= 1,
              "Weird-looking stream: " + stream);

          if (stream.videoTracks.size() == 1) {
            stream.videoTracks.get(0).addRenderer(new VideoRenderer(renderCallbacks));
          }
        }
      });
    }

    /**
     * WebRTC handle the removal of a stream from a remote peer
     */
    @Override public void onRemoveStream(final MediaStream stream)
    {
      Logger.trace("onRemoveStream()! ");
      runOnUiThread(new Runnable() {
        @Override public void run()
        {
          if (stream.videoTracks.size() == 1) {
            // Only the video track is disposed; the audio track is left as it is.
            stream.videoTracks.get(0).dispose();
          }
        }
      });
    }

    /**
     * WebRTC handles new data channel created between 2 devices.
     */
    @Override public void onDataChannel(final DataChannel channel)
    {
      Logger.trace("onDataChannel()! ");
      runOnUiThread(new Runnable() {
        @Override public void run()
        {
          // Throwing on the UI thread ends the process, so any data channel from the device stops
          // the app.
          throw new RuntimeException("We doesn't use data channels, but got: " + channel.label() + " anyway!");
        }
      });
    }

    /**
     * This method is called when we need to update our negotiation state.This would happen when adding, replacing,
     * or removing a media stream after the call has begun.
     */
    @Override public void onRenegotiationNeeded()
    {
      Logger.trace("onRenegotiationNeeded()! ");
    }

    /**
     *  Called when a local ICE candidate is found. It is queued until the offer is sent,
     *  otherwise it is sent to the device right away.
     */
    @Override public void onIceCandidate(final IceCandidate candidate)
    {
      Logger.trace("candidate: " + candidate);

      // Posting to the UI thread orders this with closePeer and the other posted peer work.
      runOnUiThread(new Runnable() {
        @Override public void run()
        {
          // peerOpen only turns false in closePeer, after which callClient is null, so this
          // check keeps a closed peer's candidates from being queued or sent.
          if (!peerOpen) {
            Log.e(TAG, "Peer connection is closed");
          } else {
            synchronized (localCandidateLock) {
              if (localCandidates != null) {
                localCandidates.add(candidate);
              } else {
                sendCandidate(candidate);
              }
            }
          }
        }
      });
    }

    /**
     * This call back will be called when there has been an error in WebRTC.
     */
    @Override public void onError()
    {
      Log.e(TAG, "onError()! ");
      runOnUiThread(new Runnable() {
        @Override public void run()
        {
          // Any peer connection error is made fatal on the UI thread.
          throw new RuntimeException("PeerConnection error!");
        }
      });
    }

    @Override public void onSignalingChange(PeerConnection.SignalingState newState)
    {
      Logger.trace("newState: " + newState);
    }

    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState newState)
    {
      // States are compared by their enum names. Only CONNECTED, FAILED and DISCONNECTED lead to
      // action; any other state is only logged.
      String state = String.valueOf(newState);
      Logger.trace("newState: " + state);

      if ("CONNECTED".equals(state)) {
        showToastRes(R.string.live_connection_established);
        updatePercent(1003);
        showCallNotification();
        onConnected();
        // Cancelling both timers means neither a connect timeout nor an earlier disconnect
        // countdown can close a live session.
        disconnectTimer.cancel();
        connectTimer.cancel();
        connected = true;
      } else if ("FAILED".equals(state)) {
        showToastRes(R.string.live_connection_failed);
        finish();
      } else if ("DISCONNECTED".equals(state)) {
        disconnectTimer.start();
      }
    }

    private void onConnected()
    {
      // Show toolbar service
      CameraEntry cameraEntry = CameraConfig.getInstance().getSelectedCamera();
      String fwVersion = cameraEntry.getFirmwareVersion();
      // The toolbar service, carrying the device's 2-way audio flag, starts only when the firmware
      // compares at or above v1.0.2.
      int result = toolbarVersionComparator.compareVersions(fwVersion, "v1.0.2");
      if (result >= 0) {
        Intent intent = new Intent(appContext, ICamToolbarService.class);
        intent.putExtra("2way_audio", remoteTwoWayAudio);
        startService(intent);
      }

      // Clean up loading percentage
      runOnUiThread(new Runnable() {
        @Override public void run()
        {
          // Hides the loading UI and makes the view background transparent so the rendered video
          // shows through.
          progressBar.setVisibility(View.INVISIBLE);
          loadTxt.setVisibility(View.INVISIBLE);
          percentTxt.setVisibility(View.INVISIBLE);
          glView.setBackgroundColor(Color.TRANSPARENT);
        }
      });
    }

    /**
     * Starts the gather timeout and sends the queued local candidates once gathering is complete.
     */
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState)
    {
      String state = String.valueOf(newState);
      Logger.trace("newState: " + state);

      // Reset on every state change, so it stays true only while the latest state is a COMPLETE
      // that arrived after the local description.
      iceGatherComplete = false;

      // The timer is null after onDestroy; callbacks that arrive later stop here.
      if (iceGatherTimer == null) {
        return;
      }
      if ("NEW".equals(state)) {
        iceGatherTimer.start();
      } else if ("GATHERING".equals(state)) {
        iceGatherTimer.start();
      }

      if (!peerOpen) {
        Log.e(TAG, "Peer connection is closed");
      } else {
        // Requiring a local description keeps candidates from being sent before the offer; if
        // COMPLETE comes first, onSetSuccess or the gather timer flushes them later.
        if ("COMPLETE".equals(state) && peerConnection.getLocalDescription() != null) {
          Logger.trace("Ice gathering complete, send local candidates");
          sendQueuedCandidates();
          iceGatherComplete = true;
          iceGatherTimer.cancel();
        }
      }
    }
  }

  /**
   * This is used to handle Session Create/Set Descriptions.
   */
  private class SdpHandler implements SdpObserver
  {
    /**
     * Set once, from the first created offer; sendOffer reads its type and SDP.
     */
    private SessionDescription localDescription;

    /**
     * Called on success of Create{Offer,Answer}().
     */
    @Override public void onCreateSuccess(final SessionDescription origSdp)
    {
      Logger.trace("onCreateSuccess()! ");

      checkState(localDescription == null, "multiple SDP create?!?");

      // The offer is rewritten to prefer iSAC before it is set locally, so the peer and the device
      // see the same rewritten SDP.
      final SessionDescription sdp = new SessionDescription(origSdp.type, preferIsac(origSdp.description));
      localDescription = sdp;

      runOnUiThread(new Runnable() {
        @Override public void run()
        {
          if (!peerOpen) {
            Log.e(TAG, "Peer connection is closed");
          } else {
            peerConnection.setLocalDescription(sdpObserver, sdp);
          }
        }
      });
    }

    private void sendOffer()
    {
      Logger.trace("Sending " + localDescription.type);

      JSONObject json = new JSONObject();

      // The credential is computed for every offer from the camera that is selected at that
      // moment.
      String hashCode = computeCred();

      putJson(json, "type", localDescription.type.canonicalForm());
      putJson(json, "sdp", localDescription.description);
      putJson(json, "app_conn_id", callClient.getLocalId());
      putJson(json, "app_ver", "Android " + AppInfo.getVersionName(appContext));
      putJson(json, "cred", hashCode);

      callClient.sendSignal(json.toString());

      updatePercent(1001);
    }

    /**
     * Returns the hex SHA-1 of the viewer credential, or of the uuid, followed by the camera id;
     * if hashing or encoding fails, it returns an empty string.
     */
    private String computeCred()
    {
      String hex = "";

      CameraEntry cameraEntry = CameraConfig.getInstance().getSelectedCamera();

      try {
        String str;
        if (cameraEntry.isViewer()) {
          str = cameraEntry.getViewerCred() + cameraEntry.getCameraId();
        } else {
          str = cameraEntry.getUuid() + cameraEntry.getCameraId();
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hashCode = digest.digest(str.getBytes("UTF-8"));
        hex = AppInfo.toHex(hashCode);
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      return hex;
    }

    /**
     * Called on success of Set{Local,Remote}Description().
     */
    @Override public void onSetSuccess()
    {
      Logger.trace("onSetSuccess()! ");

      runOnUiThread(new Runnable() {
        @Override public void run()
        {
          if (!peerOpen) {
            Log.e(TAG, "Peer connection is closed");
          } else {
            // This side only creates offers, so a missing remote description means the local offer
            // was just set, and a present one means the answer was just set.
            if (peerConnection.getRemoteDescription() == null) {
              // We've just set our local description, so send the offer.
              sendOffer();
              if (iceGatherComplete) {
                Log.w(TAG, "Ice gather complete before sending offer");
                sendQueuedCandidates();
              }
            } else {
              // We've just set the remote description, so drain the queued
              // remote ICE candidates.
              drainRemoteCandidates();
            }
          }
        }
      });
    }

    /**
     * Called on error of Create{Offer,Answer}().
     */
    @Override public void onCreateFailure(final String error)
    {
      Log.e(TAG, "onCreateFailure()! ");
      runOnUiThread(new Runnable() {
        @Override public void run()
        {
          // Failing to create or set an SDP is made fatal on the UI thread.
          throw new RuntimeException("createSDP error: " + error);
        }
      });
    }

    /**
     * Called on error of Set{Local, Remote}Description().
     */
    @Override public void onSetFailure(final String error)
    {
      Log.e(TAG, "onSetFailure()! ");
      runOnUiThread(new Runnable() {
        @Override public void run()
        {
          throw new RuntimeException("setSDP error: " + error);
        }
      });
    }
  }

  /**
   * Sharable lets one instance be added to more than one channel pipeline.
   * SimpleChannelInboundHandler releases each message after channelRead0 returns, so data used
   * later must be copied first.
   */
  @ChannelHandler.Sharable public class RelayHandler extends SimpleChannelInboundHandler implements ChannelHandler
  {
    final String tag = RelayHandler.class.getSimpleName();

    @Override protected void channelRead0(ChannelHandlerContext ctx, Object msg)
    {
      ByteBuf buf = (ByteBuf) msg;
      dispatchMessage(ctx, buf);
    }

    @Override public void handlerAdded(ChannelHandlerContext ctx) throws Exception
    {
      super.handlerAdded(ctx);
      Logger.trace("handlerAdded() callback!");
    }

    @Override public void handlerRemoved(ChannelHandlerContext ctx) throws Exception
    {
      super.handlerRemoved(ctx);
      Logger.trace("handlerRemoved() callback!");
    }

    @Override public void exceptionCaught(ChannelHandlerContext ctx, final Throwable cause)
    {
      Log.e(tag, "Netty.io exception callback! ");
      cause.printStackTrace();
    }

    protected void dispatchMessage(ChannelHandlerContext ctx, ByteBuf buf)
    {
      Logger.trace("channelRead0() callback! ");
      // Every field in a frame is read as a 4-byte big-endian int; the first field picks a request
      // (0) or a reply (1).
      buf.order(ByteOrder.BIG_ENDIAN);

      int messageType = buf.readInt();

      Logger.trace("Message Type: " + DeviceStatusHelper.rsMsgTypeToString(messageType));

      if (messageType == 0) { // command request
        handleCommandRequests(buf);
      }
      else if (messageType == 1) { // command reply
        handleRelayReply(buf);
      } else {
        Log.e(tag, "channelRead0() Unknown Message type! ");
      }
    }

    /**
     * A reply frame holds a message id that is skipped, then a reply type that selects how the
     * rest of the frame is read.
     */
    private void handleRelayReply(ByteBuf buf)
    {
      // skip messageID
      buf.readInt();
      int cmdReplyType = buf.readInt();

      Logger.trace("Command reply type: " + DeviceStatusHelper.cmdTypeToString(cmdReplyType));

      switch (cmdReplyType) {
        case 1:
          handleReturnCode(buf);
          break;
        case 9:
          handleCommandStatus(buf);
          break;
        case 8:
          handleWebRtcInfo(buf);
          break;
        case 4:
          logCommandLength(buf);
          break;
        default:
          Log.e(tag, "handleRelayReply() Unknown Reply type: " + cmdReplyType);
          break;
      }
    }

    private void handleReturnCode(ByteBuf buf)
    {
      // Skip length of return code
      buf.readInt();
      // Code 0 moves on to fetching the WebRTC info and starting the echo. Codes 2 and 8 each show
      // their own message, and any other code shows the not-in-database message; every non-zero
      // code ends the activity.
      int returnCode = buf.readInt();
      Logger.trace("Return Code: " + DeviceStatusHelper.retCodeToString(returnCode));

      if (returnCode == 0) {
        callClient.requestWebRtcInfo();
        callClient.startEcho();
      } else if (returnCode == 2) {
        showToastRes(R.string.relay_ret_no_dev_online);
        finish();
      } else if (returnCode == 8) {
        showToastRes(R.string.relay_ret_not_owner);
        finish();
      } else {
        showToastRes(R.string.relay_ret_not_in_db);
        finish();
      }
    }

    private void logCommandLength(ByteBuf buf)
    {
      int length = buf.readInt();
      Logger.trace("Message command Length: " + length);
    }

    private void handleWebRtcInfo(ByteBuf buf)
    {
      // The length field counts the 4-byte return code as well as the JSON, so 4 is subtracted;
      // for example, a length of 104 leaves 100 JSON bytes.
      int jsonLength = buf.readInt();
      int returnCode = buf.readInt();
      Logger.trace("Return Code: " + DeviceStatusHelper.retCodeToString(returnCode));

      if (returnCode == 0) {
        jsonLength -= 4;
        // A negative length or one longer than the remaining bytes drops the frame instead of
        // reading past the buffer.
        if (jsonLength < 0 || jsonLength > buf.readableBytes()) {
          Log.e(tag, "WebRtc info length out of range: " + jsonLength);
          return;
        }
        // Parse JSON
        final ByteBuf jsonBuf = buf.readBytes(jsonLength);

        try {
          // The JSON is parsed here on the Netty thread, so the original buffer can be released
          // before the posted task runs.
          JSONObject jsonObj = new JSONObject(new String(jsonBuf.array()));
          if (jsonObj.has("error")) {
            JSONArray errorMessages = jsonObj.getJSONArray("error_messages");
            Log.e(tag, "WebRtc info error: " + errorMessages);
          } else {
            final JSONObject json = jsonObj;
            postToLooper(new Runnable() {
              @Override public void run()
              {
                if (!peerOpen) {
                  Log.e(tag, "Peer connection is closed");
                } else {
                  // The config fetch task is started from the main looper and is skipped if the peer
                  // was closed while the reply was in flight.
                  callClient.new ConfigFetchTask().execute(json);
                }
              }
            });
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    private void handleCommandStatus(ByteBuf buf)
    {
      // skip length
      buf.readInt();
      int cmdStatus = buf.readInt();
      Logger.trace("Return Code: " + DeviceStatusHelper.retCodeToString(cmdStatus));
    }

    /**
     * Each command is laid out as the next-command address, the type, the body length and the
     * body; before every command after the first there is one more int, which is skipped. The loop
     * runs while more than 16 bytes remain, and an unknown type leaves its body unread.
     */
    private void handleCommandRequests(ByteBuf buf)
    {
      boolean isFirstRun = true; // skip the first nextCmdAddr for the first command

      // Read second value which is the address of the next command length
      while (buf.readableBytes() > 16) {
        if (!isFirstRun) {
          buf.readInt();
        }
        isFirstRun = false;

        // if nextCmdAddr is 0, there is no command body here, so go on with the next value
        int nextCmdAddr = buf.readInt();
        if (nextCmdAddr == 0) {
          continue;
        }

        int cmdRequestType = buf.readInt(); // second value

        Logger.trace("Command request type: " + DeviceStatusHelper.cmdTypeToString(cmdRequestType));

        switch (cmdRequestType) {
          case 9: // app signaling

            int bodyLength = buf.readInt();
            Logger.trace("Message command body length: " + bodyLength);
            // A negative length or one longer than the remaining bytes ends parsing of the whole
            // frame.
            if (bodyLength < 0 || bodyLength > buf.readableBytes()) {
              Log.e(tag, "Message command body length out of range: " + bodyLength);
              return;
            }

            ByteBuf signalBuf = buf.readBytes(bodyLength);
            handleSignal(signalBuf);
            break;
          default:
            Log.e(tag, "handleRelayReply() Unknown request type: " + cmdRequestType);
        } // switch(request)
      } //while(request)
    }

    private void handleSignal(ByteBuf buf)
    {
      JSONObject signalJson;
      try {
        // A JSON error, such as a missing field, is caught below and logged, which skips the rest
        // of that signal.
        signalJson = new JSONObject(new String(buf.array()));
        Logger.trace("Receive signalJson: " + signalJson);

        String type = (String) signalJson.get("type");
        if ("candidate".equals(type)) {
          Log.i(tag, "Receive ice candidate from peer");
          String id = (String) signalJson.get("id");
          int label = signalJson.getInt("label");
          String candidateStr = (String) signalJson.get("candidate");
          IceCandidate candidate = new IceCandidate(id, label, candidateStr);
          // Candidates that arrive before the answer is set are queued; drainRemoteCandidates
          // applies them once the remote description exists.
          if (!peerOpen) {
            Log.e(tag, "Peer connection is closed");
          } else {
            synchronized (remoteCandidateLock) {
              if (remoteCandidates != null) {
                remoteCandidates.add(candidate);
              } else {
                peerConnection.addIceCandidate(candidate);
              }
            }
          }
        } else if ("answer".equals(type)) {
          Log.i(tag, "Receive an answer signal message");
          updatePercent(1001);
          SessionDescription revdSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),
              preferIsac((String) signalJson.get("sdp")));
          if (!peerOpen) {
            Log.e(tag, "Peer connection is closed");
          } else {
            // Setting the answer triggers onSetSuccess, which drains the queued remote candidates.
            // The 2-way flag is read after that, so if it is missing, the JSON error is logged
            // with the answer already applied.
            peerConnection.setRemoteDescription(sdpObserver, revdSdp);
            remoteTwoWayAudio = signalJson.getBoolean("2way_audio");
            Logger.trace("Is 2way audio in anwser: " + remoteTwoWayAudio);
          }
        } else if ("bye".equals(type)) {
          int reason = signalJson.getInt("bye_reason");
          String reasonStr = ByeReasons.getByeReasonText(appContext, reason);
          Log.i(tag, "Receive Bye from peer: " + ByeReasons.getByeReasonName(reason));
          // The peer is closed here, before the activity finishes, so the device is not sent a
          // reply bye through a closing activity.
          closePeer(); // close peerConnection before we are going to finish this activity
          cancelCallNotification(); // cancel notification
          showToast(reasonStr);
          finish();
        } else {
          // This exception escapes channelRead0, so Netty passes it to exceptionCaught, which logs
          // it.
          throw new RuntimeException("Unexpected message: " + signalJson);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * For updating loading percentage of opening a new live view
   */
  static class LoadPercentHandler extends Handler
  {
    /**
     * A weak reference keeps queued messages from holding on to a destroyed activity; messages
     * that arrive after collection are ignored.
     */
    private WeakReference<WebRTCActivity> activityRef;
    int percent = 0;

    public LoadPercentHandler(WebRTCActivity act)
    {
      activityRef = new WeakReference<>(act);
    }

    @Override public void handleMessage(Message msg)
    {
      WebRTCActivity act = activityRef.get();
      if (act == null) {
        Logger.trace("LoadPercentHandler a == null ");
        return;
      }

      switch (msg.what) {
        case 1001:
          // Each step adds 20, capped at 100. Offer sent, answer received, remote candidates
          // drained and local candidates sent make four steps, or 80%, before 1003 on connection
          // shows 100%.
          percent += 20;
          if (percent >= 100)
            percent = 100;
          act.percentTxt.setText(percent + "%");
          break;
        case 1002:
          // Only the text is reset here; the percent field keeps its value, so a later 1001
          // continues from the previous total.
          act.percentTxt.setText("0%");
          break;
        case 1003:
          act.percentTxt.setText("100%");
          break;
        default:
          Log.w(TAG, "LoadPercentHandler default.");
          break;
      }
    }
  }
}
