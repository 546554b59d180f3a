package com.evrolor.icamhd.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Cover-flow gallery that takes the touch stream from its children once a scroll is mainly
 * vertical. Other gestures are left to the gallery's own interception.
 */
public class CustomScrollView extends CoverFlowGallery {

    /**
     * Detects whether a scroll gesture is mainly vertical
     **/
    private GestureDetector gestureDetector = new GestureDetector(new ScrollDirectionListener());

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {

        // The detector sees every event, from the down on, and a mainly vertical scroll is taken.
        return gestureDetector.onTouchEvent(e) || super.onInterceptTouchEvent(e);
    }

    /**
     * Scrolling Detector
     */
    class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            try {
                // Compares only the step since the previous move event, not the total since the
                // down. An equal step counts as horizontal.
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    Log.d("onScroll", "y");
                    return true;
                } else {
                    Log.d("onScroll", "x");
                }
            } catch (Exception e) {
            }
            // Returning false leaves the decision to super.onInterceptTouchEvent.
            return false;
        }
    }
}
