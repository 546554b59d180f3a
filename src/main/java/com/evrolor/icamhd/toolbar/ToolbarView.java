/*
 * Floating toolbar view with a pan/tilt mode button, an optional microphone button and
 * gesture-driven motion control. On creation it inflates its layout and registers with the relay
 * client, retrying every 5 s until a result of 1 or 8, after which it disconnects. Flings longer
 * than 150 px and long presses become motion commands. These are sent only while the relay is
 * connected, registration is not running and no command is pending. Detaching from the window
 * cancels the retry timer and sets it to null, which both registration callbacks check before
 * doing more work.
 */
package com.evrolor.icamhd.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrolor.icam.RelayClient;
import com.evrolor.icam.util.Logger;
import com.evrolor.icamhd.R;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ToolbarView extends LinearLayout implements
		GestureDetector.OnGestureListener  {

  /**
   * Static, so the mic state outlives a single view and a new toolbar starts with the icon the
   * previous one left; the service resets it to false on destroy.
   */
  public static boolean micActive = false;

  private static final String logTag = ToolbarView.class.getSimpleName();

  private ImageView ptButton;
  private ImageView micButton;

  // Listener, callback
  private ToolbarCallback listener = null;

  private Context context;

  /**
   * Five slots each, zeroed on entering auto mode.
   */
  private float                   zValues[];
  private float                   lastZValues[];

  private Timer appRegTimer = new Timer();
  private WindowManager windowManager;

  /**
   * Read from boolean resources; they decide which fling directions produce commands.
   */
  private boolean xAxisEnabled, zAxisEnabled;
  /**
   * Starts in manual mode, so the control area first takes the full display height.
   */
  private int ptMode = MANUAL_MODE;

  /**
   * Set while registration runs and cleared only by onResultData; while set, a motion gesture
   * shows a toast instead of sending a command.
   */
  private boolean connecting = false;
  /**
   * Set when a motion command is sent and cleared by either callback, so only one command is in
   * flight at a time.
   */
  private boolean actionPending = false;
  private boolean showMic = false;
  private boolean motionEnabled = false;

  private String  cameraId = "";
  private String  macAddress = "";
  private String  uuid = "";

  private Toast   toast;

  private View rootView;
  private int toolbarWidth, toolbarHeight;
  private LinearLayout ptControl;

  private RelayClient registrar;

  private GestureDetectorCompat gestureHelper;

  public interface ToolbarCallback {
    void onPtClick();
    void onMicToggled(boolean active);
  }


  public void setListener(ToolbarCallback listener) {
    this.listener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector sees every event first; the return value still comes from the superclass.
    gestureHelper.onTouchEvent(event);
    return super.onTouchEvent(event);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    micButton.setVisibility(View.INVISIBLE);
    appRegTimer.cancel();
    // Null marks the view as detached; registration callbacks check it before scheduling a retry
    // or re-registering.
    appRegTimer = null;
    registrar.disconnect();
  }


  public ToolbarView(Context context, String cameraId, String macAddress, String uuid, boolean showMic, boolean motionEnabled) {
    super(context);

    this.context = context;
    this.cameraId = cameraId;
    this.macAddress = macAddress;
    this.uuid = uuid;
    this.showMic = showMic;
    this.motionEnabled = motionEnabled;

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    zValues = new float[5];
    lastZValues = new float[5];

    xAxisEnabled = context.getResources().getBoolean(R.bool.x_axis_enabled);
    zAxisEnabled = context.getResources().getBoolean(R.bool.z_axis_enabled);

    // Init the LayoutInflator, inflate the layout and initialize some control objects
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    View view = layoutInflater.inflate(R.layout.icam_toolbar, this);
    // The layout is inflated into this view; the id lookup picks the toolbar container whose
    // layout params give the window size.
    view = view.findViewById(R.id.toolbar_layout);

    this.toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

    this.rootView = view.getRootView();
    bindViews(view);
    setupButtons();

    // Read from the layout params, so these are the declared sizes, which may be the MATCH_PARENT
    // or WRAP_CONTENT constants rather than measured pixels.
    this.toolbarWidth = view.getLayoutParams().width;
    this.toolbarHeight = view.getLayoutParams().height;

    this.registrar = new RelayClient(context);

    this.gestureHelper = new GestureDetectorCompat(this.context, this);

    // Registration starts at once; applyMode then sizes the control area for the starting mode.
    registerApp();
    applyMode(ptMode);
  }

  private void bindViews(View view) {
    ptButton = (ImageView) view.findViewById(R.id.btn_pt);
    micButton = (ImageView) view.findViewById(R.id.btn_mic);

    // Looked up on this view rather than on the passed container.
    ptControl = (LinearLayout) findViewById(R.id.toolbar_pt_control);
  }

  private void setupButtons() {
    ButtonListener clickListener = new ButtonListener();
    ptButton.setOnClickListener(clickListener);
    // Selected shows MANUAL, as after toggling back to it.
    ptButton.setSelected(ptMode == MANUAL_MODE);

    if(showMic) {
      micButton.setOnClickListener(clickListener);
      micButton.setVisibility(View.VISIBLE);

      if(micActive) {
        micButton.setImageResource(R.drawable.microphone_on);
      } else {
        micButton.setImageResource(R.drawable.microphone_off);
      }
    }
  }

  public int getToolbarWidth() {
    return toolbarWidth;
  }

  public int getToolbarHeight() {
    return toolbarHeight;
  }

  public void refreshLayout() {
    applyMode(ptMode);
  }

  private void registerApp() {
    connecting = true;

    registrar.registerApp(cameraId, macAddress, uuid, new RelayClient.ResultCallback() {

      @Override
      public void onResultData(int result, byte[] data) {
        connecting = false;
      }

      @Override
      public void onResult(int result) {

        // Results 1 and 8 end the retry loop; any other result schedules another attempt 5 s later
        // on the timer.
        if ((result == 1)
          || (result == 8)) {
          registrar.disconnect();
        } else {
          // The view may already be detached, in which case the timer is null and retrying stops.
          if(appRegTimer == null) {
            Log.w(logTag,"AppRegTimer doesn't exist.");
          } else {
            appRegTimer.schedule(new TimerTask() {
              @Override
              public void run() {
                registerApp();
              }
            }, 5000 /* 5s delay */);
          }
        }
      }
    });
  }

  private void showToast(String text) {
    toast.setText(text);
    toast.show();
  }

  private void showToastRes(int stringId) {
    Resources res = getResources();
    showToast(res.getString(stringId));
  }

  private void sendMotionCommand(final int motionCmd) {
    // Nothing happens at all, not even a toast, while the relay is not connected.
    if (registrar.isConnected()) {
      Resources res = context.getResources();
      String msg = "";
      // msg stays empty for a code not listed in the switch, so an empty toast is shown.
      if (connecting)
        showToastRes(R.string.live_connection_not_established);
      else if (actionPending)
        showToastRes(R.string.live_prev_action_not_finished);
      else {

        switch (motionCmd) {
          case 233876922:
            msg = res.getString(R.string.live_turn_up);
            break;
          case 233876923:
            msg = res.getString(R.string.live_turn_down);
            break;
          case 233876924:
            msg = res.getString(R.string.live_turn_left);
            break;
          case 233876925:
            msg = res.getString(R.string.live_turn_right);
            break;
          case 233876926:
            msg = res.getString(R.string.live_reset_horizontal);
            break;
        }

        showToast(msg);
        // Set before the request so a second gesture during the call is refused.
        actionPending = true;

        // The second argument is 1 for every command.
        registrar.motionControl(motionCmd, 1, new RelayClient.ResultCallback() {
          @Override
          public void onResultData(int i, byte[] bytes) {
            actionPending = false;
          }

          @Override
          public void onResult(int result) {
            actionPending = false;
            // After a plain result, registration is started again, unless the view was detached
            // meanwhile (the timer is null then).
            if (appRegTimer != null) {
              registerApp();
            }
          }
        });
      }
    }
  }

  private static final int AUTO_MODE = 1;
  private static final int MANUAL_MODE = 2;

  private void applyMode(int mode) {
    // Changes the container's own params object and sets it back so the new height is laid out.
    ViewGroup.LayoutParams layoutParams = ptControl.getLayoutParams();

    if(mode == AUTO_MODE) {
      // If switch to auto mode
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      ptControl.setLayoutParams(layoutParams);
      Arrays.fill(zValues, 0.0f);
      Arrays.fill(lastZValues, 0.0f);

    } else if(mode == MANUAL_MODE) {
      // If switch to manual mode
      Point point = new Point();
      windowManager.getDefaultDisplay().getSize(point);
      // Full display height in pixels, taken from the default display at the time of the call,
      // which is why a configuration change reapplies the mode.
      layoutParams.height = point.y;
      ptControl.setLayoutParams(layoutParams);
    }
  }

  class ButtonListener implements View.OnClickListener {
    @Override
    public void onClick(View source) {
      switch(source.getId()) {

        case R.id.btn_pt:
          // The listener must be set before any click, or this throws.
          listener.onPtClick();
          // Toggles between the two modes; the button is selected in manual mode, matching
          // setupButtons.
          if(ptMode == AUTO_MODE) {
            ptMode = MANUAL_MODE;
            ptButton.setSelected(true);
          } else if(ptMode == MANUAL_MODE) {
            ptMode = AUTO_MODE;
            ptButton.setSelected(false);
          }

          applyMode(ptMode);
          break;

        case R.id.btn_mic:
          // Toggle the microphone state
          if(micActive) {
            micButton.setImageResource(R.drawable.microphone_off);
            micActive = false;
          } else {
            micButton.setImageResource(R.drawable.microphone_on);
            micActive = true;
          }

          // The listener gets the new state after the icon and the static flag have changed.
          listener.onMicToggled(micActive);
          break;

      }
    }
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Returning true reports the fling as handled, including when it is refused with a toast.
    boolean retVal = true;
    // Gestures are rejected while motion control is off for this model.
    if(! motionEnabled) {
      showToastRes(R.string.live_motion_not_support);
    } else {
      float x1 = e1.getX();
      float y1 = e1.getY();

      float x2 = e2.getX();
      float y2 = e2.getY();

      float xDist = x2 - x1, yDist = y2 - y1;
      int motionCmd = 0;
      Logger.trace("X-dist: " + (x2 - x1) + ", Y-dist: " + (y2 - y1));
      // Horizontal distance is checked first: a fling from (100, 100) to (300, 400) has xDist 200
      // and sends the turn-left code even though yDist is 300. Moving right maps to the turn-left
      // code and moving down to the turn-up code.
      if(xAxisEnabled && (xDist > 150)) {
        motionCmd = 233876924;
      } else if(xAxisEnabled && (xDist < -150)) {
        motionCmd = 233876925;
      } else if(zAxisEnabled && (yDist > 150)) {
        motionCmd = 233876922;
      } else if(zAxisEnabled && (yDist < -150)) {
        motionCmd = 233876923;
      }

      // Code 0 means no enabled axis passed its 150 px threshold, so nothing is sent and the fling
      // is reported as unhandled.
      if(motionCmd != 0) sendMotionCommand(motionCmd);
      else retVal = false;
    }
    return retVal;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    if(! motionEnabled) {
      showToastRes(R.string.live_motion_not_support);
    } else {
      // The code whose toast text is the reset-horizontal string.
      sendMotionCommand(233876926);
    }
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }
}
