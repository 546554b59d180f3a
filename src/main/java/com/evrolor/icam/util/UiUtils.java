/*
 * Shared UI helpers for activities: screen measuring, text styling, dialogs, toasts, window flags
 * and bitmap shaping. Text size comes from the screen's smaller side through getTextScaleUnit, so
 * styled text scales with the display. The dialog and toast helpers post their work with
 * runOnUiThread, so they may be called from any thread. The resource-id variants resolve their
 * strings first and then delegate to the String versions.
 */
package com.evrolor.icam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evrolor.icam.R;

public class UiUtils {

	private static final String TAG = UiUtils.class.getSimpleName();

	public static Point getScreenSize(Context context) {		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		return size;
	}


	/**
	 * Returns the shorter of width and height, so the value is the same in portrait and landscape.
	 */
	public static int getSmallerScreenSide(Context context) {
		Point size = getScreenSize(context);
		if(size.x > size.y) {
			return size.y;
		} else {
			return size.x;
		}
	}

	/**
	 * Typeface.createFromAsset throws a RuntimeException when the asset is missing; it is caught
	 * and null returned, so callers must check.
	 */
	public static Typeface loadTypeface(Context context, boolean bold) {
		String font = bold ? "font/GOTHICB.TTF" : "font/GOTHIC.TTF";
		Typeface typeface;
		try {
			typeface = Typeface.createFromAsset(context.getAssets(), font);
		} catch (RuntimeException ex) {
			Log.w(TAG, "typeface not found: " + font);
			typeface = null;
		}
		return typeface;
	}
	
	public static void applyTextStyleScaled(TextView view, boolean bold, double scale) {
		Context context = view.getContext();
		// A scale of zero or less leaves the current size. Example: a 1080 x 1920 screen gives
		// unit 49, and scale 1.5 gives round(73.5) = 74 px.
		if (scale > 0) {
			int px = (int) Math.round(getTextScaleUnit(context) * scale);
			// Clamps to at least 1 px for very small screens or scales.
			int size = Math.max(px, 1);
			// Pixel units are used because the size is already computed from screen pixels; sp
			// would scale it a second time.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		Typeface typeface = loadTypeface(context, bold);
		// A missing font keeps the view's current typeface.
		if (typeface != null) {
			view.setTypeface(typeface);
		}		
	}
	
	public static void applyTextStyle(TextView view, boolean bold) {
		applyTextStyleScaled(view, bold, 1);
	}
	
	public static void applyDefaultTextStyle(TextView view) {
		applyTextStyle(view, false);
	}
	
	public static void showAlertRes(Activity activity, int titleResId, int messageResId) {
		showDialogRes(activity, titleResId, messageResId, 0, null, 0, null, 0, null);
	}

	public static void showAlert(Activity activity, String title, String message) {
		showDialog(activity, title, message, 0, null, 0, null, 0, null);		
	}

    public static void showDialogRes(final Activity activity, final int title, final int msg,
                                     final int okPressed, final DialogInterface.OnClickListener okListener,
                                     final int neutralPressed, final DialogInterface.OnClickListener neutralListener,
                                     final int cancelPressed, final DialogInterface.OnClickListener cancelListener) {
        Resources res = activity.getResources();
        // A zero id means no text and is passed on as null, so the builder shows no title or
        // message.
        String titleStr = title != 0 ? res.getString(title) : null;
        String msgStr = msg != 0 ? res.getString(msg) : null;

        showDialog(activity, titleStr, msgStr, okPressed, okListener, neutralPressed, neutralListener, cancelPressed, cancelListener);

    }
	public static void showDialog(final Activity activity, final String title, final String message,
								  final int okPressed, final DialogInterface.OnClickListener okListener,
								  final int neutralPressed, final DialogInterface.OnClickListener neutralListener,
								  final int cancelPressed, final DialogInterface.OnClickListener cancelListener) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The Holo light theme applies to every dialog built by these helpers.
				int alertTheme = AlertDialog.THEME_HOLO_LIGHT;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, alertTheme);

				builder.setTitle(title);
				builder.setMessage(message);
				// Not cancelable, so Back or an outside tap does not dismiss it; a button must be
				// pressed.
				builder.setCancelable(false);

				// Button arguments are string resource ids, with 0 meaning absent; the positive
				// button is always added and falls back to the system OK label with a null
				// listener, which only dismisses.
				if (okPressed != 0) {
					builder.setPositiveButton(okPressed, okListener);
				} else {
					builder.setPositiveButton(android.R.string.ok, null);
				}

				if (neutralPressed != 0) {
					builder.setNeutralButton(neutralPressed, neutralListener);
				}

				if (cancelPressed != 0) {
					builder.setNegativeButton(cancelPressed, cancelListener);
				}

				// Skips showing once the activity is finishing, since a dialog cannot be attached
				// to a window that is going away.
				if (!activity.isFinishing()) {
					builder.show();
				}
			}
		});		
	}

	public static void showErrorRes(final Activity activity, final int errorMessage, final boolean finishActivity) {
		showError(activity, activity.getResources().getString(errorMessage), finishActivity);
	}
	
	public static void showError(final Activity activity, final String errorMessage, final boolean finishActivity) {
		// With finishActivity, pressing OK also finishes the activity; otherwise OK only dismisses
		// the dialog.
		DialogInterface.OnClickListener okListener = (finishActivity) ? new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		} : null;
		
		showDialog(activity, activity.getResources().getString(R.string.common_error),
				errorMessage, android.R.string.ok, okListener, 0, null, 0, null);
	}
	
	public static int getTextScaleUnit(Context context) {
		double smallerSideInPixels = getSmallerScreenSide(context);
		// One unit is 1/22 of the smaller screen side, truncated: 1080 px gives 49.
		return  (int) (smallerSideInPixels / 22);
	}

	public static void keepScreenOn(Activity activity) {
		// Affects only this activity's window while it is shown; allowScreenOff clears the same
		// flag.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void allowScreenOff(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	
	public static void setMaxBrightness(Activity activity) {
		Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 1f is full brightness for this window only; the system brightness setting is not
        // changed.
        layoutParams.screenBrightness = 1f;
        window.setAttributes(layoutParams);	
	}

	public static Bitmap cropToCircle(Bitmap bitmap) {
		// Takes the centered square. Example: 400 x 300 gives side 300 and source rect (50, 0,
		// 350, 300).
		int squareSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(squareSide, squareSide, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect srcRect = new Rect(
				(bitmap.getWidth() - squareSide) / 2, (bitmap.getHeight() - squareSide) / 2,
				(bitmap.getWidth() - squareSide) / 2 + squareSide, (bitmap.getHeight() - squareSide) / 2 + squareSide);

		Rect dstRect = new Rect(0, 0, squareSide, squareSide);

		// draw a circle
		paint.setAntiAlias(true);
		// The circle is drawn first because SRC_IN keeps the bitmap's pixels only where the canvas
		// is already covered.
		canvas.drawCircle(squareSide / 2, squareSide / 2, squareSide / 2, paint);

		// draw cropped image that fill inside the circle
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

		return output;
	}

    public static Bitmap loadScaledNotificationIcon(Resources resources, int iconResId) {
        Bitmap largeIcon = BitmapFactory.decodeResource(resources, iconResId);

        int height = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        // Resized to the system's large notification icon dimensions without filtering.
        largeIcon = Bitmap.createScaledBitmap(largeIcon, width, height, false);

        return largeIcon;
    }

	public static void showToastCode(final Activity activity, final int code, final String message) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Code -1 shows the localized error word and any other code shows the number.
				// Example: code 404 with message timeout gives 404: timeout, and an empty message
				// leaves just 404; message must not be null.
				String localizedMsg = code == -1 ? activity.getResources().getString(R.string.common_error) : code + "";
                String msg;
                if (message.isEmpty()) {
                    msg = String.format("%s", localizedMsg);
                } else {
                    msg = String.format("%s: %s", localizedMsg, message);
                }
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void showToastError(Activity activity, String message) {
		// Uses -1 so the toast starts with the localized error text.
		showToastCode(activity, -1, message);
	}

	public static void showToastRes(final Activity activity, final int message) {
		showToast(activity, activity.getString(message));
	}

    public static void showToast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
