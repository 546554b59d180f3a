/*
 * Static holder for at most one floating ToolbarView, added to and removed from the window manager
 * as an overlay. show creates and adds the view only when none exists, hide removes it, and
 * isShowing reports whether one exists. All state is static, so every caller shares the same
 * window; the service calls show and hide on the main thread through its handler.
 */
package com.evrolor.icamhd.toolbar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class ToolbarWindow {

    /**
     * Cached from the first context passed in and reused afterwards.
     */
    private static WindowManager windowManager = null;
    private static ToolbarView toolbarView = null;
    /**
     * Built once, so later toolbars reuse the width and height taken from the first one.
     */
    private static WindowManager.LayoutParams layoutParams = null;

    public static void show(Context context, ToolbarView.ToolbarCallback listener,
                            String cameraId, String macAddress, String uuid, boolean showMic, boolean motionEnabled) {

        // This local shadows the static field but holds the same cached instance.
        final WindowManager windowManager = getWindowManager(context);

        // A second show while a toolbar exists does nothing, even with different arguments.
        if(toolbarView == null) {
            toolbarView = new ToolbarView(context, cameraId, macAddress, uuid, showMic, motionEnabled);
            toolbarView.setListener(listener);

            if(layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                // TYPE_PHONE draws above other apps; NOT_FOCUSABLE leaves key input with the app
                // below, and NOT_TOUCH_MODAL lets touches outside the toolbar reach the windows
                // behind it.
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

                // With left-top gravity, x and y of 0 pin the toolbar to the top-left corner.
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.width = toolbarView.getToolbarWidth();
                layoutParams.height = toolbarView.getToolbarHeight();
                layoutParams.x = 0;
                layoutParams.y = 0;
            }

            windowManager.addView(toolbarView, layoutParams);
        }
    }

    public static void hide(Context context) {
        if(toolbarView != null) {
            WindowManager windowManager = getWindowManager(context);
            // Removing the view detaches it, which runs its onDetachedFromWindow cleanup of the
            // timer and the relay connection.
            windowManager.removeView(toolbarView);
            toolbarView = null;
        }
    }

    public static void refresh() {
        if(toolbarView != null) {
            // Reapplies the current pan/tilt mode layout.
            toolbarView.refreshLayout();
        }
    }

    private static WindowManager getWindowManager(Context context) {
        if(windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        return windowManager;
    }

    public static boolean isShowing() {
        return toolbarView != null;
    }
}
