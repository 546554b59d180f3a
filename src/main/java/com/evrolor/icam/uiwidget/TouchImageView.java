/*
 * Keeps one Matrix that maps the drawable into the view. fitImage resets the matrix to a centred
 * fit whenever the drawable or the view size changes. A pinch post-scales the matrix around the
 * pinch focus, and a one-finger move post-translates it. After each change, clampAndApply measures
 * the mapped image and shifts it back before handing the matrix to the ImageView. zoom is the
 * scale relative to that fit, kept between 1 and maxZoom.
 */
package com.evrolor.icam.uiwidget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view, zooms it with a pinch (up to the max zoom)
 * and pans the zoomed image with a drag, never past the image's edges.
 */
public class TouchImageView extends ImageView {

    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    /**
     * 1 means the fitted size; fitImage resets it, and onScale keeps it within 1..maxZoom.
     */
    private float zoom = 1f;
    private float maxZoom = 3f;
    /**
     * Where the tracked pointer was on the last event; ACTION_MOVE pans by the difference from
     * these.
     */
    private float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                // The factor is taken after clamping, so the matrix never passes the limits: zoom
                // 2.5 with a scale factor of 1.4 gives 3.5, clamped to 3, so the matrix is scaled
                // by 3 / 2.5 = 1.2.
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                clampAndApply();
                return true;
            }
        });
        // The view has no size yet, so this returns early; the real fit comes from onSizeChanged.
        fitImage();
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
        // Lowering the limit below the current zoom refits the image to 1 rather than scaling down
        // to the new limit.
        if (zoom > maxZoom) {
            fitImage();
        }
    }

    /**
     * Like {@link #canScrollHorizontally}: true if the zoomed image can move to show more of its left
     * (direction < 0) or right (direction > 0) side.
     */
    public boolean canPanHorizontally(int direction) {
        RectF rect = imageRect();
        if (rect == null) {
            return false;
        }
        // The 0.5 px margin stops float rounding from reporting a pan; a left edge at -0.2 counts
        // as already at the edge.
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, so it tracks both fingers even while the switch
        // below handles the drag.
        scaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            lastX = event.getX(index);
            lastY = event.getY(index);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // Continue the drag from the finger that stays down.
            int other = index == 0 ? 1 : 0;
            lastX = event.getX(other);
            lastY = event.getY(other);
            break;
        case MotionEvent.ACTION_MOVE:
            // With a pinch running or two fingers down, no pan happens, but lastX and lastY still
            // follow pointer 0, so the drag resumes after the pinch without a jump.
            if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                clampAndApply();
            }
            lastX = event.getX();
            lastY = event.getY();
            break;
        }
        return true;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // setImageDrawable runs from ImageView's constructor, before the matrix exists.
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        zoom = 1f;
        // CENTER scales both axes by the same factor so the whole image fits, then centres it: a
        // 1000x500 image in a 500x500 view scales by 0.5 to 500x250, with its top at 125.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The result is the image's current bounds in view coordinates, which canPanHorizontally
        // and clampAndApply compare with the view edges.
        matrix.mapRect(rect);
        return rect;
    }

    /** Centres an image side smaller than the view and keeps a larger one covering the view. */
    private void clampAndApply() {
        RectF rect = imageRect();
        if (rect == null) {
            return;
        }
        matrix.postTranslate(clampShift(rect.left, rect.right, getWidth()),
                clampShift(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift along one axis. Take a 300 view: a 200-long image starting at 10 gives
     * (300 - 200) / 2 - 10 = 40, so it is centred at 50. A 600-long image starting at 20 gives
     * -20. One spanning -350 to 250 gives 50, closing the gap at the far edge.
     */
    private static float clampShift(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
